/*
 * Renders a StatusCardItem as a focusable ImageCardView for a Leanback row. The title shows the
 * flag and public IP only when both are present, otherwise a fixed label. The content line adds
 * the country name when known, then the received and sent byte totals.
 */
package de.zaldero.wireguardtv.ui

import android.view.ViewGroup

import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter

import de.zaldero.wireguardtv.R

/**
 * Presenter for the status card showing current connection info.
 */
class StatusCardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = ImageCardView(parent.context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            // Fixes the image area at 300 by 150.
            setMainImageDimensions(300, 150)
        }
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val cardView = viewHolder.view as ImageCardView
        val statusItem = item as StatusCardItem

        cardView.titleText = if (statusItem.status.publicIp != null && statusItem.status.countryFlag != null) {
            "${statusItem.status.countryFlag} ${statusItem.status.publicIp}"
        } else {
            "Verbindungsstatistik"
        }

        // With no country name and rxBytes 2_097_152, txBytes 512 this gives "↓ 2 MB | ↑ 512 B".
        cardView.contentText = buildString {
            if (statusItem.status.countryName != null) {
                append(statusItem.status.countryName)
                append(" | ")
            }
            append("↓ ${formatBytes(statusItem.status.rxBytes)}")
            append(" | ")
            append("↑ ${formatBytes(statusItem.status.txBytes)}")
        }

        cardView.mainImageView.setImageResource(R.drawable.ic_stats)
    }

    /**
     * Drops the image so a recycled card keeps no bitmap.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder.view as ImageCardView).mainImage = null
    }

    /**
     * Uses 1024-based steps with integer division, so values are truncated: 1_572_864 gives "1
     * MB". Negative counts fall into the first branch and print as bytes.
     */
    private fun formatBytes(bytes: Long): String {
        return when {
            bytes < 1_024L -> "$bytes B"
            bytes < 1_048_576L -> "${bytes / 1_024} KB"
            bytes < 1_073_741_824L -> "${bytes / 1_048_576} MB"
            else -> "${bytes / 1_073_741_824} GB"
        }
    }
}
