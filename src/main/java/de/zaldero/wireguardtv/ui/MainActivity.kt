/*
 * Hosts the main screen fragment and links it to the tunnel service and the web server service.
 * onCreate binds both services and then checks the web server auto-start setting. When each
 * binding arrives, the activity either collects VPN status or installs web server callbacks, and
 * both paths look up the MainFragment in main_container to push state into it. Connect and
 * disconnect go out as action intents to the tunnel service, and a connect first passes through
 * the system VPN consent dialog. Remote menu and play/pause keys open settings or toggle the
 * tunnel, and onDestroy clears the callbacks and unbinds.
 */
package de.zaldero.wireguardtv.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Bundle
import android.os.IBinder
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import de.zaldero.wireguardtv.R
import de.zaldero.wireguardtv.data.SettingsRepository
import de.zaldero.wireguardtv.data.TunnelRepository
import de.zaldero.wireguardtv.vpn.WireGuardTunnelService
import de.zaldero.wireguardtv.web.WebServerService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Main Activity
 */
class MainActivity : FragmentActivity() {

    /**
     * Assigned in onCreate before any binding or coroutine can read them, so an earlier access
     * would throw.
     */
    private lateinit var repository: TunnelRepository
    private lateinit var settingsRepository: SettingsRepository
    
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected, so every use goes
     * through a safe call.
     */
    private var vpnService: WireGuardTunnelService? = null
    /**
     * Decides whether onDestroy calls unbindService, which throws IllegalArgumentException for a
     * connection that is not bound.
     */
    private var vpnBound = false
    
    private var webServerService: WebServerService? = null
    private var webServerBound = false
    
