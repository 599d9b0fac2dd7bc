package com.prilevel.player

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import iptvpanel.IptvPanelServer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: MainActivity under Robolectric with the Flutter stand-in, and the IPTV server
 * stand-in on 127.0.0.1 (port from -Diptv.port, else a free one). The Dart side installs
 * samples/playlist.json, then sends each call given on the command line (method, then its
 * arguments as a JSON object), prints the reply and what the screen the call started shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
open class StartRun {

    open val writesPng = false

    @Test
    fun run() {
        val server = IptvPanelServer(File("samples/server"), "demo", "secret", Integer.getInteger("iptv.port", 0))
        server.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            println("playlist: " + DartSide.installPlaylist(app, File("samples/playlist.json"), "http://127.0.0.1:${server.port}"))
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val steps = System.getProperty("start.steps").orEmpty().split('\u0001').filter { it.isNotEmpty() }
            var screen: Activity = main
            var i = 0
            while (i < steps.size) {
                val method = steps[i++]
                val args = steps.getOrNull(i)?.takeIf { it.startsWith("{") }?.also { i++ }
                screen = step(main, screen, method, DartSide.toMap(args))
            }
        } finally {
            server.stop()
        }
    }

    /** Returns the screen on top after the step. */
    private fun step(main: MainActivity, screen: Activity, method: String, args: Map<String, Any?>?): Activity {
        if (method == "click") {
            // What a person does next on the screen on top: clicks the view showing that text.
            var v: View? = DartSide.findText(screen.window.decorView, args?.get("text").toString())
            while (v != null && !v.isClickable) v = v.parent as? View
            println("click ${args?.get("text")} -> ${v?.performClick() ?: "no such text"}")
            settle()
            return bringUp(screen) ?: screen.also { show(it.javaClass.simpleName, it) }
        }
        if (method == "native_preview_player") {
            val view = main.flutterEngine.platformViewsController.registry.createView(main, method, 1, args)!!.getView()!!
            main.setContentView(view)
            settle()
            show("native_preview_player view", main)
            println("  shared player on: ${LivePlayerManager.currentUrl}")
            return screen
        }
        val channel = if (method == "stop" || method == "pause") "native_preview_player_control" else "native_player"
        println("$channel.$method $args -> ${DartSide.call(main, channel, method, args)}")
        if (channel != "native_player") {
            println("  shared player: ${LivePlayerManager.player?.let { "playWhenReady=${it.playWhenReady}" } ?: "released"}")
            return screen
        }
        return bringUp(main) ?: screen
    }

    /** Brings up the screen that `from` started, if any, and prints it. */
    private fun bringUp(from: Activity): Activity? {
        val started = shadowOf(from).nextStartedActivity ?: return null
        val name = started.component?.className ?: return null.also { println("  started outside the app: $started") }
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, started).setup().get()
        settle()
        show(screen.javaClass.simpleName, screen)
        return screen
    }

    /** Lets the screens' loading threads and the local server answer, then lays out. */
    private fun settle() {
        repeat(30) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun show(name: String, screen: Activity) {
        val root = screen.window.decorView
        println("== $name")
        DartSide.visibleTexts(root).forEach { println("  $it") }
        if (writesPng) {
            val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val out = File("target/start/$name.png").apply { parentFile.mkdirs() }
            FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  picture: $out")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("start.steps", args.joinToString("\u0001"))
            // Robolectric's native graphics, which draws the PNG, has a library for x86_64 only.
            val x86 = System.getProperty("os.arch") in setOf("amd64", "x86_64")
            val result = JUnitCore.runClasses(if (x86) StartRunWithPicture::class.java else StartRun::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRunWithPicture : StartRun() {
    override val writesPng = true
}
