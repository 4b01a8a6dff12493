/*
 * Hosts the tunnel editor as a guided-step flow in the activity's content view, using edit mode
 * when a tunnel_id extra is present and the add-method choice otherwise.
 */
package de.zaldero.wireguardtv.ui

import android.os.Bundle

import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment

/**
 * Standalone Activity für den Tunnel-Editor.
 */
class TunnelEditorActivity : FragmentActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        val tunnelId = intent.getStringExtra("tunnel_id")
        
        // The root step is added only on first creation; after recreation the fragment manager
        // restores the existing one, and adding again would stack a second root.
        if (savedInstanceState == null) {
            if (tunnelId != null) {
                // Edit-Modus: Bestehenden Tunnel bearbeiten
                GuidedStepSupportFragment.addAsRoot(
                    this,
                    EditTunnelFragment.newInstance(tunnelId),
                    android.R.id.content
                )
            } else {
                // Add-Modus: Methode-Auswahl direkt als Root
                GuidedStepSupportFragment.addAsRoot(
                    this,
                    AddTunnelMethodFragment(),
                    android.R.id.content
                )
            }
        }
    }
}
