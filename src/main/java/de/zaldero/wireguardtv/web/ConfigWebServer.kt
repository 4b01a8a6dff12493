/*
 * Serves a small HTTP/1.1 interface over raw sockets, so a browser on the local network can
 * upload, edit, connect, delete and autostart WireGuard tunnels and change this server's settings.
 * start() binds a ServerSocket on a background coroutine and passes each accepted socket to
 * handleClient. handleClient reads the request line and headers, applies the origin, size and
 * session checks, then routes by string prefix to one handler. Handlers read the body, call
 * TunnelRepository, SettingsRepository, IpGeoService or send an Intent to WireGuardTunnelService,
 * and write a response before the socket is closed. Port, password and the session set are shared
 * between updateConfig and the client coroutines.
 */
package de.zaldero.wireguardtv.web

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.util.Log
import de.zaldero.wireguardtv.data.SettingsRepository
import de.zaldero.wireguardtv.data.TunnelRepository
import de.zaldero.wireguardtv.model.TunnelConfig
import de.zaldero.wireguardtv.util.IpGeoService
import de.zaldero.wireguardtv.vpn.WireGuardTunnelService
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Eingebetteter Web-Server für WireGuard Config Upload + Tunnel-Verwaltung.
 * Nutzt Raw-Sockets.
 */
