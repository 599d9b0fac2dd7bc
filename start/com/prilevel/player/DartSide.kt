package com.prilevel.player

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Plays the Flutter (Dart) side, which is not in this repository: it writes the playlist files
 * and preferences the Dart side writes, and sends method calls on MainActivity's channels.
 */
object DartSide {

    /**
     * Writes a sample playlist ({base} standing for the IPTV server's address) as the Dart side
     * does: playlist_<safe>_live/_movies/_series.json.gz in app_flutter beside filesDir, and the
     * iptv_prefs "playlists" entry. Returns the playlist's name.
     */
    fun installPlaylist(ctx: Context, sample: File, base: String): String {
        val root = JSONObject(sample.readText().replace("{base}", base))
        val name = root.getString("name")
        val safe = name.trim().lowercase().replace(Regex("[^a-z0-9_\\-]"), "_")
        val dir = File(ctx.filesDir.parentFile, "app_flutter").apply { mkdirs() }
        for (kind in listOf("live", "movies", "series")) {
            val data = root.opt(kind) ?: continue
            GZIPOutputStream(FileOutputStream(File(dir, "playlist_${safe}_$kind.json.gz"))).use {
                it.write(data.toString().toByteArray())
            }
        }
        val entry = JSONObject().put("name", name).put("url", root.getString("url"))
        ctx.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).edit()
            .putString("playlists", JSONArray().put(entry).toString()).commit()
        return name
    }

    /** Sends a call as the Dart side does and returns its reply as text. */
    fun call(main: MainActivity, channel: String, method: String, args: Map<String, Any?>?): String {
        var reply = "no reply"
        main.flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "success: $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error: $errorCode ($errorMessage)" }
            override fun notImplemented() { reply = "not implemented" }
        })
        return reply
    }

    fun toMap(json: String?): Map<String, Any?>? =
        json?.let { JSONObject(it) }?.let { o -> o.keys().asSequence().associateWith { o.get(it) } }

    /** The first shown view whose text is exactly this. */
    fun findText(v: View, text: String): View? = when {
        !v.isShown -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
        else -> null
    }

    /** The texts a person sees, in view order. */
    fun visibleTexts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { visibleTexts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
