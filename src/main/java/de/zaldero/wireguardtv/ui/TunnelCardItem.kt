/*
 * Bundles a tunnel configuration with its connection flag and an optional status for card display.
 * The flag defaults to false and the status to null.
 */
package de.zaldero.wireguardtv.ui

import de.zaldero.wireguardtv.model.InterfaceConfig
import de.zaldero.wireguardtv.model.TunnelConfig
import de.zaldero.wireguardtv.model.TunnelStatus

/**
 * Data class for tunnel card display including status
 */
data class TunnelCardItem(
    val tunnel: TunnelConfig,
    val isConnected: Boolean = false,
    val status: TunnelStatus? = null
) {
    companion object {
        /**
         * A shared placeholder item whose tunnel has id "empty", the name "Kein Tunnel" and empty
         * lists.
         */
        val empty = TunnelCardItem(
            tunnel = TunnelConfig(
                "empty",
                "Kein Tunnel",
                InterfaceConfig(
                    "",
                    emptyList()
                ),
                emptyList()
            )
        )
    }
}
