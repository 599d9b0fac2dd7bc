/*
 * Checks the movie and series catalogue screens against the sample playlist installed before every
 * test. Each test opens a screen with a playlistName extra and waits until its progress view is
 * gone. It then reads the group rows and the visible grid titles and compares them with the
 * intents started, the playlist's preferences and the details screens. Favourites and recently
 * viewed lists are kept in iptv_prefs under keys built from the playlist name, so the tests seed
 * or read those keys directly.
 */
package com.prilevel.player

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MoviesTest {

    /**
     * A getter, so each use fetches the preferences from the current application instead of one
     * held from construction.
     */
    private val prefs get() = Fixtures.app.getSharedPreferences("iptv_prefs", 0)

    @Before
    fun install() {
        Fixtures.install()
    }

    private fun <T : Activity> open(cls: Class<T>, playlist: String = "Demo TV") =
        Fixtures.launch(cls, Intent(Fixtures.app, cls).putExtra("playlistName", playlist)).also { a ->
            Fixtures.settle { a.findViewById<View>(R.id.moviesProgress).visibility == View.GONE }
        }

    /**
     * Each row's texts, a group name followed by its item count.
     */
    private fun Activity.groups() = Fixtures.rowTexts(findViewById<RecyclerView>(R.id.moviesGroupsRecycler))
    private fun Activity.titles(): List<String> {
        // Reads only the cells attached to the RecyclerView, so titles that are not laid out are
        // not listed.
        val rv = findViewById<RecyclerView>(R.id.moviesGridRecycler)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.movieTitle).text.toString() }
    }

    private fun chooseSort(a: Activity, label: String) {
        a.findViewById<View>(R.id.moviesSortBtn).performClick()
        Fixtures.settle()
        // The sort choices open in a separate window, so every window root is searched for the
        // first ListView; firstNotNullOf throws when none is found.
        val wm = WindowManagerGlobal.getInstance()
        val list = wm.viewRootNames.map { wm.getRootView(it) }.firstNotNullOf { findList(it) }
        // The label must equal an adapter item's toString exactly; first throws if no item
        // matches.
        val pos = (0 until list.count).first { list.adapter.getItem(it).toString() == label }
        list.performItemClick(list.getChildAt(pos), pos, list.adapter.getItemId(pos))
        Fixtures.settle()
    }

    private fun findList(v: View): ListView? = v as? ListView
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findList(g.getChildAt(it)) } }

    @Test
    fun moviesShowGroupsWithCountsNewestFirstAndOpenDetails() {
        val a = open(MoviesActivity::class.java)
        // Three fixed groups come first, then one per category; All's 4 is the two categories' 2
        // plus 2.
        assertEquals(
            listOf(
                listOf("Recently viewed", "0"), listOf("Favorites", "0"), listOf("All", "4"),
                listOf("Action", "2"), listOf("Drama", "2")
            ),
            a.groups()
        )
        // Default grid order, which later tests rely on for child indexes.
        assertEquals(listOf("Blue Winter", "Fast Road", "Quiet House", "Iron Rain"), a.titles())
        Fixtures.click(a, "Fast Road")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(MovieDetailsActivity::class.java.name, i.component!!.className)
        assertEquals("${Fixtures.base}/movie/demo/secret/1001.mp4", i.getStringExtra("movie_url"))
        assertEquals("Fast Road", i.getStringExtra("movie_title"))
        assertEquals("Demo TV", i.getStringExtra("playlist_name"))
    }

    @Test
    fun seriesShowTheirGroupsAndOpenSeriesDetails() {
        val a = open(SeriesActivity::class.java)
        assertEquals(listOf("Recently viewed", "0"), a.groups()[0])
        assertEquals(listOf("Crime", "2"), a.groups()[3])
        Fixtures.click(a, "Harbor Case")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(SeriesDetailsActivity::class.java.name, i.component!!.className)
        assertEquals(
            "${Fixtures.base}/player_api.php?username=demo&password=secret&action=get_series_info&series_id=1",
            i.getStringExtra("series_url")
        )
    }

    @Test
    fun sortModesAndSearch() {
        val a = open(MoviesActivity::class.java)
        // A sort choice reorders the grid and rewrites the button text; a later choice replaces
        // the earlier one.
        chooseSort(a, "رقم القناة")
        assertEquals(listOf("Quiet House", "Fast Road", "Iron Rain", "Blue Winter"), a.titles())
        assertEquals("ترتيب: رقم", a.findViewById<TextView>(R.id.moviesSortBtn).text.toString())
        chooseSort(a, "التقييم")
        assertEquals(listOf("Quiet House", "Fast Road", "Blue Winter", "Iron Rain"), a.titles())
        chooseSort(a, "Z → A")
        // The first letters run Q, I, F, B, a descending order.
        assertEquals(listOf("Quiet House", "Iron Rain", "Fast Road", "Blue Winter"), a.titles())
        // The leading space and upper case still match "Iron Rain", so for this input the search
        // is trimmed and case-insensitive.
        a.findViewById<TextView>(R.id.moviesSearchEdit).text = " RAIN"
        Fixtures.settle()
        assertEquals(listOf("Iron Rain"), a.titles())
    }

    @Test
    fun theHeartIsTheFavouriteThatTheDetailsScreenSees() {
        val a = open(MoviesActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.moviesGridRecycler)
        // Index 1 is Fast Road because the grid is still in its default order.
        rv.getChildAt(1).findViewById<View>(R.id.movieFavBtn).performClick() // Fast Road
        Fixtures.settle()
        val url = "${Fixtures.base}/movie/demo/secret/1001.mp4"
        // The key is pl_ plus the playlist name lowercased with its space turned into an
        // underscore; the value is the set of favourite movie URLs.
        assertEquals(setOf(url), prefs.getStringSet("pl_demo_tv_movie_favs", null))
        assertEquals(listOf("Favorites", "1"), a.groups()[1])
        Fixtures.click(a, "Favorites")
        assertEquals(listOf("Fast Road"), a.titles())
        assertEquals(getString(R.string.movies_group_favorites), a.findViewById<TextView>(R.id.currentGroupTitle).text.toString())

        Fixtures.click(a, "Fast Road")
        val details = Fixtures.next(a)
        // The details screen reads the same set, so its button shows the text for a movie already
        // in favourites.
        assertEquals("إزالة من المفضلة", details.findViewById<Button>(R.id.detailsFavBtn).text.toString())
    }

    @Test
    fun recentlyViewedKeepsTheNewestFiftyThatTheDetailsScreensPlayed() {
        val movie = { file: String -> "${Fixtures.base}/movie/demo/secret/$file" }
        val series = { id: String -> "${Fixtures.base}/player_api.php?username=demo&password=secret&action=get_series_info&series_id=$id" }
        // 48 URLs that match no catalogue item, so none of them shows a title; they pad each list
        // toward 50.
        val gone = (1..48).map { movie("gone$it.mp4") }
        // Movies are stored as 1003, then 48 unknown, then 1001 (50 entries); series as 48
        // unknown, then 3, then 1 (also 50).
        prefs.edit()
            .putString("pl_demo_tv_movie_recent", JSONArray(listOf(movie("1003.mp4")) + gone + movie("1001.mp4")).toString())
            .putString("pl_demo_tv_series_recent", JSONArray(gone + series("3") + series("1")).toString())
            .commit()
        fun <T : Activity> screen(cls: Class<T>) =
            Robolectric.buildActivity(cls, Intent(Fixtures.app, cls).putExtra("playlistName", "Demo TV")).setup().also { Fixtures.settle() }
        // pause then resume makes the screen reload recently viewed after another screen wrote it;
        // every reload must still count 50.
        fun recent(screen: ActivityController<out Activity>): List<String> {
            screen.pause().resume()
            Fixtures.settle()
            assertEquals(listOf("Recently viewed", "50"), screen.get().groups()[0])
            Fixtures.click(screen.get(), "Recently viewed")
            return screen.get().titles()
        }
        val movies = screen(MoviesActivity::class.java)
        val seriesScreen = screen(SeriesActivity::class.java)
        // Only known items show, in grid order: Fast Road (1001) before Quiet House (1003).
        assertEquals(listOf("Fast Road", "Quiet House"), recent(movies))
        assertEquals(listOf("Harbor Case"), recent(seriesScreen))

        val host = Fixtures.host()
        MovieDetailsActivity.start(host, "Demo TV", "Iron Rain", movie("1002.mkv"), "")
        val details = Fixtures.next(host)
        // The play button is used only after the details have finished loading.
        Fixtures.settle { details.findViewById<View>(R.id.detailsProgress).visibility == View.GONE }
        details.findViewById<View>(R.id.detailsPlayBtn).performClick()
        // Playing Iron Rain (1002) adds it while the count stays 50. Fast Road (1001, the last
        // stored entry) is the one dropped, so new entries go to the front and the tail is cut.
        assertEquals(listOf("Quiet House", "Iron Rain"), recent(movies))

        SeriesEpisodesActivity.start(host, "Demo TV", "Night Shift", series("2"), "")
        val episodes = Fixtures.next(host)
        // Episodes load in the background, so the test waits for the first episode's row before
        // clicking it.
        Fixtures.settle { DartSide.findText(episodes.window.decorView, "Night Shift S01E01") != null }
        Fixtures.click(episodes, "Night Shift S01E01")
        // Likewise Night Shift (series 2) comes in and Harbor Case (series 1, the last entry)
        // drops out; series 3 shows in neither result.
        assertEquals(listOf("Night Shift"), recent(seriesScreen))
    }

    @Test
    fun aRecycledPosterShowsThePlaceholderWhenTheNextMovieHasNone() {
        val a = open(MoviesActivity::class.java)
        // Takes the holder bound at position 0 to rebind by hand, as recycling would.
        val cell = a.findViewById<RecyclerView>(R.id.moviesGridRecycler).findViewHolderForAdapterPosition(0) as MovieGridAdapter.VH
        // Any image file on disk serves as a poster path; binding it first leaves an image in the
        // view for the next bind to replace.
        cell.bind(MovieItem("Poster", "u1", File("src/main/res/drawable/ic_back.png").absolutePath, "", "", "", ""), false)
        cell.bind(MovieItem("Blank", "u2", "", "", "", "", ""), false)
        Fixtures.settle()
        // The blank movie must show the placeholder resource, not the previous movie's poster.
        assertEquals(R.drawable.ic_movie_placeholder, shadowOf(cell.posterView.drawable).createdFromResId)
    }

    @Test
    fun aMissingMoviesFileShowsTheError() {
        // No movies file exists for a playlist named "Nope".
        val a = open(MoviesActivity::class.java, "Nope")
        assertEquals(
            "Movies file not found. Open playlist once from app to download.",
            a.findViewById<TextView>(R.id.moviesError).text.toString()
        )
        // On this error the grid is hidden, not just left empty.
        assertEquals(View.GONE, a.findViewById<View>(R.id.moviesGridRecycler).visibility)
    }

    private fun getString(id: Int) = Fixtures.app.getString(id)
}
