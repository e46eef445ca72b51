package com.drarotec.control.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.drarotec.control.R

/**
 * Foreground service for the duration of a dashboard session: keeps the process (and with it
 * the tunnel) alive and shows the ongoing VPN notification. The tunnel itself is run by the
 * VPN backend; this service only holds the foreground slot.
 */
class AegisConnectionService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.vpn_channel_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply { description = getString(R.string.vpn_channel_desc) }
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setContentTitle(getString(R.string.vpn_notification_title))
            .setContentText(getString(R.string.vpn_notification_text))
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        // Not restarted by the system: without the dashboard there is no tunnel to keep.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "aegis_vpn"
        private const val NOTIFICATION_ID = 42

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, AegisConnectionService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, AegisConnectionService::class.java))
        }
    }
}
