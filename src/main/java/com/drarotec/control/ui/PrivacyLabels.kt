/*
 * Turns a privacy Rule into one summary label. The rule is normalized first, and its audience then
 * picks the string. For EXCEPT, the number of excluded entries chooses between a single-entry text
 * and a text formatted with the count.
 */
package com.drarotec.control.ui

import android.content.Context
import com.drarotec.control.R
import com.drarotec.control.privacy.Audience
import com.drarotec.control.privacy.Rule

/** Menschenlesbare Beschreibung einer [Rule] fuer die Uebersicht. */
object PrivacyLabels {
    fun of(ctx: Context, rule: Rule): String {
        val r = rule.normalized()
        return when (r.audience) {
            Audience.EVERYONE -> ctx.getString(R.string.privacy_audience_everyone)
            Audience.NOBODY -> ctx.getString(R.string.privacy_audience_nobody)
            Audience.EXCEPT -> if (r.excluded.size == 1) {
                ctx.getString(R.string.privacy_value_except_one)
            } else {
                ctx.getString(R.string.privacy_value_except_many, r.excluded.size)
            }
        }
    }
}