class ConfigWebServer(
    val context: Context,
    port: Int = 8080,
    private var passwordEnabled: Boolean = false,
    private var password: String = ""
) {

    /**
     * The port that start() binds. Changing it through updateConfig does not move a socket that is
     * already open; the new value only applies at the next start(). handleUpdateSettings compares
     * incoming values against this field to decide whether to report that a restart is needed.
     */
    var port: Int = port
        private set
    /**
     * Null until the start coroutine has bound it. stop() closes it and sets it back to null.
     * Closing it is what makes a blocked accept() in the loop throw, which lets the loop end.
     */
    private var serverSocket: ServerSocket? = null
    /**
     * Set to true only after the ServerSocket is bound, and to false by stop(). The accept loop
     * runs while it is true. It is also read in the accept catch block, so that the exception
     * caused by stop() closing the socket is not logged as an error.
     */
    private val isRunning = AtomicBoolean(false)
    /**
     * Runs the accept loop and every client handler on the IO dispatcher. Many blocking socket
     * reads and runBlocking calls can then wait at the same time without holding up the accept
     * loop.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    
    // Session-Management für Passwortschutz
    private val validSessions = java.util.Collections.synchronizedSet(mutableSetOf<String>())
    private val sessionTimeout = 3600000L // 1 Stunde

    /**
     * Constants shared by all instances. TAG labels every log line, and MAX_BODY_LENGTH caps
     * request bodies.
     */
    companion object {
        private const val TAG = "ConfigWebServer"
        /**
         * 1024 * 1024 = 1,048,576. handleClient compares the Content-Length header against this
         * value before any handler allocates its CharArray. The reader decodes ISO-8859-1, so one
         * byte is one char, and the cap therefore limits the chars held in memory as well.
         */
        private const val MAX_BODY_LENGTH = 1024 * 1024
    }

    /**
     * Callback slots set by the owner. Each one is nullable and is called with ?.invoke, so a slot
     * that is not set is skipped without error.
     */
    var onConfigReceived: ((String, String) -> Unit)? = null
    /**
     * Called with (running, ip, port). It receives true and the detected IP once the socket is
     * bound. It receives false and null when binding or the accept setup fails, and again from
     * stop().
     */
    var onStatusChanged: ((Boolean, String?, Int) -> Unit)? = null
    /**
     * Called with the tunnel id after the CONNECT intent has been handed to the service, before
     * the JSON reply is written.
     */
    var onConnectTunnel: ((String) -> Unit)? = null
    /**
     * Called after a DISCONNECT intent is sent, both from /api/disconnect and when the tunnel
     * being deleted is the active one.
     */
    var onDisconnectTunnel: (() -> Unit)? = null
    /**
     * Called after new settings are saved and the reply has been flushed. The owner can then
     * restart the server without cutting off that reply.
     */
    var onSettingsChanged: (() -> Unit)? = null

    /** Konfiguration aktualisieren */
    fun updateConfig(newPort: Int, newPasswordEnabled: Boolean, newPassword: String) {
        // Only the fields change here. A running socket keeps its old port until stop() and
        // start() are called.
        this.port = newPort
        this.passwordEnabled = newPasswordEnabled
        this.password = newPassword
        // Alle Sessions ungültig machen nach Passwort-Änderung
        validSessions.clear()
    }

    /**
     * Returns at once. Binding, accepting and every failure happen on the scope's coroutine and
     * are reported only through logs and onStatusChanged, never by throwing to the caller.
     */
    fun start() {
        // A second call is ignored only once the flag is true. The flag is set inside the
        // coroutine after the bind succeeds, not here.
        if (isRunning.get()) return

        // Launched so the caller's thread never blocks on bind or accept.
        scope.launch {
            try {
                // Binds the port on all local addresses. If the port is taken, the constructor
                // throws. The outer catch then reports onStatusChanged(false, null, port) and the
                // flag stays false.
                serverSocket = ServerSocket(port)
                isRunning.set(true)
                // Read after the bind, so the logged URL and the callback use the address the
                // device has at that moment.
                val ip = deviceIpAddress
                Log.i(TAG, "Server gestartet auf http://$ip:$port")
                onStatusChanged?.invoke(true, ip, port)

                // Each pass blocks in accept() until a client connects or the socket is closed.
                while (isRunning.get()) {
                    try {
                        // The elvis break ends the loop if stop() has already set serverSocket to
                        // null. When stop() closes the socket, accept() throws instead, the catch
                        // below runs, and the loop condition then sees false.
                        val client = serverSocket?.accept() ?: break
                        // Each client runs in its own coroutine, so a slow client, bounded by the
                        // 30 s read timeout, does not delay the next accept.
                        scope.launch { handleClient(client) }
                    } catch (e: Exception) {
                        // A failed accept while still running is logged, and the loop keeps
                        // accepting. After stop() the flag is false, so the expected exception is
                        // silent.
                        if (isRunning.get()) Log.e(TAG, "Fehler beim Akzeptieren: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                // Reached when the bind or the loop setup throws. Listeners are told the server is
                // not running.
                Log.e(TAG, "Server-Fehler: ${e.message}")
                onStatusChanged?.invoke(false, null, port)
            }
        }
    }

    /**
     * The flag is cleared before the socket is closed. The accept exception that the close
     * triggers is then treated as a normal shutdown and not logged.
     */
    fun stop() {
        isRunning.set(false)
        try { serverSocket?.close() } catch (e: Exception) { Log.e(TAG, "Fehler beim Stoppen: ${e.message}") }
        // Clearing the reference makes a later accept attempt hit the elvis break, and lets the
        // next start() bind a fresh socket.
        serverSocket = null
        // Fires even if the server never bound. Listeners can receive false more than once.
        onStatusChanged?.invoke(false, null, port)
    }

    /**
     * Gives callers a plain function for the atomic flag, so they do not touch the AtomicBoolean
     * field.
     */
    fun isRunning(): Boolean = isRunning.get()

    /**
     * IP-Adresse des Geräts ermitteln.
     * Nutzt das klassische WifiManager-Verfahren, mit Fallback auf NetworkInterface.
     */
    val deviceIpAddress: String get() {
        // Returned when neither the Wi-Fi lookup nor the interface scan yields an address.
        var ip = "0.0.0.0"
        try {
            // The safe cast yields null if the service is missing or of another type. The later ?:
            // 0 then sends control to the interface fallback.
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            @Suppress("DEPRECATION")
            val ipInt = wm?.connectionInfo?.ipAddress ?: 0
            // Zero means WifiManager reported no IPv4 address, for example on Ethernet. The
            // NetworkInterface scan is tried instead.
            if (ipInt != 0) {
                ip = String.format(
                    "%d.%d.%d.%d",
                    ipInt and 0xFF,
                    ipInt shr 8 and 0xFF,
                    ipInt shr 16 and 0xFF,
                    ipInt shr 24 and 0xFF
                )
            } else {
                // Fallback: NetworkInterface durchsuchen
                ip = getIpFromNetworkInterfaces() ?: "0.0.0.0"
            }
        } catch (e: Exception) {
            // Any exception from the Wi-Fi path is logged, and the same interface fallback
            // supplies the result.
            Log.e(TAG, "Fehler beim Ermitteln der IP: ${e.message}")
            ip = getIpFromNetworkInterfaces() ?: "0.0.0.0"
        }
        return ip
    }

    /**
     * Returns the first IPv4 address that is not loopback, taken from the first interface that is
     * up and not loopback, in the order the enumeration yields them. Returns null if none exists
     * or if the scan throws.
     */
    private fun getIpFromNetworkInterfaces(): String? {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                if (iface.isLoopback || !iface.isUp) continue
                val addrs = iface.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    if (addr is java.net.Inet4Address && !addr.isLoopbackAddress) {
                        return addr.hostAddress
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Fehler bei NetworkInterface: ${e.message}")
        }
        return null
    }

    /**
     * Handles one connection and one request. It reads the request line and headers, rejects
     * foreign-origin or oversize requests, resolves the session, serves the login routes, and
     * requires authentication for every other route. It dispatches with the first matching prefix
     * and closes the socket in finally. The reader is handed to handlers that have a body, so they
     * continue reading where header parsing stopped.
     */
    internal fun handleClient(socket: Socket) {
        try {
            socket.soTimeout = 30000 // 30 Sekunden Timeout
            // ISO-8859-1 liest ein Zeichen je Byte, so zählt Content-Length die gelesenen Zeichen
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.ISO_8859_1))
            // Autoflush only applies to println. Every responder uses print and therefore calls
            // flush() itself.
            val writer = PrintWriter(socket.getOutputStream(), true)

            // HTTP-Request lesen
            val firstLine = reader.readLine() ?: return
            // A null first line means the client closed before sending anything. Returning still
            // runs the finally block, which closes the socket.
            Log.d(TAG, "Request: $firstLine")

            // Headers lesen
            val headers = mutableMapOf<String, String>()
            var line: String?
            while (true) {
                // Headers end at the blank line or at end of stream. isNullOrEmpty covers both
                // cases, so a truncated request still reaches routing.
                line = reader.readLine()
                if (line.isNullOrEmpty()) break
                // Lines with no colon or a leading colon are skipped. "Content-Length: 42" becomes
                // key "content-length" with value "42". A repeated header overwrites the earlier
                // one. Keys are lowercase, so every lookup below uses lowercase names.
                val colonIdx = line.indexOf(':')
                if (colonIdx > 0) {
                    headers[line.substring(0, colonIdx).trim().lowercase()] =
                        line.substring(colonIdx + 1).trim()
                }
            }

            // Anfragen von Seiten eines anderen Hosts werden abgewiesen
            val origin = headers["origin"]
            if (origin != null && origin != "http://${headers["host"]}") {
                sendJson(writer, """{"success":false,"error":"Anfrage von fremder Seite abgelehnt"}""")
                return
            }
            // Größere Bodies werden abgewiesen, bevor ein Handler Speicher für sie anlegt
            if ((headers["content-length"]?.toIntOrNull() ?: 0) > MAX_BODY_LENGTH) {
                // A missing or non-numeric length counts as 0 and passes here. Each handler then
                // decides what an empty body means.
                sendJson(writer, """{"success":false,"error":"Anfrage zu groß"}""")
                return
            }

            // Session-ID aus Cookie extrahieren
            val sessionCookie = headers["cookie"]
                ?.split(";")
                ?.map { it.trim() }
                ?.find { it.startsWith("session=") }
                ?.substringAfter("session=")
            
            // Prüfen ob Passwortschutz aktiv und ob gültige Session
            val isAuthenticated = !passwordEnabled || validSessions.contains(sessionCookie)
            
            // Login-Seite
            if (firstLine.startsWith("GET /login")) {
                // The login and logout routes are matched before the authentication check, so they
                // stay reachable without a session. The cookie header "theme=dark; session=abc"
                // yields "abc". With password protection off, every request counts as
                // authenticated. A missing cookie passes null to contains, which is not in the
                // set.
                sendLoginPage(writer)
                return
            }
            
            // Login-Verarbeitung
            if (firstLine.startsWith("POST /login")) {
                // Consumes the form body from the same reader and answers with either a redirect
                // or the login page.
                handleLogin(reader, writer, headers)
                return
            }
            
            // Logout
            if (firstLine.startsWith("GET /logout")) {
                // Logs out whatever session the cookie names, or none if there is no cookie.
                handleLogout(writer, sessionCookie)
                return
            }
            
            // Wenn Passwort nicht authentifiziert, zur Login-Seite weiterleiten
            if (!isAuthenticated) {
                // Every unauthenticated request below, API calls included, gets a 302 to /login
                // and not JSON. The page's fetch calls follow the redirect and receive HTML.
                sendRedirectToLogin(writer)
                return
            }

            when {
                // "GET / " with its trailing space matches only the bare root path. "GET /index"
                // is a prefix test, so "/index.html" matches too. The first branch that matches
                // wins, so order matters wherever prefixes overlap.
                firstLine.startsWith("GET / ") || firstLine.startsWith("GET /index") -> {
                    sendHtmlPage(writer)
                }
                // Creates a new tunnel from a multipart, url-encoded or raw body.
                firstLine.startsWith("POST /upload") -> {
                    handleUpload(reader, writer, headers)
                }
                // "GET /api/tunnels" cannot swallow "/api/tunnel/…" paths, because the next
                // character differs ('s' versus '/').
                firstLine.startsWith("GET /api/tunnels") -> {
                    handleGetTunnels(writer)
                }
                firstLine.startsWith("DELETE /api/tunnel/") -> {
                    // "DELETE /api/tunnel/abc HTTP/1.1" → after the prefix "abc HTTP/1.1" → before
                    // the first space "abc".
                    val tunnelId = firstLine.substringAfter("/api/tunnel/").substringBefore(" ")
                    handleDeleteTunnel(writer, tunnelId)
                }
                // contains is tested on the whole request line, so "/connect" can appear anywhere
                // after the prefix. The id is the text between "/api/tunnel/" and "/connect".
                firstLine.startsWith("POST /api/tunnel/") && firstLine.contains("/connect") -> {
                    val tunnelId = firstLine.substringAfter("/api/tunnel/").substringBefore("/connect")
                    handleConnectTunnel(writer, tunnelId)
                }
                // Needs no id. The service is told to disconnect whatever tunnel it is running.
                firstLine.startsWith("POST /api/disconnect") -> {
                    handleDisconnectTunnel(writer)
                }
                // "GET /api/tunnel/abc/edit HTTP/1.1" yields the id "abc" for loading the stored
                // config.
                firstLine.startsWith("GET /api/tunnel/") && firstLine.contains("/edit") -> {
                    val tunnelId = firstLine.substringAfter("/api/tunnel/").substringBefore("/edit")
                    handleGetTunnelForEdit(writer, tunnelId)
                }
                (firstLine.startsWith("PUT /api/tunnel/") ||
                (firstLine.startsWith("POST /api/tunnel/") && firstLine.contains("/update"))) -> {
                    // PUT oder POST /update – unterstützt beide Methoden
                    val tunnelId = if (firstLine.contains("/update"))
                        // POST ".../abc/update HTTP/1.1" cuts at "/update", giving "abc". PUT
                        // "/api/tunnel/abc HTTP/1.1" has no suffix, so it cuts at the first space,
                        // also giving "abc".
                        firstLine.substringAfter("/api/tunnel/").substringBefore("/update")
                    else
                        firstLine.substringAfter("/api/tunnel/").substringBefore(" ")
                    // runBlocking keeps this client coroutine's thread waiting until the update
                    // finishes, so the response is written before the finally block closes the
                    // socket.
                    runBlocking { handleUpdateTunnel(headers, writer, reader, tunnelId) }
                }
                firstLine.startsWith("POST /api/tunnel/") && firstLine.contains("/autostart") -> {
                    // The id is the text between "/api/tunnel/" and "/autostart". The enable flag
                    // comes from the body, not the path.
                    val tunnelId = firstLine.substringAfter("/api/tunnel/").substringBefore("/autostart")
                    // Blocks for the same reason as the update route: the settings write and the
                    // reply must finish before the socket closes.
                    runBlocking { handleToggleAutostart(headers, reader, tunnelId, this@ConfigWebServer, writer) }
                }
                firstLine.startsWith("GET /api/settings") -> {
                    // Returns the stored settings, including the web server password, which the
                    // settings form shows.
                    handleGetSettings(writer)
                }
                firstLine.startsWith("POST /api/settings") -> {
                    // Saves the web server settings. It does not rebind the socket itself; that is
                    // left to the onSettingsChanged listener.
                    runBlocking { handleUpdateSettings(headers, this@ConfigWebServer, writer, reader) }
                }
                firstLine.startsWith("GET /api/geoinfo") -> {
                    // Looks up the public IP and its location on every call. The page calls it
                    // every 30 s while the tunnels tab is open.
                    handleGetGeoInfo(writer)
                }
                firstLine.startsWith("GET /api/vpn-status") -> {
                    // Polled once per second by the page after a connect request, until the state
                    // is CONNECTED or ERROR or 15 attempts have passed.
                    handleGetVpnStatus(writer)
                }
                firstLine.startsWith("GET /status") -> {
                    // Fixed JSON that needs no repository access.
                    sendJson(writer, """{"status": "ready", "device": "WireGuard TV"}""")
                }
                else -> {
                    // Any unmatched method or path gets a plain-text 404. This can only happen
                    // after authentication, since unauthenticated requests were redirected above.
                    send404(writer)
                }
            }
        } catch (e: Exception) {
            // Catches the read timeout, a dropped connection and any handler exception that
            // escapes. Nothing further is written to the client.
            Log.e(TAG, "Client-Fehler: ${e.message}")
        } finally {
            // Always closes the socket, whatever happened. This is why every response declares
            // Connection: close, and why the end of a response without a body is marked by the
            // close.
            try { socket.close() } catch (_: Exception) {}
        }
    }

    /**
     * Reads the body, pulls out the name and config text according to Content-Type, checks that
     * both sections are present, parses the text into a TunnelConfig and stores it. Each outcome
     * becomes a JSON reply with success true or false.
     */
    private fun handleUpload(reader: BufferedReader, writer: PrintWriter, headers: Map<String, String>) {
        try {
            // A missing or invalid header counts as 0, which is rejected just below. The size
            // limit was already enforced in handleClient.
            val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
            val contentType = headers["content-type"] ?: ""

            if (contentLength == 0) {
                sendJson(writer, """{"success": false, "error": "Keine Daten empfangen"}""")
                return
            }

            // Body lesen
            val buf = CharArray(contentLength)
            // read() may return fewer chars than asked for, so the loop repeats until
            // contentLength chars have arrived or the stream ends early. In the second case only
            // the chars actually received are used.
            var read = 0
            while (read < contentLength) {
                val r = reader.read(buf, read, contentLength - read)
                if (r == -1) break
                read += r
            }
            // The ISO-8859-1 chars map back one to one onto the raw bytes, which are then decoded
            // as UTF-8. An "ü" sent as two bytes is read as two chars and comes out as one
            // character again.
            val body = String(buf, 0, read).toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8)

            // Einfaches Multipart-Parsing
            var configName = "Imported"
            // Stays empty if no matching field is found. The blank check below then rejects the
            // request.
            var configContent = ""

            // "multipart/form-data; boundary=----X" gives the boundary "----X". Splitting on
            // "------X" leaves the preamble, one piece per field and the closing "--" piece. Only
            // pieces that contain a known field name are used.
            if (contentType.contains("multipart/form-data")) {
                val boundary = contentType.substringAfter("boundary=").trim()
                val parts = body.split("--$boundary")
                for (part in parts) {
                    when {
                        // The value starts after the blank line that ends the part headers. Only
                        // its first line is kept as the name.
                        part.contains("name=\"configName\"") -> {
                            configName = part.substringAfter("\r\n\r\n").trim().substringBefore("\r\n")
                        }
                        // The file field and the pasted-text field both fill configContent. If
                        // both are sent, the part that comes later in the body wins.
                        part.contains("name=\"configFile\"") || part.contains("name=\"configContent\"") -> {
                            configContent = part.substringAfter("\r\n\r\n").trim()
                            if (configContent.endsWith("\r\n")) {
                                configContent = configContent.dropLast(2)
                            }
                        }
                    }
                }
            } else if (contentType.contains("application/x-www-form-urlencoded")) {
                // URL-encoded fallback
                val params = body.split("&").associate {
                    // "configName=Home+VPN&configContent=..." decodes "+" to a space and %xx
                    // escapes as UTF-8. A pair without "=" gets the value "". For repeated keys,
                    // associate keeps the last one.
                    it.split("=", limit = 2).let { parts ->
                        URLDecoder.decode(parts[0], "UTF-8") to
                                URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
                    }
                }
                // Falls back to the same default name as the multipart path when the field is
                // missing.
                configName = params["configName"] ?: "Imported"
                configContent = params["configContent"] ?: ""
            } else {
                // Raw content
                configContent = body
            }

            // Raw bodies come here too, so whitespace-only text is rejected before any parsing.
            if (configContent.isBlank()) {
                sendJson(writer, """{"success": false, "error": "Keine Config-Daten gefunden"}""")
                return
            }

            // Validierung
            if (!configContent.contains("[Interface]") || !configContent.contains("[Peer]")) {
                // A quick check for the two section headers in any order. Full parsing, and its
                // errors, happen in fromConfString below.
                sendJson(writer, """{"success": false, "error": "Ungültige WireGuard Config (missing [Interface] or [Peer])"}""")
                return
            }

            // Parse und speichern
            try {
                // Parsing errors throw, and the inner catch turns them into the "Fehler beim
                // Parsen" reply.
                val tunnel = TunnelConfig.fromConfString(configContent, configName)
                val repo = TunnelRepository.getInstance(context)
                
                // Erst gespeichert, dann gemeldet: ein Fehler beim Speichern geht als Fehler zurück
                runBlocking {
                    try {
                        handleUpload(repo, tunnel, this@ConfigWebServer, configName, configContent)
                        // Logged only when the save call returned without throwing. On a failure
                        // the exception is rethrown, so the success reply below is skipped and the
                        // parse-error reply is sent instead.
                        Log.i(TAG, "Tunnel saved via TunnelRepository: ${tunnel.id}")
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to save tunnel: ${e.message}")
                        throw e
                    }
                }

                // The name is escaped because the user supplied it. The id comes from the parsed
                // TunnelConfig.
                sendJson(writer, """{"success": true, "message": "Config '${escapeJson(configName)}' erfolgreich importiert!", "tunnelId": "${tunnel.id}"}""")
                Log.i(TAG, "Config importiert: $configName")
            } catch (e: Exception) {
                sendJson(writer, """{"success": false, "error": "Fehler beim Parsen: ${escapeJson(e.message ?: "")}"}""")
            }

        } catch (e: Exception) {
            // Covers failures outside the parse-and-save block, such as a read error while the
            // body was being received.
            Log.e(TAG, "Upload-Fehler: ${e.message}")
            sendJson(writer, """{"success": false, "error": "${escapeJson(e.message ?: "")}"}""")
        }
    }

    /**
     * Sends the whole management UI as one HTML page. Its script uses only the routes handled
     * above: tunnels listed from /api/tunnels, uploads sent multipart to /upload, edits sent
     * multipart to POST /update, settings sent url-encoded, and connects followed by polling
     * /api/vpn-status.
     */
    private fun sendHtmlPage(writer: PrintWriter) {
        // trimIndent removes the common indentation of the raw string. Kotlin fills in no ${}
        // templates here, so the script's own string concatenation reaches the browser unchanged.
        val html = """
<!DOCTYPE html>
<html lang="de">
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <title>WireGuard TV</title>
    <style>
        * { box-sizing: border-box; margin: 0; padding: 0; }
        body {
            font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif;
            background: linear-gradient(135deg, #1a1a2e 0%, #16213e 100%);
            min-height: 100vh;
            padding: 20px;
            color: #fff;
        }
        .app-container { max-width: 900px; margin: 0 auto; }
        .header { text-align: center; margin-bottom: 30px; }
        .header svg { width: 60px; height: 60px; }
        .header h1 { margin: 10px 0 5px; font-size: 1.8em; }
        .header .subtitle { color: #88B4E7; }
        .tabs { display: flex; gap: 10px; margin-bottom: 20px; flex-wrap: wrap; }
        .tab {
            flex: 1; min-width: 120px; padding: 15px;
            background: rgba(255,255,255,0.1); border: none; border-radius: 10px;
            color: #fff; font-size: 14px; cursor: pointer; transition: all 0.3s;
        }
        .tab:hover, .tab.active { background: rgba(136, 180, 231, 0.3); }
        .tab.active { border-bottom: 3px solid #FF5722; }
        .panel { display: none; background: rgba(255,255,255,0.1); backdrop-filter: blur(10px); border-radius: 20px; padding: 30px; }
        .panel.active { display: block; }
        .tunnel-list { display: flex; flex-direction: column; gap: 15px; }
        .tunnel-card {
            background: rgba(0,0,0,0.3); border-radius: 15px; padding: 20px;
            border: 2px solid transparent; transition: all 0.3s;
        }
        .tunnel-card:hover { border-color: #88B4E7; }
        .tunnel-card.active { border-color: #4CAF50; background: rgba(76, 175, 80, 0.1); }
        .tunnel-header { display: flex; justify-content: space-between; align-items: center; margin-bottom: 10px; flex-wrap: wrap; gap: 10px; }
        .tunnel-info h3 { margin-bottom: 5px; display: flex; align-items: center; gap: 10px; flex-wrap: wrap; }
        .tunnel-info .endpoint { color: #888; font-size: 14px; }
        .status-badge { background: #4CAF50; color: #fff; padding: 3px 10px; border-radius: 20px; font-size: 12px; }
        .autostart-badge { background: #2196F3; color: #fff; padding: 3px 10px; border-radius: 20px; font-size: 12px; }
        .tunnel-actions { display: flex; gap: 8px; flex-wrap: wrap; }
        .btn {
            padding: 8px 16px; border: none; border-radius: 8px;
            cursor: pointer; font-size: 13px; transition: all 0.2s;
        }
        .btn-connect { background: #4CAF50; color: #fff; }
        .btn-disconnect { background: #FF9800; color: #fff; }
        .btn-edit { background: #2196F3; color: #fff; }
        .btn-autostart { background: #9C27B0; color: #fff; }
        .btn-autostart.active { background: #7B1FA2; }
        .password-wrapper { position: relative; }
        .password-wrapper input { padding-right: 45px; }
        .password-toggle {
            position: absolute; right: 10px; top: 50%; transform: translateY(-50%);
            background: none; border: none; color: #888; cursor: pointer; padding: 5px;
        }
        .password-toggle:hover { color: #fff; }
        .btn-delete { background: #f44336; color: #fff; }
        .btn-secondary { background: rgba(255,255,255,0.2); color: #fff; }
        .btn:hover { transform: translateY(-2px); box-shadow: 0 4px 15px rgba(0,0,0,0.3); }
        .btn:disabled { opacity: 0.5; cursor: not-allowed; transform: none; }
        .empty-state { text-align: center; padding: 40px; color: #888; }
        .form-group { margin-bottom: 20px; }
        label { display: block; margin-bottom: 8px; font-weight: 500; }
        input[type="text"], input[type="number"], input[type="password"], textarea {
            width: 100%; padding: 12px;
            border: 2px solid rgba(255,255,255,0.2); border-radius: 10px;
            background: rgba(0,0,0,0.3); color: #fff; font-size: 16px;
        }
        input:focus, textarea:focus { outline: none; border-color: #88B4E7; }
        textarea { min-height: 150px; font-family: monospace; resize: vertical; }
        input[type="file"] { display: none; }
        .file-label {
            display: block; padding: 15px;
            background: rgba(136, 180, 231, 0.2); border: 2px dashed #88B4E7;
            border-radius: 10px; text-align: center; cursor: pointer;
        }
        .file-label:hover { background: rgba(136, 180, 231, 0.3); }
        .file-label.has-file { border-style: solid; }
        .or-divider { text-align: center; margin: 20px 0; color: #888; }
        .submit-btn {
            width: 100%; padding: 15px;
            background: linear-gradient(135deg, #FF5722 0%, #E64A19 100%);
            border: none; border-radius: 10px; color: #fff;
            font-size: 18px; font-weight: 600; cursor: pointer;
        }
        .submit-btn:hover { transform: translateY(-2px); box-shadow: 0 4px 15px rgba(255, 87, 34, 0.4); }
        .message { margin-top: 20px; padding: 15px; border-radius: 10px; text-align: center; display: none; }
        .message.success { background: rgba(76, 175, 80, 0.3); border: 1px solid #4CAF50; display: block; }
        .message.error { background: rgba(244, 67, 54, 0.3); border: 1px solid #f44336; display: block; }
        .refresh-btn {
            background: rgba(255,255,255,0.1); border: 1px solid rgba(255,255,255,0.2);
            color: #fff; padding: 8px 15px; border-radius: 8px; cursor: pointer; margin-bottom: 15px;
        }
        .refresh-btn:hover { background: rgba(255,255,255,0.2); }
        .modal {
            display: none; position: fixed; top: 0; left: 0; width: 100%; height: 100%;
            background: rgba(0,0,0,0.8); z-index: 1000; align-items: center; justify-content: center;
        }
        .modal.active { display: flex; }
        .modal-content {
            background: linear-gradient(135deg, #1a1a2e 0%, #16213e 100%);
            border-radius: 20px; padding: 30px; max-width: 600px; width: 90%; max-height: 90vh; overflow-y: auto;
        }
        .modal-header { display: flex; justify-content: space-between; align-items: center; margin-bottom: 20px; }
        .modal-close { background: none; border: none; color: #fff; font-size: 24px; cursor: pointer; }
        .checkbox-group { display: flex; align-items: center; gap: 10px; margin-bottom: 15px; }
        .checkbox-group input[type="checkbox"] { width: 20px; height: 20px; }
        .settings-section { margin-bottom: 30px; padding-bottom: 20px; border-bottom: 1px solid rgba(255,255,255,0.1); }
        .settings-section:last-child { border-bottom: none; margin-bottom: 0; padding-bottom: 0; }
        .settings-section h3 { margin-bottom: 15px; color: #88B4E7; }
        .geo-info-box {
            background: rgba(0,0,0,0.3); border-radius: 15px; padding: 20px; margin-bottom: 20px;
            display: flex; align-items: center; gap: 15px; flex-wrap: wrap;
        }
        .geo-info-box.connected { border: 2px solid #4CAF50; }
        .geo-info-box.disconnected { border: 2px solid #666; }
        .geo-flag { font-size: 48px; line-height: 1; }
        .geo-details { flex: 1; min-width: 200px; }
        .geo-ip { font-size: 24px; font-weight: bold; color: #fff; margin-bottom: 5px; }
        .geo-location { font-size: 16px; color: #88B4E7; }
        .geo-status { font-size: 14px; margin-top: 8px; }
        .geo-status.connected { color: #4CAF50; }
        .geo-status.disconnected { color: #888; }
        .geo-loading { color: #888; font-style: italic; }
    </style>
</head>
<body>
    <div class="app-container">
        <div class="header">
            <svg viewBox="0 0 48 48" fill="none">
                <path d="M24 4L8 12v12c0 11.1 6.84 21.48 16 24 9.16-2.52 16-12.9 16-24V12L24 4z" fill="#FF5722"/>
                <path d="M24 4L8 12v12c0 11.1 6.84 21.48 16 24V4z" fill="#E64A19"/>
            </svg>
            <h1>WireGuard TV</h1>
            <p class="subtitle">VPN Management</p>
        </div>

        <div class="tabs">
            <button class="tab active" onclick="showPanel('tunnels', this)">Tunnel verwalten</button>
            <button class="tab" onclick="showPanel('upload', this)">Config hochladen</button>
            <button class="tab" onclick="showPanel('settings', this)">Einstellungen</button>
        </div>

        <div id="tunnels-panel" class="panel active">
            <div id="geo-info" class="geo-info-box disconnected">
                <div class="geo-loading">Lade Standort-Info...</div>
            </div>
            <button class="refresh-btn" onclick="loadTunnels(); loadGeoInfo();">Aktualisieren</button>
            <div id="tunnel-list" class="tunnel-list">
                <div class="empty-state">Lade Tunnel...</div>
            </div>
            <div id="vpn-log" style="display:none;margin-top:16px;background:#1a1a2e;border:1px solid #333;border-radius:8px;padding:12px;max-height:300px;overflow-y:auto;">
                <div style="display:flex;justify-content:space-between;align-items:center;margin-bottom:8px;">
                    <strong style="color:#FF5722;">VPN Log</strong>
                    <button onclick="document.getElementById('vpn-log').style.display='none'" style="background:none;border:none;color:#888;cursor:pointer;font-size:18px;">&times;</button>
                </div>
                <div id="vpn-log-entries" style="font-family:monospace;font-size:12px;line-height:1.6;"></div>
            </div>
        </div>

        <div id="upload-panel" class="panel">
            <form id="uploadForm">
                <div class="form-group">
                    <label for="configName">Tunnel Name</label>
                    <input type="text" id="configName" name="configName" placeholder="z.B. Home VPN" required>
                </div>
                <div class="form-group">
                    <label>.conf Datei auswählen</label>
                    <label class="file-label" id="fileLabel">
                        <input type="file" id="configFile" accept=".conf">
                        <span id="fileLabelText">Datei auswählen oder hierher ziehen</span>
                    </label>
                </div>
                <div class="or-divider">— oder Config einfügen —</div>
                <div class="form-group">
                    <label for="configContent">WireGuard Config</label>
                    <textarea id="configContent" name="configContent" placeholder="[Interface]
PrivateKey = ...
Address = 10.0.0.2/24

[Peer]
PublicKey = ...
Endpoint = vpn.example.com:51820
AllowedIPs = 0.0.0.0/0"></textarea>
                </div>
                <button type="submit" class="submit-btn" id="submitBtn">Config hochladen</button>
            </form>
            <div id="message" class="message"></div>
        </div>

        <div id="settings-panel" class="panel">
            <form id="settingsForm">
                <div class="settings-section">
                    <h3>WebServer Einstellungen</h3>
                    <div class="form-group">
                        <label for="serverPort">Port</label>
                        <input type="number" id="serverPort" name="port" min="1" max="65535" value="8080">
                    </div>
                    <div class="checkbox-group">
                        <input type="checkbox" id="passwordEnabled" name="passwordEnabled">
                        <label for="passwordEnabled" style="margin-bottom:0">Passwortschutz aktivieren</label>
                    </div>
                    <div class="form-group" id="passwordGroup" style="display:none">
                        <label for="serverPassword">Passwort</label>
                        <div class="password-wrapper">
                            <input type="password" id="serverPassword" name="password" placeholder="Passwort eingeben">
                            <button type="button" class="password-toggle" onclick="togglePasswordVisibility()" title="Passwort anzeigen">
                                <svg id="eyeIcon" width="20" height="20" viewBox="0 0 24 24" fill="none" stroke="currentColor" stroke-width="2">
                                    <path d="M1 12s4-8 11-8 11 8 11 8-4 8-11 8-11-8-11-8z"/>
                                    <circle cx="12" cy="12" r="3"/>
                                </svg>
                            </button>
                        </div>
                    </div>
                    <div class="checkbox-group">
                        <input type="checkbox" id="autoStart" name="autoStart">
                        <label for="autoStart" style="margin-bottom:0">Server automatisch beim Gerätestart starten</label>
                    </div>
                </div>
                <button type="submit" class="submit-btn">Einstellungen speichern & Server neustarten</button>
            </form>
            <div id="settingsMessage" class="message"></div>
        </div>
    </div>

    <!-- Edit Modal -->
    <div id="editModal" class="modal">
        <div class="modal-content">
            <div class="modal-header">
                <h2>Tunnel bearbeiten</h2>
                <button class="modal-close" onclick="closeEditModal()">&times;</button>
            </div>
            <form id="editForm">
                <input type="hidden" id="editTunnelId">
                <div class="form-group">
                    <label for="editName">Tunnel Name</label>
                    <input type="text" id="editName" required>
                </div>
                <div class="form-group">
                    <label for="editConfig">WireGuard Config</label>
                    <textarea id="editConfig" style="min-height:250px"></textarea>
                </div>
                <button type="submit" class="submit-btn">Speichern</button>
            </form>
        </div>
    </div>

    <script>
        function showPanel(name, btn) {
            document.querySelectorAll('.panel').forEach(p => p.classList.remove('active'));
            document.querySelectorAll('.tab').forEach(t => t.classList.remove('active'));
            document.getElementById(name + '-panel').classList.add('active');
            if (btn) btn.classList.add('active');
            if (name === 'tunnels') loadTunnels();
            if (name === 'settings') loadSettings();
        }

        async function loadTunnels() {
            const list = document.getElementById('tunnel-list');
            list.innerHTML = '<div class="empty-state">Lade...</div>';
            try {
                const res = await fetch('/api/tunnels');
                const data = await res.json();
                if (data.error) throw new Error(data.error);
                if (!data.tunnels || data.tunnels.length === 0) {
                    list.innerHTML = '<div class="empty-state">Keine Tunnel konfiguriert.<br>Lade eine Config hoch!</div>';
                    return;
                }
                list.innerHTML = data.tunnels.map(t => {
                    const isActive = t.active;
                    const isAutostart = t.autostart;
                    return '<div class="tunnel-card ' + (isActive ? 'active' : '') + '">' +
                        '<div class="tunnel-header">' +
                            '<div class="tunnel-info">' +
                                '<h3>' + esc(t.name) +
                                    (isActive ? ' <span class="status-badge">Verbunden</span>' : '') +
                                    (isAutostart ? ' <span class="autostart-badge">Autostart</span>' : '') +
                                '</h3>' +
                                '<div class="endpoint">' + esc(t.endpoint) + '</div>' +
                            '</div>' +
                        '</div>' +
                        '<div class="tunnel-actions">' +
                            (isActive
                                ? '<button class="btn btn-disconnect" onclick="disconnectTunnel()">Trennen</button>'
                                : '<button class="btn btn-connect" onclick="connectTunnel(\'' + t.id + '\')">Verbinden</button>') +
                            '<button class="btn btn-edit" onclick="editTunnel(\'' + t.id + '\')">Bearbeiten</button>' +
                            '<button class="btn btn-autostart' + (isAutostart ? ' active' : '') + '" onclick="toggleAutostart(\'' + t.id + '\',' + !isAutostart + ')">' +
                                (isAutostart ? 'Autostart ausschalten' : 'Autostart anschalten') + '</button>' +
                            '<button class="btn btn-delete" onclick="deleteTunnel(\'' + t.id + '\',' + esc(JSON.stringify(t.name)) + ')">Löschen</button>' +
                        '</div>' +
                    '</div>';
                }).join('');
            } catch (e) {
                list.innerHTML = '<div class="empty-state">Fehler beim Laden: ' + esc(e.message) + '</div>';
            }
        }

        function vpnLog(msg, type) {
            const log = document.getElementById('vpn-log');
            const entries = document.getElementById('vpn-log-entries');
            log.style.display = 'block';
            const time = new Date().toLocaleTimeString();
            const color = type === 'error' ? '#f44336' : type === 'success' ? '#4CAF50' : type === 'warn' ? '#FF9800' : '#ccc';
            entries.innerHTML += '<div style="color:' + color + '">[' + time + '] ' + esc(msg) + '</div>';
            entries.scrollTop = entries.scrollHeight;
        }

        async function pollVpnStatus(tunnelId, maxAttempts) {
            for (let i = 0; i < maxAttempts; i++) {
                await new Promise(r => setTimeout(r, 1000));
                try {
                    const res = await fetch('/api/vpn-status');
                    const s = await res.json();
                    vpnLog('Status: ' + s.state + (s.error ? ' - ' + s.error : '') + ' | Service: ' + (s.serviceRunning ? 'ja' : 'nein'));
                    if (s.state === 'CONNECTED') {
                        vpnLog('Tunnel erfolgreich verbunden!', 'success');
                        loadTunnels();
                        return true;
                    }
                    if (s.state === 'ERROR') {
                        vpnLog('Fehler: ' + (s.error || 'Unbekannt'), 'error');
                        loadTunnels();
                        return false;
                    }
                } catch (e) {
                    vpnLog('Status-Abfrage fehlgeschlagen: ' + e.message, 'error');
                }
            }
            vpnLog('Timeout - Tunnel hat sich nicht verbunden nach ' + maxAttempts + 's', 'warn');
            loadTunnels();
            return false;
        }

        async function connectTunnel(id) {
            document.getElementById('vpn-log-entries').innerHTML = '';
            vpnLog('Sende Verbindungsanfrage fuer Tunnel ' + id + '...');
            try {
                const res = await fetch('/api/tunnel/' + id + '/connect', { method: 'POST' });
                vpnLog('HTTP Response: ' + res.status);
                const data = await res.json();
                if (data.config) {
                    vpnLog('Tunnel: ' + data.config.name);
                    vpnLog('Endpoint: ' + data.config.endpoint);
                    vpnLog('Addresses: ' + data.config.addresses);
                    vpnLog('DNS: ' + data.config.dns);
                    vpnLog('AllowedIPs: ' + data.config.allowedIPs);
                    vpnLog('Peers: ' + data.config.peers);
                }
                if (data.success) {
                    vpnLog('Service gestartet, warte auf Verbindung...');
                    await pollVpnStatus(id, 15);
                } else {
                    vpnLog('Fehler vom Server: ' + data.error, 'error');
                }
            } catch (e) {
                vpnLog('Request fehlgeschlagen: ' + e.message, 'error');
            }
        }

        async function disconnectTunnel() {
            document.getElementById('vpn-log-entries').innerHTML = '';
            vpnLog('Sende Trennungsanfrage...');
            try {
                const res = await fetch('/api/disconnect', { method: 'POST' });
                const data = await res.json();
                vpnLog('Antwort: ' + JSON.stringify(data));
                if (data.success) {
                    vpnLog('Getrennt.', 'success');
                    setTimeout(loadTunnels, 1000);
                }
            } catch (e) { vpnLog('Fehler: ' + e.message, 'error'); }
        }

        async function deleteTunnel(id, name) {
            if (!confirm('Tunnel "' + name + '" wirklich löschen?')) return;
            try {
                const res = await fetch('/api/tunnel/' + id, { method: 'DELETE' });
                const data = await res.json();
                if (data.success) loadTunnels();
                else alert('Fehler: ' + data.error);
            } catch (e) { alert('Fehler: ' + e.message); }
        }

        async function editTunnel(id) {
            try {
                const res = await fetch('/api/tunnel/' + id + '/edit');
                const data = await res.json();
                if (data.success) {
                    document.getElementById('editTunnelId').value = id;
                    document.getElementById('editName').value = data.tunnel.name;
                    document.getElementById('editConfig').value = data.tunnel.config;
                    document.getElementById('editModal').classList.add('active');
                } else alert('Fehler: ' + data.error);
            } catch (e) { alert('Fehler: ' + e.message); }
        }

        function closeEditModal() {
            document.getElementById('editModal').classList.remove('active');
        }

        document.getElementById('editForm').addEventListener('submit', async (e) => {
            e.preventDefault();
            const id = document.getElementById('editTunnelId').value;
            const name = document.getElementById('editName').value;
            const config = document.getElementById('editConfig').value;
            try {
                const formData = new FormData();
                formData.append('configName', name);
                formData.append('configContent', config);
                const res = await fetch('/api/tunnel/' + id + '/update', { method: 'POST', body: formData });
                const data = await res.json();
                if (data.success) {
                    closeEditModal();
                    loadTunnels();
                } else alert('Fehler: ' + data.error);
            } catch (e) { alert('Fehler: ' + e.message); }
        });

        async function toggleAutostart(id, enable) {
            try {
                const formData = new FormData();
                formData.append('enable', enable.toString());
                const res = await fetch('/api/tunnel/' + id + '/autostart', { method: 'POST', body: formData });
                const data = await res.json();
                if (data.success) {
                    // Bei Aktivierung warten (wegen VPN-Verbindungsaufbau), bei Deaktivierung sofort laden
                    setTimeout(loadTunnels, enable ? 1000 : 200);
                } else alert('Fehler: ' + data.error);
            } catch (e) { alert('Fehler: ' + e.message); }
        }

        function togglePasswordVisibility() {
            const pwInput = document.getElementById('serverPassword');
            const eyeIcon = document.getElementById('eyeIcon');
            if (pwInput.type === 'password') {
                pwInput.type = 'text';
                eyeIcon.innerHTML = '<path d="M17.94 17.94A10.07 10.07 0 0 1 12 20c-7 0-11-8-11-8a18.45 18.45 0 0 1 5.06-5.94M9.9 4.24A9.12 9.12 0 0 1 12 4c7 0 11 8 11 8a18.5 18.5 0 0 1-2.16 3.19m-6.72-1.07a3 3 0 1 1-4.24-4.24"/><line x1="1" y1="1" x2="23" y2="23"/>';
            } else {
                pwInput.type = 'password';
                eyeIcon.innerHTML = '<path d="M1 12s4-8 11-8 11 8 11 8-4 8-11 8-11-8-11-8z"/><circle cx="12" cy="12" r="3"/>';
            }
        }

        async function loadSettings() {
            try {
                const res = await fetch('/api/settings');
                const data = await res.json();
                if (data.success) {
                    document.getElementById('serverPort').value = data.settings.webServerPort;
                    document.getElementById('passwordEnabled').checked = data.settings.webServerPasswordEnabled;
                    document.getElementById('serverPassword').value = data.settings.webServerPassword || '';
                    document.getElementById('autoStart').checked = data.settings.webServerAutoStart;
                    togglePasswordField();
                }
            } catch (e) { console.error('Settings load error:', e); }
        }

        document.getElementById('passwordEnabled').addEventListener('change', togglePasswordField);
        function togglePasswordField() {
            const enabled = document.getElementById('passwordEnabled').checked;
            document.getElementById('passwordGroup').style.display = enabled ? 'block' : 'none';
        }

        document.getElementById('settingsForm').addEventListener('submit', async (e) => {
            e.preventDefault();
            const msg = document.getElementById('settingsMessage');
            try {
                const formData = new URLSearchParams();
                formData.append('port', document.getElementById('serverPort').value);
                formData.append('passwordEnabled', document.getElementById('passwordEnabled').checked);
                formData.append('password', document.getElementById('serverPassword').value);
                formData.append('autoStart', document.getElementById('autoStart').checked);
                const res = await fetch('/api/settings', {
                    method: 'POST',
                    headers: { 'Content-Type': 'application/x-www-form-urlencoded' },
                    body: formData
                });
                const data = await res.json();
                if (data.success) {
                    msg.textContent = data.message;
                    msg.className = 'message success';
                    if (data.needsRestart) {
                        setTimeout(() => {
                            msg.textContent = 'Bitte Seite neu laden...';
                        }, 2000);
                    }
                } else {
                    msg.textContent = data.error;
                    msg.className = 'message error';
                }
            } catch (e) {
                msg.textContent = 'Fehler: ' + e.message;
                msg.className = 'message error';
            }
        });

        function esc(text) {
            if (!text) return '';
            const div = document.createElement('div');
            div.textContent = text;
            return div.innerHTML.replace(/"/g, '&quot;');
        }

        // Upload Form
        const form = document.getElementById('uploadForm');
        const fileInput = document.getElementById('configFile');
        const fileLabel = document.getElementById('fileLabel');
        const fileLabelText = document.getElementById('fileLabelText');
        const configContent = document.getElementById('configContent');
        const configName = document.getElementById('configName');
        const message = document.getElementById('message');
        const submitBtn = document.getElementById('submitBtn');

        fileInput.addEventListener('change', (e) => {
            const file = e.target.files[0];
            if (file) {
                fileLabelText.textContent = file.name;
                fileLabel.classList.add('has-file');
                if (!configName.value) configName.value = file.name.replace('.conf', '');
                const reader = new FileReader();
                reader.onload = (ev) => { configContent.value = ev.target.result; };
                reader.readAsText(file);
            }
        });

        fileLabel.addEventListener('dragover', (e) => { e.preventDefault(); fileLabel.style.borderColor = '#fff'; });
        fileLabel.addEventListener('dragleave', () => { fileLabel.style.borderColor = '#88B4E7'; });
        fileLabel.addEventListener('drop', (e) => {
            e.preventDefault();
            fileLabel.style.borderColor = '#88B4E7';
            if (e.dataTransfer.files[0]) {
                fileInput.files = e.dataTransfer.files;
                fileInput.dispatchEvent(new Event('change'));
            }
        });

        form.addEventListener('submit', async (e) => {
            e.preventDefault();
            const name = configName.value.trim();
            const content = configContent.value.trim();
            if (!name || !content) { showMsg('Bitte Name und Config eingeben', false); return; }
            submitBtn.disabled = true;
            submitBtn.textContent = 'Wird hochgeladen...';
            try {
                const formData = new FormData();
                formData.append('configName', name);
                formData.append('configContent', content);
                const res = await fetch('/upload', { method: 'POST', body: formData });
                const result = await res.json();
                if (result.success) {
                    showMsg(result.message, true);
                    form.reset();
                    fileLabelText.textContent = 'Datei auswählen oder hierher ziehen';
                    fileLabel.classList.remove('has-file');
                } else showMsg(result.error, false);
            } catch (err) { showMsg('Fehler: ' + err.message, false); }
            finally { submitBtn.disabled = false; submitBtn.textContent = 'Config hochladen'; }
        });

        function showMsg(text, success) {
            message.textContent = text;
            message.className = 'message ' + (success ? 'success' : 'error');
        }

        // Geo Info
        let geoRefreshInterval = null;

        async function loadGeoInfo() {
            const geoBox = document.getElementById('geo-info');
            try {
                const res = await fetch('/api/geoinfo');
                const data = await res.json();
                if (data.success) {
                    const statusClass = data.connected ? 'connected' : 'disconnected';
                    const statusText = data.connected ? '🔒 VPN verbunden' : '🔓 Nicht verbunden';
                    geoBox.className = 'geo-info-box ' + statusClass;
                    geoBox.innerHTML =
                        '<div class="geo-flag">' + data.flag + '</div>' +
                        '<div class="geo-details">' +
                            '<div class="geo-ip">' + esc(data.ip) + '</div>' +
                            '<div class="geo-location">' + esc(data.countryName) + (data.city ? ', ' + esc(data.city) : '') + '</div>' +
                            '<div class="geo-status ' + statusClass + '">' + statusText + '</div>' +
                        '</div>';
                } else {
                    geoBox.className = 'geo-info-box disconnected';
                    geoBox.innerHTML = '<div class="geo-loading">Standort konnte nicht ermittelt werden</div>';
                }
            } catch (e) {
                geoBox.className = 'geo-info-box disconnected';
                geoBox.innerHTML = '<div class="geo-loading">Fehler: ' + esc(e.message) + '</div>';
            }
        }

        function startGeoRefresh() {
            // Sofort laden
            loadGeoInfo();
            // Alle 30 Sekunden aktualisieren
            if (geoRefreshInterval) clearInterval(geoRefreshInterval);
            geoRefreshInterval = setInterval(loadGeoInfo, 30000);
        }

        function stopGeoRefresh() {
            if (geoRefreshInterval) {
                clearInterval(geoRefreshInterval);
                geoRefreshInterval = null;
            }
        }

        // Bei Tab-Wechsel Geo-Refresh starten/stoppen und Formulare zurücksetzen
        const originalShowPanel = showPanel;
        showPanel = function(name, btn) {
            document.querySelectorAll('.panel').forEach(p => p.classList.remove('active'));
            document.querySelectorAll('.tab').forEach(t => t.classList.remove('active'));
            document.getElementById(name + '-panel').classList.add('active');
            if (btn) btn.classList.add('active');
            if (name === 'tunnels') {
                loadTunnels();
                startGeoRefresh();
            } else {
                stopGeoRefresh();
            }
            if (name === 'settings') loadSettings();
            if (name === 'upload') {
                // Upload-Formular zurücksetzen
                document.getElementById('uploadForm').reset();
                document.getElementById('fileLabelText').textContent = 'Datei auswählen oder hierher ziehen';
                document.getElementById('fileLabel').classList.remove('has-file');
                document.getElementById('message').textContent = '';
                document.getElementById('message').className = 'message';
            }
        };

        // Initial load
        loadTunnels();
        startGeoRefresh();
    </script>
</body>
</html>
        """.trimIndent()

        // Headers are separated by CRLF as HTTP/1.1 requires. print is used instead of println so
        // that no platform line separator is added.
        writer.print("HTTP/1.1 200 OK\r\n")
        writer.print("Content-Type: text/html; charset=utf-8\r\n")
        // Counts UTF-8 bytes, not chars, because the page contains umlauts and emoji. "ü" is one
        // char but two bytes. PrintWriter encodes with the platform default charset, which is
        // UTF-8 on Android, so the count matches what is sent.
        writer.print("Content-Length: ${html.toByteArray(Charsets.UTF_8).size}\r\n")
        // Tells the browser not to reuse the connection, which matches the socket close in
        // handleClient's finally block.
        writer.print("Connection: close\r\n")
        writer.print("\r\n")
        writer.print(html)
        // Needed because print never triggers autoflush. Without it the buffered page could still
        // be unsent when the socket is closed.
        writer.flush()
    }

    /**
     * Every API reply, errors included, goes out as status 200. Clients must check the success or
     * error fields, not the status code. The length is counted in UTF-8 bytes for the same reason
     * as for the HTML page.
     */
    internal fun sendJson(writer: PrintWriter, json: String) {
        writer.print("HTTP/1.1 200 OK\r\n")
        writer.print("Content-Type: application/json; charset=utf-8\r\n")
        writer.print("Content-Length: ${json.toByteArray(Charsets.UTF_8).size}\r\n")
        writer.print("Connection: close\r\n")
        writer.print("\r\n")
        writer.print(json)
        writer.flush()
    }

    /**
     * body.length equals the byte count here only because "Not Found" is pure ASCII.
     */
    private fun send404(writer: PrintWriter) {
        val body = "Not Found"
        writer.print("HTTP/1.1 404 Not Found\r\n")
        writer.print("Content-Type: text/plain\r\n")
        writer.print("Content-Length: ${body.length}\r\n")
        writer.print("Connection: close\r\n")
        writer.print("\r\n")
        writer.print(body)
        writer.flush()
    }
    
    /**
     * A redirect without a body and without Content-Length. The connection close marks where the
     * response ends.
     */
    private fun sendRedirectToLogin(writer: PrintWriter) {
        writer.print("HTTP/1.1 302 Found\r\n")
        writer.print("Location: /login\r\n")
        writer.print("Connection: close\r\n")
        writer.print("\r\n")
        writer.flush()
    }
    
    /**
     * Reads the url-encoded login form, compares the password, and on a match creates a session
     * and redirects to / with a cookie. Otherwise it shows the login page again with an error.
     */
    private fun handleLogin(reader: BufferedReader, writer: PrintWriter, headers: Map<String, String>) {
        try {
            val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
            // An empty or missing body shows the login form with a prompt, not an error.
            if (contentLength == 0) {
                sendLoginPage(writer, "Bitte Passwort eingeben")
                return
            }
            
            val buf = CharArray(contentLength)
            var read = 0
            while (read < contentLength) {
                val r = reader.read(buf, read, contentLength - read)
                if (r == -1) break
                read += r
            }
            // Restores UTF-8 from the bytes read one char at a time, so passwords with non-ASCII
            // characters compare correctly.
            val body = String(buf, 0, read).toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8)
            
            // Parse form data
            val params = body.split("&").associate {
                // Splits each pair at the first "=" only, so a password containing "=" stays
                // whole. A pair with no "=" maps to "".
                val parts = it.split("=", limit = 2)
                URLDecoder.decode(parts.getOrElse(0) { "" }, "UTF-8") to
                        URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
            }
            
            // A form without a password field is compared as an empty string.
            val enteredPassword = params["password"] ?: ""
            
            // Compared with the password currently held by this instance, which updateConfig can
            // replace.
            if (enteredPassword == password) {
                // Passwort korrekt - Session erstellen
                val sessionId = java.util.UUID.randomUUID().toString()
                // The new id is valid until logout removes it or updateConfig clears all sessions.
                validSessions.add(sessionId)
                Log.i(TAG, "Login erfolgreich")
                
                // Redirect zur Hauptseite mit Cookie
                writer.print("HTTP/1.1 302 Found\r\n")
                writer.print("Location: /\r\n")
                // Path=/ sends the cookie with every route. HttpOnly keeps page scripts from
                // reading it. Max-Age=3600 makes the browser drop its copy after one hour.
                writer.print("Set-Cookie: session=$sessionId; Path=/; HttpOnly; Max-Age=3600\r\n")
                writer.print("Connection: close\r\n")
                writer.print("\r\n")
                writer.flush()
            } else {
                Log.w(TAG, "Login fehlgeschlagen - falsches Passwort")
                // A wrong password gets a fresh login page with an error banner, not a redirect.
                sendLoginPage(writer, "Falsches Passwort")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Login-Fehler: ${e.message}")
            // Exceptions during login, such as a bad % escape in the form, are shown on the login
            // page.
            sendLoginPage(writer, "Fehler: ${e.message}")
        }
    }
    
    /**
     * Removes the named session, if any. It always answers with a redirect to /login and a cookie
     * that expires at once, so it also works without a session.
     */
    private fun handleLogout(writer: PrintWriter, sessionId: String?) {
        if (sessionId != null) {
            validSessions.remove(sessionId)
        }
        
        writer.print("HTTP/1.1 302 Found\r\n")
        writer.print("Location: /login\r\n")
        // Max-Age=0 with an empty value tells the browser to delete the session cookie
        // immediately.
        writer.print("Set-Cookie: session=; Path=/; HttpOnly; Max-Age=0\r\n")
        writer.print("Connection: close\r\n")
        writer.print("\r\n")
        writer.flush()
    }
    
    /**
     * Builds the login form, which posts url-encoded data to /login, and inserts the optional
     * error banner above it.
     */
    private fun sendLoginPage(writer: PrintWriter, errorMessage: String? = null) {
        // The message is placed into the HTML as it is. Without a message, the template gets an
        // empty string and no banner appears.
        val errorHtml = if (errorMessage != null) {
            """<div class="error-message">$errorMessage</div>"""
        } else ""
        
        // Unlike the main page, this template uses Kotlin substitution: $errorHtml is filled in
        // before trimIndent runs.
        val html = """
<!DOCTYPE html>
<html lang="de">
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <title>WireGuard TV - Login</title>
    <style>
        * { box-sizing: border-box; margin: 0; padding: 0; }
        body {
            font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif;
            background: linear-gradient(135deg, #1a1a2e 0%, #16213e 100%);
            min-height: 100vh;
            display: flex;
            align-items: center;
            justify-content: center;
            color: #fff;
        }
        .login-container {
            background: rgba(255,255,255,0.1);
            backdrop-filter: blur(10px);
            border-radius: 20px;
            padding: 40px;
            width: 100%;
            max-width: 400px;
            text-align: center;
        }
        .logo {
            width: 80px;
            height: 80px;
            margin-bottom: 20px;
        }
        h1 {
            margin-bottom: 10px;
            font-size: 1.8em;
        }
        .subtitle {
            color: #88B4E7;
            margin-bottom: 30px;
        }
        .form-group {
            margin-bottom: 20px;
        }
        input[type="password"] {
            width: 100%;
            padding: 15px;
            border: 2px solid rgba(255,255,255,0.2);
            border-radius: 10px;
            background: rgba(0,0,0,0.3);
            color: #fff;
            font-size: 16px;
            text-align: center;
        }
        input[type="password"]:focus {
            outline: none;
            border-color: #FF5722;
        }
        input[type="password"]::placeholder {
            color: rgba(255,255,255,0.5);
        }
        .submit-btn {
            width: 100%;
            padding: 15px;
            background: linear-gradient(135deg, #FF5722 0%, #E64A19 100%);
            border: none;
            border-radius: 10px;
            color: #fff;
            font-size: 18px;
            font-weight: 600;
            cursor: pointer;
            transition: all 0.2s;
        }
        .submit-btn:hover {
            transform: translateY(-2px);
            box-shadow: 0 4px 15px rgba(255, 87, 34, 0.4);
        }
        .error-message {
            background: rgba(244, 67, 54, 0.3);
            border: 1px solid #f44336;
            padding: 10px;
            border-radius: 8px;
            margin-bottom: 20px;
            color: #ff8a80;
        }
    </style>
</head>
<body>
    <div class="login-container">
        <svg class="logo" viewBox="0 0 48 48" fill="none">
            <path d="M24 4L8 12v12c0 11.1 6.84 21.48 16 24 9.16-2.52 16-12.9 16-24V12L24 4z" fill="#FF5722"/>
            <path d="M24 4L8 12v12c0 11.1 6.84 21.48 16 24V4z" fill="#E64A19"/>
        </svg>
        <h1>WireGuard TV</h1>
        <p class="subtitle">Passwort erforderlich</p>
        $errorHtml
        <form method="POST" action="/login">
            <div class="form-group">
                <input type="password" name="password" placeholder="Passwort eingeben" autofocus required>
            </div>
            <button type="submit" class="submit-btn">Anmelden</button>
        </form>
    </div>
</body>
</html>
        """.trimIndent()
        
        // Same header layout as the main page, with the length counted in UTF-8 bytes.
        writer.print("HTTP/1.1 200 OK\r\n")
        writer.print("Content-Type: text/html; charset=utf-8\r\n")
        writer.print("Content-Length: ${html.toByteArray(Charsets.UTF_8).size}\r\n")
        writer.print("Connection: close\r\n")
        writer.print("\r\n")
        writer.print(html)
        writer.flush()
    }

    /**
     * Loads the tunnels, the active id and the settings, then writes one JSON object. Everything
     * runs inside runBlocking, so the client's thread waits for the repository calls.
     */
    private fun handleGetTunnels(writer: PrintWriter) {
        runBlocking {
            try {
                val repo = TunnelRepository.getInstance(context)
                val settingsRepo = SettingsRepository.getInstance(context)
                val tunnels = repo.getTunnels()
                val activeId = repo.getActiveTunnelId()
                val settings = settingsRepo.getSettings()

                // Each tunnel becomes a JSON object through the TunnelJson transform, which
                // receives the active id, the settings and this server. The active id is quoted
                // when present: "abc" gives "activeTunnelId":"abc", and null gives null.
                val json = """{"tunnels":[${tunnels.joinToString(",", transform = TunnelJson(activeId, settings, this@ConfigWebServer))}],"activeTunnelId":${activeId?.let{"\"$it\""} ?: "null"}}"""
                sendJson(writer, json)
            } catch (e: Exception) {
                Log.e(TAG, "handleGetTunnels error: ${e.message}", e)
                // This error object has no success field. The page's loadTunnels checks data.error
                // instead.
                sendJson(writer, """{"error":"${escapeJson(e.message ?: "Unknown error")}"}""")
            }
        }
    }

    /**
     * Backslashes are doubled first. Otherwise the backslashes inserted for quotes and control
     * characters would be doubled again. For example, a"b\ becomes a\"b\\. Only these five
     * characters are replaced.
     */
    internal fun escapeJson(text: String): String {
        return text.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
    }

    /**
     * Disconnects the tunnel if it is active, clears autostart if it is the default, then deletes
     * it. This order means no connection or boot setting is left pointing at an id that no longer
     * exists.
     */
    private fun handleDeleteTunnel(writer: PrintWriter, tunnelId: String) {
        runBlocking {
            try {
                val repo = TunnelRepository.getInstance(context)
                val settingsRepo = SettingsRepository.getInstance(context)

                // Falls aktiv: trennen
                if (repo.getActiveTunnelId() == tunnelId) {
                    // Sent as a plain startService intent. The connect path uses
                    // startForegroundService instead.
                    val disconnectIntent = Intent(context, WireGuardTunnelService::class.java).apply {
                        action = "de.zaldero.wireguardtv.DISCONNECT"
                    }
                    context.startService(disconnectIntent)
                    // Fired right after the intent is sent, before the tunnel is removed from the
                    // repository.
                    onDisconnectTunnel?.invoke()
                }

                // Falls Autostart, deaktivieren
                val settings = settingsRepo.getSettings()
                // Only the single default tunnel is tracked. Deleting it turns off connect-on-boot
                // and clears the id in one update.
                if (settings.defaultTunnelId == tunnelId) {
                    settingsRepo.updateSettings(settings.copy(autoConnectOnBoot = false, defaultTunnelId = null))
                }

                // Any exception here or above skips the success reply and returns the message as
                // an error.
                repo.deleteTunnel(tunnelId)
                sendJson(writer, """{"success":true,"message":"Tunnel gelöscht"}""")
                Log.i(TAG, "Tunnel gelöscht: $tunnelId")
            } catch (e: Exception) {
                sendJson(writer, """{"success":false,"error":"${escapeJson(e.message ?:"Unknown error")}"}""")
            }
        }
    }

    /**
     * Collects summary details of the tunnel for the page's log, starts the service with a CONNECT
     * intent, and replies at once. Success means only that the intent was sent. The page then
     * polls /api/vpn-status to learn whether the connection actually came up.
     */
    private fun handleConnectTunnel(writer: PrintWriter, tunnelId: String) {
        try {
            // Config-Info holen für Debug
            var configInfo = ""
            // The details are optional. A missing tunnel or a load failure leaves configInfo
            // empty, and the connect attempt still goes ahead.
            runBlocking {
                try {
                    val repo = TunnelRepository.getInstance(context)
                    val tunnel = repo.getTunnel(tunnelId)
                    if (tunnel != null) {
                        val name = tunnel.name
                        // Only the first peer's endpoint and allowed IPs are shown. With no peers,
                        // both fields read "N/A".
                        val endpoint = tunnel.peers.firstOrNull()?.endpoint ?: "N/A"
                        val addresses = tunnel.interface_.addresses.joinToString(", ")
                        val dns = tunnel.interface_.dns.joinToString(", ")
                        val allowedIPs = tunnel.peers.firstOrNull()?.allowedIPs?.joinToString(", ") ?: "N/A"
                        val peerCount = tunnel.peers.size
                        // Starts with a comma so it can be spliced into the success object. Empty
                        // gives {"success":true,"message":"..."}, and filled adds a "config"
                        // object with a numeric peer count.
                        configInfo = ""","config":{"name":"${escapeJson(name)}","endpoint":"${escapeJson(endpoint)}","addresses":"${escapeJson(addresses)}","dns":"${escapeJson(dns)}","allowedIPs":"${escapeJson(allowedIPs)}","peers":$peerCount}"""
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Config info load failed: ${e.message}")
                }
            }

            val intent = Intent(context, WireGuardTunnelService::class.java).apply {
                action = "de.zaldero.wireguardtv.CONNECT"
                putExtra("tunnel_id", tunnelId)
            }
            // ContextCompat calls startForegroundService on API 26 and above and startService on
            // older versions.
            androidx.core.content.ContextCompat.startForegroundService(context, intent)

            onConnectTunnel?.invoke(tunnelId)
            // Written after onConnectTunnel returns, so a slow callback delays the reply.
            sendJson(writer, """{"success":true,"message":"Verbindung wird aufgebaut..."$configInfo}""")
            Log.i(TAG, "Connect request: $tunnelId")
        } catch (e: Exception) {
            sendJson(writer, """{"success":false,"error":"${escapeJson(e.message ?:"Unknown error")}"}""")
        }
    }

    /**
     * Sends DISCONNECT without checking whether any tunnel is active and reports success as soon
     * as the intent is sent.
     */
    private fun handleDisconnectTunnel(writer: PrintWriter) {
        try {
            val intent = Intent(context, WireGuardTunnelService::class.java).apply {
                action = "de.zaldero.wireguardtv.DISCONNECT"
            }
            context.startService(intent)

            onDisconnectTunnel?.invoke()
            sendJson(writer, """{"success":true,"message":"Verbindung wird getrennt..."}""")
            Log.i(TAG, "Disconnect request")
        } catch (e: Exception) {
            sendJson(writer, """{"success":false,"error":"${escapeJson(e.message ?:"Unknown error")}"}""")
        }
    }

    /**
     * Reads the live state from the service's static instance, not from the repository.
     * serviceRunning is true exactly when that instance is non-null.
     */
    private fun handleGetVpnStatus(writer: PrintWriter) {
        try {
            val serviceInstance = WireGuardTunnelService.instance
            // Null when the service instance is absent or has no status value. Both cases lead to
            // the DISCONNECTED reply below.
            val status = serviceInstance?.status?.value
            val isRunning = serviceInstance != null

            if (status != null) {
                // The error and public IP become JSON null when absent. The byte counters are
                // written as bare numbers.
                sendJson(writer, """{"serviceRunning":$isRunning,"tunnelId":"${status.tunnelId}","state":"${status.state.name}","error":${status.errorMessage?.let{"\"${escapeJson(it)}\""}?:"null"},"rxBytes":${status.rxBytes},"txBytes":${status.txBytes},"publicIp":${status.publicIp?.let{"\"$it\""}?:"null"}}""")
            } else {
                // The fallback when there is no status. It omits the byte and IP fields that the
                // full reply includes.
                sendJson(writer, """{"serviceRunning":$isRunning,"tunnelId":null,"state":"DISCONNECTED","error":null}""")
            }
        } catch (e: Exception) {
            // Reports "UNKNOWN". The page's poller treats it like any other state that is not
            // final and keeps waiting.
            sendJson(writer, """{"serviceRunning":false,"state":"UNKNOWN","error":"${escapeJson(e.message ?: "Unknown error")}"}""")
        }
    }

    /**
     * The config text sent back is whatever toConfString returns for the stored model. escapeJson
     * turns its line breaks into \n, so the text fits in one JSON string for the edit textarea.
     */
    private fun handleGetTunnelForEdit(writer: PrintWriter, tunnelId: String) {
        runBlocking {
            try {
                val repo = TunnelRepository.getInstance(context)
                val tunnel = repo.getTunnel(tunnelId)
                if (tunnel != null) {
                    val config = tunnel.toConfString()
                    sendJson(writer, """{"success":true,"tunnel":{"id":"${tunnel.id}","name":"${escapeJson(tunnel.name)}","config":"${escapeJson(config)}"}}""")
                } else sendJson(writer, """{"success":false,"error":"Tunnel nicht gefunden"}""")
            } catch (e: Exception) {
                sendJson(writer, """{"success":false,"error":"${escapeJson(e.message ?: "Unknown error")}"}""")
            }
        }
    }

    /**
     * Reads a multipart or raw body, checks that the tunnel exists and the new text has both
     * sections, then parses it and stores the result under the existing id.
     */
    private fun handleUpdateTunnel(reader: BufferedReader, writer: PrintWriter, headers: Map<String, String>, tunnelId: String) {
        runBlocking {
            try {
                val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
                val contentType = headers["content-type"] ?: ""

                // Body lesen
                val buf = CharArray(contentLength)
                var read = 0
                while (read < contentLength) {
                    val r = reader.read(buf, read, contentLength - read)
                    if (r == -1) break
                    read += r
                }
                // The chars are used exactly as read, without the UTF-8 re-decoding step that the
                // upload and login handlers apply.
                val body = String(buf, 0, read)

                var newName = ""
                var newContent = ""
                // The page's edit form sends configName and configContent as multipart. Here only
                // the configContent field fills the text.
                if (contentType.contains("multipart/form-data")) {
                    val boundary = contentType.substringAfter("boundary=").trim()
                    for (part in body.split("--$boundary")) {
                        when {
                            part.contains("name=\"configName\"") -> {
                                newName = part.substringAfter("\r\n\r\n").trim().substringBefore("\r\n")
                            }
                            part.contains("name=\"configContent\"") -> {
                                newContent = part.substringAfter("\r\n\r\n").trim()
                            }
                        }
                    }
                } else {
                    // Any other content type treats the whole body as config text and leaves the
                    // name empty, so the existing name is kept.
                    newContent = body
                }

                val repo = TunnelRepository.getInstance(context)
                val existing = repo.getTunnel(tunnelId)
                if (existing == null) {
                    sendJson(writer, """{"success":false,"error":"Tunnel nicht gefunden"}""")
                } else if (!newContent.contains("[Interface]") || !newContent.contains("[Peer]")) {
                    // The same section check as the upload. The stored tunnel is left unchanged if
                    // it fails.
                    sendJson(writer, """{"success":false,"error":"Ungültige WireGuard Config"}""")
                } else {
                    // Neue Config unter der bisherigen ID speichern
                    val updated = TunnelConfig.fromConfString(newContent, newName.ifBlank { existing.name }).copy(id = tunnelId)
                    // Saved with the old id, so the active-tunnel and autostart references stay
                    // valid after editing.
                    repo.updateTunnel(updated)
                    sendJson(writer, """{"success":true,"message":"Tunnel aktualisiert"}""")
                    Log.i(TAG, "Tunnel aktualisiert: $tunnelId")
                }
            } catch (e: Exception) {
                sendJson(writer, """{"success":false,"error":"${escapeJson(e.message ?: "Unknown error")}"}""")
            }
        }
    }

    /**
     * Makes the tunnel the boot default or clears the default, depending on the enable value
     * parsed from the body.
     */
    private fun handleToggleAutostart(reader: BufferedReader, writer: PrintWriter, headers: Map<String, String>, tunnelId: String) {
        runBlocking {
            try {
                val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
                val contentType = headers["content-type"] ?: ""

                // Body lesen
                val buf = CharArray(contentLength)
                var read = 0
                while (read < contentLength) {
                    val r = reader.read(buf, read, contentLength - read)
                    if (r == -1) break
                    read += r
                }
                val body = String(buf, 0, read)

                var enable = false
                if (contentType.contains("multipart/form-data")) {
                    val boundary = contentType.substringAfter("boundary=").trim()
                    for (part in body.split("--$boundary")) {
                        if (part.contains("name=\"enable\"")) {
                            // String.toBoolean is true only for "true", ignoring case. "TRUE"
                            // enables it, and "1", "yes" or an empty value disables it.
                            enable = part.substringAfter("\r\n\r\n").trim().substringBefore("\r\n").toBoolean()
                        }
                    }
                } else {
                    // "enable=true" becomes "true". If "enable=" is missing, substringAfter
                    // returns the whole body, which is almost always parsed as false.
                    enable = body.trim().substringAfter("enable=").toBoolean()
                }

                val settingsRepo = SettingsRepository.getInstance(context)
                val settings = settingsRepo.getSettings()
                // Enabling on one tunnel replaces any previous default, since only one id is
                // stored. Disabling clears the default even if it belongs to another tunnel.
                val newSettings = if (enable) {
                    settings.copy(autoConnectOnBoot = true, defaultTunnelId = tunnelId)
                } else {
                    settings.copy(autoConnectOnBoot = false, defaultTunnelId = null)
                }
                // The reply echoes the parsed value, so the page can tell what was actually
                // stored.
                settingsRepo.updateSettings(newSettings)
                sendJson(writer, """{"success":true,"autostart":$enable}""")
                Log.i(TAG, "Autostart für $tunnelId: $enable")
            } catch (e: Exception) {
                sendJson(writer, """{"success":false,"error":"${escapeJson(e.message ?: "Unknown error")}"}""")
            }
        }
    }

    /**
     * Returns all stored settings. The web server password is included so the settings form can
     * show it.
     */
    private fun handleGetSettings(writer: PrintWriter) {
        runBlocking {
            try {
                val settingsRepo = SettingsRepository.getInstance(context)
                val settings = settingsRepo.getSettings()
                
                // Written on several lines for readability. Removing the newlines and the runs of
                // double spaces afterwards turns it into a compact single-line object.
                sendJson(writer, """
                {
                    "success":true,
                    "settings":{
                        "webServerPort":${settings.webServerPort},
                        "webServerPasswordEnabled":${settings.webServerPasswordEnabled},
                        "webServerPassword":"${escapeJson(settings.webServerPassword)}",
                        "webServerAutoStart":${settings.webServerAutoStart},
                        "autoConnectOnBoot":${settings.autoConnectOnBoot},
                        "defaultTunnelId":${settings.defaultTunnelId?.let{"\"$it\""} ?:"null"}
                    }
                }
                """.trimIndent().replace("\n","").replace("  ",""))
            } catch (e: Exception) {
                sendJson(writer, """{"success":false,"error":"${escapeJson(e.message ?:"Unknown error")}"}""")
            }
        }
    }

    /**
     * Reads the url-encoded settings form, saves port, password flag, password and autostart, and
     * reports whether the running server differs from the new values. It does not apply them
     * itself.
     */
    private fun handleUpdateSettings(reader: BufferedReader, writer: PrintWriter, headers: Map<String, String>) {
        runBlocking {
            try {
                val contentLength = headers["content-length"]?.toIntOrNull() ?: 0

                // Body lesen
                val buf = CharArray(contentLength)
                var read = 0
                while (read < contentLength) {
                    val r = reader.read(buf, read, contentLength - read)
                    if (r == -1) break
                    read += r
                }
                val body = String(buf, 0, read)

                // Parse form data
                val params = body.split("&").associate {
                    val parts = it.split("=", limit = 2)
                    URLDecoder.decode(parts.getOrElse(0) { "" }, "UTF-8") to
                            URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
                }

                val settingsRepo = SettingsRepository.getInstance(context)
                val settings = settingsRepo.getSettings()
                // A missing or non-numeric port keeps the stored value. No range check is done
                // here.
                val newPort = params["port"]?.toIntOrNull() ?: settings.webServerPort
                // Only the literal "true" turns protection on. A missing field turns it off, and
                // the same rule applies to autoStart.
                val newPasswordEnabled = params["passwordEnabled"] == "true"
                // A missing field stores an empty password.
                val newPassword = params["password"] ?: ""
                val newAutoStart = params["autoStart"] == "true"
                // Compared with this running instance's fields, not with the stored settings. For
                // example, changing 8080 to 9090 gives true, and saving the same values gives
                // false.
                val needsRestart = newPort != port || newPasswordEnabled != passwordEnabled || newPassword != password

                // copy keeps the autostart tunnel fields unchanged, so this form never affects
                // connect-on-boot.
                settingsRepo.updateSettings(
                    settings.copy(
                        webServerPort = newPort,
                        webServerPasswordEnabled = newPasswordEnabled,
                        webServerPassword = newPassword,
                        webServerAutoStart = newAutoStart
                    )
                )
                sendJson(writer, """{"success":true,"message":"Einstellungen gespeichert","needsRestart":$needsRestart}""")
                // Called after the reply is flushed, so the client receives its answer before any
                // restart the listener starts.
                onSettingsChanged?.invoke()
            } catch (e: Exception) {
                sendJson(writer, """{"success":false,"error":"${escapeJson(e.message ?: "Unknown error")}"}""")
            }
        }
    }

    /**
     * "connected" means only that the repository has an active tunnel id, not the service's live
     * state. The IP and location come from IpGeoService on every call.
     */
    private fun handleGetGeoInfo(writer: PrintWriter) {
        runBlocking {
            try {
                val repo = TunnelRepository.getInstance(context)
                val activeTunnelId = repo.getActiveTunnelId()
                val isConnected = activeTunnelId != null
                
                // A null result is answered with success false. The connected flag is still
                // included so the page can show the tunnel state.
                val ipInfo = IpGeoService.getPublicIpInfo()
                
                if (ipInfo != null) {
                    // The flag is inserted without escaping. The text fields go through
                    // escapeJson, and a missing city becomes JSON null.
                    sendJson(writer, """
                    {
                        "success":true,
                        "connected":$isConnected,
                        "ip":"${escapeJson(ipInfo.ip)}",
                        "countryCode":"${escapeJson(ipInfo.countryCode)}",
                        "countryName":"${escapeJson(ipInfo.countryName)}",
                        "city":${ipInfo.city?.let{"\"${escapeJson(it)}\""}?:"null"},
                        "flag":"${ipInfo.flag}"
                    }
                    """.trimIndent().replace("\n","").replace("  ",""))
                } else {
                    // The page shows a fallback text for this reply instead of the location box.
                    sendJson(writer, """{"success":false,"error":"Geo-Info konnte nicht abgerufen werden","connected":$isConnected}""")
                }
            } catch (e: Exception) {
                Log.e(TAG, "handleGetGeoInfo error: ${e.message}", e)
                // The stack trace is logged above, and only the message goes to the client.
                sendJson(writer, """{"success":false,"error":"${escapeJson(e.message?:"Unknown error")}"}""")
            }
        }
    }
}
