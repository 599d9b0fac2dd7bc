/*
 * Shows live channels as a remote-friendly RecyclerView list. submit replaces the backing list,
 * and each bind asks the caller's isSelected how to color and mark the row. Clicks and OK/Enter go
 * to onClick, DPAD_LEFT goes to onDpadLeft, and DPAD_RIGHT moves focus to a visible favorite
 * button elsewhere in the window. Selection styling changes only when a row is rebound, so callers
 * must submit or notify after what isSelected reports changes.
 */
package com.prilevel.player

import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class ChannelsAdapter(
    private val onClick: (LiveChannel) -> Unit,
    private val onDpadLeft: () -> Unit,
    private val isSelected: (LiveChannel) -> Boolean
) : RecyclerView.Adapter<ChannelsAdapter.ChannelVH>() {

    /**
     * Adapter's own copy of the last submitted list; its indices are the positions used by
     * onBindViewHolder and indexOfUrl.
     */
    private val items = mutableListOf<LiveChannel>()

    /**
     * Replaces the whole list and rebinds every row, so each row's selection state is read again
     * from isSelected.
     */
    fun submit(list: List<LiveChannel>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Returns a snapshot copy, so a later submit does not change a list the caller already holds.
     */
    fun getItems(): List<LiveChannel> = items.toList()

    /**
     * Linear scan that returns the first index whose url matches, or -1 for a null or empty url or
     * no match; with urls [a, b, b], "b" gives 1.
     */
    fun indexOfUrl(url: String?): Int {
        if (url.isNullOrEmpty()) return -1
        items.forEachIndexed { idx, ch ->
            if (ch.url == url) return idx
        }
        return -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelVH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
        return ChannelVH(v)
    }

    override fun onBindViewHolder(holder: ChannelVH, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    inner class ChannelVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val logo: ImageView = itemView.findViewById(R.id.ivLogo)
        private val title: TextView = itemView.findViewById(R.id.tvChannelName)
        private val root: View = itemView.findViewById(R.id.channelRoot)

        /**
         * Listeners are reassigned on every bind because a recycled holder must act on its current
         * channel, not the one it showed before.
         */
        fun bind(ch: LiveChannel) {
            val selected = isSelected(ch)
            if (selected) {
                title.setTextColor(Color.parseColor("#FFC107"))
            } else {
                title.setTextColor(Color.WHITE)
            }
            title.text = ch.name
            root.isSelected = selected

            // D-PAD OK / Enter ile de tıklama
            root.setOnClickListener { onClick(ch) }

            // Kumandada OK / DPAD_CENTER ile tıklama ve DPAD_RIGHT ile favoriye geçiş
            root.setOnKeyListener { view, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        onClick(ch)
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        onDpadLeft()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Searches the whole window hierarchy from rootView, not just this row; a
                        // missing or hidden button returns false so default focus movement
                        // applies.
                        val favBtn = itemView.rootView.findViewById<ImageButton>(R.id.btnFav)
                        if (favBtn != null && favBtn.visibility == View.VISIBLE) {
                            favBtn.requestFocus()
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            }

            if (!ch.logo.isNullOrBlank()) {
                logo.visibility = View.VISIBLE
                Glide.with(itemView)
                    .load(ch.logo)
                    .centerInside()
                    .into(logo)
            } else {
                // A recycled row's pending load would replace the placeholder later.
                Glide.with(itemView).clear(logo)
                logo.setImageResource(R.drawable.ic_tv_placeholder)
            }
        }
    }
}
