/*
 * Asks the user to confirm removing one tunnel, whose id and name reach the fragment as arguments
 * set by newInstance. Confirming runs a coroutine that first disconnects the tunnel if the
 * repository reports it as the active one. It then deletes the tunnel, pops two back-stack entries
 * and asks MainFragment in main_container to reload its list. Cancelling pops only this step. The
 * id drives the repository calls, while the name appears only in the guidance text.
 */
package de.zaldero.wireguardtv.ui

import android.os.Bundle
import android.widget.Toast

import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import androidx.lifecycle.lifecycleScope

import de.zaldero.wireguardtv.R
import de.zaldero.wireguardtv.data.TunnelRepository

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * GuidedStep-Fragment zur Bestätigung des Löschens eines Tunnels.
 */
class TunnelDeleteConfirmFragment : GuidedStepSupportFragment() {
    
    companion object {
        private const val ARG_DEL_TUNNEL_ID = "del_tunnel_id"
        private const val ARG_DEL_TUNNEL_NAME = "del_tunnel_name"
        
        private const val ACTION_CONFIRM = 1L
        private const val ACTION_CANCEL = 2L
        
        /**
         * This is how id and name must be passed, because both lazy properties read them back from
         * the arguments bundle, which the framework restores when the fragment is recreated.
         */
        fun newInstance(tunnelId: String, tunnelName: String): TunnelDeleteConfirmFragment {
            return TunnelDeleteConfirmFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_DEL_TUNNEL_ID, tunnelId)
                    putString(ARG_DEL_TUNNEL_NAME, tunnelName)
                }
            }
        }
    }
    
    /**
     * The argument is read once, on first use, by which time the arguments bundle from newInstance
     * is attached.
     */
    private val tunnelId: String by lazy {
        arguments?.getString(ARG_DEL_TUNNEL_ID) ?: ""
    }
    
    private val tunnelName: String by lazy {
        arguments?.getString(ARG_DEL_TUNNEL_NAME) ?: ""
    }
    
    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(
            "Tunnel löschen?",
            "\"$tunnelName\" wird dauerhaft entfernt.",
            "Bestätigung",
            null
        )
    }
    
    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // Löschen bestätigen
        actions.add(
            GuidedAction.Builder(requireContext())
                .id(ACTION_CONFIRM)
                .title("Ja, löschen")
                .description("Tunnel dauerhaft entfernen")
                .build()
        )
        
        // Abbrechen
        actions.add(
            GuidedAction.Builder(requireContext())
                .id(ACTION_CANCEL)
                .title("Abbrechen")
                .build()
        )
    }
    
    override fun onGuidedActionClicked(action: GuidedAction) {
        when (action.id) {
            ACTION_CONFIRM -> {
                // The coroutine runs in the fragment's lifecycleScope, so it is cancelled if that
                // lifecycle is destroyed before all steps finish.
                lifecycleScope.launch {
                    // With a host other than MainActivity this is null, so the disconnect and the
                    // list refresh are skipped while the deletion still runs.
                    val mainActivity = activity as? MainActivity
                    val repository = TunnelRepository.getInstance(requireContext())
                    
                    // Prüfen ob Tunnel aktiv ist und ggf. trennen
                    val activeTunnelId = repository.getActiveTunnelId()
                    // Only the active tunnel is disconnected first. The following 500 ms pause
                    // gives the disconnect time to happen before the configuration is removed.
                    if (activeTunnelId == tunnelId) {
                        mainActivity?.disconnectTunnel()
                        // Kurz warten bis Verbindung getrennt ist
                        delay(500)
                    }
                    
                    // Tunnel löschen
                    repository.deleteTunnel(tunnelId)
                    Toast.makeText(context, "Tunnel gelöscht", Toast.LENGTH_SHORT).show()
                    
                    // Zwei Fragmente zurück
                    parentFragmentManager.popBackStack()
                    parentFragmentManager.popBackStack()
                    
                    // MainFragment aktualisieren
                    mainActivity?.let { activity ->
                        // MainFragment lives in main_container, underneath the guided steps.
                        val mainFragment = activity.supportFragmentManager.findFragmentById(R.id.main_container) as? MainFragment
                        // popBackStack only queues the transaction, so the refresh is requested
                        // while the guided steps may still be on screen.
                        mainFragment?.refreshTunnelList()
                    }
                }
            }
            ACTION_CANCEL -> {
                // Cancel pops only this step, which leaves the entry below it in place.
                parentFragmentManager.popBackStack()
            }
        }
    }
}
