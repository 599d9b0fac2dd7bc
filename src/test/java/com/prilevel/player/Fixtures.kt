package com.prilevel.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import iptvpanel.IptvPanelServer
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the tests share: the IPTV server stand-in on the sample data, and the Dart side's files. */
object Fixtures {
    private val server by lazy { IptvPanelServer(File("samples/server"), "demo", "secret").also { it.start() } }
    val base: String get() = "http://127.0.0.1:${server.port}"
    val app get() = RuntimeEnvironment.getApplication()

    /** Installs samples/playlist.json as the Dart side does; returns its name, "Demo TV". */
    fun install(): String = DartSide.installPlaylist(app, File("samples/playlist.json"), base)

    /** Runs the main looper, with the clock, for 0.6 s, or until the condition holds (5 s at most). */
    fun settle(until: (() -> Boolean)? = null) {
        val end = System.currentTimeMillis() + if (until == null) 600 else 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (until?.invoke() == true) return
            Thread.sleep(20)
        }
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        val a = Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().get()
        settle()
        return a
    }

    /** A plain screen to start others from. */
    fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** The screen that `from` started last, brought up. */
    @Suppress("UNCHECKED_CAST")
    fun next(from: Activity): Activity {
        val i = shadowOf(from).nextStartedActivity
        return launch(Class.forName(i.component!!.className) as Class<Activity>, i)
    }

    fun texts(a: Activity) = DartSide.visibleTexts(a.window.decorView)

    /** Clicks the shown view with this text, or its clickable parent. */
    fun click(a: Activity, text: String) {
        var v: View? = DartSide.findText(a.window.decorView, text) ?: error("no \"$text\" in ${texts(a)}")
        while (!v!!.isClickable) v = v.parent as View
        v.performClick()
        settle()
    }

    fun rowTexts(rv: RecyclerView) = (0 until rv.childCount).map { DartSide.visibleTexts(rv.getChildAt(it)) }
}
