/*
 * Hosts the .conf file browser after making sure stored files may be read. From Android 11 (API R)
 * on, no runtime permission is checked or requested and the browser opens at once. Below that,
 * READ_EXTERNAL_STORAGE is requested, and the result callback either opens the browser or shows a
 * toast and closes. Opening the browser always pre-scans the files and leaves one
 * FileBrowserFragment as the root step.
 */
package de.zaldero.wireguardtv.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment

/**
 * Activity für das Durchsuchen und Importieren von .conf Dateien
 */
class FileImportActivity : FragmentActivity() {
    
    companion object {
        /**
         * Matched in onRequestPermissionsResult to tell this request apart from others.
         */
        private const val REQUEST_STORAGE_PERMISSION = 100
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        if (hasStoragePermission()) {
            showFileBrowser()
        } else {
            requestStoragePermission()
        }
    }
    
    private fun hasStoragePermission(): Boolean {
        // Reports access as granted on API R and above without asking the system.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            true
        } else {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }
    
    private fun requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+: no runtime permission request, show the browser directly
            showFileBrowser()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                REQUEST_STORAGE_PERMISSION
            )
        }
    }
    
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        
        when (requestCode) {
            REQUEST_STORAGE_PERMISSION -> {
                // An empty result array, as from an interrupted request, is treated like a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showFileBrowser()
                } else {
                    Toast.makeText(this, "Speicher-Berechtigung erforderlich", Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }
    
    /**
     * Fragments already attached, such as those restored after the activity is recreated, are
     * removed with commitNow so the removal completes before the new root is added. The result is
     * a single browser, not a stacked one.
     */
    private fun showFileBrowser() {
        // Pre-scan files before showing fragment
        FileBrowserFragment.scanForConfFiles()
        
        supportFragmentManager.fragments.forEach { fragment ->
            supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        }
        GuidedStepSupportFragment.addAsRoot(this, FileBrowserFragment(), android.R.id.content)
    }
}
