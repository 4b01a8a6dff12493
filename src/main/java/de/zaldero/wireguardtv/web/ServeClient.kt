package de.zaldero.wireguardtv.web

import java.net.Socket

/**
 * Serve client socket directly
 */
suspend fun ConfigWebServer.serveClient(clientSocket: Socket) {
    handleClient(clientSocket)
}
