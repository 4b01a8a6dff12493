package de.zaldero.wireguardtv.model

/**
 * One [Peer] section of a .conf file. Optional keys are null when not set.
 */
data class PeerConfig(
    val publicKey: String,
    val preSharedKey: String? = null,
    val endpoint: String? = null,
    val allowedIPs: List<String>,
    val persistentKeepalive: Int? = null
)
