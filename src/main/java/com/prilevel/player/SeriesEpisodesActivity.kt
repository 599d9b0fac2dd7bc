/*
 * Shows the seasons and episodes of one series. It reads the series identity from the launching
 * intent, fetches the series info JSON on a background thread, and fills a season list and an
 * episode list that the adapters share with the activity by reference. The fetched root object is
 * cached, so picking a season only re-reads that season's array. Each episode's stream URL is
 * built from credentials taken from the series info URL or from the saved playlist with the same
 * name. Tapping an episode records the series as recent and opens the player with the whole
 * current episode list as JSON, and episode rows show progress from stored resume data.
 */
package com.prilevel.player

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class SeriesEpisodesActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_PLAYLIST_NAME = "playlist_name"
        private const val EXTRA_SERIES_TITLE = "series_title"
        private const val EXTRA_SERIES_INFO_URL = "series_info_url"
        private const val EXTRA_BACKDROP_URL = "backdrop_url"

        /**
         * Builds the intent with the four extras that onCreate reads back. onCreate turns any
         * missing extra into an empty string, and an empty series info URL makes fetchSeriesInfo
         * close the screen.
         */
        fun start(
            ctx: Context,
            playlistName: String,
            seriesTitle: String,
            seriesInfoUrl: String,
            backdropUrl: String
        ) {
            ctx.startActivity(
                Intent(ctx, SeriesEpisodesActivity::class.java)
                    .putExtra(EXTRA_PLAYLIST_NAME, playlistName)
                    .putExtra(EXTRA_SERIES_TITLE, seriesTitle)
                    .putExtra(EXTRA_SERIES_INFO_URL, seriesInfoUrl)
                    .putExtra(EXTRA_BACKDROP_URL, backdropUrl)
            )
        }
    }

    private lateinit var prefs: SharedPreferences
    private lateinit var playlistName: String
    private lateinit var seriesTitle: String
    private lateinit var seriesInfoUrl: String

    private lateinit var backdropView: ImageView
    private lateinit var seasonsRecycler: RecyclerView
    private lateinit var episodesRecycler: RecyclerView
    private lateinit var episodesTitle: TextView

    /**
     * seasonKey is the raw key under "episodes" in the response and is used to look up that
     * season's array. seasonNumber is used only for display.
     */
    data class SeasonItem(val seasonKey: String, val seasonNumber: Int)
    data class EpisodeItem(val name: String, val url: String)

    /**
     * This is a plain var rather than lateinit because fetchSeriesInfo may fill it from the
     * background thread when the caller passed none.
     */
    private var backdropUrl: String = ""
    /**
     * Both lists are handed to the adapters by reference, so they must be changed in place on the
     * UI thread and followed by a notify call.
     */
    private val seasons = mutableListOf<SeasonItem>()
    private val episodes = mutableListOf<EpisodeItem>()

    private lateinit var seasonAdapter: SeasonAdapter
    private lateinit var episodeAdapter: EpisodeAdapter

    /**
     * The background thread sets this before it posts the season list to the UI thread, so
     * loadEpisodesForSeason sees it from that posted block and from season clicks. It stays null
     * if the fetch fails, which makes loadEpisodesForSeason do nothing.
     */
    private var cachedRoot: JSONObject? = null

    private val resumePrefs by lazy { getSharedPreferences("vod_resume", MODE_PRIVATE) }
    /**
     * Both keys are derived from the whole URL string, so a lookup only matches when it uses
     * exactly the same episode URL. Only reads of this store happen in this class.
     */
    private fun resumeKey(url: String): String = "pos_${url.hashCode()}"
    private fun durKey(url: String): String = "dur_${url.hashCode()}"
    /**
     * Returns null when no position is stored, so a stored 0 can still be told apart from no entry
     * at all.
     */
    private fun readResumePosition(url: String): Long? {
        val k = resumeKey(url)
        if (!resumePrefs.contains(k)) return null
        return resumePrefs.getLong(k, 0L)
    }

    /**
     * Unlike the position, a stored duration of zero or less is treated the same as no entry.
     */
    private fun readResumeDuration(url: String): Long? {
        val k = durKey(url)
        if (!resumePrefs.contains(k)) return null
        val d = resumePrefs.getLong(k, 0L)
        return if (d > 0L) d else null
    }

    private fun hideSystemBars() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
        // The bars come back briefly on a swipe and then hide again. onResume calls this again so
        // the bars are hidden whenever the screen returns.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_episodes)
        hideSystemBars()

        prefs = getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)

        playlistName = intent.getStringExtra(EXTRA_PLAYLIST_NAME).orEmpty()
        seriesTitle = intent.getStringExtra(EXTRA_SERIES_TITLE).orEmpty()
        seriesInfoUrl = intent.getStringExtra(EXTRA_SERIES_INFO_URL).orEmpty()
        backdropUrl = intent.getStringExtra(EXTRA_BACKDROP_URL).orEmpty()

        backdropView = findViewById(R.id.seriesBackdrop)
        seasonsRecycler = findViewById(R.id.seasonsRecycler)
        episodesRecycler = findViewById(R.id.episodesRecycler)
        episodesTitle = findViewById(R.id.episodesTitle)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        if (backdropUrl.isNotBlank()) {
            Glide.with(this).load(backdropUrl).centerCrop().into(backdropView)
        }

        // A season click only updates the header and rebuilds the episode list from the cached
        // root, with no network call.
        seasonAdapter = SeasonAdapter(seasons) { s ->
            episodesTitle.text = "الحلقات - الموسم ${s.seasonNumber}"
            loadEpisodesForSeason(s.seasonKey)
        }

        // On click, the whole current season list is serialized, not just the tapped episode, and
        // sent with its index and the extras needed to start this screen again. resumeReader pairs
        // the stored position and duration, and either may be null.
        episodeAdapter = EpisodeAdapter(
            episodes,
            onClick = { ep, idx ->
                addSeriesToRecentOnPlay()

                val epsArr = JSONArray().apply {
                    episodes.forEach { item ->
                        put(JSONObject().apply {
                            put("name", item.name)
                            put("url", item.url)
                        })
                    }
                }
                val epsJson = epsArr.toString()

                startActivity(
                    Intent(this, NativeVodPlayerActivity::class.java)
                        .putExtra("url", ep.url)
                        .putExtra("title", "$seriesTitle - ${ep.name}")
                        .putExtra("from_series", true)
                        .putExtra("episodes_json", epsJson)
                        .putExtra("current_index", idx)
                        .putExtra("return_to_episodes", true)
                        .putExtra("playlist_name", playlistName)
                        .putExtra("series_title", seriesTitle)
                        .putExtra("series_info_url", seriesInfoUrl)
                        .putExtra("backdrop_url", backdropUrl)
                )
            },
            resumeReader = { url -> readResumePosition(url) to readResumeDuration(url) }
        )

        seasonsRecycler.layoutManager = LinearLayoutManager(this)
        seasonsRecycler.adapter = seasonAdapter

        episodesRecycler.layoutManager = LinearLayoutManager(this)
        episodesRecycler.adapter = episodeAdapter

        fetchSeriesInfo()
    }

    /**
     * The request runs on a plain thread, and every change to the lists or views goes through
     * runOnUiThread. Any failure ends in the toast and finish: missing credentials, a missing or
     * non-numeric series_id, a non-200 status or an unparsable body.
     */
    private fun fetchSeriesInfo() {
        if (seriesInfoUrl.isBlank()) {
            Toast.makeText(this, "رابط المسلسل غير موجود", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        thread {
            try {
                val creds = getXtreamCreds() ?: throw Exception("no creds")
                val seriesId = extractSeriesId(seriesInfoUrl) ?: throw Exception("no series_id")

                val apiUrl =
                    "${creds.base}/player_api.php?username=${creds.username}&password=${creds.password}&action=get_series_info&series_id=$seriesId"

                val root = getJsonObject(apiUrl)
                cachedRoot = root

                // This runs only when the caller passed no backdrop. backdrop_path is tried first,
                // then the first entry of backdrop_paths. Nothing is loaded once the screen is
                // destroyed, since Glide refuses a destroyed activity.
                if (backdropUrl.isBlank()) {
                    val info = root.optJSONObject("info")
                    val bd = info?.optString("backdrop_path", "")?.trim().orEmpty()
                    backdropUrl = if (bd.isNotBlank()) {
                        bd
                    } else {
                        info?.optJSONArray("backdrop_paths")?.let { arr ->
                            if (arr.length() > 0) arr.optString(0, "").trim() else ""
                        }.orEmpty()
                    }

                    runOnUiThread {
                        if (backdropUrl.isNotBlank() && !isDestroyed) {
                            Glide.with(this).load(backdropUrl).centerCrop().into(backdropView)
                        }
                    }
                }

                val episodesObj = root.optJSONObject("episodes") ?: JSONObject()
                // Numeric keys sort numerically, so "10", "2", "1" become 1, 2, 10. Non-numeric
                // keys go last and keep their relative order because sortedBy is stable.
                val seasonKeys = episodesObj.keys().asSequence().toList()
                    .sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }

                // A non-numeric key gets its 1-based position in the sorted list as its number.
                // For example, keys "1" and "x" show as seasons 1 and 2.
                val seasonsList = seasonKeys.mapIndexed { i, k ->
                    SeasonItem(
                        seasonKey = k,
                        seasonNumber = k.toIntOrNull() ?: (i + 1)
                    )
                }

                runOnUiThread {
                    seasons.clear()
                    seasons.addAll(seasonsList)
                    seasonAdapter.notifyDataSetChanged()

                    // The first season is loaded automatically, which matches SeasonAdapter
                    // starting with selectedPos at 0.
                    if (seasons.isNotEmpty()) {
                        episodesTitle.text = "الحلقات - الموسم ${seasons[0].seasonNumber}"
                        loadEpisodesForSeason(seasons[0].seasonKey)

                        // ✅ مهم مع الريموت: خذ الفوكس للـ seasons
                        seasonsRecycler.post { seasonsRecycler.requestFocus() }
                    } else {
                        Toast.makeText(this, "لا توجد مواسم", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this, "فشل تحميل المواسم والحلقات", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    private fun loadEpisodesForSeason(seasonKey: String) {
        // Returns without changes while the root is not cached yet or no credentials are found, so
        // the current episode list stays shown.
        val root = cachedRoot ?: return
        val creds = getXtreamCreds() ?: return

        val episodesObj = root.optJSONObject("episodes") ?: return
        // A season key without an array gives an empty episode list.
        val arr = episodesObj.optJSONArray(seasonKey) ?: JSONArray()

        val list = mutableListOf<EpisodeItem>()
        for (i in 0 until arr.length()) {
            val ep = arr.optJSONObject(i) ?: continue

            // Entries without an id are skipped, so an episode's index in the list can differ from
            // its index in the JSON array.
            val epId = ep.optString("id", "").trim()
            if (epId.isBlank()) continue

            // A missing extension falls back to mkv. For the name, "title" is preferred over
            // "name".
            val ext = ep.optString("container_extension", "mkv").trim()
            val name = ep.optString("title", ep.optString("name", "")).trim()
            val url = "${creds.base}/series/${creds.username}/${creds.password}/$epId.$ext"

            // The fallback name uses the JSON index, so an untitled third entry of season "2"
            // becomes "Episode 2-3".
            list.add(
                EpisodeItem(
                    name = name.ifBlank { "Episode $seasonKey-${i + 1}" },
                    url = url
                )
            )
        }

        episodes.clear()
        episodes.addAll(list)
        episodeAdapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        // Rebinding makes the rows read the resume store again, so the bars show positions saved
        // while this screen was paused.
        if (::episodeAdapter.isInitialized) {
            episodeAdapter.notifyDataSetChanged()
        }
        hideSystemBars()
    }

    // ---------------- Xtream helpers ----------------

    private data class XtreamCreds(val base: String, val username: String, val password: String)

    /**
     * Credentials in the series info URL take priority. Otherwise the saved playlists JSON is
     * scanned for an entry whose name matches playlistName, ignoring case and surrounding spaces,
     * and that entry's URL is parsed. Malformed stored JSON gives null.
     */
    private fun getXtreamCreds(): XtreamCreds? {
        parseXtreamCredsFromUrl(seriesInfoUrl)?.let { return it }

        val jsonStr = prefs.getString("playlists", null) ?: return null
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val n = obj.optString("name", "")
                val u = obj.optString("url", "")
                if (n.trim().equals(playlistName.trim(), ignoreCase = true)) {
                    // The first matching entry whose URL yields credentials wins. A matching entry
                    // without usable credentials lets the scan go on.
                    parseXtreamCredsFromUrl(u)?.let { return it }
                }
            }
        } catch (_: Exception) {}
        return null
    }

    private fun parseXtreamCredsFromUrl(url: String): XtreamCreds? {
        return try {
            val u = URI(url.trim())
            val q = u.rawQuery ?: ""
            // Pairs without exactly one "=" are dropped, and values stay raw, still
            // percent-encoded. If a parameter appears twice, toMap keeps the last one.
            val params = q.split("&").mapNotNull {
                val p = it.split("=")
                if (p.size == 2) p[0] to p[1] else null
            }.toMap()

            val user = params["username"] ?: params["user"] ?: ""
            val pass = params["password"] ?: params["pass"] ?: ""
            if (user.isBlank() || pass.isBlank()) return null

            val base = "${u.scheme}://${u.host}${if (u.port > 0) ":${u.port}" else ""}"
            XtreamCreds(base, user, pass)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A missing or non-numeric series_id gives null, which fetchSeriesInfo treats as a failure.
     */
    private fun extractSeriesId(streamUrl: String): Int? {
        return try {
            val u = Uri.parse(streamUrl.trim())
            u.getQueryParameter("series_id")?.toIntOrNull()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * This is a blocking call, so it must run off the main thread. Connect and read each time out
     * after 10 seconds, and any status other than 200 throws, including other 2xx codes.
     */
    private fun getJsonObject(urlStr: String): JSONObject {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }
        // The connection is released on the failing paths too.
        val text = try {
            val code = conn.responseCode
            if (code != 200) throw Exception("HTTP $code")

            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            conn.disconnect()
        }
        // Throws if the body is empty, is a JSON array or is not JSON at all, and fetchSeriesInfo
        // turns that into its failure path.
        return JSONObject(text.trim())
    }

    // ---------------- ✅ Recent: add series ----------------

    /**
     * Key pattern "pl_<safe>_series_recent".
     * We store SERIES as the series_info/player_api URL (seriesInfoUrl).
     */
    private fun addSeriesToRecentOnPlay() {
        // Lowercases the name, then replaces each character outside a-z, 0-9, _ and - with _. For
        // example, "My List!" becomes "my_list_".
        val safePl = playlistName.trim().lowercase().replace(Regex("[^a-z0-9_\\-]"), "_")
        val recentKey = "pl_${safePl}_series_recent"

        val url = seriesInfoUrl.trim()
        if (url.isBlank()) return

        // The URL is moved to the front and the list is capped at 50 entries, so the oldest go.
        val cur = loadRecentUrls(prefs, recentKey)
        // Removing first keeps the URL from appearing twice once it is put at index 0.
        cur.remove(url)
        cur.add(0, url)
        while (cur.size > 50) cur.removeAt(cur.size - 1)

        saveRecentUrls(prefs, recentKey, cur)
    }

    // ---------------- Adapters ----------------

    private class SeasonAdapter(
        private val items: List<SeasonItem>,
        private val onClick: (SeasonItem) -> Unit
    ) : RecyclerView.Adapter<SeasonAdapter.VH>() {

        /**
         * Index of the highlighted row. It starts at 0 to match the season that is loaded
         * automatically.
         */
        private var selectedPos = 0

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.seasonTitle)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_season, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.title.text = "Season ${item.seasonNumber}"
            holder.itemView.isSelected = (position == selectedPos)
            // The listener keeps the position it was bound with. Both the old and the new rows are
            // rebound, so only one row shows as selected.
            holder.itemView.setOnClickListener {
                val old = selectedPos
                selectedPos = position
                notifyItemChanged(old)
                notifyItemChanged(selectedPos)
                onClick(item)
            }
        }

        override fun getItemCount() = items.size
    }

    private class EpisodeAdapter(
        private val items: List<EpisodeItem>,
        private val onClick: (EpisodeItem, Int) -> Unit,
        private val resumeReader: (String) -> Pair<Long?, Long?>
    ) : RecyclerView.Adapter<EpisodeAdapter.VH>() {

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.episodeTitle)
            val progress: ProgressBar = v.findViewById(R.id.episodeProgress)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.title.text = item.name
            // The adapter position matches the index in the JSON list built on click, because both
            // come from the same episodes list.
            holder.itemView.setOnClickListener { onClick(item, position) }

            val (posOrNull, durOrNull) = resumeReader(item.url)
            val pos = posOrNull ?: 0L
            val dur = durOrNull ?: 0L

            // The bar only shows after more than 5 seconds watched and with a known duration. The
            // fraction is scaled to 0..1000, snapping at or above 98% to 1000 and at or below 1%
            // to 0. For example, pos 600000 and dur 2400000 give 0.25, which becomes 250.
            if (pos > 5_000L && dur > 0L) {
                val frac = (pos.toFloat() / dur.toFloat()).coerceIn(0f, 1f)
                holder.progress.visibility = View.VISIBLE
                holder.progress.progress = when {
                    frac >= 0.98f -> 1000
                    frac <= 0.01f -> 0
                    else -> (frac * 1000).toInt()
                }
            } else {
                holder.progress.visibility = View.GONE
            }
        }

        override fun getItemCount() = items.size
    }
}
