/*
 * Shows a Leanback guided-step menu for one stored tunnel, named by the id passed to newInstance.
 * onCreate loads the tunnel from TunnelRepository in a coroutine, so the guidance and actions may
 * be built before it arrives. Whichever of the lookup and onCreateGuidance runs second puts the
 * tunnel name in the title. Connect hands the tunnel id to WireGuardTunnelService and closes the
 * activity, while export and delete push further guided steps that receive the loaded id.
 */
package de.zaldero.wireguardtv.ui

import android.content.Intent
import android.os.Bundle
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import androidx.lifecycle.lifecycleScope
import de.zaldero.wireguardtv.data.TunnelRepository
import de.zaldero.wireguardtv.model.TunnelConfig
import de.zaldero.wireguardtv.vpn.WireGuardTunnelService
import kotlinx.coroutines.launch

class EditTunnelFragment : GuidedStepSupportFragment() {

    /**
     * Null until the repository lookup in onCreate finishes. Connect, export and delete do nothing
     * while it is null.
     */
    private var tunnelConfig: TunnelConfig? = null

    companion object {
        private const val ARG_TUNNEL_ID = "tunnel_id"

        // Action IDs
        private const val ACTION_NAME = 1L
        private const val ACTION_CONNECT = 2L
        private const val ACTION_EDIT = 3L
        private const val ACTION_EXPORT = 4L
        private const val ACTION_DELETE = 5L
        private const val ACTION_CANCEL = 6L

        /**
         * The id goes into the arguments bundle, not a field, so it survives the system recreating
         * the fragment; onCreate reads it back under the same key.
         */
        fun newInstance(tunnelId: String): EditTunnelFragment {
            val fragment = EditTunnelFragment()
            val args = Bundle().apply { putString(ARG_TUNNEL_ID, tunnelId) }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the arguments carry no id, no lookup starts and tunnelConfig stays null, so the title
        // keeps its fallback and only the back action has any effect.
        arguments?.getString(ARG_TUNNEL_ID)?.let { tunnelId ->
            lifecycleScope.launch {
                val repository = TunnelRepository.getInstance(requireContext())
                // If getTunnel yields null, tunnelConfig stays null and the fallback title is
                // written instead of a name.
                tunnelConfig = repository.getTunnel(tunnelId)
                // Before the view exists there is no title view; onCreateGuidance then shows the
                // name.
                guidanceStylist.titleView?.text = tunnelConfig?.name ?: "Tunnel bearbeiten"
            }
        }
    }

    /**
     * The guidance is built when the view is created: it shows the tunnel name if the lookup has
     * already finished, and otherwise the fallback title, which the coroutine later overwrites.
     */
    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(
            tunnelConfig?.name ?: "Tunnel bearbeiten",
            "Tunnel verwalten",
            "WireGuard TV",
            null
        )
    }

    /**
     * Four actions are added in this order: connect, export, delete, back. Their ids are the keys
     * that onGuidedActionClicked dispatches on.
     */
    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        actions.add(
            GuidedAction.Builder(requireContext())
                .id(ACTION_CONNECT)
                .title("Verbinden")
                .build()
        )

        actions.add(
            GuidedAction.Builder(requireContext())
                .id(ACTION_EXPORT)
                .title("Config anzeigen")
                .description("Als .conf Text")
                .build()
        )

        actions.add(
            GuidedAction.Builder(requireContext())
                .id(ACTION_DELETE)
                .title("Löschen")
                .build()
        )

        actions.add(
            GuidedAction.Builder(requireContext())
                .id(ACTION_CANCEL)
                .title("Zurück")
                .build()
        )
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        when (action.id) {
            ACTION_CONNECT -> {
                tunnelConfig?.let { config ->
                    val intent = Intent(requireContext(), WireGuardTunnelService::class.java).apply {
                        this.action = "de.zaldero.wireguardtv.CONNECT"
                        putExtra("tunnel_id", config.id)
                    }
                    requireContext().startService(intent)
                    // Once the connect request is sent, finishing the host activity closes the
                    // whole menu instead of returning to an earlier step.
                    activity?.finish()
                }
            }
            ACTION_EXPORT -> {
                tunnelConfig?.let { config ->
                    GuidedStepSupportFragment.add(
                        parentFragmentManager,
                        ExportConfigFragment.newInstance(config.id)
                    )
                }
            }
            ACTION_DELETE -> {
                // Like connect and export, this does nothing before the tunnel has loaded.
                tunnelConfig?.let { config ->
                    GuidedStepSupportFragment.add(
                        parentFragmentManager,
                        DeleteConfirmFragment.newInstance(config.id, config.name)
                    )
                }
            }
            ACTION_CANCEL -> {
                // Back closes the activity outright instead of popping a step.
                activity?.finish()
            }
        }
    }
}
