/*
 * Confirmation step for deleting one tunnel. newInstance stores the tunnel id and name as
 * arguments. The name only feeds the prompt; the id is read when the user confirms, after which
 * the repository deletes it in a coroutine, a toast is shown and the activity finishes. Cancelling
 * pops this step off the back stack.
 */
package de.zaldero.wireguardtv.ui

import android.os.Bundle
import android.widget.Toast

import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import androidx.lifecycle.lifecycleScope

import de.zaldero.wireguardtv.data.TunnelRepository

import kotlinx.coroutines.launch

/**
 * Guided Step Fragment: Bestätigung zum Löschen eines Tunnels
 */
class DeleteConfirmFragment : GuidedStepSupportFragment() {

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        val tunnelName = arguments?.getString(ARG_TUNNEL_NAME) ?: ""
        return GuidanceStylist.Guidance(
            "Tunnel löschen?",
            "Möchtest du den Tunnel '$tunnelName' wirklich löschen?",
            "WireGuard TV",
            null
        )
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        actions.add(
            GuidedAction.Builder(requireContext())
                .id(1L)
                .title("Ja, löschen")
                .build()
        )
        actions.add(
            GuidedAction.Builder(requireContext())
                .id(2L)
                .title("Abbrechen")
                .build()
        )
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        // Id 1 is the confirm action from onCreateActions; every other id, here only cancel, goes
        // back.
        if (action.id == 1L) {
            val tunnelId = arguments?.getString(ARG_TUNNEL_ID)
            // Without an id argument, confirming does nothing and the step stays open.
            if (tunnelId != null) {
                // lifecycleScope cancels the delete if the fragment is destroyed first; toast and
                // finish run only after deleteTunnel returns.
                lifecycleScope.launch {
                    val repository = TunnelRepository.getInstance(requireContext())
                    repository.deleteTunnel(tunnelId)
                    Toast.makeText(context, "Tunnel gelöscht", Toast.LENGTH_SHORT).show()
                    activity?.finish()
                }
            }
        } else {
            parentFragmentManager.popBackStack()
        }
    }

    companion object {
        private const val ARG_TUNNEL_ID = "tunnel_id"
        private const val ARG_TUNNEL_NAME = "tunnel_name"

        fun newInstance(tunnelId: String, tunnelName: String) = DeleteConfirmFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_TUNNEL_ID, tunnelId)
                putString(ARG_TUNNEL_NAME, tunnelName)
            }
        }
    }
}
