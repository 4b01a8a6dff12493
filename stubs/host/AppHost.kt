// The host's part that Android does and Robolectric does not: it creates the app's services,
// hands their binders to bindService and delivers the intents that the app starts them with.
// The start (TvLauncher) and the tests run the app through it; the app's own code stays as it is.
package de.zaldero.wireguardtv.host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import java.time.Duration
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import de.zaldero.wireguardtv.R
import de.zaldero.wireguardtv.ui.MainActivity
import de.zaldero.wireguardtv.ui.MainFragment
import de.zaldero.wireguardtv.vpn.WireGuardTunnelService
import de.zaldero.wireguardtv.web.WebServerService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AppHost(val app: Application = RuntimeEnvironment.getApplication()) : AutoCloseable {

    val vpn = Robolectric.buildService(WireGuardTunnelService::class.java).create()
    val web = Robolectric.buildService(WebServerService::class.java).create()
    private var startId = 0

    init {
        for (service in listOf(vpn.get(), web.get())) {
            val component = ComponentName(app, service.javaClass)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent().setComponent(component), component, service.onBind(null)
            )
        }
    }

    /**
     * Hands each intent that a service was started with to that service, in order. Robolectric
     * lists bindService's intents there too; the app binds without an action and starts with one.
     */
    fun deliverStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.action == null) continue
            when (intent.component?.className) {
                WireGuardTunnelService::class.java.name -> vpn.withIntent(intent).startCommand(0, ++startId)
                WebServerService::class.java.name -> web.withIntent(intent).startCommand(0, ++startId)
            }
        }
    }

    /**
     * Runs the main looper and the services until [condition] holds; work on other threads
     * (DataStore, the web server) arrives in between. False when it did not hold in time.
     */
    fun runUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            deliverStartedServices()
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
            // The TV's clock goes on as real time does, so delays on the main thread end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /**
     * The main screen's rows, each with its cards' title and text as their presenters bind them.
     */
    fun mainScreen(activity: MainActivity): List<String> {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_container) as MainFragment
        val rows = fragment.adapter ?: return emptyList()
        return listOf("== ${fragment.title}") + (0 until rows.size()).flatMap { i ->
            val row = rows.get(i) as ListRow
            listOf("${row.headerItem.name}:") + (0 until row.adapter.size()).map { j ->
                val item = row.adapter.get(j)
                val presenter = row.adapter.getPresenter(item)
                val holder = presenter.onCreateViewHolder(FrameLayout(activity))
                presenter.onBindViewHolder(holder, item)
                val card = holder.view as ImageCardView
                "  [${card.titleText}] ${card.contentText}"
            }
        }
    }

    override fun close() {
        web.destroy()
        vpn.destroy()
    }
}
