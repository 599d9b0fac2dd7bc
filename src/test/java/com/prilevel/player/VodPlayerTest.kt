/*
 * Checks NativeVodPlayerActivity: the URL and title it plays, the resume and exit dialogs, the
 * episodes bar for series, subtitle tracks and the error layer. Saved positions live in the
 * vod_resume preferences under pos_, dur_ and ts_ keys suffixed with the URL's hashCode. Tests
 * seed and read those keys to see what the screen stored. Dialogs are taken from
 * ShadowDialog.getLatestDialog and their buttons clicked directly.
 */
package com.prilevel.player

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.util.MimeTypes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VodPlayerTest {

    private val url = "http://127.0.0.1:1/movie/demo/secret/1001.mp4"
    /**
     * A getter, so every use reads the preferences afresh.
     */
    private val resume get() = Fixtures.app.getSharedPreferences("vod_resume", 0)

    private fun open(vararg extras: Pair<String, Any>): NativeVodPlayerActivity {
        val i = Intent(Fixtures.app, NativeVodPlayerActivity::class.java).putExtra("url", url).putExtra("title", "Fast Road")
        // Only String, Int and Boolean values are dispatched to putExtra; any other type fails
        // with ClassCastException at the Boolean cast.
        for ((k, v) in extras) if (v is String) i.putExtra(k, v) else if (v is Int) i.putExtra(k, v) else i.putExtra(k, v as Boolean)
        return Fixtures.launch(NativeVodPlayerActivity::class.java, i)
    }

    private fun NativeVodPlayerActivity.player() = findViewById<PlayerView>(R.id.playerView).player!!
    private fun Player.url() = currentMediaItem!!.localConfiguration!!.uri.toString()
    /**
     * Texts in the order title, message, cancel button, OK button.
     */
    private fun dialogTexts(d: Dialog) = listOf(R.id.dialogTitle, R.id.dialogMessage, R.id.btnCancel, R.id.btnOk)
        .map { d.findViewById<TextView>(it).text.toString() }

    @Test
    fun openVodPlayerPlaysTheUrlWithItsTitleAndExitSavesThePosition() {
        val main = Fixtures.launch(MainActivity::class.java)
        DartSide.call(main, "native_player", "openVodPlayer", mapOf(
            "url" to url, "title" to "Fast Road", "exit_title" to "Leave?", "exit_message" to "Really?",
            "exit_cancel" to "Stay", "exit_ok" to "Go"
        ))
        val a = Fixtures.next(main) as NativeVodPlayerActivity
        assertEquals("Fast Road", a.findViewById<TextView>(R.id.titleText).text.toString())
        assertEquals(url, a.player().url())
        assertTrue(a.player().playWhenReady)
        // No position is saved for this URL yet, so no resume dialog is shown.
        assertNull(ShadowDialog.getLatestDialog())

        a.player().seekTo(42_000)
        // Back does not leave at once; it shows the exit dialog with the texts passed in the call.
        a.onBackPressed()
        val exit = ShadowDialog.getLatestDialog()
        assertEquals(listOf("Leave?", "Really?", "Stay", "Go"), dialogTexts(exit))
        exit.findViewById<Button>(R.id.btnOk).performClick()
        assertTrue(a.isFinishing)
        // Leaving stores the position, a duration entry and a timestamp taken within the last
        // minute.
        assertEquals(42_000L, resume.getLong("pos_${url.hashCode()}", -1))
        assertTrue(resume.contains("dur_${url.hashCode()}"))
        assertTrue(System.currentTimeMillis() - resume.getLong("ts_${url.hashCode()}", 0) < 60_000)
    }

    @Test
    fun aSavedPositionAsksToResumeOrStartOver() {
        // 90_000 ms is 1 minute 30 seconds, which the dialog shows as 01:30.
        resume.edit().putLong("pos_${url.hashCode()}", 90_000).commit()
        val a = open()
        val ask = ShadowDialog.getLatestDialog()
        assertEquals(listOf("Resume", "Continue from 01:30?", "Start over", "Resume"), dialogTexts(ask))
        // Playback waits for the choice.
        assertTrue(!a.player().playWhenReady)
        ask.findViewById<Button>(R.id.btnOk).performClick()
        assertEquals(90_000L, a.player().currentPosition)
        assertTrue(a.player().playWhenReady)

        // The saved position is still there, so the second screen asks again, and Start over
        // begins at 0.
        val b = open()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnCancel).performClick()
        assertEquals(0L, b.player().currentPosition)
    }

    @Test
    fun exitDialogHasPlainDefaultsAndCancelStays() {
        val a = open()
        a.onBackPressed()
        val exit = ShadowDialog.getLatestDialog()
        // Without exit_ extras the dialog uses these defaults, and Cancel keeps the screen open.
        assertEquals(listOf("Exit", "Stop watching?", "Cancel", "Exit"), dialogTexts(exit))
        exit.findViewById<Button>(R.id.btnCancel).performClick()
        assertTrue(!a.isFinishing)
    }

    @Test
    fun theEpisodesBarMarksTheCurrentOneAndSwitches() {
        val eps = """[{"name":"E1","url":"http://h/1.mp4"},{"name":"E2","url":"$url"},{"name":"E3","url":"http://h/3.mp4"}]"""
        // current_index 1 is E2, whose URL is the one the screen opened with.
        val a = open("from_series" to true, "episodes_json" to eps, "current_index" to 1, "series_title" to "Harbor")
        val bar = a.findViewById<LinearLayout>(R.id.episodesContainer)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.episodesBar).visibility)
        assertEquals(listOf(false, true, false), (0 until bar.childCount).map { bar.getChildAt(it).isSelected })
        a.player().seekTo(5_000)
        // Switching saves the old episode's position under its URL's key, then plays E3 with the
        // title series_title - episode name.
        bar.getChildAt(2).performClick()
        assertEquals("http://h/3.mp4", a.player().url())
        assertEquals("Harbor - E3", a.findViewById<TextView>(R.id.titleText).text.toString())
        assertEquals(listOf(false, false, true), (0 until bar.childCount).map { bar.getChildAt(it).isSelected })
        assertEquals(5_000L, resume.getLong("pos_${url.hashCode()}", -1))
        a.findViewById<View>(R.id.btnToggleEpisodes).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.episodesBar).visibility)
    }

    @Test
    fun subtitlesBecomeTextTracksOfTheMediaItem() {
        // The first entry is VTT with a language. The second is SRT with a query string and a lang
        // key. The third has no url. That yields two tracks: the type comes from the extension
        // despite the query, lang works like language, the missing label stays null and the third
        // entry is dropped.
        val subs = """[{"url":"http://s/en.vtt","language":"en","label":"English"},{"url":"http://s/ar.srt?x=1","lang":"ar"},{"label":"none"}]"""
        val tracks = open("subtitles_json" to subs).player().currentMediaItem!!.localConfiguration!!.subtitleConfigurations
        assertEquals(listOf(MimeTypes.TEXT_VTT, MimeTypes.APPLICATION_SUBRIP), tracks.map { it.mimeType })
        assertEquals(listOf("en", "ar"), tracks.map { it.language })
        assertEquals(listOf("English", null), tracks.map { it.label })
    }

    @Test
    fun aFailingStreamShowsTheErrorLayerAndRetryPreparesAgain() {
        val a = open()
        val layer = a.findViewById<View>(R.id.errorLayer)
        // The error arrives asynchronously, so the test waits for the layer before checking its
        // text.
        Fixtures.settle { layer.visibility == View.VISIBLE }
        assertTrue(a.findViewById<TextView>(R.id.errorText).text.startsWith("Playback error: "))
        a.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals(View.GONE, layer.visibility)
        // Retry prepares the player again, so its state goes back to buffering.
        assertEquals(Player.STATE_BUFFERING, a.player().playbackState)
    }
}
