/*
 * Takes a tunnel name and the pasted text of a WireGuard .conf file on a guided-step screen and
 * hands both to TunnelRepository.importFromConf. Edits to the two editable rows are copied into
 * configText and tunnelName by action id. Save triggers saveConfig, which rejects blank text and
 * otherwise imports from a lifecycle-bound coroutine, closing the activity on success.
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
import kotlinx.coroutines.launch

class PasteConfigFragment : GuidedStepSupportFragment() {

    private var configText = ""
    /**
     * This default is also the name row's initial description, so an unedited name is saved as
     * "Neuer Tunnel".
     */
    private var tunnelName = "Neuer Tunnel"

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(
            "Config einfügen",
            "Füge den Inhalt deiner WireGuard .conf Datei ein",
            "WireGuard TV",
            null
        )
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        actions.add(GuidedAction.Builder(requireContext())
            .id(ACTION_NAME)
            .title("Tunnel Name")
            .description(tunnelName)
            .descriptionEditable(true)
            .descriptionEditInputType(InputType.TYPE_CLASS_TEXT)
            .build())

        // The description is only a prompt, and configText stays empty until this row is edited,
        // so saving without an edit hits the blank check. The multi-line flag lets the field take
        // a whole pasted file.
        actions.add(GuidedAction.Builder(requireContext())
            .id(ACTION_CONFIG)
            .title("Config Inhalt")
            .description("Tippen zum Einfügen...")
            .descriptionEditable(true)
            .descriptionEditInputType(InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE)
            .build())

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
        when (action.id) {
            // A null description keeps the previous name, while a null config description clears
            // configText.
            ACTION_NAME -> tunnelName = action.description?.toString() ?: tunnelName
            ACTION_CONFIG -> configText = action.description?.toString() ?: ""
        }
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        when (action.id) {
            ACTION_SAVE -> saveConfig()
            ACTION_CANCEL -> activity?.finish()
        }
    }

    /**
     * Only checks that some text exists and leaves parsing to importFromConf. Any exception it
     * throws is shown in a long toast and the screen stays open.
     */
    private fun saveConfig() {
        if (configText.isBlank()) {
            Toast.makeText(context, "Config darf nicht leer sein", Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch {
            try {
                val repo = TunnelRepository.getInstance(requireContext())
                repo.importFromConf(configText, tunnelName)
                Toast.makeText(context, "Tunnel '${tunnelName}' gespeichert", Toast.LENGTH_SHORT).show()
                activity?.finish()
            } catch (e: Exception) {
                Toast.makeText(context, "Fehler: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * These ids are matched only within this fragment, so sharing values with ManualConfigFragment
     * has no effect on either screen.
     */
    companion object {
        private const val ACTION_NAME = 1L
        private const val ACTION_CONFIG = 2L
        private const val ACTION_SAVE = 3L
        private const val ACTION_CANCEL = 4L
    }
}
