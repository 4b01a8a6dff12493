package de.zaldero.wireguardtv.util

import android.util.Log
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Looks up the device's public IP and its location at a geo-IP web service.
 */
object IpGeoService {

    private const val TAG = "IpGeoService"

    /**
     * Address of the geo-IP service; it answers for the calling address.
     */
    @Volatile
    var apiUrl: String = "http://ip-api.com/json/"

    data class IpInfo(
        val ip: String,
        val countryCode: String,
        val countryName: String,
        val city: String?,
        val flag: String
    )

    /**
     * Null when the service cannot be reached or does not know the address.
     */
    suspend fun getPublicIpInfo(): IpInfo? = withContext(Dispatchers.IO) {
        try {
            val connection = URL(apiUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            val json = try {
                JsonParser.parseString(connection.inputStream.bufferedReader().readText()).asJsonObject
            } finally {
                connection.disconnect()
            }
            if (json.get("status")?.asString != "success") {
                Log.w(TAG, "Lookup failed: ${json.get("message")}")
                return@withContext null
            }
            val countryCode = json.get("countryCode").asString
            IpInfo(
                ip = json.get("query").asString,
                countryCode = countryCode,
                countryName = json.get("country").asString,
                city = json.get("city")?.takeUnless { it.isJsonNull }?.asString?.ifBlank { null },
                flag = flagOf(countryCode)
            )
        } catch (e: Exception) {
            Log.w(TAG, "Lookup failed: ${e.message}")
            null
        }
    }

    /**
     * Two regional indicator symbols, one per letter of the country code, make its flag emoji.
     */
    private fun flagOf(countryCode: String): String =
        countryCode.uppercase().filter { it in 'A'..'Z' }
            .map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }
            .joinToString("")
}
