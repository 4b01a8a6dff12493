/*
 * Models one WireGuard tunnel and converts it between the data class, Gson JSON and the INI-style
 * .conf text. fromConfString reads the text line by line while tracking the current section.
 * Interface keys fill local variables, and peer keys collect in a map that parsePeer turns into a
 * PeerConfig at the next [Peer] header or at the end of input. toConfString writes the reverse,
 * and toJson and fromJson share one Gson instance.
 */
package de.zaldero.wireguardtv.model

import com.google.gson.Gson
import java.util.UUID

/**
 * The id and createdAt defaults are evaluated on each construction, so every parsed config gets a
 * fresh UUID and timestamp.
 */
data class TunnelConfig(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val interface_: InterfaceConfig,
    val peers: List<PeerConfig>,
    val isActive: Boolean = false,
    val autoConnect: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
) {
    companion object {
        private val gson = Gson()

        fun fromJson(json: String): TunnelConfig {
            return gson.fromJson(json, TunnelConfig::class.java)
        }

        fun fromConfString(confString: String, name: String = "Imported"): TunnelConfig {
            val lines = confString.lines()
            var privateKey = ""
            var addresses = emptyList<String>()
            var dns = emptyList<String>()
            var mtu: Int? = null
            var listenPort: Int? = null
            val peers = mutableListOf<PeerConfig>()
            
            var currentSection = ""
            var currentPeer = mutableMapOf<String, Any?>()
            
            for (line in lines) {
                val trimmed = line.trim()
                when {
                    // Only whole-line comments are skipped; text after a value is kept as part of
                    // it.
                    trimmed.isEmpty() || trimmed.startsWith("#") -> continue
                    trimmed == "[Interface]" -> {
                        currentSection = "interface"
                    }
                    trimmed == "[Peer]" -> {
                        // A [Peer] header with no keys before the next header leaves an empty map,
                        // so it adds no peer.
                        if (currentPeer.isNotEmpty()) {
                            peers.add(parsePeer(currentPeer))
                        }
                        currentSection = "peer"
                        currentPeer = mutableMapOf()
                    }
                    trimmed.contains("=") -> {
                        // limit = 2 keeps any later '=' in the value, so "PublicKey = abc=" gives
                        // the key "PublicKey" and the value "abc=".
                        val (key, value) = trimmed.split("=", limit = 2).map { it.trim() }
                        // Key lines before any section header leave currentSection empty and are
                        // ignored.
                        when (currentSection) {
                            "interface" -> {
                                when (key.lowercase()) {
                                    "privatekey" -> privateKey = value
                                    "address" -> addresses = value.split(",").map { it.trim() }
                                    "dns" -> dns = value.split(",").map { it.trim() }
                                    "mtu" -> mtu = value.toIntOrNull()
                                    "listenport" -> listenPort = value.toIntOrNull()
                                }
                            }
                            "peer" -> {
                                // Keys are stored lowercased so that parsePeer's lookups match any
                                // casing in the file.
                                currentPeer[key.lowercase()] = value
                            }
                        }
                    }
                }
            }
            
            // Flushes the last peer, because no following header triggers it.
            if (currentPeer.isNotEmpty()) {
                peers.add(parsePeer(currentPeer))
            }
            
            return TunnelConfig(
                name = name,
                interface_ = InterfaceConfig(privateKey, addresses, dns, mtu, listenPort),
                peers = peers
            )
        }

        // Peers without AllowedIPs route all IPv4 traffic through the tunnel
        private fun parsePeer(data: Map<String, Any?>): PeerConfig {
            // A missing PublicKey becomes an empty string, while the optional fields stay null.
            return PeerConfig(
                publicKey = data["publickey"]?.toString() ?: "",
                preSharedKey = data["presharedkey"]?.toString(),
                endpoint = data["endpoint"]?.toString(),
                allowedIPs = data["allowedips"]?.toString()?.split(",")?.map { it.trim() } 
                    ?: listOf("0.0.0.0/0"),
                persistentKeepalive = data["persistentkeepalive"]?.toString()?.toIntOrNull()
            )
        }
    }

    fun toJson(): String = gson.toJson(this)

    fun toConfString(): String {
        return buildString {
            appendLine("[Interface]")
            appendLine("PrivateKey = ${interface_.privateKey}")
            appendLine("Address = ${interface_.addresses.joinToString(", ")}")
            // Address is always written, even when empty, but DNS, MTU and ListenPort appear only
            // when set.
            if (interface_.dns.isNotEmpty()) {
                appendLine("DNS = ${interface_.dns.joinToString(", ")}")
            }
            interface_.mtu?.let { appendLine("MTU = $it") }
            interface_.listenPort?.let { appendLine("ListenPort = $it") }
            
            for (peer in peers) {
                // A blank line separates each peer block, and parsing skips it.
                appendLine()
                appendLine("[Peer]")
                appendLine("PublicKey = ${peer.publicKey}")
                peer.preSharedKey?.let { appendLine("PresharedKey = $it") }
                peer.endpoint?.let { appendLine("Endpoint = $it") }
                appendLine("AllowedIPs = ${peer.allowedIPs.joinToString(", ")}")
                peer.persistentKeepalive?.let { appendLine("PersistentKeepalive = $it") }
            }
        }
    }
}
