/*
 * Opens SettingsActivity and checks that its preference screen lists a connection category with
 * the kill switch and an info category with version and developer, then that turning the switch on
 * is written to the settings store.
 */
package de.zaldero.wireguardtv

import android.content.Intent
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import de.zaldero.wireguardtv.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SettingsTest : AppTest() {

    @Test
    fun killSwitchIsSavedBesideVersionAndAuthor() {
        val activity = launch(Intent(app, SettingsActivity::class.java), SettingsActivity::class.java)
        val prefs = activity.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        await("preferences") { prefs.findPreference<SwitchPreferenceCompat>("kill_switch") != null }

        val screen = prefs.preferenceScreen
        // Flattens each category into its title followed by "title: summary" lines for its
        // preferences.
        val shown = (0 until screen.preferenceCount).flatMap { i ->
            val category = screen.getPreference(i) as androidx.preference.PreferenceCategory
            listOf("${category.title}") + (0 until category.preferenceCount).map {
                category.getPreference(it).let { pref -> "${pref.title}: ${pref.summary}" }
            }
        }
        assertEquals(listOf(
            "Verbindung", "Kill Switch: Internet blockieren wenn VPN getrennt",
            "Info", "Version: 1.0.0", "Entwickelt von: Beispielsoft - Musterfirma Netzwerke"
        ), shown)

        val killSwitch = prefs.findPreference<SwitchPreferenceCompat>("kill_switch")!!
        // Off at first because startHost cleared the settings store.
        assertFalse(killSwitch.isChecked)
        killSwitch.performClick()
        // The save happens asynchronously, so the test waits for the stored value.
        await("kill switch saved") { storedSettings().killSwitch }
    }
}
