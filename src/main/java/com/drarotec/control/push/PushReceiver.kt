package com.drarotec.control.push

import android.content.Context
import com.drarotec.control.messaging.Messenger
import com.drarotec.control.messaging.PushNotify
import org.unifiedpush.android.connector.MessagingReceiver

/**
 * Receives UnifiedPush wake-ups from a user-selected distributor.
 *
 * The push is a nudge to drain the mailbox. On receipt we fetch new messages and surface a
 * notification for each. If the app is in the foreground we skip the notification and let the
 * inbox update live.
 */
class PushReceiver : MessagingReceiver() {
    /**
     * The payload is never read; the push only triggers a mailbox fetch.
     */
    override fun onMessage(context: Context, message: org.unifiedpush.android.connector.data.PushMessage, instance: String) {
        // goAsync keeps the broadcast alive after onMessage returns so the thread can do network
        // work. finish must always run, hence the finally.
        val pending = goAsync()
        Thread {
            try {
                // Without a messenger the thread exits early, and the finally still finishes the
                // broadcast.
                val messenger = Messenger.get(context) ?: return@Thread
                // Drain the actual new messages.
                val incoming = try {
                    messenger.receiveOnce()
                } catch (_: Exception) {
                    // A failed fetch counts as no new messages, so the outbox drain below still
                    // runs.
                    emptyList()
                }
                // App open: no notification, just refresh the live inbox; otherwise notify.
                for (m in incoming) PushNotify.announce(context, messenger, m)
                // Best-effort: flush any held outgoing sends while we are online.
                try { messenger.drainOutbox() } catch (_: Throwable) {}
            } finally {
                pending.finish()
            }
        }.start()
    }

    override fun onNewEndpoint(context: Context, endpoint: org.unifiedpush.android.connector.data.PushEndpoint, instance: String) {
        // This uses the same goAsync pattern as onMessage. Registration errors are swallowed by
        // runCatching.
        val pending = goAsync()
        Thread {
            try {
                Messenger.get(context)?.runCatching { registerPushEndpoint(endpoint.url) }
            } finally {
                pending.finish()
            }
        }.start()
    }

    override fun onRegistrationFailed(context: Context, reason: org.unifiedpush.android.connector.FailedReason, instance: String) {
        // No-op: WSS foreground service remains the primary delivery path.
    }

    override fun onUnregistered(context: Context, instance: String) {
        // No-op.
    }
}
