package com.drarotec.control

import android.content.Context
import android.util.Log
import com.drarotec.control.messaging.Messenger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Presence bridge: foreground/background transitions are turned into a tiny
 * app-layer presence hint sent to contacts. All best-effort.
 */
object Presence {
    private const val TAG = "AegisUX"

    /** Application-wide scope for fire-and-forget presence work, independent
     * of any Activity lifecycle. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** App entered foreground — broadcast presence. Best-effort. */
    fun onForeground(ctx: Context) = broadcast(ctx, "foreground")

    /** App entered background — broadcast presence. Best-effort. */
    fun onBackground(ctx: Context) = broadcast(ctx, "background")

    private fun broadcast(ctx: Context, reason: String) {
        val appCtx = ctx.applicationContext
        scope.launch {
            try {
                val messenger = Messenger.get(appCtx) ?: return@launch
                val sent = messenger.maybeBroadcastPresence()
                if (sent > 0) Log.i(TAG, "presence ($reason) sent to $sent contact(s)")
            } catch (e: Exception) {
                Log.w(TAG, "presence broadcast failed", e)
            }
        }
    }
}
