/*
 * Handles a request to update one stored tunnel. It reads the request body by Content-Length and
 * takes configName and configContent from either a multipart or a URL-encoded form. It checks both
 * fields and the basic WireGuard section headers, then replaces the tunnel with that id in
 * TunnelRepository. Every outcome, including exceptions, is answered as a JSON object through
 * sendJson.
 */
package de.zaldero.wireguardtv.web

import android.util.Log
import de.zaldero.wireguardtv.data.TunnelRepository
import de.zaldero.wireguardtv.model.TunnelConfig
import java.io.BufferedReader
import java.io.PrintWriter
import java.net.URLDecoder

/**
 * Handle tunnel update
 */
internal suspend fun ConfigWebServer.handleUpdateTunnel(headers: Map<String, String>, 
        output: PrintWriter, input: BufferedReader, tunnelId: String) {
        // Any exception from reading, decoding or the repository is caught below and turned into a
        // JSON error reply.
        try {
                // A missing or non-numeric Content-Length becomes 0, which the next check rejects.
                val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
                val contentType = headers["content-type"] ?: ""

                if (contentLength <= 0) {
                        sendJson(output, """{"success":false,"error":"Keine Daten empfangen"}""")
                        return
                }

                val bodyBuilder = StringBuilder()
                // The buffer holds at most 8192 chars, so a body of 20000 is read in chunks of
                // 8192, 8192 and 3616.
                val charArray = CharArray(minOf(contentLength, 8192))
                var totalRead = 0
                while (totalRead < contentLength) {
                        val read = input.read(
                                charArray, 0, minOf(charArray.size, contentLength - totalRead))
                        // If the stream ends early, the loop stops and the shorter body is parsed
                        // as it is.
                        if (read == -1) break
                        bodyBuilder.append(charArray, 0, read)
                        totalRead += read
                }
                // This turns each char back into one byte and decodes the bytes as UTF-8, which
                // gives the right text only when each char read stands for one raw byte.
                val body = bodyBuilder.toString().toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8)

                var configName = ""
                var configContent = ""

                if (contentType.contains("multipart/form-data")) {
                        val boundary = contentType.substringAfter("boundary=").trim()
                        // Splitting on the boundary gives the preamble, one piece per field and
                        // the closing tail; pieces with neither field name are ignored.
                        val parts = body.split("--$boundary")

                        for (part in parts) {
                                when {
                                        part.contains("name=\"configName\"") -> {
                                                // The value starts after the blank line that ends
                                                // the part headers, and only its first line is kept.
                                                configName = part.substringAfter("\r\n\r\n").trim()
                                                        .substringBefore("\r\n")
                                        }
                                        part.contains("name=\"configContent\"") -> {
                                                // The config keeps its inner line breaks, and trim
                                                // removes the CRLF before the next boundary.
                                                configContent = part.substringAfter("\r\n\r\n").trim()
                                                if (configContent.endsWith("\r\n")) {
                                                        configContent = configContent.dropLast(2)
                                                }
                                        }
                                }
                        }
                } else if (contentType.contains("application/x-www-form-urlencoded")) {
                        // Each pair is split at its first '=', so values may contain '='. A key
                        // without '=' gets an empty value, and a repeated key keeps its last
                        // value, so "a=1&a=2" gives a=2.
                        val params = body.split("&").associate {
                                val parts = it.split("=", limit = 2)
                                URLDecoder.decode(parts[0], "UTF-8") to
                                        URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
                        }
                        configName = params["configName"] ?: ""
                        configContent = params["configContent"] ?: ""
                }

                // Both fields must be non-blank, otherwise the reply at 99 is sent.
                if (configName.isNotBlank() && configContent.isNotBlank()) {
                        // Only the presence of both section headers is checked here; the content
                        // is not parsed further.
                        if (!configContent.contains("[Interface]") || 
                                !configContent.contains("[Peer]")) {
                                sendJson(output, 
                                        """{"success":false,"error":"Ungültige WireGuard Config"}""")
                                return
                        }

                        // Get repository
                        val repository = TunnelRepository
                                .getInstance(context)
                        
                        // Get existing tunnel
                        val existingTunnel = repository.getTunnel(tunnelId)
                        
                        // An update needs an existing id; this path never creates a new tunnel.
                        if (existingTunnel == null) {
                                sendJson(output, 
                                        """{"success":false,"error":"Tunnel nicht gefunden"}""")
                                return
                        }

                        // Create updated tunnel config
                        val updatedTunnel = TunnelConfig.fromConfString(
                                configContent,
                                configName
                        ).copy(id = tunnelId)
                        
                        // Delete old and add updated
                        repository.deleteTunnel(tunnelId)
                        // The new config keeps the old id and replaces the old entry by a delete
                        // then an add, so an exception from the add leaves the old entry deleted.
                        repository.addTunnel(updatedTunnel)
                } else {
                        sendJson(output, 
                                """{"success":false,"error":"Name und Config erforderlich"}""")
                        return
                }

                // Success is reported only after the add has returned.
                sendJson(output, """{"success":true,"message":"Tunnel aktualisiert"}""")
                Log.i("ConfigWebServer", "Tunnel aktualisiert: $tunnelId -> $configName")
                
        } catch (e: Exception) {
                Log.e("ConfigWebServer", "Update error: ${e.message}", e)
                // The exception message is escaped so that quotes in it do not break the JSON
                // string.
                sendJson(output, 
                        """{"success":false,"error":"${escapeJson(e.message ?: "Unknown error")}"}""")
        }
}
