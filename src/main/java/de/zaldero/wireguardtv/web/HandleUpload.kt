/*
 * Stores the config in the repository, then passes the raw name and content to the server's
 * optional onConfigReceived callback.
 */
package de.zaldero.wireguardtv.web

import de.zaldero.wireguardtv.data.TunnelRepository
import de.zaldero.wireguardtv.model.TunnelConfig

internal suspend fun handleUpload(

        repository: TunnelRepository,
        config: TunnelConfig,
        server: ConfigWebServer,
        configName: String,
        configContent: String
) {
        repository.addTunnel(config)
        server.onConfigReceived?.invoke(configName, configContent)
}
