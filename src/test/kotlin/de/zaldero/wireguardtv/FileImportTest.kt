/*
 * Checks file import from external storage: two .conf files and a .txt file are written to
 * Downloads and to a WireGuard folder, and FileImportActivity lists only the .conf files, by name
 * without extension, above its refresh and cancel actions. Picking the invalid file shows an error
 * toast, stores nothing and keeps the activity open; picking the valid one stores it under the
 * file name, confirms with a toast and finishes.
 */
package de.zaldero.wireguardtv

import android.content.Intent
import android.os.Environment
import de.zaldero.wireguardtv.ui.FileImportActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FileImportTest : AppTest() {

    @Test
    fun importsAConfFileAndRefusesAnInvalidOne() {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        File(downloads, "office.conf").writeText(CONF)
        // Same valid content, but the .txt extension keeps it out of the list.
        File(downloads, "notes.txt").writeText(CONF)
        File(Environment.getExternalStorageDirectory(), "WireGuard").apply { mkdirs() }
            .resolve("broken.conf").writeText("[Interface]\nPrivateKey = abc\n")

        val activity = launch(Intent(app, FileImportActivity::class.java), FileImportActivity::class.java)
        val browser = step(activity)
        assertEquals(listOf("broken", "office", "Aktualisieren", "Abbrechen"), browser.actions.map { it.title })

        browser.click("broken")
        await("refusal") { lastToast()?.startsWith("Ungültige WireGuard Config") == true }
        assertTrue(storedTunnels().isEmpty())
        assertFalse(activity.isFinishing)

        browser.click("office")
        await("import") { storedTunnels().isNotEmpty() }
        assertEquals("office", storedTunnels().single().name)
        await("toast") { lastToast() == "Tunnel 'office' importiert!" }
        assertTrue(activity.isFinishing)
    }
}
