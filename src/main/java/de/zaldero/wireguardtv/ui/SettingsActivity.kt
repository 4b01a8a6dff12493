package de.zaldero.wireguardtv.ui

import android.os.Bundle

import androidx.fragment.app.FragmentActivity

/**
 * Einstellungen-Activity, zeigt PrefsFragment.
 */
class SettingsActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the FragmentManager restores the fragment itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, PrefsFragment())
                .commit()
        }
    }
}
