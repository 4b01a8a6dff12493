/*
 * Base class for the Robolectric tests that run the whole app on a television configuration.
 * Before each test it starts a local geo-IP HTTP server and points IpGeoService.apiUrl at it,
 * resets the shadow GoBackend, builds an AppHost and clears both DataStores, so every test starts
 * with no tunnels and default settings; after each test it closes the host and the server. Helpers
 * drive the UI the way a remote does, write to the repositories through runBlocking, and wait on
 * conditions through host.runUntil. The HTTP helpers talk to the app's web server on 127.0.0.1.
 */
package de.zaldero.wireguardtv

import android.content.Intent
import androidx.datastore.preferences.core.edit
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidedAction
import androidx.leanback.widget.ListRow
import de.zaldero.wireguardtv.data.AppSettings
import de.zaldero.wireguardtv.data.SettingsRepository
import de.zaldero.wireguardtv.data.TunnelRepository
import de.zaldero.wireguardtv.data.settingsStore
import de.zaldero.wireguardtv.data.tunnelStore
import de.zaldero.wireguardtv.host.AppHost
import de.zaldero.wireguardtv.host.GeoIpServer
import de.zaldero.wireguardtv.host.ShadowGoBackend
import de.zaldero.wireguardtv.model.TunnelConfig
import de.zaldero.wireguardtv.model.TunnelState
import de.zaldero.wireguardtv.ui.MainActivity
import de.zaldero.wireguardtv.ui.MainFragment
import de.zaldero.wireguardtv.util.IpGeoService
import de.zaldero.wireguardtv.vpn.WireGuardTunnelService
import de.zaldero.wireguardtv.web.WebServerService
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Runs the app as the TV joins it: a fresh store, the geo-IP stand-in on 127.0.0.1 and the host
 * that creates the services and delivers their intents.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
abstract class AppTest {

    protected lateinit var host: AppHost
    private lateinit var geo: GeoIpServer
    protected val app get() = host.app
    protected val tunnels get() = TunnelRepository.getInstance(app)
    protected val settings get() = SettingsRepository.getInstance(app)

    @Before
    fun startHost() {
        geo = GeoIpServer()
        // Set before the host is built, so every lookup during the test goes to the local server.
        IpGeoService.apiUrl = geo.url
        ShadowGoBackend.reset()
        host = AppHost()
        // runBlocking waits for both edits, so the stores are empty before any test code runs.
        runBlocking {
            app.settingsStore.edit { it.clear() }
            app.tunnelStore.edit { it.clear() }
        }
    }

    @After
    fun stopHost() {
        host.close()
        geo.close()
    }

    /**
     * Uses the launcher intent of the package; setup() runs create, start and resume.
     */
    protected fun launchMain(): MainActivity = Robolectric.buildActivity(
        MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup().get()

    /** Clicks a card of the main screen, as the remote's OK button does. */
    protected fun clickCard(main: MainActivity, row: Int, index: Int) {
        val fragment = main.supportFragmentManager.findFragmentById(R.id.main_container) as MainFragment
        val listRow = fragment.adapter.get(row) as ListRow
        // Calls the fragment's click listener directly with null view holders, since the handler
        // here only needs the item and its row.
        fragment.onItemViewClickedListener.onItemClicked(null, listRow.adapter.get(index), null, listRow)
        host.runUntil { true }
    }

    protected fun <T : FragmentActivity> launch(intent: Intent, type: Class<T>): T =
        Robolectric.buildActivity(type, intent).setup().get()

    protected fun saveTunnel(name: String, conf: String = CONF): TunnelConfig =
        runBlocking { tunnels.importFromConf(conf, name) }

    protected fun updateSettings(change: (AppSettings) -> AppSettings) =
        runBlocking { settings.updateSettings(change(settings.getSettings())) }

    protected fun storedSettings() = runBlocking { settings.getSettings() }

    protected fun storedTunnels() = runBlocking { tunnels.getTunnels() }

    /**
     * Fails the test with "waited for <what>" when runUntil reports that the condition never held.
     */
    protected fun await(what: String, condition: () -> Boolean) =
        assertTrue("waited for $what", host.runUntil(condition = condition))

    /**
     * Reads the status of the service instance held by host.vpn.
     */
    protected fun awaitState(state: TunnelState) =
        await("tunnel $state") { host.vpn.get().status.value?.state == state }

    /** Starts WireGuardTunnelService with a connect, as the app's callers do. */
    protected fun connectThroughService(tunnelId: String) {
        // The extra key "tunnel_id" must equal WireGuardTunnelService.EXTRA_TUNNEL_ID;
        // startCommand(0, 1) passes flags 0 and start id 1.
        host.vpn.withIntent(
            Intent(app, WireGuardTunnelService::class.java)
                .setAction(WireGuardTunnelService.ACTION_CONNECT).putExtra("tunnel_id", tunnelId)
        ).startCommand(0, 1)
    }

    protected fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    protected fun step(activity: FragmentActivity): GuidedStepSupportFragment =
        GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.supportFragmentManager)

