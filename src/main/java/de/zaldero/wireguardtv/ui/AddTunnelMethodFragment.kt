/*
 * First guided step for adding a tunnel, offering pasting a config, manual entry or cancelling.
 * onCreateActions builds the three actions with ids from the companion object.
 * onGuidedActionClicked dispatches on those ids: it stacks the chosen follow-up step over this one
 * via add, or finishes the hosting activity.
 */
package de.zaldero.wireguardtv.ui

import android.os.Bundle

import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction

/**
 * Guided Step Fragment: Auswahl der Methode zum Hinzufügen eines Tunnels
 */
class AddTunnelMethodFragment : GuidedStepSupportFragment() {

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        // Arguments are title, description, breadcrumb and no icon.
        return GuidanceStylist.Guidance(
            "Tunnel hinzufügen",
            "Wähle wie du den WireGuard Tunnel hinzufügen möchtest",
            "WireGuard TV",
            null
        )
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        actions.add(
            GuidedAction.Builder(requireContext())
                .id(ACTION_PASTE_CONFIG)
                .title("Config einfügen")
                .description("WireGuard .conf Datei-Inhalt einfügen")
                .build()
        )
        actions.add(
            GuidedAction.Builder(requireContext())
                .id(ACTION_MANUAL)
                .title("Manuell eingeben")
                .description("Alle Felder einzeln ausfüllen")
                .build()
        )
        actions.add(
            GuidedAction.Builder(requireContext())
                .id(ACTION_CANCEL)
                .title("Abbrechen")
                .build()
        )
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        // Matches on action id, not list position, so the ids must stay distinct; an unmatched id
        // does nothing.
        when (action.id) {
            ACTION_PASTE_CONFIG -> {
                add(parentFragmentManager, PasteConfigFragment())
            }
            ACTION_MANUAL -> {
                add(parentFragmentManager, ManualConfigFragment())
            }
            ACTION_CANCEL -> {
                // Ends the whole activity, not just this step.
                activity?.finish()
            }
        }
    }

    /**
     * The id values do not set display order, which follows the order of the add calls.
     */
    companion object {
        private const val ACTION_PASTE_CONFIG = 2L
        private const val ACTION_MANUAL = 1L
        private const val ACTION_CANCEL = 4L
    }
}
