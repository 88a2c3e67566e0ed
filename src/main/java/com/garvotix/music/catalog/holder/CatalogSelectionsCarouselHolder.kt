/*
 * Shows the top of the catalog as a looping carousel of selections and banners. It turns by itself
 * every five seconds while on screen and tints the row background with the dominant colour of the
 * current cover. CarouselAdapter keeps the filtered items and binds covers, and
 * InfiniteScrollAdapter wraps it so positions loop. Colours are cached in averageColors by cover
 * address and applied by the page-change listener or right after binding. A java.util.Timer drives
 * auto-scroll from its own thread, ScrollTask posts each step to the main-looper handler, and the
 * timer runs only between attach and detach of the row.
 */
package com.garvotix.music.catalog.holder

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.data.Banner
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.shimmer.ShimmerFrameLayout
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.InfiniteScrollAdapter
import java.util.Timer
import java.util.TimerTask
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.standalone.KoinComponent

/**
 * Карусель подборок и баннеров наверху каталога: листается сама, фон строки — средний цвет текущей обложки
 */
class CatalogSelectionsCarouselHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_carousel, parent, false)
), KoinComponent {

    /**
     * Used when a page is tapped.
     */
    internal val navigation: Navigation by lazy(
        CatalogSelectionsCarouselHolderSpecialInlinedInjectClosure2(this, "", null, emptyParameterDefinition())
    )
    /**
     * Its offline flag limits cover loading to the cache.
     */
    internal val prefs: Prefs by lazy(
        CatalogSelectionsCarouselHolderSpecialInlinedInjectClosure3(this, "", null, emptyParameterDefinition())
    )

    internal val carousel: DiscreteScrollView = itemView.findViewById(R.id.carousel)

    // Средние цвета обложек по их адресу
    internal val averageColors = mutableMapOf<String, Int>()

    private val adapter = CarouselAdapter(this)
    /**
     * Wraps the adapter so the carousel loops; its positions are not item indexes and must be
     * mapped back with getRealPosition.
     */
    internal val carouselAdapter = InfiniteScrollAdapter(adapter)

    /**
     * Timer tasks run off the main thread, so view changes are posted here.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var timer: Timer? = null

    init {
        // Each page change animates for SCROLL_TIME_MILLIS, 300 ms.
        carousel.setItemTransitionTimeMillis(SCROLL_TIME_MILLIS)
        // Applies the cached colour of the new current cover; if none is cached yet, the
        // background stays as it is until a colour is computed.
        carousel.addOnItemChangedListener(DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder> { _, position ->
            if (position == RecyclerView.NO_POSITION || adapter.itemCount == 0) return@OnItemChangedListener
            adapter.getCover(carouselAdapter.getRealPosition(position))?.let { cover ->
                averageColors[cover]?.let { itemView.setBackgroundColor(it) }
            }
        })
        // Auto-scroll runs only while the row is attached, so a row scrolled off screen stops its
        // timer.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                startAutoScroll()
            }

            override fun onViewDetachedFromWindow(v: View) {
                stopAutoScroll()
            }
        })
    }

    fun setItems(items: List<Any>, coverProvider: CoverProvider) {
        adapter.setItems(items, coverProvider)
        carousel.adapter = carouselAdapter
        // The attach listener won't fire for a row that is already on screen, so the timer is
        // restarted here.
        if (itemView.isAttachedToWindow) startAutoScroll()
    }

    internal fun post(runnable: Runnable) {
        handler.post(runnable)
    }

    private fun startAutoScroll() {
        // Cancelling first leaves at most one timer. The first step comes after
        // AUTO_SCROLL_MILLIS, 5000 ms, and then one follows every 5000 ms.
        stopAutoScroll()
        timer = Timer().apply { schedule(ScrollTask(this@CatalogSelectionsCarouselHolder), AUTO_SCROLL_MILLIS, AUTO_SCROLL_MILLIS) }
    }

    private fun stopAutoScroll() {
        timer?.cancel()
        timer = null
    }

    /**
     * Адреса обложек подборок витрины
     */
    interface CoverProvider {

        /**
         * getCover uses this wide cover for a selection, looked up by its id; null falls back to
         * the selection's own cover.
         */
        fun getCoverWide(id: Int): String?

        fun getCoverSquare(id: Int): String?

    }

    /**
     * Страницы карусели: подборки и баннеры
     */
    class CarouselAdapter(internal val holder: CatalogSelectionsCarouselHolder) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val items = mutableListOf<Any>()
        private var coverProvider: CoverProvider? = null

        fun setItems(items: List<Any>, coverProvider: CoverProvider) {
            this.items.clear()
            // Anything other than a Selection or a Banner is dropped, so positions count only
            // those two kinds.
            this.items.addAll(items.filter { it is Selection || it is Banner })
            this.coverProvider = coverProvider
            notifyDataSetChanged()
        }

        /**
         * getOrNull returns null for a position past the end, so callers get no cover rather than
         * an exception.
         */
        internal fun getCover(position: Int): String? =
            when (val item = items.getOrNull(position)) {
                is Selection -> coverProvider?.getCoverWide(item.id) ?: item.cover
                is Banner -> item.cover
                else -> null
            }

        override fun getItemCount() = items.size

        /**
         * Selections and banners use the same page holder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            CarouselBannerHolder(parent)

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            val bannerHolder = viewHolder as CarouselBannerHolder
            val item = items[position]
            // The shimmer is started on every bind; the callback built below is told whether an
            // image is in place.
            viewHolder.itemView.findViewById<ShimmerFrameLayout>(R.id.shimmer_layout)?.startShimmerAnimation()
            val imageRes = (item as? Banner)?.imageRes
            val cover = getCover(position)
            // A banner with a local image resource takes priority over any cover address, and its
            // colour is read from that resource.
            if (imageRes != null) {
                ImageManager.setImage(imageRes, bannerHolder.cover, R.drawable.stub_selection_cover_wide)
                CatalogSelectionsCarouselHolderCarouselAdapterOnBindViewHolderInlinedLetLambda1(viewHolder).invoke(true)
                val context = viewHolder.itemView.context
                ImageManager.getDominantColor(context, imageRes) { color -> holder.itemView.setBackgroundColor(color) }
            } else {
                // No address means no image, so the callback gets false.
                if (cover.isNullOrEmpty()) {
                    CatalogSelectionsCarouselHolderCarouselAdapterOnBindViewHolderInlinedLetLambda1(viewHolder).invoke(false)
                } else {
                    // When offline, only cached images are loaded.
                    ImageManager.setImageWithoutResizer(
                        cover, bannerHolder.cover, R.drawable.stub_selection_cover_wide,
                        onlyCache = holder.prefs.isOffline,
                        isImageLoadedCallback = CatalogSelectionsCarouselHolderCarouselAdapterOnBindViewHolderInlinedLetLambda1(viewHolder)
                    )
                    val averageColor = holder.averageColors[cover]
                    // A colour not cached yet is computed from the cover address, and the callback
                    // is given the cover and position.
                    if (averageColor == null) {
                        ImageManager.getDominantColor(
                            viewHolder.itemView.context, 0, 0, cover, false,
                            callback = CatalogSelectionsCarouselHolderCarouselAdapterOnBindViewHolderCallbackClosure(this, cover, position)
                        )
                    } else if (position == holder.carouselAdapter.getRealPosition(holder.carousel.currentItem)) {
                        holder.itemView.setBackgroundColor(averageColor)
                    }
                }
            }
            // The click uses the item captured at bind time.
            viewHolder.itemView.setOnClickListener { onItemClick(it.context, item) }
        }

        private fun onItemClick(context: Context, item: Any) {
            when (item) {
                is Selection -> holder.navigation.showSelection(item)
                is Banner -> when (item.type) {
                    // Static banners always open the 4G bonus screen. Dynamic banners open their
                    // link, and one without a link does nothing.
                    Banner.Type.STATIC -> holder.navigation.show4GBonus()
                    Banner.Type.DYNAMIC -> item.link?.let { link ->
                        try {
                            // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is
                            // not an activity; a failure, such as no app for the link, is only
                            // logged.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    /**
     * Страница карусели с обложкой
     */
    class CarouselBannerHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_carousel_page, parent, false)
    ) {
        val cover: SimpleDraweeView = itemView.findViewById(R.id.cover)
    }

    /**
     * Автопрокрутка карусели на следующую страницу (в главном потоке)
     */
    class ScrollTask(internal val holder: CatalogSelectionsCarouselHolder) : TimerTask() {
        /**
         * run is called on the Timer's thread, so the step is posted to the main-looper handler.
         */
        override fun run() {
            holder.post(CatalogSelectionsCarouselHolderScrollTaskRunClosure(this))
        }
    }

    companion object {
        /**
         * Delay before the first automatic turn and between later turns.
         */
        private const val AUTO_SCROLL_MILLIS = 5000L
        private const val SCROLL_TIME_MILLIS = 300
    }
}
