/*
 * Runs WireGuard tunnels as a foreground service driven by intents: ACTION_CONNECT puts the
 * service in the foreground and launches connect on its IO scope, and ACTION_DISCONNECT launches
 * disconnect. connect reads the stored tunnel from TunnelRepository, renders it to .conf text,
 * parses that with the WireGuard library's Config, takes down any earlier backend tunnel and
 * brings up a new one, then records it as active in the store. Progress is published through the
 * status StateFlow, first as CONNECTING, then CONNECTED, then enriched with geo-IP data and with
 * traffic counters from a polling job. The fields tunnel, statisticsJob and _status are shared by
 * connect, pollStatistics and disconnect, and the static instance is set between onCreate and
 * onDestroy.
 */
package de.zaldero.wireguardtv.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.BadConfigException
import com.wireguard.config.Config

import de.zaldero.wireguardtv.R
import de.zaldero.wireguardtv.data.TunnelRepository
import de.zaldero.wireguardtv.model.TunnelState
import de.zaldero.wireguardtv.model.TunnelStatus
import de.zaldero.wireguardtv.ui.MainActivity
import de.zaldero.wireguardtv.util.IpGeoService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Service für die WireGuard-Verbindung.
 * Bringt Tunnel über das GoBackend der WireGuard-Bibliothek hoch und runter.
 */
class WireGuardTunnelService : Service() {

    /**
     * Action strings and the extra key that callers put into the intents read by onStartCommand.
     */
    companion object {
        private const val TAG = "WireGuardTunnelService"
        const val ACTION_CONNECT = "de.zaldero.wireguardtv.CONNECT"
        const val ACTION_DISCONNECT = "de.zaldero.wireguardtv.DISCONNECT"
        const val EXTRA_TUNNEL_ID = "tunnel_id"

        /**
         * Die laufende Service-Instanz oder null.
         */
        @Volatile
        var instance: WireGuardTunnelService? = null
            /**
             * Only onCreate and onDestroy write it.
             */
            private set
    }

    /**
     * The backend knows tunnels by name only; this one stands for the stored tunnel it brings up.
     */
    private class BackendTunnel(private val name: String) : Tunnel {
        /**
         * Every connect uses the same name, "wgtv", so the backend sees a single tunnel identity.
         */
        override fun getName(): String = name
        override fun onStateChange(newState: Tunnel.State) {
            Log.i(TAG, "Tunnel $name: $newState")
        }
    }

    private val binder = LocalBinder()
    /**
     * With a SupervisorJob, a failing child such as the statistics poll does not cancel the scope,
     * so later connect and disconnect launches still run; IO because backend calls and the geo
     * lookup block.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Created on first use, inside connect, disconnect or the poll, not when the service is
     * constructed.
     */
    private val backend by lazy { GoBackend(applicationContext) }

    /**
     * The backend handle currently up, or null; pollStatistics compares against it by identity to
     * know when to stop.
     */
    private var tunnel: BackendTunnel? = null
    private var statisticsJob: Job? = null

    /**
     * Null until the first connect; afterwards it holds the tunnel id, the state and, when known,
     * geo and traffic fields.
     */
    private val _status = MutableStateFlow<TunnelStatus?>(null)
    val status: StateFlow<TunnelStatus?> = _status

    val isConnected: Boolean
        get() = _status.value?.state == TunnelState.CONNECTED

    inner class LocalBinder : Binder() {
        fun getService(): WireGuardTunnelService = this@WireGuardTunnelService
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        instance = this
        createNotificationChannel()
    }

