// Stand-in for the Flutter engine (no registry serves io.flutter): only the parts that
// MainActivity reaches, the Dart executor's messenger and the platform views' registry.
package io.flutter.embedding.engine

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine(@Suppress("UNUSED_PARAMETER") context: Context) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
