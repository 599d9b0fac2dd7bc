/*
 * Builds the Flutter platform view that shows a live preview: create reads url and title from the
 * creation map, and the view binds the shared LivePlayerManager player to its own PlayerView.
 * NativePlayerActivity later compares the manager's previewView and currentUrl to decide whether
 * leaving fullscreen hands the player back here or releases it.
 */
package com.prilevel.player

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.exoplayer2.ui.PlayerView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * The "native_preview_player" platform view: the Dart side creates it with a map of url and title,
 * and it plays that url through the shared LivePlayerManager player.
 */
class NativePreviewFactory(
    @Suppress("unused") private val messenger: BinaryMessenger
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        // Arguments that are not a map leave both url and title null, which gives an empty title
        // and no player.
        val params = args as? Map<*, *>
        return NativePreviewView(context!!, params?.get("url") as? String, params?.get("title") as? String)
    }
}

private class NativePreviewView(context: Context, url: String?, title: String?) : PlatformView {

    private val root: View = LayoutInflater.from(context).inflate(R.layout.view_native_preview, null)

    init {
        root.findViewById<TextView>(R.id.previewTitle).text = title.orEmpty()
        // A blank or missing url only sets the title; the shared player is created and attached to
        // the preview only for a real url.
        if (!url.isNullOrBlank()) {
            LivePlayerManager.getOrCreatePlayer(context, url)
            LivePlayerManager.attachPreview(root.findViewById<PlayerView>(R.id.previewPlayerView))
        }
    }

    override fun getView(): View = root

    override fun dispose() {}
}