    /**
     * A connect intent without a tunnel id still enters the foreground but launches nothing; a
     * null intent or an unknown action does nothing, and START_NOT_STICKY keeps the system from
     * restarting the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand: action=${intent?.action}")
        when (intent?.action) {
            ACTION_CONNECT -> {
                startForeground(1337, createNotification())
                val tunnelId = intent.getStringExtra(EXTRA_TUNNEL_ID)
                if (tunnelId != null) {
                    serviceScope.launch { connect(tunnelId) }
                }
            }
            ACTION_DISCONNECT -> serviceScope.launch { disconnect() }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
        serviceScope.cancel()
    }

    private suspend fun connect(tunnelId: String) {
        _status.value = TunnelStatus(tunnelId, TunnelState.CONNECTING)
        try {
            val repository = TunnelRepository.getInstance(this)
            val tunnelConfig = repository.getTunnel(tunnelId)
                ?: throw IllegalArgumentException("Tunnel nicht gefunden")
            // Going through the .conf text lets the library's parser check it; a
            // BadConfigException reaches the catch below, which reports section, location and
            // reason.
            val config = Config.parse(tunnelConfig.toConfString().byteInputStream())
            // Only one tunnel is up at a time.
            statisticsJob?.cancel()
            tunnel?.let { backend.setState(it, Tunnel.State.DOWN, null) }
            val newTunnel = BackendTunnel("wgtv")
            tunnel = newTunnel
            backend.setState(newTunnel, Tunnel.State.UP, config)
            // Set only after the backend accepted UP, so the stored isActive flag names a tunnel
            // that actually came up.
            repository.setActiveTunnelId(tunnelId)
            _status.value = TunnelStatus(tunnelId, TunnelState.CONNECTED)
            Log.i(TAG, "Connected: ${tunnelConfig.name}")

            // Looked up after the tunnel is up, so it reports the address seen through it;
            // getPublicIpInfo returns null on failure, which leaves the four geo fields null.
            val geoInfo = IpGeoService.getPublicIpInfo()
            _status.value = _status.value?.copy(
                publicIp = geoInfo?.ip,
                countryCode = geoInfo?.countryCode,
                countryName = geoInfo?.countryName,
                countryFlag = geoInfo?.flag
            )
            // The poll receives newTunnel, so it ends once a later connect or a disconnect
            // replaces or clears tunnel.
            statisticsJob = serviceScope.launch { pollStatistics(newTunnel) }
        } catch (e: Exception) {
            // For example, a missing tunnel gives "Tunnel nicht gefunden", and an exception
            // without a message gives its class name, such as "IllegalStateException".
            val message = if (e is BadConfigException) {
                "Ungültige Config: ${e.section.getName()} ${e.location.getName()} (${e.reason})"
            } else {
                e.message ?: e.javaClass.simpleName
            }
            Log.e(TAG, "Connect failed: $message", e)
            tunnel = null
            _status.value = TunnelStatus(tunnelId, TunnelState.ERROR, errorMessage = message)
        }
    }

    /**
     * Copies the backend's traffic counters into the status every two seconds while connected.
     */
    private suspend fun pollStatistics(current: BackendTunnel) {
        // Identity, not equality, so a replaced tunnel stops the old loop even though every tunnel
        // has the same name.
        while (serviceScope.isActive && tunnel === current) {
            val statistics = backend.getStatistics(current)
            // totalRx and totalTx are running totals over all peers, so each poll overwrites
            // rather than adds.
            _status.value = _status.value?.copy(rxBytes = statistics.totalRx(), txBytes = statistics.totalTx())
            delay(2000)
        }
    }

    /**
     * Public so bound clients can call it: it cancels the poll, takes the tunnel down (a backend
     * failure is only logged, so the state below is still cleared), clears the active mark in the
     * store, and removes the foreground notification.
     */
    suspend fun disconnect() {
        statisticsJob?.cancel()
        val tunnelId = _status.value?.tunnelId
        try {
            tunnel?.let { backend.setState(it, Tunnel.State.DOWN, null) }
        } catch (e: Exception) {
            Log.e(TAG, "Disconnect failed: ${e.message}", e)
        }
        tunnel = null
        TunnelRepository.getInstance(this).setActiveTunnelId(null)
        // Keeps the last tunnel id in the DISCONNECTED status; if no connect ever ran, status
        // stays null.
        _status.value = tunnelId?.let { TunnelStatus(it, TunnelState.DISCONNECTED) }
        stopForeground(STOP_FOREGROUND_REMOVE)
        Log.i(TAG, "Disconnected")
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android 8.0; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "vpn_channel",
                "VPN",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "VPN-Verbindungsstatus"
                setShowBadge(false)
            }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    private fun createNotification(): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
        // FLAG_UPDATE_CURRENT reuses an existing one with this intent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The channel id must match the one created in createNotificationChannel.
        return NotificationCompat.Builder(this, "vpn_channel")
            .setContentTitle("WireGuard VPN")
            .setContentText("Verbindung wird aufgebaut...")
            .setSmallIcon(R.drawable.ic_vpn_connected)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .build()
    }
}
