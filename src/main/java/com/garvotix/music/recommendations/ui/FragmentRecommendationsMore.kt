/*
 * Shows the full list of one recommendations shop window, either tracks or albums, and loads
 * further pages as the user scrolls to its end. onViewCreated takes the first page from the view
 * model's initialDataToShowMore, picks the album or track adapter once, and attaches a scroll
 * listener that calls getMore when the last row is visible. getMore raises currentPage, sets
 * loading and asks the view model for that page. The dataToShowMore observer appends a page only
 * when its slug and page number match the request, drops items already shown, then clears loading.
 * The loading and noMore flags are shared by the listener, getMore and the observer, and they keep
 * requests to one at a time and stop them at the end.
 */
package com.garvotix.music.recommendations.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.adapter.TrackLargeAdapter
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.ShowCase
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.AlbumSmallHolder
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.recommendations.vm.VmFragmentRecommendations
import org.koin.android.viewmodel.ext.android.viewModelByClass
import org.koin.core.parameter.emptyParameterDefinition

/**
 * Полный список витрины рекомендаций («ещё»): треки или альбомы, следующие страницы подгружаются при прокрутке
 */
class FragmentRecommendationsMore : Fragment() {

    /**
     * Holds the shop window that opens this screen and delivers its further pages through
     * dataToShowMore.
     */
    internal val vm: VmFragmentRecommendations by viewModelByClass(
        VmFragmentRecommendations::class, null, null,
        FragmentRecommendationsMoreSpecialInlinedSharedViewModelClosure(this), emptyParameterDefinition()
    )
    /**
     * Resolved lazily on first use, which is tinting the back arrow.
     */
    private val themeUtils: ThemeUtils by lazy(
        FragmentRecommendationsMoreSpecialInlinedInjectClosure(this, "", null, emptyParameterDefinition())
    )
    /**
     * Called on every scroll step with the vertical delta.
     */
    private val networkUtils: NetworkUtils by lazy(
        FragmentRecommendationsMoreSpecialInlinedInjectClosure2(this, "", null, emptyParameterDefinition())
    )

    // Последняя запрошенная страница; первую показывает лента рекомендаций
    internal var currentPage = 1
    /**
     * Stays null when the view model had no shop window; while it is null, getMore and the page
     * observer do nothing.
     */
    private var showCaseInfo: ShowCaseInfo? = null
    /**
     * Set by getMore before a request and cleared only when a matching page arrives, so repeated
     * scroll events at the bottom send just one request.
     */
    private var loading = false
    /**
     * Once true, no further pages are requested: the first page was the last, a page brought
     * nothing unseen, or the page count was reached.
     */
    private var noMore = false

