package client.pars.pars_app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.util.ReflectionHelpers

/**
 * The README's start: launches the app, sends the call named by -Dcall with -Dssid and -Dpassword,
 * plays the system for -Dnetworks (the networks in range) and prints what the call changed.
 * -Dapi runs the call as on that Android version; -Dconnected names the network the device is on
 * (for disconnect and disconnects, -Dssid by default).
 */
@RunWith(RobolectricTestRunner::class)
class ChannelExample {
    @Test
    fun run() {
        val call = System.getProperty("call", "getWifiStatus")
        val ssid = System.getProperty("ssid")
        val networks = System.getProperty("networks", "").split(",").filter { it.isNotEmpty() }
        val app = RuntimeEnvironment.getApplication()
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(wifi).setScanResults(networks.map { ShadowScanResult.newInstance(it, "", "[WPA2-PSK]", -50, 2412) })
        val connected = System.getProperty("connected") ?: ssid.takeIf { call.startsWith("disconnect") }
        connected?.let { connectTo(it) }

        val dart = DartSide()
        System.getProperty("api")?.let { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", it.toInt()) }
        dart.send(call, *listOf("ssid", "password").filter { System.getProperty(it) != null }.map { it to System.getProperty(it) }.toTypedArray())

        // The system's part: fresh scan results once a scan has started, and an answer to each network request.
        if (shadowOf(app).hasReceiverForIntent(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))) {
            app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true))
        }
        for ((callback, request) in networkRequests()) {
            val wanted = (request.networkSpecifier as? WifiNetworkSpecifier)?.ssidPatternMatcher?.path
            println("network request: $wanted")
            if (wanted in networks) callback.onAvailable(ShadowNetwork.newInstance(1)) else callback.onUnavailable()
        }
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks()

        println("reply: " + (dart.replies.firstOrNull() ?: "none came"))
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("activity started: ${it.component?.className ?: it.action}") }
        println("Wi-Fi on: ${wifi.isWifiEnabled}")
        println("bound to network: ${(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).boundNetworkForProcess}")
        wifi.configuredNetworks.forEach { println("configured: ${it.SSID} enabled=${shadowOf(wifi).isNetworkEnabled(it.networkId)}") }
        println("arraylist: ${dart.activity.arraylist}")
        shadowOf(dart.activity).lastRequestedPermission?.let { println("permissions requested: ${it.requestedPermissions.toList()}") }
    }
}
