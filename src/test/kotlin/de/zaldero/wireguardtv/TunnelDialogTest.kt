/*
 * Starts each test with one stored tunnel "Home" on the main screen and works through the action
 * dialog that its card opens: connecting and disconnecting, switching autostart on and off, and
 * deleting after a confirmation step. The card text is checked after each change, and the deleted
 * tunnel, when active, is disconnected first.
 */
package de.zaldero.wireguardtv

import de.zaldero.wireguardtv.model.TunnelState
import de.zaldero.wireguardtv.ui.MainActivity
import de.zaldero.wireguardtv.ui.TunnelActionDialogFragment
import de.zaldero.wireguardtv.ui.TunnelDeleteConfirmFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowVpnService

class TunnelDialogTest : AppTest() {

    private lateinit var main: MainActivity

    @Before
    fun openMainScreen() {
        // A null prepare result means VPN permission is already granted, so no consent screen
        // interrupts the connect.
        ShadowVpnService.setPrepareResult(null)
        saveTunnel("Home")
        main = launchMain()
        await("tunnel card") { host.mainScreen(main).any { it.startsWith("  [Home]") } }
    }

    /** Clicks the tunnel's card and returns the dialog that it opens. */
    private fun openDialog(): TunnelActionDialogFragment {
        // Row 0, index 0 is the card of the only stored tunnel.
        clickCard(main, 0, 0)
        return step(main) as TunnelActionDialogFragment
    }

    @Test
    fun connectsAndDisconnects() {
        openDialog().click("Verbinden")
        awaitState(TunnelState.CONNECTED)
        await("card Verbunden") { "  [Home] Verbunden" in host.mainScreen(main) }

        val dialog = openDialog()
        // While connected, the dialog offers "Trennen" in place of "Verbinden".
        assertEquals(listOf("Trennen", "Autostart beim Boot", "Löschen", "Abbrechen"), dialog.actions.map { it.title })
        dialog.click("Trennen")
        awaitState(TunnelState.DISCONNECTED)
        await("card not connected") { "  [Home] vpn.example.com:51820" in host.mainScreen(main) }
    }

    @Test
    fun autostartOnSavesTheDefaultAndConnects() {
        val id = storedTunnels().single().id
        // Turning autostart on saves this tunnel as the boot default and also connects it.
        openDialog().click("Autostart beim Boot")
        await("autostart saved") { storedSettings().let { it.autoConnectOnBoot && it.defaultTunnelId == id } }
        awaitState(TunnelState.CONNECTED)

        val dialog = openDialog()
        assertTrue(dialog.action("Autostart beim Boot").isChecked)
        dialog.click("Autostart beim Boot")
        await("autostart cleared") { !storedSettings().autoConnectOnBoot }
        // Turning autostart off clears the default tunnel as well.
        assertNull(storedSettings().defaultTunnelId)
        await("toast") { lastToast() == "Autostart deaktiviert" }
    }

    @Test
    fun deleteAfterConfirmationDisconnectsTheActiveTunnel() {
        openDialog().click("Verbinden")
        awaitState(TunnelState.CONNECTED)

        openDialog().click("Löschen")
        val confirm = step(main) as TunnelDeleteConfirmFragment
        // Cancelling the confirmation leaves the tunnel stored.
        confirm.click("Abbrechen")
        assertFalse(storedTunnels().isEmpty())

        openDialog().click("Löschen")
        (step(main) as TunnelDeleteConfirmFragment).click("Ja, löschen")
        // Deleting the active tunnel disconnects it before the store entry and the card disappear.
        awaitState(TunnelState.DISCONNECTED)
        await("deleted") { storedTunnels().isEmpty() }
        await("empty card") { "  [Kein Tunnel konfiguriert] Tippen zum Hinzufügen" in host.mainScreen(main) }
    }
}
