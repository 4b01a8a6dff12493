package de.zaldero.wireguardtv.ui

import de.zaldero.wireguardtv.util.IpGeoService

/**
 * Datenmodell für die Geolocation-Karte
 */
data class GeoInfoCardItem(
    val geoInfo: IpGeoService.IpInfo?
)
