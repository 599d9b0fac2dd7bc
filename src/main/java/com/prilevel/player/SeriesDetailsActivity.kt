/*
 * Shows the details screen for one series from an Xtream-style playlist: poster, backdrop, rating
 * stars, year, runtime, genres, description, favourite state and a resume button. onCreate reads
 * the intent extras and shows the passed poster, then bootstrap fills the fields from the
 * in-memory map, the per-playlist JSON file cache or the network, in that order. Every source
 * produces the same string-keyed map, which applyData copies into the fields before updateUi
 * redraws. The loaders run on plain threads and hand UI work back through runOnUiThread or
 * runUiIfAlive. The flattened episode list in episodesJson drives the resume scan over the
 * "vod_resume" preferences.
 */
package com.prilevel.player

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.bumptech.glide.Glide
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class SeriesDetailsActivity : AppCompatActivity() {

    /**
     * Cleared in onDestroy and read from loader threads, so it is volatile and every thread sees
     * the change.
     */
    @Volatile private var alive = true

    override fun onDestroy() {
        alive = false
        super.onDestroy()
    }

    /**
     * Runs block on the UI thread only while the screen is still usable. The flag is checked once
     * before posting and again inside the posted runnable, together with isFinishing and
     * isDestroyed, so work queued just before destruction never touches released views.
     */
    private fun runUiIfAlive(block: () -> Unit) {
        if (!alive) return
        runOnUiThread {
            if (!alive) return@runOnUiThread
            if (isFinishing || isDestroyed) return@runOnUiThread
            block()
        }
    }

    private lateinit var prefs: SharedPreferences

    private lateinit var playlistName: String
    private lateinit var seriesTitle: String
    private lateinit var seriesUrl: String
    private lateinit var initialPoster: String

    private lateinit var backdropView: ImageView
    private lateinit var posterView: ImageView

    private lateinit var titleView: TextView
    private lateinit var metaView: TextView
    private lateinit var ratingView: TextView
    private lateinit var overviewView: TextView
    private lateinit var progress: ProgressBar
    private lateinit var errorText: TextView

    private lateinit var playBtn: Button
    private lateinit var favBtn: Button
    private lateinit var trailerBtn: Button
    private lateinit var addedDateView: TextView
    private lateinit var resumeBtn: Button

    private lateinit var star1: ImageView
    private lateinit var star2: ImageView
    private lateinit var star3: ImageView
    private lateinit var star4: ImageView
    private lateinit var star5: ImageView

    /**
     * Starts true so both the play and favourite buttons ignore taps until the first data source
     * has been applied.
     */
    private var loading: Boolean = true
    private var error: String? = null

    private var backdropUrl: String = ""
    private var posterUrl: String = ""
    private var rating: Double = 0.0
    private var releaseDate: String = ""
    private var runtimeMin: Int = 0
    private var genres: List<String> = emptyList()
    private var overview: String = ""
    private var addedDate: String = ""
    private var firstEpisodeUrl: String = ""
    private var firstEpisodeTitle: String = ""

    private var isFav: Boolean = false
    private var lastWatchedEpisodeUrl: String? = null
    /**
     * Index into the episodesJson array, or -1 when no started episode was found. It is passed to
     * the player as current_index.
     */
    private var lastWatchedIndex: Int = -1

    // Held per screen, so a series never resumes another series' episodes.
    private var episodesJson: String = ""
    /**
     * Set by onResume when the screen returns before any episode list is known. applyData clears
     * it after running the extra resume scan.
     */
    private var pendingResumeRefresh: Boolean = false
    private var lastWatchedEpisodeTitle: String? = null // ✅ اسم الحلقة اللي حفظت من details pass

    companion object {
        private const val EXTRA_PLAYLIST_NAME = "playlist_name"
        private const val EXTRA_SERIES_TITLE = "series_title"
        private const val EXTRA_SERIES_URL = "series_url"
        private const val EXTRA_POSTER_URL = "poster_url"

        /**
         * Keyed by getCacheKey. It is held in the companion object, so entries outlive a single
         * instance of this screen within the process, and is written from loader threads, so it is
         * a concurrent map.
         */
        private val memCache = ConcurrentHashMap<String, MutableMap<String, Any?>>()

        /**
         * Packs the four values into extras that onCreate reads back under the same keys.
         * seriesInfoUrl is expected to carry a series_id query parameter, which extractSeriesId
         * parses.
         */
        fun start(
            ctx: Context,
            playlistName: String,
            seriesTitle: String,
            seriesInfoUrl: String,
            posterUrl: String
        ) {
            val i = Intent(ctx, SeriesDetailsActivity::class.java).apply {
                putExtra(EXTRA_PLAYLIST_NAME, playlistName)
                putExtra(EXTRA_SERIES_TITLE, seriesTitle)
                putExtra(EXTRA_SERIES_URL, seriesInfoUrl)
                putExtra(EXTRA_POSTER_URL, posterUrl)
            }
            ctx.startActivity(i)
        }
    }

    /**
     * The order matters. prefs and playlistName must be set before loadFavState builds the
     * favourite key, and setContentView must run before bindViews looks up the views. The poster
     * passed by the caller is shown at once, and the fetched data may replace it later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)

        playlistName = intent.getStringExtra(EXTRA_PLAYLIST_NAME).orEmpty()
        seriesTitle = intent.getStringExtra(EXTRA_SERIES_TITLE).orEmpty()
        seriesUrl = intent.getStringExtra(EXTRA_SERIES_URL).orEmpty()
        initialPoster = intent.getStringExtra(EXTRA_POSTER_URL).orEmpty()

        setContentView(R.layout.activity_movie_details)

        hideSystemBars()
        bindViews()
        setupButtons()

        loadFavState()

        posterUrl = cleanUrl(initialPoster)
        if (posterUrl.isNotEmpty()) {
            Glide.with(this@SeriesDetailsActivity).load(posterUrl).centerCrop().into(posterView)
        } else {
            posterView.setImageResource(R.drawable.ic_movie_placeholder)
        }

        titleView.text = seriesTitle
        bootstrap()
    }

    /**
     * Repeats the resume scan every time the screen comes back, so the resume button follows the
     * current "vod_resume" entries. If the episode list has not arrived yet, only the flag is set,
     * and applyData runs the scan once the list is known.
     */
    override fun onResume() {
        super.onResume()
        hideSystemBars()

        // ✅ لو الديتيلز اتفتحت قبل ما episodesJson يكتمل، نعيد الفحص بعد الرجوع
        if (episodesJson.isNotBlank()) {
            checkLastWatchedEpisode()
            updateUi()
        } else {
            pendingResumeRefresh = true
        }
    }

    private fun bindViews() {
        backdropView = findViewById(R.id.detailsBackdrop)
        posterView = findViewById(R.id.detailsPoster)

        titleView = findViewById(R.id.detailsTitle)
        metaView = findViewById(R.id.detailsMeta)
        ratingView = findViewById(R.id.detailsRating)
        overviewView = findViewById(R.id.detailsOverview)
        progress = findViewById(R.id.detailsProgress)
        errorText = findViewById(R.id.detailsError)

        playBtn = findViewById(R.id.detailsPlayBtn)
        favBtn = findViewById(R.id.detailsFavBtn)
        trailerBtn = findViewById(R.id.detailsTrailerBtn)
        addedDateView = findViewById(R.id.detailsAddedDate)
        resumeBtn = findViewById(R.id.detailsResumeBtn)

        star1 = findViewById(R.id.detailsStar1)
        star2 = findViewById(R.id.detailsStar2)
        star3 = findViewById(R.id.detailsStar3)
        star4 = findViewById(R.id.detailsStar4)
        star5 = findViewById(R.id.detailsStar5)
    }

    /**
     * The play button opens the episode list screen rather than a player. It sends the backdrop
     * and falls back to the poster when no backdrop is known.
     */
    private fun setupButtons() {
        // ✅ زر "مشاهدة" يفتح قائمة/سلايدر الحلقات مباشرة
        playBtn.setOnClickListener {
            if (loading) return@setOnClickListener
            val poster = backdropUrl.ifBlank { posterUrl }
            SeriesEpisodesActivity.start(
                this,
                playlistName,
                seriesTitle,
                seriesUrl,
                poster
            )
        }

        resumeBtn.setOnClickListener { playLastWatchedEpisode() }
        favBtn.setOnClickListener { if (!loading) toggleFav() }

        // The trailer button is always hidden on this screen, and its listener does nothing.
        trailerBtn.visibility = View.GONE
        trailerBtn.setOnClickListener { }
    }

    /**
     * Needs both a resumed episode URL and the episode list. The title comes from the last scan,
     * or else from the "name" of the entry at lastWatchedIndex. The player gets the whole list and
     * the index, so it can move between episodes. Any failure to start it is swallowed.
     */
    private fun playLastWatchedEpisode() {
        val epUrl = lastWatchedEpisodeUrl ?: return
        if (episodesJson.isBlank()) return

        val epTitle = lastWatchedEpisodeTitle
            ?: try {
                val arr = JSONArray(episodesJson)
                arr.optJSONObject(lastWatchedIndex)?.optString("name")?.trim()
            } catch (_: Exception) {
                null
            }

        try {
            val intent = Intent(this, NativeVodPlayerActivity::class.java).apply {
                putExtra("url", epUrl)
                val displayTitle = if (!epTitle.isNullOrBlank()) "$seriesTitle - $epTitle" else seriesTitle
                putExtra("title", displayTitle)
                putExtra("from_series", true)
                putExtra("episodes_json", episodesJson)
                putExtra("current_index", lastWatchedIndex)
            }
            startActivity(intent)
        } catch (_: Exception) { }
    }

    /**
     * Both keys use the URL's hashCode. For the same URL they match the keys checked in the
     * "vod_resume" preferences during the scan.
     */
    private fun posKey(epUrl: String): String = "pos_${epUrl.hashCode()}"
    private fun tsKey(epUrl: String): String = "ts_${epUrl.hashCode()}"

    /**
     * Picks the started episode with the newest timestamp. An episode counts as started only if
     * its pos_ key exists, and a missing ts_ key reads as 0. Because the comparison is >= and
     * bestTs starts at 0, ties go to the later index. For example, timestamps 0, 500 and 500 at
     * indices 1, 3 and 4 select index 4. When nothing qualifies, the button is hidden and all
     * three resume fields are reset.
     */
    private fun checkLastWatchedEpisode() {
        if (episodesJson.isBlank()) return
        try {
            val arr = JSONArray(episodesJson)
            val resumePrefs = getSharedPreferences("vod_resume", MODE_PRIVATE)

            var bestTs = 0L
            var bestUrl: String? = null
            var bestIndex = -1
            var bestTitle: String? = null // ✅ هنا نجمع العنوان من نفس اللفة

            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val epUrl = obj.optString("url").trim()
                if (epUrl.isEmpty()) continue

                if (!resumePrefs.contains(posKey(epUrl))) continue

                val ts = resumePrefs.getLong(tsKey(epUrl), 0L)
                if (ts >= bestTs) {
                    bestTs = ts
                    bestUrl = epUrl
                    bestIndex = i
                    bestTitle = obj.optString("name").trim().takeIf { it.isNotEmpty() }
                }
            }

            if (bestIndex >= 0 && bestUrl != null) {
                lastWatchedEpisodeUrl = bestUrl
                lastWatchedIndex = bestIndex
                lastWatchedEpisodeTitle = bestTitle

                // ✅ اسم الحلقة داخل الزر مباشرة
                resumeBtn.text = if (!bestTitle.isNullOrBlank()) "متابعة: $bestTitle" else "متابعة المشاهدة"
                resumeBtn.visibility = View.VISIBLE
            } else {
                resumeBtn.visibility = View.GONE
                lastWatchedEpisodeUrl = null
                lastWatchedIndex = -1
                lastWatchedEpisodeTitle = null
            }
        } catch (_: Exception) { }
    }

    /**
     * Makes a key-safe token: trimmed, lower-cased, and each character outside a-z, 0-9,
     * underscore and dash replaced by an underscore. For example, " My List! " becomes "my_list_".
     */
    private fun safe(s: String): String {
        return s.trim().lowercase(Locale.ROOT).replace(Regex("[^a-z0-9_\\-]"), "_")
    }

    private fun getFavKey(): String = "pl_${safe(playlistName)}_series_favs"
    private fun getRecentKey(): String = "pl_${safe(playlistName)}_series_recent"

    private fun getSeriesId(): Int? = extractSeriesId(seriesUrl)

    /**
     * Combines the sanitised playlist name with the series id, and uses 0 when the URL has no
     * numeric series_id. For example, playlist "My List" with id 42 gives "my_list::series_42".
     * The same key is used for memCache and inside the file cache.
     */
    private fun getCacheKey(): String {
        val pl = safe(playlistName)
        val sid = getSeriesId() ?: 0
        return "$pl::series_$sid"
    }

    /**
     * Runs on a new thread. A memory or file cache hit is shown at once (loading becomes false),
     * and then a background refresh runs, which shows an error only if there is no local data.
     * With no cache at all, a foreground fetch runs and shows the spinner and any error. An
     * exception on the cache path stops loading and shows a generic error.
     */
    private fun bootstrap() {
        loading = true
        error = null
        updateUi()

        thread {
            try {
                // On this path applyData runs on the loader thread, which is why its view updates
                // go through runUiIfAlive.
                val cached = memCache[getCacheKey()]
                if (cached != null) {
                    applyData(cached)
                    runOnUiThread {
                        loading = false
                        updateUi()
                    }
                    refreshFromXtream(isBackground = true)
                    return@thread
                }

                val fileCached = readFileCache()
                if (fileCached != null) {
                    memCache[getCacheKey()] = fileCached
                    applyData(fileCached)
                    runOnUiThread {
                        loading = false
                        updateUi()
                    }
                    refreshFromXtream(isBackground = true)
                    return@thread
                }

                refreshFromXtream(isBackground = false)

            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    loading = false
                    error = "فشل تحميل تفاصيل المسلسل"
                    updateUi()
                }
            }
        }
    }

    /**
     * Starts its own thread even when called from the bootstrap thread. A foreground call first
     * shows the spinner and clears the error. Without a numeric series id, it stops with an error
     * that is shown only for a foreground call.
     */
    private fun refreshFromXtream(isBackground: Boolean) {
        if (!isBackground) {
            runOnUiThread {
                loading = true
                error = null
                updateUi()
            }
        }

        thread {
            val seriesId = getSeriesId()
            if (seriesId == null) {
                runOnUiThread {
                    loading = false
                    if (!isBackground) error = "فشل قراءة معرف المسلسل (series_id)"
                    updateUi()
                }
                return@thread
            }

            try {
                // Credentials come from the series URL first, then from the saved playlist with a
                // matching name.
                val creds = getXtreamCreds() ?: throw Exception("Xtream creds not found")

                val url =
                    "${creds.base}/player_api.php?username=${creds.username}&password=${creds.password}&action=get_series_info&series_id=$seriesId"

                val json = getJsonObject(url)
                val data = mapXtreamSeriesInfoToLocal(json, creds) ?: throw Exception("لا يوجد بيانات مفيدة للمسلسل")

                // Fills memCache and the file cache before the UI update, so the next opening of
                // this series starts from the cache.
                memCache[getCacheKey()] = data
                writeFileCache(data)

                runOnUiThread {
                    applyData(data)
                    error = null
                    loading = false
                    updateUi()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Checked on this thread before posting. With no local data, a generic error is
                // shown. With local data, a cached-only notice is shown unless an error is already
                // set. A background refresh leaves the loading flag as it was.
                val hasLocal = hasLocalData()
                runOnUiThread {
                    if (!hasLocal) error = "فشل تحميل تفاصيل المسلسل"
                    else if (error == null) error = "تم تحميل معلومات من الكاش فقط"
                    if (!isBackground) loading = false
                    updateUi()
                }
            }
        }
    }

    /**
     * Turns a get_series_info response into the map applyData reads. Each field takes its first
     * non-empty source: poster from cover, then series_image, then stream_icon. Backdrop from
     * backdrop_path, then backdrop, then the first of backdrop_paths. Rating comes from a number
     * or a numeric string, with 0.0 otherwise. The values "null" and "0" for release and added
     * dates become empty. The episode keys are set only when episodes exist.
     */
    private fun mapXtreamSeriesInfoToLocal(root: JSONObject, creds: XtreamCreds): MutableMap<String, Any?> {
        val info = root.optJSONObject("info")

        val posterRaw =
            (info?.optString("cover", "") ?: "").trim()
                .ifEmpty { (info?.optString("series_image", "") ?: "").trim() }
                .ifEmpty { (info?.optString("stream_icon", "") ?: "") }
        val newPoster = posterRaw.trim()

        var backdrop = info?.optString("backdrop_path", info.optString("backdrop", "")) ?: ""
        backdrop = backdrop.trim()
        if (backdrop.isEmpty() && info != null) {
            val arr = info.optJSONArray("backdrop_paths")
            if (arr != null && arr.length() > 0) backdrop = arr.optString(0, "").trim()
        }

        val plot = (info?.optString("plot", info.optString("description", "")) ?: "").trim()
        val ratingAny = info?.opt("rating") ?: info?.opt("vote_average")
        val ratingNum = when (ratingAny) {
            is Number -> ratingAny.toDouble()
            null -> 0.0
            else -> ratingAny.toString().toDoubleOrNull() ?: 0.0
        }
        val rd = (info?.optString("releaseDate", info.optString("release_date", "")) ?: "").trim()
        val releaseDateClean = if (rd.equals("null", true) || rd == "0") "" else rd

        val genresList = splitGenres(info?.opt("genre"))
        val runtimeMin = parseRuntimeMin(info)

        var addedDateRaw = info?.optString("last_modified", "") ?: ""
        if (addedDateRaw.isBlank()) {
            addedDateRaw = info?.optString("added", "") ?: ""
        }
        addedDateRaw = addedDateRaw.trim()
        if (addedDateRaw.equals("null", true) || addedDateRaw == "0") addedDateRaw = ""

        val firstEp = findFirstEpisodeUrl(root, creds)
        val episodesArr = buildEpisodesJson(root, creds)

        val map = mutableMapOf<String, Any?>()
        map["posterUrl"] = newPoster
        map["backdropUrl"] = backdrop
        map["rating"] = ratingNum
        map["releaseDate"] = releaseDateClean
        map["runtimeMin"] = runtimeMin
        map["genres"] = genresList
        map["overview"] = plot
        map["addedDate"] = addedDateRaw
        if (firstEp != null) {
            map["firstEpisodeUrl"] = firstEp.first
            map["firstEpisodeTitle"] = firstEp.second
        }
        if (episodesArr != null) {
            map["episodesJson"] = episodesArr.toString()
        }
        return map
    }

    /**
     * Returns the first episode of the lowest-numbered season that has one with an id. Non-numeric
     * season keys sort last, so keys "10", "2", "x" and "1" are tried in the order 1, 2, 10, x.
     * Only the first entry of each season is looked at. If it has no id, the next season is tried.
     * The fallback title for season 2 is "Episode 2-1".
     */
    private fun findFirstEpisodeUrl(root: JSONObject, creds: XtreamCreds): Pair<String, String>? {
        val episodesObj = root.optJSONObject("episodes") ?: return null

        val seasonKeys = mutableListOf<String>()
        val keysIt = episodesObj.keys()
        while (keysIt.hasNext()) seasonKeys.add(keysIt.next())
        seasonKeys.sortBy { it.toIntOrNull() ?: Int.MAX_VALUE }

        for (sk in seasonKeys) {
            val arr = episodesObj.optJSONArray(sk) ?: continue
            if (arr.length() == 0) continue
            val ep = arr.optJSONObject(0) ?: continue

            val id = ep.optString("id", "").trim()
            if (id.isEmpty()) continue

            val ext = ep.optString("container_extension", "mkv").trim()
            val epTitle = ep.optString("title", ep.optString("name", "")).trim()
            // The stream URL is built from the credentials, the episode id and its container
            // extension, with mkv when none is given.
            val url = "${creds.base}/series/${creds.username}/${creds.password}/$id.$ext"
            return Pair(url, if (epTitle.isNotEmpty()) epTitle else "Episode $sk-1")
        }
        return null
    }

    /**
     * Flattens all seasons, in the same season order as findFirstEpisodeUrl, into one array of
     * {name, url} objects, which the player gets as episodes_json. Entries without an id are
     * skipped, but the fallback name still uses the entry's position in its season. For example,
     * the third entry of season 2 becomes "Episode 2-3". Returns null when no entry survives, and
     * applyData then keeps its previous list.
     */
    private fun buildEpisodesJson(root: JSONObject, creds: XtreamCreds): JSONArray? {
        val episodesObj = root.optJSONObject("episodes") ?: return null

        val seasonKeys = mutableListOf<String>()
        val keysIt = episodesObj.keys()
        while (keysIt.hasNext()) seasonKeys.add(keysIt.next())
        seasonKeys.sortBy { it.toIntOrNull() ?: Int.MAX_VALUE }

        val out = JSONArray()
        for (sk in seasonKeys) {
            val arr = episodesObj.optJSONArray(sk) ?: continue
            for (i in 0 until arr.length()) {
                val ep = arr.optJSONObject(i) ?: continue
                val epId = ep.optString("id", "").trim()
                if (epId.isEmpty()) continue

                val ext = ep.optString("container_extension", "mkv").trim()
                val epTitle = ep.optString("title", ep.optString("name", "")).trim()
                val url = "${creds.base}/series/${creds.username}/${creds.password}/$epId.$ext"

                val item = JSONObject()
                item.put("name", if (epTitle.isNotEmpty()) epTitle else "Episode $sk-${i + 1}")
                item.put("url", url)
                out.put(item)
            }
        }
        return if (out.length() > 0) out else null
    }

    /**
     * One file per playlist in the app's private files directory. It holds every series of that
     * playlist as separate objects keyed by getCacheKey.
     */
    private fun getCacheFile(): File {
        val fileSafe = safe(playlistName)
        return File(filesDir, "playlist_${fileSafe}_series_details_cache.json")
    }

    /**
     * Returns null when the file is missing, has no entry for this series, or cannot be read or
     * parsed. Values come back as org.json types, so genres arrive as a JSONArray rather than a
     * List. applyData accepts both forms.
     */
    private fun readFileCache(): MutableMap<String, Any?>? {
        return try {
            val f = getCacheFile()
            if (!f.exists()) return null

            val text = f.bufferedReader().use { it.readText() }
            val root = JSONObject(text)

            val obj = root.optJSONObject(getCacheKey()) ?: return null
            val out = mutableMapOf<String, Any?>()
            val it = obj.keys()
            while (it.hasNext()) {
                val k = it.next()
                out[k] = obj.get(k)
            }
            out
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Read-modify-write of the whole file: it replaces only this series' entry and keeps the
     * others. JSONObject.wrap turns the genre List into a JSONArray. Any failure is ignored, and
     * the data stays only in memory.
     */
    private fun writeFileCache(data: MutableMap<String, Any?>) {
        try {
            val f = getCacheFile()
            val root = if (!f.exists()) JSONObject() else JSONObject(f.bufferedReader().use { it.readText() })

            val dataObj = JSONObject()
            for ((k, v) in data) dataObj.put(k, JSONObject.wrap(v))

            root.put(getCacheKey(), dataObj)
            f.bufferedWriter().use { it.write(root.toString()) }
        } catch (_: Exception) { }
    }

    /**
     * May run on a loader thread (cache hits) or on the UI thread (network result), so image loads
     * and the resume scan are posted through runUiIfAlive. Missing keys keep the current field
     * values. The backdrop is normalised in place, so the map passed in, which may be a memCache
     * entry, is changed too.
     */
    private fun applyData(d: MutableMap<String, Any?>) {
        val fixedBackdrop = when (val b = d["backdropUrl"]) {
            is String -> b.replace("\\/", "/")
            is List<*> -> b.firstOrNull()?.toString()?.replace("\\/", "/") ?: ""
            else -> ""
        }
        d["backdropUrl"] = fixedBackdrop

        val newPoster = cleanUrl(d["posterUrl"]?.toString())
        val newBackdrop = cleanUrl(d["backdropUrl"]?.toString())

        if (newPoster.isNotEmpty()) {
            posterUrl = newPoster
            runUiIfAlive {
                Glide.with(this@SeriesDetailsActivity)
                    .load(newPoster)
                    .placeholder(R.drawable.ic_movie_placeholder)
                    .into(posterView)
            }
        }

        if (newBackdrop.isNotEmpty()) {
            backdropUrl = newBackdrop
            runUiIfAlive {
                Glide.with(this@SeriesDetailsActivity)
                    .load(newBackdrop)
                    .centerCrop()
                    .into(backdropView)
            }
        } else {
            // With no usable backdrop, the poster also fills the backdrop view, and it becomes the
            // image passed on by the play button.
            if (newPoster.isNotEmpty()) {
                backdropUrl = newPoster
                runUiIfAlive {
                    Glide.with(this@SeriesDetailsActivity)
                        .load(newPoster)
                        .centerCrop()
                        .into(backdropView)
                }
            }
        }

        // Each numeric field accepts a Number or a numeric string, so both the fetched map and the
        // file cache values parse.
        rating = (d["rating"] as? Number)?.toDouble() ?: (d["rating"]?.toString()?.toDoubleOrNull() ?: rating)
        releaseDate = d["releaseDate"]?.toString() ?: releaseDate
        runtimeMin = (d["runtimeMin"] as? Number)?.toInt() ?: (d["runtimeMin"]?.toString()?.toIntOrNull() ?: runtimeMin)
        genres = (d["genres"] as? List<*>)?.map { it.toString() } ?: (d["genres"] as? JSONArray)?.let { splitGenres(it) } ?: genres
        overview = d["overview"]?.toString() ?: overview
        addedDate = d["addedDate"]?.toString() ?: addedDate

        firstEpisodeUrl = d["firstEpisodeUrl"]?.toString() ?: firstEpisodeUrl
        firstEpisodeTitle = d["firstEpisodeTitle"]?.toString() ?: firstEpisodeTitle
        episodesJson = d["episodesJson"]?.toString() ?: episodesJson

        // The scan sets the resume button, so it runs on the UI thread also when the cached data
        // is applied from the loader thread.
        runUiIfAlive {
            checkLastWatchedEpisode()

            // ✅ لو فتحنا قبل episodesJson كان فاضي، ندي تحديث إضافي بعد الرجوع مباشرة
            if (pendingResumeRefresh) {
                pendingResumeRefresh = false
                checkLastWatchedEpisode()
            }
        }
    }

    /**
     * Text made only of digits is read as an epoch timestamp. Values below 10000000000 count as
     * seconds and are multiplied by 1000, so the ten-digit "1700000000" is treated as seconds,
     * while a thirteen-digit value is used as milliseconds. The result is formatted as dd/MM/yyyy.
     * Any other text is returned unchanged.
     */
    private fun formatAddedDate(addedRaw: String): String {
        if (addedRaw.isBlank()) return ""

        val onlyDigits = addedRaw.all { it.isDigit() }
        if (onlyDigits) {
            val tsNum = addedRaw.toLongOrNull() ?: return ""
            val ts = if (tsNum < 10000000000L) tsNum * 1000 else tsNum
            val date = Date(ts)
            val fmt = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            return fmt.format(date)
        }

        return addedRaw
    }

    /**
     * Decides whether a failed refresh counts as a total failure or as showing cached data only.
     */
    private fun hasLocalData(): Boolean {
        return posterUrl.isNotEmpty() || overview.isNotEmpty() || rating > 0.0 || releaseDate.isNotEmpty() || runtimeMin > 0 || genres.isNotEmpty()
    }

    /**
     * Redraws every text view from the fields, so it can be called after any change. Missing parts
     * show "N/A". The year is the text before the first dash of the release date. The rating is
     * halved and clamped to 0 to 5, so 8.6 shows as 4.3, and 0 or less shows "N/A".
     */
    private fun updateUi() {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        errorText.visibility = if (!error.isNullOrEmpty()) View.VISIBLE else View.GONE
        errorText.text = error ?: ""

        val year = (if (releaseDate.isNotBlank()) releaseDate.split("-").first() else "").ifBlank { "N/A" }
        val genreText = (if (genres.isNotEmpty()) genres.joinToString(", ") else "").ifBlank { "N/A" }
        val durationText = if (runtimeMin > 0) "${runtimeMin} دقيقة" else "N/A"

        metaView.text = "${year} • ${durationText} • ${genreText}"

        val rating5 = (rating / 2.0).coerceIn(0.0, 5.0)
        ratingView.text = if (rating5 <= 0.0) "N/A" else "%.1f".format(rating5)

        updateStars(rating5)

        overviewView.text = if (overview.isNotBlank()) overview else "لا يوجد وصف متاح لهذا المسلسل"

        favBtn.text = if (isFav) "إزالة من المفضلة" else "إضافة إلى المفضلة"

        val formattedDate = formatAddedDate(addedDate)
        val displayDate = if (formattedDate.isNotBlank()) formattedDate else "N/A"
        addedDateView.text = "تمت إضافة المسلسل: $displayDate"
        addedDateView.visibility = View.VISIBLE
    }

    /**
     * Rounds to the nearest half star. For 3.65: 3.65 × 2 = 7.3, which rounds to 7, giving 3.5, so
     * 3 full stars and 1 half star. For 4.8: 9.6 rounds to 10, giving 5 full stars.
     */
    private fun updateStars(rating5: Double) {
        if (rating5 <= 0.0) {
            setStarIcons(0, false)
            return
        }

        val half = ((rating5 * 2).roundToInt() / 2.0)
        val full = half.toInt()
        val hasHalf = (half - full) >= 0.5

        setStarIcons(full, hasHalf)
    }

    /**
     * Stars before fullCount are full, the star at fullCount is half when hasHalf is set, and the
     * rest are empty. A count of 5 with hasHalf set has no sixth star, so nothing extra is drawn.
     */
    private fun setStarIcons(fullCount: Int, hasHalf: Boolean) {
        val stars = listOf(star1, star2, star3, star4, star5)
        for (i in stars.indices) {
            val iconRes = when {
                i < fullCount -> R.drawable.ic_star_full
                i == fullCount && hasHalf -> R.drawable.ic_star_half
                else -> R.drawable.ic_star_empty
            }
            stars[i].setImageResource(iconRes)
        }
    }

    /**
     * Runs from both onCreate and onResume, because the bars can come back while the screen is
     * away. A swipe shows them only for a short time.
     */
    private fun hideSystemBars() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * Favourites are a string set of trimmed series URLs, one set per playlist. An empty URL is
     * never a favourite.
     */
    private fun loadFavState() {
        val set = prefs.getStringSet(getFavKey(), emptySet()) ?: emptySet()
        val s = seriesUrl.trim()
        isFav = s.isNotEmpty() && set.contains(s)
    }

    /**
     * Works on a copy, because Android's SharedPreferences does not allow the set returned by
     * getStringSet to be modified. Toggles membership, saves asynchronously with apply, and
     * redraws the button text.
     */
    private fun toggleFav() {
        val s = seriesUrl.trim()
        if (s.isEmpty()) return

        val set = prefs.getStringSet(getFavKey(), emptySet()) ?: emptySet()
        val newSet = set.toMutableSet()

        if (newSet.contains(s)) {
            newSet.remove(s)
            isFav = false
        } else {
            newSet.add(s)
            isFav = true
        }

        prefs.edit().putStringSet(getFavKey(), newSet).apply()
        updateUi()
    }

    /**
     * Moves this series to the front of the playlist's recent list, removing any earlier copy, and
     * keeps at most 50 entries. A stored value of the wrong type throws ClassCastException, and
     * the list then starts from empty.
     */
    private fun addToRecent() {
        val s = seriesUrl.trim()
        if (s.isEmpty()) return

        val key = getRecentKey()
        val saved = try {
            loadRecentUrls(prefs, key)
        } catch (_: ClassCastException) {
            emptyList()
        }

        val list = saved
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toMutableList()

        list.remove(s)
        list.add(0, s)

        while (list.size > 50) list.removeAt(list.lastIndex)

        saveRecentUrls(prefs, key, list)
    }

    /**
     * Without a first-episode URL, it shows a toast and stops. With an episode list, the player
     * gets series mode starting at index 0. If the built-in player cannot start, the URL goes to
     * an external app.
     */
    private fun playSeries() {
        val e = firstEpisodeUrl.trim()
        if (e.isEmpty()) {
            Toast.makeText(this, "لا توجد حلقات متاحة لهذا المسلسل", Toast.LENGTH_SHORT).show()
            return
        }

        addToRecent()

        try {
            val intent = Intent(this, NativeVodPlayerActivity::class.java).apply {
                putExtra("url", e)
                val displayTitle = if (firstEpisodeTitle.isNotEmpty()) "$seriesTitle - $firstEpisodeTitle" else seriesTitle
                putExtra("title", displayTitle)
                if (episodesJson.isNotBlank()) {
                    putExtra("from_series", true)
                    putExtra("current_index", 0)
                    putExtra("episodes_json", episodesJson)
                } else {
                    putExtra("from_series", false)
                }
            }
            startActivity(intent)
        } catch (_: Exception) {
            openInVlcOrExternal(e)
        }
    }

    private fun openInVlcOrExternal(url: String) {
        val u = url.trim()
        if (u.isEmpty()) return

        val vlcIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.parse(u), "video/*")
            setPackage("org.videolan.vlc")
        }

        if (vlcIntent.resolveActivity(packageManager) != null) {
            startActivity(vlcIntent)
            return
        }

        val chooser = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.parse(u), "video/*")
        }

        if (chooser.resolveActivity(packageManager) != null) {
            startActivity(chooser)
            return
        }

        Toast.makeText(this, "لا يوجد مشغل فيديو على الجهاز", Toast.LENGTH_SHORT).show()
    }

    private fun cleanUrl(u0: String?): String {
        var u = (u0 ?: "").trim()
        if (u.isEmpty()) return ""

        if (u.startsWith("[") && u.endsWith("]")) {
            u = u.substring(1, u.length - 1).trim()
        }

        u = u.replace("\"", "").replace("'", "").trim()
        if (u.isEmpty() || u == "null") return ""

        var lu = u.lowercase(Locale.ROOT)

        if (lu.startsWith("//")) {
            u = "https:$u"
            lu = u.lowercase(Locale.ROOT)
        }

        if (lu.startsWith("www.youtube.com") || lu.startsWith("youtube.com") || lu.startsWith("youtu.be")) {
            if (!lu.startsWith("http://") && !lu.startsWith("https://")) {
                u = "https://$u"
                lu = u.lowercase(Locale.ROOT)
            }
        }

        val ytId = Regex("^[A-Za-z0-9_-]{10,15}$")
        if (!lu.startsWith("http://") && !lu.startsWith("https://") && ytId.matches(u)) {
            u = "https://youtu.be/$u"
            lu = u.lowercase(Locale.ROOT)
        }

        if (!lu.startsWith("http://") && !lu.startsWith("https://")) return ""

        return u
    }

    /**
     * Accepts only an integer series_id query value. Missing or non-numeric values give null.
     */
    private fun extractSeriesId(url: String): Int? {
        return try {
            val uri = Uri.parse(url.trim())
            val sid = uri.getQueryParameter("series_id")
            sid?.toIntOrNull()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Accepts a JSONArray, dropping blank items, or text split on commas, pipes and slashes. For
     * example, "Drama | Crime/Thriller" gives three genres. Null, empty and "null" give an empty
     * list.
     */
    private fun splitGenres(g: Any?): List<String> {
        if (g == null) return emptyList()
        if (g is JSONArray) {
            return (0 until g.length())
                .mapNotNull { i ->
                    val x = g.optString(i, "").trim()
                    if (x.isEmpty()) null else x
                }
        }
        val s = g.toString().trim()
        if (s.isEmpty() || s == "null") return emptyList()
        return s.split(Regex("[,|/]")).map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * Tries, in order: duration_secs as a number of seconds, then duration as h:m:s or as two
     * colon-separated parts, then a plain positive number taken as minutes. For example, "1:30:00"
     * gives 90, and "42" gives 42. A two-part value is read as minutes:seconds, so "45:30" gives
     * 45. Non-numeric parts count as 0, and anything else gives 0.
     */
    private fun parseRuntimeMin(info: JSONObject?): Int {
        if (info == null) return 0
        try {
            val ds = info.opt("duration_secs")
            if (ds is Number) return (ds.toDouble() / 60.0).toInt()

            val dur = info.optString("duration", "").trim()
            if (dur.contains(":")) {
                val parts = dur.split(":").map { it.toIntOrNull() ?: 0 }
                if (parts.size == 3) return ((parts[0] * 3600 + parts[1] * 60 + parts[2]) / 60.0).toInt()
                if (parts.size == 2) return ((parts[0] * 60 + parts[1]) / 60.0).toInt()
            }

            val asInt = dur.toIntOrNull()
            if (asInt != null && asInt > 0) return asInt
        } catch (_: Exception) { }
        return 0
    }

    private data class XtreamCreds(
        val base: String,
        val username: String,
        val password: String
    )

    /**
     * Looks up the stored "playlists" JSON array and parses the URL of the first entry whose
     * trimmed name matches the playlist name, ignoring case.
     */
    private fun getPlaylistCredsByName(): XtreamCreds? {
        val jsonStr = prefs.getString("playlists", null) ?: return null
        return try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val n = obj.optString("name", "")
                val u = obj.optString("url", "")
                if (n.trim().equals(playlistName.trim(), ignoreCase = true)) {
                    return parseXtreamCredsFromUrl(u)
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    private fun getXtreamCreds(): XtreamCreds? {
        val fromSeriesUrl = parseXtreamCredsFromUrl(seriesUrl)
        if (fromSeriesUrl != null) return fromSeriesUrl
        return getPlaylistCredsByName()
    }

    private fun parseXtreamCredsFromUrl(url: String): XtreamCreds? {
        return try {
            val u = URI(url.trim())
            val query = u.rawQuery ?: ""
            val params = query.split("&")
                .mapNotNull {
                    val kv = it.split("=")
                    if (kv.size == 2) kv[0] to kv[1] else null
                }
                .toMap()

            val username = params["username"] ?: params["user"] ?: ""
            val password = params["password"] ?: params["pass"] ?: ""
            if (username.isEmpty() || password.isEmpty()) return null

            val base = "${u.scheme}://${u.host}${if (u.port > 0) ":${u.port}" else ""}"
            XtreamCreds(base, username, password)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Blocking GET with 10-second connect and read timeouts. Any status other than 200 throws, and
     * a body that is not a JSON object throws from the parser. Callers run it off the UI thread.
     */
    private fun getJsonObject(urlStr: String): JSONObject {
        val url = URL(urlStr)
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        conn.requestMethod = "GET"
        conn.setRequestProperty("Accept", "application/json")

        // The connection is released on the failing paths too.
        val text = try {
            val code = conn.responseCode
            if (code != 200) throw Exception("HTTP $code")

            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }

        val clean = text.trim()
        return JSONObject(clean)
    }
}
