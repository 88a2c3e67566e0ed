/*
 * Shows the catalog's new albums as a horizontal list inside a row of the outer catalog list and
 * pages in more albums when the user scrolls to the end. setItems resets the paging state and puts
 * the first page's albums into SliderAdapter. The scroll listener calls loadMore, which fetches
 * page + 1 on IO, and addAlbums appends the result. page, loading and noMore are the state shared
 * between these calls.
 */
package com.garvotix.music.catalog.holder

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.catalog.adapter.CatalogNewsAdapter
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.holder.AlbumCarouselItemHolder
import com.garvotix.music.core.util.Dimens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Строка новинок каталога: горизонтальный список альбомов, следующая страница подгружается при прокрутке к концу
 */
class CatalogNewsHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_horizontal_list, parent, false)
), KoinComponent, CatalogNewsAdapter.Callback {

    private val context: Context by inject()
    private val recycler: RecyclerView = itemView.findViewById(R.id.recycler)
    private val title: TextView = itemView.findViewById(R.id.title)

    private val sliderAdapter = SliderAdapter()
    private val layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
    /**
     * Edge and gap sizes for the item decoration below.
     */
    private val dp10 = Dimens.dpToPx(context, 10)
    private val dp20 = Dimens.dpToPx(context, 20)
    private val uiScope = CoroutineScope(Dispatchers.Main)

    // Последняя загруженная страница новинок (первую загружает VmFragmentCatalog)
    private var page = 1
    /**
     * True while a page request runs, so scroll events don't start parallel requests.
     */
    private var loading = false
    /**
     * Set after an empty page and kept until setItems.
     */
    private var noMore = false

    private val decoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            // The first item gets 20dp on the left, the last item 20dp on the right, and the
            // others 10dp on the right. With three items, position 0 is (20, 10), position 1 is
            // (0, 10) and position 2 is (0, 20).
            val left = if (position == 0) dp20 else 0
            val right = if (position == parent.adapter!!.itemCount - 1) dp20 else dp10
            outRect.set(left, 0, right, 0)
        }
    }

    init {
        title.setText(R.string.catalog_title_news)
        recycler.layoutManager = layoutManager
        recycler.addItemDecoration(decoration)
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Fires on every scroll step once the last item is visible; the guards in loadMore
                // drop the repeats.
                if (layoutManager.findLastVisibleItemPosition() >= sliderAdapter.itemCount - 1) {
                    loadMore()
                }
            }
        })
    }

    fun setItems(albumsList: CatalogNewsAdapter.AlbumsList) {
        page = 1
        noMore = false
        // The last position changes with the new list, so the offsets are recomputed.
        recycler.invalidateItemDecorations()
        sliderAdapter.items.clear()
        sliderAdapter.items.addAll(albumsList.items)
        // Setting the adapter again rebinds the whole list from the new items.
        recycler.adapter = sliderAdapter
        recycler.scrollToPosition(0)
    }

    override fun addAlbums(albums: List<Album>) {
        val start = sliderAdapter.items.size
        sliderAdapter.items.addAll(albums)
        // Only the appended range is notified, so items already shown are not rebound.
        sliderAdapter.notifyItemRangeInserted(start, albums.size)
    }

    override fun loadMore() {
        // An empty list has no first page to follow, so no paging happens.
        if (loading || noMore || sliderAdapter.items.isEmpty()) return
        loading = true
        uiScope.launch {
            val albums = withContext(Dispatchers.IO) {
                try {
                    // Requests the page after the last loaded one. After setItems page is 1, so
                    // the first call asks for 2, and a non-empty answer makes page 2.
                    API.getAlbumsCatalog(page + 1, true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
            loading = false
            if (albums == null) return@launch
            // An empty page marks the end of the list.
            if (albums.isEmpty()) {
                noMore = true
            } else {
                page++
                addAlbums(albums)
            }
        }
    }

    private inner class SliderAdapter : RecyclerView.Adapter<AlbumCarouselItemHolder>() {
        /**
         * Carousel covers are 140dp square.
         */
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
