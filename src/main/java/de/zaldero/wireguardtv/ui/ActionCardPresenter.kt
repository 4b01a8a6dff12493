/*
 * Leanback presenter that renders ActionCardItem values as ImageCardViews. A card is created once
 * per view holder, filled on bind, and has its image cleared on unbind so a recycled card does not
 * keep the old drawable.
 */
package de.zaldero.wireguardtv.ui

import android.view.ViewGroup
import android.widget.ImageView

import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter

/**
 * Presenter für Leanback Action-Karten
 */
class ActionCardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = ImageCardView(parent.context).apply {
            // Lets the remote's D-pad focus and select the card.
            isFocusable = true
            isFocusableInTouchMode = true
            setMainImageDimensions(150, 150)
        }
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val cardView = viewHolder.view as ImageCardView
        // Items must be ActionCardItem; any other type fails this cast with ClassCastException.
        val actionItem = item as ActionCardItem
        
        cardView.titleText = actionItem.title
        cardView.contentText = actionItem.description
        cardView.mainImageView.setImageResource(actionItem.icon)
        cardView.setMainImageScaleType(ImageView.ScaleType.CENTER_INSIDE)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val cardView = viewHolder.view as ImageCardView
        cardView.mainImage = null
    }
}
