/*
 * Builds a Leanback browse screen with up to four rows: tunnels, actions, a public IP location
 * card and, only while a tunnel is connected, a status card. The repository's tunnelsFlow and
 * one-off getTunnels calls both feed updateRows, which rebuilds every row from the fields
 * currentStatus, webServerRunning, webServerIp, webServerPort and currentGeoInfo. The public
 * update methods set those fields and then either rebuild everything or replace the first card of
 * row 2 or row 3 in place. A geo polling loop in lifecycleScope runs every 30 seconds; it is
 * cancelled in onPause and restarted in onResume.
 */
package de.zaldero.wireguardtv.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.lifecycle.lifecycleScope
import de.zaldero.wireguardtv.R
import de.zaldero.wireguardtv.data.TunnelRepository
import de.zaldero.wireguardtv.model.TunnelConfig
import de.zaldero.wireguardtv.model.TunnelState
import de.zaldero.wireguardtv.model.TunnelStatus
import de.zaldero.wireguardtv.util.IpGeoService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Main fragment displaying the tunnel list and controls.
 */
class MainFragment : BrowseSupportFragment() {

    private lateinit var repository: TunnelRepository
    private lateinit var rowsAdapter: ArrayObjectAdapter
    /**
     * Replaced with a new adapter on every updateRows call.
     */
    private lateinit var tunnelRowAdapter: ArrayObjectAdapter
    
    /**
     * Last value given to updateTunnelStatus; it decides which tunnel card is marked connected and
     * whether the status row exists.
     */
    private var currentStatus: TunnelStatus? = null
    /**
     * These three fields mirror the last updateWebServerStatus call. updateRows reads them to pick
     * the web server card, and refreshWebServerStatus compares against them to detect a change.
     */
    private var webServerRunning = false
    private var webServerIp: String? = null
    private var webServerPort: Int = 8080
    private var geoRefreshJob: Job? = null
    /**
     * Kept so that a poll returning an equal result (by IpInfo's equals) leaves the row untouched.
     */
    private var currentGeoInfo: IpGeoService.IpInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set before onViewCreated, because loadData and observeTunnels use it right away.
        repository = TunnelRepository.getInstance(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // This must run first: it creates rowsAdapter, which updateRows clears, and reading the
        // lateinit field earlier would throw.
        setupUIElements()
        setupEventListeners()
        loadData()
        observeTunnels()
        
        // Start fetching geo info
        startGeoRefresh()
    }
    
    override fun onResume() {
        super.onResume()
        // Refresh web server status when returning to this fragment
        refreshWebServerStatus()
        
        // Restart geo refresh if paused
        if (geoRefreshJob == null || geoRefreshJob?.isActive != true) {
            // On first start the job launched in onViewCreated is still active, so no second loop
            // is started. After onPause it is cancelled but not nulled, and this check restarts
            // it.
            startGeoRefresh()
        }
    }
    
    override fun onPause() {
        super.onPause()
        // Stops polling while the fragment is paused.
        geoRefreshJob?.cancel()
    }
    
    private fun startGeoRefresh() {
        // Cancelling any previous job keeps a single polling loop running.
        geoRefreshJob?.cancel()
        geoRefreshJob = lifecycleScope.launch {
            while (isActive) {
                try {
                    val geoInfo = IpGeoService.getPublicIpInfo()
                    if (geoInfo != currentGeoInfo) {
                        currentGeoInfo = geoInfo
                        updateGeoInfoRow()
                    }
                } catch (e: Exception) {
                    // Ignore errors, will retry
                }
                // A failed fetch is swallowed, and the loop simply waits here before retrying.
                // Cancellation ends the loop at this suspension point.
                delay(30000) // Refresh every 30 seconds
            }
        }
    }
    
    private fun updateGeoInfoRow() {
        // Index 2 is the geo row in the fixed order built by updateRows. The size check skips the
        // update when rows have not been built yet.
        if (rowsAdapter.size() >= 3) {
            val row = rowsAdapter.get(2) as? ListRow
            val adapter = row?.adapter as? ArrayObjectAdapter
            // A missing or empty row is left alone. Otherwise the card is replaced in place
            // instead of rebuilding every row.
            if (adapter?.size() ?: 0 > 0) {
                adapter?.replace(0, GeoInfoCardItem(currentGeoInfo))
            }
        }
    }
    
