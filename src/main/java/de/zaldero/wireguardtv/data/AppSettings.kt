/*
 * Holds all user settings with their defaults; SettingsRepository stores the whole object as one
 * JSON string.
 */
package de.zaldero.wireguardtv.data

data class AppSettings(
    val autoConnectOnBoot: Boolean = false,
    val defaultTunnelId: String? = null,
    val killSwitch: Boolean = false,
    val excludedApps: List<String> = emptyList(),
    val webServerPort: Int = 8080,
    val webServerPasswordEnabled: Boolean = false,
    val webServerPassword: String = "",
    val webServerAutoStart: Boolean = false
)
