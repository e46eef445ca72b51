package com.drarotec.control.push

import android.content.Context
import android.util.Log
import org.unifiedpush.android.connector.UnifiedPush

/**
 * UnifiedPush registration. If no distributor is installed, the WSS foreground service remains
 * the primary delivery path.
 */
object PushSetup {
    private const val TAG = "AegisPush"

    fun hasDistributor(context: Context): Boolean =
        try {
            // Any library exception is reported as having no distributor.
            UnifiedPush.getDistributors(context).isNotEmpty()
        } catch (_: Exception) {
            false
        }

    /**
     * Register the app with a UnifiedPush distributor. The endpoint arrives in
     * [PushReceiver.onNewEndpoint].
     */
    fun tryRegister(context: Context) {
        try {
            // Without an acknowledged distributor, pick one before registering.
            if (UnifiedPush.getAckDistributor(context) == null) {
                // This branch runs only when no distributor has been acknowledged yet.
                val distributors = UnifiedPush.getDistributors(context)
                if (distributors.isEmpty()) {
                    Log.i(TAG, "No UnifiedPush distributor installed; WSS foreground service is the primary path.")
                    return
                }
                // Prefer the saved distributor, otherwise the first available one.
                val chosen = UnifiedPush.getSavedDistributor(context) ?: distributors.first()
                // It must be saved before registerApp, which registers with the saved distributor.
                UnifiedPush.saveDistributor(context, chosen)
                UnifiedPush.registerApp(context)
                Log.i(TAG, "Registered with UnifiedPush distributor: $chosen")
                return
            }
            // A distributor is already acknowledged, so this re-registers with it. The endpoint
            // may arrive again in onNewEndpoint.
            UnifiedPush.registerApp(context)
        } catch (e: Exception) {
            // Failure only logs, and the WSS foreground service still delivers.
            Log.w(TAG, "UnifiedPush registration skipped: ${e.message}")
        }
    }
}
