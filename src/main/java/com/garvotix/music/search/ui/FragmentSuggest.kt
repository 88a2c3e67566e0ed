/*
 * Runs a search screen with a query field, live suggestions in three lists (tracks, albums,
 * artists), and result blocks for artists, albums, tracks and selections after a submitted search.
 * Each edit goes from the text watcher to the search view model's getSuggest, and the IME search
 * action goes to vm.search. Observer objects registered in onViewCreated receive the view model's
 * results, suggestions, authorization and top-search data. The cached network mode decides whether
 * typing and submitting do anything and what the "nothing found" panel says. The fade overlay is
 * visible whenever that panel, any suggestion row or the progress bar is visible, and row holders
 * come from per-type pools that reuse holders whose views are detached.
 */
package com.garvotix.music.search.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.DataType
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.holder.AlbumHolder
import com.garvotix.music.core.holder.AlbumSmallHolder
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.holder.PeopleLargeHolder
import com.garvotix.music.core.holder.PeopleSmallHolder
import com.garvotix.music.core.holder.SelectionLargeHolder
import com.garvotix.music.core.holder.TrackLargeInListHolder
import com.garvotix.music.core.holder.TrackSmallHolder
import com.garvotix.music.core.ui.ViewPlayerNew
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.vm.VmActivityMainPlayer
import com.garvotix.music.search.adapter.TopSearchAdapter
import com.garvotix.music.search.vm.VmFragmentSearch
import org.koin.android.viewmodel.ext.android.viewModelByClass
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.standalone.KoinComponent

/**
 * Fragment that also implements KoinComponent, so its collaborators are resolved through the lazy
 * delegates declared below rather than passed in.
 */
@Suppress("MemberVisibilityCanBePrivate")
class FragmentSuggest : Fragment(), KoinComponent {

    /**
     * Visibility the activity's player view had when this fragment first created its view. It is
     * recorded only while null, so a recreated view does not overwrite it with the GONE this
     * fragment sets, and onDestroy restores it.
     */
    private var viewPlayerVisibility: Int? = null

    /**
     * Search view model, resolved through Koin on first read of vm. It supplies live data for
     * network mode, progress, results, suggestions, authorization and top search.
     */
    private val vmLazy: Lazy<VmFragmentSearch> = viewModelByClass(VmFragmentSearch::class, null, null,
            FragmentSuggestSpecialInlinedSharedViewModelClosure(this), emptyParameterDefinition())

    /**
     * Player view model, resolved lazily through Koin and read only through the vmPlayer getter.
     */
    private val vmPlayerLazy: Lazy<VmActivityMainPlayer> = viewModelByClass(VmActivityMainPlayer::class, null, null,
            FragmentSuggestSpecialInlinedSharedViewModelClosure2(this), emptyParameterDefinition())

    /**
     * Navigation, resolved lazily through Koin and read through the navigation getter. It opens
     * the "more results" and settings screens.
     */
    private val navigationLazy: Lazy<Navigation> =
            lazy(FragmentSuggestSpecialInlinedInjectClosure(this, "", null, emptyParameterDefinition()))

    /**
     * Local broadcast manager, resolved lazily and used by onDestroy to announce that the search
     * screen is being left.
     */
    private val bmLazy: Lazy<LocalBroadcastManager> =
            lazy(FragmentSuggestSpecialInlinedInjectClosure2(this, "", null, emptyParameterDefinition()))

    /**
     * Network helper, resolved lazily and fed scroll deltas so it can show its internet-mode
     * message.
     */
    private val networkUtilsLazy: Lazy<NetworkUtils> =
            lazy(FragmentSuggestSpecialInlinedInjectClosure3(this, "", null, emptyParameterDefinition()))

    /**
     * Preferences, resolved lazily and used to record that the user reached search.
     */
    private val prefsLazy: Lazy<Prefs> =
            lazy(FragmentSuggestSpecialInlinedInjectClosure4(this, "", null, emptyParameterDefinition()))

    /**
     * Holder pools, one list per holder kind. A holder counts as free when its itemView has no
     * parent. The getters below return the first free one, or create a holder and append it, so
     * each list only grows for the life of this fragment.
     */
    private val peopleLargeHolders = mutableListOf<PeopleLargeHolder>()

    private val albumLargeHolders = mutableListOf<AlbumHolder>()

    private val trackLargeHolders = mutableListOf<TrackLargeInListHolder>()

    private val selectionLargeHolders = mutableListOf<SelectionLargeHolder>()

    private val trackSmallHolders = mutableListOf<TrackSmallHolder>()

    private val peopleSmallHolders = mutableListOf<PeopleSmallHolder>()

