/*
 * Renders the geolocation entry as a focusable image card. When location data is present, the
 * title shows the flag and IP and the content shows the country, with the city appended when
 * known. A null geoInfo shows a waiting placeholder instead. Both states use the same location
 * icon, and unbinding clears the image from the recycled card.
 */
package de.zaldero.wireguardtv.ui

import android.view.ViewGroup
import android.widget.ImageView
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import de.zaldero.wireguardtv.R

/**
 * Presenter für die Geolocation-Karte
 */
class GeoInfoCardPresenter : Presenter() {
    
    /**
     * Both focus flags let the card be reached with a remote; the main image area is fixed at 600
     * by 450.
     */
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = ImageCardView(parent.context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            setMainImageDimensions(600, 450)
        }
        return ViewHolder(cardView)
    }
    
    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        // Both casts assume this presenter is only given GeoInfoCardItem objects.
        val cardView = viewHolder.view as ImageCardView
        val geoItem = item as GeoInfoCardItem
        val geoInfo = geoItem.geoInfo
        
        if (geoInfo != null) {
            // Titel: Flagge + IP
            cardView.titleText = "${geoInfo.flag} ${geoInfo.ip}"
            
            // Inhalt: Land (+ Stadt wenn verfügbar)
            val city = geoInfo.city
            // Country "Germany" with city "Berlin" shows "Germany, Berlin"; a null city shows
            // "Germany".
            cardView.contentText = if (city != null) {
                "${geoInfo.countryName}, $city"
            } else {
                geoInfo.countryName
            }
            
            // Standort-Icon
            cardView.mainImageView.setImageResource(
                R.drawable.ic_location
            )
        } else {
            cardView.titleText = "Standort wird ermittelt..."
            cardView.contentText = "Bitte warten"
            cardView.mainImageView.setImageResource(
                R.drawable.ic_location
            )
        }
        
        // Applied after either branch, so the icon keeps its aspect ratio inside the larger image
        // area.
        cardView.setMainImageScaleType(ImageView.ScaleType.CENTER_INSIDE)
    }
    
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val cardView = viewHolder.view as ImageCardView
        // Clearing the image lets the recycled view release its drawable until it is bound again.
        cardView.mainImage = null
    }
}
