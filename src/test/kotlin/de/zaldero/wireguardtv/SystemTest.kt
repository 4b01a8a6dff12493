/*
 * Covers entry points outside the app's screens: the boot broadcast starts the web server and
 * connects the default tunnel only when autostart settings are on, and the quick settings tile
 * reflects the VPN state, opening MainActivity when disconnected and disconnecting when connected.
 */
package de.zaldero.wireguardtv

import android.content.Intent
import android.service.quicksettings.Tile
import de.zaldero.wireguardtv.model.TunnelState
import de.zaldero.wireguardtv.tile.VpnTileService
import de.zaldero.wireguardtv.ui.MainActivity
import de.zaldero.wireguardtv.web.WebServerService
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SystemTest : AppTest() {

    @Test
    fun bootStartsTheServerAndConnectsTheDefaultTunnel() {
        val home = saveTunnel("Home")
        val port = ServerSocket(0).use { it.localPort }
        updateSettings {
            it.copy(webServerPort = port, webServerAutoStart = true, autoConnectOnBoot = true, defaultTunnelId = home.id)
        }
        // Targets the app's own package, so only its receiver gets the boot broadcast.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        awaitState(TunnelState.CONNECTED)
        assertEquals(home.id, host.vpn.get().status.value?.tunnelId)
        await("web server") { WebServerService.isRunning() && host.web.get().getServerPort() == port }
    }

    @Test
    fun bootWithoutAutostartStartsNothing() {
        saveTunnel("Home")
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // Gives any start triggered by the broadcast a chance to run before asserting that nothing
        // started.
        Thread.sleep(500)
        host.runUntil { true }
        assertNull(host.vpn.get().status.value)
        assertFalse(WebServerService.isRunning())
    }

    @Test
    fun tileShowsTheStateAndAClickDisconnectsOrOpensTheApp() {
        val home = saveTunnel("Home")
        val tile = Robolectric.buildService(VpnTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals("VPN Aus" to Tile.STATE_INACTIVE, tile.qsTile.label to tile.qsTile.state)

        tile.onClick()
        // A click while disconnected opens MainActivity instead of connecting.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        connectThroughService(home.id)
        awaitState(TunnelState.CONNECTED)
        tile.onStartListening()
        assertEquals("VPN An" to Tile.STATE_ACTIVE, tile.qsTile.label to tile.qsTile.state)

        tile.onClick()
        // Asserted without awaiting, so the click's disconnect has finished when onClick returns.
        assertEquals(TunnelState.DISCONNECTED, host.vpn.get().status.value?.state)
        assertEquals("VPN Aus", tile.qsTile.label)
    }
}