    /**
     * Plays the whole current list from the tapped track, reading tracks at tap time so that
     * appended pages are included.
     */
    private val tracksAdapter = TrackLargeAdapter(object : BaseTrackHolder.Callback {
        override fun playTrack(track: Track) {
            vm.play(tracks, track)
        }
    })
    /**
     * The fragment's own ordered copy of the track rows, used for de-duplicating pages and as the
     * play queue.
     */
    private val tracks = ArrayList<Track>()
    private val albumsAdapter = AlbumsAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_recycler, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read once per view; a re-created view starts again from the first page and drops pages
        // loaded earlier.
        val showCase = vm.initialDataToShowMore.value
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow_20dp)
        toolbar.navigationIcon?.setTint(themeUtils.getColor(requireContext(), R.attr.arrow_color))
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        val recycler = view.findViewById<RecyclerView>(R.id.recycler)
        val layoutManager = LinearLayoutManager(activity)
        recycler.layoutManager = layoutManager
        if (showCase != null) {
            toolbar.title = showCase.title
            val info = ShowCaseInfo(showCase.slug, showCase.categoryId, isAlbums(showCase))
            showCaseInfo = info
            currentPage = 1
            loading = false
            // With pages = 1 and currentPage = 1 this is true and nothing more is requested; with
            // pages = 3 it is false.
            noMore = showCase.pages <= currentPage
            if (info.isAlbums) {
                // Clearing first keeps a re-created view from showing the first page twice.
                albumsAdapter.items.clear()
                albumsAdapter.items.addAll(showCase.albums)
                recycler.adapter = albumsAdapter
            } else {
                tracks.clear()
                tracks.addAll(showCase.tracks)
                tracksAdapter.setItems(tracks)
                recycler.adapter = tracksAdapter
            }
        }
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                networkUtils.showInternetModeMessage(dy)
                val count = recyclerView.adapter?.itemCount ?: 0
                // With 20 rows and the last visible position at 19 this calls getMore; it fires on
                // every scroll event, so the flags in getMore decide.
                if (count > 0 && layoutManager.findLastVisibleItemPosition() >= count - 1) {
                    getMore()
                }
            }
        })

        vm.dataToShowMore.observe(viewLifecycleOwner, { data ->
            val info = showCaseInfo
            val page = data?.showCase
            // Skips answers for another shop window or another page, for example a late page 2
            // arriving after currentPage has reached 3.
            if (info == null || page == null || page.slug != info.slug || data.pageNumber != currentPage) {
                return@observe
            }
            loading = false
            if (info.isAlbums) {
                // Pages may repeat items; only albums whose ids are not already listed are added,
                // and a page with none stops further loading.
                val known = albumsAdapter.items.map { it.id }.toSet()
                val newAlbums = page.albums.filter { it.id !in known }
                if (newAlbums.isEmpty()) noMore = true
                // Taken before the add: with 20 albums and 10 new ones, rows 20 to 29 are reported
                // as inserted.
                val start = albumsAdapter.items.size
                albumsAdapter.items.addAll(newAlbums)
                albumsAdapter.notifyItemRangeInserted(start, newAlbums.size)
            } else {
                val known = tracks.map { it.getId() }.toSet()
                val newTracks = page.tracks.filter { it.getId() !in known }
                if (newTracks.isEmpty()) noMore = true
                tracks.addAll(newTracks)
                tracksAdapter.addItems(newTracks)
            }
            // With pages = 3 and currentPage = 3 loading stops; pages = 0 is outside the range, so
            // an unknown count does not stop it.
            if (page.pages in 1..currentPage) noMore = true
        })
    }

    /**
     * The popular-albums window is always shown as albums.
     */
    private fun isAdapterAlbumsSlug(slug: String?) = slug == ShowCase.SLUG_POPULAR_ALBUMS

    /**
     * A genre-selected window is shown as albums only when it has albums and no tracks.
     */
    private fun isAlbums(showCase: ShowCase) =
        isAdapterAlbumsSlug(showCase.slug) ||
                (showCase.slug == ShowCase.SLUG_GENRE_SELECTED && showCase.tracks.isEmpty() && showCase.albums.isNotEmpty())

    /**
     * Запрашивает у VmFragmentRecommendations следующую страницу витрины
     */
    private fun getMore() {
        val info = showCaseInfo ?: return
        // The loading and page state change only after both checks, so a refused call leaves
        // currentPage as it was.
        if (loading || noMore) return
        loading = true
        currentPage++
        val slug = info.slug ?: return
        // The slug picks the request: popular albums, genre-selected albums, genre-selected or
        // genre-new tracks, or the default; the genre branches also receive info, and the chosen
        // value is invoked at once.
        when {
            isAdapterAlbumsSlug(slug) -> FragmentRecommendationsMoreGetMorePopularAlbumsInlinedLetLambda1(slug, this)
            slug == ShowCase.SLUG_GENRE_SELECTED && info.isAlbums ->
                FragmentRecommendationsMoreGetMoreAlbumsByGenreInlinedLetLambda1(slug, info, this)
            slug == ShowCase.SLUG_GENRE_SELECTED || slug == ShowCase.SLUG_GENRE_NEW_TRACKS ->
                FragmentRecommendationsMoreGetMorePopularByGenreInlinedLetLambda1(slug, info, this)
            else -> FragmentRecommendationsMoreGetMoreInlinedLetLambda1(slug, this)
        }.invoke()
    }

    /**
     * Что показывает экран: витрина, её жанр и тип содержимого
     */
    data class ShowCaseInfo(val slug: String?, val categoryId: Int, val isAlbums: Boolean)

    /**
     * The fragment adds to items directly and must notify the adapter itself.
     */
    private inner class AlbumsAdapter : RecyclerView.Adapter<AlbumSmallHolder>() {
        val items = ArrayList<Album>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumSmallHolder {
            // Every album row is a 60 dp square.
            val size = Dimens.dpToPx(parent.context, 60)
            return AlbumSmallHolder(parent, size, size)
        }

        override fun onBindViewHolder(holder: AlbumSmallHolder, position: Int) {
            holder.album = items[position]
        }

        override fun getItemCount() = items.size
    }

    companion object {
        /**
         * The arguments stay empty; the content comes from the shared view model.
         */
        fun newInstance() = FragmentRecommendationsMore().apply {
            arguments = Bundle()
        }
    }
}
