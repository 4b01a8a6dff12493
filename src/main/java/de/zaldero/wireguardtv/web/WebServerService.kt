/*
 * Runs an Android foreground service that owns a ConfigWebServer, starts it with the port and
 * password from SettingsRepository, and keeps a notification showing its address. A volatile
 * static reference to the live instance lets other code query the running state and URL without
 * binding. Binding through LocalBinder hands out the instance, so callers can set the four
 * callbacks that the server's events are forwarded to. onCreate builds the channel and the server
 * before any start command uses them. Starts and restarts run on an IO coroutine scope that
 * onDestroy cancels.
 */
package de.zaldero.wireguardtv.web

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

import de.zaldero.wireguardtv.R
import de.zaldero.wireguardtv.data.SettingsRepository
import de.zaldero.wireguardtv.ui.MainActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground-Service für den Web-Upload-Server.
 * Läuft im Hintergrund und bietet einen HTTP-Server für Config-Uploads.
 *
 * Uses a Foreground-Service for persistence so the server survives
 * even when the app is in the background.
 */
class WebServerService : Service() {

    companion object {
        private const val TAG = "WebServerService"
        const val ACTION_START = "de.zaldero.wireguardtv.WEBSERVER_START"
        const val ACTION_STOP = "de.zaldero.wireguardtv.WEBSERVER_STOP"

        @Volatile
        private var current: WebServerService? = null

        /**
         * Prüft ob der WebServer aktuell läuft.
         */
        fun isRunning(): Boolean {
            // Copied into a local so a concurrent onDestroy cannot null it between the check and
            // the use.
            val service = current
            return service?.webServer?.isRunning() == true
        }

        /**
         * Gibt die Server-URL zurück oder null.
         */
        fun getServerUrl(): String? {
            val service = current ?: return null
            val server = service.webServer ?: return null
            if (!server.isRunning()) return null
            return "http://${server.deviceIpAddress}:${server.port}"
        }

        /**
         * Gibt die aktuelle Service-Instanz zurück.
         */
        fun getInstance(): WebServerService? = current
    }

    private val binder = LocalBinder()
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later restartServer
     * launches still run; IO suits the settings read and the server start.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var webServer: ConfigWebServer? = null

    // Callback für neue Configs
    var onConfigReceived: ((String, String) -> Unit)? = null
    /**
     * Receives (running, ip, port); stopServer reports false, null and 8080 whatever the
     * configured port is.
     */
    var onStatusChanged: ((Boolean, String?, Int) -> Unit)? = null
    var onConnectTunnel: ((String) -> Unit)? = null
    var onDisconnectTunnel: (() -> Unit)? = null

