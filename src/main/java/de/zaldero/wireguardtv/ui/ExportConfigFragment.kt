/*
 * Shows a tunnel's configuration as text in the description of a Leanback guided step with one
 * back action. onCreate exports the tunnel named by the argument id through TunnelRepository in a
 * coroutine. It stores the text in configText and writes it into the description view if one
 * exists, and onCreateGuidance reads configText when the view is built.
 */
package de.zaldero.wireguardtv.ui

import android.os.Bundle
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import androidx.lifecycle.lifecycleScope
import de.zaldero.wireguardtv.data.TunnelRepository
import kotlinx.coroutines.launch

class ExportConfigFragment : GuidedStepSupportFragment() {

    companion object {
        private const val ARG_TUNNEL_ID = "tunnel_id"

        fun newInstance(tunnelId: String): ExportConfigFragment {
            val fragment = ExportConfigFragment()
            val args = Bundle().apply { putString(ARG_TUNNEL_ID, tunnelId) }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Starts empty, so a view built before the export finishes shows a blank description until the
     * coroutine fills it.
     */
    private var configText: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getString(ARG_TUNNEL_ID)?.let { tunnelId ->
            lifecycleScope.launch {
                val repository = TunnelRepository.getInstance(requireContext())
                // A null export becomes the error message, so the description is not left blank
                // after the lookup.
                configText = repository.exportToConf(tunnelId) ?: "Fehler beim Export"
                // The guidance may already be shown by now.
                guidanceStylist.descriptionView?.text = configText
            }
        }
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(
            "Config Export",
            configText,
            "WireGuard TV",
            null
        )
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        actions.add(
            GuidedAction.Builder(requireContext())
                .id(1L)
                .title("Zurück")
                .build()
        )
    }

    /**
     * Pops the back stack whatever action was clicked; the back action is the only one added.
     */
    override fun onGuidedActionClicked(action: GuidedAction) {
        parentFragmentManager.popBackStack()
    }
}
