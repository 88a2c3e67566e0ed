/*
 * Turns the inflated RecyclerView into a horizontal carousel of album covers. On each bind the
 * outer list calls setItems, which refills the single SliderAdapter this holder owns, reattaches
 * it and scrolls back to the first cover. The decoration reads that adapter's count to find the
 * last item.
 */
package com.garvotix.music.people.holder

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.holder.AlbumCarouselItemHolder
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.people.adapter.PeopleAlbumsAdapter
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class PeopleAlbumsHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
  LayoutInflater.from(parent.context).inflate(R.layout.item_people_albums, parent, false)
), KoinComponent {
  private val context by inject<Context>()
  /**
   * The inflated layout's root must be a RecyclerView, or this cast throws when the holder is
   * built.
   */
  private val recycler = itemView as RecyclerView

  private val sliderAdapter = SliderAdapter()
  private val layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
  private val dp10 = Dimens.dpToPx(context, 10)
  private val dp20 = Dimens.dpToPx(context, 20)

  // Wider padding before the first and after the last item, regular spacing between items
  private val decoration = object : RecyclerView.ItemDecoration() {
    // With three items the offsets are left 20dp and right 10dp, then 0 and 10dp, then 0 and 20dp,
    // so the gaps between covers are 10dp.
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
      val position = parent.getChildAdapterPosition(view)
      val left = if (position == 0) dp20 else 0
      val lastPosition = parent.adapter!!.itemCount - 1
      val right = if (position == lastPosition) dp20 else dp10
      outRect.set(left, 0, right, 0)
    }
  }

  init {
    recycler.layoutManager = layoutManager
    recycler.addItemDecoration(decoration)
  }

  fun setItems(albumsList: PeopleAlbumsAdapter.AlbumsList) {
    // Offsets cached for the previous list would mark the wrong item as last, so they are
    // recomputed.
    recycler.invalidateItemDecorations()
    sliderAdapter.items.clear()
    sliderAdapter.items.addAll(albumsList.items)
    // Assigning the adapter anew makes RecyclerView treat all its data as changed and lay it out
    // again.
    recycler.adapter = sliderAdapter
    recycler.scrollToPosition(0)
  }

  private inner class SliderAdapter : RecyclerView.Adapter<AlbumCarouselItemHolder>() {
    private val coverViewSize = Dimens.dpToPx(context, 140)
    val items: MutableList<Album> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumCarouselItemHolder {
      return AlbumCarouselItemHolder(parent, coverViewSize, coverViewSize)
    }

    override fun onBindViewHolder(holder: AlbumCarouselItemHolder, position: Int) {
      holder.album = items[position]
    }

    override fun getItemCount() = items.size
  }
}
