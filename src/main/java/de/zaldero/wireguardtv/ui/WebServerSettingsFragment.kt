/*
 * Shows a TV guided-step screen for editing the web server's port, password protection, password
 * and boot autostart, and saves them into the shared settings. The four working fields start with
 * defaults, are overwritten from the arguments in onCreate, and are replaced once by stored values
 * on the first onStart, which also patches the matching actions. Click and edit callbacks keep the
 * fields and their action rows in step. Save checks the password rule, merges the fields into the
 * stored settings, restarts the server through the host activity if it is running, and leaves the
 * screen.
 */
package de.zaldero.wireguardtv.ui

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import androidx.lifecycle.lifecycleScope
import de.zaldero.wireguardtv.R
import de.zaldero.wireguardtv.data.SettingsRepository
import kotlinx.coroutines.launch

class WebServerSettingsFragment : GuidedStepSupportFragment() {

    /**
     * Assigned in onAttach, so it is ready before onCreate and onStart use it.
     */
    private lateinit var settingsRepository: SettingsRepository

    /**
     * The four fields below are the working copy of the form: onCreateActions builds the rows from
     * them, the callbacks update them, and saveSettings writes them.
     */
    private var currentPort: Int = 8080
    private var passwordEnabled: Boolean = false
    private var currentPassword: String = ""
    private var autoStart: Boolean = false
    /**
     * Stays true for the life of this instance, so a later stop and start of the same screen keeps
     * unsaved edits instead of reloading stored values.
     */
    private var settingsLoaded = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        settingsRepository = SettingsRepository.getInstance(context)
    }

    companion object {
        private const val ARG_PORT = "arg_port"
        private const val ARG_PASSWORD_ENABLED = "arg_password_enabled"
        private const val ARG_PASSWORD = "arg_password"
        private const val ARG_AUTOSTART = "arg_autostart"

        /**
         * Packs the values into the arguments bundle that onCreate reads back under the same keys.
         */
        fun newInstance(
            port: Int,
            passwordEnabled: Boolean,
            password: String,
            autoStart: Boolean
        ): WebServerSettingsFragment {
            return WebServerSettingsFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_PORT, port)
                    putBoolean(ARG_PASSWORD_ENABLED, passwordEnabled)
                    putString(ARG_PASSWORD, password)
                    putBoolean(ARG_AUTOSTART, autoStart)
                }
            }
        }

        /**
         * These ids route callbacks in the when blocks and find rows through findActionById, so
         * each must be unique.
         */
        private const val ACTION_PORT = 1L
        private const val ACTION_PASSWORD_ENABLED = 2L
        private const val ACTION_PASSWORD = 3L
        private const val ACTION_AUTOSTART = 4L
        private const val ACTION_SAVE = 10L
        private const val ACTION_CANCEL = 11L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key falls back to the same default as the field; the elvis turns a null stored
        // string into an empty password.
        arguments?.let {
            currentPort = it.getInt(ARG_PORT, 8080)
            passwordEnabled = it.getBoolean(ARG_PASSWORD_ENABLED, false)
            currentPassword = it.getString(ARG_PASSWORD, "") ?: ""
            autoStart = it.getBoolean(ARG_AUTOSTART, false)
        }
    }

    override fun onStart() {
        super.onStart()
        // Nur beim ersten Start laden, sonst überschreiben die gespeicherten Werte
        // ungespeicherte Eingaben
        if (settingsLoaded) return
        // Set before the coroutine launches, so a second onStart during the load cannot start
        // another one.
        settingsLoaded = true

        // Lade aktuelle Einstellungen beim Start des Fragments
        viewLifecycleOwner.lifecycleScope.launch {
            // Runs in the view lifecycle scope, so the load is cancelled if the view is destroyed
            // first.
            val settings = settingsRepository.getSettings()
            currentPort = settings.webServerPort
            passwordEnabled = settings.webServerPasswordEnabled
            currentPassword = settings.webServerPassword
            autoStart = settings.webServerAutoStart

            // Update UI mit geladenen Werten
            findActionById(ACTION_PORT)?.apply {
                description = currentPort.toString()
            }?.also { action ->
                notifyActionChanged(findActionPositionById(ACTION_PORT))
            }

            findActionById(ACTION_PASSWORD_ENABLED)?.apply {
                isChecked = passwordEnabled
                description = if (passwordEnabled) "Aktiviert" else "Deaktiviert"
            }?.also { action ->
                notifyActionChanged(findActionPositionById(ACTION_PASSWORD_ENABLED))
            }

            findActionById(ACTION_PASSWORD)?.apply {
                isEnabled = passwordEnabled
                description = if (passwordEnabled) {
                    // The mask has a fixed length no matter how long the password is, and an empty
                    // password shows a blank line.
                    if (currentPassword.isNotEmpty()) "••••••••" else ""
                } else {
                    "Deaktiviert"
                }
                // The real password goes into editDescription, so editing starts from the stored
                // value while description stays masked.
                editDescription = currentPassword
            }?.also { action ->
                notifyActionChanged(findActionPositionById(ACTION_PASSWORD))
            }

            findActionById(ACTION_AUTOSTART)?.apply {
                isChecked = autoStart
                description = if (autoStart) "Server startet beim Gerätestart" else "Deaktiviert"
            }?.also { action ->
                notifyActionChanged(findActionPositionById(ACTION_AUTOSTART))
            }
        }
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(
            "WebServer Konfiguration",
            "Port und Passwortschutz einstellen",
            "",
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_settings)
        )
    }

    /**
     * Row order here is the on-screen order. The port row takes digits only, and the password row
     * edits editDescription so that description can keep the mask.
     */
    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // Port Action
        actions.add(
            GuidedAction.Builder(requireContext())
                .id(ACTION_PORT)
                .title("Port")
                .description(currentPort.toString())
                .descriptionEditable(true)
                .descriptionEditInputType(InputType.TYPE_CLASS_NUMBER)
                .build()
        )

        // Passwortschutz Aktivieren
        actions.add(
            GuidedAction.Builder(requireContext())
                .id(ACTION_PASSWORD_ENABLED)
                .title("Passwortschutz")
                .description(if (passwordEnabled) "Aktiviert" else "Deaktiviert")
                .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                .checked(passwordEnabled)
                .build()
        )

        // Passwort
        actions.add(
            GuidedAction.Builder(requireContext())
                .id(ACTION_PASSWORD)
                .title("Passwort")
                .description(if (passwordEnabled) (if (currentPassword.isNotEmpty()) "••••••••" else "") else "Deaktiviert")
                .editDescription(currentPassword)
                .descriptionEditable(true)
                .descriptionEditInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .enabled(passwordEnabled)
                .build()
        )

        // Autostart beim Boot
        actions.add(
            GuidedAction.Builder(requireContext())
                .id(ACTION_AUTOSTART)
                .title("Autostart beim Boot")
                .description(if (autoStart) "Server startet beim Gerätestart" else "Deaktiviert")
                .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                .checked(autoStart)
                .build()
        )

        // Speichern Button
        actions.add(
            GuidedAction.Builder(requireContext())
                .id(ACTION_SAVE)
                .title("Speichern")
                .build()
        )

        // Abbrechen Button
        actions.add(
            GuidedAction.Builder(requireContext())
                .id(ACTION_CANCEL)
                .title("Abbrechen")
                .build()
        )
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        when (action.id) {
            ACTION_PASSWORD_ENABLED -> {
                // The checkbox has already flipped when this callback runs, so isChecked is the
                // new state.
                passwordEnabled = action.isChecked
                // Aktualisiere Passwort-Feld
                findActionById(ACTION_PASSWORD)?.apply {
                    // Turning protection off only disables the password row. currentPassword is
                    // kept, so turning it back on restores the old value.
                    isEnabled = passwordEnabled
                    description = if (passwordEnabled) {
                        if (currentPassword.isNotEmpty()) "••••••••" else ""
                    } else {
                        "Deaktiviert"
                    }
                }
                notifyActionChanged(findActionPositionById(ACTION_PASSWORD))
                // Update description
                action.description = if (passwordEnabled) "Aktiviert" else "Deaktiviert"
                notifyActionChanged(findActionPositionById(ACTION_PASSWORD_ENABLED))
            }
            ACTION_AUTOSTART -> {
                autoStart = action.isChecked
                // Update description
                action.description = if (autoStart) "Server startet beim Gerätestart" else "Deaktiviert"
                notifyActionChanged(findActionPositionById(ACTION_AUTOSTART))
            }
            ACTION_SAVE -> saveSettings()
            // Leaves without saving, so all edits in the fields are dropped.
            ACTION_CANCEL -> parentFragmentManager.popBackStack()
        }
    }

    override fun onGuidedActionEditedAndProceed(action: GuidedAction): Long {
        when (action.id) {
            ACTION_PORT -> {
                // Empty text, letters or a number too big for Int become 8080. The clamp then
                // maps, for example, "0" to 1 and "70000" to 65535, and the row shows the
                // corrected value.
                currentPort = action.description?.toString()?.toIntOrNull() ?: 8080
                currentPort = currentPort.coerceIn(1, 65535)
                action.description = currentPort.toString()
                notifyActionChanged(findActionPositionById(ACTION_PORT))
            }
            ACTION_PASSWORD -> {
                // An empty password is accepted here; saveSettings refuses it only while
                // protection is on.
                currentPassword = action.editDescription?.toString() ?: ""
                action.description = if (currentPassword.isNotEmpty()) "••••••••" else ""
                action.editDescription = currentPassword
                notifyActionChanged(findActionPositionById(ACTION_PASSWORD))
            }
        }
        // Keeps focus on the edited row instead of moving to another action.
        return GuidedAction.ACTION_ID_CURRENT
    }

    private fun saveSettings() {
        // Example: protection on and password "" stops here with a toast, and nothing is written.
        if (passwordEnabled && currentPassword.isEmpty()) {
            Toast.makeText(context, "Passwort ist erforderlich wenn aktiviert", Toast.LENGTH_SHORT).show()
            return
        }

        // Zugriff auf MainActivity um Server-Status zu prüfen
        val mainActivity = activity as? MainActivity

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Bestehende Einstellungen laden und nur die WebServer-Felder aktualisieren
                val currentSettings = settingsRepository.getSettings()
                // Starts from the freshly loaded settings and replaces only the four web server
                // fields, so other stored settings are passed on unchanged.
                val updatedSettings = currentSettings.copy(
                    webServerPort = currentPort,
                    webServerPasswordEnabled = passwordEnabled,
                    webServerPassword = currentPassword,
                    webServerAutoStart = autoStart
                )
                settingsRepository.updateSettings(updatedSettings)

                // Server neu starten wenn er läuft
                if (mainActivity?.isWebServerRunning() == true) {
                    // Stopping and then starting makes a running server pick up the new port and
                    // password.
                    mainActivity.stopWebServer()
                    mainActivity.startWebServer()
                    Toast.makeText(context, "Einstellungen gespeichert, Server neugestartet", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "Einstellungen gespeichert", Toast.LENGTH_SHORT).show()
                }
                // The screen closes only after a successful save; on an exception the message is
                // shown and the user stays on the form.
                parentFragmentManager.popBackStack()
            } catch (e: Exception) {
                Toast.makeText(context, "Fehler beim Speichern: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
