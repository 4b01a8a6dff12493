/*
 * Turns TunnelCardItem objects into Leanback ImageCardView cards. onCreateViewHolder builds one
 * focusable card with a 200 by 200 image area. onBindViewHolder fills in the title, subtitle, icon
 * and badge for each item, either as the add-tunnel placeholder or as a real tunnel.
 * onUnbindViewHolder drops the images before the view is reused for another item.
 */
package de.zaldero.wireguardtv.ui

import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter

import de.zaldero.wireguardtv.R

class TunnelCardPresenter : Presenter() {
    
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = ImageCardView(parent.context).apply {
            // Karten-Style für TV
            isFocusable = true
            isFocusableInTouchMode = true
            // Both the placeholder icon and the VPN state icons are drawn into this 200 by 200
            // pixel main image area.
            setMainImageDimensions(200, 200)
        }
        
        return ViewHolder(cardView)
    }
    
    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val cardView = viewHolder.view as ImageCardView
        val tunnelItem = item as TunnelCardItem
        
        // == calls equals, so whether an item is treated as the placeholder depends on how
        // TunnelCardItem defines equality against its shared empty instance.
        if (tunnelItem == TunnelCardItem.empty) {
            // Placeholder Karte
            cardView.apply {
                titleText = "Kein Tunnel konfiguriert"
                contentText = "Tippen zum Hinzufügen"
                setMainImageScaleType(ImageView.ScaleType.CENTER_INSIDE)
                mainImageView.setImageResource(R.drawable.ic_add)
            }
        } else {
            // Echter Tunnel
            cardView.apply {
                titleText = tunnelItem.tunnel.name
                // When the tunnel is not connected, the subtitle shows the endpoint of the first
                // peer. A tunnel with no peers, or a first peer with a null endpoint, falls back
                // to "Nicht verbunden".
                contentText = if (tunnelItem.isConnected) {
                    "Verbunden"
                } else {
                    tunnelItem.tunnel.peers.firstOrNull()?.endpoint ?: "Nicht verbunden"
                }
                
                // Verbindungs-Icon
                mainImageView.setImageResource(
                    if (tunnelItem.isConnected) R.drawable.ic_vpn_connected 
                    else R.drawable.ic_vpn_disconnected
                )
                
                // The badge is set only for connected tunnels, and assigning null removes any
                // badge left over from an earlier bind of this recycled card.
                badgeImage = if (tunnelItem.isConnected) {
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.badge_connected
                    )
                } else null
            }
        }
    }
    
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val cardView = viewHolder.view as ImageCardView
        // Clearing the image and badge releases their drawables while the card waits for reuse;
        // the next bind sets them again.
        cardView.mainImage = null
        cardView.badgeImage = null
    }
}
