package de.zaldero.wireguardtv.model

/**
 * The [Interface] section of a .conf file. Optional keys are empty or null when not set.
 */
data class InterfaceConfig(
    val privateKey: String,
    val addresses: List<String>,
    val dns: List<String> = emptyList(),
    val mtu: Int? = null,
    val listenPort: Int? = null
)
