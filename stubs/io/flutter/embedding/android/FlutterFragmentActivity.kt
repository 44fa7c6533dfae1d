// Stand-in for Flutter's embedding: only what MainActivity calls. Not Flutter's code.
package io.flutter.embedding.android

import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import io.flutter.embedding.engine.FlutterEngine

/**
 * Creates the engine when the activity is created and hands it to [configureFlutterEngine].
 */
open class FlutterFragmentActivity : FragmentActivity() {
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
