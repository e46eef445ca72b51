package com.drarotec.control.messaging

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.drarotec.control.R
import com.drarotec.control.ui.ShellActivity
import okhttp3.WebSocket
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Keeps the relay WebSocket open for live delivery, as a foreground service.
 *
 * After each (re)authentication the mailbox is fetched once to catch up and the outbox is
 * drained. A dropped socket reconnects with exponential back-off (1 s … 60 s); while the
 * outbox holds items, it is drained again with back-off (2 s … 30 s). Incoming messages are
 * announced to the UI when the app is in front, and as notifications otherwise.
 */
class ChatConnectionService : Service() {

    private val worker = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "aegis-live").apply { isDaemon = true }
    }
    private var ws: WebSocket? = null
    private var attempt = 0
    private var reconnect: ScheduledFuture<*>? = null
    private var drain: ScheduledFuture<*>? = null
    private var drainDelayMs = DRAIN_MIN_MS
    @Volatile
    private var stopped = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        foreground(R.string.chat_service_connecting)
        worker.execute {
            if (ws == null && reconnect == null) connect()
            scheduleDrain(0)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        stopped = true
        worker.execute { ws?.close(1000, "service stopped"); ws = null }
        worker.shutdown()
        super.onDestroy()
    }

    /** Runs on [worker]. */
    private fun connect() {
        reconnect = null
        if (stopped) return
        val m = Messenger.get(this) ?: run { stopSelf(); return }
        ws = try {
            m.openLive(
                onIncoming = { PushNotify.announce(this, m, it) },
                // Once stopped the worker is shut down: a late socket callback must not reach it.
                onAuthed = { if (!stopped) worker.execute { onAuthed(m) } },
                onDisconnect = { reason -> if (!stopped) worker.execute { onDisconnect(reason) } },
            )
        } catch (e: Exception) {
            Log.w(TAG, "live connect failed", e)
            onDisconnect("connect: ${e.message}")
            null
        }
    }

    private fun onAuthed(m: Messenger) {
        attempt = 0
        foreground(R.string.chat_service_connected)
        try {
            m.receiveOnce().forEach { PushNotify.announce(this, m, it) }
        } catch (e: Exception) {
            Log.w(TAG, "catch-up fetch failed", e)
        }
        scheduleDrain(0)
    }

    private fun onDisconnect(reason: String) {
        ws = null
        if (stopped || reconnect != null) return
        foreground(R.string.chat_service_connecting)
        val delay = minOf(RECONNECT_MIN_MS shl minOf(attempt, 6), RECONNECT_MAX_MS)
        attempt++
        Log.i(TAG, "live socket down ($reason), retry in $delay ms")
        reconnect = worker.schedule({ connect() }, delay, TimeUnit.MILLISECONDS)
    }

    /** Drain the outbox after [delayMs]; repeats with back-off while items stay pending. */
    private fun scheduleDrain(delayMs: Long) {
        if (stopped) return
        if (delayMs == 0L) drainDelayMs = DRAIN_MIN_MS
        drain?.takeIf { !it.isDone }?.let { if (delayMs > 0) return else it.cancel(false) }
        drain = worker.schedule({
            val m = Messenger.get(this) ?: return@schedule
            runCatching { m.drainOutbox() }
            if (runCatching { m.hasPendingOutbox() }.getOrDefault(false)) {
                val next = drainDelayMs
                drainDelayMs = minOf(drainDelayMs * 2, DRAIN_MAX_MS)
                drain = null
                scheduleDrain(next)
            }
        }, delayMs, TimeUnit.MILLISECONDS)
    }

    private fun foreground(state: Int) {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.chat_service_channel_name), NotificationManager.IMPORTANCE_MIN)
                    .apply { description = getString(R.string.chat_service_channel_desc) }
            )
        }
        val open = PendingIntent.getActivity(this, 0, Intent(this, ShellActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setContentTitle(getString(R.string.chat_service_title))
            .setContentText(getString(state))
            .setContentIntent(open)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            // Not allowed to run in front right now: keep the socket, update the text only.
            Log.w(TAG, "foreground refused", e)
            runCatching { NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification) }
        }
    }

    companion object {
        private const val TAG = "AegisUX"
        private const val CHANNEL_ID = "aegis_connection"
        private const val NOTIFICATION_ID = 1
        private const val RECONNECT_MIN_MS = 1_000L
        private const val RECONNECT_MAX_MS = 60_000L
        private const val DRAIN_MIN_MS = 2_000L
        private const val DRAIN_MAX_MS = 30_000L

        /** Start (or nudge) the service; it stops itself while no account is registered. */
        fun start(ctx: Context) {
            try {
                ContextCompat.startForegroundService(ctx, Intent(ctx, ChatConnectionService::class.java))
            } catch (e: Exception) {
                Log.w(TAG, "chat service not started", e)
            }
        }
    }
}
