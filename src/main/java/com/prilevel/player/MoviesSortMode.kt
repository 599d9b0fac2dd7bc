/*
 * Holds the sort choices, the popup menu that offers them, the button label for each and the
 * in-place sort. Menu item ids are the enum ordinals, so a click maps straight back to a mode.
 * Numbers stored as text are parsed at sort time, and text that does not parse gets a fixed
 * fallback value.
 */
package com.prilevel.player

import android.content.Context
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.PopupMenu

/**
 * Declaration order matters, because the menu item ids are these ordinals.
 */
enum class MoviesSortMode { NUMBER, ADDED, RATING, AZ, ZA }

/**
 * The sort menu of the movies and series screens. Picking an entry hands its mode to onPick.
 */
fun showSortMenu(ctx: Context, sortButton: View, onPick: (MoviesSortMode) -> Unit) {
    val wrapper = ContextThemeWrapper(
        ctx,
        R.style.MoviesPopupMenuTheme
    )

    val pm = PopupMenu(wrapper, sortButton)
    pm.menu.add(0, MoviesSortMode.NUMBER.ordinal, 0, "رقم القناة")
    pm.menu.add(0, MoviesSortMode.ADDED.ordinal, 1, "الأحدث")
    pm.menu.add(0, MoviesSortMode.RATING.ordinal, 2, "التقييم")
    pm.menu.add(0, MoviesSortMode.AZ.ordinal, 3, "A → Z")
    pm.menu.add(0, MoviesSortMode.ZA.ordinal, 4, "Z → A")
    pm.setOnMenuItemClickListener { mi ->
        onPick(MoviesSortMode.values().getOrElse(mi.itemId) { MoviesSortMode.ADDED })
        true
    }
    pm.show()
}

fun sortButtonText(sortMode: MoviesSortMode): String {
    return when (sortMode) {
        MoviesSortMode.NUMBER -> "ترتيب: رقم"
        MoviesSortMode.ADDED  -> "ترتيب: الأحدث"
        MoviesSortMode.RATING -> "ترتيب: التقييم"
        MoviesSortMode.AZ     -> "ترتيب: A→Z"
        MoviesSortMode.ZA     -> "ترتيب: Z→A"
    }
}

/**
 * Sorts the movies or series of the chosen group in place.
 */
fun sortItems(base: MutableList<MovieItem>, sortMode: MoviesSortMode) {
    when (sortMode) {
        // Lists of zero or one item are left alone.
        MoviesSortMode.NUMBER -> { if (base.size > 1) base.sortBy { numOf(it) } }
        MoviesSortMode.AZ -> { if (base.size > 1) base.sortBy { nameOf(it) } }
        MoviesSortMode.ZA -> { if (base.size > 1) base.sortByDescending { nameOf(it) } }
        MoviesSortMode.ADDED -> { if (base.size > 1) base.sortByDescending { addedOf(it) } }
        MoviesSortMode.RATING -> {
            fun ratingOf(item: MovieItem): Double = item.rating.toDoubleOrNull() ?: 0.0
            base.sortWith { a, b ->
                val ra = ratingOf(a); val rb = ratingOf(b)
                // Ratings of 9.95 or more sort after all others, and the rest go from high to low,
                // with blank or non-numeric ratings counted as 0. For ratings 10, 7.5, blank and
                // 8, the order becomes 8, 7.5, blank, 10.
                val aMax = ra >= 9.95; val bMax = rb >= 9.95
                if (aMax && !bMax) 1
                else if (bMax && !aMax) -1
                else rb.compareTo(ra)
            }
        }
    }
}

private fun numOf(item: MovieItem): Int {
    // num wins when non-empty, else ord. Text that is not an integer becomes Int.MAX_VALUE and
    // sorts last, so an empty num with ord "12" sorts as 12.
    val s = if (item.num.isNotEmpty()) item.num else item.ord
    return s.toIntOrNull() ?: Int.MAX_VALUE
}
/**
 * Unparseable added values count as 0, so they sort last under the newest-first order.
 */
private fun addedOf(item: MovieItem): Int = (item.added.toIntOrNull() ?: 0)
/**
 * Case-insensitive key for both the A to Z and the Z to A order.
 */
private fun nameOf(item: MovieItem): String = item.name.lowercase().trim()