    /**
     * Check current web server status and update UI.
     */
    private fun refreshWebServerStatus() {
        // Silently does nothing when the host is not a MainActivity.
        val mainActivity = activity as? MainActivity ?: return
        val isRunning = mainActivity.isWebServerRunning()
        
        if (isRunning) {
            val fullUrl = mainActivity.getWebServerUrl()
            
            // Parse URL of the form "http://<ip>:<port>"
            val match = Regex("http://([^:]+):(\\d+)").find(fullUrl ?: "")
            val ip = match?.groupValues?.getOrNull(1)
            val port = match?.groupValues?.getOrNull(2)?.toIntOrNull() ?: 8080
            
            // Only update if status changed
            if (webServerRunning != isRunning || webServerIp != ip || webServerPort != port) {
                updateWebServerStatus(isRunning, ip, port)
            }
        } else if (webServerRunning) {
            // Only resets the fields when they still say the server is running, which avoids a
            // needless rebuild.
            updateWebServerStatus(false, null, 8080)
        }
    }

    private fun setupUIElements() {
        title = "WireGuard VPN"
        headersState = BrowseSupportFragment.HEADERS_ENABLED
        isHeadersTransitionOnBackEnabled = true
        
        // Set brand colors
        brandColor = ContextCompat.getColor(requireContext(), R.color.brand_primary)
        searchAffordanceColor = ContextCompat.getColor(requireContext(), R.color.brand_accent)
        
        // Setup adapters
        rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        // Every row is added through rowsAdapter, so row indices follow the order used in
        // updateRows.
        adapter = rowsAdapter
    }

    private fun setupEventListeners() {
        // Clicks on geo and status cards match neither branch and are ignored.
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            when (item) {
                is TunnelCardItem -> handleTunnelClick(item)
                is ActionCardItem -> handleActionClick(item)
            }
        }
        
