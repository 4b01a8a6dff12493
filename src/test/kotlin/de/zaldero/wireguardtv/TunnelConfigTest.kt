package de.zaldero.wireguardtv

import de.zaldero.wireguardtv.model.TunnelConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TunnelConfigTest {

    private val conf = """
        # Heimnetz
        [Interface]
        PrivateKey = yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk=
        Address = 10.0.0.2/32, fd00::2/128
        DNS = 1.1.1.1
        MTU = 1420

        [Peer]
        PublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=
        PresharedKey = FpCyhws9cxwWoV4xELtfJvjJN+zQVRPISllRWgeopVE=
        Endpoint = vpn.example.com:51820
        AllowedIPs = 0.0.0.0/0, ::/0
        PersistentKeepalive = 25

        [Peer]
        publickey = TrMvSoP4jYQlY6RIzBgbssQqY3vxI2Pi+y71lOWWXX0=
    """.trimIndent()

    @Test
    fun parsesWritesBackAndKeepsItsJson() {
        val tunnel = TunnelConfig.fromConfString(conf, "Heim")
        assertEquals("yAup8SN+mJEFao15oed8vzBId+xv2aVTQvLJtJ7mBbs=", tunnel.interface_.privateKey)
        assertEquals(listOf("10.0.0.2/32", "fd00::2/128"), tunnel.interface_.addresses)
        assertEquals(1420, tunnel.interface_.mtu)
        assertEquals(2, tunnel.peers.size)
        assertEquals(25, tunnel.peers[0].persistentKeepalive)
        assertEquals("TrMvSoP4jYQlY6RIzBgbssQqY3vxI2Pi+y71lOWWXX0=", tunnel.peers[1].publicKey)
        assertEquals("a peer without AllowedIPs routes all IPv4", listOf("0.0.0.0/0"), tunnel.peers[1].allowedIPs)
        assertNull(tunnel.peers[1].endpoint)

        val written = tunnel.toConfString()
        // Both sides get the same id and createdAt, since a fresh parse may assign its own, so
        // only the parsed content is compared.
        assertEquals(tunnel.copy(id = "x", createdAt = 0), TunnelConfig.fromConfString(written, "Heim").copy(id = "x", createdAt = 0))
        assertEquals(tunnel, TunnelConfig.fromJson(tunnel.toJson()))
    }
}
