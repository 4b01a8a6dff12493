/*
 * Exercises the web server's HTTP API over real sockets on 127.0.0.1. It covers login and
 * sessions, config uploads, listing and editing tunnels, connecting with an origin check,
 * autostart, settings with a restart, and geo info. Each test starts the server and sends form,
 * multipart, JSON or raw bodies. It then checks the response text and what the store, the settings
 * and the VPN service hold afterwards. Several responses are compared as whole strings, so the key
 * order and spacing of the server's JSON are part of what is tested.
 */
package de.zaldero.wireguardtv

import de.zaldero.wireguardtv.model.TunnelState
import de.zaldero.wireguardtv.util.IpGeoService
import de.zaldero.wireguardtv.web.WebServerService
import java.net.ServerSocket
import java.net.Socket
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WebApiTest : AppTest() {

    /**
     * Builds a form body in which only the values are URL-encoded as UTF-8. For example "password"
     * to "a b" gives password=a+b.
     */
    private fun form(vararg fields: Pair<String, String>) =
        fields.joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value, "UTF-8")}" }

    /** A POST as a browser sends it from a page of [origin]. */
    private fun postFrom(origin: String, port: Int, path: String): String =
        Socket("127.0.0.1", port).use { socket ->
            socket.getOutputStream().write("POST $path HTTP/1.1\r\nHost: 127.0.0.1:$port\r\nOrigin: $origin\r\n\r\n".toByteArray())
            // Sends a POST with an Origin header and no body, then reads until the connection
            // ends. The result is the raw response, with status line and headers included.
            socket.getInputStream().bufferedReader().readText()
        }

    @Test
    fun pageAndStatusNeedTheLoginWhenProtected() {
        // Protection is switched on before the server starts, so the very first requests already
        // meet it.
        updateSettings { it.copy(webServerPasswordEnabled = true, webServerPassword = "geheim") }
        val port = startWebServer()

        assertEquals("/login", http(port, "GET", "/").location)
        assertEquals("/login", http(port, "GET", "/status").location)
        assertTrue(http(port, "GET", "/login").body.contains("Passwort erforderlich"))
        assertTrue(http(port, "POST", "/login", form("password" to "falsch")).body.contains("Falsches Passwort"))

        val login = http(port, "POST", "/login", form("password" to "geheim"))
        assertEquals(302, login.status)
        assertEquals("/", login.location)
        // Only the name=value part of Set-Cookie is kept, as a browser sends that part back in its
        // Cookie header.
        val session = login.cookie!!.substringBefore(";")
        assertTrue(http(port, "GET", "/", cookie = session).body.contains("<html"))
        // The status body is compared exactly, including the spaces after its colons.
        assertEquals("""{"status": "ready", "device": "WireGuard TV"}""", http(port, "GET", "/status", cookie = session).body)

        // After logout the same cookie is sent to the login page again, so the session has ended.
        assertEquals("/login", http(port, "GET", "/logout", cookie = session).location)
        assertEquals("/login", http(port, "GET", "/", cookie = session).location)
    }

    @Test
    fun uploadIsStoredAndTheTvIsTold() {
        val main = launchMain()
        val port = startWebServer()
        // Waits until the main screen shows its empty-tunnel card, so the screen has loaded before
        // the upload that it must report.
        await("callbacks joined") { "  [Kein Tunnel konfiguriert] Tippen zum Hinzufügen" in host.mainScreen(main) }

        val upload = http(port, "POST", "/upload", multipart("configName" to "Büro", "configContent" to CONF), MULTIPART)
        // The body is passed as the failure message, so a failed check prints the server's reply.
        assertTrue(upload.body, upload.body.contains("\"success\": true"))
        assertTrue(http(port, "GET", "/api/tunnels").body.contains("\"name\":\"Büro\""))
        await("toast") { lastToast() == "Config 'Büro' empfangen!" }
        await("card") { "  [Büro] vpn.example.com:51820" in host.mainScreen(main) }

        // A raw text/plain body carries no name and is stored as Imported, after the named tunnel.
        http(port, "POST", "/upload", CONF, "text/plain")
        await("raw upload stored") { storedTunnels().map { it.name } == listOf("Büro", "Imported") }
    }

    @Test
    fun uploadRefusesMissingAndInvalidConfigs() {
        val port = startWebServer()
        assertTrue(http(port, "POST", "/upload").body.contains("Keine Daten empfangen"))
        // A content of only whitespace counts as missing.
        assertTrue(http(port, "POST", "/upload", multipart("configName" to "Leer", "configContent" to " "), MULTIPART)
            .body.contains("Keine Config-Daten gefunden"))
        // A config whose only entry is PrivateKey = x is refused as invalid.
        assertTrue(http(port, "POST", "/upload", "[Interface]\nPrivateKey = x\n", "text/plain")
            .body.contains("Ungültige WireGuard Config"))
        // One loop pass lets any queued store write land before the test checks that none of the
        // three requests saved anything.
        host.runUntil { true }
        assertTrue(storedTunnels().isEmpty())
    }

    @Test
    fun tunnelsAreListedEditedUpdatedAndDeleted() {
        val home = saveTunnel("Home")
        val port = startWebServer()

        // The list is compact JSON, and activeTunnelId is null while no tunnel is connected.
        assertEquals(
            """{"tunnels":[{"id":"${home.id}","name":"Home","endpoint":"vpn.example.com:51820","active":false,"autostart":false}],"activeTunnelId":null}""",
            http(port, "GET", "/api/tunnels").body
        )
        // The config comes back as a JSON string, so its newlines appear as an escaped
        // backslash-n.
        assertTrue(http(port, "GET", "/api/tunnel/${home.id}/edit").body.contains("\"config\":\"[Interface]\\nPrivateKey"))

        val moved = CONF.replace("vpn.example.com", "neu.example.com")
        val update = http(port, "POST", "/api/tunnel/${home.id}/update", multipart("configName" to "Zürich", "configContent" to moved), MULTIPART)
        assertTrue(update.body, update.body.contains("Tunnel aktualisiert"))
        // The multipart update changes both the name and the peer endpoint of the same tunnel.
        assertEquals("Zürich" to "neu.example.com:51820", storedTunnels().single().let { it.name to it.peers.single().endpoint })

        http(port, "PUT", "/api/tunnel/${home.id}", form("configName" to "Zuhause", "configContent" to CONF))
        // A PUT with a form body renames the tunnel and keeps its id.
        assertEquals(listOf(home.id to "Zuhause"), storedTunnels().map { it.id to it.name })
        assertTrue(http(port, "PUT", "/api/tunnel/${home.id}", form("configName" to "", "configContent" to CONF))
            .body.contains("Name und Config erforderlich"))
        assertTrue(http(port, "PUT", "/api/tunnel/unbekannt", form("configName" to "X", "configContent" to CONF))
            .body.contains("Tunnel nicht gefunden"))

        assertTrue(http(port, "DELETE", "/api/tunnel/${home.id}").body.contains("Tunnel gelöscht"))
        assertTrue(storedTunnels().isEmpty())
    }

    @Test
    fun connectDisconnectStatusAndAutostart() {
        val home = saveTunnel("Home")
        val port = startWebServer()

        val foreign = postFrom("http://example.org", port, "/api/tunnel/${home.id}/connect")
        // The Origin header decides the outcome: another site's page is refused with a JSON error
        // at the end of the raw response. The server's own origin connects.
        assertTrue(foreign, foreign.endsWith("""{"success":false,"error":"Anfrage von fremder Seite abgelehnt"}"""))
        postFrom("http://127.0.0.1:$port", port, "/api/tunnel/${home.id}/connect")
        awaitState(TunnelState.CONNECTED)
        // The counters read 0 because the shadow backend reports no traffic.
        assertTrue(http(port, "GET", "/api/vpn-status").body.contains(
            """"tunnelId":"${home.id}","state":"CONNECTED","error":null,"rxBytes":0,"txBytes":0"""))
        // activeTunnelId is set asynchronously after the connect, so the list is polled.
        await("active in the list") { http(port, "GET", "/api/tunnels").body.endsWith(""""activeTunnelId":"${home.id}"}""") }

        http(port, "POST", "/api/disconnect")
        awaitState(TunnelState.DISCONNECTED)

        // Enabling autostart makes the tunnel the default and also connects it.
        val on = http(port, "POST", "/api/tunnel/${home.id}/autostart", multipart("enable" to "true"), MULTIPART)
        assertTrue(on.body.contains(""""autostart":true"""))
        assertEquals(home.id, storedSettings().defaultTunnelId)
        awaitState(TunnelState.CONNECTED)

        // A JSON body disables autostart too, which clears the default tunnel and turns
        // autoConnectOnBoot off.
        http(port, "POST", "/api/tunnel/${home.id}/autostart", """{"enable":false}""", "application/json")
        assertNull(storedSettings().defaultTunnelId)
        assertTrue(!storedSettings().autoConnectOnBoot)
    }

    @Test
    fun settingsChangeRestartsTheServerAndGeoInfoAnswers() {
        val port = startWebServer()
        assertTrue(http(port, "GET", "/api/settings").body.contains(""""webServerPort":$port"""))

        // Switching the password on with an empty password is refused.
        assertTrue(http(port, "POST", "/api/settings", form("port" to "$port", "passwordEnabled" to "true", "password" to ""))
            .body.contains("Passwort erforderlich wenn aktiviert"))
        // Binding port 0 lets the system pick a free port, and closing the socket leaves it for
        // the server.
        val newPort = ServerSocket(0).use { it.localPort }
        val saved = http(port, "POST", "/api/settings", form("port" to "$newPort", "passwordEnabled" to "false", "password" to "", "autoStart" to "true"))
        assertTrue(saved.body, saved.body.contains("\"success\":true"))
        assertEquals(newPort, storedSettings().webServerPort)
        assertTrue(storedSettings().webServerAutoStart)
        // The reply comes over the old port, and the wait then polls until the new port accepts
        // connections.
        await("restart on the new port") { runCatching { Socket("127.0.0.1", newPort).close() }.isSuccess }
        assertTrue(WebServerService.isRunning())

        // The geo fields come from the service that IpGeoService.apiUrl points to, and connected
        // is false because no tunnel is up.
        assertEquals(
            """{"success":true,"connected":false,"ip":"127.0.0.1","countryCode":"DE","countryName":"Germany","city":"Frankfurt am Main","flag":"🇩🇪"}""",
            http(newPort, "GET", "/api/geoinfo").body
        )
        // With the lookup address pointing at a port where nothing answers, the endpoint reports
        // the failure with connected false.
        IpGeoService.apiUrl = "http://127.0.0.1:1/json/"
        assertEquals(
            """{"success":false,"error":"Geo-Info konnte nicht abgerufen werden","connected":false}""",
            http(newPort, "GET", "/api/geoinfo").body
        )
    }
}
