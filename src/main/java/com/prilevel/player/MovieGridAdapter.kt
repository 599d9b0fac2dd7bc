/*
 * Shows movie posters in a grid, each cell with a title, an optional rating and a favourite
 * button. Clicks, favourite toggling and the favourite state itself belong to the caller through
 * the three lambdas. The adapter keeps only its own copy of the list and asks isFav at bind time.
 * A favourite change therefore appears once the caller triggers a rebind through
 * notifyItemChangedByUrl or submitList.
 */
package com.prilevel.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class MovieGridAdapter(
    private val onClick: (MovieItem) -> Unit,
    private val onToggleFav: (String) -> Unit,
    private val isFav: (String) -> Boolean,
) : RecyclerView.Adapter<MovieGridAdapter.VH>() {

    private val items = mutableListOf<MovieItem>()

    /**
     * Copies the given list, so later changes to the caller's list are not seen, then rebinds
     * every cell.
     */
    fun submitList(list: List<MovieItem>) {
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_movie_poster, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.bind(item, isFav(item.url))
        // Listeners are set again on each bind, so a recycled holder always acts on the item it
        // currently shows.
        holder.itemView.setOnClickListener { onClick(item) }
        holder.favBtn.setOnClickListener   { onToggleFav(item.url) }
    }

    fun notifyItemChangedByUrl(url: String) {
        // Only the first row with this URL is rebound; a URL not in the list does nothing.
        val i = items.indexOfFirst { it.url == url }
        if (i != -1) notifyItemChanged(i)
    }

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val posterView      : ImageView  = view.findViewById(R.id.moviePoster)
        val titleView       : TextView   = view.findViewById(R.id.movieTitle)
        val ratingView      : TextView   = view.findViewById(R.id.movieRating)
        val ratingContainer : View       = view.findViewById(R.id.ratingContainer)
        val favBtn          : ImageButton = view.findViewById(R.id.movieFavBtn)

        fun bind(item: MovieItem, fav: Boolean) {
            titleView.text = item.name
            titleView.isSelected = true  // enables marquee

            // A blank rating hides the whole container, not just the text, so no empty badge is
            // left.
            if (item.rating.isBlank()) {
                ratingContainer.visibility = View.GONE
            } else {
                ratingContainer.visibility = View.VISIBLE
                ratingView.text = item.rating
            }

            favBtn.setImageResource(
                if (fav) R.drawable.ic_favorite_filled else R.drawable.ic_favorite_border
            )

            if (item.poster.isBlank()) {
                // A recycled cell's pending load would replace the placeholder later.
                Glide.with(posterView.context).clear(posterView)
                posterView.setImageResource(R.drawable.ic_movie_placeholder)
            } else {
                // Loading into the view replaces any earlier request on this recycled view, and
                // the placeholder shows until the poster arrives.
                Glide.with(posterView.context)
                    .load(item.poster)
                    .fitCenter()
                    .placeholder(R.drawable.ic_movie_placeholder)
                    .into(posterView)
            }
        }
    }
}
