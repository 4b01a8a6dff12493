/*
 * Drives the main screen: its rows follow tunnels added to and deleted from the store, and the
 * location card shows a placeholder while no lookup has succeeded, then the looked-up flag,
 * address and place after the 30-second refresh.
 */
package de.zaldero.wireguardtv

import de.zaldero.wireguardtv.util.IpGeoService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class MainScreenTest : AppTest() {

    @Test
    fun rowsFollowTheStoredTunnels() {
        val activity = launchMain()
        await("empty tunnel row") { "  [Kein Tunnel konfiguriert] Tippen zum Hinzufügen" in host.mainScreen(activity) }
        assertEquals(
            listOf("VPN Tunnel:", "Aktionen:", "Standort:"),
            host.mainScreen(activity).filter { it.endsWith(":") }
        )
        assertTrue(host.mainScreen(activity).containsAll(listOf(
            "  [Tunnel hinzufügen] Manuell konfigurieren",
            "  [Datei importieren] Config von Speicher laden",
            "  [Web-Upload] Server starten/konfigurieren",
            "  [Einstellungen] "
        )))

        val home = saveTunnel("Home")
        await("tunnel card") { "  [Home] vpn.example.com:51820" in host.mainScreen(activity) }

        runBlocking { tunnels.deleteTunnel(home.id) }
        await("empty card again") { "  [Kein Tunnel konfiguriert] Tippen zum Hinzufügen" in host.mainScreen(activity) }
    }

    @Test
    fun locationCardShowsTheLookupAndRefreshesEvery30Seconds() {
        val geoUrl = IpGeoService.apiUrl
        // Nothing normally listens on port 1 of loopback, so the first lookup fails and the card
        // keeps its placeholder.
        IpGeoService.apiUrl = "http://127.0.0.1:1/json/"
        val activity = launchMain()
        await("rows") { host.mainScreen(activity).size > 1 }
        // Gives the failing lookup time to finish on its worker thread before the screen is read.
        Thread.sleep(300)
        host.runUntil { true }
        assertTrue("placeholder while nothing is known",
            "  [Standort wird ermittelt...] Bitte warten" in host.mainScreen(activity))

        IpGeoService.apiUrl = geoUrl
        // Advances the main looper by 30 seconds, which fires the refresh that now reaches the
        // working URL.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        await("location card") { "  [🇩🇪 127.0.0.1] Germany, Frankfurt am Main" in host.mainScreen(activity) }
    }
}
