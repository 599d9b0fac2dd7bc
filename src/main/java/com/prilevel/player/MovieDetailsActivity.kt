/*
 * Shows the details screen for one movie of a playlist. The launching intent supplies the playlist
 * name, title, stream URL and a first poster, and onCreate binds the views, reads the favorite
 * flag and calls bootstrap. bootstrap looks for details in the shared in-memory map, then in a
 * per-playlist JSON file, and otherwise calls refreshFromXtream. refreshFromXtream fetches
 * get_vod_info from a server derived from the movie URL or the stored playlist, flattens the
 * answer into one map and writes it to both caches. applyData copies such a map into the fields,
 * and updateUi renders those fields with the loading and error state; worker threads post their
 * view changes through runOnUiThread.
 */
package com.prilevel.player

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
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

import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

class MovieDetailsActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_PLAYLIST_NAME = "playlist_name"
        private const val EXTRA_MOVIE_TITLE = "movie_title"
        private const val EXTRA_MOVIE_URL = "movie_url"
        private const val EXTRA_POSTER_URL = "poster_url"

        /**
         * Packs the four values into extras under the companion keys and launches the screen from
         * ctx; onCreate reads them back with orEmpty, so a missing extra becomes an empty string.
         */
        fun start(
            ctx: Context,
            playlistName: String,
            movieTitle: String,
            movieUrl: String,
            posterUrl: String
        ) {
            val intent = Intent(ctx, MovieDetailsActivity::class.java).apply {
                putExtra(EXTRA_PLAYLIST_NAME, playlistName)
                putExtra(EXTRA_MOVIE_TITLE, movieTitle)
                putExtra(EXTRA_MOVIE_URL, movieUrl)
                putExtra(EXTRA_POSTER_URL, posterUrl)
            }
            ctx.startActivity(intent)
        }

        // In-memory cache for movie details, shared by the loader and refresh threads of every
        // instance, so it is a concurrent map.
        private val memCache = ConcurrentHashMap<String, MutableMap<String, Any?>>()
    }

    /**
     * Opened in onCreate; holds the favorites set, the recent list and the stored playlists JSON
     * that getPlaylistCredsByName searches.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Its sanitized form prefixes the favorite and recent keys, the cache file name and the cache
     * key, and its trimmed form is matched against stored playlist names ignoring case.
     */
    private lateinit var playlistName: String
    private lateinit var movieTitle: String
    /**
     * The last path segment gives the vod_id, the path may carry credentials, and the trimmed
     * value identifies the movie in favorites and recents.
     */
    private lateinit var movieUrl: String
    private lateinit var initialPoster: String

    // UI
    private lateinit var backdropView: ImageView
    private lateinit var posterView: ImageView
    private lateinit var titleView: TextView
    private lateinit var metaView: TextView
    private lateinit var ratingView: TextView
    private lateinit var addedDateView: TextView
    private lateinit var star1: ImageView
    private lateinit var star2: ImageView
    private lateinit var star3: ImageView
    private lateinit var star4: ImageView
    private lateinit var star5: ImageView

    private lateinit var trailerBtn: Button
    private lateinit var overviewView: TextView
    private lateinit var progress: ProgressBar
    private lateinit var errorText: TextView
    private lateinit var playBtn: Button
    private lateinit var favBtn: Button

    // Data
    private var posterUrl: String = ""
    private var backdropUrl: String = ""
    private var addedDate: String = ""
    /**
     * Kept as received; updateUi halves it and clamps it to 0..5 for the stars.
     */
    private var rating: Double = 0.0
    private var releaseDate: String = ""
    /**
     * Zero means unknown and is shown as N/A.
     */
    private var runtimeMin: Int = 0
    private var genres: List<String> = emptyList()
    private var overview: String = ""
    private var trailerUrl: String = ""

    /**
     * Mirrors whether the trimmed movieUrl is in the favorites set; loadFavState sets it and
     * toggleFav flips it.
     */
    private var isFav: Boolean = false

    /**
     * Starts true, so every button ignores taps until bootstrap or refreshFromXtream clears it.
     */
    private var loading: Boolean = true
    /**
     * Null or empty hides the error text; refreshFromXtream checks for null before adding its
     * cache-only notice.
     */
    private var error: String? = null

    /**
     * prefs must exist before loadFavState, and the views must be bound before setupButtons and
     * the poster load, so the calls keep this order; bootstrap comes last because updateUi touches
     * every bound view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("iptv_prefs", MODE_PRIVATE)

        playlistName = intent.getStringExtra(EXTRA_PLAYLIST_NAME).orEmpty()
        movieTitle = intent.getStringExtra(EXTRA_MOVIE_TITLE).orEmpty()
        movieUrl = intent.getStringExtra(EXTRA_MOVIE_URL).orEmpty()
        initialPoster = intent.getStringExtra(EXTRA_POSTER_URL).orEmpty()

        setContentView(R.layout.activity_movie_details)
        hideSystemBars()

        bindViews()
        setupButtons()
        loadFavState()

        // صورة مبدئية سريعة
        posterUrl = cleanUrl(initialPoster)
        // The first poster passes through cleanUrl, so a bracketed, quoted or scheme-less value is
        // normalized, and a value without http(s) falls back to the placeholder.
        if (posterUrl.isNotEmpty()) {
            Glide.with(this).load(posterUrl).centerCrop().into(posterView)
        } else {
            posterView.setImageResource(R.drawable.ic_movie_placeholder)
        }

        titleView.text = movieTitle

        bootstrap()
    }

    override fun onResume() {
        super.onResume()
        // Hides the bars again on each resume, as after returning from a player.
        hideSystemBars()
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

        star1 = findViewById(R.id.detailsStar1)
        star2 = findViewById(R.id.detailsStar2)
        star3 = findViewById(R.id.detailsStar3)
        star4 = findViewById(R.id.detailsStar4)
        star5 = findViewById(R.id.detailsStar5)
    }

    /**
     * The trailer button also needs a non-blank trailerUrl, while updateUi hides that button when
     * there is none.
     */
    private fun setupButtons() {
        playBtn.setOnClickListener {
            if (!loading) playMovie()
        }

        favBtn.setOnClickListener {
            if (!loading) toggleFav()
        }

        trailerBtn.setOnClickListener {
            if (!loading && trailerUrl.isNotBlank()) playTrailer()
        }
    }

    /**
     * Lowercases, then replaces each character outside a-z, 0-9, underscore and hyphen with an
     * underscore, e.g. "My List 1" becomes my_list_1.
     */
    private fun safe(s: String): String =
        s.trim().lowercase(Locale.ROOT).replace(Regex("[^a-z0-9_\\-]"), "_")

    private fun getFavKey(): String = "pl_${safe(playlistName)}_movie_favs"
    private fun getRecentKey(): String = "pl_${safe(playlistName)}_movie_recent"

    // vod_id من رابط الفيلم
    private fun getVodId(): Int? = extractVodId(movieUrl)

    /**
     * Example: playlist "Home" and a URL ending in 123.mkv give home::vod_123; with no parsable
     * vod_id the id part is 0.
     */
    private fun getCacheKey(): String {
        val pl = safe(playlistName)
        val vodId = getVodId() ?: 0
        return "$pl::vod_$vodId"
    }

    private fun flutterDocsDir(): File {
        val base = filesDir.parentFile ?: filesDir
        val d = File(base, "app_flutter")
        if (!d.exists()) d.mkdirs()
        return d
    }

    private fun moviesCacheFile(): File {
        val safeName = safe(playlistName)
        return File(flutterDocsDir(), "playlist_${safeName}_movies.json.gz")
    }

    // ===== Load (cache first) =====
    private fun bootstrap() {
        // Runs on the UI thread, so the spinner shows before the worker starts; the worker tries
        // the memory map, then the file cache, and fetches only when both miss.
        loading = true
        error = null
        updateUi()

        Thread {
            try {
                // 1) memory cache
                val mem = memCache[getCacheKey()]
                // A cache hit clears loading at once and then starts a background refresh, so the
                // stored details show first and are replaced when the server answers.
                if (mem != null) {
                    applyData(mem)
                    runOnUiThread { loading = false; updateUi() }
                    // refresh background
                    refreshFromXtream(background = true)
                    return@Thread
                }

                // 2) file cache
                val fileCache = readFileCache()
                if (fileCache != null) {
                    // The file entry is copied into the memory map so a later visit to the same
                    // movie skips the file read.
                    memCache[getCacheKey()] = fileCache
                    applyData(fileCache)
                    runOnUiThread { loading = false; updateUi() }
                    // refresh background
                    refreshFromXtream(background = true)
                    return@Thread
                }

                // 3) fetch
                refreshFromXtream(background = false)
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    loading = false
                    error = "فشل تحميل تفاصيل الفيلم"
                    updateUi()
                }
            }
        }.start()
    }

    /**
     * With background false the spinner is shown and failures become errors. With background true
     * it runs behind cached data: a missing vod_id stays silent, and a failed fetch only adds a
     * notice while loading is left as it was.
     */
    private fun refreshFromXtream(background: Boolean) {
        if (!background) {
            runOnUiThread {
                loading = true
                error = null
                updateUi()
            }
        }

        Thread {
            val vodId = getVodId()
            if (vodId == null) {
                runOnUiThread {
                    loading = false
                    if (!background) {
                        error = "فشل قراءة معرف الفيلم (vod_id)"
                    }
                    updateUi()
                }
                return@Thread
            }

            try {
                // Credentials come from the movie URL path first, then from the matching stored
                // playlist; with neither, the exception lands in the catch below.
                val creds = getXtreamCreds() ?: throw Exception("Xtream creds not found")

                val url =
                    "${creds.base}/player_api.php?username=${creds.username}&password=${creds.password}&action=get_vod_info&vod_id=$vodId"

                // The answer may hold an info object and a movie_data object, either of which can
                // be missing, so each read below tolerates null.
                val root = getJsonObject(url)

                val info = root.optJSONObject("info")
                val movieData = root.optJSONObject("movie_data")

                // The added date prefers movie_data over info; the literal null text and "0" both
                // count as no date.
                var addedDate = movieData?.optString("added", "") ?: ""
                if (addedDate.isBlank()) addedDate = info?.optString("added", "") ?: ""
                addedDate = addedDate.trim().let { if (it.equals("null", true) || it == "0") "" else it }

                // The poster prefers movie_data.stream_icon, then info's movie_image, cover_big,
                // cover and stream_icon; each optString default is the next key, used only when
                // the earlier key is absent.
                var posterRaw = movieData?.optString("stream_icon", "") ?: ""
                if (posterRaw.trim().isEmpty()) {
                    posterRaw = info?.optString(
                        "movie_image",
                        info.optString(
                            "cover_big",
                            info.optString("cover", info.optString("stream_icon", ""))
                        )
                    ) ?: ""
                }

                var backdropRaw = ""
                if (info != null) {
                    // The backdrop comes from backdrop_path, then backdrop, then the first entry
                    // of the backdrop_paths array.
                    backdropRaw = info.optString("backdrop_path", info.optString("backdrop", "")).trim()
                    if (backdropRaw.isEmpty()) {
                        val bp = info.optJSONArray("backdrop_paths")
                        if (bp != null && bp.length() > 0) backdropRaw = bp.optString(0, "").trim()
                    }
                }

                val overviewRaw = info?.optString("plot", info.optString("description", ""))?.trim() ?: ""

                // The rating comes from the first of info.rating, info.vote_average and
                // movie_data.rating that opt returns; numbers are used directly and text is
                // parsed, so "7.5" gives 7.5 and unparsable text gives 0.0.
                val ratingRaw = info?.opt("rating") ?: info?.opt("vote_average") ?: movieData?.opt("rating")
                val ratingDouble = when (ratingRaw) {
                    is Number -> ratingRaw.toDouble()
                    else -> ratingRaw?.toString()?.toDoubleOrNull() ?: 0.0
                }

                // The release date tries movie_data releaseDate and release_date, then info
                // releasedate and release_date, and drops the null text and "0" like the added
                // date.
                var releaseRaw = movieData?.optString("releaseDate", movieData.optString("release_date", "")) ?: ""
                if (releaseRaw.isBlank()) {
                    releaseRaw = info?.optString("releasedate", info.optString("release_date", "")) ?: ""
                }
                releaseRaw = releaseRaw.trim().let { if (it.equals("null", true) || it == "0") "" else it }

                val genresList = splitGenres(info?.opt("genre") ?: movieData?.opt("genre"))
                val runtimeMinRaw = parseRuntimeMin(info)

                // The trailer is searched depth-first in movie_data, then info, then the whole
                // response.
                val trailerRaw =
                    findTrailer(movieData).ifEmpty { findTrailer(info) }.ifEmpty { findTrailer(root) }

                // The keys match what applyData and readFileCache use; backdropUrl is a string
                // here, though applyData also accepts a list.
                val mapped = mutableMapOf<String, Any?>(
                    "posterUrl" to posterRaw.trim(),
                    "backdropUrl" to backdropRaw,
                    "rating" to ratingDouble,
                    "releaseDate" to releaseRaw,
                    "runtimeMin" to runtimeMinRaw,
                    "genres" to genresList,
                    "overview" to overviewRaw,
                    "trailerUrl" to trailerRaw,
                    "addedDate" to addedDate
                )

                // cache
                memCache[getCacheKey()] = mapped
                writeFileCache(mapped)

                // error is cleared so that an earlier cache-only notice goes away once fresh data
                // arrives.
                runOnUiThread {
                    applyData(mapped)
                    error = null
                    loading = false
                    updateUi()
                }
            } catch (e: Exception) {
                // If any detail is already shown, the failure becomes a cache-only notice, and an
                // existing message is kept rather than replaced.
                e.printStackTrace()
                val hasAny = hasLocalData()
                runOnUiThread {
                    if (!hasAny) {
                        error = "فشل تحميل تفاصيل الفيلم"
                    } else if (error == null) {
                        error = "تم تحميل معلومات من الكاش فقط"
                    }
                    if (!background) loading = false
                    updateUi()
                }
            }
        }.start()
    }

    /**
     * Walks objects and arrays depth-first and returns the first trimmed string whose key contains
     * "trail" in any case and is neither empty nor the null text, e.g. {"youtube_trailer":"abc"}
     * yields abc. A non-matching value is searched before the next key, in JSONObject iteration
     * order.
     */
    private fun findTrailer(o: Any?): String {
        when (o) {
            is JSONObject -> {
                val keys = o.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val v = o.opt(k)
                    if (k.lowercase(Locale.ROOT).contains("trail") && v is String) {
                        val t = v.trim()
                        if (t.isNotEmpty() && t != "null") return t
                    }
                    val r = findTrailer(v)
                    if (r.isNotEmpty()) return r
                }
            }
            is JSONArray -> {
                for (i in 0 until o.length()) {
                    val r = findTrailer(o.opt(i))
                    if (r.isNotEmpty()) return r
                }
            }
        }
        return ""
    }

    /**
     * True when any detail shown in the meta, rating, overview or poster has a value; the trailer,
     * backdrop and added date are not counted.
     */
    private fun hasLocalData(): Boolean {
        return posterUrl.isNotEmpty() ||
                overview.isNotEmpty() ||
                rating > 0.0 ||
                releaseDate.isNotEmpty() ||
                runtimeMin > 0 ||
                genres.isNotEmpty()
    }

    /**
     * All-digit text is an epoch timestamp: values of at least 10000000000 are taken as
     * milliseconds and smaller ones as seconds, e.g. 1700000000 becomes 1700000000000 ms, then
     * formatted dd/MM/yyyy in the default time zone. Digit strings too long for a Long give an
     * empty result, and other text is returned unchanged.
     */
    private fun formatAddedDate(addedRaw: String): String {
        if (addedRaw.isBlank()) return ""

        val looksNumeric = addedRaw.all { it.isDigit() }
        if (looksNumeric) {
            val ms = addedRaw.toLongOrNull() ?: return ""
            // timestamp >= 1e10 يعتبر milliseconds
            val millis = if (ms >= 10000000000L) ms else ms * 1000
            val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            return sdf.format(Date(millis))
        }

        // fallback: راجّع النص كما هو
        return addedRaw
    }

    /**
     * One JSON object per playlist in filesDir, keyed by getCacheKey, so all movies of a playlist
     * share this file.
     */
    private fun getCacheFile(): File {
        val pl = safe(playlistName)
        return File(filesDir, "playlist_${pl}_movie_details_cache.json")
    }

    /**
     * Returns this movie's entry as a map of raw JSON values, where genres come back as a
     * JSONArray that applyData handles. A missing file, missing entry or parse failure gives null,
     * so bootstrap falls through to a fetch.
     */
    private fun readFileCache(): MutableMap<String, Any?>? {
        return try {
            val f = getCacheFile()
            if (!f.exists()) return null
            val txt = f.readText(Charsets.UTF_8)
            val root = JSONObject(txt)
            val entry = root.optJSONObject(getCacheKey()) ?: return null
            mutableMapOf<String, Any?>().apply {
                val ks = entry.keys()
                while (ks.hasNext()) {
                    val k = ks.next()
                    put(k, entry.get(k))
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Reads the whole file, replaces only this movie's entry and rewrites it; any exception is
     * swallowed, so a caching failure never reaches the UI.
     */
    private fun writeFileCache(data: Map<String, Any?>) {
        try {
            val f = getCacheFile()
            val root = if (f.exists()) JSONObject(f.readText(Charsets.UTF_8)) else JSONObject()
            val entry = JSONObject()
            // wrap stores the genres list as a JSON array, which applyData reads back.
            for ((k, v) in data) entry.put(k, JSONObject.wrap(v))
            root.put(getCacheKey(), entry)
            f.writeText(root.toString(), Charsets.UTF_8)
        } catch (_: Exception) {}
    }

    /**
     * Takes maps from the fetch or from the file cache, so each value is coerced by its type, and
     * a missing or unparsable rating, date, runtime, genre or overview keeps the current field.
     * trailerUrl is always replaced, even by an empty string. bootstrap may call this off the UI
     * thread, which is why the Glide loads are posted.
     */
    private fun applyData(d: MutableMap<String, Any?>) {
        Log.d("MovieDetailsDbgRaw", "rawPoster=${d["posterUrl"]}   rawBackdrop=${d["backdropUrl"]}")


        // backdrop قد يأتي List أو String
        val backdropAny = d["backdropUrl"]
        // A list backdrop uses its first element, and backslash-escaped slashes become plain
        // slashes; the result is written back into the map, which is the same object the memory
        // cache holds.
        val backdropStr = when (backdropAny) {
            is String -> backdropAny.replace("\\/", "/")
            is List<*> -> (backdropAny.firstOrNull()?.toString() ?: "").replace("\\/", "/")
            else -> ""
        }
        d["backdropUrl"] = backdropStr



        val p = cleanUrl(d["posterUrl"]?.toString())
        val b = cleanUrl(d["backdropUrl"]?.toString())
        val t = cleanUrl(d["trailerUrl"]?.toString())

        // The loads are skipped once the screen is destroyed, since Glide refuses a destroyed
        // activity.
        if (p.isNotEmpty()) {
            posterUrl = p
            runOnUiThread {
                if (!isDestroyed) Glide.with(this).load(p).placeholder(R.drawable.ic_movie_placeholder).into(posterView)
            }
        }

        // Without a usable backdrop, the poster also fills the backdrop, cropped to size.
        if (b.isNotEmpty()) {
            backdropUrl = b
            runOnUiThread { if (!isDestroyed) Glide.with(this).load(b).centerCrop().into(backdropView) }
        } else if (p.isNotEmpty()) {
            backdropUrl = p
            runOnUiThread { if (!isDestroyed) Glide.with(this).load(p).centerCrop().into(backdropView) }
        }
        Log.d("MovieDetailsDbg", "posterUrl=$posterUrl   backdropUrl=$backdropUrl")
        trailerUrl = t

        rating = when (val r = d["rating"]) {
            is Number -> r.toDouble()
            else -> r?.toString()?.toDoubleOrNull() ?: rating
        }
        releaseDate = (d["releaseDate"] ?: releaseDate).toString()
        runtimeMin = when (val r = d["runtimeMin"]) {
            is Number -> r.toInt()
            else -> r?.toString()?.toIntOrNull() ?: runtimeMin
        }

        val g = d["genres"]
        // Fetched maps hold a List and file-cache maps hold a JSONArray; any other value keeps the
        // current list.
        genres = when (g) {
            is List<*> -> g.map { it.toString() }
            is JSONArray -> splitGenres(g)
            else -> genres
        }

        overview = (d["overview"] ?: overview).toString()
        addedDate = (d["addedDate"] ?: addedDate).toString()
    }

    /**
     * Must run on the UI thread. It rebuilds every text from the fields: the year is whatever
     * precedes the first hyphen of releaseDate, and blank parts show N/A.
     */
    private fun updateUi() {
        progress.visibility = if (loading) View.VISIBLE else View.GONE

        errorText.visibility = if (error.isNullOrEmpty()) View.GONE else View.VISIBLE
        errorText.text = error ?: ""

        val year = releaseDate.takeIf { it.isNotBlank() }?.split("-")?.firstOrNull().orEmpty().ifBlank { "N/A" }
        val genreTxt = genres.takeIf { it.isNotEmpty() }?.joinToString(", ").orEmpty().ifBlank { "N/A" }
        val runtimeTxt = if (runtimeMin > 0) "$runtimeMin دقيقة" else "N/A"
        metaView.text = "$year • $runtimeTxt • $genreTxt"

        // Example: 7.4 becomes 3.7 and 12 is clamped to 5.0; zero or less shows N/A and five empty
        // stars.
        val rating5 = (rating / 2.0).coerceIn(0.0, 5.0)

        ratingView.text = if (rating5 > 0) {
            String.format("%.1f", rating5)
        } else {
            "N/A"
        }

        updateStars(rating5)


        overviewView.text = overview.ifBlank { "لا يوجد وصف متاح لهذا الفيلم" }

        favBtn.text = if (isFav) "إزالة من المفضلة" else "إضافة إلى المفضلة"
        trailerBtn.visibility = if (trailerUrl.isNotBlank()) View.VISIBLE else View.GONE
        // The added-date line stays visible even with no date, showing N/A after the label.
        val addedTxt = formatAddedDate(addedDate).ifBlank { "N/A" }
        addedDateView.text = "تمت إضافة الفيلم: $addedTxt"
        addedDateView.visibility = View.VISIBLE

    }

    /**
     * Rounds to the nearest half star: 3.7 doubled is 7.4, which rounds to 7 and gives 3.5, so
     * three full stars and a half; 3.8 doubled is 7.6, rounding to 8 and giving four full stars.
     */
    private fun updateStars(rating5: Double) {
        if (rating5 <= 0) {
            setStarIcons(0, false)
            return
        }
        val half = (rating5 * 2).roundToInt() / 2.0
        val full = half.toInt()
        val hasHalf = (half - full) >= 0.5
        setStarIcons(full, hasHalf)
    }

    /**
     * Stars before index full are full, the star at index full is half when hasHalf is set, and
     * the rest are empty; a full of 5 fills all five.
     */
    private fun setStarIcons(full: Int, hasHalf: Boolean) {
        val stars = listOf(star1, star2, star3, star4, star5)
        stars.forEachIndexed { i, iv ->
            when {
                i < full -> iv.setImageResource(R.drawable.ic_star_full)
                i == full && hasHalf -> iv.setImageResource(R.drawable.ic_star_half)
                else -> iv.setImageResource(R.drawable.ic_star_empty)
            }
        }
    }

    private fun hideSystemBars() {
        // Hides the status and navigation bars; a swipe from the edge shows them only temporarily.
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    // ===== Favorites + Recent =====
    private fun loadFavState() {
        // Favorites are a string set of trimmed movie URLs under the playlist key; an empty URL is
        // never a favorite.
        val set = prefs.getStringSet(getFavKey(), emptySet()) ?: emptySet()
        val u = movieUrl.trim()
        isFav = u.isNotEmpty() && set.contains(u)
    }

    private fun toggleFav() {
        val u = movieUrl.trim()
        if (u.isEmpty()) return
        // A copy of the stored set is edited, since the set that getStringSet returns must not be
        // modified in place.
        val set = (prefs.getStringSet(getFavKey(), emptySet()) ?: emptySet()).toMutableSet()

        if (set.contains(u)) {
            set.remove(u)
            isFav = false
        } else {
            set.add(u)
            isFav = true
        }

        prefs.edit().putStringSet(getFavKey(), set).apply()
        updateUi()
    }

    private fun addToRecent() {
        // Moves this URL to the front of the recent list, dropping any earlier copy, and keeps
        // only the 50 newest entries; the list is edited in place, so loadRecentUrls must return a
        // mutable list.
        val u = movieUrl.trim()
        if (u.isEmpty()) return
        val raw = loadRecentUrls(prefs, getRecentKey())
        raw.remove(u)
        raw.add(0, u)
        while (raw.size > 50) raw.removeAt(raw.lastIndex)
        saveRecentUrls(prefs, getRecentKey(), raw)
    }

    // ===== Play =====
    private fun playMovie() {
        // The movie is recorded in recents before launch, so it is kept even when the in-app
        // player fails and the external fallback runs.
        val url = movieUrl.trim()
        if (url.isEmpty()) {
            Toast.makeText(this, "رابط الفيلم فارغ", Toast.LENGTH_SHORT).show()
            return
        }

        addToRecent()

        try {
            val i = Intent(this, NativeVodPlayerActivity::class.java).apply {
                putExtra("url", url)
                putExtra("title", movieTitle)
            }
            startActivity(i)
        } catch (_: Exception) {
            openInVlcOrExternal(url)
        }
    }

    /**
     * YouTube links open with a view intent so that the system picks a handler; other URLs go to
     * the in-app player with "(Trailer)" added to the title, and then to an external player.
     */
    private fun playTrailer() {
        val u = trailerUrl.trim()
        if (u.isEmpty()) {
            Toast.makeText(this, "لا يوجد تريلر", Toast.LENGTH_SHORT).show()
            return
        }

        if (u.contains("youtube.com") || u.contains("youtu.be")) {
            try {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(u)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                startActivity(i)
            } catch (_: Exception) {
                Toast.makeText(this, "لا يمكن فتح YouTube", Toast.LENGTH_SHORT).show()
            }
            return
        }

        // محاولة تريلر داخل برنامج
        try {
            val i = Intent(this, NativePlayerActivity::class.java).apply {
                putExtra("url", u)
                putExtra("title", "$movieTitle (Trailer)")
            }
            startActivity(i)
        } catch (_: Exception) {
            openInVlcOrExternal(u)
        }
    }

    private fun openInVlcOrExternal(url: String) {
        val u = url.trim()
        if (u.isEmpty()) return
        val pm = packageManager

        val vlc = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.parse(u), "video/*")
            setPackage("org.videolan.vlc")
        }
        if (vlc.resolveActivity(pm) != null) {
            startActivity(vlc)
            return
        }

        val ext = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.parse(u), "video/*")
        }
        if (ext.resolveActivity(pm) != null) {
            startActivity(ext)
            return
        }

        Toast.makeText(this, "لا يوجد مشغل فيديو على الجهاز", Toast.LENGTH_SHORT).show()
    }

    // ===== Utils =====
    private fun cleanUrl(u0: String?): String {
        var u = (u0 ?: "").trim()
        if (u.isEmpty()) return ""

        // إذا القيمة "[...]" نشيل الأقواس
        if (u.startsWith("[") && u.endsWith("]")) {
            u = u.substring(1, u.length - 1).trim()
        }

        // تنظيف إضافي
        u = u.replace("\"", "").replace("'", "").trim()
        if (u.isEmpty() || u == "null") return ""

        val low = u.lowercase()

        // إذا كانت تبدأ ب // خلّها https
        if (low.startsWith("//")) u = "https:$u"

        // لو رابط يوتيوب بدون https
        val lowFixed = u.lowercase()
        if (lowFixed.startsWith("www.youtube.com") ||
            lowFixed.startsWith("youtube.com") ||
            lowFixed.startsWith("youtu.be")
        ) {
            if (!lowFixed.startsWith("http://") && !lowFixed.startsWith("https://")) {
                u = "https://$u"
            }
        }

        // إذا كان ID فقط (11 حرف عادة)
        val looksLikeYouTubeId = Regex("^[A-Za-z0-9_-]{10,15}\$").matches(u)
        val lowAgain = u.lowercase()
        if (!lowAgain.startsWith("http://") && !lowAgain.startsWith("https://") && looksLikeYouTubeId) {
            u = "https://youtu.be/$u"
        }

        // Relative paths and other schemes are rejected here, and callers treat the empty result
        // as no image or no trailer.
        val ok = u.lowercase()
        if (!ok.startsWith("http://") && !ok.startsWith("https://")) return ""
        return u
    }

    /**
     * Keeps the last path segment up to its first dot, so a path ending in 123.mp4 gives 123; a
     * non-numeric segment or a parse failure gives null.
     */
    private fun extractVodId(movieUrl: String): Int? {
        return try {
            val uri = Uri.parse(movieUrl.trim())
            val last = uri.lastPathSegment ?: return null
            last.split('.').first().toIntOrNull()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Arrays yield their non-blank trimmed items. Any other value is turned into text and split on
     * commas, pipes and slashes, so "Drama, Crime|War" gives Drama, Crime and War, and the null
     * text gives an empty list.
     */
    private fun splitGenres(g: Any?): List<String> {
        if (g == null) return emptyList()
        if (g is JSONArray) {
            val out = mutableListOf<String>()
            for (i in 0 until g.length()) {
                val v = g.optString(i, "").trim()
                if (v.isNotEmpty()) out.add(v)
            }
            return out
        }
        val s = g.toString().trim()
        if (s.isEmpty() || s == "null") return emptyList()
        return s.split(Regex("[,|/]")).map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * Prefers a numeric duration_secs, cut to whole minutes. Otherwise H:MM:SS text is converted
     * (01:45:30 is 6330 s, so 105), two parts are read as minutes and seconds (95:20 gives 95),
     * and a plain positive integer counts as minutes. Non-numeric parts count as 0, and anything
     * else gives 0.
     */
    private fun parseRuntimeMin(info: JSONObject?): Int {
        try {
            val ds = info?.opt("duration_secs")
            if (ds is Number) return (ds.toDouble() / 60.0).toInt()

            val durRaw = info?.optString("duration", "")?.trim() ?: ""
            if (durRaw.contains(":")) {
                val parts = durRaw.split(":").map { it.toIntOrNull() ?: 0 }
                if (parts.size == 3) return (((parts[0] * 3600) + (parts[1] * 60) + parts[2]) / 60.0).toInt()
                if (parts.size == 2) return (((parts[0] * 60) + parts[1]) / 60.0).toInt()
            }

            val maybeMin = durRaw.toIntOrNull()
            if (maybeMin != null && maybeMin > 0) return maybeMin

            return 0
        } catch (_: Exception) {
            return 0
        }
    }

    // ===== Playlist creds (simple parser for the stored JSON) =====
    private data class XtreamCreds(val base: String, val username: String, val password: String)

    /**
     * Searches the stored playlists JSON array for the first entry whose trimmed name matches this
     * playlist ignoring case, and parses credentials from its URL query; malformed JSON gives
     * null.
     */
    private fun getPlaylistCredsByName(): XtreamCreds? {
        val raw = prefs.getString("playlists", null) ?: return null
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val name = obj.optString("name", "").trim()
                val url = obj.optString("url", "")
                if (name.equals(playlistName.trim(), ignoreCase = true)) {
                    return parseXtreamCredsFromUrl(url)
                }
            }
        } catch (_: Exception) {}
        return null
    }

    private fun getXtreamCreds(): XtreamCreds? {
        return parseCredsFromMovieUrl(movieUrl) ?: getPlaylistCredsByName()
    }

    /**
     * With at least four path segments, the second and third are taken as username and password
     * and the first is ignored, e.g. /a/u/p/123.mkv gives u and p. The base keeps the scheme, the
     * host and any explicit port.
     */
    private fun parseCredsFromMovieUrl(url: String): XtreamCreds? {
        return try {
            val u = Uri.parse(url.trim())
            val scheme = u.scheme ?: return null
            val host = u.host ?: return null
            val port = if (u.port > 0) ":${u.port}" else ""
            val base = "$scheme://$host$port"
            val segs = u.pathSegments
            if (segs.size < 4) null else XtreamCreds(base, segs[1], segs[2])
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Reads username or user and password or pass from the raw query. Pairs without exactly one
     * "=" are dropped, values stay percent-encoded, and an empty username or password gives null.
     */
    private fun parseXtreamCredsFromUrl(url: String): XtreamCreds? {
        return try {
            val uri = URI(url.trim())
            val query = uri.rawQuery ?: ""
            val map = query.split("&").mapNotNull {
                val kv = it.split("=")
                if (kv.size == 2) kv[0] to kv[1] else null
            }.toMap()

            val username = map["username"] ?: map["user"] ?: ""
            val password = map["password"] ?: map["pass"] ?: ""
            if (username.isEmpty() || password.isEmpty()) return null

            val port = if (uri.port > 0) ":${uri.port}" else ""
            val base = "${uri.scheme}://${uri.host}$port"
            XtreamCreds(base, username, password)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A blocking GET with 10-second connect and read timeouts, so it must run off the UI thread,
     * as in refreshFromXtream. Any status other than 200 throws, and a body that is not a JSON
     * object makes the JSONObject constructor throw.
     */
    private fun getJsonObject(urlStr: String): JSONObject {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000
            readTimeout = 10000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }
        // The connection is released on the failing paths too.
        val txt = try {
            val code = conn.responseCode
            if (code != 200) {
                throw Exception("HTTP $code")
            }
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
        return JSONObject(txt.trim())
    }
}
