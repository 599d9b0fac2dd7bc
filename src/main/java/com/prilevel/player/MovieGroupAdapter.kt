/*
 * Lists the movie groups as a vertical menu, each row with a count. Three fixed rows, Recently
 * viewed, Favorites and All, come ahead of the playlist's own groups. keyAtPosition and indexOfKey
 * map rows and keys both ways. selectedPosition caches the row of the selected key, so a selection
 * change rebinds only two rows. submit replaces all data at once; a click reports the key to the
 * owner first and then moves the highlight.
 */
package com.prilevel.player

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class MovieGroupAdapter(
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<MovieGroupAdapter.VH>() {

    private val items = mutableListOf<String>()
    private val counts = mutableMapOf<String, Int>()
    private var selected: String = K_MOVIES_ALL
    /**
     * Must agree with selected: 2 is the row indexOfKey gives for K_MOVIES_ALL.
     */
    private var selectedPosition: Int = 2   // All = position 2 (default)
    private var recentCount: Int = 0
    private var favCount: Int = 0
    private var allCount: Int = 0

    fun submit(
        recentCount: Int,
        favCount: Int,
        allCount: Int,
        groups: List<String>,
        counts: Map<String, Int>,
        selected: String
    ) {
        this.recentCount = recentCount
        this.favCount = favCount
        this.allCount = allCount
        this.selected = selected
        items.clear()
        items.addAll(groups)
        this.counts.clear()
        this.counts.putAll(counts)
        // Recomputed after items is refilled, because a group's row depends on the new list; a key
        // not found gives -1 and no row is highlighted.
        selectedPosition = indexOfKey(selected)
        notifyDataSetChanged()
    }

    /**
     * Rows 0 to 2 are the fixed keys and row n from 3 on is items[n - 3]; with groups Action and
     * Drama, row 4 is Drama.
     */
    private fun keyAtPosition(pos: Int): String = when (pos) {
        0 -> K_MOVIES_RECENT
        1 -> K_MOVIES_FAV
        2 -> K_MOVIES_ALL
        else -> items[pos - 3]
    }

    private fun indexOfKey(key: String): Int = when (key) {
        K_MOVIES_RECENT -> 0
        K_MOVIES_FAV -> 1
        K_MOVIES_ALL -> 2
        else -> items.indexOf(key).let { if (it == -1) -1 else it + 3 }
    }

    fun setSelected(g: String) {
        // An unchanged key returns early with no rebind.
        if (selected == g) return
        val prev = selectedPosition
        selected = g
        selectedPosition = indexOfKey(g)
        // Only the old and new rows are rebound; -1 stands for no matching row and is skipped.
        if (prev != -1) notifyItemChanged(prev)
        if (selectedPosition != -1) notifyItemChanged(selectedPosition)
    }

    override fun getItemCount(): Int = 3 + items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_movie_group, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val isSel = position == selectedPosition
        when (position) {
            0 -> holder.bind("Recently viewed", recentCount, K_MOVIES_RECENT, isSel)
            1 -> holder.bind("Favorites", favCount, K_MOVIES_FAV, isSel)
            2 -> holder.bind("All", allCount, K_MOVIES_ALL, isSel)
            else -> {
                val g = items[position - 3]
                // A group missing from counts shows 0.
                holder.bind(g, counts[g] ?: 0, g, isSel)
            }
        }
        holder.itemView.setOnClickListener {
            // The key is read from the holder at click time, since the holder may since have been
            // bound to another row; it is null before the first bind.
            val key = holder.key ?: return@setOnClickListener
            // The owner is told first so its grid and title change; then the highlight moves and
            // focus stays on the clicked row.
            onClick(key)
            setSelected(key)
            holder.itemView.requestFocus()
        }
    }

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.groupTitle)
        val countView: TextView = view.findViewById(R.id.groupCount)
        var key: String? = null

        fun bind(title: String, count: Int, key: String, isSel: Boolean) {
            this.key = key
            titleView.text = title
            countView.text = count.toString()
            // Selected rows get the highlight colour on both texts and isSelected on the row view;
            // others get white titles and a dimmer count.
            if (isSel) {
                titleView.setTextColor(Color.parseColor("#FFC107"))
                countView.setTextColor(Color.parseColor("#FFC107"))
                itemView.isSelected = true
            } else {
                titleView.setTextColor(Color.WHITE)
                countView.setTextColor(Color.parseColor("#80FFFFFF"))
                itemView.isSelected = false
            }
        }
    }
}
