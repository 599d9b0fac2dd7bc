/*
 * Shows group names in a RecyclerView for remote navigation. Reserved keys such as "__FAV_ROOT__"
 * and "__ALL__" are mapped to display labels, and each row shows a count from getCount beside its
 * label. Selection color and the row's selected state come from isSelected at bind time, so they
 * update only when rows are rebound. Clicks and OK/Enter report the raw group key to onClick, and
 * DPAD_RIGHT is passed to onDpadRight.
 */
package com.prilevel.player

import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class GroupsAdapter(
    private val onClick: (String) -> Unit,
    private val onDpadRight: () -> Unit,
    private val getCount: (String) -> Int,
    private val isSelected: (String) -> Boolean
) : RecyclerView.Adapter<GroupsAdapter.GroupVH>() {

    private val items = mutableListOf<String>()

    fun submit(list: List<String>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupVH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_group, parent, false)
        return GroupVH(v)
    }

    override fun onBindViewHolder(holder: GroupVH, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    inner class GroupVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.tvGroupName)
        private val countText: TextView = itemView.findViewById(R.id.tvGroupCount)
        private val root: View = itemView.findViewById(R.id.groupRoot)

        fun bind(groupName: String) {
            val ctx = itemView.context
            // Favorite subgroups get a leading indent and bullet so they read as children of the
            // Favorites row; any other name is shown unchanged.
            val displayName = when (groupName) {
                "__FAV_ROOT__" -> "Favorites"
                "__FAV_ALL__" -> "   • All"
                "__FAV_NEWS__" -> "   • News"
                "__FAV_SPORTS__" -> "   • Sports"
                "__FAV_FAMILY__" -> "   • Family"
                "__FAV_KIDS__" -> "   • Kids"
                "__ALL__" -> ctx.getString(R.string.live_group_all)
                else -> groupName
            }

            // isSelected and getCount receive the raw key, e.g. "__FAV_NEWS__" rather than "   •
            // News".
            val selected = isSelected(groupName)

            if (selected) {
                title.setTextColor(Color.parseColor("#FFC107")) // Selected color
                countText.setTextColor(Color.parseColor("#FFC107"))
            } else {
                title.setTextColor(Color.WHITE)
                countText.setTextColor(Color.parseColor("#80FFFFFF")) // semi-transparent white
            }

            title.text = displayName
            // getCount is called on each bind, so the shown count stays current only as long as
            // rows are rebound.
            countText.text = getCount(groupName).toString()

            // Klavye/odak kontrolü ile xml'deki seçim durumunu güncelle
            root.isSelected = selected

            root.setOnClickListener { onClick(groupName) }
            // Key-up events and unhandled keys return false, so normal focus movement and default
            // handling still apply.
            root.setOnKeyListener { view, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                            onClick(groupName)
                            true
                        }
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            onDpadRight()
                            true
                        }
                        else -> false
                    }
                } else {
                    false
                }
            }
        }
    }
}
