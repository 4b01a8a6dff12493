/*
 * Checks the VPN path from the main screen down to the WireGuard backend. It covers asking for the
 * VPN permission, toggling the tunnel with media keys, the status rows shown, and turning a broken
 * key into an error state. ShadowGoBackend plays the device, so upTunnel tells whether a tunnel is
 * really up. Its statistics stay at zero, which gives the 0 B traffic figures.
 */
package de.zaldero.wireguardtv

import android.app.Activity
import android.view.KeyEvent
import de.zaldero.wireguardtv.host.ShadowGoBackend
import de.zaldero.wireguardtv.model.TunnelState
import de.zaldero.wireguardtv.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class VpnTest : AppTest() {

    /**
     * Sends only a key-down to onKeyDown and returns what that returns; no key-up follows.
     */
    private fun press(activity: Activity, keyCode: Int) =
        activity.onKeyDown(keyCode, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))

    @Test
    fun connectsAfterThePermissionAndShowsTheStatus() {
        val home = saveTunnel("Home")
        val main = launchMain()
        host.runUntil { true }

        main.connectTunnel(home.id)
        // The prepare result is set to null only after this ask, so the first connect has to
        // request permission. The request is then answered with RESULT_OK.
        val ask = shadowOf(main).nextStartedActivityForResult
        assertNotNull("VPN permission asked", ask)
        ShadowVpnService.setPrepareResult(null)
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null)

        awaitState(TunnelState.CONNECTED)
        assertTrue(host.vpn.get().isConnected)
        assertEquals(home.id, host.vpn.get().status.value?.tunnelId)
        // The backend device is given the tunnel under the name wgtv, whatever the stored tunnel
        // is called.
        assertEquals("wgtv", ShadowGoBackend.upTunnel?.name)
        // The status row joins the flag and the address from the geo lookup with the traffic
        // counters. These read 0 B because the shadow backend reports zero.
        await("status row") { "  [🇩🇪 127.0.0.1] Germany | ↓ 0 B | ↑ 0 B" in host.mainScreen(main) }
        assertTrue("  [Home] Verbunden" in host.mainScreen(main))
        // The active id is written to the store after the connect, so it is awaited and not read
        // at once.
        await("active id") { storedTunnels().single().isActive }

        // Play/pause toggles: with a tunnel connected it disconnects, and the next press connects
        // again.
        press(main, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        awaitState(TunnelState.DISCONNECTED)
        assertNull(ShadowGoBackend.upTunnel)
        await("status row gone") { host.mainScreen(main).none { it == "VPN Status:" } }
        await("active id cleared") { !storedTunnels().single().isActive }

        press(main, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        awaitState(TunnelState.CONNECTED)

        // The menu key opens the settings screen.
        press(main, KeyEvent.KEYCODE_MENU)
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun deniedPermissionConnectsNothing() {
        val home = saveTunnel("Home")
        val main = launchMain()
        main.connectTunnel(home.id)
        // Cancelling the permission request must end in the permission toast.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("VPN-Berechtigung erforderlich", lastToast())
        host.runUntil { true }
        // After one loop pass the service still has no status at all, not even a disconnected one.
        assertNull(host.vpn.get().status.value)
    }

    @Test
    fun badKeyEndsInErrorWithItsMessage() {
        // The interface's private key in CONF is replaced by a string that is no key, so parsing
        // the config fails.
        val bad = saveTunnel("Bad", CONF.replace("yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk=", "kein-schluessel"))
        connectThroughService(bad.id)
        awaitState(TunnelState.ERROR)
        assertEquals("Ungültige Config: Interface PrivateKey (INVALID_KEY)", host.vpn.get().status.value?.errorMessage)
        // After the failure no tunnel is up on the device.
        assertNull(ShadowGoBackend.upTunnel)
    }
}
