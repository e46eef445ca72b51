package com.drarotec.control

import android.app.Application
import com.drarotec.control.push.PushNotifier
import com.drarotec.control.security.SecureStore
import com.drarotec.control.vpn.AegisConnectionService
import com.drarotec.control.vpn.TunnelManager

class AegisApp : Application() {

    val secureStore by lazy { SecureStore(this) }
    val tunnelManager by lazy { TunnelManager(this) }
    val settings by lazy { AppSettings(this) }

    override fun onCreate() {
        super.onCreate()
        PushNotifier.ensureChannel(this)
        // On final background: drop the tunnel (no background VPN), then
        // announce the background presence so we stop looking online.
        LockManager.onEnteredBackground = {
            if (tunnelManager.isUp()) tunnelManager.down()
            // Stop the connection service so nothing keeps running in the background.
            AegisConnectionService.stop(this)
            Presence.onBackground(this)
        }
        registerActivityLifecycleCallbacks(LockManager.lifecycleCallbacks())
    }
}
