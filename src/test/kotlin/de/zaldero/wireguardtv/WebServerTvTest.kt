/*
 * Tests the web server from the TV side. It covers starting and stopping it from the main screen's
 * action dialog, saving its settings from the settings step, and starting it at launch. Each test
 * fixes a free port in the settings or the form. It then checks three things: the server over HTTP
 * on that port, WebServerService.isRunning, and the card text on the main screen.
 */
package de.zaldero.wireguardtv

import de.zaldero.wireguardtv.ui.MainActivity
import de.zaldero.wireguardtv.ui.WebServerActionDialogFragment
import de.zaldero.wireguardtv.ui.WebServerSettingsFragment
import de.zaldero.wireguardtv.web.WebServerService
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WebServerTvTest : AppTest() {

    /**
     * Port 0 makes the system choose a free port, and closing the socket at once leaves it for the
     * server to bind.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /** Clicks the web upload card of the actions row and returns the dialog that it opens. */
    private fun openWebDialog(main: MainActivity): WebServerActionDialogFragment {
        // The web upload card is the third card of the second row.
        clickCard(main, 1, 2)
        return step(main) as WebServerActionDialogFragment
    }

    @Test
    fun startsAndStopsFromTheTv() {
        val port = freePort()
        updateSettings { it.copy(webServerPort = port) }
        val main = launchMain()
        await("rows") { host.mainScreen(main).size > 1 }

        openWebDialog(main).click("Server starten")
        await("server running") { WebServerService.isRunning() }
        // Reads the status value out of the body text, without parsing the JSON.
        assertEquals("ready", http(port, "GET", "/status").body.substringAfter("\"status\": \"").substringBefore("\""))
        // While the server runs, the card shows its URL ending in the chosen port.
        await("card with the URL") { host.mainScreen(main).any { it.startsWith("  [Web-Upload aktiv] http://") && it.endsWith(":$port") } }

        val dialog = openWebDialog(main)
        // Reopened while the server runs, the dialog names the server's URL in its description.
        assertEquals("Server läuft auf ${WebServerService.getServerUrl()}", dialog.guidanceStylist.descriptionView.text.toString())
        dialog.click("Server stoppen")
        await("server stopped") { !WebServerService.isRunning() }
        await("start card again") { "  [Web-Upload] Server starten/konfigurieren" in host.mainScreen(main) }
    }

    @Test
    fun savedSettingsAreCheckedAndRestartTheRunningServer() {
        val main = launchMain()
        startWebServer()
        val newPort = freePort()

        openWebDialog(main).click("Konfiguration")
        await("settings screen") { step(main) is WebServerSettingsFragment }
        val settingsStep = step(main)
        settingsStep.type("Port", "$newPort")
        settingsStep.action("Passwortschutz").isChecked = true
        settingsStep.click("Passwortschutz")
        // With protection on and no password, saving must be refused, and the stored settings keep
        // protection off.
        settingsStep.click("Speichern")
        assertEquals("Passwort ist erforderlich wenn aktiviert", lastToast())
        assertFalse(storedSettings().webServerPasswordEnabled)

        settingsStep.type("Passwort", "geheim")
        settingsStep.click("Speichern")
        await("saved") { storedSettings().webServerPassword == "geheim" }
        assertEquals(newPort, storedSettings().webServerPort)
        assertTrue(storedSettings().webServerPasswordEnabled)
        // The restart is seen in the running service's port, not only in the stored settings.
        await("restart on the new port") { WebServerService.isRunning() && host.web.get().getServerPort() == newPort }
        // The restarted server enforces the new password, so the page redirects to /login.
        assertEquals("/login", http(newPort, "GET", "/").location)
        assertEquals("Einstellungen gespeichert, Server neugestartet", lastToast())
    }

    @Test
    fun autostartStartsTheServerAtLaunch() {
        val port = freePort()
        updateSettings { it.copy(webServerPort = port, webServerAutoStart = true) }
        launchMain()
        // Launching with webServerAutoStart set starts the server on the stored port without any
        // click.
        await("server running") { WebServerService.isRunning() && host.web.get().getServerPort() == port }
    }
}
