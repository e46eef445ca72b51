package com.drarotec.control.messaging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.app.RemoteInput
import com.drarotec.control.R

/**
 * Handles inline actions fired from a message notification, so the user can
 * answer or dismiss without opening the app.
 *
 *  - [ACTION_REPLY]: takes the [androidx.core.app.RemoteInput] text, sends it to
 *    the handle's thread, marks the thread read and appends the reply to the
 *    notification.
 *  - [ACTION_MARK_READ]: marks the thread read and clears its notification
 *    without sending anything.
 *
 * Each handler runs under [goAsync] on a worker thread so the work does not
 * block the receiver's main thread.
 */
class NotificationActions : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        val handle = intent.getStringExtra(EXTRA_HANDLE) ?: return
        when (intent.action) {
            ACTION_REPLY -> {
                val text = RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence(KEY_REPLY)?.toString()?.trim().orEmpty()
                reply(ctx, handle, text)
            }
            ACTION_MARK_READ -> markRead(ctx, handle)
        }
    }

    /** Send [text] to [handle]'s thread, then mark read and update the notification. */
    private fun reply(ctx: Context, handle: String, text: String) {
        if (text.isEmpty()) return
        val pending = goAsync()
        val app = ctx.applicationContext
        Thread {
            try {
                val m = Messenger.get(app) ?: return@Thread
                m.sendText(handle, text)
                m.markRead(handle)
                PushNotify.appendOwnReply(app, handle, m.displayOf(handle), text, m.avatarOf(handle))
                // Let observers of the thread refresh.
                MessageEvents.emit(handle)
            } catch (e: Exception) {
                // The reply failed — tell the user (the Toast must run on the main thread).
                Log.w("AegisUX", "notification reply failed", e)
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(app, R.string.err_send_failed, Toast.LENGTH_LONG).show()
                }
            } finally {
                pending.finish()
            }
        }.start()
    }

    /** Mark [handle] read and clear its notification, without sending anything. */
    private fun markRead(ctx: Context, handle: String) {
        val pending = goAsync()
        val app = ctx.applicationContext
        Thread {
            try {
                Messenger.get(app)?.markRead(handle)
                PushNotify.clear(app, handle)
                // Let observers of the thread's state refresh.
                MessageEvents.emitMeta(handle)
            } finally {
                pending.finish()
            }
        }.start()
    }

    companion object {
        const val ACTION_REPLY = "com.drarotec.control.action.NOTIF_REPLY"
        const val ACTION_MARK_READ = "com.drarotec.control.action.NOTIF_MARK_READ"
        const val EXTRA_HANDLE = "handle"
        /** RemoteInput result key. */
        const val KEY_REPLY = "aegis_reply"
    }
}
