/*
 * Shows a playlist's live channels, read from a gzip JSON file, as a sidebar of groups, a channel
 * list and an inline preview player that can expand to fullscreen. onCreate binds views, builds
 * the player and both adapters, wires search and the top bar, loads saved favorites and then
 * parses the file into groups. recomputeChannels turns selectedGroupName, favMap and searchQuery
 * into the shown channel list and refreshes the preview. Favorites are URL sets in five
 * categories, saved to the default SharedPreferences under keys built from the playlist name. On
 * TV, dispatchKeyEvent and per-view key listeners let the D-pad drive selection, fullscreen and an
 * auto-hiding control bar.
 */
package com.prilevel.player

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Methods run from view listeners, lifecycle callbacks and a main-looper Handler, so all fields
 * below are read and written on the main thread.
 */
class LiveChannelsActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra read in onCreate; when it is missing the screen uses the name "Playlist".
         */
        const val EXTRA_PLAYLIST_NAME = "playlistName"
        /**
         * GROUP_FAV_ROOT and GROUP_ALL are ids placed in displayGroups next to real group names;
         * selectGroup, getGroupCount and recomputeChannels check for them before treating a name
         * as a JSON group.
         */
        const val GROUP_FAV_ROOT = "__FAV_ROOT__"
        const val GROUP_ALL      = "__ALL__"

        /**
         * Each favorite id has three roles: a sidebar entry while the root is expanded, a key of
         * favMap, and the suffix of its SharedPreferences key.
         */
        const val FAV_ALL    = "__FAV_ALL__"
        const val FAV_SPORTS = "__FAV_SPORTS__"
        const val FAV_NEWS   = "__FAV_NEWS__"
        const val FAV_KIDS   = "__FAV_KIDS__"
        const val FAV_FAMILY = "__FAV_FAMILY__"

        /**
         * Launches this screen for a playlist; the name picks both the live file and the favorites
         * keys.
         */
        fun start(ctx: Context, playlistName: String) {
            val i = Intent(ctx, LiveChannelsActivity::class.java)
            i.putExtra(EXTRA_PLAYLIST_NAME, playlistName)
            ctx.startActivity(i)
        }
    }

    /**
     * Assigned in onCreate before bindViews, so every later method may read it.
     */
    private lateinit var playlistName: String

    private lateinit var rootView: FrameLayout
    private lateinit var nonFullscreenContent: View
    private var normalLeftPadding = 0

    private lateinit var groupsRv: RecyclerView
    private lateinit var channelsRv: RecyclerView

    private lateinit var previewContainer: FrameLayout
    private lateinit var previewPlayerView: PlayerView
    private lateinit var previewPlaceholder: View
    private lateinit var previewTitle: TextView
    private lateinit var favButton: ImageButton
    private lateinit var fullscreenBackBtn: ImageButton
    private var titleText: TextView? = null

    private lateinit var btnChannelPrev: ImageButton
    private lateinit var btnChannelNext: ImageButton

    // قوائم القروبات
    private val groups = mutableListOf<LiveGroup>()
    /**
     * Ordered sidebar entries: the favorites root, the five categories when expanded, GROUP_ALL,
     * then JSON group names. Positions in this list are the adapter positions used for
     * notifyItemChanged and focus.
     */
    private val displayGroups = mutableListOf<String>()

    // الأدابترز
    private lateinit var groupsAdapter: GroupsAdapter
    private lateinit var channelsAdapter: ChannelsAdapter

    /**
     * Drives recomputeChannels; null and GROUP_FAV_ROOT both give an empty channel list.
     */
    private var selectedGroupName: String? = null
    /**
     * Compared by url everywhere, not by identity, so a channel found in another group or a
     * rebuilt list still counts as the selected one.
     */
    private var selectedChannel: LiveChannel? = null

    /**
     * Null before setupPlayer and after onDestroy; the ?. calls make player work a no-op in those
     * windows.
     */
    private var player: ExoPlayer? = null
    private var isFullscreen = false

    /**
     * Layout-param width and height read from the inflated layout in bindViews, restored when
     * fullscreen ends. They may be pixel sizes or constants such as MATCH_PARENT.
     */
    private var originalPreviewWidth = 0
    private var originalPreviewHeight = 0

    private lateinit var btnStopLiveCenter: ImageButton
    private lateinit var liveBarLine: View
    private lateinit var liveLabelContainer: View
    private lateinit var btnHome: ImageButton
    private lateinit var btnFullscreenBack: ImageButton
    private lateinit var errorText: TextView
    private lateinit var loadingBar: ProgressBar
    private lateinit var searchField: EditText

    /**
     * Tracks whether the fullscreen bar and buttons are shown; toggleFullscreenControls flips it
     * and dispatchKeyEvent reads it to decide whether a key should first reveal the controls.
     */
    private var fullscreenControlsVisible = false
    private val fullscreenAutoHideHandler = Handler(Looper.getMainLooper())

    /**
     * Posted by restartFullscreenAutoHide. The isFullscreen check covers a post that is still
     * pending when fullscreen has already been left.
     */
    private val fullscreenAutoHideRunnable = Runnable {
        // نخفي العناصر تلقائياً بعد فترة، إذا كان وضع الفل سكرين فعّال
        if (isFullscreen) {
            setFullscreenControlsVisible(false)
        }
    }

    /**
     * Removing before posting keeps at most one hide pending, so every key press or reveal pushes
     * the deadline out again rather than stacking timers.
     */
    private fun restartFullscreenAutoHide() {
        fullscreenAutoHideHandler.removeCallbacks(fullscreenAutoHideRunnable)
        val delay = if (isTvDevice()) 4000L else 7000L  // TV: 4 ثواني — بقية: 7 ثواني
        fullscreenAutoHideHandler.postDelayed(fullscreenAutoHideRunnable, delay)
    }

    /**
     * Does nothing outside fullscreen, so stray calls cannot show fullscreen-only controls over
     * the normal layout. requestFocus only matters when showing.
     */
    private fun setFullscreenControlsVisible(visible: Boolean, requestFocus: Boolean = true) {
        if (!isFullscreen) return

        fullscreenControlsVisible = visible

        liveBarLine.visibility =
            if (visible) View.VISIBLE else View.GONE

        liveLabelContainer.visibility =
            if (visible) View.VISIBLE else View.GONE

        // زر Play / Pause
        btnStopLiveCenter.visibility =
            if (visible) View.VISIBLE else View.GONE

        // زر الرجوع
        btnFullscreenBack.visibility =
            if (visible) View.VISIBLE else View.GONE

        // زر السابق
        btnChannelPrev.visibility =
            if (visible) View.VISIBLE else View.GONE

        // زر التالي
        btnChannelNext.visibility =
            if (visible) View.VISIBLE else View.GONE


        // لو مخفي:
        if (!visible) {
            // Hiding also cancels the pending timer. Focus goes back to the player view so its key
            // listener gets the next Center/Enter/Back.
            fullscreenAutoHideHandler.removeCallbacks(fullscreenAutoHideRunnable)
            previewPlayerView.requestFocus()
            return
        }

        // لو ظاهر:
        restartFullscreenAutoHide()

        // فقط للـ TV تفعل الفوكس على زر Play
        if (requestFocus && isTvDevice()) {
            // On TV the play/pause button gets focus so the D-pad starts on it; touch devices keep
            // focus where it is.
            btnStopLiveCenter.requestFocus()
        }
    }


    // =========================
    // Favorites (كل التصنيفات جاهزة)
    // =========================
    private val FAV_CATEGORIES = listOf(
        FAV_ALL,
        FAV_SPORTS,
        FAV_NEWS,
        FAV_KIDS,
        FAV_FAMILY
    )

    // categoryId -> set(url)
    private val favMap = mutableMapOf<String, MutableSet<String>>()

    // ===== Favorites: helpers (support multi-categories) =====
    private fun ensureFavMap() {
        // Adds an empty set for each missing category and leaves existing sets untouched, so
        // calling it again is harmless.
        for (cat in FAV_CATEGORIES) {
            if (!favMap.containsKey(cat)) favMap[cat] = mutableSetOf()
        }
    }

    // ===== helpers =====
    private fun favDisplayName(catId: String): String = when (catId) {
        // Labels for the category dialog; an unknown id falls back to "Favorites".
        FAV_KIDS   -> "Kids"
        FAV_NEWS   -> "News"
        FAV_FAMILY -> "Family"
        FAV_SPORTS -> "Sports"
        FAV_ALL    -> "All"
        else       -> "Favorites"
    }

    /**
     * True when the URL is in any category. The heart icon and the add/remove choice in
     * toggleFavoriteSelected both use this.
     */
    private fun isFav(url: String): Boolean = favMap.values.any { it.contains(url) }

    /**
     * Clears the URL from all five categories at once, since one channel may have been filed under
     * several.
     */
    private fun removeFavEverywhere(url: String) {
        FAV_CATEGORIES.forEach { cat -> favMap[cat]?.remove(url) }
    }

    /**
     * Sets ignore duplicates, so adding a URL already in this category changes nothing. Other
     * categories holding the URL keep it.
     */
    private fun addFavToCategory(url: String, catId: String) {
        if (!favMap.containsKey(catId)) favMap[catId] = mutableSetOf()
        favMap[catId]!!.add(url)
    }
    // =========================
    // Lifecycle
    // =========================
    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout must be inflated before bindViews looks up any view id.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_channels)

        // الشاشة دايماً مفتوحة أثناء تطبيق Live
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Set on the decor view as well as the window flag. startPreview sets it again on each new
        // stream.
        window.decorView.keepScreenOn = true
        hideSystemUi()

        // Falls back to "Playlist" when no extra was passed; that name then also decides the file
        // and favorite keys.
        playlistName = intent.getStringExtra(EXTRA_PLAYLIST_NAME) ?: "Playlist"

        // Every lateinit view field is assigned here, so this must run before the setup calls and
        // loaders below.
        bindViews()

        // نطبّق الـ root_start فقط على الهاتف
        val rootPaddingStart = resources.getDimensionPixelSize(R.dimen.live_root_padding_start)
        // Phones (not TV, smallest width under 600dp) get the live_root_padding_start start
        // padding; other devices get 0. toggleFullscreen repeats this same choice when fullscreen
        // ends.
        val isPhone = isPhoneDevice()

        if (isPhone) {
            // padding البداية = live_root_padding_start
            nonFullscreenContent.setPaddingRelative(
                rootPaddingStart,
                nonFullscreenContent.paddingTop,
                nonFullscreenContent.paddingEnd,
                nonFullscreenContent.paddingBottom
            )
        } else {
            // padding البداية = 0 بدون أي شيفت إضافي
            nonFullscreenContent.setPaddingRelative(
                0,
                nonFullscreenContent.paddingTop,
                nonFullscreenContent.paddingEnd,
                nonFullscreenContent.paddingBottom
            )
        }

        // Order matters: the player must exist before a channel can be previewed. The adapters
        // must exist before loadLiveFromFile calls rebuildDisplayGroups and recomputeChannels.
        // Favorites load before the file so the first counts and hearts already use them.
        setupPlayer()
        setupRecyclerViews()
        setupSearch()          // ✅ مهم: يتحط بعد bindViews
        setupTopBar()
        loadFavorites()
        loadLiveFromFile()
    }

    // =========================
    // Bind views
    // =========================
    private fun bindViews() {
        // Root
        rootView = findViewById(R.id.rootView)
        nonFullscreenContent = findViewById(R.id.nonFullscreenContent)
        normalLeftPadding = nonFullscreenContent.paddingStart

        btnChannelPrev = findViewById(R.id.btnChannelPrev)
        btnChannelNext = findViewById(R.id.btnChannelNext)

        previewContainer = findViewById(R.id.previewContainer)
        // Captured once here, before fullscreen can change these params, so
        // toggleFullscreen(false) has the XML values to restore.
        originalPreviewWidth = previewContainer.layoutParams.width
        originalPreviewHeight = previewContainer.layoutParams.height

        // fullscreenBackBtn and btnFullscreenBack (assigned further down) both look up
        // R.id.btnFullscreenBack, so they are the same view.
        fullscreenBackBtn = findViewById(R.id.btnFullscreenBack)

        // الجديدة الخاصة بالفل سكرين
        liveBarLine       = findViewById(R.id.liveBarLine)
        liveLabelContainer= findViewById(R.id.liveLabelContainer)
        btnStopLiveCenter = findViewById(R.id.btnStopLiveCenter)

        // Play / Pause في الوسط
        btnStopLiveCenter.setOnClickListener {
            // Does nothing when the player is gone, for example after onDestroy.
            val p = player ?: return@setOnClickListener

            // Pauses only when the player is both set to play and READY. While buffering or idle
            // the else branch runs, keeping playWhenReady true and showing the pause icon.
            if (p.playWhenReady && p.playbackState == Player.STATE_READY) {
                // حالياً يشتغل → نوقّف + نغيّر الأيقونة لـ Play
                p.playWhenReady = false
                btnStopLiveCenter.setImageResource(android.R.drawable.ic_media_play)
            } else {
                // حالياً متوقف → نشغّل + نغيّر الأيقونة لـ Pause
                p.playWhenReady = true
                btnStopLiveCenter.setImageResource(android.R.drawable.ic_media_pause)
            }
        }

        // زر Home
        btnHome = findViewById(R.id.btnHome)
        // Click and Center/Enter both leave the screen; the key listener handles remotes where
        // focus is on the button.
        btnHome.setOnClickListener {
            goHomeToPlaylistType()
        }
        // Only ACTION_DOWN is handled, so the matching key-up does not fire a second time.
        btnHome.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    goHomeToPlaylistType()
                    true
                }
                else -> false
            }
        }

        // زر الرجوع داخل الفل سكرين
        btnFullscreenBack = findViewById(R.id.btnFullscreenBack)

        // Same handlers as D-pad Left/Right in fullscreen on TV, so touch and remote switch
        // channels the same way.
        btnChannelNext.setOnClickListener { playNextChannel() }
        btnChannelPrev.setOnClickListener { playPrevChannel() }

        // Lists
        groupsRv = findViewById(R.id.rvGroups)
        channelsRv = findViewById(R.id.rvChannels)

        previewPlayerView = findViewById(R.id.previewPlayerView)
        previewPlaceholder = findViewById(R.id.previewPlaceholder)
        previewTitle = findViewById(R.id.previewTitle)
        favButton = findViewById(R.id.btnFav)

        errorText   = findViewById(R.id.tvError)
        loadingBar  = findViewById(R.id.progressLoading)
        searchField = findViewById(R.id.etSearch)

        // Read once here. The buttons below can take D-pad focus only on TV and never in touch
        // mode, so a tap does not leave them focused.
        val isTV = isTvDevice()

        // نخلي الأزرار تدخل الفوكس فقط على الـ TV
        listOf(btnStopLiveCenter, btnChannelPrev, btnChannelNext, fullscreenBackBtn)
            .forEach { b ->
                if (isTV) {
                    b.isFocusable = true
                    b.isFocusableInTouchMode = false
                } else {
                    b.isFocusable = false
                    b.isFocusableInTouchMode = false
                }
            }

        // دعم تحكم الريموت داخل المفضلة
        favButton.setOnClickListener { toggleFavoriteSelected() }
        // Left returns focus to the channel list. Back exits fullscreen and consumes the key only
        // while fullscreen is on.
        favButton.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    toggleFavoriteSelected()
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    channelsRv.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_BACK -> {
                    // Outside fullscreen the key goes on, so back still leaves the screen.
                    if (!isFullscreen) return@setOnKeyListener false
                    toggleFullscreen(false)
                    true
                }
                else -> false
            }
        }
        fullscreenBackBtn.setOnClickListener { toggleFullscreen(false) }
        // The first tap enlarges the preview; later taps in fullscreen only show or hide the
        // controls.
        previewPlayerView.setOnClickListener {
            if (!isFullscreen) {
                // تكبير للفول سكرين (الموبايل يضغط)
                toggleFullscreen(true)
            } else {
                // في الفول سكرين: نفس اللوجيك تبع الـ DPAD (يظهر/يخفي + ينقل التركيز)
                toggleFullscreenControls()
            }
        }

        // Branches are tried in order, so outside fullscreen only Center/Enter is consumed and
        // every other key, Back included, passes on to normal handling.
        previewPlayerView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            when {
                // 1) لو مو بالفول سكرين: سنتر مفتوح فل سكرين
                !isFullscreen -> when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> {
                        toggleFullscreen(true)
                        true
                    }
                    else -> false
                }

                // 2) لو بالفول سكرين: الزر الراجع يخرج
                keyCode == KeyEvent.KEYCODE_BACK -> {
                    toggleFullscreen(false)
                    true
                }

                // 3) لو بالفول سكرين: سنتر / أنتر يظهر/يخفي البار
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == KeyEvent.KEYCODE_ENTER -> {
                    toggleFullscreenControls()
                    true
                }

                else -> false
            }
        }
    }

    /**
     * Fullscreen is left first so its timer is cancelled and the layout restored before finish.
     */
    private fun goHomeToPlaylistType() {
        // إذا كنا بالفل سكرين، نرجع أول شي للوضع العادي
        if (isFullscreen) {
            toggleFullscreen(false)
        }

        // Closes this screen and returns to whichever activity is under it in the back stack.
        finish()
    }

    // يظهر/يخفي عناصر التحكم بالفل سكرين:
    //  - شريط اللايف + زر الرجوع
    //  - زر الوسط
    //  - أزرار السابق والتالي
    // مع تحريك الفوكس للزر الوسط على الـ TV
    private fun toggleFullscreenControls() {
        // Flips the current state; showing asks for focus on the center button on TV and restarts
        // the hide timer.
        if (!isFullscreen) return
        val newVisible = !fullscreenControlsVisible
        setFullscreenControlsVisible(newVisible)
    }

    /**
     * The tab views are looked up as nullable and used with ?., so a layout without them gets no
     * tab handlers.
     */
    private fun setupTopBar() {
        // Categories
        val tvMovies: TextView? = findViewById(R.id.tvMoviesTab)
        val tvSeries: TextView? = findViewById(R.id.tvSeriesTab)
        val tvLive   : TextView? = findViewById(R.id.tvLiveTab)

        // لما نفتح صفحة Live، خلي Live مميز والباقي عادي
        tvLive?.isSelected = true

        // finish after starting the other section keeps only one section screen in the back stack.
        tvMovies?.setOnClickListener {
            MoviesActivity.start(this, playlistName)
            finish()
        }

        tvSeries?.setOnClickListener {
            SeriesActivity.start(this, playlistName)
            finish()
        }
    }

    /**
     * Walks the list as shown, after the group and search filters. Example with 5 items: current
     * at index 4 gives floorMod(5, 5) = 0 and wraps to the first; a current channel not in the
     * list also gives 0.
     */
    private fun playNextChannel() {
        val list = channelsAdapter.getItems()
        if (list.isEmpty()) return

        val cur = selectedChannel?.url
        val idx = list.indexOfFirst { it.url == cur }

        // لو القناة الحالية مو بالقائمة، اختار أوّل قناة
        val nextIndex = if (idx == -1) 0 else Math.floorMod(idx + 1, list.size)

        // Goes through handleChannelClick so the preview, highlight and focus update as for a tap.
        val next = list[nextIndex]
        // مهم: نفس منطق الضغط العادي، عشان يشغل المعاينة وينعكس لون الحافة
        handleChannelClick(next)
    }

    /**
     * Mirror of playNextChannel. Example with 5 items: current at 0 gives floorMod(-1, 5) = 4, the
     * last item; floorMod never returns a negative index.
     */
    private fun playPrevChannel() {
        val list = channelsAdapter.getItems()
        if (list.isEmpty()) return

        val cur = selectedChannel?.url
        val idx = list.indexOfFirst { it.url == cur }

        // لو القناة الحالية مو بالقائمة، اختار أوّل قناة
        val prevIndex = if (idx == -1) 0 else Math.floorMod(idx - 1, list.size)

        val prev = list[prevIndex]
        handleChannelClick(prev)
    }
    // ===== Favorites dialog =====


    private fun showFavCategoryDialog(onPick: (String) -> Unit) {
        // The labels follow FAV_CATEGORIES order, so the picked index maps straight back to a
        // category id.
        val items = FAV_CATEGORIES.map { favDisplayName(it) }.toTypedArray()

        // FAV_ALL is first in the list, so the preselected row is 0; coerceAtLeast keeps it valid
        // if the id were ever absent.
        val defaultIndex = FAV_CATEGORIES.indexOf(FAV_ALL).coerceAtLeast(0)

        AlertDialog.Builder(this)
            .setTitle("Add to Favorites")
            .setSingleChoiceItems(items, defaultIndex) { dialog, which ->
                dialog.dismiss()
                // A tap picks and closes at once, with no confirm button; Cancel calls nothing and
                // the channel stays unfavorited.
                onPick(FAV_CATEGORIES[which])
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // =========================
    // Player
    // =========================
    private fun setupPlayer() {
        // One player is built per activity and reused for every channel; startPreview only swaps
        // its media item.
        val p = ExoPlayer.Builder(this).build()
        previewPlayerView.player = p

        // Repeat-all with a single item restarts the stream from the start when it ends.
        p.repeatMode = Player.REPEAT_MODE_ALL
        player = p
    }

    // =========================
    // RecyclerViews
    // =========================
    private fun setupRecyclerViews() {
        // The getCount and isSelected lambdas read activity state each time a row binds, so
        // notifyItemChanged or notifyDataSetChanged is enough to refresh counts and highlight.
        groupsAdapter = GroupsAdapter(
            onClick = { groupName -> selectGroup(groupName) },
            onDpadRight = {
                if (channelsAdapter.itemCount > 0) {
                    channelsRv.requestFocus()
                    channelsRv.scrollToPosition(0)
                }
            },
            getCount = { groupName -> getGroupCount(groupName) },
            isSelected = { groupName -> groupName == selectedGroupName }
        )

        // Selection is matched by URL, so the highlight follows the playing stream even after the
        // list is rebuilt.
        channelsAdapter = ChannelsAdapter(
            onClick = { ch -> handleChannelClick(ch) },
            onDpadLeft = {
                groupsRv.requestFocus()
            },
            isSelected = { ch ->
                val cur = selectedChannel
                cur != null && cur.url == ch.url
            }
        )

        groupsRv.layoutManager = LinearLayoutManager(this)
        groupsRv.adapter = groupsAdapter
        groupsRv.isFocusable = true
        // The list takes focus itself only when no child row can, letting rows receive D-pad focus
        // first.
        groupsRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        groupsRv.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Adds group_item_spacing below every row, including the last.
                outRect.bottom = resources.getDimensionPixelSize(R.dimen.group_item_spacing)
            }
        })
        channelsRv.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                outRect.bottom = resources.getDimensionPixelSize(R.dimen.channel_item_spacing)
            }
        })

        channelsRv.layoutManager = LinearLayoutManager(this)
        channelsRv.adapter = channelsAdapter
        channelsRv.isFocusable = true
        channelsRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    /**
     * Always holds trimmed, lowercased text from the search field; blank means no filter.
     */
    private var searchQuery = ""

    // =========================
    // Search
    // =========================
    private fun setupSearch() {
        // Returning false leaves IME actions to the default handling; filtering happens on each
        // text change instead.
        searchField.setOnEditorActionListener { _, _, _ -> false }

        // Down من البحث يروح للقروبات
        searchField.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    groupsRv.requestFocus()
                    true
                }
                else -> false
            }
        }

        // Each edit refilters the current group at once. Example: "  BBC " becomes "bbc" and keeps
        // channels whose lowercased name contains it.
        searchField.addTextChangedListener(
            SimpleTextWatcher { text ->
                val q = text.trim().toString().lowercase(Locale.getDefault())
                searchQuery = q
                recomputeChannels()
            }
        )
    }

    // =========================
    // Favorites (SharedPreferences)
    // =========================
    private fun safeName(name: String): String {
        // Lowercases, then replaces anything outside a–z, 0–9, _ and - with "_". Example: "My
        // List+1" → "my_list_1"; letters outside a–z also become "_".
        val lower = name.trim().lowercase(Locale.getDefault())
        return lower.replace(Regex("[^a-z0-9_\\-]"), "_")
    }

    /**
     * Example: playlist "My List" and FAV_SPORTS give "pl_my_list_fav___FAV_SPORTS__", so each
     * playlist keeps its own favorites.
     */
    private fun favoritesKeyFor(categoryId: String): String {
        val safe = safeName(playlistName)
        return "pl_${safe}_fav_${categoryId}"
    }

    /**
     * Replaces each category's set with the stored one, or an empty set when nothing is stored.
     * ensureFavMap first also guarantees all five keys.
     */
    private fun loadFavorites() {
        ensureFavMap()
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        FAV_CATEGORIES.forEach { cat ->
            val key = favoritesKeyFor(cat)
            val saved = prefs.getStringSet(key, emptySet()) ?: emptySet()
            // toMutableSet builds a new set, so later adds and removes never touch the set the
            // preferences returned. Blank entries are dropped.
            favMap[cat] = saved.filter { it.isNotBlank() }.toMutableSet()
        }
    }

    /**
     * Writes all five categories in one editor, empty ones included, so a removed favorite is also
     * cleared from storage.
     */
    private fun saveFavorites() {
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()

        FAV_CATEGORIES.forEach { cat ->
            val key = favoritesKeyFor(cat)
            val list = favMap[cat] ?: mutableSetOf()
            // toSet stores a copy, so later edits to favMap are not shared with the editor.
            editor.putStringSet(key, list.toSet()) // set immutable
        }

        // apply writes in the background and does not report failure; the in-memory favMap is
        // updated before this either way.
        editor.apply()
    }


    // =========================
    // Files (نفس Flutter)
    // =========================
    private fun flutterDocsDir(): File {
        // Uses the app_flutter directory beside filesDir (inside filesDir if it has no parent) and
        // creates it when missing.
        val base = filesDir.parentFile ?: filesDir
        val dir = File(base, "app_flutter")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * The loader stays visible while the file is read and parsed on the main thread; the error
     * text is hidden again from any earlier try.
     */
    private fun loadLiveFromFile() {
        loadingBar.visibility = View.VISIBLE
        errorText.visibility = View.GONE

        val safe = safeName(playlistName)
        val liveFile = File(flutterDocsDir(), "playlist_${safe}_live.json.gz")

        // A missing file ends here with a message, leaving groups and both lists as they were.
        if (!liveFile.exists()) {
            loadingBar.visibility = View.GONE
            errorText.visibility = View.VISIBLE
            errorText.text = "Live file not found. Open playlist once from app to download."
            return
        }

        // Steps depend on order: groups must be parsed before the sidebar is rebuilt, and the
        // sidebar must exist before a group is selected.
        try {
            val json = readGzipJson(liveFile)
            parseLiveJson(json)

            rebuildDisplayGroups()

            // displayGroups always starts with GROUP_FAV_ROOT, so the first load selects the
            // favorites root and the channel list starts empty.
            selectedGroupName = displayGroups.firstOrNull()
            selectedChannel = null

            recomputeChannels()

        } catch (e: Throwable) {
            e.printStackTrace()
            errorText.visibility = View.VISIBLE
            errorText.text = "Failed to load live channels: ${e.message}"
        } finally {
            // Runs on success and on failure, so the loader never stays up.
            loadingBar.visibility = View.GONE
        }
    }

    /**
     * Kotlin's bufferedReader defaults to UTF-8, so the text is decoded as UTF-8.
     */
    private fun readGzipJson(file: File): String {
        // use closes the reader and the gzip and file streams underneath it, and the file stream
        // also when the gzip header is bad. The whole decompressed JSON is held in memory.
        return FileInputStream(file).use { GZIPInputStream(it).bufferedReader().use { r -> r.readText() } }
    }

    /**
     * Two shapes are accepted: an array of {group, items[]} objects, or an object mapping each
     * group name to a channel array. Text starting with neither leaves groups empty and throws
     * nothing.
     */
    private fun parseLiveJson(json: String) {
        // Cleared first so a reload never keeps groups from an earlier parse.
        groups.clear()
        val trimmed = json.trim()

        // الصيغة الأساسية: ARRAY من القروبات
        if (trimmed.startsWith("[")) {
            val arr = JSONArray(trimmed)
            for (i in 0 until arr.length()) {
                // Array entries that are not objects are skipped without error.
                val obj = arr.optJSONObject(i) ?: continue
                // A group object without a "group" key is named "Other"; a missing "items" array
                // gives an empty group.
                val gName = obj.optString("group", "Other")
                val itemsArr = obj.optJSONArray("items") ?: JSONArray()

                val list = mutableListOf<LiveChannel>()
                for (j in 0 until itemsArr.length()) {
                    val it = itemsArr.optJSONObject(j) ?: continue
                    val ch = parseChannel(it)
                    // Channels whose trimmed url is empty are dropped, since url is their identity
                    // for selection and favorites.
                    if (ch.url.isNotEmpty()) list.add(ch)
                }
                // Groups are kept even when empty, so they still appear in the sidebar with a
                // count of 0.
                groups.add(LiveGroup(gName, list))
            }
            return
        }

        // fallback إذا JSON كان OBJECT مباشر (اختياري)
        if (trimmed.startsWith("{")) {
            // Each top-level key becomes a group; a value that is not an array becomes an empty
            // group.
            val root = JSONObject(trimmed)
            val keys = root.keys()
            while (keys.hasNext()) {
                val cat = keys.next()
                val arr = root.optJSONArray(cat) ?: JSONArray()

                val list = mutableListOf<LiveChannel>()
                for (j in 0 until arr.length()) {
                    val it = arr.optJSONObject(j) ?: continue
                    val ch = parseChannel(it)
                    if (ch.url.isNotEmpty()) list.add(ch)
                }
                groups.add(LiveGroup(cat, list))
            }
        }
    }

    private fun parseChannel(item: JSONObject): LiveChannel {
        val name = item.optString("name", "Unknown")
        val url = item.optString("url", "").trim()
        val rawLogo = item.optString("logo", "").trim()
        // The literal text "null" in any case is treated like an empty logo.
        val logo = if (rawLogo.equals("null", true) || rawLogo.isEmpty()) null else rawLogo
        val ordStr = item.optString("ord", "")
        // A missing or non-integer ord such as "" or "3a" becomes Int.MAX_VALUE.
        val ord = ordStr.toIntOrNull() ?: Int.MAX_VALUE
        return LiveChannel(name, url, logo, ord)
    }

    // =========================
    // Groups logic
    // =========================
    private fun rebuildDisplayGroups() {
        displayGroups.clear()
        displayGroups.add(GROUP_FAV_ROOT)
        if (favExpanded) displayGroups.addAll(FAV_CATEGORIES)
        displayGroups.add(GROUP_ALL)
        displayGroups.addAll(groups.map { it.name })
        // The adapter gets the same mutable list each time; later clear/add calls change what it
        // holds before the next submit.
        groupsAdapter.submit(displayGroups)
    }

    /**
     * Counts are computed on each call by scanning all groups, with nothing cached.
     */
    private fun getGroupCount(groupName: String): Int {
        // كل القروبات بنعدها مع بعض
        if (groupName == GROUP_ALL) {
            // Sum over all groups, so a URL listed in two groups is counted twice.
            return groups.sumOf { it.channels.size }
        }

        // الجذر في القايمة الجانبية لايف:
        // عداد القنوات = (أي قناة عندها فيفوريت داخل قسم All/Sports/News/Kids/Family)
        if (groupName == GROUP_FAV_ROOT) {
            // The union of all categories is counted against every channel. Example: a URL in
            // Sports and News counts once per occurrence in the JSON groups, not once per
            // category.
            val favSet = favMap.values.flatten().toSet()
            return groups
                .flatMap { it.channels }
                .count { ch -> favSet.contains(ch.url) }
        }

        // التصنيفات داخل الفيفوريت (All / Sports / News / Kids / Family)
        // كل واحدة من هدول:
        // عداد القنوات = القنوات المحفوظة بهذا التصنيف
        if (groupName in FAV_CATEGORIES) {
            // Counts each channel whose URL is in this one category, even if it is also filed
            // elsewhere.
            val set = favMap[groupName] ?: emptySet()
            return groups
                .flatMap { it.channels }
                .count { ch -> set.contains(ch.url) }
        }

        // أي قروب عادي من JSON
        return groups.firstOrNull { it.name == groupName }?.channels?.size ?: 0
    }

    /**
     * Only selectGroup toggles this; rebuildDisplayGroups reads it to add or leave out the five
     * category rows.
     */
    private var favExpanded = false

    /**
     * Clicking the root only expands or collapses the sidebar. Any other entry becomes the
     * selected group and refills the channel list.
     */
    private fun selectGroup(groupName: String) {
        // favorites root collapse/expand
        if (groupName == GROUP_FAV_ROOT) {
            // The flip happens before the rebuild so rebuildDisplayGroups sees the new state.
            favExpanded = !favExpanded
            rebuildDisplayGroups()

            selectedGroupName = GROUP_FAV_ROOT

            // The channel list empties but selectedChannel stays, so the preview keeps playing and
            // its title and heart stay shown.
            channelsAdapter.submit(emptyList())
            updatePreviewUi()
            // Posted so the rebuilt rows are laid out before focus is requested; a row not yet
            // created gives null and no focus change.
            groupsRv.post {
                // ✅ ثبّت الفوكس على الجذر بعد إعادة البناء
                val idx = displayGroups.indexOf(GROUP_FAV_ROOT)
                if (idx != -1) {
                    groupsRv.findViewHolderForAdapterPosition(idx)?.itemView?.requestFocus()
                }
            }
            return
        }

        // The old group is kept so both its row and the new row are rebound, moving the highlight
        // without a full refresh.
        val oldGroup = selectedGroupName
        selectedGroupName = groupName
        recomputeChannels()

        val oldIndex = displayGroups.indexOfFirst { it == oldGroup }
        val newIndex = displayGroups.indexOf(groupName)

        // -1 means the group is not shown, for example a category hidden by collapsing, and that
        // row is skipped.
        if (oldIndex != -1) groupsAdapter.notifyItemChanged(oldIndex)
        if (newIndex != -1) {
            groupsAdapter.notifyItemChanged(newIndex)
            groupsRv.post {
                groupsRv.findViewHolderForAdapterPosition(newIndex)?.itemView?.requestFocus()
            }
        }
    }

    /**
     * Called after any change to the group, search, favorites or the file. It also refreshes the
     * preview, so the heart stays in step with favMap.
     */
    private fun recomputeChannels() {
        val cur = selectedGroupName

        val baseList: List<LiveChannel> = when (cur) {
            // Nothing is selected yet: empty list.
            null -> emptyList()
            GROUP_FAV_ROOT -> emptyList()

            // sortedWith is stable, so channels with the same ord keep their file order. A normal
            // file group below is shown in file order without sorting.
            GROUP_ALL -> groups.flatMap { it.channels }.sortedWith(ChannelOrdComparator())

            // ✅ فئات الفيفوريت
            FAV_ALL, FAV_SPORTS, FAV_NEWS, FAV_KIDS, FAV_FAMILY -> {
                // A URL that appears in two JSON groups shows twice here, once per occurrence.
                val set = favMap[cur] ?: emptySet()
                groups.flatMap { it.channels }
                    .filter { set.contains(it.url) }
                    .sortedWith(ChannelOrdComparator())
            }

            else -> groups.firstOrNull { it.name == cur }?.channels ?: emptyList()
        }

        // ✅ فلترة البحث (بعد الترتيب) — داخل القسم الحالي فقط
        val finalList = if (searchQuery.isBlank()) baseList
        else baseList.filter { it.name.lowercase(Locale.getDefault()).contains(searchQuery) }

        // The search filter only narrows the current group and never changes selectedChannel, so
        // the preview keeps playing when its row is filtered out.
        channelsAdapter.submit(finalList)
        updatePreviewUi()
    }

    // =========================
    // Click -> PLAY preview + highlight current channel
    // =========================
    private fun handleChannelClick(channel: LiveChannel) {
        // Pressing the channel already selected opens fullscreen and does not restart the stream;
        // any other channel replaces the stream and moves the highlight.
        val current = selectedChannel

        // لو ضغطت على القناة الحالية → افتح فل سكرين فقط (لا تعيد تشغيل نفس اللينك)
        if (current != null && current.url == channel.url) {
            // toggleFullscreen(true) returns at once if fullscreen is already on.
            toggleFullscreen(true)
            return
        }

        // لو ضغطت على قناة مختلفة → نحرك الهايلايت ونشغّل الجديدة
        val previousUrl = current?.url
        val newUrl = channel.url

        // نحدّث القناة المختارة وربطها بالمعاينة
        selectedChannel = channel
        // The field is set before updatePreviewUi so the title and heart show the new channel.
        startPreview(channel)
        updatePreviewUi()

        // نحدث الهايلايت فقط: الصف القديم (قناة قديمة) + الصف الجديد (القناة الجديدة)
        val oldIndex = channelsAdapter.indexOfUrl(previousUrl)
        // Indexes refer to the list currently shown; a URL not in it gives -1 and that row is
        // skipped.
        val newIndex = channelsAdapter.indexOfUrl(newUrl)

        if (oldIndex != -1) {
            channelsAdapter.notifyItemChanged(oldIndex)
        }
        if (newIndex != -1) {
            channelsAdapter.notifyItemChanged(newIndex)

            // نعمل post حتى يكون الـ view جدد، ثم نأخذ الفوكس على صف القناة الجديدة
            channelsRv.post {
                // Runs after the rebind so the view holder for the new row exists; if it is off
                // screen the lookup is null and focus stays put.
                channelsRv
                    .findViewHolderForAdapterPosition(newIndex)
                    ?.itemView
                    ?.requestFocus()
            }
        }
    }

    /**
     * A blank URL leaves the player and views unchanged. Otherwise the current item is replaced
     * and playback starts as soon as the stream is ready.
     */
    private fun startPreview(channel: LiveChannel) {
        val url = channel.url
        // parseLiveJson drops channels with an empty url, but this guard also catches a url of
        // spaces.
        if (url.isBlank()) return

        previewPlaceholder.visibility = View.GONE
        previewPlayerView.visibility = View.VISIBLE

        // The placeholder is already swapped above even when the player is gone.
        val p = player ?: return
        val mediaItem = MediaItem.fromUri(url)
        // setMediaItem replaces whatever was playing, and prepare must follow before the new item
        // can load.
        p.setMediaItem(mediaItem)
        p.prepare()
        p.playWhenReady = true
        // خلي الشاشة شغّالة دايماً عند تشغيل الستريم
        window.decorView.keepScreenOn = true
    }

    /**
     * With no channel: hint title, placeholder and no heart button. With a channel: its name, the
     * player view and a heart filled when the URL is in any category.
     */
    private fun updatePreviewUi() {
        val ch = selectedChannel

        if (ch == null) {
            previewTitle.text = getString(R.string.live_select_channel)
            previewPlaceholder.visibility = View.VISIBLE
            previewPlayerView.visibility = View.GONE

            // ❌ ما في قناة مختارة -> ما في داعي لزر المفضلة
            favButton.visibility = View.GONE
            return
        }

        // ✅ في قناة مختارة -> نظهر الزر ونحدّث حالة القلب
        previewTitle.text = ch.name

        previewPlaceholder.visibility = View.GONE
        previewPlayerView.visibility = View.VISIBLE

        favButton.visibility = View.VISIBLE
        // isFav checks all categories, so a channel filed only under Kids still shows as a
        // favorite.
        val fav = isFav(ch.url)
        favButton.setImageResource(
            if (fav) R.drawable.ic_favorite else R.drawable.ic_favorite_border
        )
    }

    /**
     * Already a favorite: remove it from every category at once. Otherwise ask for a category
     * first; nothing is stored until one is picked.
     */
    private fun toggleFavoriteSelected() {
        val ch = selectedChannel ?: return
        val url = ch.url
        if (url.isBlank()) return

        // The removal path saves and refreshes at once, since no dialog is involved.
        if (isFav(url)) {
            // لو موجودة، نحذفها من كل التصنيفات
            removeFavEverywhere(url)
            saveFavorites()

            updatePreviewUi()
            recomputeChannels()
            // A full rebind refreshes the sidebar counts and selection, which depend on favMap.
            groupsAdapter.notifyDataSetChanged()
            return
        }

        // لو مو موجودة، نعرض اختيار التصنيف أولاً
        showFavCategoryDialog { cat ->
            addFavToCategory(url, cat)
            // Saved before refreshing so storage and screen agree even if a later step throws.
            saveFavorites()

            // ✅ تحديث فوري عشان تطلع داخل التصنيف المختار بدون F5
            updatePreviewUi()
            recomputeChannels()

            // تحديث عدّادات الجروبات + تحريك selectedGroup للتصنيف المختار (اختياري لكنه مريح)
            groupsAdapter.notifyDataSetChanged()
            // The view moves to the picked category, so the new favorite shows at once; the second
            // recomputeChannels rebuilds the list for that category.
            selectedGroupName = cat
            recomputeChannels()
        }
    }

    // =========================
    // Fullscreen
    // =========================
    private fun toggleFullscreen(enable: Boolean) {
        // The panels are looked up on each call rather than kept in fields.
        val topBar      = findViewById<View>(R.id.topBar)
        val groupsPanel = findViewById<View>(R.id.groupsPanel)
        val channelsPanel = findViewById<View>(R.id.channelsPanel)

        if (enable) {
            // Repeated enable calls do nothing, so a second click or key cannot run the setup
            // twice.
            if (isFullscreen) return
            isFullscreen = true

            // نخفي الواجهات (بدون ما نشيل الـ layout)
            topBar.visibility = View.GONE
            groupsPanel.visibility = View.GONE
            channelsPanel.visibility = View.GONE

            // نخفي الـ shift: padding داخلي = 0
            nonFullscreenContent.setPaddingRelative(
                0,
                nonFullscreenContent.paddingTop,
                nonFullscreenContent.paddingEnd,
                nonFullscreenContent.paddingBottom
            )

            // نكبر مساحة الفيديو
            val lp = previewContainer.layoutParams
            // The preview container fills its parent while the side panels are GONE; the original
            // params are restored when leaving.
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            previewContainer.layoutParams = lp

            previewPlaceholder.visibility = View.GONE
            previewPlayerView.visibility = View.VISIBLE

            // زر الرجوع بأعلى طبقة الفل سكرين
            fullscreenBackBtn.visibility = View.VISIBLE
            fullscreenBackBtn.bringToFront()
            // عناصر التحكم مخفية بالبداية
            setFullscreenControlsVisible(
                visible = false,      // البار، الـLIVE، زر الوسط يطلعوا بس بعد س/أ
                requestFocus = false
            )
            // Reapplied because view changes can bring the system bars back.
            hideSystemUi()

        } else {
            // Repeated disable calls do nothing, which lets onBackPressed and key listeners call
            // this freely.
            if (!isFullscreen) return
            isFullscreen = false
            // Cancels any pending auto-hide so it cannot run after fullscreen ends.
            fullscreenAutoHideHandler.removeCallbacks(fullscreenAutoHideRunnable)
            // نرجع المعاينة لحجمها العادي
            val lp = previewContainer.layoutParams
            // Restores the values captured in bindViews, which may be pixel sizes or layout
            // constants.
            lp.width = originalPreviewWidth
            lp.height = originalPreviewHeight
            previewContainer.layoutParams = lp
            // Reset so the next fullscreen starts from hidden controls and the first toggle shows
            // them.
            fullscreenControlsVisible = false

            // نرجع الـ shift فقط على الهاتف
            if (isPhoneDevice()) {
                val rootPaddingStart = resources.getDimensionPixelSize(R.dimen.live_root_padding_start)
                nonFullscreenContent.setPaddingRelative(
                    rootPaddingStart,
                    nonFullscreenContent.paddingTop,
                    nonFullscreenContent.paddingEnd,
                    nonFullscreenContent.paddingBottom
                )
            } else {
                // TV / التابلت / الديسكتوب → padding البداية = 0
                nonFullscreenContent.setPaddingRelative(
                    0,
                    nonFullscreenContent.paddingTop,
                    nonFullscreenContent.paddingEnd,
                    nonFullscreenContent.paddingBottom
                )
            }

            topBar.visibility = View.VISIBLE
            groupsPanel.visibility = View.VISIBLE
            channelsPanel.visibility = View.VISIBLE

            fullscreenBackBtn.visibility = View.GONE

            // نرجّع المعاينة على الحالة العادية حسب ما إذا فيه قناة مختارة
            if (selectedChannel == null) {
                // With no channel the placeholder comes back; otherwise the player view stays
                // visible with the stream still playing.
                previewPlaceholder.visibility = View.VISIBLE
                previewPlayerView.visibility = View.GONE
            } else {
                previewPlaceholder.visibility = View.GONE
                previewPlayerView.visibility = View.VISIBLE
            }

            // نخفي عناصر الفل سكرين الإضافية
            liveBarLine.visibility        = View.GONE
            // Hidden directly, since setFullscreenControlsVisible returns at once now that
            // isFullscreen is false.
            liveLabelContainer.visibility = View.GONE
            btnStopLiveCenter.visibility  = View.GONE
            btnFullscreenBack.visibility  = View.GONE
            btnChannelPrev.visibility     = View.GONE
            btnChannelNext.visibility     = View.GONE

            // Immersive mode is kept in the normal layout too, not only in fullscreen.
            hideSystemUi()
        }
    }

    // =========================
    // System UI helpers
    // =========================
    @Suppress("DEPRECATION")
    private fun hideSystemUi() {
        // Sticky immersive flags hide the status and navigation bars, and the layout flags lay
        // content out as if the bars were absent, so showing them later does not shift the views.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                )
    }

    /**
     * Hidden bars can come back after a dialog or a system swipe; regaining focus applies the
     * flags again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUi()
    }

    /**
     * In fullscreen Back only leaves fullscreen; a second Back closes the screen.
     */
    override fun onBackPressed() {
        if (isFullscreen) toggleFullscreen(false)
        else super.onBackPressed()
    }

    /**
     * TV is ruled out first, so a TV with a small configured width still isn't treated as a phone.
     */
    private fun isPhoneDevice(): Boolean {
        // إذا هو TV → مو هاتف
        if (isTvDevice()) return false

        // هو بس يعتبر "هاتف" إذا أصغر عرض للشاشة أقل من 600dp
        val cfg = resources.configuration
        // Example: 411dp → phone; 720dp → tablet, which gets 0 start padding.
        return cfg.smallestScreenWidthDp < 600
    }

    /**
     * Asked of the system service on each call; the mode type is TELEVISION on Android TV devices.
     */
    private fun isTvDevice(): Boolean {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * Sees every key before the focused view does. Only key-downs in TV fullscreen are
     * intercepted; all other events take the normal path.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Key-ups are never handled here, so a press is acted on only once.
        if (event.action != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event)
        }

        // نشتغل فقط على الفل سكرين والـ TV
        if (isFullscreen && isTvDevice()) {
            // Left/Right always change the channel, even when a control button has focus, so D-pad
            // navigation between those buttons is not possible.
            when (event.keyCode) {

                // زر الأسهم اليسار يمين دائماً يغير القناة
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // The hide timer restarts on each switch whether or not the controls are
                    // shown.
                    playPrevChannel()
                    restartFullscreenAutoHide()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    playNextChannel()
                    restartFullscreenAutoHide()
                    return true
                }

                // أسهم فوق تحت + أنتر تظهر الأزرار (أو تحرك فيهم) عند الحاجة
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {

                    // لو الأزرار ظاهرة وفوكس الدي بي إي عليها:
                    // الأرو تحركها طبيعي (UI فقط) ما بدّل إلها القناة
                    val uiFocused = btnStopLiveCenter.hasFocus() ||
                                    btnChannelPrev.hasFocus()   ||
                                    btnChannelNext.hasFocus()   ||
                                    fullscreenBackBtn.hasFocus()

                    // With no control focused, the first press reveals the controls and focuses
                    // play/pause; further presses while shown only extend the timer. Both cases
                    // consume the key so no other view acts on it.
                    if (!uiFocused) {
                        // لو ما ظاهرين لسه → أي حركة تفتحهم وتعطي الفوكس لزر البلاي
                        if (!fullscreenControlsVisible) {
                            setFullscreenControlsVisible(true, requestFocus = true)
                        } else {
                            // Controls are shown but focus is elsewhere, so only the timer
                            // restarts.
                            restartFullscreenAutoHide()
                        }
                        return true
                    }

                    // الفوكس على أحد الأزرار: نجدد الأوتو هايد ونخلي الحدث يكمل طبيعي
                    restartFullscreenAutoHide()
                }
            }
        }

        // Events not consumed above, including Up/Down/Center/Enter while a control has focus,
        // reach the focused view here.
        return super.dispatchKeyEvent(event)
    }

    /**
     * Playback resumes on each return to the screen, even if play/pause had been used to pause
     * before leaving.
     */
    override fun onResume() {
        super.onResume()
        hideSystemUi()
        // With no media item set, playWhenReady only takes effect once a stream is started.
        player?.playWhenReady = true
    }

    /**
     * Pauses rather than releases, so the same stream and player continue in onResume.
     */
    override fun onPause() {
        super.onPause()
        player?.playWhenReady = false
    }

    /**
     * Cancels the hide timer so the runnable cannot run after this screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        fullscreenAutoHideHandler.removeCallbacks(fullscreenAutoHideRunnable)
        // Release frees the player's resources; clearing the field turns later player?. calls into
        // no-ops.
        player?.release()
        player = null
    }
}
