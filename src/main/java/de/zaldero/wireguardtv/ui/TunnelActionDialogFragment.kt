/*
 * Shows a Leanback guided-step menu for one tunnel with these actions: connect or disconnect
 * (whichever fits the connection flag it was given), an autostart-on-boot checkbox, delete and
 * cancel. Tunnel id, name and connection flag come from the argument bundle built by newInstance.
 * Autostart state is derived from SettingsRepository, read blocking in onCreate and read again in
 * onStart, where the existing checkbox row is patched in place. Clicks go to MainActivity for
 * connect and disconnect, write settings for autostart, or push a delete confirmation step. Every
 * path that closes the dialog relies on popBackStack, which works because show adds the step to
 * the back stack.
 */
package de.zaldero.wireguardtv.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.fragment.app.FragmentManager
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import androidx.lifecycle.lifecycleScope

import de.zaldero.wireguardtv.data.SettingsRepository

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * D-Pad optimierter Dialog für Tunnel-Aktionen
 * Verwendet GuidedStep für native Android TV UX
 */
class TunnelActionDialogFragment : GuidedStepSupportFragment() {
    
    /**
     * Assigned in onAttach, which runs before onCreate, so the blocking settings read there can
     * use it.
     */
    private lateinit var settingsRepository: SettingsRepository
    
    /**
     * If the arguments or the key are missing, the id falls back to an empty string rather than
     * null.
     */
    private val tunnelId: String by lazy {
        arguments?.getString(ARG_TUNNEL_ID) ?: ""
    }
        
    private val tunnelName: String by lazy {
        arguments?.getString(ARG_TUNNEL_NAME) ?: ""
    }
        
    /**
     * This is a snapshot taken when the dialog opens and is never refreshed, so the guidance text
     * and the connect/disconnect choice keep showing that moment.
     */
    private val isConnected: Boolean by lazy {
        arguments?.getBoolean(ARG_IS_CONNECTED) ?: false
    }
        
    /**
     * True only when this tunnel is the stored default and autoConnectOnBoot is set. For example,
     * default "a", autoConnectOnBoot true and tunnelId "b" gives false.
     */
    private var isAutostart: Boolean = false
    
    override fun onAttach(context: Context) {
        super.onAttach(context)
        settingsRepository = SettingsRepository.getInstance(context)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Settings synchron laden via runBlocking
        runBlocking {
            val settings = settingsRepository.getSettings()
            // Uses the same rule as onStart, so both reads agree on what counts as autostart.
            isAutostart = settings.defaultTunnelId == tunnelId && settings.autoConnectOnBoot
            Log.d(TAG, "onCreate: tunnelId=$tunnelId, defaultTunnelId=${settings.defaultTunnelId}, autoConnectOnBoot=${settings.autoConnectOnBoot}, isAutostart=$isAutostart")
        }
    }
    
    override fun onStart() {
        super.onStart()
        
        // Settings asynchron neu laden für Updates während der Dialog läuft
        lifecycleScope.launch {
            val settings = settingsRepository.getSettings()
            isAutostart = settings.defaultTunnelId == tunnelId && settings.autoConnectOnBoot
            Log.d(TAG, "onStart: tunnelId=$tunnelId, defaultTunnelId=${settings.defaultTunnelId}, autoConnectOnBoot=${settings.autoConnectOnBoot}, isAutostart=$isAutostart")
            
            // Autostart-Action Description direkt aktualisieren (ohne Recreate)
            val autostartAction = findActionById(ACTION_AUTOSTART)
            // findActionById returns null if no action with that id is in the list, in which case
            // nothing is updated.
            if (autostartAction != null) {
                autostartAction.isChecked = isAutostart
                autostartAction.description = if (isAutostart) "Aktiviert" else "Deaktiviert"
                // Nur diese eine Action benachrichtigen
                notifyActionChanged(findActionPositionById(ACTION_AUTOSTART))
            }
        }
    }
    
