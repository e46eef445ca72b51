/*
 * Turns a last-seen timestamp into a short presence line. Checks run in order of age: unknown,
 * online window, minutes, then calendar days. Calendar days come from TimeFormat.dayKey and choose
 * between hours ago, yesterday with time, and date with time. isOnline applies only the
 * online-window test, without formatting.
 */
package com.drarotec.control.ui

import android.content.Context
import com.drarotec.control.R
import com.drarotec.control.messaging.Messenger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats a last-seen timestamp as a short presence line: online, minutes or
 * hours ago, yesterday with time, or date with time.
 */
object PresenceText {
    private val clock = SimpleDateFormat("HH:mm", Locale.GERMANY)
    private val shortDate = SimpleDateFormat("dd.MM.yy", Locale.GERMANY)

    fun format(ctx: Context, lastSeen: Long): String? {
        // Zero or negative means no known timestamp. Null tells the caller to show no presence
        // line at all.
        if (lastSeen <= 0L) return null
        val now = System.currentTimeMillis()
        val diff = now - lastSeen
        // A lastSeen in the future gives a negative age, and that case is reported as online.
        if (diff < 0L) return ctx.getString(R.string.presence_online)
        if (diff < Messenger.PRESENCE_ONLINE_WINDOW_MS) return ctx.getString(R.string.presence_online)
        // Integer division floors the result: a diff of 119,999 ms gives 1 minute, and anything
        // under 3,600,000 ms stays in the minutes branch.
        val minutes = diff / 60_000L
        if (minutes < 60L) return ctx.getString(R.string.presence_minutes_ago, minutes)
        // days is the gap between the two dayKey values in whole units of 86,400,000 ms. For 0,
        // minutes / 60 is floored again, so 150 minutes reads as 2 hours.
        val days = ((TimeFormat.dayKey(now) - TimeFormat.dayKey(lastSeen)) / 86_400_000L).toInt()
        return when (days) {
            0 -> ctx.getString(R.string.presence_hours_ago, minutes / 60)
            1 -> ctx.getString(R.string.presence_yesterday, clock.format(Date(lastSeen)))
            else -> ctx.getString(
                R.string.presence_on_date,
                shortDate.format(Date(lastSeen)),
                clock.format(Date(lastSeen)),
            )
        }
    }

    /** True while still inside the "online" grace window. */
    fun isOnline(lastSeen: Long): Boolean =
        lastSeen > 0L && System.currentTimeMillis() - lastSeen < Messenger.PRESENCE_ONLINE_WINDOW_MS
}
