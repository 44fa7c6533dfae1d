package client.pars.pars_app

import android.content.Context
import android.net.ConnectivityManager.NetworkCallback
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers

const val NOT_IMPLEMENTED = "notImplemented"

/**
 * Plays the Dart side of the app: launches MainActivity from the package's launch intent, as
 * Android does, and sends it calls on the channel, keeping the replies.
 */
class DartSide : MethodChannel.Result {
    val activity: MainActivity
    val replies = ArrayList<Any?>()

    init {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    }

    fun send(method: String, vararg arguments: Pair<String, Any?>) {
        activity.flutterEngine.dartExecutor.binaryMessenger
            .send("flutter.native/channel", MethodCall(method, mapOf(*arguments)), this)
        idle()
    }

    override fun success(result: Any?) {
        replies.add(result)
    }

    override fun notImplemented() {
        replies.add(NOT_IMPLEMENTED)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The network requests made so far, by their callbacks: the system's side of job 2. */
fun networkRequests(): Map<NetworkCallback, NetworkRequest> =
    ReflectionHelpers.getStaticField<Map<NetworkCallback, Any>>(ShadowConnectivityManager::class.java, "networkCallbacks")
        .mapValues { ReflectionHelpers.getField<NetworkRequest>(it.value, "request") }

/** Puts the device on [ssid], a configured and enabled network, and returns its network id. */
fun connectTo(ssid: String): Int {
    val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
    val id = wifi.addNetwork(WifiConfiguration().apply { SSID = "\"$ssid\"" })
    wifi.enableNetwork(id, false)
    val info = ShadowWifiInfo.newInstance()
    shadowOf(info).setSSID(ssid)
    shadowOf(info).setNetworkId(id)
    shadowOf(wifi).setConnectionInfo(info)
    return id
}