    private val albumSmallHolders = mutableListOf<AlbumSmallHolder>()

    /**
     * Last network mode seen from vm.networkMode. It stays UNKNOWN until onViewCreated reads the
     * live value. The text watcher, the IME submit action and showKeyboardIfNeed only act when it
     * is CONNECTED.
     */
    private var currentNetworkMode = VmFragmentSearch.NetworkMode.UNKNOWN

    /**
     * Each result block has a Container (the whole block, which hideViews hides) and a Layout (its
     * "elements" child that holds the rows). Both are set in onViewCreated and are null before it
     * runs.
     */
    var searchTracksContainer: LinearLayout? = null

    var searchTracksLayout: LinearLayout? = null

    var searchAlbumsContainer: LinearLayout? = null

    var searchAlbumsLayout: LinearLayout? = null

    var searchPeopleContainer: LinearLayout? = null

    var searchPeopleLayout: LinearLayout? = null

    var searchSelectionsContainer: LinearLayout? = null

    var searchSelectionsLayout: LinearLayout? = null

    /**
     * "More" buttons of the four result blocks. Each one requests page 0 of its data type and
     * opens the matching "more results" screen.
     */
    var searchTracksMoreButton: View? = null

    var searchAlbumsMoreButton: View? = null

    var searchPeopleMoreButton: View? = null

    var searchSelectionsMoreButton: View? = null

    /**
     * Image sizes passed to holder constructors. They stay at the 0x0 defaults until onViewCreated
     * has a context. Holders read these sizes only when they are created, so pooled holders keep
     * the sizes they were built with.
     */
    var holderImageSizes =
            HolderImageSizes()

    /**
     * True while the query field holds non-blank typed text (suggest mode). It is false after the
     * text is cleared or a search is submitted. updateNothingFoundView uses it to choose between
     * checking suggestion lists and checking result blocks.
     */
    internal var needSuggest = false

