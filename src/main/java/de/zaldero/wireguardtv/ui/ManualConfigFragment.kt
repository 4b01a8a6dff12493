/*
 * Collects a single-peer WireGuard tunnel setup on a TV guided-step screen and stores it through
 * TunnelRepository. onCreateActions builds one editable row per setting. onGuidedActionEdited
 * copies each finished edit into the matching private string field by action id, and
 * onGuidedActionClicked routes Save and Cancel. saveConfig checks the required fields and splits
 * the comma-separated strings into lists. It then builds a TunnelConfig with a fresh random id and
 * one PeerConfig, adds it from a coroutine tied to the fragment's lifecycle, and closes the
 * activity on success.
 */
package de.zaldero.wireguardtv.ui

import android.os.Bundle
import android.text.InputType
import android.widget.Toast
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import androidx.lifecycle.lifecycleScope
import de.zaldero.wireguardtv.data.TunnelRepository
import de.zaldero.wireguardtv.model.InterfaceConfig
import de.zaldero.wireguardtv.model.PeerConfig
import de.zaldero.wireguardtv.model.TunnelConfig
import java.util.UUID
import kotlinx.coroutines.launch

class ManualConfigFragment : GuidedStepSupportFragment() {

    /**
     * These hold the text as typed and stay empty strings until the user finishes editing the
     * matching row, even where that row shows example text.
     */
    private var tunnelName = ""
    private var privateKey = ""
    private var address = ""
    private var dns = ""
    private var peerPublicKey = ""
    private var peerEndpoint = ""
    /**
     * Allowed IPs and keepalive start with the same values their rows show as initial
     * descriptions, so saving without touching those rows still uses these defaults.
     */
    private var peerAllowedIPs = "0.0.0.0/0, ::/0"
    private var peerKeepalive = "25"

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(
            "Tunnel konfigurieren",
            "Gib die WireGuard Konfiguration ein",
            "WireGuard TV",
            null
        )
    }

    /**
     * Rows appear on screen in the order they are added here, and each id must match a branch in
     * onGuidedActionEdited or onGuidedActionClicked or the row has no effect.
     */
    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        actions.add(GuidedAction.Builder(requireContext())
            .id(ACTION_NAME)
            .title("Tunnel Name")
            .descriptionEditable(true)
            .descriptionEditInputType(InputType.TYPE_CLASS_TEXT)
            .build())

        actions.add(GuidedAction.Builder(requireContext())
            .id(ACTION_PRIVATE_KEY)
            .title("Private Key")
            .descriptionEditable(true)
            .descriptionEditInputType(InputType.TYPE_CLASS_TEXT)
            .build())

        actions.add(GuidedAction.Builder(requireContext())
            .id(ACTION_ADDRESS)
            .title("Address")
            .description("z.B. 10.0.0.2/24")
            .descriptionEditable(true)
            .build())

        actions.add(GuidedAction.Builder(requireContext())
            .id(ACTION_DNS)
            .title("DNS (optional)")
            .description("z.B. 1.1.1.1")
            .descriptionEditable(true)
            .build())

        actions.add(GuidedAction.Builder(requireContext())
            .id(ACTION_PEER_PUBLIC_KEY)
            .title("Peer Public Key")
            .descriptionEditable(true)
            .build())

        actions.add(GuidedAction.Builder(requireContext())
            .id(ACTION_PEER_ENDPOINT)
            .title("Peer Endpoint")
            .description("z.B. vpn.example.com:51820")
            .descriptionEditable(true)
            .build())

        actions.add(GuidedAction.Builder(requireContext())
            .id(ACTION_PEER_ALLOWED_IPS)
            .title("Allowed IPs")
            .description(peerAllowedIPs)
            .descriptionEditable(true)
            .build())

        actions.add(GuidedAction.Builder(requireContext())
            .id(ACTION_PEER_KEEPALIVE)
            .title("Persistent Keepalive")
            .description(peerKeepalive)
            .descriptionEditable(true)
            .descriptionEditInputType(InputType.TYPE_CLASS_NUMBER)
            .build())

        // Save and Cancel have no editable description, so only onGuidedActionClicked reacts to
        // them.
        actions.add(GuidedAction.Builder(requireContext())
            .id(ACTION_SAVE)
            .title("Speichern")
            .build())

        actions.add(GuidedAction.Builder(requireContext())
            .id(ACTION_CANCEL)
            .title("Abbrechen")
            .build())
    }

    override fun onGuidedActionEdited(action: GuidedAction) {
        // A null description is stored as an empty string, which clears the field rather than
        // keeping its previous value.
        val value = action.description?.toString() ?: ""
        when (action.id) {
            ACTION_NAME -> tunnelName = value
            ACTION_PRIVATE_KEY -> privateKey = value
            ACTION_ADDRESS -> address = value
            ACTION_DNS -> dns = value
            ACTION_PEER_PUBLIC_KEY -> peerPublicKey = value
            ACTION_PEER_ENDPOINT -> peerEndpoint = value
            ACTION_PEER_ALLOWED_IPS -> peerAllowedIPs = value
            ACTION_PEER_KEEPALIVE -> peerKeepalive = value
        }
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        when (action.id) {
            ACTION_SAVE -> saveConfig()
            ACTION_CANCEL -> activity?.finish()
        }
    }

    /**
     * Nothing is built or written when a required field is blank; the user sees a short toast and
     * the form stays open.
     */
    private fun saveConfig() {
        // Name, private key, address and peer public key are required, while DNS, endpoint,
        // allowed IPs and keepalive may be blank.
        if (tunnelName.isBlank() || privateKey.isBlank() ||
            address.isBlank() || peerPublicKey.isBlank()) {
            Toast.makeText(context, "Bitte alle Pflichtfelder ausfüllen", Toast.LENGTH_SHORT).show()
            return
        }

        val tunnelConfig = TunnelConfig(
            id = UUID.randomUUID().toString(),
            name = tunnelName,
            interface_ = InterfaceConfig(
                privateKey = privateKey,
                addresses = address.split(",").map { it.trim() },
                dns = if (dns.isBlank()) emptyList() else dns.split(",").map { it.trim() }
            ),
            peers = listOf(
                PeerConfig(
                    publicKey = peerPublicKey,
                    endpoint = peerEndpoint.ifBlank { null },
                    allowedIPs = peerAllowedIPs.split(",").map { it.trim() },
                    persistentKeepalive = peerKeepalive.toIntOrNull()
                )
            )
        )

        // The coroutine is cancelled if the fragment's lifecycle ends first. The activity finishes
        // only after addTunnel returns without throwing, and any exception shows its message in a
        // long toast with the form left open.
        lifecycleScope.launch {
            try {
                val repo = TunnelRepository.getInstance(requireContext())
                repo.addTunnel(tunnelConfig)
                Toast.makeText(context, "Tunnel '${tunnelName}' gespeichert", Toast.LENGTH_SHORT).show()
                activity?.finish()
            } catch (e: Exception) {
                Toast.makeText(context, "Fehler: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Both callbacks compare against these ids, so each must be unique among this fragment's
     * actions.
     */
    companion object {
        private const val ACTION_NAME = 1L
        private const val ACTION_PRIVATE_KEY = 2L
        private const val ACTION_ADDRESS = 3L
        private const val ACTION_DNS = 4L
        private const val ACTION_PEER_PUBLIC_KEY = 10L
        private const val ACTION_PEER_ENDPOINT = 11L
        private const val ACTION_PEER_ALLOWED_IPS = 12L
        private const val ACTION_PEER_KEEPALIVE = 13L
        private const val ACTION_SAVE = 100L
        private const val ACTION_CANCEL = 101L
    }
}
