/*
 * Shows the series of one playlist as a list of groups beside a five-column poster grid, with
 * search, sorting, favorites and recently watched. onCreate wires the views and reads favorites
 * and recents from SharedPreferences. A background thread then reads a gzip JSON cache named after
 * the playlist, parses it into groups and posts the result to the main thread, where updateUi
 * shows progress, an error or the content. Every list change goes through filteredSeries, which
 * picks items by the selected group key, sorts them and applies the search text before the adapter
 * receives them. The groups map, selectedGroup, sortMode and the favorite and recent URL lists are
 * read and changed only by main-thread code.
 */
package com.prilevel.player

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import java.io.FileOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * SeriesActivity
 * ✅ Series ONLY
 */
class SeriesActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_PLAYLIST_NAME = "playlistName"

        /**
         * Passes the playlist name as the only extra; onCreate reads it back under the same key.
         */
        fun start(ctx: Context, playlistName: String) {
            val i = Intent(ctx, SeriesActivity::class.java)
            i.putExtra(EXTRA_PLAYLIST_NAME, playlistName)
            ctx.startActivity(i)
        }
    }

    /**
     * Becomes an empty string when the extra is missing; through safeName it names the cache file
     * and both preference keys.
     */
    private lateinit var playlistName: String
    /**
     * Stays true until the background read finishes; updateUi shows the spinner only while this is
     * true and no series is loaded.
     */
    private var loading = true
    /**
     * Set only when the cache file is missing or cannot be read; updateUi shows it only when no
     * series is loaded.
     */
    private var error: String? = null
    private var refreshing: Boolean = false
    private lateinit var prefs: SharedPreferences

    private lateinit var progress: ProgressBar
    private lateinit var errorText: TextView
    private lateinit var groupsRecycler: RecyclerView
    private lateinit var seriesRecycler: RecyclerView
    private lateinit var searchEdit: EditText
    private lateinit var refreshButton: ImageButton
    private lateinit var sortButton: TextView
    private lateinit var currentGroupTitle: TextView
    private lateinit var liveTab: TextView
    private lateinit var moviesTab: TextView
    private lateinit var seriesTab: TextView
    private lateinit var btnHome: ImageButton

    private lateinit var groupAdapter: MovieGroupAdapter
    private lateinit var seriesAdapter: MovieGridAdapter

    /**
     * Keeps insertion order, but it is filled from a preference string set that has no order, so
     * the favorites view follows group order instead.
     */
    private val favSeriesUrls = linkedSetOf<String>()
    /**
     * Newest first when read from the JSON form; the migration path caps it at 50 entries, while
     * the old string-set path has no cap.
     */
    private val recentSeriesUrls = mutableListOf<String>()

    // LinkedHashMap يحافظ على ترتيب المجموعات
    private val groups = LinkedHashMap<String, MutableList<MovieItem>>()

    /**
     * filteredSeries, updateGroupTitle and toggleFav test for the three sentinel keys before
     * treating the value as a real group name.
     */
    private var selectedGroup: String = "__ALL__" // __ALL__ / __RECENT__ / __FAV__ / group
    private var sortMode = MoviesSortMode.ADDED

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movies)

        playlistName = intent.getStringExtra(EXTRA_PLAYLIST_NAME) ?: ""
        prefs = getSharedPreferences("iptv_prefs", MODE_PRIVATE)

        // Draws edge to edge with the system bars hidden; a swipe shows them for a moment without
        // giving back the layout space.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // bindViews must run first because every setup step uses its lateinit views, and
        // setupLists creates the adapters that refreshGroupCounts and toggleFav use later.
        bindViews()
        setupTabs()
        setupSearch()
        setupLists()
        setupSortButton()

        loadFavorites()
        loadRecent()

        // Reading and parsing the gzip file runs off the main thread. Loading and error state, the
        // groups and the UI change only inside runOnUiThread.
        thread {
            // loadSeriesFromDisk posts its group replacement to the main thread before this post
            // is made, and posts run in order, so groups is already filled when updateUi runs.
            val ok = loadSeriesFromDisk()
            runOnUiThread {
                loading = false
                error = if (ok) null else "Series file not found. Open playlist once from app to download."
                updateUi()
            }
        }
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Hides the bars again whenever the window regains focus, because they can reappear
            // after a swipe or a dialog.
            WindowInsetsControllerCompat(window, window.decorView).hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    private fun bindViews() {
        progress = findViewById(R.id.moviesProgress)
        errorText = findViewById(R.id.moviesError)

        groupsRecycler = findViewById(R.id.moviesGroupsRecycler)
        seriesRecycler = findViewById(R.id.moviesGridRecycler)

        searchEdit = findViewById(R.id.moviesSearchEdit)
        sortButton = findViewById(R.id.moviesSortBtn)
        currentGroupTitle = findViewById(R.id.currentGroupTitle)

        liveTab = findViewById(R.id.tvLiveTab)
        moviesTab = findViewById(R.id.tvMoviesTab)
        seriesTab = findViewById(R.id.tvSeriesTab)

        btnHome = findViewById(R.id.btnHome)
        seriesTab.isSelected = true

        btnHome.setOnClickListener { goHomeToPlaylistType() }
        // Only the key-down of DPAD_CENTER or ENTER is consumed; other keys return false so normal
        // focus navigation still works.
        btnHome.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                goHomeToPlaylistType(); true
            } else false
        }
    }

    private fun goHomeToPlaylistType() {
        // Reports success to a caller that started this screen for a result, then closes it.
        setResult(RESULT_OK)
        finish()
    }

    /**
     * The recent and favorite counts are the sizes of the stored URL lists, so they can include
     * URLs that match no loaded series.
     */
    private fun refreshGroupCounts() {
        groupAdapter.submit(
            recentSeriesUrls.size,
            favSeriesUrls.size,
            allSeries().size,
            groupKeys(),
            groups.mapValues { it.value.size },
            selectedGroup
        )
    }

    private fun setupTabs() {
        liveTab.isSelected = false
        moviesTab.isSelected = false
        seriesTab.isSelected = true

        // Each tab opens its own activity and finishes this one, so switching tabs does not add
        // screens to the back stack.
        liveTab.setOnClickListener {
            LiveChannelsActivity.start(this, playlistName)
            finish()
        }

        moviesTab.setOnClickListener {
            MoviesActivity.start(this, playlistName)
            finish()
        }

        seriesTab.setOnClickListener {
            // already series
        }

        updateTabsColor()
    }

    private fun markTabColor(view: TextView, selected: Boolean) {
        // The selected tab gets the first color and the other tabs get the second.
        if (selected) view.setTextColor(0xFFFFC107.toInt())
        else view.setTextColor(0xCCFFFFFF.toInt())
    }

    private fun updateTabsColor() {
        markTabColor(liveTab, liveTab.isSelected)
        markTabColor(moviesTab, moviesTab.isSelected)
        markTabColor(seriesTab, seriesTab.isSelected)
    }

    private fun setupSearch() {
        // Returning false leaves the keyboard action to its default handling.
        searchEdit.setOnEditorActionListener { _, _, _ -> false }

        searchEdit.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // On a TV remote, DPAD_DOWN moves focus from the search box to the group list.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                groupsRecycler.requestFocus()
                return@setOnKeyListener true
            }
            false
        }

        searchEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Rebuilds the grid after every edit, so the search applies as the user types.
            override fun afterTextChanged(s: Editable?) {
                updateSeriesList()
            }
        })
    }

    private fun flutterDocsDir(): File {
        // Uses the folder above filesDir, or filesDir itself if there is no parent, and creates
        // app_flutter inside it when missing.
        val base = filesDir.parentFile ?: filesDir
        val dir = File(base, "app_flutter")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun setupLists() {
        // Groups
        groupAdapter = MovieGroupAdapter { key ->
            selectedGroup = key
            // Marks the chosen row, rebuilds the grid for that group and renames the header;
            // filteredSeries reads selectedGroup, which is set first.
            groupAdapter.setSelected(key)
            updateSeriesList()
            updateGroupTitle()
        }
        groupsRecycler.layoutManager = LinearLayoutManager(this)
        groupsRecycler.adapter = groupAdapter
        // مسافة بين عناصر المجموعات
        groupsRecycler.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Converts 4 dp to pixels; for example, a density of 2.0 gives an 8 px gap under
                // each group row.
                outRect.bottom = (4 * resources.displayMetrics.density).toInt()
            }
        })
        // Focus goes to the group rows first, and the list itself takes focus only when no row
        // can.
        groupsRecycler.descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
        groupsRecycler.isFocusable = true

        // Grid
        seriesAdapter = MovieGridAdapter(
            { item ->
                SeriesDetailsActivity.start(this, playlistName, item.name, item.url, item.poster)
            },
            { url -> toggleFav(url) },
            { url -> favSeriesUrls.contains(url) }
        )
        // 5 أعمدة
        seriesRecycler.layoutManager = GridLayoutManager(this, 5)
        // The grid adapter gets three callbacks: open SeriesDetailsActivity with the item's name,
        // URL and poster, toggle a favorite, and check whether a URL is a favorite.
        seriesRecycler.adapter = seriesAdapter
    }

    private fun updateGroupTitle() {
        // The three sentinel keys get fixed Arabic labels for recently watched, favorites and all;
        // any other key is shown as the group name.
        currentGroupTitle.text = when (selectedGroup) {
            "__RECENT__" -> "مشاهدة مؤخراً"
            "__FAV__" -> "المفضلة"
            "__ALL__" -> "الكل"
            else -> selectedGroup
        }
    }

    private fun setupSortButton() {
        sortButton.setOnClickListener { showSortMenu() }
        updateSortButtonText()
    }

    private fun showSortMenu() {
        // After a mode is picked, the new mode is stored first, because both the button label and
        // the list rebuild read sortMode.
        showSortMenu(this, sortButton) { mode ->
            sortMode = mode
            updateSortButtonText()
            updateSeriesList()
        }
    }

    private fun updateSortButtonText() {
        sortButton.text = sortButtonText(sortMode)
    }

    // -------------------- SERIES CACHE FILE --------------------

    private fun safeName(s: String) = s.trim().lowercase()
        .replace(Regex("[^a-z0-9_\\-]"), "_")

    private fun seriesCacheFile(): File {
        val safePlaylist = safeName(playlistName)
        val dir = flutterDocsDir()
        // Lowercases and trims the name, then turns every character outside a-z, 0-9, _ and - into
        // _, so "My List!" gives playlist_my_list__series.json.gz.
        return File(dir, "playlist_${safePlaylist}_series.json.gz")
    }

    // -------------------- FAV --------------------

    private fun loadFavorites() {
        val key = "pl_${safeName(playlistName)}_series_favs"

        val set = prefs.getStringSet(key, emptySet()) ?: emptySet()
        favSeriesUrls.clear()
        // Blank entries are dropped, and the whole set is replaced, so onResume can call this
        // again without creating duplicates.
        favSeriesUrls.addAll(set.filter { it.isNotBlank() })
    }

    private fun saveFavorites() {
        val key = "pl_${safeName(playlistName)}_series_favs"
        // The write is asynchronous, but the in-memory set is already updated, so the UI does not
        // wait for it.
        prefs.edit().putStringSet(key, favSeriesUrls).apply()
    }

    private fun toggleFav(url: String) {
        // Saves and recounts before redrawing; in the favorites view the whole list is rebuilt so
        // a removed series disappears, and elsewhere only that cell is redrawn.
        if (favSeriesUrls.contains(url)) favSeriesUrls.remove(url) else favSeriesUrls.add(url)
        saveFavorites()
        refreshGroupCounts()
        if (selectedGroup == "__FAV__") updateSeriesList() else seriesAdapter.notifyItemChangedByUrl(url)
    }

    // -------------------- RECENT --------------------

    private fun loadRecent() {
        // Uses the same safeName prefix as the favorites key, so each playlist keeps its own
        // recents.
        val key = "pl_${safeName(playlistName)}_series_recent"

        // getStringSet throws ClassCastException when the key holds a String: the JSON array that
        // keeps the newest first, or an older comma-separated list. That case is read below.
        try {
            // A string set from an older version, which keeps no order.
            val set = prefs.getStringSet(key, emptySet()) ?: emptySet()
            recentSeriesUrls.clear()
            // This path keeps the stored order as it comes and applies no cap.
            recentSeriesUrls.addAll(set.filter { it.isNotBlank() })
        } catch (e: ClassCastException) {
            // After migration the key holds a JSON string, so every later call throws again here
            // and reads that JSON directly.
            val raw = prefs.getString(key, "") ?: ""
            val migrated = mutableListOf<String>()

            try {
                // Throws unless raw is JSON array text; for example, "a, b,a" falls through to the
                // comma split and gives a, b, a.
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val u = arr.optString(i, "").trim()
                    if (u.isNotEmpty()) migrated.add(u)
                }
            } catch (_: Exception) {
                // CSV fallback
                migrated.addAll(raw.split(",").map { it.trim() }.filter { it.isNotEmpty() })
            }

            // distinct keeps the first occurrence, so a, b, a becomes a, b; at most 50 URLs are
            // then kept in their order.
            val clean = migrated.distinct().take(50)

            // احفظ بصيغة جديدة
            prefs.edit()
                .remove(key)
                .putString(key, JSONArray(clean).toString())
                .apply()

            // حمّل الجديد بعد التحويل
            recentSeriesUrls.clear()
            recentSeriesUrls.addAll(clean)
        }
    }

    // -------------------- DISK LOAD/SAVE --------------------

    private fun loadSeriesFromDisk(): Boolean {
        return try {
            val f = seriesCacheFile()
            // A missing file returns false, which onCreate turns into the visible error message.
            if (!f.exists()) return false

            // use closes the reader, and with it the gzip and file streams; the outer use closes
            // the file stream also when the gzip header is bad.
            val content = FileInputStream(f).use { GZIPInputStream(it).bufferedReader(Charsets.UTF_8).use { r -> r.readText() } }

            // Parse problems do not throw out of here; they give an empty or partly filled map,
            // and the load still counts as a success.
            val map = parseSeriesJson(content)

            // The groups are read on the main thread, so they are replaced there.
            runOnUiThread {
                groups.clear()
                for ((g, items) in map) {
                    // Each group gets its own mutable copy.
                    groups[g] = items.toMutableList()
                }
            }
            true
        } catch (_: Exception) {
            // Read or gzip failures, such as a damaged file, end up here and show the same error
            // as a missing file.
            false
        }
    }

    /**
     * parseSeriesJson:
     * - يدعم Object: { "Group": [ {..}, ... ] }
     * - يدعم Array: [ {group: "...", items: [..]}, ... ]
     * - يدعم item schema: name/url/poster(.. من أي مفاتيح تستخدمها)
     */
    private fun parseSeriesJson(content: String): Map<String, MutableList<MovieItem>> {
        val out = LinkedHashMap<String, MutableList<MovieItem>>()
        val s = content.trim()
        // Empty content returns an empty map, and so does content that starts with neither { nor
        // [.
        if (s.isEmpty()) return out

        try {
            // حالة: Object مباشر
            if (s.startsWith("{")) {
                // Object form: each key becomes a group in key order, a key whose value is not an
                // array becomes an empty group, and entries that are not objects are skipped.
                val root = JSONObject(s)
                val keys = root.keys()
                while (keys.hasNext()) {
                    val g = keys.next()
                    val arr = root.optJSONArray(g) ?: JSONArray()
                    val list = mutableListOf<MovieItem>()
                    for (i in 0 until arr.length()) {
                        val m = arr.optJSONObject(i) ?: continue
                        list.add(seriesFromJson(m))
                    }
                    out[g] = list
                }
                // If parsing throws partway through, the catch below still returns the groups
                // built up to that point.
                return out
            }

            // حالة: جذر Array بتحتوي group + items
            if (s.startsWith("[")) {
                val root = JSONArray(s)
                for (i in 0 until root.length()) {
                    val obj = root.optJSONObject(i) ?: continue
                    // Array form: an entry without a group name goes to "Other", and getOrPut
                    // merges entries that share a group name into one list.
                    val g = obj.optString("group", "Other")
                    val items = obj.optJSONArray("items") ?: JSONArray()
                    val list = out.getOrPut(g) { mutableListOf() }
                    for (j in 0 until items.length()) {
                        val m = items.optJSONObject(j) ?: continue
                        list.add(seriesFromJson(m))
                    }
                }
                return out
            }
        } catch (_: Exception) {
        }

        return out
    }

    private fun seriesFromJson(m: JSONObject): MovieItem {
        // يدعم schema مختلف عندك
        val poster = when {
            // The first non-blank value among poster, logo, cover and stream_icon wins, trimmed;
            // if none is set, the poster is an empty string.
            m.has("poster") && m.optString("poster").isNotBlank() -> m.optString("poster").trim()
            m.has("logo") && m.optString("logo").isNotBlank() -> m.optString("logo").trim()
            m.has("cover") && m.optString("cover").isNotBlank() -> m.optString("cover").trim()
            m.has("stream_icon") && m.optString("stream_icon").isNotBlank() -> m.optString("stream_icon").trim()
            else -> ""
        }

        // Missing keys become empty strings, and non-string JSON values are kept as their string
        // form.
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

    /**
     * Writes the group-array form that the array branch of parseSeriesJson reads back, always
     * under the poster key, and replaces the previous file; any failure is ignored.
     */
    private fun saveSeriesToDiskList(list: List<Pair<String, List<MovieItem>>>) {
        try {
            val f = seriesCacheFile()

            // خزّنها كـ Array للمجموعات
            val root = JSONArray()
            for ((g, items) in list) {
                val o = JSONObject()
                o.put("group", g)
                val arr = JSONArray()
                for (it in items) {
                    val m = JSONObject()
                    m.put("name", it.name)
                    m.put("url", it.url)
                    m.put("poster", it.poster)
                    m.put("ord", it.ord)
                    m.put("num", it.num)
                    m.put("added", it.added)
                    m.put("rating", it.rating)
                    arr.put(m)
                }
                o.put("items", arr)
                root.put(o)
            }

            // Closing the gzip stream writes the gzip trailer; a file without it fails to read in
            // loadSeriesFromDisk.
            val content = root.toString().toByteArray(Charsets.UTF_8)
            val gzip = GZIPOutputStream(FileOutputStream(f))
            gzip.write(content)
            gzip.flush()
            gzip.close()
        } catch (_: Exception) {
        }
    }

    // -------------------- UI LIST BUILD --------------------

    private fun groupKeys(): List<String> = groups.keys.toList()



    override fun onResume() {
        super.onResume()
        // Re-reads favorites and recents from preferences each time the screen comes to the
        // foreground, then rebuilds the counts and the grid; on first start this can happen before
        // the groups finish loading.
        loadFavorites()
        loadRecent()
        refreshGroupCounts()
        updateSeriesList()
    }

    /**
     * Joins the groups in map order, so a series listed in two groups appears twice.
     */
    private fun allSeries(): List<MovieItem> {
        val all = mutableListOf<MovieItem>()
        for ((_, arr) in groups) all.addAll(arr)
        return all
    }

    /**
     * Picks the base list by selectedGroup, sorts it, then filters it. Recent follows
     * recentSeriesUrls and takes the first series with each trimmed URL, favorites keep group
     * order, and an unknown group name gives an empty list.
     */
    private fun filteredSeries(): List<MovieItem> {
        // The query is trimmed and lowercased and is compared only with item names.
        val q = searchEdit.text?.toString()?.trim()?.lowercase().orEmpty()

        val base: MutableList<MovieItem> =
            when (selectedGroup) {
                "__RECENT__" -> {
                    val all = allSeries()
                    val out = mutableListOf<MovieItem>()
                    // Recent URLs with no loaded series are skipped, so the grid can show fewer
                    // items than the recent count.
                    for (u in recentSeriesUrls) {
                        all.firstOrNull { it.url.trim() == u }?.let { out.add(it) }
                    }
                    out
                }
                "__FAV__" -> allSeries().filter { favSeriesUrls.contains(it.url.trim()) }.toMutableList()
                "__ALL__" -> allSeries().toMutableList()
                else -> groups[selectedGroup]?.toMutableList() ?: mutableListOf()
            }

        // Sorts in place before the search filter, so the matches keep the sorted order.
        sortItems(base, sortMode)

        val out = if (q.isEmpty()) base
                  else base.filter { it.name.lowercase().contains(q) }

        return out
    }

    private fun updateSeriesList() {
        val items = filteredSeries()
        seriesAdapter.submitList(items)
    }

    private fun updateUi() {
        val hasAny = allSeries().isNotEmpty()
        // The spinner shows only while loading and no series is loaded; the error shows only when
        // no series is loaded.
        progress.visibility = if (loading && !hasAny) View.VISIBLE else View.GONE

        errorText.visibility = if (!error.isNullOrBlank() && !hasAny) View.VISIBLE else View.GONE
        errorText.text = error ?: ""


        seriesAdapter.submitList(filteredSeries())
        updateGroupTitle()
        refreshGroupCounts()

        // Lists stay hidden only while loading, or after a failed load with nothing to show; a
        // successful load with an empty file still shows the empty lists.
        val showContent = hasAny || (!loading && error == null)
        seriesRecycler.visibility = if (showContent) View.VISIBLE else View.GONE
        groupsRecycler.visibility = if (showContent) View.VISIBLE else View.GONE
    }
}
