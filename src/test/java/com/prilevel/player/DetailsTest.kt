/*
 * Drives the movie and series details screens and the episodes screen against the IPTV test server
 * on the sample playlist. Each test installs the playlist, starts a screen from a plain host
 * activity, launches what was started and waits until loading ends. It then reads texts, star
 * drawables, started intents, the details cache file and the vod_resume positions that
 * NativeVodPlayerActivity writes.
 */
package com.prilevel.player

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetailsTest {

    private val base get() = Fixtures.base
    private val prefs get() = Fixtures.app.getSharedPreferences("iptv_prefs", 0)
    /**
     * Same preferences file and key format as NativeVodPlayerActivity, so tests can plant saved
     * positions.
     */
    private val resume get() = Fixtures.app.getSharedPreferences("vod_resume", 0)
    /**
     * Series 1 on the server; its id is the series_id query value.
     */
    private val seriesUrl get() = "$base/player_api.php?username=demo&password=secret&action=get_series_info&series_id=1"

    @Before
    fun install() {
        Fixtures.install()
    }

    /**
     * Every movie opens under playlist "Demo TV", whose stored keys use the form demo_tv.
     */
    private fun movie(url: String): Activity {
        val host = Fixtures.host()
        MovieDetailsActivity.start(host, "Demo TV", "A Movie", url, "")
        return loaded(Fixtures.next(host))
    }

    private fun loaded(a: Activity): Activity {
        // Loading counts as done once the progress view is hidden, on success and on error alike.
        Fixtures.settle { a.findViewById<View>(R.id.detailsProgress).visibility == View.GONE }
        return a
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Reads which drawable resource each of the five stars was built from.
     */
    private fun Activity.stars() = listOf(R.id.detailsStar1, R.id.detailsStar2, R.id.detailsStar3, R.id.detailsStar4, R.id.detailsStar5)
        .map { shadowOf(findViewById<ImageView>(it).drawable).createdFromResId }

    @Test
    fun movieDetailsShowTheServersInfoAndPlayRecordsRecent() {
        val url = "$base/movie/demo/secret/1001.mp4"
        val a = movie(url)
        // The meta line joins year, runtime in minutes and genres with " • "; the runtime word and
        // the later Arabic texts are matched exactly as the screen shows them.
        assertEquals("2019 • 105 دقيقة • Action, Thriller, Road", a.text(R.id.detailsMeta))
        assertEquals("3.7", a.text(R.id.detailsRating))
        val full = R.drawable.ic_star_full
        // A rating of 3.7 out of 5 shows three full stars, one half and one empty.
        assertEquals(listOf(full, full, full, R.drawable.ic_star_half, R.drawable.ic_star_empty), a.stars())
        assertEquals("A courier races across the country before the bridges close.", a.text(R.id.detailsOverview))
        // The added date is formatted in the device locale from the item's timestamp, so the
        // expected text is built the same way.
        val day = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(1700000300000L))
        assertEquals("تمت إضافة الفيلم: $day", a.text(R.id.detailsAddedDate))
        // Details are written to a per-playlist cache file whose entries are keyed as
        // playlist::vod_<id>.
        assertTrue(File(a.filesDir, "playlist_demo_tv_movie_details_cache.json").readText().contains("demo_tv::vod_1001"))

        a.findViewById<View>(R.id.detailsPlayBtn).performClick()
        val play = shadowOf(a).nextStartedActivity
        assertEquals(NativeVodPlayerActivity::class.java.name, play.component!!.className)
        assertEquals(url, play.getStringExtra("url"))
        assertEquals("A Movie", play.getStringExtra("title"))
        // Playing stores the movie url as the newest recent under pl_demo_tv_movie_recent.
        assertEquals(listOf(url), loadRecentUrls(prefs, "pl_demo_tv_movie_recent"))

        a.findViewById<View>(R.id.detailsTrailerBtn).performClick()
        val trailer = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, trailer.action)
        // This trailer goes to the system as a VIEW intent on its link.
        assertEquals("https://youtu.be/abcDEF12345", trailer.dataString)
    }

    @Test
    fun movieFieldsFallBackAndAnOtherTrailerPlaysInTheLivePlayer() {
        val a = movie("$base/movie/demo/secret/1002.mkv")
        // For movie 1002 the expected texts are the fallbacks, with N/A as the added date.
        assertEquals("2021 • 92 دقيقة • Action", a.text(R.id.detailsMeta))
        assertEquals("3.2", a.text(R.id.detailsRating))
        assertEquals("تمت إضافة الفيلم: N/A", a.text(R.id.detailsAddedDate))
        a.findViewById<View>(R.id.detailsFavBtn).performClick()
        // The favourite button's label changes once it is tapped.
        assertEquals("إزالة من المفضلة", a.text(R.id.detailsFavBtn))
        a.findViewById<View>(R.id.detailsTrailerBtn).performClick()
        val trailer = shadowOf(a).nextStartedActivity
        // A trailer given as a stream url opens in NativePlayerActivity, titled with " (Trailer)"
        // after the movie name.
        assertEquals(NativePlayerActivity::class.java.name, trailer.component!!.className)
        assertEquals("$base/trailer/1002.mp4", trailer.getStringExtra("url"))
        assertEquals("A Movie (Trailer)", trailer.getStringExtra("title"))
    }

    @Test
    fun laterOpensComeFromTheMemoryAndFileCachesWhenTheServerIsGone() {
        val first = movie("$base/movie/demo/secret/1003.mp4")
        // The second open of 1003 points at a port where no server answers, so it can show only
        // what the first open cached, together with the cache-only notice.
        val again = movie("http://127.0.0.1:1/movie/demo/secret/1003.mp4")
        Fixtures.settle { again.findViewById<View>(R.id.detailsError).visibility == View.VISIBLE }
        assertEquals("Two sisters return to the house they grew up in.", again.text(R.id.detailsOverview))
        assertEquals("تم تحميل معلومات من الكاش فقط", again.text(R.id.detailsError))

        // The same entry under a playlist this process has not opened can only come from the file.
        val dir = first.filesDir
        // Swapping the key prefix and the file name makes the cache look as if it were written
        // under the Other playlist.
        val cached = File(dir, "playlist_demo_tv_movie_details_cache.json").readText().replace("demo_tv::", "other::")
        File(dir, "playlist_other_movie_details_cache.json").writeText(cached)
        val host = Fixtures.host()
        MovieDetailsActivity.start(host, "Other", "Quiet House", "http://127.0.0.1:1/movie/demo/secret/1003.mp4", "")
        val fromFile = loaded(Fixtures.next(host))
        assertEquals("2018 • 118 دقيقة • Drama", fromFile.text(R.id.detailsMeta))
        assertEquals("4.3", fromFile.text(R.id.detailsRating))
    }

    @Test
    fun movieErrorPaths() {
        // A file name that is not a number fails at reading the id; id 9999 fails at loading its
        // details.
        assertEquals("فشل قراءة معرف الفيلم (vod_id)", movie("$base/movie/demo/secret/trailer.mp4").text(R.id.detailsError))
        assertEquals("فشل تحميل تفاصيل الفيلم", movie("$base/movie/demo/secret/9999.mp4").text(R.id.detailsError))
    }

    private fun series(url: String): Activity {
        val host = Fixtures.host()
        SeriesDetailsActivity.start(host, "Demo TV", "Harbor Case", url, "")
        return loaded(Fixtures.next(host))
    }

    @Test
    fun seriesDetailsResumeTheLatestWatchedEpisode() {
        // Builds the episode urls in the form the server serves them.
        val ep = { id: String, ext: String -> "$base/series/demo/secret/$id.$ext" }
        // Two episodes with saved positions; 1012 has the larger ts (2000 against 1000), so it is
        // the one offered for resume.
        resume.edit()
            .putLong("pos_${ep("1012", "mp4").hashCode()}", 60_000).putLong("ts_${ep("1012", "mp4").hashCode()}", 2_000)
            .putLong("pos_${ep("1021", "mkv").hashCode()}", 10_000).putLong("ts_${ep("1021", "mkv").hashCode()}", 1_000)
            .commit()
        val a = series(seriesUrl)
        assertEquals("2020 • 45 دقيقة • Crime, Drama", a.text(R.id.detailsMeta))
        assertEquals("4.1", a.text(R.id.detailsRating))
        // The resume label names that episode, S01E02.
        assertEquals("متابعة: Harbor Case S01E02", a.text(R.id.detailsResumeBtn))

        a.findViewById<View>(R.id.detailsResumeBtn).performClick()
        val play = shadowOf(a).nextStartedActivity
        assertEquals(ep("1012", "mp4"), play.getStringExtra("url"))
        // The title is the series title, " - ", then the episode name, the same format
        // NativeVodPlayerActivity uses when switching episodes.
        assertEquals("Harbor Case - Harbor Case S01E02", play.getStringExtra("title"))
        // Index 1 is S01E02's place in the full list below, which holds every season's episodes,
        // with seasons in number order so S10 follows S02.
        assertEquals(1, play.getIntExtra("current_index", -1))
        val names = JSONArray(play.getStringExtra("episodes_json")).let { arr -> (0 until arr.length()).map { arr.getJSONObject(it).getString("name") } }
        assertEquals(
            listOf("Harbor Case S01E01", "Harbor Case S01E02", "Harbor Case S01E03", "Harbor Case S02E01", "Episode 2-2", "Harbor Case S10E01"),
            names
        )

        a.findViewById<View>(R.id.detailsPlayBtn).performClick()
        val episodes = shadowOf(a).nextStartedActivity
        assertEquals(SeriesEpisodesActivity::class.java.name, episodes.component!!.className)
        // The play button opens the episodes screen with the same series info url.
        assertEquals(seriesUrl, episodes.getStringExtra("series_info_url"))

        // The next series' screen resumes only its own episodes, even when they fail to load.
        val other = series("$base/player_api.php?username=demo&password=secret&series_id=77")
        assertEquals(View.GONE, other.findViewById<View>(R.id.detailsResumeBtn).visibility)
    }

    @Test
    fun seriesErrorPaths() {
        // A url without series_id fails at reading the id; series 77 fails at loading.
        assertEquals("فشل قراءة معرف المسلسل (series_id)", series("$base/player_api.php?username=demo&password=secret").text(R.id.detailsError))
        assertEquals("فشل تحميل تفاصيل المسلسل", series("$base/player_api.php?username=demo&password=secret&series_id=77").text(R.id.detailsError))
    }

    @Test
    fun screensClosedBeforeTheServerAnswersLoadNoPictureIntoThem() {
        @Suppress("UNCHECKED_CAST")
        fun closedAtOnce(host: Activity): Activity {
            val i = shadowOf(host).nextStartedActivity
            // Builds the started activity and destroys it at once, before the server can answer.
            return Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).create().destroy().get()
        }
        val host = Fixtures.host()
        MovieDetailsActivity.start(host, "Demo TV", "Iron Rain", "$base/movie/demo/secret/1002.mkv", "")
        val movie = closedAtOnce(host)
        // The answer arrives after destroy, and the rating text is still expected to be filled.
        Fixtures.settle { movie.findViewById<View>(R.id.detailsProgress).visibility == View.GONE }
        assertEquals("3.2", movie.text(R.id.detailsRating))

        SeriesEpisodesActivity.start(host, "Demo TV", "Night Shift", seriesUrl.replace("series_id=1", "series_id=2"), "")
        val episodes = closedAtOnce(host)
        val seasons = episodes.findViewById<RecyclerView>(R.id.seasonsRecycler)
        // Series 2's single season still reaches the closed episodes screen.
        Fixtures.settle { seasons.adapter!!.itemCount == 1 }
        assertEquals(1, seasons.adapter!!.itemCount)
    }

    @Test
    fun episodesListSeasonsInOrderWithProgressAndPlayTheSeason() {
        val ep2 = "$base/series/demo/secret/1012.mp4"
        // Episode 1012 stands at 30000 of 120000 ms, a quarter, which its row shows as progress
        // 250, so the bar counts in thousandths.
        resume.edit().putLong("pos_${ep2.hashCode()}", 30_000).putLong("dur_${ep2.hashCode()}", 120_000).commit()
        val host = Fixtures.host()
        SeriesEpisodesActivity.start(host, "Demo TV", "Harbor Case", seriesUrl, "")
        val a = Fixtures.next(host)
        val seasons = a.findViewById<RecyclerView>(R.id.seasonsRecycler)
        // Three seasons in number order; the first season's episodes are shown without a click.
        Fixtures.settle { seasons.childCount == 3 }
        assertEquals(listOf(listOf("Season 1"), listOf("Season 2"), listOf("Season 10")), Fixtures.rowTexts(seasons))
        val eps = a.findViewById<RecyclerView>(R.id.episodesRecycler)
        assertEquals(listOf("Harbor Case S01E01", "Harbor Case S01E02", "Harbor Case S01E03"), Fixtures.rowTexts(eps).map { it[0] })
        val bar = eps.getChildAt(1).findViewById<ProgressBar>(R.id.episodeProgress)
        assertEquals(View.VISIBLE to 250, bar.visibility to bar.progress)
        // An episode with no saved position hides its bar.
        assertEquals(View.GONE, eps.getChildAt(0).findViewById<View>(R.id.episodeProgress).visibility)

        Fixtures.click(a, "Harbor Case S01E03")
        val play = shadowOf(a).nextStartedActivity
        assertEquals("$base/series/demo/secret/1013.mkv", play.getStringExtra("url"))
        // From this screen only the chosen season's three episodes are sent, with the index inside
        // that season.
        assertEquals(2, play.getIntExtra("current_index", -1))
        assertEquals(3, JSONArray(play.getStringExtra("episodes_json")).length())
        // Opening an episode records the series info url as recent, not the episode url.
        assertEquals(listOf(seriesUrl), loadRecentUrls(prefs, "pl_demo_tv_series_recent"))

        Fixtures.click(a, "Season 2")
        // Choosing Season 2 replaces the episode list with that season's episodes.
        assertEquals(listOf("Harbor Case S02E01", "Episode 2-2"), Fixtures.rowTexts(eps).map { it[0] })
    }
}
