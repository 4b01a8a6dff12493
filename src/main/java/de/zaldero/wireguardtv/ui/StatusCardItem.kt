package de.zaldero.wireguardtv.ui

import de.zaldero.wireguardtv.model.TunnelStatus

/**
 * Data class for the status card.
 */
data class StatusCardItem(
    val status: TunnelStatus
)
