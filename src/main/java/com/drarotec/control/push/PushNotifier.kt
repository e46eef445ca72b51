/*
 * Posts high-priority local alerts that dismiss on tap, all on one channel. ensureChannel
 * registers that channel, so it should run before show. Each alert takes a fresh id from a counter
 * shared by every call.
 */
package com.drarotec.control.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.drarotec.control.R

/** Builds the local notifications UnifiedPush/Foreground messages surface. */
object PushNotifier {
    const val CHANNEL_ID = "aegis_alerts"
    /**
     * In-memory counter, so alerts stack instead of replacing each other; it restarts at 1000 in a
     * new process.
     */
    private var nextId = 1000

    fun ensureChannel(context: Context) {
        // With no NotificationManager available, the channel is simply not created.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.push_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = context.getString(R.string.push_channel_desc)
            }
        )
    }

    fun show(context: Context, title: String, body: String) {
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        try {
            // The post-increment uses the current value before increasing it: the first alert gets
            // id 1000, the next 1001. The id is used up even if notify throws.
            NotificationManagerCompat.from(context).notify(nextId++, notification)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS not granted yet; silently skip rather than crash.
        }
    }
}
