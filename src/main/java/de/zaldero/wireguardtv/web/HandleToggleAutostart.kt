/*
 * Handles a request that turns boot autostart on or off for one tunnel and answers with JSON. The
 * optional body is read through readRequestBody and either parsed as multipart form data or
 * scanned for a false marker. Enabling saves the tunnel as the boot default, starts the tunnel
 * service with a connect intent and then calls the server's onConnectTunnel callback. Disabling
 * clears the boot flag and the default tunnel. Any exception turns into a success:false reply.
 */
package de.zaldero.wireguardtv.web

import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat

import de.zaldero.wireguardtv.data.SettingsRepository
import de.zaldero.wireguardtv.vpn.WireGuardTunnelService

import java.io.BufferedReader
import java.io.PrintWriter

/**
 * Reads up to contentLength bytes (one char each) in chunks of at most 8192 and stops early at end
 * of stream, so the result can be shorter.
 */
private fun readRequestBody(input: BufferedReader, contentLength: Int): String {
    val buffer = CharArray(minOf(contentLength, 8192))
    val body = StringBuilder()
    while (body.length < contentLength) {
        val r = input.read(buffer, 0, minOf(buffer.size, contentLength - body.length))
        if (r == -1) break
        body.append(buffer, 0, r)
    }
    // Each char goes back to one byte through ISO-8859-1 and the bytes are decoded as UTF-8, so
    // multibyte text comes out right only when each char read holds one raw byte of the body.
    return body.toString().toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8)
}

suspend fun handleToggleAutostart(headers: Map<String, String>, input: BufferedReader, tunnelId: String, server: ConfigWebServer, output: PrintWriter) {
    try {
        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        val contentType = headers["content-type"] ?: ""

        // Ohne ausdrückliches "false" wird Autostart aktiviert
        val enableAutostart = if (contentLength > 0) {
            val bodyStr = readRequestBody(input, contentLength)
            Log.d("ConfigWebServer", "handleToggleAutostart body: $bodyStr")

            if (contentType.contains("multipart/form-data")) {
                val boundary = contentType.substringAfter("boundary=").trim()
                // Splitting on "--" plus the boundary leaves each form field in its own piece,
                // with its headers first.
                val parts = bodyStr.split("--$boundary")
                var enableVal = true
                for (part in parts) {
                    // If several parts name "enable", the last one wins, and a body with no such
                    // part stays true.
                    if (part.contains("name=\"enable\"")) {
                        // The value starts after the blank line that ends the part headers; for a
                        // body of "false" followed by CRLF this gives "false".
                        val v = part.substringAfter("\r\n\r\n").trim().substringBefore("\r\n").trim()
                        Log.d("ConfigWebServer", "Parsed enable value from multipart: '$v'")
                        // Only the exact text "true" enables, so any other value, even an empty
                        // one, disables.
                        enableVal = v == "true"
                    }
                }
                enableVal
            } else if (bodyStr.contains("enable=false") || bodyStr.contains("\"enable\":false")) {
                false
            } else {
                true
            }
        } else true

        Log.d("ConfigWebServer", "handleToggleAutostart: tunnelId=$tunnelId, enableAutostart=$enableAutostart")

        val settingsRepo = SettingsRepository.getInstance(server.context)
        val currentSettings = settingsRepo.getSettings()

        // Enabling makes this tunnel the single default and replaces any other tunnel chosen
        // before.
        val newSettings = if (enableAutostart) {
            currentSettings.copy(
                autoConnectOnBoot = true,
                defaultTunnelId = tunnelId
            )
        } else {
            // Disabling clears the default even if it pointed at a different tunnel.
            currentSettings.copy(autoConnectOnBoot = false, defaultTunnelId = null)
        }
        settingsRepo.updateSettings(newSettings)

        if (enableAutostart) {
            // Verbindung direkt starten
            val intent = Intent(server.context, WireGuardTunnelService::class.java).apply {
                action = "de.zaldero.wireguardtv.CONNECT"
                putExtra("tunnel_id", tunnelId)
            }
            // Settings are saved first, so the connect runs after the new default is stored.
            ContextCompat.startForegroundService(server.context, intent)

            server.onConnectTunnel?.invoke(tunnelId)
        }

        // The message text is German, while "autostart" gives clients the boolean.
        server.sendJson(output, """{"success":true,"autostart":$enableAutostart,"message":"${if (enableAutostart) "Autostart aktiviert" else "Autostart deaktiviert"}"}""")
        Log.i("ConfigWebServer", "Autostart ${if (enableAutostart) "aktiviert" else "deaktiviert"} für Tunnel: $tunnelId")
    } catch (e: Exception) {
        server.sendJson(output, """{"success":false,"error":"${server.escapeJson(e.message ?: "Unknown error")}"}""")
    }
}
