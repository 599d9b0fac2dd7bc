/*
 * Plays a single movie or series episode in an ExoPlayer owned by this activity and released when
 * it is destroyed. onCreate wires the views, builds the player, reads the episode list when
 * launched from a series, then calls play, which offers to resume from a saved position. Positions
 * are written through savePosition by a five-second ticker while playing, on pause, before
 * switching episode and on a confirmed exit. savePosition skips while the resume question is open,
 * so the player's zero position never replaces a saved one.
 */
package com.prilevel.player

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.util.MimeTypes
import java.util.Locale
import org.json.JSONArray

/**
 * Plays one movie or episode. The player view's own controller gives play/pause, 10 s back and
 * forward and the time bar. Positions are kept in "vod_resume" under the keys the series screens
 * read: pos_, dur_ and ts_ followed by url.hashCode().
 */
class NativeVodPlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var titleText: TextView
    private lateinit var errorLayer: View
    private lateinit var errorText: TextView
    private lateinit var episodesBar: View
    private lateinit var episodesContainer: LinearLayout

    /**
     * Null only after onDestroy; each method that uses it checks for null first.
     */
    private var player: ExoPlayer? = null
    /**
     * Url of the item now playing; savePosition keys its entries on it, so it must still hold the
     * old url when a switch saves first.
     */
    private var url = ""
    private var currentIndex = 0
    /**
     * Set only for series launches with parseable episodes_json; while it is null no episode bar
     * is built.
     */
    private var episodes: JSONArray? = null

    // While the resume question is open the player still stands at 0, which must not overwrite
    // the saved position.
    private var awaitingResume = false

    private val resumePrefs by lazy { getSharedPreferences("vod_resume", MODE_PRIVATE) }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 5 s for as long as it is queued and saves only while playback runs;
     * onResume queues it and onPause removes it.
     */
    private val saveTicker = object : Runnable {
        override fun run() {
            if (player?.isPlaying == true) savePosition()
            handler.postDelayed(this, 5_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_player)

        playerView = findViewById(R.id.playerView)
        titleText = findViewById(R.id.titleText)
        errorLayer = findViewById(R.id.errorLayer)
        errorText = findViewById(R.id.errorText)
        episodesBar = findViewById(R.id.episodesBar)
        episodesContainer = findViewById(R.id.episodesContainer)

        findViewById<View>(R.id.btnBack).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.btnRetry).setOnClickListener {
            errorLayer.visibility = View.GONE
            // prepare restarts loading after the error, and playWhenReady resumes playback once
            // the player is ready.
            player?.prepare()
            player?.playWhenReady = true
        }

        val p = ExoPlayer.Builder(this)
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build()
        p.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                errorText.text = "Playback error: ${error.errorCodeName}"
                errorLayer.visibility = View.VISIBLE
            }
        })
        playerView.player = p
        player = p

        // Malformed episodes_json is swallowed to null, so the player still opens, only without an
        // episode bar.
        if (intent.getBooleanExtra("from_series", false)) {
            episodes = intent.getStringExtra("episodes_json")?.let { runCatching { JSONArray(it) }.getOrNull() }
        }
        // Must run before play, since play marks the current episode among the buttons built here.
        setupEpisodesBar()

        play(
            intent.getStringExtra("url").orEmpty(),
            intent.getStringExtra("title").orEmpty(),
            intent.getIntExtra("current_index", 0),
            parseSubtitles(intent.getStringExtra("subtitles_json"))
        )
    }

    private fun posKey(u: String) = "pos_${u.hashCode()}"
    private fun durKey(u: String) = "dur_${u.hashCode()}"
    private fun tsKey(u: String) = "ts_${u.hashCode()}"

    private fun play(newUrl: String, title: String, index: Int, subtitles: List<MediaItem.SubtitleConfiguration>) {
        val p = player ?: return
        url = newUrl
        currentIndex = index
        titleText.text = title
        errorLayer.visibility = View.GONE
        markCurrentEpisode()

        p.setMediaItem(MediaItem.Builder().setUri(newUrl).setSubtitleConfigurations(subtitles).build())
        p.prepare()

        // No stored position, or 0, starts playback at once; any positive value pauses the player
        // and asks first, e.g. 754000 ms is offered as 12:34.
        val saved = resumePrefs.getLong(posKey(newUrl), 0L)
        if (saved <= 0L) {
            p.playWhenReady = true
            return
        }
        p.playWhenReady = false
        awaitingResume = true
        // Either answer clears awaitingResume before playing; cancelling, which includes pressing
        // back, starts over from 0.
        showDialog(
            R.layout.dialog_resume_vod, "Resume", "Continue from ${formatTime(saved)}?", null, null,
            onOk = { awaitingResume = false; p.seekTo(saved); p.playWhenReady = true },
            onCancel = { awaitingResume = false; p.seekTo(0); p.playWhenReady = true }
        )
    }

    /**
     * Subtitle tracks as [{url, language or lang, label or name}]; an entry without url is skipped.
     */
    private fun parseSubtitles(json: String?): List<MediaItem.SubtitleConfiguration> {
        // Blank or malformed JSON gives no subtitles rather than an error.
        if (json.isNullOrBlank()) return emptyList()
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val u = o.optString("url", "").trim()
            if (u.isEmpty()) return@mapNotNull null
            // The type comes from the extension with the query cut off: "a/sub.SRT?t=1" gives
            // "srt" and SubRip, "ass" or "ssa" give SSA, and anything else, including a url with
            // no dot, falls back to WebVTT.
            val ext = u.substringBefore('?').substringAfterLast('.').lowercase(Locale.ROOT)
            MediaItem.SubtitleConfiguration.Builder(Uri.parse(u))
                .setMimeType(
                    when (ext) {
                        "srt" -> MimeTypes.APPLICATION_SUBRIP
                        "ass", "ssa" -> MimeTypes.TEXT_SSA
                        else -> MimeTypes.TEXT_VTT
                    }
                )
                .setLanguage(o.optString("language", o.optString("lang", "")).ifBlank { null })
                .setLabel(o.optString("label", o.optString("name", "")).ifBlank { null })
                .build()
        }
    }

    private fun setupEpisodesBar() {
        val eps = episodes ?: return
        val toggle = findViewById<View>(R.id.btnToggleEpisodes)
        toggle.visibility = View.VISIBLE
        toggle.setOnClickListener {
            episodesBar.visibility = if (episodesBar.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        // The bar starts open; the toggle only flips its visibility.
        episodesBar.visibility = View.VISIBLE
        // Each button's tag is its index in the JSON array, so entries that are not objects are
        // skipped without shifting the indices of the rest.
        for (i in 0 until eps.length()) {
            val ep = eps.optJSONObject(i) ?: continue
            episodesContainer.addView(Button(this).apply {
                tag = i
                text = ep.optString("name", "Episode ${i + 1}")
                setOnClickListener { switchToEpisode(i) }
            })
        }
    }

    private fun markCurrentEpisode() {
        for (c in 0 until episodesContainer.childCount) {
            // Expects the container to hold only the episode buttons added in setupEpisodesBar;
            // the boxed tag equals currentIndex only on the playing episode.
            val b = episodesContainer.getChildAt(c) as Button
            b.isSelected = b.tag == currentIndex
            b.setTextColor(if (b.isSelected) Color.parseColor("#FFC107") else Color.WHITE)
        }
    }

    private fun switchToEpisode(index: Int) {
        val ep = episodes?.optJSONObject(index) ?: return
        // Tapping the episode already playing does nothing, so it is not restarted.
        if (index == currentIndex) return
        // Saved while url still names the old episode; after play the same call would write under
        // the new episode's keys.
        savePosition()
        val name = ep.optString("name", "")
        val seriesTitle = intent.getStringExtra("series_title")
        // Switched episodes play with no subtitles, and the title is "series_title - name" when a
        // series title was passed.
        play(ep.optString("url", ""), if (seriesTitle != null) "$seriesTitle - $name" else name, index, emptyList())
    }

    private fun savePosition() {
        val p = player ?: return
        // An empty url means nothing was started, so nothing is written.
        if (url.isEmpty() || awaitingResume) return
        // Duration is clamped to 0 because the player reports a negative unset value until it
        // knows the length.
        resumePrefs.edit()
            .putLong(posKey(url), p.currentPosition)
            .putLong(durKey(url), p.duration.coerceAtLeast(0L))
            .putLong(tsKey(url), System.currentTimeMillis())
            .apply()
    }

    private fun formatTime(ms: Long): String {
        // Whole seconds, truncated: 3725000 ms gives 1:02:05, while 65000 ms gives 01:05 with no
        // hour field.
        val s = ms / 1000
        return if (s >= 3600) String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
        else String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60)
    }

    /**
     * Null button texts keep the layout's own. Leaving the dialog with back counts as cancel.
     */
    private fun showDialog(
        layout: Int, title: String, message: String, cancel: String?, ok: String?,
        onOk: () -> Unit, onCancel: () -> Unit
    ) {
        val v = layoutInflater.inflate(layout, null)
        v.findViewById<TextView>(R.id.dialogTitle).text = title
        v.findViewById<TextView>(R.id.dialogMessage).text = message
        // Back or a touch outside cancels the dialog and runs onCancel through this listener; the
        // buttons use dismiss, which does not fire it, so each path runs its callback once.
        val dialog = AlertDialog.Builder(this, R.style.IboDialogTheme).setView(v)
            .setOnCancelListener { onCancel() }
            .create()
        v.findViewById<Button>(R.id.btnCancel).apply {
            if (cancel != null) text = cancel
            setOnClickListener { dialog.dismiss(); onCancel() }
        }
        v.findViewById<Button>(R.id.btnOk).apply {
            if (ok != null) text = ok
            setOnClickListener { dialog.dismiss(); onOk() }
        }
        dialog.show()
    }

    /**
     * Back never finishes directly: only OK in the exit dialog saves and closes, and the exit_*
     * extras may replace the dialog texts.
     */
    override fun onBackPressed() {
        showDialog(
            R.layout.dialog_confirm_exit_vod,
            intent.getStringExtra("exit_title") ?: "Exit",
            intent.getStringExtra("exit_message") ?: "Stop watching?",
            intent.getStringExtra("exit_cancel"),
            intent.getStringExtra("exit_ok"),
            onOk = { savePosition(); finish() },
            onCancel = {}
        )
    }

    override fun onResume() {
        super.onResume()
        handler.postDelayed(saveTicker, 5_000)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(saveTicker)
        // Saving here covers time played since the last tick; the player is paused but kept, so
        // returning continues the same item.
        savePosition()
        player?.playWhenReady = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Released and set to null so later callbacks and savePosition skip it.
        player?.release()
        player = null
    }
}
