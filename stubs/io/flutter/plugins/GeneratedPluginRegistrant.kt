// Stand-in for the registrant that Flutter's tool generates from the app's plugin list.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    /** The app lists no plugins, so none is registered. */
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {}
}
