/*
 * Reacts to boot broadcasts by reading the saved settings once on a background coroutine. It then
 * optionally requests the web server service and the VPN tunnel service as foreground services.
 * goAsync keeps the broadcast pending until the finally block calls finish, so the work can
 * outlive onReceive. Each start request has its own catch, so a failed web server start does not
 * block the VPN connect attempt.
 */
package de.zaldero.wireguardtv.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import de.zaldero.wireguardtv.data.SettingsRepository
import de.zaldero.wireguardtv.data.TunnelRepository
import de.zaldero.wireguardtv.vpn.WireGuardTunnelService
import de.zaldero.wireguardtv.web.WebServerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Three boot actions are accepted: normal boot, the quick-boot action some devices send,
        // and locked boot, which fires before the user unlocks. Anything else returns before
        // goAsync, so no pending result is left open.
        if (action != Intent.ACTION_BOOT_COMPLETED && action != "android.intent.action.QUICKBOOT_POWERON" &&
            action != Intent.ACTION_LOCKED_BOOT_COMPLETED
        ) {
            return
        }

        Log.i(TAG, "Boot event received: $action")

        // Use pending result to do async work
        val pendingResult = goAsync()
        // The scope is not tied to any lifecycle. The pending result keeps the receiver alive, so
        // finish must run on every path, including exceptions.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val settingsRepo = SettingsRepository.getInstance(context)
                // first() suspends until the settings flow emits and takes only that one value, so
                // later changes are not seen here.
                val settings = settingsRepo.settingsFlow.first()

                Log.i(TAG, "Settings loaded: webServerAutoStart=${settings.webServerAutoStart}, autoConnectOnBoot=${settings.autoConnectOnBoot}")

                // Start WebServer if configured
                if (settings.webServerAutoStart) {
                    Log.i(TAG, "Starting WebServer (autostart enabled)")
                    try {
                        val webServerIntent = Intent(context, WebServerService::class.java).apply {
                            this.action = "de.zaldero.wireguardtv.WEBSERVER_START"
                        }
                        // Uses startForegroundService because Android restricts plain background
                        // service starts on newer versions.
                        ContextCompat.startForegroundService(context, webServerIntent)
                        Log.i(TAG, "WebServer service start requested")
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to start WebServer: ${e.message}", e)
                    }
                }

                // Auto-connect default tunnel if configured
                if (settings.autoConnectOnBoot) {
                    Log.i(TAG, "Auto-connecting VPN, defaultTunnelId=${settings.defaultTunnelId}")
                    val tunnelRepo = TunnelRepository.getInstance(context)
                    val defaultTunnelId = settings.defaultTunnelId
                    // Connecting needs a saved default id that still matches a stored tunnel;
                    // otherwise it only logs a warning.
                    if (defaultTunnelId != null) {
                        val tunnel = tunnelRepo.getTunnel(defaultTunnelId)
                        if (tunnel != null) {
                            Log.i(TAG, "Connecting tunnel: $defaultTunnelId (${tunnel.name})")
                            try {
                                val serviceIntent = Intent(context, WireGuardTunnelService::class.java).apply {
                                    this.action = "de.zaldero.wireguardtv.CONNECT"
                                    putExtra("tunnel_id", defaultTunnelId)
                                }
                                ContextCompat.startForegroundService(context, serviceIntent)
                                Log.i(TAG, "VPN service start requested")
                            } catch (e: Exception) {
                                Log.e(TAG, "Failed to start VPN service: ${e.message}", e)
                            }
                        } else {
                            Log.w(TAG, "Tunnel $defaultTunnelId not found in repository")
                        }
                    } else {
                        Log.w(TAG, "No default tunnel configured for autoconnect")
                    }
                } else {
                    Log.i(TAG, "VPN autoconnect disabled")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error in boot receiver: ${e.message}", e)
            } finally {
                pendingResult.finish()
                Log.i(TAG, "Boot receiver finished")
            }
        }
    }
}
