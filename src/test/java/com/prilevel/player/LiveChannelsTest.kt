/*
 * Exercises LiveChannelsActivity on the Demo TV playlist: group counts, playing a chosen channel
 * in the preview, ordering and search, fullscreen stepping, favourites and the accepted file
 * forms. Channels come from a gzipped JSON file in app_flutter that tests copy or rewrite, and
 * favourites are kept in the default shared preferences under pl_<playlist>_fav_ keys.
 */
package com.prilevel.player

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File
import java.io.FileOutputStream
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LiveChannelsTest {

    private val base get() = Fixtures.base

    @Before
    fun install() {
        Fixtures.install()
    }

    private fun open(playlist: String = "Demo TV") = Fixtures.launch(
        LiveChannelsActivity::class.java,
        Intent(Fixtures.app, LiveChannelsActivity::class.java).putExtra("playlistName", playlist)
    )

    /**
     * The live list is read from playlist_<safe name>_live.json.gz in the app_flutter folder
     * beside filesDir.
     */
    private fun liveFile(safe: String) = File(File(Fixtures.app.filesDir.parentFile, "app_flutter"), "playlist_${safe}_live.json.gz")

    private fun LiveChannelsActivity.groups() = Fixtures.rowTexts(findViewById<RecyclerView>(R.id.rvGroups))
    /**
     * Each channel row shows a single text, its name.
     */
    private fun LiveChannelsActivity.channels() =
        Fixtures.rowTexts(findViewById<RecyclerView>(R.id.rvChannels)).map { it.single() }
    /**
     * The url the preview player has loaded, read from its current media item.
     */
    private fun LiveChannelsActivity.playingUrl() =
        findViewById<PlayerView>(R.id.previewPlayerView).player!!.currentMediaItem!!.localConfiguration!!.uri.toString()

    @Test
    fun choosingAGroupAndAChannelPlaysItInThePreview() {
        val a = open()
        // Favorites and All head the groups, each with its channel count; All counts all four
        // channels.
        assertEquals(
            listOf(listOf("Favorites", "0"), listOf("All", "4"), listOf("News", "2"), listOf("Sports", "2")),
            a.groups()
        )
        Fixtures.click(a, "News")
        assertEquals(listOf("World News", "City News"), a.channels())
        Fixtures.click(a, "City News")
        assertEquals("City News", a.findViewById<TextView>(R.id.previewTitle).text.toString())
        // Choosing a channel sets the preview title and loads its url into the preview player.
        assertEquals("$base/live/demo/secret/102.ts", a.playingUrl())
    }

    @Test
    fun aRecycledRowShowsThePlaceholderWhenTheNextChannelHasNoLogo() {
        val a = open()
        Fixtures.click(a, "News")
        val row = a.findViewById<RecyclerView>(R.id.rvChannels).findViewHolderForAdapterPosition(0) as ChannelsAdapter.ChannelVH
        // Rebinding a holder from a logo to no logo must reset the image; settling lets any
        // pending logo load finish before the check.
        row.bind(LiveChannel("Logo", "$base/live/1.ts", File("src/main/res/drawable/ic_back.png").absolutePath, 1))
        row.bind(LiveChannel("Plain", "$base/live/2.ts", null, 2))
        Fixtures.settle()
        val logo = row.itemView.findViewById<ImageView>(R.id.ivLogo).drawable
        assertEquals(R.drawable.ic_tv_placeholder, shadowOf(logo).createdFromResId)
    }

    @Test
    fun allSortsByOrdWithMissingOrdLastAndSearchFiltersTheGroup() {
        val a = open()
        Fixtures.click(a, "All")
        // All orders by ord, and channels with no ord come last.
        assertEquals(listOf("City News", "Sport Plus", "World News", "Extra Sport"), a.channels())
        // Search ignores case and surrounding spaces and filters only within the chosen group.
        a.findViewById<TextView>(R.id.etSearch).text = "NEWS "
        Fixtures.settle()
        assertEquals(listOf("City News", "World News"), a.channels())
    }

    @Test
    fun fullscreenMovesThroughTheListAndWraps() {
        val a = open()
        Fixtures.click(a, "Sports")
        Fixtures.click(a, "Extra Sport")
        // A second click on the playing channel goes fullscreen and hides the top bar.
        Fixtures.click(a, "Extra Sport")
        assertEquals(View.GONE, a.findViewById<View>(R.id.topBar).visibility)
        // Next from the last Sports channel wraps to the first, 201; with two channels, two steps
        // back land on it again.
        a.findViewById<View>(R.id.btnChannelNext).performClick()
        assertEquals("$base/live/demo/secret/201.ts", a.playingUrl())
        a.findViewById<View>(R.id.btnChannelPrev).performClick()
        a.findViewById<View>(R.id.btnChannelPrev).performClick()
        assertEquals("$base/live/demo/secret/201.ts", a.playingUrl())
        // Back first leaves fullscreen instead of closing the screen.
        a.onBackPressed()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.topBar).visibility)
        assertTrue(!a.isFinishing)
    }

    @Test
    fun favouritesAreAddedByCategoryRemovedEverywhereAndKeptPerPlaylist() {
        val a = open()
        Fixtures.click(a, "News")
        Fixtures.click(a, "World News")
        a.findViewById<View>(R.id.btnFav).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, 1, 1) // Sports
        Fixtures.settle()
        assertEquals(listOf("World News"), a.channels())
        // The channel now counts once under Favorites.
        assertEquals(listOf("Favorites", "1"), a.groups()[0])

        val again = open()
        assertEquals(listOf("Favorites", "1"), again.groups()[0])
        Fixtures.click(again, "Favorites")
        // Opening Favorites lists the categories under it, indented with "   • ".
        assertEquals(listOf("   • Sports", "1"), again.groups()[2])
        liveFile("demo_tv").copyTo(liveFile("other"))
        // A copy of the same channels under another playlist starts with no favourites, since the
        // keys carry the playlist name.
        assertEquals(listOf("Favorites", "0"), open("Other").groups()[0])

        // Tapping the button on a favourite removes it from every category, leaving an empty set
        // stored.
        a.findViewById<View>(R.id.btnFav).performClick()
        Fixtures.settle()
        assertEquals(listOf("Favorites", "0"), a.groups()[0])
        assertEquals(emptySet<String>(), PreferenceManager.getDefaultSharedPreferences(a).getStringSet("pl_demo_tv_fav___FAV_SPORTS__", null))
    }

    @Test
    fun aChannelInTwoCategoriesCountsOnceUnderFavorites() {
        // The same url favourited in All and in News counts once in the Favorites total and once
        // in each of those categories.
        val url = "$base/live/demo/secret/101.ts"
        PreferenceManager.getDefaultSharedPreferences(Fixtures.app).edit()
            .putStringSet("pl_demo_tv_fav___FAV_ALL__", setOf(url))
            .putStringSet("pl_demo_tv_fav___FAV_NEWS__", setOf(url)).commit()
        val a = open()
        assertEquals(listOf("Favorites", "1"), a.groups()[0])
        Fixtures.click(a, "Favorites")
        assertEquals(listOf(listOf("   • All", "1"), listOf("   • Sports", "0"), listOf("   • News", "1")), a.groups().subList(1, 4))
    }

    @Test
    fun theObjectFormIsReadAndChannelsWithoutUrlAreDropped() {
        val json = """{"Kids": [{"name": "Toons", "url": "$base/live/demo/secret/301.ts"}, {"name": "Gone"}]}"""
        // Writes the object form, a group name mapped to its channel array, straight into the
        // gzipped file.
        GZIPOutputStream(FileOutputStream(liveFile("demo_tv"))).use { it.write(json.toByteArray()) }
        val a = open()
        // Toons is counted; Gone has no url and is dropped.
        assertEquals(listOf(listOf("Favorites", "0"), listOf("All", "1"), listOf("Kids", "1")), a.groups())
    }

    @Test
    fun aMissingLiveFileShowsTheErrorAndTabsOpenTheOtherScreens() {
        // A playlist with no live file shows the error text.
        val a = open("No Such List")
        assertEquals(
            "Live file not found. Open playlist once from app to download.",
            a.findViewById<TextView>(R.id.tvError).text.toString()
        )
        // Tabs pass the playlist name on and close this screen.
        Fixtures.click(a, "Series")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(SeriesActivity::class.java.name, i.component!!.className)
        assertEquals("No Such List", i.getStringExtra("playlistName"))
        assertTrue(a.isFinishing)
    }
}