        onItemViewSelectedListener = OnItemViewSelectedListener { _, _, _, _ ->
        }
    }

    private fun loadData() {
        lifecycleScope.launch {
            val tunnels = repository.getTunnels()
            updateRows(tunnels)
        }
    }

    private fun observeTunnels() {
        lifecycleScope.launch {
            // This collection lasts as long as lifecycleScope and is not stopped by onPause. Each
            // emission rebuilds all rows.
            repository.tunnelsFlow.collectLatest { tunnels ->
                updateRows(tunnels)
            }
        }
    }

    private fun updateRows(tunnels: List<TunnelConfig>) {
        // Row order is fixed: 0 tunnels, 1 actions, 2 geo, 3 status. updateGeoInfoRow and
        // updateStatusCard depend on these indices.
        rowsAdapter.clear()

        // Tunnel row with TunnelCardPresenter
        tunnelRowAdapter = ArrayObjectAdapter(TunnelCardPresenter()).apply {
            tunnels.forEach { tunnel ->
                val isConnected = currentStatus?.tunnelId == tunnel.id && 
                    currentStatus?.state == TunnelState.CONNECTED
                add(TunnelCardItem(tunnel, isConnected, if (isConnected) currentStatus else null))
            }
            
            // Add empty state if no tunnels
            if (tunnels.isEmpty()) {
                // Clicking this placeholder opens the tunnel editor, as handled in
                // handleTunnelClick.
                add(TunnelCardItem.empty)
            }
        }
        
        val tunnelHeader = HeaderItem(0, "VPN Tunnel")
        rowsAdapter.add(ListRow(tunnelHeader, tunnelRowAdapter))

        // Actions row with web server status
        val actionsAdapter = ArrayObjectAdapter(ActionCardPresenter()).apply {
            add(ActionCardItem.AddTunnel)
            add(ActionCardItem.ImportFile)
            // Show correct web server item based on status
            if (webServerRunning && webServerIp != null) {
                add(ActionCardItem.WebServerRunning(webServerIp!!, webServerPort))
            } else {
                add(ActionCardItem.WebServerStart)
            }
            add(ActionCardItem.Settings)
        }
        
        val actionsHeader = HeaderItem(1, "Aktionen")
        rowsAdapter.add(ListRow(actionsHeader, actionsAdapter))
        
        // Geo info row
        val geoAdapter = ArrayObjectAdapter(GeoInfoCardPresenter()).apply {
            add(GeoInfoCardItem(currentGeoInfo))
        }
        val geoHeader = HeaderItem(2, "Standort")
        rowsAdapter.add(ListRow(geoHeader, geoAdapter))
        
        // Status row (if a tunnel is connected)
        val status = currentStatus
        // The fourth row exists only while connected, which is why updateStatusCard checks the row
        // count.
        if (status != null && status.state == TunnelState.CONNECTED) {
            val statusAdapter = ArrayObjectAdapter(StatusCardPresenter()).apply {
                add(StatusCardItem(status))
            }
            val statusHeader = HeaderItem(3, "VPN Status")
            rowsAdapter.add(ListRow(statusHeader, statusAdapter))
        }
    }

    private fun handleTunnelClick(item: TunnelCardItem) {
        // If it's the "empty" placeholder, open editor
        if (item == TunnelCardItem.empty) {
            startActivity(Intent(requireContext(), TunnelEditorActivity::class.java))
            return
        }
        
        // Show action dialog for existing tunnel
        val dialog = TunnelActionDialogFragment.newInstance(
            item.tunnel.id,
            item.tunnel.name,
            item.isConnected
        )
        TunnelActionDialogFragment.show(parentFragmentManager, dialog)
    }
    
    private fun handleActionClick(item: ActionCardItem) {
        // Unlike refreshWebServerStatus, this cast is unchecked, so the host must be a
        // MainActivity or the click throws.
        val mainActivity = requireActivity() as MainActivity
        
        when (item) {
            ActionCardItem.AddTunnel -> {
                startActivity(Intent(requireContext(), TunnelEditorActivity::class.java))
            }
            ActionCardItem.ImportFile -> {
                startActivity(Intent(requireContext(), FileImportActivity::class.java))
            }
            ActionCardItem.WebServerStart -> {
                val dialog = WebServerActionDialogFragment.newInstance(
                    isRunning = false,
                    serverIp = null
                )
                WebServerActionDialogFragment.show(parentFragmentManager, dialog)
            }
            is ActionCardItem.WebServerRunning -> {
                // Only the ip is passed to the dialog; the port stored in the item is not.
                val dialog = WebServerActionDialogFragment.newInstance(
                    isRunning = true,
                    serverIp = item.ip
                )
                WebServerActionDialogFragment.show(parentFragmentManager, dialog)
            }
            ActionCardItem.Settings -> {
                startActivity(Intent(requireContext(), SettingsActivity::class.java))
            }
        }
    }

    // Public method to update tunnel status
    fun updateTunnelStatus(status: TunnelStatus?) {
        // The old state is read before currentStatus is overwritten, so the two can be compared.
        val previousState = currentStatus?.state
        val newState = status?.state
        
        currentStatus = status
        
        // Only refresh UI if connection state changed
        if (previousState != newState) {
            // A state change needs a full rebuild to add or remove the status row and the
            // connected marking. For example, DISCONNECTED to CONNECTED rebuilds, while CONNECTED
            // to CONNECTED with new figures only replaces the status card. A null-to-null call
            // does nothing.
            lifecycleScope.launch {
                val tunnels = repository.getTunnels()
                updateRows(tunnels)
            }
        } else if (newState == TunnelState.CONNECTED) {
            // Update status card content only
            updateStatusCard()
        }
    }
    
    private fun updateStatusCard() {
        // Matches the position of the status row in updateRows. It only exists while connected,
        // hence the size check.
        val statusRowIndex = 3 // Status row is 4th row
        val status = currentStatus // Local val for smart cast
        
        if (rowsAdapter.size() >= statusRowIndex + 1 && status != null) {
            val statusRow = rowsAdapter.get(statusRowIndex) as? ListRow
            val statusAdapter = statusRow?.adapter as? ArrayObjectAdapter
            if ((statusAdapter?.size() ?: 0) > 0) {
                statusAdapter?.replace(0, StatusCardItem(status))
            }
        }
    }
    
    // Public method to update web server status
    fun updateWebServerStatus(running: Boolean, ip: String?, port: Int = 8080) {
        // Always triggers a full rebuild, even when the values are unchanged.
        // refreshWebServerStatus filters out unchanged calls before calling here.
        webServerRunning = running
        webServerIp = ip
        webServerPort = port
        
        // Full refresh to update the action row
        lifecycleScope.launch {
            val tunnels = repository.getTunnels()
            updateRows(tunnels)
        }
    }

    // Public method to refresh tunnel list
    fun refreshTunnelList() {
        // Performs the same one-off reload and rebuild as in onViewCreated.
        loadData()
    }
}
