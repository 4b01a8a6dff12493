/*
 * Turns one tunnel into a JSON object string and can be passed as a transform function. The tunnel
 * is marked active when its id matches the given id, and marked autostart only when boot
 * autoconnect is on and it is the default tunnel.
 */
package de.zaldero.wireguardtv.web

import de.zaldero.wireguardtv.data.AppSettings
import de.zaldero.wireguardtv.model.TunnelConfig

class TunnelJson(
    private val activeTunnelId: String?,
    private val settings: AppSettings,
    private val server: ConfigWebServer
) : (TunnelConfig) -> CharSequence {

    override fun invoke(tunnel: TunnelConfig): CharSequence {
        val isActive = tunnel.id == activeTunnelId
        val isAutostart = settings.autoConnectOnBoot && settings.defaultTunnelId == tunnel.id
        // Only the first peer's endpoint is shown; "N/A" covers no peers or a null endpoint.
        val endpoint = tunnel.peers.firstOrNull()?.endpoint ?: "N/A"
        return """{"id":"${tunnel.id}","name":"${server.escapeJson(tunnel.name)}","endpoint":"${server.escapeJson(endpoint)}","active":$isActive,"autostart":$isAutostart}"""
    }
}