    /**
     * Holds the tunnel id while the consent dialog is open; a second request before the result
     * overwrites it, so only the latest id is connected.
     */
    private var pendingTunnelId: String? = null

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity reaches STARTED.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Calls connectTunnel again; with consent granted, VpnService.prepare now returns
            // null, so the call goes straight to the start intent.
            pendingTunnelId?.let { connectTunnel(it) }
        } else {
            Toast.makeText(this, "VPN-Berechtigung erforderlich", Toast.LENGTH_SHORT).show()
        }
        // Cleared on both outcomes so a later result cannot reuse a stale id.
        pendingTunnelId = null
    }

    private val vpnConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val binder = service as WireGuardTunnelService.LocalBinder
            vpnService = binder.getService()
            vpnBound = true
            // Collection can only start here, because it reads status from the bound service.
            observeVpnStatus()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            vpnService = null
            vpnBound = false
        }
    }

    private val webServerConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val binder = service as WebServerService.LocalBinder
            webServerService = binder.service
            webServerBound = true
            // Callbacks are installed on every new binding, so a rebound service again reports to
            // this activity.
            setupWebServerCallbacks()
            
            // Status an MainFragment weitergeben
            if (webServerService?.isServerRunning() == true) {
                // The fragment may have been created before the binding completed, so the current
                // state is pushed once here; the port falls back to 8080 when none is reported.
                val ip = webServerService?.getServerIpAddress()
                val port = webServerService?.getServerPort() ?: 8080
                val fragment = supportFragmentManager.findFragmentById(R.id.main_container) as? MainFragment
                fragment?.updateWebServerStatus(true, ip, port)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            webServerService = null
            webServerBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Initialize repositories
        repository = TunnelRepository.getInstance(this)
        settingsRepository = SettingsRepository.getInstance(this)

        // On recreation the fragment manager restores MainFragment itself, and replacing it again
        // would discard that restored instance.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_container, MainFragment())
                .commit()
        }

        // VPN Service binden
        bindVpnService()
        
        // Webserver Service binden
        bindWebServerService()
        
        // Auto-Start Webserver prüfen
        checkWebServerAutoStart()
    }
    
    private fun checkWebServerAutoStart() {
        lifecycleScope.launch {
            val settings = settingsRepository.getSettings()
            // The isRunning check avoids sending a second start intent to a server that is already
            // up.
            if (settings.webServerAutoStart && !WebServerService.isRunning()) {
                startWebServer()
            }
        }
    }
    
    private fun bindWebServerService() {
        val intent = Intent(this, WebServerService::class.java)
        bindService(intent, webServerConnection, Context.BIND_AUTO_CREATE)
    }
    
    private fun setupWebServerCallbacks() {
        webServerService?.apply {
            // runOnUiThread posts each callback body to the main thread, so the Toast and fragment
            // calls run there whichever thread the service uses.
            onConfigReceived = { filename, _ ->
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "Config '$filename' empfangen!", Toast.LENGTH_LONG).show()
                    // Aktualisiere die Tunnel-Liste
                    val fragment = supportFragmentManager.findFragmentById(R.id.main_container) as? MainFragment
                    fragment?.refreshTunnelList()
                }
            }
            
            onStatusChanged = { running, ip, port ->
                runOnUiThread {
                    val fragment = supportFragmentManager.findFragmentById(R.id.main_container) as? MainFragment
                    fragment?.updateWebServerStatus(running, ip, port)
                }
            }
            
            // Remote connect requests take the same consent path as local ones.
            onConnectTunnel = { tunnelId ->
                runOnUiThread {
                    connectTunnel(tunnelId)
                }
            }
            
            onDisconnectTunnel = {
                runOnUiThread {
                    disconnectTunnel()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The service outlives this activity, so its callbacks must not keep referring to it.
        webServerService?.apply {
            onConfigReceived = null
            onStatusChanged = null
            onConnectTunnel = null
            onDisconnectTunnel = null
        }
        if (vpnBound) {
            unbindService(vpnConnection)
            vpnBound = false
        }
        if (webServerBound) {
            unbindService(webServerConnection)
            webServerBound = false
        }
    }

    private fun bindVpnService() {
        val intent = Intent(this, WireGuardTunnelService::class.java)
        bindService(intent, vpnConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Verbindet mit einem Tunnel
     */
    fun connectTunnel(tunnelId: String) {
        // VPN Berechtigung prüfen
        val vpnIntent = VpnService.prepare(this)
        // prepare returns an intent while user consent is missing and null once it is granted.
        if (vpnIntent != null) {
            pendingTunnelId = tunnelId
            vpnPermissionLauncher.launch(vpnIntent)
            return
        }

        // Service starten
        val intent = Intent(this, WireGuardTunnelService::class.java).apply {
            // This action string and the "tunnel_id" extra are what the tunnel service must
            // recognise.
            action = "de.zaldero.wireguardtv.CONNECT"
            putExtra("tunnel_id", tunnelId)
        }
        startService(intent)
    }

    /**
     * Trennt die Verbindung
     */
    fun disconnectTunnel() {
        val intent = Intent(this, WireGuardTunnelService::class.java).apply {
            action = "de.zaldero.wireguardtv.DISCONNECT"
        }
        startService(intent)
    }
    
    /**
     * Startet/Stoppt den Webserver
     */
    fun toggleWebServer() {
        if (isWebServerRunning()) {
            stopWebServer()
        } else {
            startWebServer()
        }
    }
    
    fun startWebServer() {
        val intent = Intent(this, WebServerService::class.java).apply {
            action = "de.zaldero.wireguardtv.WEBSERVER_START"
        }
        // On API 26 and later, a service started this way must call startForeground shortly
        // afterwards.
        ContextCompat.startForegroundService(this, intent)
        
        lifecycleScope.launch {
            // Waits a fixed 500 ms rather than a readiness signal, then binds only if no service
            // reference has arrived yet.
            delay(500)
            // Service sollte jetzt gestartet sein
            if (webServerService == null) {
                bindWebServerService()
            }
        }
    }
    
    fun stopWebServer() {
        val intent = Intent(this, WebServerService::class.java).apply {
            action = "de.zaldero.wireguardtv.WEBSERVER_STOP"
        }
        startService(intent)
        // The Toast appears right away, without waiting for the service to confirm the stop.
        Toast.makeText(this, "Webserver gestoppt", Toast.LENGTH_SHORT).show()
    }
    
    fun isWebServerRunning(): Boolean = WebServerService.isRunning()
    
    fun getWebServerUrl(): String? = WebServerService.getServerUrl()

    private fun observeVpnStatus() {
        lifecycleScope.launch {
            // collectLatest cancels handling of an older status when a newer one arrives; nothing
            // is collected if the service is null, and collection ends with lifecycleScope.
            vpnService?.status?.collectLatest { status ->
                val fragment = supportFragmentManager.findFragmentById(R.id.main_container) as? MainFragment
                fragment?.updateTunnelStatus(status)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_MENU -> {
                openSettings()
                // Returning true consumes the key so the default handling does not run.
                true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                toggleActiveTunnel()
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    private fun toggleActiveTunnel() {
        lifecycleScope.launch {
            // An unbound service counts as disconnected, so play/pause then tries to connect.
            val isConnected = vpnService?.isConnected ?: false
            if (isConnected) {
                disconnectTunnel()
            } else {
                // With no stored active id and tunnels [A, B], A is connected; with an empty list
                // activeId is null and nothing happens.
                val activeId = repository.getActiveTunnelId()
                    ?: repository.getTunnels().firstOrNull()?.id
                
                activeId?.let { connectTunnel(it) }
            }
        }
    }

    private fun openSettings() {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }
}