    /**
     * Attached in onResume and removed in onPause, so text set programmatically in onViewCreated
     * does not trigger a suggestion request.
     */
    private val editTextWatcher = object : TextWatcher {

        override fun beforeTextChanged(charSequence: CharSequence, pos: Int, removed: Int, inserted: Int) {
        }

        override fun onTextChanged(charSequence: CharSequence, pos: Int, removed: Int, inserted: Int) { }

        override fun afterTextChanged(editable: Editable) {
            // When the mode is not connected, the field is disabled and the nothing-found panel
            // shows the offline message, so edits are ignored.
            if (currentNetworkMode != VmFragmentSearch.NetworkMode.CONNECTED) {
                return
            }
            val query = editable.toString()
            // A blank query clears all suggestion rows, hides result blocks, hides the delete
            // button and shows the top-search list again. Non-blank text only shows the fade and
            // the delete button, and switches to suggest mode.
            if (query.isBlank()) {
                requireView().findViewById<View>(R.id.suggest_fade).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.nothing_found_view).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.suggest_items_tracks).removeAllViews()
                requireView().findViewById<LinearLayout>(R.id.suggest_items_albums).removeAllViews()
                requireView().findViewById<LinearLayout>(R.id.suggest_items_artists).removeAllViews()
                hideViews()
                needSuggest = false
                requireView().findViewById<RelativeLayout>(R.id.search_delete_button).visibility = View.GONE
                requireView().findViewById<View>(R.id.search_top_result_container).visibility = View.VISIBLE
            } else {
                requireView().findViewById<View>(R.id.suggest_fade).visibility = View.VISIBLE
                needSuggest = true
                requireView().findViewById<RelativeLayout>(R.id.search_delete_button).visibility = View.VISIBLE
            }
            // Called for blank queries too, after the views are cleared, so the view model also
            // learns that the query was emptied.
            vm.getSuggest(query)
        }

    }

    companion object {

        /**
         * Creates the fragment with an empty argument bundle.
         */
        fun newInstance(): FragmentSuggest {
            val args = Bundle()
            val fragment = FragmentSuggest()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Returns the fragment's existing view when it still has one; otherwise inflates the
        // layout.
        return view ?: inflater.inflate(R.layout.fragment_suggest, container, false)
    }

    /**
     * Wires the four result blocks, image sizes, input handlers, observers and toolbar, then sets
     * up the initial keyboard, text and panel state. The cached network mode is read at the middle
     * of this method, before the calls near the end that depend on it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The four blocks share one layout with a header, an elements list and a more button. Only
        // the header text and the DataType passed to searchMore and showSearchMore differ between
        // them.
        searchPeopleContainer = (requireView().findViewById<View>(R.id.search_result)
                .findViewById<View>(R.id.people_block) as LinearLayout).also { container ->
            searchPeopleLayout = container.findViewById<View>(R.id.elements) as LinearLayout
            container.findViewById<TextView>(R.id.search_result_block_header).setText(R.string.search_artists)
            searchPeopleMoreButton = container.findViewById<View>(R.id.more_elements_button)
            searchPeopleMoreButton?.setOnClickListener {
                vm.searchMore(0, DataType.ARTIST)
                navigation.showSearchMore(DataType.ARTIST)
                hideKeyboard()
            }
        }
        searchAlbumsContainer = (requireView().findViewById<View>(R.id.search_result)
                .findViewById<View>(R.id.albums_block) as LinearLayout).also { container ->
            searchAlbumsLayout = container.findViewById<View>(R.id.elements) as LinearLayout
            container.findViewById<TextView>(R.id.search_result_block_header).setText(R.string.search_albums)
            searchAlbumsMoreButton = container.findViewById<View>(R.id.more_elements_button)
            searchAlbumsMoreButton?.setOnClickListener {
                vm.searchMore(0, DataType.ALBUM)
                navigation.showSearchMore(DataType.ALBUM)
                hideKeyboard()
            }
        }
        searchTracksContainer = (requireView().findViewById<View>(R.id.search_result)
                .findViewById<View>(R.id.tracks_block) as LinearLayout).also { container ->
            searchTracksLayout = container.findViewById<View>(R.id.elements) as LinearLayout
            container.findViewById<TextView>(R.id.search_result_block_header).setText(R.string.search_tracks)
            searchTracksMoreButton = container.findViewById<View>(R.id.more_elements_button)
            searchTracksMoreButton?.setOnClickListener {
                vm.searchMore(0, DataType.TRACK)
                navigation.showSearchMore(DataType.TRACK)
                hideKeyboard()
            }
        }
        searchSelectionsContainer = (requireView().findViewById<View>(R.id.search_result)
                .findViewById<View>(R.id.selections_block) as LinearLayout).also { container ->
            searchSelectionsLayout = container.findViewById<View>(R.id.elements) as LinearLayout
            container.findViewById<TextView>(R.id.search_result_block_header).setText(R.string.search_selections)
            searchSelectionsMoreButton = container.findViewById<View>(R.id.more_elements_button)
            searchSelectionsMoreButton?.setOnClickListener {
                vm.searchMore(0, DataType.SELECTION)
                navigation.showSearchMore(DataType.SELECTION)
                hideKeyboard()
            }
        }
        // Large holders get square 60 dp images and small holders get square 36 dp images. Without
        // a context, the sizes stay at 0x0.
        context?.let {
            val playerHeaderSize = Dimens.dpToPx(it, 60).let { size -> Pair(size, size) }
            val smallPlayerHeaderSize = Dimens.dpToPx(it, 36).let { size -> Pair(size, size) }
            holderImageSizes = HolderImageSizes(
                    peopleLargeHolderSize = playerHeaderSize,
                    peopleSmallHolderSize = smallPlayerHeaderSize,
                    selectionLargeHolderSize = playerHeaderSize,
                    albumLargeHolderSize = playerHeaderSize,
                    trackLargeHolderSize = playerHeaderSize,
                    trackSmallHolderSize = smallPlayerHeaderSize,
                    albumSmallHolderSize = smallPlayerHeaderSize
            )
        }
        /** Handling edittext delete button */
        requireView().findViewById<RelativeLayout>(R.id.search_delete_button).setOnClickListener {
            // Clearing the text runs the text watcher when it is attached and the mode is
            // connected. The watcher then clears suggestions and calls getSuggest with the empty
            // query.
            Analytics.Search.inputReset()
            requireView().findViewById<EditText>(R.id.search_edittext).setText("", TextView.BufferType.EDITABLE)
            requireView().findViewById<View>(R.id.search_top_result_container).visibility = View.VISIBLE
        }
        // Only the IME search action is handled, and it is consumed by returning true even when
        // offline. Analytics receives every submitted phrase, but the search and the clearing of
        // suggestion lists happen only when connected.
        requireView().findViewById<EditText>(R.id.search_edittext).setOnEditorActionListener { edittext, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val phrase = edittext.text.toString()
                Analytics.Search.inputSubmit(phrase)
                if (currentNetworkMode == VmFragmentSearch.NetworkMode.CONNECTED) {
                    search(phrase)
                    requireView().findViewById<LinearLayout>(R.id.nothing_found_view).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.suggest_items_tracks).removeAllViews()
                    requireView().findViewById<LinearLayout>(R.id.suggest_items_albums).removeAllViews()
                    requireView().findViewById<LinearLayout>(R.id.suggest_items_artists).removeAllViews()
                }
                true
            } else false
        }

        // A null value counts as not running. The fade is re-evaluated here because a visible
        // progress bar alone keeps it shown.
        vm.searchIsRunningLive.observe(viewLifecycleOwner) { isSearchRunning ->
            requireView().findViewById<ProgressBar>(R.id.search_progressbar).visibility = if (isSearchRunning ?: false) View.VISIBLE else View.GONE
            updateFadeVisibility()
        }

        // Search results and suggestions are delivered to the observer objects created here with
        // this fragment.
        vm.searchResults.observe(viewLifecycleOwner, FragmentSuggestOnViewCreatedClosure9(this))

        vm.searchSuggest.observe(viewLifecycleOwner, FragmentSuggestOnViewCreatedClosure10(this))
        // Each suggestion list shows its section title while it has at least one child and hides
        // it when the last child is removed. Every add or remove re-checks the count, so the title
        // follows removeAllViews as well as single additions.
        requireView().findViewById<LinearLayout>(R.id.suggest_items_tracks).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
                if (requireView().findViewById<LinearLayout>(R.id.suggest_items_tracks).childCount > 0) {
                    requireView().findViewById<TextView>(R.id.suggest_tracks_title).visibility = View.VISIBLE
                }
            }

            override fun onChildViewRemoved(parent: View, child: View) {
                if (requireView().findViewById<LinearLayout>(R.id.suggest_items_tracks).childCount == 0) {
                    requireView().findViewById<TextView>(R.id.suggest_tracks_title).visibility = View.GONE
                }
            }
        })
        requireView().findViewById<LinearLayout>(R.id.suggest_items_albums).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
                if (requireView().findViewById<LinearLayout>(R.id.suggest_items_albums).childCount > 0) {
                    requireView().findViewById<TextView>(R.id.suggest_albums_title).visibility = View.VISIBLE
                }
            }

            override fun onChildViewRemoved(parent: View, child: View) {
                if (requireView().findViewById<LinearLayout>(R.id.suggest_items_albums).childCount == 0) {
                    requireView().findViewById<TextView>(R.id.suggest_albums_title).visibility = View.GONE
                }
            }
        })
        requireView().findViewById<LinearLayout>(R.id.suggest_items_artists).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
                if (requireView().findViewById<LinearLayout>(R.id.suggest_items_artists).childCount > 0) {
                    requireView().findViewById<TextView>(R.id.suggest_artists_title).visibility = View.VISIBLE
                }
            }

            override fun onChildViewRemoved(parent: View, child: View) {
                if (requireView().findViewById<LinearLayout>(R.id.suggest_items_artists).childCount == 0) {
                    requireView().findViewById<TextView>(R.id.suggest_artists_title).visibility = View.GONE
                }
            }
        })
        // The activity's player view is hidden while this screen is shown. Its prior visibility is
        // saved only the first time, so onDestroy puts back the original value.
        val viewPlayer = activity?.findViewById<ViewPlayerNew>(tj.megamusic.R.id.player_view)
        if (viewPlayerVisibility == null) viewPlayerVisibility = viewPlayer?.visibility
        viewPlayer?.visibility = View.GONE
        // Each mode change refreshes the cached mode, then the nothing-found panel, then the fade.
        // The fade reads the panel's visibility, so this order matters.
        vm.networkMode.observe(viewLifecycleOwner) { mode ->
            currentNetworkMode = mode!!
            updateNothingFoundView()
            updateFadeVisibility()
        }
        // Read directly so that showKeyboardIfNeed and the update calls below see the current mode
        // even before the observer delivers a value.
        currentNetworkMode = vm.networkMode.value ?: VmFragmentSearch.NetworkMode.UNKNOWN
        // Tapping the fade always hides the keyboard. A visible nothing-found panel is dismissed
        // first. Otherwise, if any suggestions exist, all suggestion rows are dropped. In both
        // cases the fade hides and the touch is consumed. If there is neither, the touch passes
        // through.
        requireView().findViewById<View>(R.id.suggest_fade).setOnTouchListener { _, _ ->
            hideKeyboard()
            when {
                requireView().findViewById<LinearLayout>(R.id.nothing_found_view).visibility == View.VISIBLE -> {
                    requireView().findViewById<LinearLayout>(R.id.nothing_found_view).visibility = View.GONE
                    requireView().findViewById<View>(R.id.suggest_fade).visibility = View.GONE
                    true
                }
                requireView().findViewById<LinearLayout>(R.id.suggest_items_tracks).childCount > 0 ||
                        requireView().findViewById<LinearLayout>(R.id.suggest_items_artists).childCount > 0 ||
                        requireView().findViewById<LinearLayout>(R.id.suggest_items_albums).childCount > 0 -> {
                    requireView().findViewById<LinearLayout>(R.id.suggest_items_tracks).removeAllViews()
                    requireView().findViewById<LinearLayout>(R.id.suggest_items_artists).removeAllViews()
                    requireView().findViewById<LinearLayout>(R.id.suggest_items_albums).removeAllViews()
                    requireView().findViewById<View>(R.id.suggest_fade).visibility = View.GONE
                    true
                }
                else -> false
            }
        }
        /** Toolbar configuration */
        requireView().findViewById<Toolbar>(R.id.toolbar).let { toolbar ->
            toolbar.setNavigationIcon(R.drawable.ic_back_arrow_20dp)
            // Back goes through the activity's back handling. A tap on any menu item opens
            // settings, and the handler returns false.
            toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
            toolbar.inflateMenu(R.menu.menu_item_settings)
            toolbar.setOnMenuItemClickListener {
                navigation.showSettings()
                false
            }
        }
        /** Connection level */
        requireView().findViewById<NestedScrollView>(R.id.suggest_scroll).setOnScrollChangeListener { scrollView: NestedScrollView, _: Int, y: Int, _: Int, oldY: Int ->
            val sy = y - oldY
            networkUtils.showInternetModeMessage(sy)
        }
        // Called once during setup as well, so the message logic runs before any scroll happens.
        networkUtils.showInternetModeMessage(-100)

        // Text restored here does not reach the text watcher, because the watcher is attached
        // later in onResume.
        showKeyboardIfNeed()
        requireView().findViewById<EditText>(R.id.search_edittext).setText(vm.lastSuggestQuery(), TextView.BufferType.EDITABLE)

        /** Authorize button */
        requireView().findViewById<Button>(R.id.authorize_button).setOnClickListener(FragmentSuggestOnViewCreatedClosure19)
        vm.isAuthorized.observe(viewLifecycleOwner, FragmentSuggestOnViewCreatedClosure20(this))
        /** Top search */
        with(requireView().findViewById<View>(R.id.search_top_result_container).findViewById<RecyclerView>(R.id.search_top_result)) {
            layoutManager = LinearLayoutManager(this@FragmentSuggest.context)
            val adapter = TopSearchAdapter()
            this.adapter = adapter
            this.addItemDecoration(TopSearchAdapter.getItemDivider(requireContext()))
            vm.topSearch.observe(viewLifecycleOwner) { items ->
                // If search results are already shown then forget about top search
                if (vm.searchResults.value != null) return@observe
                adapter.setItems(items)
                requireView().findViewById<View>(R.id.search_top_result_container).visibility = View.VISIBLE
            }
        }

        // Brings the panel and the fade in line with the state that was just restored.
        updateNothingFoundView()
        updateFadeVisibility()
        prefs.setUserHasVisitedRecomOrSearch(true)
    }

    /**
     * The delete button is synced with the current text because the text may have changed while
     * the watcher was detached.
     */
    override fun onResume() {
        super.onResume()
        requireView().findViewById<EditText>(R.id.search_edittext).addTextChangedListener(editTextWatcher)
        requireView().findViewById<RelativeLayout>(R.id.search_delete_button).visibility = if (requireView().findViewById<EditText>(R.id.search_edittext).text.isBlank())
            View.GONE else View.VISIBLE
    }

    /**
     * The watcher is detached here so that view changes made while paused do not send suggestion
     * requests.
     */
    override fun onPause() {
        super.onPause()
        requireView().findViewById<EditText>(R.id.search_edittext).removeTextChangedListener(editTextWatcher)
        hideKeyboard()
    }

    /**
     * Puts the player view back to its saved visibility, if one was saved. Then it sends a local
     * broadcast with the action "ACTION_SEARCH_ON_BACK_PRESSED".
     */
    override fun onDestroy() {
        super.onDestroy()
        viewPlayerVisibility?.let {
            activity?.findViewById<ViewPlayerNew>(tj.megamusic.R.id.player_view)?.visibility = it
        }
        bm.sendBroadcast(Intent("ACTION_SEARCH_ON_BACK_PRESSED"))
    }

    /**
     * Acts only when connected and authorized. It also does nothing when results exist and the
     * nothing-found panel is hidden, that is, when results are on screen.
     */
    internal fun showKeyboardIfNeed() {
        if (currentNetworkMode == VmFragmentSearch.NetworkMode.CONNECTED && vm.isAuthorized.value == true) {
            // the view is gone when the delayed call comes after the screen was left
            if (vm.searchResults.value != null && view?.findViewById<LinearLayout>(R.id.nothing_found_view)?.visibility != View.VISIBLE) {
                return
            }
            val editTextView = view?.findViewById<EditText>(R.id.search_edittext)
            if (editTextView != null) {
                editTextView.requestFocus()
                val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                imm?.showSoftInput(editTextView, 0)
            }
        }
    }

    /**
     * Hides the soft keyboard through the decor view's window token. It does nothing when the
     * fragment has no activity.
     */
    internal fun hideKeyboard() {
        activity?.let { activity ->
            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            inputMethodManager?.let { inputMethodManager.hideSoftInputFromWindow((activity.window?.decorView?.windowToken), 0) }
        }
    }

    /**
     * Removing rows detaches the pooled holders' itemViews, which makes those holders free for the
     * getters below. The blocks' visibility is left unchanged.
     */
    internal fun clearViews() {
        searchTracksLayout?.removeAllViews()
        searchPeopleLayout?.removeAllViews()
        searchAlbumsLayout?.removeAllViews()
        searchSelectionsLayout?.removeAllViews()
        requireView().findViewById<LinearLayout>(R.id.suggest_items_tracks).removeAllViews()
        requireView().findViewById<LinearLayout>(R.id.suggest_items_albums).removeAllViews()
        requireView().findViewById<LinearLayout>(R.id.suggest_items_artists).removeAllViews()
    }

    /**
     * Hides the four result blocks but keeps their rows attached, so those holders stay in use.
     */
    internal fun hideViews() {
        searchTracksContainer?.visibility = View.GONE
        searchPeopleContainer?.visibility = View.GONE

        searchAlbumsContainer?.visibility = View.GONE
        searchSelectionsContainer?.visibility = View.GONE
    }

    /**
     * The keyboard is hidden and the old results are hidden first. needSuggest is cleared so
     * updateNothingFoundView judges the result blocks rather than the suggestions.
     */
    private fun search(phrase: String) {
        hideKeyboard()
        hideViews()
        needSuggest = false
        vm.search(phrase)
    }

    /**
     * Returns the first pooled holder whose itemView has no parent, with its callback replaced.
     * Otherwise it creates a holder with the current large-track size and adds it to the pool. The
     * caller must attach the itemView before asking again, or the same holder comes back. For
     * example, with 3 pooled holders and 2 attached, the third is returned; with all 3 attached, a
     * fourth is created.
     */
    internal fun getLargeTrackHolder(parent: ViewGroup, callback: BaseTrackHolder.Callback): TrackLargeInListHolder {
        for (holder in trackLargeHolders) {
            if (holder.itemView.parent == null) {
                holder.setCallback(callback)
                return holder
            }
        }

        val holder = TrackLargeInListHolder(
                parent = parent,
                callback = callback,
                holderImageSizes.trackLargeHolderSize.first,
                holderImageSizes.trackLargeHolderSize.second
        )
        trackLargeHolders.add(holder)
        return holder
    }

    /**
     * Same reuse rule as the large-track getter, using the small-track pool and size. A reused
     * holder also gets the new callback.
     */
    internal fun getSmallTrackHolder(parent: ViewGroup, callback: BaseTrackHolder.Callback): TrackSmallHolder {
        for (holder in trackSmallHolders) {
            if (holder.itemView.parent == null) {
                holder.setCallback(callback)
                return holder
            }
        }

        val holder = TrackSmallHolder(
                parent = parent,
                callback = callback,
                holderImageSizes.trackSmallHolderSize.first,
                holderImageSizes.trackSmallHolderSize.second
        )
        trackSmallHolders.add(holder)
        return holder
    }

    /**
     * Same reuse rule, but no callback is passed, so a reused holder is returned as it is.
     */
    internal fun getLargePeopleHolder(parent: ViewGroup): PeopleLargeHolder {
        for (holder in peopleLargeHolders) {
            if (holder.itemView.parent == null) {
                return holder
            }
        }

        val holder = PeopleLargeHolder(
                parent = parent,
                imageWidth = holderImageSizes.peopleLargeHolderSize.first,
                imageHeight = holderImageSizes.peopleLargeHolderSize.second
        )
        peopleLargeHolders.add(holder)
        return holder
    }

    /**
     * The click handler is set only when a holder is created. Reused holders keep it, and it
     * reports a suggestion pick and hides the keyboard.
     */
    internal fun getSmallPeopleHolder(parent: ViewGroup): PeopleSmallHolder {
        for (holder in peopleSmallHolders) {
            if (holder.itemView.parent == null) {
                return holder
            }
        }

        val holder = PeopleSmallHolder(
                parent = parent,
                imageWidth = holderImageSizes.peopleSmallHolderSize.first,
                imageHeight = holderImageSizes.peopleSmallHolderSize.second
        )
        holder.clicked = {
            Analytics.Search.suggestSelected()
            hideKeyboard()
        }
        peopleSmallHolders.add(holder)
        return holder
    }

    /**
     * Small album holders follow the same pattern: first free holder, otherwise a new one with the
     * analytics and keyboard click handler.
     */
    internal fun getSmallAlbumHolder(parent: ViewGroup): AlbumSmallHolder {
        for (holder in albumSmallHolders) {
            if (holder.itemView.parent == null) {
                return holder
            }
        }

        val holder = AlbumSmallHolder(
                parent = parent,
                imageWidth = holderImageSizes.albumSmallHolderSize.first,
                imageHeight = holderImageSizes.albumSmallHolderSize.second
        )
        holder.clicked = {
            Analytics.Search.suggestSelected()
            hideKeyboard()
        }
        albumSmallHolders.add(holder)
        return holder
    }

    /**
     * Same reuse rule for large album holders, which have no callback or click handler.
     */
    internal fun getLargeAlbumHolder(parent: ViewGroup): AlbumHolder {
        for (holder in albumLargeHolders) {
            if (holder.itemView.parent == null) {
                return holder
            }
        }

        val holder = AlbumHolder(
                parent = parent,
                imageWidth = holderImageSizes.albumLargeHolderSize.first,
                imageHeight = holderImageSizes.albumLargeHolderSize.second
        )
        albumLargeHolders.add(holder)
        return holder
    }

    /**
     * Same reuse rule for large selection holders, built with the selection image size.
     */
    internal fun getLargeSelectionHolder(parent: ViewGroup): SelectionLargeHolder {
        for (holder in selectionLargeHolders) {
            if (holder.itemView.parent == null) {
                return holder
            }
        }

        val holder = SelectionLargeHolder(
                parent = parent,
                imageWidth = holderImageSizes.selectionLargeHolderSize.first,
                imageHeight = holderImageSizes.selectionLargeHolderSize.second
        )
        selectionLargeHolders.add(holder)
        return holder
    }

    /**
     * Sets the nothing-found panel and the field for the current mode. When connected in suggest
     * mode, the panel shows only if all three suggestion lists are empty and the text is not
     * blank; for example, typing "abc" and getting no suggestions shows it. When connected after a
     * search, the panel shows only if the last search query is not blank and all four result lists
     * exist and are empty. Disconnected and offline modes clear suggestions, disable the field and
     * show the panel with an offline message. Any other mode leaves the views unchanged.
     */
    internal fun updateNothingFoundView() {
        when (currentNetworkMode) {
            VmFragmentSearch.NetworkMode.CONNECTED -> {
                if (needSuggest) {
                    val nothingFoundView = requireView().findViewById<LinearLayout>(R.id.nothing_found_view)
                    nothingFoundView.visibility = if (requireView().findViewById<LinearLayout>(R.id.suggest_items_tracks).childCount <= 0 &&
                            requireView().findViewById<LinearLayout>(R.id.suggest_items_albums).childCount <= 0 &&
                            requireView().findViewById<LinearLayout>(R.id.suggest_items_artists).childCount <= 0 &&
                            !requireView().findViewById<EditText>(R.id.search_edittext).text.isBlank()) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                } else {
                    val tracksHolder = searchTracksLayout
                    val albumsHolder = searchAlbumsLayout
                    val selectionsholder = searchSelectionsLayout
                    val peopleHolder = searchPeopleLayout
                    val nothingFoundView = requireView().findViewById<LinearLayout>(R.id.nothing_found_view)
                    // If any result layout is still null, the panel stays hidden.
                    if (vm.lastSearchQuery().isNotBlank() &&
                            tracksHolder != null && tracksHolder.childCount == 0 &&
                            albumsHolder != null && albumsHolder.childCount == 0 &&
                            selectionsholder != null && selectionsholder.childCount == 0 &&
                            peopleHolder != null && peopleHolder.childCount == 0) {
                        nothingFoundView.visibility = View.VISIBLE
                    } else {
                        nothingFoundView.visibility = View.GONE
                    }
                }
                // Connected mode re-enables the field, which an earlier offline mode may have
                // disabled, and restores the normal header, text and image.
                requireView().findViewById<EditText>(R.id.search_edittext).isEnabled = true
                requireView().findViewById<TextView>(R.id.nothing_found_description).setText(R.string.search_check_query)
                requireView().findViewById<TextView>(R.id.nothing_found_header).visibility = View.VISIBLE
                context?.let {
                    requireView().findViewById<ImageView>(R.id.loupe_large_imageview).setImageDrawable(AppCompatResources.getDrawable(it, R.drawable.loupe_large))
                }
            }
            // The disconnected and offline branches differ only in the description string.
            VmFragmentSearch.NetworkMode.DISCONNECTED -> {
                hideKeyboard()
                requireView().findViewById<LinearLayout>(R.id.suggest_items_tracks).removeAllViews()
                requireView().findViewById<LinearLayout>(R.id.suggest_items_albums).removeAllViews()
                requireView().findViewById<LinearLayout>(R.id.suggest_items_artists).removeAllViews()
                requireView().findViewById<EditText>(R.id.search_edittext).isEnabled = false
                requireView().findViewById<LinearLayout>(R.id.nothing_found_view).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.suggest_fade).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.nothing_found_description).setText(R.string.search_is_not_available_without_internet)
                requireView().findViewById<TextView>(R.id.nothing_found_header).visibility = View.GONE
                context?.let {
                    requireView().findViewById<ImageView>(R.id.loupe_large_imageview).setImageDrawable(AppCompatResources.getDrawable(it, R.drawable.ic_search_no_internet_loupe))
                }
            }
            VmFragmentSearch.NetworkMode.OFFLINE_MODE -> {
                hideKeyboard()
                requireView().findViewById<LinearLayout>(R.id.suggest_items_tracks).removeAllViews()
                requireView().findViewById<LinearLayout>(R.id.suggest_items_albums).removeAllViews()
                requireView().findViewById<LinearLayout>(R.id.suggest_items_artists).removeAllViews()
                requireView().findViewById<EditText>(R.id.search_edittext).isEnabled = false
                requireView().findViewById<LinearLayout>(R.id.nothing_found_view).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.suggest_fade).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.nothing_found_description).setText(R.string.search_is_not_available_in_offline_mode)
                requireView().findViewById<TextView>(R.id.nothing_found_header).visibility = View.GONE
                context?.let {
                    requireView().findViewById<ImageView>(R.id.loupe_large_imageview).setImageDrawable(AppCompatResources.getDrawable(it, R.drawable.ic_search_no_internet_loupe))
                }
            }
            else -> { }
        }
    }

    /**
     * The fade is shown whenever the nothing-found panel, any suggestion row or the progress bar
     * is visible. Otherwise it is hidden.
     */
    internal fun updateFadeVisibility() {
        val nothingFoundView = requireView().findViewById<LinearLayout>(R.id.nothing_found_view).visibility == View.VISIBLE
        val suggestItems = requireView().findViewById<LinearLayout>(R.id.suggest_items_tracks).childCount > 0 ||
                requireView().findViewById<LinearLayout>(R.id.suggest_items_albums).childCount > 0 ||
                requireView().findViewById<LinearLayout>(R.id.suggest_items_artists).childCount > 0
        val progressbar = requireView().findViewById<ProgressBar>(R.id.search_progressbar).visibility == View.VISIBLE
        if (nothingFoundView || suggestItems || progressbar) {
            requireView().findViewById<View>(R.id.suggest_fade).visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.suggest_fade).visibility = View.GONE
        }
    }

    /**
     * These getters unwrap the lazy delegates, so each service is resolved on its first use.
     */
    private val bm: LocalBroadcastManager
        get() = bmLazy.value

    internal val navigation: Navigation
        get() = navigationLazy.value

    private val networkUtils: NetworkUtils
        get() = networkUtilsLazy.value

    private val prefs: Prefs
        get() = prefsLazy.value

    /**
     * Internal, like navigation, so code outside this class in the same module can reach the view
     * model.
     */
    internal val vm: VmFragmentSearch
        get() = vmLazy.value

    private val vmPlayer: VmActivityMainPlayer
        get() = vmPlayerLazy.value

    /**
     * Image width and height in pixels for each holder kind, stored as (first, second) pairs. They
     * default to 0x0 until onViewCreated replaces them.
     */
    data class HolderImageSizes(
            val peopleLargeHolderSize: Pair<Int, Int> =
                    Pair(0, 0),
            val peopleSmallHolderSize: Pair<Int, Int> =
                    Pair(0, 0),
            val selectionLargeHolderSize: Pair<Int, Int> =
                    Pair(0, 0),
            val albumLargeHolderSize: Pair<Int, Int> =
                    Pair(0, 0),
            val trackLargeHolderSize: Pair<Int, Int> =
                    Pair(0, 0),
            val trackSmallHolderSize: Pair<Int, Int> =
                    Pair(0, 0),
            val albumSmallHolderSize: Pair<Int, Int> =
                    Pair(0, 0)
    )

}
