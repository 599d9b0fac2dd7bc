// Stand-in for the Flutter engine's FlutterActivity (no registry serves io.flutter): it creates an
// engine and hands it to configureFlutterEngine, as the real one does. It shows no Dart UI.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle

import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {

    /** The engine this screen created; the start plays the Dart side through it. */
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
