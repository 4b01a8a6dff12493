// The start: runs the app under Robolectric, which plays the TV, from its launcher intent, and
// prints what the main screen shows. With -Dweb=true it also starts the web server the way the
// "Server starten" action does and keeps it serving on 127.0.0.1 until stopped (Ctrl+C).
//   mvn -q test -Dtest=TvLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dweb=true]
package de.zaldero.wireguardtv.host

import de.zaldero.wireguardtv.ui.MainActivity
import de.zaldero.wireguardtv.util.IpGeoService
import de.zaldero.wireguardtv.web.WebServerService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvLauncher {

    @Test
    fun start() {
        GeoIpServer().use { geo ->
            IpGeoService.apiUrl = geo.url
            // The user has allowed the VPN, as the system would remember after the first ask.
            ShadowVpnService.setPrepareResult(null)
            AppHost().use { host ->
                val launch = host.app.packageManager.getLaunchIntentForPackage(host.app.packageName)
                val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
                host.runUntil { host.mainScreen(activity).let { it.size > 1 && it.none { line -> "ermittelt" in line } } }
                host.mainScreen(activity).forEach(::println)
                if (System.getProperty("web") == "true") {
                    activity.startWebServer()
                    host.runUntil { WebServerService.isRunning() }
                    println("Web-Upload: http://127.0.0.1:${host.web.get().getServerPort()}/ (Ctrl+C stops)")
                    while (true) host.runUntil(1_000) { false }
                }
            }
        }
    }
}
