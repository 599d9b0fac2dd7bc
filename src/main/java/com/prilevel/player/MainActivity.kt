/*
 * Connects Dart to native Android screens over two method channels and registers a platform view
 * factory for the preview player. The "native_player" channel turns each call into an Intent,
 * copying the call's arguments into extras. It then starts the matching activity without a
 * transition animation and answers the Dart call. The "native_preview_player_control" channel only
 * forwards stop and pause to LivePlayerManager. Both handlers are bound to this engine's binary
 * messenger inside configureFlutterEngine, after the superclass call.
 */
package com.prilevel.player

import android.content.Intent

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    /**
     * Calls are routed by these names, so they must match the channel names the Dart side opens
     * exactly.
     */
    private val channel = "native_player"
    private val previewChannel = "native_preview_player_control"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Dart widgets that ask for the view type "native_preview_player" get their views from
        // NativePreviewFactory, which is handed the engine's binary messenger.
        flutterEngine.platformViewsController.registry
            .registerViewFactory(
                "native_preview_player",
                NativePreviewFactory(flutterEngine.dartExecutor.binaryMessenger)
            )

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            channel
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "openPlayer" -> {
                    // A missing url ends the call with a NO_URL error and opens nothing, while a
                    // missing title falls back to "Live".
                    val url = call.argument<String>("url")
                    val title = call.argument<String>("title") ?: "Live"
                    if (url != null) {
                        val i = Intent(this, NativePlayerActivity::class.java).apply {
                            putExtra("url", url)
                            putExtra("title", title)
                        }
                        startActivity(i)
                        // Must follow startActivity directly; the two zeros turn off the enter and
                        // exit animations for this switch.
                        overridePendingTransition(0, 0)
                        // Success only means the activity was asked to start, not that playback
                        // began.
                        result.success(true)
                    } else {
                        result.error("NO_URL", "url is null", null)
                    }
                }

                "openVodPlayer" -> {
                    val url    = call.argument<String>("url")
                    val title  = call.argument<String>("title") ?: "Video"
                    // The exit dialog texts may be null and are still put, so getStringExtra on
                    // the player side sees null whether Dart omitted them or not.
                    val exitTitle  = call.argument<String>("exit_title")
                    val exitMsg    = call.argument<String>("exit_message")
                    val exitCancel = call.argument<String>("exit_cancel")
                    val exitOk     = call.argument<String>("exit_ok")
                    val subsJson  = call.argument<String>("subtitles_json")
                    val fromEps   = call.argument<Boolean>("from_series") ?: false
                    val epsJson   = call.argument<String>("episodes_json")
                    // from_series and current_index default to false and 0 when Dart omits them,
                    // so the player always receives both.
                    val epIdx     = call.argument<Int>("current_index") ?: 0
                    if (url != null) {
                        val i = Intent(this, NativeVodPlayerActivity::class.java).apply {
                            putExtra("url", url)
                            putExtra("title", title)
                            putExtra("exit_title", exitTitle)
                            putExtra("exit_message", exitMsg)
                            putExtra("exit_cancel", exitCancel)
                            putExtra("exit_ok", exitOk)
                            // Null or empty JSON strings are left out entirely, so the player sees
                            // the extra as absent rather than empty.
                            if (!subsJson.isNullOrEmpty()) putExtra("subtitles_json", subsJson)
                            putExtra("from_series", fromEps)
                            if (!epsJson.isNullOrEmpty()) putExtra("episodes_json", epsJson)
                            putExtra("current_index", epIdx)
                        }
                        startActivity(i)
                        overridePendingTransition(0, 0)
                        result.success(true)
                    } else {
                        result.error("NO_URL", "url is null", null)
                    }
                }

                "openLiveScreen" -> {
                    // This call needs no argument: the name defaults to "Playlist". Unlike
                    // openMovies and openSeries, a throw from startActivity is not caught here.
                    val playlistName = call.argument<String>("playlistName") ?: "Playlist"
                    val i = Intent(this, LiveChannelsActivity::class.java).apply {
                        putExtra("playlistName", playlistName)
                    }
                    startActivity(i)
                    overridePendingTransition(0, 0)
                    result.success(true)
                }

                "openMovies" -> {
                    val playlistName = call.argument<String>("playlistName") ?: "Playlist"
                    try {
                        val i = Intent(this, MoviesActivity::class.java).apply {
                            putExtra("playlistName", playlistName)
                        }
                        startActivity(i)
                        overridePendingTransition(0, 0)
                        result.success(true)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        result.success(false)
                    }
                }

                "openSeries" -> {
                    val playlistName = call.argument<String>("playlistName") ?: "Playlist"
                    try {
                        val i = Intent(this, SeriesActivity::class.java).apply {
                            putExtra("playlistName", playlistName)
                        }
                        startActivity(i)
                        overridePendingTransition(0, 0)
                        result.success(true)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        result.success(false)
                    }
                }

                else -> result.notImplemented()
            }
        }

        // Native preview player control
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            previewChannel
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "stop" -> {
                    // Releasing is left to LivePlayerManager; both control calls reply with null.
                    LivePlayerManager.release()
                    result.success(null)
                }
                "pause" -> {
                    // When LivePlayerManager holds no player, the ?. skips the assignment and the
                    // call still succeeds; playWhenReady false pauses without releasing the
                    // player.
                    LivePlayerManager.player?.playWhenReady = false
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }
}
