/*
 * Bridges a Flutter method channel to Android Wi-Fi control: configureFlutterEngine dispatches
 * each call by method name to connect, scan or disconnect code and answers with an integer code.
 * Connecting picks a path by API level: above API 28 a coroutine suspends in connectToWifiSuspend
 * until a ConnectivityManager network request calls back, while API 28 and below first compare the
 * current SSID in isConnectedTo and otherwise rewrite the saved WifiConfiguration in
 * connectToWifi. Scanning starts in checkWifiList, which must set the shared wifiManager field
 * before scanWifiNetworks registers wifiScanReceiver, because scanSuccess and scanFailure read
 * that field. Location permission answers come back through onRequestPermissionsResult under
 * request code 1.
 */
package client.pars.pars_app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.net.SocketException

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : FlutterFragmentActivity() {
    /**
     * Channel name for every call handled here; the Dart side must open a MethodChannel with
     * exactly this string or its calls never reach the handler.
     */
    private val CHANNEL = "flutter.native/channel"
    /**
     * Assigned only in checkWifiList; scanSuccess and scanFailure read it, so reading it before a
     * getWifiList call throws UninitializedPropertyAccessException.
     */
    lateinit var wifiManager: WifiManager
    /**
     * SSIDs gathered by scanSuccess. It is cleared before each scan and on a permission grant, and
     * no channel reply carries it.
     */
    var arraylist: ArrayList<String> = ArrayList()
    /**
     * Holds the last getWifiStatus arguments; the handler passes these values on as parameters,
     * which shadow this field and password inside the connect methods.
     */
    var ssid: String? = ""
    var password: String? = ""
    /**
     * Loop counter for scanSuccess, kept as a field; after a scan of 3 results it ends at -1, not
     * 0.
     */
    var size = 0
    /**
     * Never assigned. scanSuccess uses its own local results.
     */
    var results: List<ScanResult>? = null
    /**
     * Registers the generated plugins first, then installs one handler that answers every call
     * through result, with notImplemented for unknown method names.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                if (call.method.equals("getWifiStatus")) {
                    // Both arguments are nullable; a missing key gives null, which later formats
                    // as the text null in quoted SSIDs.
                    ssid = call.argument("ssid")
                    password = call.argument("password")
                    val context: Context = baseContext
                    // Above API 28 there is no already-connected shortcut; the suspend path always
                    // builds a network request.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        Log.i("---android > 9 ---", "")
                        lifecycleScope.launch {
                            // The launch is needed because callMethodChannel suspends until the
                            // network callback resumes it; result.success runs only after that.
                            result.success(callMethodChannel(context, ssid, password))
                        }
                    } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                        Log.i("---android == 9 ---", "")
                        // On API 28 and below a match with the current SSID answers 11 at once
                        // without touching the configuration.
                        if (isConnectedTo(ssid, context)) {
                            Log.i("--android == 9 --", "already connected")
                            result.success(11)
                        } else {
                            lifecycleScope.launch {
                                result.success(connectToWifi(context, ssid, password))
                            }
                        }
                    } else {
                        Log.i("--android <= 8 --", "")
                        if (isConnectedTo(ssid, context)) {
                            Log.i("--android <= 8 --", "already connected")
                            result.success(11)
                        } else {
                            lifecycleScope.launch {
                                result.success(connectToWifi(context, ssid, password))
                            }
                        }
                    }
                } else if (call.method.equals("getWifiList")) {
                    // Triggers a scan whose results arrive later through wifiScanReceiver; this
                    // branch never calls result.
                    checkWifiList()
                } else if (call.method.equals("disconnect")) {
                    try {
                        val wifiManager = baseContext.applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                        // Id of the network the device is on right now; removing it drops that
                        // saved configuration.
                        val id = wifiManager.connectionInfo.networkId
                        wifiManager.removeNetwork(id)
                        result.success(13)
                    } catch (e: Exception) {
                        // Any exception is reported as the success value 1, not through
                        // result.error, so the Dart side must check the code.
                        result.success(1)
                    }
                }
                else if (call.method.equals("disconnects")) {
                    try {
                        val wifiManager = baseContext.applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                        // Turns the radio off first, then disconnects and disables the current
                        // network id; the answer is 13 unless a call throws.
                        wifiManager.isWifiEnabled = false
                        wifiManager.disconnect()
                        wifiManager.disableNetwork(wifiManager.connectionInfo.networkId)
                        result.success(13)
                    } catch (e: Exception) {
                        result.success(1)
                    }
                }

                else {
                    result.notImplemented()
                }
            }
    }

    /**
     * Thin suspend wrapper; the integer it returns is whatever connectToWifiSuspend resumes with.
     */
    internal suspend fun callMethodChannel(context: Context, ssid: String?, password: String?): Int {
        return connectToWifiSuspend(context, ssid, password)
    }

    /**
     * Same wrapper shape for connectToWifiSuspend9.
     */
    private suspend fun callMethodChannel9(context: Context, ssid: String?, password: String?): Int {
        return connectToWifiSuspend9(context, ssid, password)
    }

    /**
     * Connect to wifi through a network request on API >= 26, through WifiConfiguration below
     */
    suspend fun connectToWifiSuspend(context: Context, ssid: String?, password: String?) = suspendCoroutine<Int> { continuation ->

        try {
            // Wi-Fi is switched on before any request so the network request has a radio to use.
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiManager.isWifiEnabled = true

            // show the internet connectivity settings panel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                // This brace-less if governs only the next statement; everything below runs
                // whatever the API level.
                startActivityForResult(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY), 0)
                // Reached from the channel only when SDK_INT is above P, so this check and every Q
                // check below pass on that path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val builder: WifiNetworkSpecifier.Builder? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        WifiNetworkSpecifier.Builder()
                    } else {
                        null
                    }
                    // A null ssid skips setSsid, leaving the specifier without an SSID; the same
                    // holds for a null password below.
                    ssid?.let {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            builder!!.setSsid(it)
                        }
                    }
                    password?.let {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            builder!!.setWpa2Passphrase(it)
                        }
                    }
                    var specifier: WifiNetworkSpecifier? = null
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        specifier = builder!!.build()
                    }
                    // The request asks for Wi-Fi transport, narrowed by the specifier to the one
                    // access point built above.
                    val networkRequestBuilder = NetworkRequest.Builder()
                    networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            networkRequestBuilder.setNetworkSpecifier(specifier)
                        }
                    }
                    val networkRequest = networkRequestBuilder.build()
                    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // The callback stays registered after the first answer, so onLost and later
                    // onAvailable calls still arrive; the answered flag keeps the continuation
                    // from being resumed twice, which would throw IllegalStateException.
                    connectivityManager.requestNetwork(networkRequest, object : NetworkCallback() {
                        // The call is answered once; onAvailable fires again when a lost network
                        // comes back.
                        var answered = false

                        override fun onAvailable(network: Network) {
                            super.onAvailable(network)
                            // Binding sends all sockets of this process over the requested network
                            // even when the system keeps another default network.
                            connectivityManager.bindProcessToNetwork(network)
                            // onLost and onUnavailable open MessageActivity; onUnavailable also
                            // answers 0.
                            if (!answered) continuation.resume(11)
                            answered = true
                        }

                        // A loss after a successful answer only opens MessageActivity; the Dart
                        // call was already completed with 11.
                        override fun onLost(network: Network) {
                            val intent = Intent()
                            intent.setClass(context.applicationContext, MessageActivity::class.java)
                            startActivity(intent)
                        }

                        override fun onUnavailable() {
                            val intent = Intent()
                            intent.setClass(context.applicationContext, MessageActivity::class.java)
                            startActivity(intent)
                            if (!answered) continuation.resume(0)
                            answered = true
                        }

                    })
                } else {
                    // Legacy branch for API below 26, which replaces the current network with a
                    // new WifiConfiguration.
                    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    if (!wifiManager.isWifiEnabled)
                        wifiManager.isWifiEnabled = true

                    val wifiConfig = WifiConfiguration()
                    // WifiConfiguration wants the SSID and key in double quotes: ssid Home becomes
                    // "Home", and a null ssid becomes "null".
                    wifiConfig.SSID = String.format("\"%s\"", ssid)
                    wifiConfig.preSharedKey = String.format("\"%s\"", password)
                    // Removes the network in use so the new configuration is the only one enabled,
                    // then saves before adding.
                    val id = wifiManager.connectionInfo.networkId
                    wifiManager.removeNetwork(id)
                    wifiManager.saveConfiguration()
                    // addNetwork gives -1 on failure; the code still enables and reconnects and
                    // resumes with 11 regardless.
                    val networkId = wifiManager.addNetwork(wifiConfig)
                    wifiManager.disconnect()
                    wifiManager.enableNetwork(networkId, true)
                    wifiManager.reconnect()

                    // Thread.sleep blocks the calling thread for 5 seconds before answering,
                    // unlike the delay used in connectToWifi.
                    Thread.sleep(5000)

                    continuation.resume(11)
                }
        } catch (e: SocketException) {
            // SocketException is caught before the general Exception; both paths log, open
            // MessageActivity and resume with 0.
            Log.i(".......SocketException on connectToWifiSuspend", e.message.toString())
            val intent = Intent()
            intent.setClass(context.applicationContext, MessageActivity::class.java)
            startActivity(intent)
            continuation.resume(0)
        } catch (e: Exception) {
            Log.i("............Exception on connectToWifiSuspend", e.message.toString())
            val intent = Intent()
            intent.setClass(context.applicationContext, MessageActivity::class.java)
            startActivity(intent)
            continuation.resume(0)
        }

    }

    /**
     * Relaunches the app's launcher activity in a fresh task and ends the process; the context
     * argument is not read.
     */
    fun restart(context: Context) {
        val ctx = applicationContext
        val packageManager = ctx.packageManager
        val intent = packageManager.getLaunchIntentForPackage(ctx.packageName)
        val componentName = intent?.component
        // makeRestartActivityTask clears the existing task so the relaunch starts from the root
        // activity.
        val mainIntent = Intent.makeRestartActivityTask(componentName)
        ctx.startActivity(mainIntent)
        // Exiting right after startActivity kills this process; the new task is started by the
        // system.
        Runtime.getRuntime().exit(0)
    }

    /**
     * Connect to wifi through a network request on API >= 26, through WifiConfiguration below
     */
    suspend fun connectToWifiSuspend9(context: Context, ssid: String?, password: String?) = suspendCoroutine<Int> { continuation ->
        val networkRequestBuilder = NetworkRequest.Builder()
        // Same flow as connectToWifiSuspend but with !! on ssid and password, so a null argument
        // throws NullPointerException into the catch below.
        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiManager.isWifiEnabled = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startActivityForResult(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY), 0)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val builder: WifiNetworkSpecifier.Builder? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    WifiNetworkSpecifier.Builder()
                } else {
                    null
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Here the Q check is explicit, so on API 26 to 28 the builder stays null and
                    // the request carries no specifier.
                    builder!!.setSsid(ssid!!)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    builder!!.setWpa2Passphrase(password!!)
                }
                var specifier: WifiNetworkSpecifier? = null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    specifier = builder!!.build()
                }
                val networkRequestBuilder = NetworkRequest.Builder()
                networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        networkRequestBuilder.setNetworkSpecifier(specifier)
                    }
                }
                val networkRequest = networkRequestBuilder.build()
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                connectivityManager.requestNetwork(networkRequest, object : NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        connectivityManager.bindProcessToNetwork(network)
                        // Resumes with 11 on each onAvailable; there is no answered flag in this
                        // callback.
                        continuation.resume(11)
                    }

                    override fun onLost(network: Network) {
                        val intent = Intent()
                        intent.setClass(context.applicationContext, MessageActivity::class.java)
                        startActivity(intent)
                    }

                    // Opens MessageActivity on an unavailable network without resuming the
                    // continuation.
                    override fun onUnavailable() {
                        val intent = Intent()
                        intent.setClass(context.applicationContext, MessageActivity::class.java)
                        startActivity(intent)
                    }
                })
            } else {
                // Legacy path for API below 26, identical in order to the one in
                // connectToWifiSuspend.
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                if (!wifiManager.isWifiEnabled) wifiManager.isWifiEnabled = true

                val wifiConfig = WifiConfiguration()
                wifiConfig.SSID = String.format("\"%s\"", ssid)
                wifiConfig.preSharedKey = String.format("\"%s\"", password)
                val id = wifiManager.connectionInfo.networkId
                wifiManager.removeNetwork(id)
                wifiManager.saveConfiguration()
                val networkId = wifiManager.addNetwork(wifiConfig)

                wifiManager.disconnect()
                wifiManager.enableNetwork(networkId, true)
                wifiManager.reconnect()

                Thread.sleep(5000)

                continuation.resume(11)

            }
        } catch (e: SocketException) {
            // These catch blocks log and open MessageActivity but do not resume the continuation.
            Log.i("SocketException on connectToWifiSuspend", e.message.toString())
            val intent = Intent()
            intent.setClass(context.applicationContext, MessageActivity::class.java)
            startActivity(intent)
        } catch (e: Exception) {
            Log.i("Exception on connectToWifiSuspend", e.message.toString())
            val intent = Intent()
            intent.setClass(context.applicationContext, MessageActivity::class.java)
            startActivity(intent)
        }
    }


    /**
     * Must run before any scan callback, because it is the only place that sets the wifiManager
     * field.
     */
    fun checkWifiList() {
        wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        if (!wifiManager.isWifiEnabled) {
                wifiManager.isWifiEnabled = true
        }
        // baseContext is the context used to register wifiScanReceiver.
        scanWifiNetworks(baseContext)


    }

    private fun scanWifiNetworks(context: Context) {
        // Scanning needs location permission; fine and coarse are checked and requested
        // separately, both with request code 1.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Both branches of the rationale check make the same request, so the rationale result
            // does not change the outcome.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    1
                )
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    1
                )
            }
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                    1
                )
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                    1
                )
            }
        }
        // Permission requests are asynchronous, so if either permission was just requested this
        // check fails and no scan starts on this call.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {

                // Clears old SSIDs so the next scan result replaces rather than appends to them.
                arraylist.clear()
                val filter = IntentFilter()
                filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                // A receiver is registered on every call that passes the permission check and is
                // not unregistered here.
                context.registerReceiver(wifiScanReceiver, filter)
                // startScan can return false, for example when scans are throttled; that case goes
                // straight to scanFailure.
                val success = wifiManager.startScan()
                if (!success) {
                    scanFailure()
                }

        }
    }
    /**
     * Receives scan-result broadcasts and routes them to scanSuccess or scanFailure, both of which
     * read the wifiManager field.
     */
    val wifiScanReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // EXTRA_RESULTS_UPDATED is false when the broadcast carries results from an earlier
            // scan, not this one.
            val success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
            if (success) {
                // Tries to add GPS to the allowed location providers before reading the results.
                turnGpsOn(context)
                scanSuccess()
            } else {
                // scan failure handling
                scanFailure()
            }
        }
    }

    /**
     * Appends the GPS provider to the secure setting of allowed providers.
     */
    private fun turnGpsOn(context: Context) {
        var provider = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.LOCATION_PROVIDERS_ALLOWED
        )
        // A stored value network becomes network,gps; if the setting is unset, getString gives
        // null and the text null,gps is written.
        provider = String.format("%s,%s", provider, LocationManager.GPS_PROVIDER)
        try {
            // Writing secure settings needs the WRITE_SECURE_SETTINGS permission; without it
            // putString throws SecurityException, which is only logged.
            Settings.Secure.putString(
                context.contentResolver,
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED,
                provider
            )
        } catch (e: Exception) {
            Log.i("----Exception : ", "" + e.toString())

        }
    }

    /**
     * Copies SSIDs from the latest scan into arraylist and logs when any contains a fixed
     * substring.
     */
    private fun scanSuccess() {
        val results = wifiManager.scanResults
        try {
            // Counts down from the last index: for 3 results, size-- > 0 tests 3, 2 and 1 and
            // reads indexes 2, 1 and 0, so SSIDs are added in reverse scan order.
            size = results.size
            while (size-- > 0) {

                results?.let {
                    Log.i("", "" + results.get(size)!!.SSID.toString())
                    arraylist.add(results.get(size)!!.SSID.toString())
                }


            }
            // The substring check only logs; it does not change arraylist or answer the channel.
            for (i in arraylist) {
                if (i.contains("Risotto")) {
                    Log.i("YESSSSS" + "" + 1111, "YES" + "1")
                }
            }

        } catch (e: Exception) {
            Log.i("WifScanner", "Exception: $e")

        }
    }

    /**
     * Logs whatever results the manager still holds; on failure these are from an earlier scan.
     */
    private fun scanFailure() {
        Log.i("-----------" + "" + 11, "11")
        val results: List<ScanResult> = wifiManager.scanResults
        Log.i("WifScannerrrr", "Exception: $results")
    }

    /**
     * Request the location permissions that are not granted yet
     */
    private fun requestPermissions() {
        // Same fine-then-coarse requests as scanWifiNetworks, both under request code 1, so their
        // answers land in the same branch of onRequestPermissionsResult.
        if (applicationContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    1
                )
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    1
                )
            }
        }
        if (applicationContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                    1
                )
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                    1
                )
            }
        }
    }

    /**
     * Permission results, handled here only for API 26 and 28
     */

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only API 26 and API 28 run this handling; API 27 and all other versions go to super.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            Log.i("-----------" + "" + "WifScanner", "Permision Android Version 8 and 9")
            when (requestCode) {
                1 -> {
                    // Only the first entry is checked, so a partial grant is tested again below
                    // against both permissions.
                    if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (applicationContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && applicationContext.checkSelfPermission(
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            Toast.makeText(this, "Permission Granted", Toast.LENGTH_SHORT).show()
                            // A grant clears the SSID list but does not start a scan; scanning
                            // happens only on the next getWifiList call.
                            arraylist.clear()

                            Log.i("-----------" + "" + "WifScanner", "scanWifiNetworks")
                        }
                    } else if (grantResults.isNotEmpty()) {
                        // Empty results are a request that Android cancelled because another was
                        // pending; asking again then would be cancelled too, without end.
                        Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show()
                        // A denial asks for the permissions again, unless the user chose not to be
                        // asked again: Android then denies at once, without end.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                            requestPermissions()
                        }
                    }
                    // Returns without calling super for request code 1 on these API levels.
                    return
                }
                else -> {
                }
            }

        }else{
            // The log text names API above 11, but this branch covers every version except 26 and
            // 28.
            Log.i("-----------" + "" + "WifScanner", "Permision Android Version > 11")
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Connect to wifi through WifiConfiguration, used up to API 28
     */
    suspend fun connectToWifi(context: Context, ssid: String?, password: String?): Int {
        // Used on API 28 and below; it answers 0 only when an exception is thrown and 112
        // otherwise.
        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (!wifiManager.isWifiEnabled) {
                wifiManager.isWifiEnabled = true
                Log.i("## WIFI is enabled", "")
            } else {
                Log.i("## WIFI is enabled", "")
            }
            // Builds a fresh configuration with quoted SSID and key, as in the legacy branches
            // above; the log masks the password.
            val conf = WifiConfiguration()
            Log.i("## networkSSID", String.format("\"%s\"", ssid))
            conf.SSID = String.format("\"%s\"", ssid)
            Log.i("## networkPass", "\"***\"")
            conf.preSharedKey = String.format("\"%s\"", password)
            // Removes the current network and saves before adding, so the new network is the only
            // one enabled by enableNetwork below.
            val id = wifiManager.connectionInfo.networkId
            wifiManager.removeNetwork(id)
            wifiManager.saveConfiguration()
            val networkId = wifiManager.addNetwork(conf)
            // Disconnect, enable with disableOthers true, then reconnect, in that order, to force
            // association with the new network.
            wifiManager.disconnect()
            wifiManager.enableNetwork(networkId, true)
            wifiManager.reconnect()
            // Waits 5 seconds for the association without blocking the main thread.
            delay(5000)
            // The connection check only selects a log line; it does not change the returned value.
            if (isConnectedTo(ssid, context)) {
                Log.i("--connected--", "")

            } else {
                Log.i("---not connected--", "")
            }
            // Returned whether or not isConnectedTo matched after the wait.
            return 112
        } catch (e: Exception) {
            Log.i("--Exp--in-connectToWifi", "" + e.toString())
            return 0
        }
    }

    /**
     * Check whether the device is connected to the given ssid
     */
    fun isConnectedTo(ssid: String?, context: Context): Boolean {
        // WifiInfo reports the SSID in double quotes, so the target is quoted the same way: Home
        // becomes "Home", and null becomes "null".
        val networkSSID = String.format("\"%s\"", ssid)
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        if (wifiInfo != null) {
            // Exact, case-sensitive match; when not connected, WifiInfo holds a placeholder SSID
            // that does not match.
            if (networkSSID == wifiInfo.ssid) {
                return true
            }
        }
        return false
    }
}
