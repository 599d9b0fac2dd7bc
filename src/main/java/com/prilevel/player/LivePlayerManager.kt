package com.prilevel.player

import android.content.Context
import android.net.Uri

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.PlayerView

/**
 * One shared player is moved between the preview and fullscreen views, so playback continues
 * across the switch.
 */
object LivePlayerManager {

    @Volatile
    var player: ExoPlayer? = null

    @Volatile
    var currentUrl: String? = null

    @Volatile
    var previewView: PlayerView? = null

    @Volatile
    var fullscreenView: PlayerView? = null

    @Volatile
    var isInFullscreen: Boolean = false

    /**
     * The player is reused only for the same url. Any other url releases the old player and
     * prepares a new one that starts playing immediately.
     */
    fun getOrCreatePlayer(context: Context, url: String): ExoPlayer {
        val app = context.applicationContext
        val existing = player
        if (existing != null && currentUrl == url) {
            return existing
        }

        existing?.release()

        // Short start thresholds favour fast channel switching: playback begins after 1.5 s
        // buffered, or 2 s after a stall. Up to 50 s may be buffered ahead.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                5_000,    // min buffer ms
                50_000,   // max buffer ms
                1_500,    // buffer for playback ms
                2_000     // buffer for playback after rebuffer ms
            )
            .build()

        val exo = ExoPlayer.Builder(app)
            .setLoadControl(loadControl)
            .build().apply {
                videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
                val item = MediaItem.fromUri(Uri.parse(url))
                setMediaItem(item)
                prepare()
                playWhenReady = true
            }

        player = exo
        currentUrl = url
        return exo
    }

    /**
     * Attach the given view as the preview surface. Switches the single ExoPlayer to this view.
     */
    fun attachPreview(view: PlayerView) {
        previewView = view
        val p = player ?: return
        // Already showing the player in preview mode: nothing to do
        if (view.player == p && !isInFullscreen) return

        // switchTargetView moves output from the old view to the new one without preparing the
        // stream again.
        val fullscreen = if (isInFullscreen) fullscreenView else null
        if (fullscreen != null && fullscreen != view) {
            PlayerView.switchTargetView(p, fullscreen, view)
            fullscreenView = null
        } else if (view.player != p) {
            view.player = p
        }
        isInFullscreen = false
    }

    /**
     * Attach the given view as the fullscreen surface, moving the player from the preview view.
     */
    fun attachFullscreen(view: PlayerView) {
        fullscreenView = view
        val p = player ?: return

        if (view.player == p && isInFullscreen) return

        // The preview is the current holder only while not in fullscreen.
        val currentView = if (!isInFullscreen) previewView else null
        if (currentView != null && currentView != view) {
            // Switch output from preview to fullscreen view without re-preparing
            PlayerView.switchTargetView(p, currentView, view)
        } else if (view.player != p) {
            view.player = p
        }
        isInFullscreen = true
    }

    /**
     * Swap rendering surface back to preview if present (does not stop playback).
     */
    fun restoreToPreview() {
        val p = player
        val preview = previewView
        val fullscreen = fullscreenView

        // Without all three there is nothing to swap back, but the fullscreen flag is still
        // cleared.
        if (p != null && preview != null && fullscreen != null) {
            if (preview.player != p) {
                PlayerView.switchTargetView(p, fullscreen, preview)
            }
            fullscreenView = null
        }
        isInFullscreen = false
    }

    /**
     * Release errors are swallowed so every field is reset regardless.
     */
    fun release() {
        try {
            player?.release()
        } catch (e: Exception) {
        }
        player = null
        currentUrl = null
        previewView = null
        fullscreenView = null
        isInFullscreen = false
    }
}
