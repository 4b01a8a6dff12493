/*
 * Persists AppSettings as one JSON string under a single key in a Preferences DataStore and
 * exposes it as a flow. Reads decode that string with Gson or fall back to defaults, and writes
 * replace it whole. A double-checked singleton built on the application context hands out the one
 * repository.
 */
package de.zaldero.wireguardtv.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The app's settings store; one instance per process, as DataStore requires.
 */
val Context.settingsStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class SettingsRepository private constructor(private val context: Context) {

    private val gson = Gson()

    val settingsFlow: Flow<AppSettings> = context.settingsStore.data.map { preferences ->
        val json = preferences[SETTINGS_KEY]
        // When nothing has been stored yet, the defaults from AppSettings() are emitted.
        if (json != null) {
            gson.fromJson(json, AppSettings::class.java)
        } else {
            AppSettings()
        }
    }

    // Takes the first emission as the current snapshot, suspending until DataStore has read its
    // file.
    suspend fun getSettings(): AppSettings = settingsFlow.first()

    // Overwrites every field, so callers pass a full copy such as settings.copy(killSwitch = true)
    // to keep the rest.
    suspend fun updateSettings(settings: AppSettings) {
        context.settingsStore.edit { preferences ->
            preferences[SETTINGS_KEY] = gson.toJson(settings)
        }
    }

    companion object {
        private val SETTINGS_KEY = stringPreferencesKey("app_settings")
        
        @Volatile
        private var instance: SettingsRepository? = null

        fun getInstance(context: Context): SettingsRepository {
            // The volatile read skips the lock once the instance exists, and the second check
            // inside stops two threads from each creating one.
            return instance ?: synchronized(this) {
                instance ?: SettingsRepository(context.applicationContext).also { instance = it }
            }
        }
    }
}
