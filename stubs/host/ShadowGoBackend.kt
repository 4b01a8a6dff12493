// Stand-in for the WireGuard VPN device. GoBackend's native engine (wg-go) and Android's VPN
// device cannot run on this host, so this Robolectric shadow replaces GoBackend's body: the app
// still creates the real GoBackend and parses real Configs. Registered for every run with
// shadows= in robolectric.properties.
package de.zaldero.wireguardtv.host

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

@Implements(GoBackend::class)
class ShadowGoBackend {

    companion object {
        /** The tunnel that is up on the device, or null. */
        @Volatile
        var upTunnel: Tunnel? = null
            private set

        /** A new device, as each test gets. */
        fun reset() {
            upTunnel = null
        }
    }

    /** The real constructor loads the native engine; the device needs nothing. */
    @Implementation
    fun __constructor__(context: Context) {
    }

    /** One tunnel is up at a time: bringing one up takes the other down. */
    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val up = when (state) {
            Tunnel.State.UP -> true
            Tunnel.State.DOWN -> false
            Tunnel.State.TOGGLE -> upTunnel !== tunnel
        }
        if (up) {
            requireNotNull(config) { "No config for tunnel ${tunnel.name}" }
            upTunnel?.takeIf { it !== tunnel }?.onStateChange(Tunnel.State.DOWN)
            upTunnel = tunnel
        } else if (upTunnel === tunnel) {
            upTunnel = null
        }
        val newState = Tunnel.State.of(up)
        tunnel.onStateChange(newState)
        return newState
    }

    /** No packets cross this device, so the counters stay at zero. */
    @Implementation
    fun getStatistics(tunnel: Tunnel): Statistics = ReflectionHelpers.callConstructor(Statistics::class.java)
}
