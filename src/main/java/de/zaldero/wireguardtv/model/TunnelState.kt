package de.zaldero.wireguardtv.model

/**
 * Names a tunnel's connection lifecycle states, including failure.
 */
enum class TunnelState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    ERROR
}
