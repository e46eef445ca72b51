// Stand-in for the device's VPN tunnel backend on the JVM test host: a Robolectric shadow of the
// tunnel library's GoBackend, whose native userspace tunnel has no build for this machine. It
// keeps the backend's contract (VPN consent required, one tunnel at a time, state changes
// reported to the tunnel) and routes nothing: on this host the controller stand-in is reached
// directly at the address the app's controllerUrl setting gives.
// Register it with @Config(shadows = [ShadowGoBackend::class]) or robolectric.properties `shadows=`.
package stubs.vpn

import android.content.Context
import android.net.VpnService
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(GoBackend::class)
class ShadowGoBackend {

    private var context: Context? = null

    @Implementation
    fun __constructor__(context: Context) {
        this.context = context
    }

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val wanted = if (state == Tunnel.State.TOGGLE) Tunnel.State.of(current?.name != tunnel.name) else state
        if (wanted == Tunnel.State.UP) {
            if (VpnService.prepare(context) != null) throw BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED)
            if (config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
            current?.takeIf { it !== tunnel }?.onStateChange(Tunnel.State.DOWN)
            current = tunnel
            lastConfig = config
        } else if (current?.name == tunnel.name) {
            current = null
        }
        tunnel.onStateChange(wanted)
        return wanted
    }

    @Implementation
    fun getState(tunnel: Tunnel): Tunnel.State = Tunnel.State.of(current?.name == tunnel.name)

    @Implementation
    fun getRunningTunnelNames(): Set<String> = setOfNotNull(current?.name)

    companion object {
        @Volatile private var current: Tunnel? = null

        /** The config of the last tunnel brought up (what the device would have applied). */
        @Volatile @JvmStatic var lastConfig: Config? = null
            private set

        @Resetter
        @JvmStatic
        fun reset() {
            current = null
            lastConfig = null
        }
    }
}
