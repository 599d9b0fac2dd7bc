package com.prilevel.player

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView

/**
 * Fullscreen live playback through the shared LivePlayerManager player, so a channel already
 * playing in the preview goes on without preparing the stream again.
 */
class NativePlayerActivity : AppCompatActivity() {

    private lateinit var errorLayer: View
    private lateinit var errorText: TextView

    // True when the preview was already playing this url: leaving hands the player back to it.
    // Otherwise (a trailer, another channel) leaving releases it, so nothing plays unseen.
    private var previewHeld = false

    private val errorListener = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            errorText.text = "Playback error: ${error.errorCodeName}"
            errorLayer.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_live_player)

        errorLayer = findViewById(R.id.errorLayer)
        errorText = findViewById(R.id.errorText)
        findViewById<TextView>(R.id.titleText).text = intent.getStringExtra("title") ?: "Live"
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnRetry).setOnClickListener {
            errorLayer.visibility = View.GONE
            LivePlayerManager.player?.prepare()
        }

        val url = intent.getStringExtra("url").orEmpty()
        previewHeld = LivePlayerManager.previewView != null && LivePlayerManager.currentUrl == url
        LivePlayerManager.getOrCreatePlayer(this, url).addListener(errorListener)
        LivePlayerManager.attachFullscreen(findViewById<PlayerView>(R.id.playerView))
    }

    override fun onDestroy() {
        super.onDestroy()
        LivePlayerManager.player?.removeListener(errorListener)
        if (previewHeld) LivePlayerManager.restoreToPreview() else LivePlayerManager.release()
    }
}
