/*
 * Tests MainActivity's channel handler end to end: DartSide launches the activity and sends calls,
 * then each test plays the system itself by firing the callbacks returned by networkRequests,
 * sending scan broadcasts and idling the main looper, before checking replies, started activities
 * and Wi-Fi state. Several tests change Build.VERSION.SDK_INT through asApi to reach the paths for
 * older Android versions, and restoreApi resets it after each test.
 */
package client.pars.pars_app

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.widget.TextView

import java.security.Permission
import java.time.Duration

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * A bare template: tests copy it with Intent(scanResults) before adding extras, so this shared
     * instance keeps no extras and can still be used to ask whether any receiver is registered.
     */
    private val scanResults = Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)

    /**
     * Writes the static field by reflection, so only code that reads SDK_INT afterwards sees the
     * new level; tests call it after DartSide() so the activity is still created at the default
     * level.
     */
    private fun asApi(level: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)

    /**
     * Null when the activity never asked for permissions, otherwise only the permissions of the
     * latest request, so a test sees just the most recent ask.
     */
    private fun requested(dart: DartSide) = shadowOf(dart.activity).lastRequestedPermission?.requestedPermissions?.toList()

    /**
     * Sets SDK_INT back to VANILLA_ICE_CREAM after every test, so a level set by asApi does not
     * stay for the next test.
     */
    @After
    fun restoreApi() = asApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)

    @Test
    fun launchedAppAnswersOnTheChannelAndOtherCallsAreNotImplemented() {
        val dart = DartSide()
        dart.send("getBatteryLevel")
        // An unknown method gets exactly one reply, the NOT_IMPLEMENTED marker that DartSide
        // stores when notImplemented is called.
        assertEquals(listOf(NOT_IMPLEMENTED), dart.replies)
    }

    @Test
    fun connectRequestsTheWifiAndReplies11OnceItIsAvailable() {
        val dart = DartSide()
        dart.send("getWifiStatus", "ssid" to "Home", "password" to "secret12")
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, shadowOf(app).nextStartedActivity.action)
        val (callback, request) = networkRequests().entries.single()
        val specifier = request.networkSpecifier as WifiNetworkSpecifier
        assertTrue(request.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
        assertEquals("\"Home\"", specifier.wifiConfiguration.SSID)
        assertEquals("\"secret12\"", specifier.wifiConfiguration.preSharedKey)
        // No reply is expected until the system reports the network as available.
        assertTrue(dart.replies.isEmpty())

        // The network becomes available, is lost, then becomes available again; the single 11
        // shows that one call gets one reply, not one per onAvailable. Each idle() runs the tasks
        // the callbacks posted to the main looper.
        val network = ShadowNetwork.newInstance(7)
        callback.onAvailable(network)
        idle()
        callback.onLost(network)
        callback.onAvailable(network)
        idle()
        assertEquals(listOf<Any>(11), dart.replies)
        assertEquals(network, (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).boundNetworkForProcess)
    }

    @Test
    fun failedConnectOpensMessageActivityShowingItsMessage() {
        val dart = DartSide()
        // Without an ssid no network request is made at all, and MessageActivity opens straight
        // away.
        dart.send("getWifiStatus", "password" to "secret12")
        assertTrue(networkRequests().isEmpty())
        assertEquals(MessageActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        dart.send("getWifiStatus", "ssid" to "Home", "password" to "secret12")
        networkRequests().keys.single().onUnavailable()
        idle()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MessageActivity::class.java.name, opened.component?.className)
        // Both failures reply 0: the missing ssid and the onUnavailable answer, one reply per
        // call.
        assertEquals(listOf<Any>(0, 0), dart.replies)

        // Builds MessageActivity from the very intent that was started, so its layout is checked
        // as the user would see it.
        val message = Robolectric.buildActivity(MessageActivity::class.java, opened).setup().get()
        assertEquals("The Wi-Fi connection failed or was lost.", message.findViewById<TextView>(R.id.message)?.text.toString())
    }

    @Test
    fun connectOnApi28ReplacesTheCurrentNetworkWithTheQuotedOne() {
        // Office is configured first, so the single configured network left afterwards shows that
        // Office was removed and Home was added in its place.
        connectTo("Office")
        val dart = DartSide()
        asApi(Build.VERSION_CODES.P)
        dart.send("getWifiStatus", "ssid" to "Home", "password" to "secret12")
        assertTrue(dart.replies.isEmpty())
        // The reply comes only from a delayed task, so idling for five seconds is needed; a plain
        // idle() would leave the replies empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(listOf<Any>(112), dart.replies)
        val config = wifi.configuredNetworks.single()
        assertEquals("\"Home\"", config.SSID)
        assertEquals("\"secret12\"", config.preSharedKey)
        assertTrue(shadowOf(wifi).isNetworkEnabled(config.networkId))
    }

    @Test
    fun connectOnApi28AndBelowToTheCurrentNetworkReplies11AndChangesNothing() {
        connectTo("Home")
        val dart = DartSide()
        // The same activity answers at P and then at O; each call replies 11, and the configured
        // list still holds only Home, so no duplicate entry is added.
        for (api in listOf(Build.VERSION_CODES.P, Build.VERSION_CODES.O)) {
            asApi(api)
            dart.send("getWifiStatus", "ssid" to "Home", "password" to "secret12")
        }
        assertEquals(listOf<Any>(11, 11), dart.replies)
        assertEquals(listOf("\"Home\""), wifi.configuredNetworks.map { it.SSID })
    }

    @Test
    fun scanWithoutLocationPermissionsRequestsThemAndStartsNoScan() {
        // Only the coarse permission is granted, so the first scan must ask for the fine one only;
        // Wi-Fi starts off to check that the call switches it back on.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        val dart = DartSide()
        wifi.isWifiEnabled = false
        dart.send("getWifiList")
        assertTrue(wifi.isWifiEnabled)
        assertEquals(listOf(ACCESS_FINE_LOCATION), requested(dart))
        shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION)
        dart.send("getWifiList")
        assertEquals(listOf(ACCESS_COARSE_LOCATION), requested(dart))
        // No receiver for scan results means no scan was started by either call.
        assertFalse(shadowOf(app).hasReceiverForIntent(scanResults))
    }

    @Test
    fun scanPutsFreshResultsInArraylistInReverseOrderAndSkipsStaleOnes() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // Three results, named Home, Office and Risotto, with no BSSID, capabilities, level or
        // frequency; only the names matter to the list.
        shadowOf(wifi).setScanResults(listOf("Home", "Office", "Risotto").map { ShadowScanResult.newInstance(it, "", "", 0, 0) })
        val dart = DartSide()
        dart.activity.arraylist.add("Old")
        dart.send("getWifiList")
        // With EXTRA_RESULTS_UPDATED false the list is cleared, dropping the seeded "Old", yet
        // nothing is added.
        app.sendBroadcast(Intent(scanResults).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, false))
        idle()
        assertEquals(emptyList<String>(), dart.activity.arraylist)

        app.sendBroadcast(Intent(scanResults).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true))
        idle()
        // Fresh results arrive reversed: Home, Office, Risotto becomes Risotto, Office, Home.
        assertEquals(listOf("Risotto", "Office", "Home"), dart.activity.arraylist)
        assertNull(requested(dart))
    }

    @Test
    fun disconnectRemovesTheCurrentNetwork() {
        connectTo("Home")
        val dart = DartSide()
        dart.send("disconnect")
        assertEquals(listOf<Any>(13), dart.replies)
        assertTrue(wifi.configuredNetworks.isEmpty())
    }

    @Test
    fun disconnectsSwitchesWifiOffAndDisablesTheCurrentNetwork() {
        val id = connectTo("Home")
        val dart = DartSide()
        dart.send("disconnects")
        assertEquals(listOf<Any>(13), dart.replies)
        assertFalse(wifi.isWifiEnabled)
        assertFalse(shadowOf(wifi).isNetworkEnabled(id))
    }

    @Test
    fun disconnectCallsReply1WhenTheSystemRefuses() {
        val dart = DartSide()
        // The shadow WifiManager then refuses, and both disconnect calls reply 1 instead of 13.
        shadowOf(wifi).setAccessWifiStatePermission(false)
        dart.send("disconnect")
        dart.send("disconnects")
        assertEquals(listOf<Any>(1, 1), dart.replies)
    }

    @Test
    fun permissionAnswerOnApi28ToastsAndClearsTheListOrAsksAgainUnlessTheUserSaidNever() {
        val dart = DartSide()
        asApi(Build.VERSION_CODES.P)
        // A denial while no rationale should be shown gives a toast and no new request.
        dart.activity.onRequestPermissionsResult(1, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PERMISSION_DENIED))
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast())
        assertNull(requested(dart))

        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        // Once a rationale should be shown, the same denial asks again, this time for the coarse
        // permission.
        dart.activity.onRequestPermissionsResult(1, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PERMISSION_DENIED))
        assertEquals(listOf(ACCESS_COARSE_LOCATION), requested(dart))

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        dart.activity.arraylist.add("Home")
        dart.activity.onRequestPermissionsResult(1, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PERMISSION_GRANTED))
        assertEquals("Permission Granted", ShadowToast.getTextOfLatestToast())
        assertTrue(dart.activity.arraylist.isEmpty())
    }

    @Test
    fun restartStartsTheLauncherActivityInANewClearedTaskThenEndsTheProcess() {
        val dart = DartSide()
        val security = System.getSecurityManager()
        // Turns System.exit into a SecurityException so the test JVM keeps running; the empty
        // checkPermission allows setting the manager and every other check. The finally block puts
        // the old manager back even if the assertion fails.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
            override fun checkPermission(perm: Permission) {}
        })
        try {
            assertThrows(SecurityException::class.java) { dart.activity.restart(dart.activity) }
        } finally {
            System.setSecurityManager(security)
        }
        val intent = shadowOf(app).nextStartedActivity
        val newClearedTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        // Masking the flags lets the intent carry other flags as long as both NEW_TASK and
        // CLEAR_TASK are set.
        assertEquals(newClearedTask, intent.flags and newClearedTask)
    }
}
