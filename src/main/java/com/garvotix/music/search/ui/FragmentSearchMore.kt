/*
 * Shows one kind of search result (tracks, artists, albums or selections) in a scrolling list and
 * loads further pages as the user scrolls. The content type comes from the fragment arguments and
 * decides the toolbar title, the adapter, and which list of each SearchResults is appended.
 * Results already held by the shared search view model are shown first, and later pages arrive
 * through its LiveData. The offset counts the items appended so far, and lastRequestedOffset keeps
 * more than one request from going out at the same offset. Player visibility changes the list's
 * bottom margin.
 */
package com.garvotix.music.search.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.adapter.AlbumAdapter
import com.garvotix.music.core.adapter.PeopleLargeAdapter
import com.garvotix.music.core.adapter.SelectionAdapter
import com.garvotix.music.core.adapter.TrackLargeAdapter
import com.garvotix.music.core.data.DataType
import com.garvotix.music.core.data.legacy.entity.SearchResults
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.player.PlayerState
import com.garvotix.music.core.ui.ViewPlayerNew
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.ViewUtils
import com.garvotix.music.core.vm.VmActivityMainPlayer
import com.garvotix.music.search.vm.VmFragmentSearch
import kotlinx.android.synthetic.main.fragment_search_more.view.*
import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class FragmentSearchMore : Fragment(), KoinComponent {
	
	private val vm: VmFragmentSearch by sharedViewModel()
	private val vmPlayer: VmActivityMainPlayer by sharedViewModel()
	private val networkUtils: NetworkUtils by inject()
	/**
	 * Null until onViewCreated reads the arguments; it stays null when none are set, which leaves
	 * the list without an adapter.
	 */
	private var contentType: DataType? = null
	/**
	 * Number of items appended so far, used as the paging offset for the next request.
	 */
	private var offset: Int = 0
	/**
	 * Offset sent with the last request; while it equals offset, scrolling starts no new request.
	 */
	private var lastRequestedOffset = 0
	
	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		return inflater.inflate(R.layout.fragment_search_more, container, false)
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		
		// Both counters restart because a new adapter is built and the earlier results are
		// appended again below.
		offset = 0
		lastRequestedOffset = 0
		
		val trackCallback = object : BaseTrackHolder.Callback {
			override fun playTrack(track: Track) {
				vm.playTrack(track)
			}
		}
		
		arguments?.getSerializable(EXTRA_SEARCH_MORE_CONTENT_TYPE)?.let {
			contentType = it as DataType
		}
		
		// Typed Any because the four adapters share no type used here; an unknown type gives a
		// blank title and no adapter.
		val adapter: Any? = when (contentType) {
			DataType.TRACK -> {
				requireView().toolbar.setTitle(R.string.search_tracks)
				TrackLargeAdapter(trackCallback)
			}
			DataType.ARTIST -> {
				requireView().toolbar.setTitle(R.string.search_artists)
				PeopleLargeAdapter()
			}
			DataType.ALBUM -> {
				requireView().toolbar.setTitle(R.string.search_albums)
				AlbumAdapter()
			}
			DataType.SELECTION -> {
				requireView().toolbar.setTitle(R.string.search_selections)
				SelectionAdapter()
			}
			else -> {
				requireView().toolbar.title = ""
				null
			}
		}
		
		if (adapter != null)
			// Earlier results go in first, so offset starts at their count and the first scroll
			// request continues after them.
			appendData(adapter, vm.getPreviousSearchMoreResults())
		
		// New pages are only appended, so existing rows and offset are never reset by a later
		// result.
		vm.searchMoreNewResults.observe(viewLifecycleOwner, Observer<SearchResults> { searchResult ->
			if (searchResult != null && adapter != null)
				appendData(adapter, searchResult)
		})
		vm.searchMoreIsRunningLive.observe(viewLifecycleOwner, Observer<Boolean> {
			if (it == true)
				requireView().search_progressbar.visibility = View.VISIBLE
			else
				requireView().search_progressbar.visibility = View.GONE
		})
		
		val recyclerLayoutManager =
			LinearLayoutManager(
				context,
				RecyclerView.VERTICAL,
				false
			)
		requireView().recycler_view.layoutManager = recyclerLayoutManager
		requireView().recycler_view.adapter = adapter as? RecyclerView.Adapter<*>
		requireView().recycler_view.addItemDecoration(
			DividerItemDecoration(
				requireView().recycler_view.context,
				DividerItemDecoration.VERTICAL
			)
		)
		// Request the next page when the end of the list comes close
		requireView().recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
				// Only downward scrolls can trigger loading.
				if (dy > 0) {
					val layoutManager = recyclerView.layoutManager as LinearLayoutManager? ?: return
					val totalItemCount = layoutManager.itemCount
					val lastVisible = layoutManager.findLastVisibleItemPosition()
					// With 20 items, last visible 11 and lastRequestedOffset 0, 11 + 10 > 20 and 0
					// != 20, so searchMore(20) runs; further scrolling waits until results raise
					// offset past 20, and an empty page leaves it stuck at 20.
					if (lastVisible + kRemainItemsToPreload > totalItemCount &&
						lastRequestedOffset != offset) {
						searchMore()
					}
				}
			}
		})
		
		requireView().toolbar.setNavigationIcon(R.drawable.ic_back_arrow_20dp)
		requireView().toolbar.setNavigationOnClickListener {
			activity?.onBackPressed()
		}
		
		// Player state changes move the list's margins.
		vmPlayer.playerController.playerState.observe(viewLifecycleOwner, Observer<PlayerState> {
			setPlayerState()
		})
		
		// Also applied right away so the layout is set before any player state is delivered.
		setPlayerState()
		
		// A separate listener hands every vertical scroll delta, in either direction, to
		// networkUtils.
		requireView().recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
				super.onScrolled(recyclerView, dx, dy)
				networkUtils.showInternetModeMessage(dy)
			}
		})
	}
	
	/**
	 * Rebuilds the list's layout params: the top margin is always the action bar height, and a
	 * 50dp bottom margin plus the placeholder are added only while the activity's player view is
	 * visible.
	 */
	private fun setPlayerState() {
		val newLayoutParams = ConstraintLayout.LayoutParams(
			ConstraintLayout.LayoutParams.MATCH_PARENT,
			ConstraintLayout.LayoutParams.MATCH_PARENT
		)
		
		if (activity?.findViewById<ViewPlayerNew>(tj.megamusic.R.id.player_view)?.visibility == View.VISIBLE) {
			requireView().player_placeholder.visibility = View.VISIBLE
			val actionBarHeight = ViewUtils.dimensionFromAttribute(
				requireActivity(),
				android.R.attr.actionBarSize
			)
			
			newLayoutParams.setMargins(
				0,
				actionBarHeight,
				0,
				Dimens.dpToPx(requireActivity(), 50)
			)
		} else {
			requireView().player_placeholder.visibility = View.GONE
			
			val actionBarHeight = ViewUtils.dimensionFromAttribute(
				requireActivity(),
				android.R.attr.actionBarSize
			)
			
			newLayoutParams.setMargins(
				0,
				actionBarHeight,
				0,
				0
			)
		}
		
		requireView().recycler_view.layoutParams = newLayoutParams
	}
	
	/**
	 * Records the offset after the call, which blocks repeat requests until appendData moves
	 * offset.
	 */
	private fun searchMore() {
		vm.searchMore(offset, contentType ?: DataType.UNDEFINED)
		lastRequestedOffset = offset
	}
	
	/**
	 * The cast assumes the adapter was built for the same contentType in onViewCreated; a mismatch
	 * would throw ClassCastException.
	 */
	private fun appendData(adapter: Any, searchResult: SearchResults) {
		val beforeListSize: Int
		val loadedItemsCount: Int
		
		when (contentType) {
			DataType.TRACK -> {
				(adapter as TrackLargeAdapter).run {
					// Tracks go through addItems, while the other adapters have their lists
					// extended here and the inserted range reported.
					loadedItemsCount = searchResult.tracks.size
					addItems(searchResult.tracks)
				}
			}
			
			DataType.ALBUM -> {
				(adapter as AlbumAdapter).run {
					beforeListSize = items.size
					loadedItemsCount = searchResult.albums.size
					items.addAll(searchResult.albums)
					// For 15 existing albums and 10 new ones, rows 15 to 24 are announced as
					// inserted.
					notifyItemRangeInserted(beforeListSize, loadedItemsCount)
				}
			}
			
			DataType.ARTIST -> {
				(adapter as PeopleLargeAdapter).run {
					beforeListSize = items.size
					loadedItemsCount = searchResult.peoples.size
					items.addAll(searchResult.peoples)
					notifyItemRangeInserted(beforeListSize, loadedItemsCount)
				}
			}
			
			DataType.SELECTION -> {
				(adapter as SelectionAdapter).run {
					beforeListSize = items.size
					loadedItemsCount = searchResult.selections.size
					items.addAll(searchResult.selections)
					notifyItemRangeInserted(beforeListSize, loadedItemsCount)
				}
			}
			
			else -> {
				loadedItemsCount = 0
			}
		}
		// An empty page adds 0, so offset stays equal to lastRequestedOffset and no further page
		// is requested.
		offset += loadedItemsCount
	}
	
	companion object {
		private const val EXTRA_SEARCH_MORE_CONTENT_TYPE = "EXTRA_SEARCH_MORE_CONTENT_TYPE"
		/**
		 * Loading starts once the last visible position is within this many items of the end.
		 */
		private const val kRemainItemsToPreload = 10
		
		/**
		 * Stores the type as a Serializable argument, which onViewCreated casts back to DataType.
		 */
		fun newInstance(contentType: DataType): FragmentSearchMore {
			val bundle = Bundle()
			val fragmentSearchMore = FragmentSearchMore()
			bundle.putSerializable(EXTRA_SEARCH_MORE_CONTENT_TYPE, contentType)
			fragmentSearchMore.arguments = bundle
			return fragmentSearchMore
		}
	}
}
