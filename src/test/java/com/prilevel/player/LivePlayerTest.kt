/*
 * Checks how the live preview, the full-screen live player and LivePlayerManager share one player.
 * Each test sends calls on MainActivity's channels through DartSide, as the Dart side would, then
 * builds the NativePlayerActivity that the call started and checks which PlayerView holds the
 * manager's player. With the same URL, the player moves to the full screen and back; with another
 * URL, or with no preview, it is released on leaving. The control channel pauses it or drops it.
 */
package com.prilevel.player

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LivePlayerTest {

    /**
     * Port 1 on the loopback address; aFailingStreamShowsTheErrorLayer relies on playback of this
     * URL failing.
     */
    private val url = "http://127.0.0.1:1/live/demo/secret/101.ts"
    /**
     * JUnit builds a new instance for every test, so each test gets its own MainActivity, even the
     * test that never uses it.
     */
    private val main = Fixtures.launch(MainActivity::class.java)

    /**
     * The player is held by LivePlayerManager, not by this test instance, so releasing it after
     * every test keeps one test's player out of the next.
     */
    @After
    fun releaseSharedPlayer() = LivePlayerManager.release()

    private fun preview(): View {
        // Creates the view the Dart side would embed, with view id 7 and the url and title as
        // creation parameters; the `!!` fails the test if no view comes back.
        val view = main.flutterEngine.platformViewsController.registry
            .createView(main, "native_preview_player", 7, mapOf("url" to url, "title" to "World News"))!!.getView()!!
        main.setContentView(view)
        return view
    }

    private fun openPlayer(playUrl: String) =
        Robolectric.buildActivity(NativePlayerActivity::class.java, openPlayerIntent(playUrl)).setup()

    private fun openPlayerIntent(playUrl: String): Intent {
        // The reply must read "success: true" before the started intent is taken, so a failed call
        // stops the test here rather than at a null intent.
        assertEquals("success: true", DartSide.call(main, "native_player", "openPlayer", mapOf("url" to playUrl, "title" to "Live TV")))
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun thePreviewPlaysItsUrlAndFullscreenGoesOnWithTheSamePlayer() {
        val view = preview()
        val previewView = view.findViewById<PlayerView>(R.id.previewPlayerView)
        assertEquals("World News", view.findViewById<TextView>(R.id.previewTitle).text.toString())
        val shared = LivePlayerManager.player!!
        assertSame(shared, previewView.player)
        assertEquals(url, shared.currentMediaItem!!.localConfiguration!!.uri.toString())

        val screen = openPlayer(url)
        val full = screen.get()
        assertEquals("Live TV", full.findViewById<TextView>(R.id.titleText).text.toString())
        assertSame(shared, full.findViewById<PlayerView>(R.id.playerView).player)
        // Giving the player to the full screen takes it off the preview view.
        assertNull(previewView.player)

        // After the full screen is torn down, the same player instance is back on the preview.
        screen.pause().stop().destroy()
        assertSame(shared, LivePlayerManager.player)
        assertSame(shared, previewView.player)
    }

    @Test
    fun anotherUrlReplacesThePlayerAndLeavingReleasesIt() {
        preview()
        val first = LivePlayerManager.player!!
        val screen = openPlayer("http://127.0.0.1:1/live/demo/secret/102.ts")
        // A different URL gets a new player, and leaving then leaves none, unlike the same-URL
        // case above.
        assertNotSame(first, LivePlayerManager.player)
        assertEquals("http://127.0.0.1:1/live/demo/secret/102.ts", LivePlayerManager.currentUrl)
        screen.pause().stop().destroy()
        assertNull(LivePlayerManager.player)
    }

    @Test
    fun aTrailerFromMovieDetailsIsReleasedOnLeaving() {
        val host = Fixtures.host()
        // No title extra, so the title falls back to "Live", and there is no preview to hand the
        // player back to.
        host.startActivity(Intent(host, NativePlayerActivity::class.java).putExtra("url", "http://127.0.0.1:1/t.mp4"))
        val screen = Robolectric.buildActivity(NativePlayerActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        assertEquals("Live", screen.get().findViewById<TextView>(R.id.titleText).text.toString())
        assertTrue(LivePlayerManager.player!!.playWhenReady)
        screen.pause().stop().destroy()
        assertNull(LivePlayerManager.player)
    }

    @Test
    fun previewControlPausesAndStops() {
        preview()
        assertEquals("success: null", DartSide.call(main, "native_preview_player_control", "pause", null))
        // pause only clears playWhenReady; stop drops both the player and the preview view.
        assertTrue(!LivePlayerManager.player!!.playWhenReady)
        assertEquals("success: null", DartSide.call(main, "native_preview_player_control", "stop", null))
        assertNull(LivePlayerManager.player)
        assertNull(LivePlayerManager.previewView)
    }

    @Test
    fun aFailingStreamShowsTheErrorLayer() {
        val full = openPlayer(url).get()
        val layer = full.findViewById<View>(R.id.errorLayer)
        // The failure shows up asynchronously, so the wait is given the same condition the next
        // line asserts.
        Fixtures.settle { layer.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, layer.visibility)
        full.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals(View.GONE, layer.visibility)
    }
}
