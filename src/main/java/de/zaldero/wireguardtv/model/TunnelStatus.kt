/*
 * Holds one tunnel's state, traffic byte counters and last handshake value (all defaulting to
 * zero), plus optional error and public-IP country details defaulting to null.
 */
package de.zaldero.wireguardtv.model

data class TunnelStatus(
    val tunnelId: String,
    val state: TunnelState,
    val rxBytes: Long = 0,
    val txBytes: Long = 0,
    val lastHandshake: Long = 0,
    val errorMessage: String? = null,
    val publicIp: String? = null,
    val countryCode: String? = null,
    val countryName: String? = null,
    val countryFlag: String? = null
)
