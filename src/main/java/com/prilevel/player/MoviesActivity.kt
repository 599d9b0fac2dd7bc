/*
 * Shows the movies of one playlist as a group menu beside a five-column poster grid, with search,
 * sorting and favourites. A background thread reads and parses the gzipped JSON file into groups.
 * The result is applied on the main thread, where groups, the favourite set and the recent list
 * are changed. Every change of group, search text, sort mode or favourite goes through
 * filteredMovies. It picks the group's items, sorts them and filters them by name before handing
 * them to the grid adapter. Favourite and recent URLs live in SharedPreferences under keys built
 * from the playlist name and are read again in each onResume.
 */
package com.prilevel.player

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileInputStream
import java.util.zip.GZIPInputStream
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

// Special group keys
const val K_MOVIES_RECENT = "__RECENT__"
const val K_MOVIES_FAV    = "__FAV__"
const val K_MOVIES_ALL    = "__ALL__"

/**
 * Movies of one playlist, read from the movies file the Flutter side downloaded. Favourites and
 * recently viewed share their keys with MovieDetailsActivity.
 */
class MoviesActivity : AppCompatActivity() {

    companion object {
        /**
         * Matches the literal "playlistName" extra that MainActivity puts for openMovies.
         */
        const val EXTRA_PLAYLIST_NAME = "playlistName"

        /**
         * Starts the screen with the default transition, unlike MainActivity, which turns
         * animations off.
         */
        fun start(ctx: Context, playlistName: String) {
            val i = Intent(ctx, MoviesActivity::class.java)
            i.putExtra(EXTRA_PLAYLIST_NAME, playlistName)
            ctx.startActivity(i)
        }
    }

    private lateinit var playlistName: String
    /**
     * True until the disk load finishes; together with error and whether any movie loaded, it
     * decides what updateUi shows.
     */
    private var loading = true
    private var error: String? = null
    private lateinit var prefs: SharedPreferences

    private lateinit var progress: ProgressBar
    private lateinit var errorText: TextView
    private lateinit var groupsRecycler: RecyclerView
    private lateinit var moviesRecycler: RecyclerView
    private lateinit var searchEdit: EditText
    private lateinit var sortButton: TextView
    private lateinit var currentGroupTitle: TextView

    private lateinit var groupAdapter: MovieGroupAdapter
    private lateinit var moviesAdapter: MovieGridAdapter

    /**
     * Insertion-ordered set of favourite URLs; the stored set is rebuilt from it on each toggle.
     */
    private val favMovieUrls = linkedSetOf<String>()
    /**
     * Recent URLs in stored order; the Recently viewed list shows only those that still match a
     * loaded movie.
     */
    private val recentMovieUrls = mutableListOf<String>()

    /**
     * Maps each group name to its movies in parse order; the group menu, the All list and the
     * recent lookup all follow this order.
     */
    private val groups = LinkedHashMap<String, MutableList<MovieItem>>()