    protected fun GuidedStepSupportFragment.action(title: String): GuidedAction =
        actions.first { it.title == title }

    protected fun GuidedStepSupportFragment.click(title: String) {
        onGuidedActionClicked(action(title))
        this@AppTest.host.runUntil { true }
    }

    /** Types [text] into an editable action, as its edit field hands it on. */
    protected fun GuidedStepSupportFragment.type(title: String, text: String) {
        val action = action(title)
        // Sets both description and editDescription, then proceeds as if the user had confirmed
        // the edit field.
        action.description = text
        action.editDescription = text
        onGuidedActionEditedAndProceed(action)
    }

    /** Starts the web server through WebServerService on a free port. */
    protected fun startWebServer(): Int {
        // Port 0 makes the OS pick a free port; the socket is closed at once so the web server can
        // bind it.
        val port = ServerSocket(0).use { it.localPort }
        // Stored before the start, and the await below checks that the running server reports
        // exactly this port.
        updateSettings { it.copy(webServerPort = port) }
        host.web.withIntent(Intent(app, WebServerService::class.java).setAction(WebServerService.ACTION_START))
            .startCommand(0, 1)
        await("web server") { WebServerService.isRunning() && host.web.get().getServerPort() == port }
        return port
    }

    class Response(val status: Int, val location: String?, val cookie: String?, val body: String)

    protected fun http(
        port: Int,
        method: String,
        path: String,
        body: String? = null,
        contentType: String = "application/x-www-form-urlencoded",
        cookie: String? = null
    ): Response {
        val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        /**
         * Redirects are not followed, so a 3xx response keeps its Location header for the
         * assertions.
         */
        connection.instanceFollowRedirects = false
        cookie?.let { connection.setRequestProperty("Cookie", it) }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val status = connection.responseCode
        /**
         * HttpURLConnection throws on inputStream for codes of 400 and above, so errorStream is
         * read then; a null stream becomes an empty body.
         */
        val text = (if (status < 400) connection.inputStream else connection.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        return Response(status, connection.getHeaderField("Location"), connection.getHeaderField("Set-Cookie"), text)
    }

    protected fun multipart(vararg fields: Pair<String, String>): String =
        fields.joinToString("") { (name, value) ->
            "--$BOUNDARY\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n"
        } + "--$BOUNDARY--\r\n"

    companion object {
        const val BOUNDARY = "----wgtvboundary"
        /**
         * Content type to pass with a multipart body; its boundary must match the one written by
         * multipart.
         */
        const val MULTIPART = "multipart/form-data; boundary=$BOUNDARY"

        /**
         * One interface and one peer; saveTunnel imports it when no other text is given.
         */
        val CONF = """
            [Interface]
            PrivateKey = yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk=
            Address = 10.0.0.2/32
            DNS = 1.1.1.1

            [Peer]
            PublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=
            Endpoint = vpn.example.com:51820
            AllowedIPs = 0.0.0.0/0
        """.trimIndent()
    }
}
