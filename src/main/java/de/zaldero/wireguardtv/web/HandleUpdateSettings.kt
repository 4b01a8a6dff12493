/*
 * Handles a form-encoded POST that changes the built-in web server's port, password protection,
 * password and autostart flag. The body is decoded into a key/value map, checked, merged into the
 * stored settings, saved, and then passed to server.updateConfig. After that a JSON reply is sent
 * and onSettingsChanged is called.
 */
package de.zaldero.wireguardtv.web

import android.util.Log

import de.zaldero.wireguardtv.data.SettingsRepository

import java.io.BufferedReader
import java.io.PrintWriter
import java.net.URLDecoder

private fun readRequestBody(input: BufferedReader, contentLength: Int): String {
    val buffer = CharArray(minOf(contentLength, 8192))
    val body = StringBuilder()
    while (body.length < contentLength) {
        val r = input.read(buffer, 0, minOf(buffer.size, contentLength - body.length))
        if (r == -1) break
        body.append(buffer, 0, r)
    }
    return body.toString().toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8)
}

suspend fun handleUpdateSettings(headers: Map<String, String>, server: ConfigWebServer, output: PrintWriter, input: BufferedReader) {
    try {
        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        // A missing or unparsable Content-Length also counts as zero here.
        if (contentLength == 0) {
            server.sendJson(output, """{"success":false,"error":"Keine Daten empfangen"}""")
            return
        }

        val bodyStr = readRequestBody(input, contentLength)

        // Parse simple form data
        val params = bodyStr.split("&").associate { param ->
            val parts = param.split("=", limit = 2)
            val key = URLDecoder.decode(parts.getOrNull(0) ?: "", "UTF-8")
            val value = URLDecoder.decode(parts.getOrNull(1) ?: "", "UTF-8")
            key to value
        }

        // A missing or non-numeric port gives null and keeps the stored port, while out-of-range
        // numbers are clamped, so 70000 becomes 65535 and 0 becomes 1.
        val newPort = params["port"]?.toIntOrNull()?.coerceIn(1, 65535)
        // HTML checkboxes send "on" and clients send "true"; leaving the field out means false, so
        // a form that omits it turns protection off.
        val newPasswordEnabled = params["passwordEnabled"] == "true" || params["passwordEnabled"] == "on"
        val newPassword = params["password"] ?: ""
        val newAutoStart = params["autoStart"] == "true" || params["autoStart"] == "on"

        // The check runs before the placeholder test below, so "********" counts as a given
        // password.
        if (newPasswordEnabled && newPassword.isEmpty()) {
            server.sendJson(output, """{"success":false,"error":"Passwort erforderlich wenn aktiviert"}""")
            return
        }

        val settingsRepo = SettingsRepository.getInstance(server.context)
        val currentSettings = settingsRepo.getSettings()
        val newSettings = currentSettings.copy(
            webServerPort = newPort ?: currentSettings.webServerPort,
            webServerPasswordEnabled = newPasswordEnabled,
            webServerPassword = if (newPasswordEnabled && newPassword != "********") newPassword else currentSettings.webServerPassword,
            webServerAutoStart = newAutoStart
        )
        settingsRepo.updateSettings(newSettings)

        // Server-Konfiguration aktualisieren
        server.updateConfig(newSettings.webServerPort, newSettings.webServerPasswordEnabled, newSettings.webServerPassword)

        // needsRestart is always true on success.
        server.sendJson(output, """{"success":true,"message":"Einstellungen gespeichert. Server wird neu gestartet...","needsRestart":true}""")
        Log.i("ConfigWebServer", "Settings aktualisiert: port=${newSettings.webServerPort}, passwordEnabled=$newPasswordEnabled, autoStart=$newAutoStart")

        // Callback nach dem Senden der Antwort
        server.onSettingsChanged?.invoke()
    } catch (e: Exception) {
        Log.e("ConfigWebServer", "Settings update error: ${e.message}", e)
        server.sendJson(output, """{"success":false,"error":"${server.escapeJson(e.message ?: "Unknown error")}"}""")
    }
}
