/*
 * A RecyclerView row that shows a showcase as a horizontal list of small album cards, growing page
 * by page. When the last card becomes visible, requestMore broadcasts GIVE_ME_MORE with the slug,
 * the next page, the category and an album flag. addData then appends those albums of the answer
 * that are not shown yet. pageRequested and pageReceived let only one request be pending at a
 * time, and an answer with nothing new sets the showcase's pages to 0, which stops further
 * requests. setItems resets the paging to page 1 and binds the more button.
 */
package com.garvotix.music.recommendations.holder

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.ShowCase
import com.garvotix.music.core.holder.AlbumCarouselItemHolder
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.recommendations.data.ShowCaseData
import com.garvotix.music.recommendations.vm.VmFragmentRecommendations
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Витрина с горизонтальным списком маленьких карточек альбомов; следующая страница запрашивается у
 * VmFragmentRecommendations при прокрутке к концу списка
 */
class RecommendationsAlbumsSmallHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.item_recommendations_albums_small, parent, false)
), KoinComponent {

    private val context: Context by inject()
    private val bm: LocalBroadcastManager by inject()
    private val themeUtils: ThemeUtils by inject()
    private val recycler: RecyclerView = itemView.findViewById(R.id.recycler)
    private val title: TextView = itemView.findViewById(R.id.title)
    private val moreButton: View = itemView.findViewById(R.id.more_button)
    /**
     * Horizontal and not reversed. The scroll listener also uses it to find the last visible card.
     */
    private val layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
    private val albumsAdapter = AlbumsAdapter()
    private val dp10 = Dimens.dpToPx(context, 10)
    private val dp20 = Dimens.dpToPx(context, 20)

    private var showCase: ShowCase? = null
    // запрошенных и полученных страниц
    private var pageRequested = 0
    /**
     * Equal values mean no request is pending: requestMore raises pageRequested, and addData
     * brings pageReceived up to it.
     */
    private var pageReceived = 0

    private val decoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // For three cards the first gets 20 dp left and 10 dp right, the middle one 0 and 10,
            // and the last 0 and 20. A single card gets 20 dp on both sides.
            val position = parent.getChildAdapterPosition(view)
            val left = if (position == 0) dp20 else 0
            val right = if (position == parent.adapter!!.itemCount - 1) dp20 else dp10
            outRect.set(left, 0, right, 0)
        }
    }

    init {
        itemView.findViewById<ImageView>(R.id.right_arrow_image).setColorFilter(
            themeUtils.getColor(parent.context, R.attr.arrow_color),
            PorterDuff.Mode.SRC_ATOP)
        recycler.layoutManager = layoutManager
        recycler.addItemDecoration(decoration)
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Fires on every scroll event while the last card is visible, so many calls
                // arrive. The guard in requestMore lets through only one per page.
                if (layoutManager.findLastVisibleItemPosition() >= albumsAdapter.itemCount - 1) {
                    requestMore()
                }
            }
        })
    }

    fun setItems(showCaseData: ShowCaseData) {
        val showCase = showCaseData.showCase ?: return
        this.showCase = showCase
        // The showcase's own albums count as page 1, requested and received.
        pageRequested = 1
        pageReceived = 1
        title.text = showCase.title
        // The previous showcase's cards are replaced, not added to.
        albumsAdapter.items.clear()
        albumsAdapter.items.addAll(showCase.albums)
        recycler.adapter = albumsAdapter
        albumsAdapter.notifyDataSetChanged()

        if (showCase.pages == 0) {
            // With no pages the button is made unclickable, while the large holder hides it.
            moreButton.isClickable = false
        } else {
            moreButton.setOnClickListener {
                val showMore = Intent(VmFragmentRecommendations.SHOW_MORE_RECOMMENDATIONS)
                showMore.putExtra(VmFragmentRecommendations.EXTRA_SHOW_MORE_SLUG, showCase.slug)
                bm.sendBroadcast(showMore)
            }
        }
    }

    fun addData(showCaseData: ShowCaseData) {
        val albums = showCaseData.showCase?.albums ?: return
        // Any answer counts as the page asked for and unblocks requestMore, even one that adds
        // nothing.
        pageReceived = pageRequested
        val known = albumsAdapter.items.map { it.id }.toSet()
        // Albums are matched by id, so a repeated page, or overlapping albums, add only those not
        // yet shown.
        val newAlbums = albums.filter { it.id !in known }
        if (newAlbums.isEmpty()) {
            // страниц больше нет
            showCase?.pages = 0
            return
        }
        val start = albumsAdapter.items.size
        albumsAdapter.items.addAll(newAlbums)
        // Only the appended range is announced. For example, with 10 cards shown and 5 new ones,
        // insertion starts at 10 with a count of 5, so the scroll position is kept.
        albumsAdapter.notifyItemRangeInserted(start, newAlbums.size)
    }

    private fun requestMore() {
        val showCase = showCase ?: return
        // Trace with pages = 3: after setItems both counters are 1. Reaching the end sends page 2,
        // and further scroll events return because 2 != 1. addData sets pageReceived to 2, the
        // next end of list sends page 3, and after that 3 >= 3 stops requests.
        if (showCase.pages <= 0 || pageRequested != pageReceived || pageRequested >= showCase.pages) return
        pageRequested++
        bm.sendBroadcast(Intent(VmFragmentRecommendations.GIVE_ME_MORE).also { intent ->
            intent.putExtra(VmFragmentRecommendations.EXTRA_SHOW_MORE_SLUG, showCase.slug)
            intent.putExtra(VmFragmentRecommendations.EXTRA_SHOW_MORE_PAGE, pageRequested)
            // The showcase's categoryId goes in the genre extra; the album flag below marks the
            // request as being for albums.
            intent.putExtra(VmFragmentRecommendations.EXTRA_SHOW_MORE_GENRE, showCase.categoryId)
            intent.putExtra(VmFragmentRecommendations.EXTRA_SHOW_MORE_IS_ALBUM, true)
        })
    }

    private inner class AlbumsAdapter : RecyclerView.Adapter<AlbumCarouselItemHolder>() {
        private val coverViewSize = Dimens.dpToPx(context, 140)
        val items: MutableList<Album> = mutableListOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            AlbumCarouselItemHolder(parent, coverViewSize, coverViewSize)

        override fun onBindViewHolder(holder: AlbumCarouselItemHolder, position: Int) {
            holder.album = items[position]
        }

        override fun getItemCount() = items.size
    }
}
