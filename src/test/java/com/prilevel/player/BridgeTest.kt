/*
 * Checks the native_player method channel: each open method replies success and starts its
 * activity with the passed values as extras, while a call without url or an unknown method is
 * refused and starts nothing.
 */
package com.prilevel.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    private val main = Fixtures.launch(MainActivity::class.java)

    /**
     * Replies come back as text: "success: <value>", "error: <code> (<message>)" or "not
     * implemented".
     */
    private fun call(method: String, vararg args: Pair<String, Any?>, channel: String = "native_player") =
        DartSide.call(main, channel, method, mapOf(*args))

    @Test
    fun openLiveScreenStartsLiveChannelsWithThePlaylist() {
        // openLiveScreen passes playlistName on to LiveChannelsActivity.
        assertEquals("success: true", call("openLiveScreen", "playlistName" to "Demo TV"))
        val i = shadowOf(main).nextStartedActivity
        assertEquals(LiveChannelsActivity::class.java.name, i.component!!.className)
        assertEquals("Demo TV", i.getStringExtra("playlistName"))
    }

    @Test
    fun eachMethodOpensItsScreen() {
        val screens = mapOf(
            "openMovies" to MoviesActivity::class.java, "openSeries" to SeriesActivity::class.java,
            "openPlayer" to NativePlayerActivity::class.java, "openVodPlayer" to NativeVodPlayerActivity::class.java
        )
        for ((method, cls) in screens) {
            assertEquals(method, "success: true", call(method, "url" to "http://x/1.ts", "playlistName" to "P"))
            assertEquals(method, cls.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
        // An empty subtitles_json is not forwarded, a missing title becomes "Video", and
        // episodes_json and current_index pass through unchanged.
        call("openVodPlayer", "url" to "u", "subtitles_json" to "", "episodes_json" to "[]", "current_index" to 2)
        val vod = shadowOf(main).nextStartedActivity
        assertEquals("Video", vod.getStringExtra("title"))
        assertEquals(false, vod.hasExtra("subtitles_json"))
        assertEquals("[]", vod.getStringExtra("episodes_json"))
        assertEquals(2, vod.getIntExtra("current_index", 0))
    }

    @Test
    fun missingUrlRepliesNoUrlAndUnknownMethodsAreNotImplemented() {
        assertEquals("error: NO_URL (url is null)", call("openPlayer", "title" to "T"))
        assertEquals("error: NO_URL (url is null)", call("openVodPlayer"))
        // Neither refused call may have started a screen.
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals("not implemented", call("openRadio"))
        // The preview control channel also answers unknown methods as not implemented.
        assertEquals("not implemented", call("resume", channel = "native_preview_player_control"))
    }
}
