// Stand-in for the public geo-IP web service that util.IpGeoService asks (ip-api.com's JSON).
// Nothing outside this machine can be reached here, so this small server answers on 127.0.0.1:
// GET /json/<ip> looks up that address, GET /json/ the calling one, in geoip.tsv beside it.
package de.zaldero.wireguardtv.host

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class GeoIpServer : AutoCloseable {

    /** Rows of address prefix, country code, country and city. */
    private val table = File("stubs/host/geoip.tsv").readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split('\t') }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/json") { exchange ->
            val ip = exchange.requestURI.path.removePrefix("/json").trim('/')
                .ifEmpty { exchange.remoteAddress.address.hostAddress }
            val row = table.filter { ip.startsWith(it[0]) }.maxByOrNull { it[0].length }
            val json = if (row == null) {
                """{"status":"fail","message":"reserved range","query":"$ip"}"""
            } else {
                """{"status":"success","country":"${row[2]}","countryCode":"${row[1]}","city":"${row.getOrElse(3) { "" }}","query":"$ip"}"""
            }
            val bytes = json.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    /** The address to give IpGeoService.apiUrl. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/json/"

    override fun close() = server.stop(0)
}
