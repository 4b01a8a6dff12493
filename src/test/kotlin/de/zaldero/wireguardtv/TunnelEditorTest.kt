/*
 * Drives the tunnel editor through its guided steps and checks what each path stores: pasting a
 * whole config, typing one field by field, and opening a stored tunnel by its id to show its
 * config, connect and delete it. Each test reaches the editor either from the main screen's add
 * card or from an intent carrying tunnel_id. It then clicks actions by their titles and waits in
 * the AppHost loop until the stored tunnels or the VPN state change, because store work arrives
 * between loop passes.
 */
package de.zaldero.wireguardtv

import android.content.Intent
import de.zaldero.wireguardtv.model.TunnelState
import de.zaldero.wireguardtv.ui.DeleteConfirmFragment
import de.zaldero.wireguardtv.ui.EditTunnelFragment
import de.zaldero.wireguardtv.ui.ExportConfigFragment
import de.zaldero.wireguardtv.ui.ManualConfigFragment
import de.zaldero.wireguardtv.ui.PasteConfigFragment
import de.zaldero.wireguardtv.ui.TunnelEditorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class TunnelEditorTest : AppTest() {

    /** Clicks the main screen's "Tunnel hinzufügen" card and opens the editor it starts. */
    private fun openEditorFromMainScreen(): TunnelEditorActivity {
        val main = launchMain()
        // mainScreen lists the title line first, so a size above 1 means at least one row exists.
        // Only then can row 1, card 0 be clicked.
        await("rows") { host.mainScreen(main).size > 1 }
        clickCard(main, 1, 0)
        // Robolectric only records the intent that the click starts, so the editor has to be
        // launched from that recorded intent here.
        return launch(shadowOf(main).nextStartedActivity, TunnelEditorActivity::class.java)
    }

    @Test
    fun pastedConfigIsSavedAndEmptyTextRefused() {
        val editor = openEditorFromMainScreen()
        step(editor).click("Config einfügen")
        val paste = step(editor) as PasteConfigFragment

        // Saving with no text must show the refusal toast and store nothing, which shows that the
        // check runs before any write.
        paste.click("Speichern")
        assertEquals("Config darf nicht leer sein", lastToast())
        assertTrue(storedTunnels().isEmpty())

        paste.type("Tunnel Name", "Büro")
        paste.type("Config Inhalt", CONF)
        paste.click("Speichern")
        // The write lands between loop passes, so this waits for it. The single stored tunnel then
        // carries the typed name and the endpoint of CONF's peer.
        await("saved") { storedTunnels().isNotEmpty() }
        val saved = storedTunnels().single()
        assertEquals("Büro", saved.name)
        assertEquals("vpn.example.com:51820", saved.peers.single().endpoint)
        await("toast") { lastToast() == "Tunnel 'Büro' gespeichert" }
        assertTrue(editor.isFinishing)
    }

    @Test
    fun manualConfigNeedsTheRequiredFields() {
        val editor = openEditorFromMainScreen()
        step(editor).click("Manuell eingeben")
        val manual = step(editor) as ManualConfigFragment

        manual.type("Tunnel Name", "Hand")
        manual.type("Private Key", "yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk=")
        // Name and key alone are refused, because the address, peer key and endpoint are still
        // empty.
        manual.click("Speichern")
        assertEquals("Bitte alle Pflichtfelder ausfüllen", lastToast())

        manual.type("Address", "10.0.0.7/32, fd00::7/128")
        manual.type("Peer Public Key", "xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=")
        manual.type("Peer Endpoint", "hand.example.com:51820")
        manual.click("Speichern")
        await("saved") { storedTunnels().isNotEmpty() }
        val saved = storedTunnels().single()
        // The comma-separated field becomes two entries without the space. The fields left blank
        // get all-traffic allowed IPs for both address families and a keepalive of 25.
        assertEquals(listOf("10.0.0.7/32", "fd00::7/128"), saved.interface_.addresses)
        assertEquals(listOf("0.0.0.0/0", "::/0"), saved.peers.single().allowedIPs)
        assertEquals(25, saved.peers.single().persistentKeepalive)
        assertTrue(editor.isFinishing)
    }

    @Test
    fun editModeShowsTheConfigConnectsAndDeletes() {
        val home = saveTunnel("Home")
        // With tunnel_id the editor opens on that tunnel, so its first step is the edit step and
        // not the choice of how to add one.
        val intent = Intent(app, TunnelEditorActivity::class.java).putExtra("tunnel_id", home.id)

        val editor = launch(intent, TunnelEditorActivity::class.java)
        assertTrue(step(editor) is EditTunnelFragment)
        // One loop pass lets the edit step load the tunnel before its actions are clicked.
        host.runUntil { true }
        step(editor).click("Config anzeigen")
        val export = step(editor) as ExportConfigFragment
        // The export step shows the config as its description text, and that text must equal
        // toConfString exactly. It is filled in later, hence the wait.
        await("config text") { export.guidanceStylist.descriptionView.text.toString() == home.toConfString() }

        export.click("Zurück")
        // A null prepare result means the VPN permission counts as granted, so Verbinden connects
        // without showing a permission screen.
        ShadowVpnService.setPrepareResult(null)
        step(editor).click("Verbinden")
        awaitState(TunnelState.CONNECTED)
        assertEquals(home.id, host.vpn.get().status.value?.tunnelId)

        // A second editor on the same intent deletes the tunnel while it is still connected.
        val again = launch(intent, TunnelEditorActivity::class.java)
        host.runUntil { true }
        step(again).click("Löschen")
        val confirm = step(again) as DeleteConfirmFragment
        confirm.click("Ja, löschen")
        await("deleted") { storedTunnels().isEmpty() }
        // Confirming both removes the tunnel from the store and closes this editor.
        await("editor closed") { again.isFinishing }
    }
}
