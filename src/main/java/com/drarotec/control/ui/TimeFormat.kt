package com.drarotec.control.ui

import android.content.Context
import com.drarotec.control.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Time labels in the style of chat apps: time on today, "Gestern", the weekday for the past week, date beyond that. */
object TimeFormat {
    private val clock = SimpleDateFormat("HH:mm", Locale.GERMANY)
    private val weekday = SimpleDateFormat("EEEE", Locale.GERMANY)
    private val shortDate = SimpleDateFormat("dd.MM.yy", Locale.GERMANY)
    private val longDate = SimpleDateFormat("d. MMMM yyyy", Locale.GERMANY)

    /** Clock time, e.g. "14:07". */
    fun time(ts: Long): String = clock.format(Date(ts))

    /** Short stamp: time today, "Gestern", weekday within a week, date beyond. */
    fun listStamp(ts: Long): String {
        if (ts <= 0) return ""
        val days = daysAgo(ts)
        return when {
            days == 0 -> clock.format(Date(ts))
            days == 1 -> "Gestern"
            days < 7 -> weekday.format(Date(ts))
            else -> shortDate.format(Date(ts))
        }
    }

    /** Day label: today, yesterday, or the full date. */
    fun daySeparator(ctx: Context, ts: Long): String = when (daysAgo(ts)) {
        0 -> ctx.getString(R.string.chat_today)
        1 -> ctx.getString(R.string.chat_yesterday)
        else -> longDate.format(Date(ts))
    }

    /** Start of the day in millis, usable as a key for day changes. */
    fun dayKey(ts: Long): Long {
        val day = Calendar.getInstance().apply {
            timeInMillis = ts
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        return day.timeInMillis
    }

    private fun daysAgo(ts: Long): Int {
        val then = dayKey(ts)
        val today = dayKey(System.currentTimeMillis())
        // Rounded, since days around a DST switch last 23 or 25 hours.
        return Math.round((today - then) / 86_400_000.0).toInt()
    }
}
