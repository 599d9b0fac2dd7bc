// Stand-in for Flutter's platform views (no registry serves io.flutter): a registry of factories
// by view type, from which the Dart side's AndroidView creates its native view.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View

import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View?
    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec?) {
    abstract fun create(context: Context?, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    private val factories = mutableMapOf<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null

    /** What the Flutter side does when Dart shows a view of this type; null for an unknown type. */
    fun createView(context: Context, viewTypeId: String, viewId: Int, args: Any?): PlatformView? =
        factories[viewTypeId]?.create(context, viewId, args)
}

class PlatformViewsController {
    val registry = PlatformViewRegistry()
}
