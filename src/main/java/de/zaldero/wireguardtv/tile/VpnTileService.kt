/*
 * Quick Settings tile that mirrors and toggles the WireGuard connection. When the tile starts
 * listening and after each click, updateTileState reads the shared WireGuardTunnelService.instance
 * and sets state, label and icon from its isConnected flag. A click while connected disconnects
 * directly. Otherwise it opens the app's launch activity and collapses the panel, because
 * connecting happens there.
 */
package de.zaldero.wireguardtv.tile

import android.content.Intent
import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import de.zaldero.wireguardtv.R
import de.zaldero.wireguardtv.vpn.WireGuardTunnelService

import kotlinx.coroutines.runBlocking

/**
 * Android Quick Settings TileService für VPN An/Aus
 */
class VpnTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        updateTileState()
    }

    override fun onClick() {
        super.onClick()
        
        val service = WireGuardTunnelService.instance
        if (service?.isConnected == true) {
            // Blocks until disconnect returns, so the tile refresh below reads the state after the
            // disconnect.
            runBlocking {
                service.disconnect()
            }
        } else {
            // App öffnen um VPN zu starten
            val intent = packageManager.getLaunchIntentForPackage(packageName)
            intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivityAndCollapse(intent)
        }
        
        updateTileState()
    }

    private fun updateTileState() {
        // There is no tile outside the listening window, so the refresh is skipped.
        val tile = qsTile ?: return
        val service = WireGuardTunnelService.instance
        val isConnected = service?.isConnected == true
        
        tile.state = if (isConnected) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = if (isConnected) "VPN An" else "VPN Aus"
        tile.icon = Icon.createWithResource(
            this,
            if (isConnected) R.drawable.ic_vpn_connected else R.drawable.ic_vpn_disconnected
        )
        
        tile.updateTile()
    }
}