    companion object {
        private const val TAG = "TunnelActionDialog"
        private const val ARG_TUNNEL_ID = "tunnel_id"
        private const val ARG_TUNNEL_NAME = "tunnel_name"
        private const val ARG_IS_CONNECTED = "is_connected"
        
        /**
         * These ids only need to be distinct, because onGuidedActionClicked matches on them.
         */
        private const val ACTION_CONNECT = 1L
        private const val ACTION_DISCONNECT = 2L
        private const val ACTION_AUTOSTART = 3L
        private const val ACTION_DELETE = 4L
        private const val ACTION_CANCEL = 5L
        
        fun newInstance(
            tunnelId: String,
            tunnelName: String,
            isConnected: Boolean
        ): TunnelActionDialogFragment {
            // The values travel in the arguments bundle, so the lazy properties can read them back
            // even after the fragment is recreated.
            return TunnelActionDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TUNNEL_ID, tunnelId)
                    putString(ARG_TUNNEL_NAME, tunnelName)
                    putBoolean(ARG_IS_CONNECTED, isConnected)
                }
            }
        }
        
        /**
         * Zeigt den Dialog als GuidedStep im übergebenen FragmentManager an
         */
        fun show(fragmentManager: FragmentManager, fragment: TunnelActionDialogFragment) {
            // The step is added to the back stack, which is why popBackStack closes it below.
            GuidedStepSupportFragment.add(fragmentManager, fragment)
        }
    }
    
    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        val title = tunnelName
        val description = if (isConnected) "Verbunden" else "Nicht verbunden"
        val breadcrumb = "Tunnel-Aktionen"
        
        // The breadcrumb is fixed, and null means no icon.
        return GuidanceStylist.Guidance(title, description, breadcrumb, null)
    }
    
    /**
     * Exactly one of connect or disconnect is added, so a click can only ever arrive for the one
     * that matches isConnected.
     */
    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // Connect/Disconnect Button
        if (isConnected) {
            actions.add(
                GuidedAction.Builder(requireContext())
                    .id(ACTION_DISCONNECT)
                    .title("Trennen")
                    .description("VPN-Verbindung beenden")
                    .build()
            )
        } else {
            actions.add(
                GuidedAction.Builder(requireContext())
                    .id(ACTION_CONNECT)
                    .title("Verbinden")
                    .description("VPN-Verbindung aufbauen")
                    .build()
            )
        }
        
        // Autostart Toggle (lokaler Zustand, asynchron aktualisiert in onStart)
        actions.add(
            GuidedAction.Builder(requireContext())
                .id(ACTION_AUTOSTART)
                .title("Autostart beim Boot")
                .description(if (isAutostart) "Aktiviert" else "Deaktiviert")
                .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                .checked(isAutostart)
                .build()
        )
        
        // Delete Button
        actions.add(
            GuidedAction.Builder(requireContext())
                .id(ACTION_DELETE)
                .title("Löschen")
                .description("Tunnel dauerhaft entfernen")
                .build()
        )
        
        // Cancel Button
        actions.add(
            GuidedAction.Builder(requireContext())
                .id(ACTION_CANCEL)
                .title("Abbrechen")
                .build()
        )
    }
    
    override fun onGuidedActionClicked(action: GuidedAction) {
        when (action.id) {
            ACTION_CONNECT -> {
                (activity as? MainActivity)?.connectTunnel(tunnelId)
                parentFragmentManager.popBackStack()
            }
            ACTION_DISCONNECT -> {
                (activity as? MainActivity)?.disconnectTunnel()
                parentFragmentManager.popBackStack()
            }
            ACTION_AUTOSTART -> {
                // The local flag and the checkmark change at once, while saving happens later in
                // the coroutine.
                isAutostart = !isAutostart
                
                // Visuelles Feedback direkt anzeigen
                action.isChecked = isAutostart
                
                // Async speichern
                Log.d(TAG, "Toggle Autostart: isAutostart=$isAutostart, tunnelId=$tunnelId")
                // Copies the current settings so that unrelated fields keep their values. Enabling
                // makes this tunnel the default, so enabling on "b" while "a" is the default moves
                // autostart to "b". Disabling sets defaultTunnelId to null.
                lifecycleScope.launch {
                    val currentSettings = settingsRepository.getSettings()
                    val newSettings = if (isAutostart) {
                        currentSettings.copy(
                            autoConnectOnBoot = true,
                            defaultTunnelId = tunnelId
                        )
                    } else {
                        currentSettings.copy(
                            autoConnectOnBoot = false,
                            defaultTunnelId = null
                        )
                    }
                    Log.d(TAG, "Saving settings: autoConnectOnBoot=${newSettings.autoConnectOnBoot}, defaultTunnelId=${newSettings.defaultTunnelId}")
                    settingsRepository.updateSettings(newSettings)
                    
                    // Settings nochmal neu laden zur Überprüfung
                    val verifySettings = settingsRepository.getSettings()
                    Log.d(TAG, "Verified saved: autoConnectOnBoot=${verifySettings.autoConnectOnBoot}, defaultTunnelId=${verifySettings.defaultTunnelId}")
                    
                // Enabling acts like Connect: it starts the tunnel and closes the dialog.
                // Disabling keeps the dialog open and updates the row text instead.
                if (isAutostart) {
                    // Toast anzeigen
                    Toast.makeText(context, "Autostart aktiviert - Verbindung wird aufgebaut...", Toast.LENGTH_LONG).show()
                    
                    // Dialog schließen und Verbindung aufbauen (wie bei "Verbinden" Button)
                    (activity as? MainActivity)?.connectTunnel(tunnelId)
                    parentFragmentManager.popBackStack()
                } else {
                    // Toast anzeigen
                    Toast.makeText(context, "Autostart deaktiviert", Toast.LENGTH_SHORT).show()
                    
                    // Description aktualisieren ohne Dialog zu schließen
                    action.description = "Deaktiviert"
                    notifyActionChanged(findActionPositionById(ACTION_AUTOSTART))
                }
                }
            }
ACTION_DELETE -> {
                // Lösch-Bestätigungsdialog anzeigen
                add(parentFragmentManager, TunnelDeleteConfirmFragment.newInstance(tunnelId, tunnelName))
            }
            ACTION_CANCEL -> {
                // Closes the dialog without changing anything.
                parentFragmentManager.popBackStack()
            }
        }
    }
}