    /**
     * Starts on All, matching the group adapter's default selection.
     */
    private var selectedGroup: String = K_MOVIES_ALL
    private var sortMode = MoviesSortMode.ADDED

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movies)

        playlistName = intent.getStringExtra(EXTRA_PLAYLIST_NAME) ?: ""
        prefs = getSharedPreferences("iptv_prefs", MODE_PRIVATE)

        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // System bars stay hidden, and a swipe shows them only for a moment.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        bindViews()
        setupLists()
        // Picking a mode stores it, relabels the button and rebuilds the grid; the group menu is
        // not touched.
        sortButton.setOnClickListener {
            showSortMenu(this, sortButton) { mode ->
                sortMode = mode
                updateSortButtonText()
                updateMoviesList()
            }
        }
        updateSortButtonText()

        // The worker only returns a map, and the runOnUiThread block alone merges it into groups
        // and touches the views.
        thread {
            val loaded = loadMoviesFromDisk()
            runOnUiThread {
                loading = false
                loaded?.let { groups.putAll(it) }
                // A null result covers a missing file, an unreadable one and malformed JSON alike,
                // so all of them get this one message.
                error = if (loaded != null) null else "Movies file not found. Open playlist once from app to download."
                updateUi()
            }
        }
    }

    private fun bindViews() {
        progress = findViewById(R.id.moviesProgress)
        errorText = findViewById(R.id.moviesError)
        groupsRecycler = findViewById(R.id.moviesGroupsRecycler)
        moviesRecycler = findViewById(R.id.moviesGridRecycler)
        searchEdit = findViewById(R.id.moviesSearchEdit)
        sortButton = findViewById(R.id.moviesSortBtn)
        currentGroupTitle = findViewById(R.id.currentGroupTitle)

        val liveTab: TextView = findViewById(R.id.tvLiveTab)
        val moviesTab: TextView = findViewById(R.id.tvMoviesTab)
        val seriesTab: TextView = findViewById(R.id.tvSeriesTab)
        // This screen's tab is marked selected and given the active colour; the other two keep the
        // dim colour.
        moviesTab.isSelected = true
        moviesTab.setTextColor(0xFFFFC107.toInt())
        liveTab.setTextColor(0xCCFFFFFF.toInt())
        seriesTab.setTextColor(0xCCFFFFFF.toInt())
        // Switching tabs opens the other screen and finishes this one, so the tabs replace each
        // other instead of stacking.
        liveTab.setOnClickListener {
            LiveChannelsActivity.start(this, playlistName)
            finish()
        }
        seriesTab.setOnClickListener {
            SeriesActivity.start(this, playlistName)
            finish()
        }

        val btnHome: ImageButton = findViewById(R.id.btnHome)
        btnHome.setOnClickListener { goHomeToPlaylistType() }
        btnHome.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                goHomeToPlaylistType(); true
            } else false
        }

        // Each text change rebuilds the grid from the whole group, not from the previous result.
        searchEdit.addTextChangedListener(SimpleTextWatcher { updateMoviesList() })
    }

    private fun goHomeToPlaylistType() {
        setResult(RESULT_OK)
        finish()
    }

    private fun setupLists() {
        // The adapter moves its own highlight after this callback; here only the grid and the
        // title follow the new key, and counts are not resubmitted.
        groupAdapter = MovieGroupAdapter { key ->
            selectedGroup = key
            updateMoviesList()
            updateGroupTitle()
        }
        groupsRecycler.layoutManager = LinearLayoutManager(this)
        groupsRecycler.adapter = groupAdapter

        moviesAdapter = MovieGridAdapter(
            { item -> MovieDetailsActivity.start(this, playlistName, item.name, item.url, item.poster) },
            { url -> toggleFav(url) },
            { url -> favMovieUrls.contains(url) }
        )
        moviesRecycler.layoutManager = GridLayoutManager(this, 5)
        moviesRecycler.adapter = moviesAdapter
    }

    private fun updateGroupTitle() {
        currentGroupTitle.text = when (selectedGroup) {
            K_MOVIES_RECENT -> getString(R.string.movies_group_recent)
            K_MOVIES_FAV -> getString(R.string.movies_group_favorites)
            K_MOVIES_ALL -> getString(R.string.movies_group_all)
            else -> selectedGroup
        }
    }

    private fun updateSortButtonText() {
        sortButton.text = sortButtonText(sortMode)
    }

    // -------------------- FAV / RECENT --------------------

    private fun safeName(s: String) = s.trim().lowercase()
        .replace(Regex("[^a-z0-9_\\-]"), "_")

    /**
     * safeName trims, lower-cases and turns each character outside a-z, 0-9, _ and - into _, so
     * "My List!" gives the key pl_my_list__movie_favs.
     */
    private fun favKey() = "pl_${safeName(playlistName)}_movie_favs"

    private fun loadFavoritesAndRecent() {
        favMovieUrls.clear()
        // The set from getStringSet is copied into our own set, since the returned instance must
        // not be modified; blank URLs are dropped.
        favMovieUrls.addAll((prefs.getStringSet(favKey(), emptySet()) ?: emptySet()).filter { it.isNotBlank() })
        recentMovieUrls.clear()
        // The recent key follows the favourites pattern with the suffix _movie_recent;
        // loadRecentUrls decides how the stored list is read.
        recentMovieUrls.addAll(loadRecentUrls(prefs, "pl_${safeName(playlistName)}_movie_recent").filter { it.isNotBlank() })
    }

    private fun toggleFav(url: String) {
        // remove returns false when the URL was not a favourite, which turns these two calls into
        // a toggle.
        if (!favMovieUrls.remove(url)) favMovieUrls.add(url)
        // A fresh copy of the set is stored, and apply writes it in the background.
        prefs.edit().putStringSet(favKey(), favMovieUrls.toSet()).apply()
        // The Favorites count changes, so the whole group menu is resubmitted.
        refreshGroupCounts()
        // In the favorites view an unfavorited item must leave the list, so the list is rebuilt.
        if (selectedGroup == K_MOVIES_FAV) updateMoviesList() else moviesAdapter.notifyItemChangedByUrl(url)
    }

    override fun onResume() {
        super.onResume()
        // The details screen changes favourites and recents, so both are read again on return.
        loadFavoritesAndRecent()
        // Counts are rebuilt after reloading, so Recently viewed and Favorites match prefs; while
        // the disk load is still running, groups is empty and the grid stays empty.
        refreshGroupCounts()
        updateMoviesList()
    }

    // -------------------- DISK LOAD --------------------

    /**
     * Null for a missing or unreadable file. Runs off the main thread, so it only returns the groups.
     */
    private fun loadMoviesFromDisk(): Map<String, MutableList<MovieItem>>? {
        return try {
            // The file is read from the app_flutter folder beside filesDir; filesDir itself is
            // used only when it has no parent.
            val base = filesDir.parentFile ?: filesDir
            val f = File(File(base, "app_flutter"), "playlist_${safeName(playlistName)}_movies.json.gz")
            if (!f.exists()) return null
            // Both streams close through use, and the whole file is inflated into one string in
            // memory.
            val content = FileInputStream(f).use { GZIPInputStream(it).bufferedReader(Charsets.UTF_8).use { r -> r.readText() } }
            // Trimmed so that leading whitespace does not hide the { or [ that picks the format.
            parseMoviesJson(content.trim())
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Reads both forms the Flutter side writes: { "Group": [ {..} ] } and
     * [ { "group": "..", "items": [ {..} ] } ].
     */
    private fun parseMoviesJson(s: String): Map<String, MutableList<MovieItem>> {
        val out = LinkedHashMap<String, MutableList<MovieItem>>()
        fun addAll(g: String, arr: JSONArray?) {
            // getOrPut merges a group that appears twice; a null or missing array still creates
            // the group, with no movies.
            val list = out.getOrPut(g) { mutableListOf() }
            // Entries that are not objects are skipped; arr!! is reached only when the length is
            // above 0, which needs a non-null arr.
            for (i in 0 until (arr?.length() ?: 0)) arr!!.optJSONObject(i)?.let { list.add(movieFromJson(it)) }
        }
        // Text starting with neither { nor [ yields an empty map, not null. No error then shows,
        // and updateUi displays empty lists.
        if (s.startsWith("{")) {
            val root = JSONObject(s)
            for (g in root.keys()) addAll(g, root.optJSONArray(g))
        } else if (s.startsWith("[")) {
            val root = JSONArray(s)
            for (i in 0 until root.length()) {
                val obj = root.optJSONObject(i) ?: continue
                // Entries without a group key land in Other.
                addAll(obj.optString("group", "Other"), obj.optJSONArray("items"))
            }
        }
        return out
    }

    private fun movieFromJson(m: JSONObject): MovieItem {
        // The first of these fields that is neither blank nor the text "null" wins, in this order.
        // If none qualifies the poster is empty, and the grid then shows its placeholder.
        val poster = listOf("poster", "logo", "cover", "stream_icon")
            .map { m.optString(it, "").trim() }
            .firstOrNull { it.isNotBlank() && it != "null" } ?: ""
        return MovieItem(
            name = m.optString("name", "").trim(),
            url = m.optString("url", "").trim(),
            poster = poster,
            ord = m.optString("ord", "").trim(),
            num = m.optString("num", "").trim(),
            added = m.optString("added", "").trim(),
            rating = m.optString("rating", "").trim()
        )
    }

    // -------------------- UI LIST BUILD --------------------

    private fun allMovies(): List<MovieItem> = groups.values.flatten()

    /**
     * Counts come from the stored lists, so Favorites and Recently viewed can count URLs that
     * match no loaded movie.
     */
    private fun refreshGroupCounts() {
        groupAdapter.submit(
            recentMovieUrls.size,
            favMovieUrls.size,
            allMovies().size,
            groups.keys.toList(),
            groups.mapValues { it.value.size },
            selectedGroup
        )
    }

    private fun filteredMovies(): List<MovieItem> {
        // The query is trimmed and lower-cased once; an empty query means no name filter.
        val q = searchEdit.text?.toString()?.trim()?.lowercase().orEmpty()
        val base: MutableList<MovieItem> = when (selectedGroup) {
            K_MOVIES_RECENT -> {
                val all = allMovies()
                // Keeps the stored recent order and drops URLs with no movie; a URL found in two
                // groups resolves to the first match.
                recentMovieUrls.mapNotNull { u -> all.firstOrNull { it.url == u } }.toMutableList()
            }
            K_MOVIES_FAV -> allMovies().filter { favMovieUrls.contains(it.url) }.toMutableList()
            K_MOVIES_ALL -> allMovies().toMutableList()
            else -> groups[selectedGroup]?.toMutableList() ?: mutableListOf()
        }

        // sortItems runs even on the recent list. Its sorts are stable, so the stored order
        // survives only between items that compare equal.
        sortItems(base, sortMode)
        // The name filter runs after sorting and keeps that order.
        return if (q.isEmpty()) base else base.filter { it.name.lowercase().contains(q) }
    }

    private fun updateMoviesList() {
        moviesAdapter.submitList(filteredMovies())
    }

    private fun updateUi() {
        val hasAny = allMovies().isNotEmpty()
        // The spinner shows only while loading with nothing to display, and the error only when no
        // movies loaded.
        progress.visibility = if (loading && !hasAny) View.VISIBLE else View.GONE
        errorText.visibility = if (!error.isNullOrBlank() && !hasAny) View.VISIBLE else View.GONE
        errorText.text = error ?: ""

        updateMoviesList()
        updateGroupTitle()
        refreshGroupCounts()

        // The lists are hidden only after a failed load with no movies; an empty but readable file
        // still shows the empty lists.
        val showContent = hasAny || (!loading && error == null)
        moviesRecycler.visibility = if (showContent) View.VISIBLE else View.GONE
        groupsRecycler.visibility = if (showContent) View.VISIBLE else View.GONE
    }
}
