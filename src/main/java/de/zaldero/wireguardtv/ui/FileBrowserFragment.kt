/*
 * Scans a fixed set of external storage folders for WireGuard .conf files and offers them as a
 * guided-step list, where choosing one imports it as a tunnel. The scan result lives in a
 * companion-level list shared by every instance and by the hosting activity, and is replaced on
 * each scan. A scan must run before the guidance and actions are built, because each file action's
 * id is its index in that list and a click is resolved back through the same list. Refresh rescans
 * and swaps in a new fragment, cancel closes the activity, and a file pick reads, checks and
 * imports it in a coroutine.
 */
package de.zaldero.wireguardtv.ui

import android.os.Bundle
import android.os.Environment
import android.widget.Toast
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import androidx.lifecycle.lifecycleScope
import de.zaldero.wireguardtv.data.TunnelRepository
import java.io.File
import kotlinx.coroutines.launch

class FileBrowserFragment : GuidedStepSupportFragment() {
    
    /**
     * File actions use their list index as id, so these two ids are distinct from them while fewer
     * than 1000 files are listed.
     */
    companion object {
        private const val ACTION_REFRESH = 1000L
        private const val ACTION_CANCEL = 1001L
        
        // Shared state (persists across stage transitions)
        private var scannedFiles: List<File> = emptyList()
        
        /**
         * Lists only the top level of each existing candidate folder, keeping regular files whose
         * name ends in .conf in any letter case. Removing duplicates by absolute path drops a file
         * that is reached through two candidate paths. Sorting by lowercased name puts "home.conf"
         * before "VPN.CONF". The result is both stored and returned.
         */
        fun scanForConfFiles(): List<File> {
            val searchPaths = listOf(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                File(Environment.getExternalStorageDirectory(), "WireGuard"),
                File(Environment.getExternalStorageDirectory(), "wireguard"),
                File(Environment.getExternalStorageDirectory(), "Download"),
                Environment.getExternalStorageDirectory()
            )

            return searchPaths
                .filter { it.exists() && it.isDirectory }
                .flatMap { dir ->
                    dir.listFiles { file ->
                        file.isFile && file.name.endsWith(".conf", ignoreCase = true)
                    }?.toList() ?: emptyList()
                }
                .distinctBy { it.absolutePath }
                .sortedBy { it.name.lowercase() }
                .also { scannedFiles = it }
        }
    }
    
    /**
     * Reads the shared list on every access, so a rescan is seen without copying state into the
     * instance.
     */
    private val confFiles get() = scannedFiles
    
    /**
     * Runs before onCreateGuidance and onCreateActions, so both read a list scanned for this
     * instance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scan for conf files when created
        scanForConfFiles()
    }
    
    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        val files = confFiles
        // An empty scan turns the subtitle into instructions for pushing a file into the Download
        // folder.
        val subtitle = if (files.isEmpty()) {
            "Keine .conf Dateien gefunden.\n\n" +
            "Übertrage Dateien per ADB:\n" +
            "adb push meine-config.conf /sdcard/Download/"
        } else {
            "${files.size} Config-Datei(en) gefunden"
        }
        
        return GuidanceStylist.Guidance(
            "Config-Datei auswählen",
            subtitle,
            "WireGuard TV",
            null
        )
    }
    
    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        val files = confFiles
        
        // The action id is the file's position, which onGuidedActionClicked maps back to the file.
        files.forEachIndexed { index, file ->
            val sizeKB = file.length() / 1024
            val sizeStr = if (sizeKB > 0) "${sizeKB}KB" else "${file.length()}B"
            val location = file.parentFile?.name ?: "?"
            
            actions.add(
                GuidedAction.Builder(requireContext())
                    .id(index.toLong())
                    .title(file.nameWithoutExtension)
                    .description("$location/${file.name} ($sizeStr)")
                    .build()
            )
        }
        
        actions.add(
            GuidedAction.Builder(requireContext())
                .id(ACTION_REFRESH)
                .title("Aktualisieren")
                .description("Erneut nach Dateien suchen")
                .build()
        )
        
        actions.add(
            GuidedAction.Builder(requireContext())
                .id(ACTION_CANCEL)
                .title("Abbrechen")
                .build()
        )
    }
    
    override fun onGuidedActionClicked(action: GuidedAction) {
        val files = confFiles
        when (action.id) {
            // Replacing the fragment with a new instance rebuilds guidance and actions from the
            // fresh list, and that instance's onCreate scans once more.
            ACTION_REFRESH -> {
                scanForConfFiles()
                parentFragmentManager.beginTransaction()
                    .replace(android.R.id.content, FileBrowserFragment())
                    .commit()
            }
            ACTION_CANCEL -> {
                activity?.finish()
            }
            else -> {
                // The bounds check ignores an id with no file at that position in the current
                // list.
                val index = action.id.toInt()
                if (index in files.indices) {
                    importConfigFile(files[index])
                }
            }
        }
    }
    
    /**
     * Runs in lifecycleScope, so the work is cancelled with the fragment's lifecycle. A file
     * counts as valid when both section headers appear anywhere in its text; a file with
     * "[Interface]" but no "[Peer]" is rejected with a toast. On success the tunnel is named after
     * the file name without extension and the activity closes; any exception is shown as a toast
     * with its message.
     */
    private fun importConfigFile(file: File) {
        lifecycleScope.launch {
            try {
                val content = file.readText()
                val name = file.nameWithoutExtension
                
                if (content.contains("[Interface]") && content.contains("[Peer]")) {
                    val repository = TunnelRepository.getInstance(requireContext())
                    repository.importFromConf(content, name)
                    Toast.makeText(context, "Tunnel '$name' importiert!", Toast.LENGTH_LONG).show()
                    activity?.finish()
                } else {
                    Toast.makeText(context, "Ungültige WireGuard Config: [Interface] und [Peer] Sektionen erforderlich", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "Fehler beim Import: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
