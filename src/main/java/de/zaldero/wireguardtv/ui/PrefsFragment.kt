/*
 * Builds the TV settings screen in code once the stored settings have loaded, and writes the kill
 * switch choice back through the repository. The repository is obtained in onCreatePreferences,
 * then a coroutine reads the settings into currentSettings and only after that calls
 * setupPreferences. That method creates two categories, wires the switch to save changes, and
 * finally installs the finished screen.
 */
package de.zaldero.wireguardtv.ui

import android.os.Bundle

import androidx.leanback.preference.LeanbackPreferenceFragmentCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.SwitchPreferenceCompat

import de.zaldero.wireguardtv.data.AppSettings
import de.zaldero.wireguardtv.data.SettingsRepository

import kotlinx.coroutines.launch

class PrefsFragment : LeanbackPreferenceFragmentCompat() {

    private lateinit var settingsRepository: SettingsRepository
    /**
     * Default settings held until getSettings returns; the switch's initial state and each saved
     * copy are taken from this value.
     */
    private var currentSettings: AppSettings = AppSettings()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        settingsRepository = SettingsRepository.getInstance(context)

        // The screen is only built after the read completes, so no preferences are shown until
        // then.
        lifecycleScope.launch {
            currentSettings = settingsRepository.getSettings()
            setupPreferences()
        }
    }

    private fun setupPreferences() {
        val context = preferenceManager.context
        val screen = preferenceManager.createPreferenceScreen(context)

        // Kategorie: Verbindung
        val connectionCategory = PreferenceCategory(context).apply {
            title = "Verbindung"
        }
        screen.addPreference(connectionCategory)

        // Kill Switch
        val killSwitchPref = SwitchPreferenceCompat(context).apply {
            key = "kill_switch"
            title = "Kill Switch"
            summary = "Internet blockieren wenn VPN getrennt"
            isChecked = currentSettings.killSwitch
            // Returning true lets the switch flip at once while the save runs in its own
            // coroutine; copy keeps every other field of currentSettings unchanged.
            setOnPreferenceChangeListener { _, newValue ->
                lifecycleScope.launch {
                    settingsRepository.updateSettings(
                        currentSettings.copy(killSwitch = newValue as Boolean)
                    )
                }
                true
            }
        }
        connectionCategory.addPreference(killSwitchPref)

        // Kategorie: Info
        val infoCategory = PreferenceCategory(context).apply {
            title = "Info"
        }
        screen.addPreference(infoCategory)

        // Version
        val versionPref = Preference(context).apply {
            title = "Version"
            // If the package lookup throws, a fixed version string is shown instead.
            summary = try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (_: Exception) {
                "1.0.0"
            }
        }
        infoCategory.addPreference(versionPref)

        // Entwickelt von
        val authorPref = Preference(context).apply {
            title = "Entwickelt von"
            summary = "Beispielsoft - Musterfirma Netzwerke"
        }
        infoCategory.addPreference(authorPref)

        // Assigning the screen last shows the fully built tree in one step.
        preferenceScreen = screen
    }
}