    inner class LocalBinder : Binder() {
        val service: WebServerService get() = this@WebServerService
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        // Registered first, so the companion queries see the instance as soon as it is created.
        current = this
        // Notification-Channel erstellen, bevor startForeground() aufgerufen wird
        createNotificationChannel()
        initWebServer()
        Log.i(TAG, "WebServerService created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand: action=${intent?.action}")
        when (intent?.action) {
            ACTION_START -> {
                // Android 8+ requires startForeground soon after the service is started, so a
                // placeholder notification with port 8080 is posted before the settings are read;
                // startServer then replaces it.
                startForeground(1338, createNotification(webServer?.deviceIpAddress ?: "?", 8080))
                serviceScope.launch {
                    startServer()
                }
            }
            ACTION_STOP -> {
                // stopSelf leads to onDestroy, which calls stopServer a second time.
                stopServer()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            else -> {
                // Kein Action = Service wurde neu gestartet (z.B. nach System-Kill)
                // Trotzdem Foreground starten um Android 8+ Anforderung zu erfüllen.
                startForeground(1338, createNotification(webServer?.deviceIpAddress ?: "?", 8080))
                serviceScope.launch {
                    startServer()
                }
            }
        }
        // START_STICKY has the system recreate the service after a kill with a null intent, which
        // takes the else branch.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared before teardown, so isRunning and getServerUrl report false and null while the
        // service shuts down.
        current = null
        stopServer()
        // Cancelling the scope also drops any start or restart coroutine still pending.
        serviceScope.cancel()
        Log.i(TAG, "WebServerService destroyed")
    }

    private fun initWebServer() {
        // Each forwarder reads the service's callback when the event fires, so callbacks set after
        // creation still take effect.
        webServer = ConfigWebServer(this).apply {
            onConfigReceived = { fileName, content ->
                this@WebServerService.onConfigReceived?.invoke(fileName, content)
            }
            onStatusChanged = { running, ip, port ->
                this@WebServerService.onStatusChanged?.invoke(running, ip, port)
                if (running) {
                    // Only a running state refreshes the notification; a stop event leaves it
                    // unchanged.
                    updateNotification(ip, port)
                }
            }
            onConnectTunnel = { tunnelId ->
                this@WebServerService.onConnectTunnel?.invoke(tunnelId)
            }
            onDisconnectTunnel = {
                this@WebServerService.onDisconnectTunnel?.invoke()
            }
            // A changed port or password takes effect only with a restart.
            onSettingsChanged = { restartServer() }
        }
    }

    private suspend fun startServer() {
        try {
            // Settings are read on every start, so a restart picks up a changed port or password.
            val settingsRepo = SettingsRepository.getInstance(this)
            val settings = settingsRepo.getSettings()

            // Applied before start(), so the server comes up with the current settings.
            webServer?.updateConfig(
                settings.webServerPort,
                settings.webServerPasswordEnabled,
                settings.webServerPassword
            )

            // Notification AKTUALISIEREN mit der echten IP und dem echten Port
            val ip = webServer?.deviceIpAddress ?: "?"
            // The notification is refreshed before start(), so it shows this address even if
            // start() then throws.
            updateNotification(ip, settings.webServerPort)

            webServer?.start()
            Log.i(TAG, "WebServer started on http://$ip:${settings.webServerPort}")
        } catch (e: Exception) {
            // Any exception is only logged; the service stays in the foreground.
            Log.e(TAG, "Failed to start WebServer: ${e.message}", e)
        }
    }

    private fun stopServer() {
        webServer?.stop()
        onStatusChanged?.invoke(false, null, 8080)
        Log.i(TAG, "WebServer stopped")
    }

    /**
     * Gibt zurück ob der Server läuft.
     */
    fun isServerRunning(): Boolean {
        return webServer?.isRunning() == true
    }

    /**
     * Gibt die aktuelle IP-Adresse zurück.
     */
    fun getServerIpAddress(): String? {
        return webServer?.deviceIpAddress
    }

    /**
     * Gibt den aktuellen Port zurück.
     */
    fun getServerPort(): Int {
        // Falls back to 8080 when no server exists.
        return webServer?.port ?: 8080
    }

    /**
     * Stop and start run in order inside one coroutine, off the caller's thread.
     */
    fun restartServer() {
        serviceScope.launch {
            stopServer()
            startServer()
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26 (O); on older versions the builder's
        // channel id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "webserver_channel",
                "WebServer",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Web-Upload Server Status"
                setShowBadge(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    private fun createNotification(ip: String?, port: Int): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct;
        // FLAG_UPDATE_CURRENT reuses an existing one with new extras.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val stopIntent = Intent(this, WebServerService::class.java).apply {
            action = ACTION_STOP
        }
        // Tapping the action delivers ACTION_STOP back to onStartCommand.
        val stopPendingIntent = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, "webserver_channel")
            .setContentTitle("Web-Upload Server")
            .setContentText("Aktiv auf http://$ip:$port")
            .setSmallIcon(R.drawable.ic_web)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .addAction(R.drawable.ic_disconnect, "Stoppen", stopPendingIntent)
            .build()
    }

    private fun updateNotification(ip: String?, port: Int) {
        val notification = createNotification(ip, port)
        val manager = getSystemService(NotificationManager::class.java)
        // Id 1338 matches startForeground, so this replaces the foreground notification instead of
        // adding a second one.
        manager.notify(1338, notification)
    }
}
