/*
 * Offers start, stop, settings and cancel actions for the web upload server as a guided step. The
 * server state it shows comes from MainActivity: onCreate asks whether the server runs and reduces
 * the server URL to host and port for the guidance text. onCreateActions asks again to decide
 * between offering start or stop. Clicks call back into MainActivity and then pop this step,
 * except settings, which loads the stored settings in a coroutine and adds
 * WebServerSettingsFragment on top. onAttach sets the lateinit repository before any of this runs.
 */
package de.zaldero.wireguardtv.ui

import android.content.Context
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import androidx.lifecycle.lifecycleScope

import de.zaldero.wireguardtv.R
import de.zaldero.wireguardtv.data.SettingsRepository

import kotlinx.coroutines.launch

/**
 * GuidedStep-Fragment für Web-Upload Server Aktionen.
 * Zeigt Optionen für Starten, Stoppen und Konfiguration.
 */
class WebServerActionDialogFragment : GuidedStepSupportFragment() {
    
    companion object {
        private const val ARG_IS_RUNNING = "is_running"
        private const val ARG_SERVER_IP = "server_ip"
        
        private const val ACTION_START = 1L
        private const val ACTION_STOP = 2L
        private const val ACTION_SETTINGS = 3L
        private const val ACTION_CANCEL = 4L
        
        fun newInstance(isRunning: Boolean, serverIp: String?): WebServerActionDialogFragment {
            return WebServerActionDialogFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_IS_RUNNING, isRunning)
                    putString(ARG_SERVER_IP, serverIp)
                }
            }
        }
        
        /**
         * Adds the fragment as a new guided step on the given manager, above whatever is currently
         * showing.
         */
        fun show(fragmentManager: FragmentManager, fragment: WebServerActionDialogFragment) {
            GuidedStepSupportFragment.add(fragmentManager, fragment)
        }
    }
    
    /**
     * Both fields are filled in onCreate. With a host other than MainActivity, the server counts
     * as stopped and has no address.
     */
    private var isRunning = false
    private var serverIp: String? = null
    
    private lateinit var settingsRepository: SettingsRepository
    
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The repository is assigned here, before onCreate, so the settings click handler can rely
        // on it.
        settingsRepository = SettingsRepository.getInstance(context)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // WebServer State von MainActivity abfragen
        val mainActivity = activity as? MainActivity
        isRunning = mainActivity?.isWebServerRunning() ?: false
        // An address is looked up only while the server runs; otherwise serverIp stays null and
        // the guidance shows the stopped text.
        serverIp = if (isRunning && mainActivity != null) {
            mainActivity.getWebServerUrl()?.let { url ->
                // URL ist im Format "http://ip:port", wir nehmen nur "ip:port"
                val regex = Regex("http://([^:]+:\\d+)")
                regex.find(url)?.groupValues?.getOrNull(1)
            }
        } else {
            null
        }
    }
    
    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        val title = "Web-Upload Server"
        // If the server runs but no address could be extracted, this falls through to the stopped
        // text.
        val description = if (isRunning && serverIp != null) {
            "Server läuft auf http://$serverIp"
        } else {
            "Server ist gestoppt"
        }
        
        // The breadcrumb is left empty, and the icon comes from the ic_web drawable.
        return GuidanceStylist.Guidance(
            title,
            description,
            "",
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_web)
        )
    }
    
    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // Bei jedem Öffnen neu prüfen ob Server läuft
        val mainActivity = activity as? MainActivity
        // Only isRunning is read again here; serverIp keeps the value it got in onCreate.
        isRunning = mainActivity?.isWebServerRunning() ?: false
        
        // Exactly one of start and stop is offered, matching the current state, so ACTION_START
        // and ACTION_STOP never appear together.
        if (isRunning) {
            // Server läuft -> Stoppen-Option
            actions.add(
                GuidedAction.Builder(requireContext())
                    .id(ACTION_STOP)
                    .title("Server stoppen")
                    .description("Web-Upload beenden")
                    .build()
            )
        } else {
            // Server gestoppt -> Starten-Option
            actions.add(
                GuidedAction.Builder(requireContext())
                    .id(ACTION_START)
                    .title("Server starten")
                    .description("Web-Upload aktivieren")
                    .build()
            )
        }
        
        // Konfiguration (immer verfügbar)
        actions.add(
            GuidedAction.Builder(requireContext())
                .id(ACTION_SETTINGS)
                .title("Konfiguration")
                .description("Port und Passwort einstellen")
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
        val mainActivity = activity as? MainActivity
        
        when (action.id) {
            ACTION_START -> {
                // With a host other than MainActivity, nothing is started, but the step still
                // closes.
                mainActivity?.startWebServer()
                // Dialog schließen
                parentFragmentManager.popBackStack()
            }
            ACTION_STOP -> {
                mainActivity?.stopWebServer()
                // Dialog schließen
                parentFragmentManager.popBackStack()
            }
            ACTION_SETTINGS -> {
                // Zur Einstellungen-Seite mit Settings laden
                viewLifecycleOwner.lifecycleScope.launch {
                    val settings = settingsRepository.getSettings()
                    // This step is not popped, so it stays beneath the settings step, and backing
                    // out of settings returns here.
                    add(
                        parentFragmentManager,
                        WebServerSettingsFragment.newInstance(
                            settings.webServerPort,
                            settings.webServerPasswordEnabled,
                            settings.webServerPassword,
                            settings.webServerAutoStart
                        )
                    )
                }
            }
            ACTION_CANCEL -> {
                // Cancel closes the step without changing the server's state.
                parentFragmentManager.popBackStack()
            }
        }
    }
}
