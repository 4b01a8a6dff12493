/*
 * Fixed set of action cards. Each carries the title, description and drawable that
 * ActionCardPresenter writes onto a card.
 */
package de.zaldero.wireguardtv.ui

import androidx.annotation.DrawableRes

import de.zaldero.wireguardtv.R

// Aktions-Karten Item Klasse
sealed class ActionCardItem(
    val title: String,
    val description: String,
    @DrawableRes val icon: Int
) {
    object AddTunnel : ActionCardItem(
        "Tunnel hinzufügen",
        "Manuell konfigurieren",
        R.drawable.ic_add
    )
    
    object ImportFile : ActionCardItem(
        "Datei importieren",
        "Config von Speicher laden",
        R.drawable.ic_folder
    )
    
    object Settings : ActionCardItem(
        "Einstellungen",
        "",
        R.drawable.ic_settings
    )
    
    data class WebServerRunning(val ip: String, val port: Int = 8080) : ActionCardItem(
        "Web-Upload aktiv",
        "http://$ip:$port",
        R.drawable.ic_web
    )
    
    object WebServerStart : ActionCardItem(
        "Web-Upload",
        "Server starten/konfigurieren",
        R.drawable.ic_web
    )
}
