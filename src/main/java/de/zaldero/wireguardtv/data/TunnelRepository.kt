package de.zaldero.wireguardtv.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import de.zaldero.wireguardtv.model.TunnelConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The stored tunnels, one JSON entry per tunnel id.
 */
val Context.tunnelStore: DataStore<Preferences> by preferencesDataStore(name = "tunnels")

class TunnelRepository private constructor(private val context: Context) {

    /**
     * Emits again on each store change, oldest tunnel first.
     */
    val tunnelsFlow: Flow<List<TunnelConfig>> = context.tunnelStore.data.map { preferences ->
        preferences.asMap().values
            .map { TunnelConfig.fromJson(it as String) }
            .sortedBy { it.createdAt }
    }

    suspend fun getTunnels(): List<TunnelConfig> = tunnelsFlow.first()

    suspend fun getTunnel(id: String): TunnelConfig? = getTunnels().find { it.id == id }

    /**
     * Also replaces a stored tunnel with the same id.
     */
    suspend fun addTunnel(config: TunnelConfig) {
        context.tunnelStore.edit { preferences ->
            preferences[tunnelKey(config.id)] = config.toJson()
        }
    }

    suspend fun updateTunnel(config: TunnelConfig) = addTunnel(config)

    suspend fun deleteTunnel(id: String) {
        context.tunnelStore.edit { preferences ->
            preferences.remove(tunnelKey(id))
        }
    }

    /**
     * Parse faults are not caught here; they reach the caller as exceptions.
     */
    suspend fun importFromConf(content: String, name: String): TunnelConfig {
        val config = TunnelConfig.fromConfString(content, name)
        addTunnel(config)
        return config
    }

    suspend fun exportToConf(id: String): String? = getTunnel(id)?.toConfString()

    /**
     * The connected tunnel, marked by its isActive flag; null when none is connected.
     */
    suspend fun getActiveTunnelId(): String? = getTunnels().find { it.isActive }?.id

    /**
     * Marks [id] as the connected tunnel and every other one as not; null clears the mark.
     */
    suspend fun setActiveTunnelId(id: String?) {
        context.tunnelStore.edit { preferences ->
            preferences.asMap().values.map { TunnelConfig.fromJson(it as String) }.forEach { tunnel ->
                preferences[tunnelKey(tunnel.id)] = tunnel.copy(isActive = tunnel.id == id).toJson()
            }
        }
    }

    companion object {
        private fun tunnelKey(id: String) = stringPreferencesKey("tunnel_$id")

        @Volatile
        private var instance: TunnelRepository? = null

        fun getInstance(context: Context): TunnelRepository {
            return instance ?: synchronized(this) {
                instance ?: TunnelRepository(context.applicationContext).also { instance = it }
            }
        }
    }
}
