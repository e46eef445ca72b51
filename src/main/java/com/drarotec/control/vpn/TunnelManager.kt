package com.drarotec.control.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

/**
 * The single tunnel to the controller, run by the platform VPN backend. The backend (and its
 * native library) is only loaded on the first [up]; before that nothing can be up.
 */
class TunnelManager(context: Context) {

    private val appContext = context.applicationContext

    @Volatile
    private var backend: Backend? = null

    private val tunnel = object : Tunnel {
        override fun getName() = TUNNEL_NAME
        override fun onStateChange(newState: Tunnel.State) {}
    }

    /** The system consent dialog to show first, or null once the user has allowed the VPN. */
    fun consentIntent(): Intent? = VpnService.prepare(appContext)

    /** Brings the tunnel up with [config]; throws when the backend refuses. Blocking: not on main. */
    @Synchronized
    fun up(config: Config) {
        val b = backend ?: GoBackend(appContext).also { backend = it }
        b.setState(tunnel, Tunnel.State.UP, config)
    }

    @Synchronized
    fun down() {
        backend?.setState(tunnel, Tunnel.State.DOWN, null)
    }

    fun isUp(): Boolean = backend?.getState(tunnel) == Tunnel.State.UP

    private companion object {
        const val TUNNEL_NAME = "aegis"
    }
}
