/*
 * Shows one editorial selection whose id comes from the fragment arguments. It asks
 * VmFragmentSelection to load the selection, then fills the cover, title, description, track list,
 * total duration, like icon and download mark from the view model's LiveData. A track id in the
 * arguments is handed to vm.playFromNotification whenever the track list arrives. The data is
 * loaded again from the retry button, or when VmNoInternet reports CONNECTED while the load state
 * is ERROR. Helpers are injected lazily through the inject closures.
 */
package com.garvotix.music.selection.ui

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.adapter.TrackLargeAdapter
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.ui.ViewLoadError
import com.garvotix.music.core.ui.ViewPlayerNew
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.vm.VmActivityMainPlayer
import com.garvotix.music.core.vm.VmNoInternet
import com.garvotix.music.selection.vm.VmFragmentSelection
import com.facebook.drawee.view.SimpleDraweeView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.android.viewmodel.ext.android.viewModelByClass
import org.koin.core.parameter.emptyParameterDefinition

/**
 * An editorial selection: cover, title, description with read-more, its tracks, like, download status,
 * play all or from a track, share and menu.
 */
class FragmentSelection : Fragment() {

    internal val vm: VmFragmentSelection by viewModelByClass(
        VmFragmentSelection::class,
        null,
        null,
        null,
        emptyParameterDefinition()
    )

    private val vmPlayer: VmActivityMainPlayer by viewModelByClass(
        VmActivityMainPlayer::class,
        null,
        null,
        FragmentSelectionSpecialInlinedSharedViewModelClosure(this),
        emptyParameterDefinition()
    )

    private val vmNoInternet: VmNoInternet by viewModelByClass(
        VmNoInternet::class,
        null,
        null,
        FragmentSelectionSpecialInlinedSharedViewModelClosure2(this),
        emptyParameterDefinition()
    )

    /**
     * Each helper is resolved by its inject closure on first access, so none is looked up until it
     * is used.
     */
    internal val themeUtils by lazy(FragmentSelectionSpecialInlinedInjectClosure(this, "", null, emptyParameterDefinition()))

    private val networkUtils by lazy(FragmentSelectionSpecialInlinedInjectClosure2(this, "", null, emptyParameterDefinition()))

    private val prefs by lazy(FragmentSelectionSpecialInlinedInjectClosure3(this, "", null, emptyParameterDefinition()))

    private val navigation by lazy(FragmentSelectionSpecialInlinedInjectClosure4(this, "", null, emptyParameterDefinition()))

    private val playerController by lazy(FragmentSelectionSpecialInlinedInjectClosure5(this, "", null, emptyParameterDefinition()))

    /**
     * Tapping a track plays it through the view model; a null track is ignored.
     */
    private val trackLargeAdapter = TrackLargeAdapter(object : BaseTrackHolder.Callback {
        override fun playTrack(track: Track?) {
            track?.let { vm.play(it) }
        }
    })

    companion object {
        private const val KEY_SELECTION_ID = "KEY_SELECTION_ID"

        private const val KEY_TRACK_TO_PLAY_ID = "KEY_TRACK_TO_PLAY_ID"

        fun newInstance(selectionId: Int, trackToPlayId: Int = 0): FragmentSelection {
            val args = Bundle()
            args.putInt(KEY_SELECTION_ID, selectionId)
            // An id of 0 or less is not stored, so later reads of the key get Bundle's default 0.
            if (trackToPlayId > 0) {
                args.putInt(KEY_TRACK_TO_PLAY_ID, trackToPlayId)
            }
            val fragment = FragmentSelection()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_selection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.screen_selection)
        toolbar.inflateMenu(R.menu.menu_item_settings)
        // Any menu item opens settings. Returning false leaves the click unconsumed.
        toolbar.setOnMenuItemClickListener {
            navigation.showSettings()
            false
        }
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        // The cover is requested as a square of the screen width, for example 1080×1080 pixels on
        // a screen 1080 pixels wide.
        val screenWidth = resources.displayMetrics.widthPixels

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The list does not scroll by itself; it moves with the NestedScrollView main that holds
        // it.
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = trackLargeAdapter

        requireView().findViewById<NestedScrollView>(R.id.main).visibility = View.GONE
        // The description and read-more views stay hidden until setupReadMoreButton gets a
        // selection with text.
        requireView().findViewById<TextView>(R.id.description).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.read_description_more).visibility = View.GONE

        vm.selection.observe(viewLifecycleOwner, Observer<Selection> { selection ->
            selection ?: return@Observer
            // Falls back to cover when extraLargeCover is null. In offline mode only cached images
            // are used.
            ImageManager.setImage(
                selection.extraLargeCover ?: selection.cover,
                requireView().findViewById<SimpleDraweeView>(R.id.image),
                screenWidth,
                screenWidth,
                ResizeType.resize,
                R.drawable.stub_selection_cover,
                onlyCache = prefs.isOffline()
            )
            requireView().findViewById<TextView>(R.id.title).text = selection.title
            setupReadMoreButton(selection.description)
            // The like icon is refreshed for every selection emitted, not only the first.
            setupLikeButton()
        })

        // 0 when the argument was not given.
        val trackToPlayId = arguments?.getInt(KEY_TRACK_TO_PLAY_ID) ?: 0
        vm.tracks.observe(viewLifecycleOwner, Observer<List<Track>> { tracks ->
            trackLargeAdapter.setItems(tracks)
            // Totals are split as minutes:seconds without hours. Durations of 125 and 200 give
            // 325, shown as "05:25", and 3725 gives "62:05".
            val totalDuration = tracks?.sumOf { it.duration } ?: 0
            requireView().findViewById<TextView>(R.id.duration).text =
                getString(R.string.tracks_count, tracks?.size ?: 0) + ", " +
                        (totalDuration / 60).toString().padStart(2, '0') + ":" +
                        (totalDuration % 60).toString().padStart(2, '0')
            // Called on every track-list update, with the same id each time.
            vm.playFromNotification(trackToPlayId)
        })

        vm.state.observe(viewLifecycleOwner, FragmentSelectionOnViewCreatedClosure7(this))

        // A null value is ignored; any other value refreshes the like icon.
        vm.updateLike.observe(viewLifecycleOwner, Observer<Boolean> { if (it != null) setupLikeButton() })

        vm.isDownloaded.observe(viewLifecycleOwner, Observer<Boolean> {
            requireView().findViewById<ImageView>(R.id.download_status).visibility =
                if (it == true) View.VISIBLE else View.GONE
        })

        arguments?.getInt(KEY_SELECTION_ID)?.let { selectionId ->
            if (selectionId != 0) {
                vm.loadData(selectionId)
                requireView().findViewById<ViewLoadError>(R.id.no_internet)
                    .setRetryClickListener(FragmentSelectionOnViewCreatedInlinedLetLambda1(selectionId, this))
            }
        }

        requireView().findViewById<ImageView>(R.id.play_button_image).setImageResource(R.drawable.ic_player_small_play)
        requireView().findViewById<Button>(R.id.play_button).setOnClickListener { vm.playSelection() }
        requireView().findViewById<ImageView>(R.id.btn_share).setOnClickListener {
            vm.selection.value?.let { vm.sharer.share(it) }
        }
        requireView().findViewById<ImageView>(R.id.btn_menu).setOnClickListener {
            navigation.showSelectionMenu(vm.selection.value)
        }

        vmNoInternet.internetMode.observe(viewLifecycleOwner, Observer<VmNoInternet.ConnectionMode> { mode ->
            requireView().findViewById<ViewLoadError>(R.id.no_internet).refresh(mode)
            // Reloads only after a failed load. A connection that returns after a successful load
            // only refreshes the banner.
            if (mode == VmNoInternet.ConnectionMode.CONNECTED && vm.state.value == VmFragmentSelection.State.ERROR) {
                requireView().findViewById<ViewLoadError>(R.id.no_internet).hide()
                arguments?.getInt(KEY_SELECTION_ID)?.let { vm.loadData(it) }
            }
        })

        requireView().findViewById<NestedScrollView>(R.id.main).setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
                networkUtils.showInternetModeMessage(scrollY - oldScrollY)
            }
        )

        // the full player covers the bottom of the screen: keep room for it
        requireView().findViewById<View>(R.id.player_stub).visibility =
            activity?.findViewById<ViewPlayerNew>(tj.megamusic.R.id.player_view)?.visibility ?: View.GONE
    }

    private fun setupLikeButton() {
        // Each call launches the closure on a fresh Main scope.
        CoroutineScope(Dispatchers.Main).launch(block = FragmentSelectionSetupLikeButtonClosure(this))
    }

    internal fun configureLike(isLiked: Boolean) {
        // Returns without changes once the fragment is detached and has no context.
        val context = context ?: return
        requireView().findViewById<ImageView>(R.id.btn_like)?.setImageDrawable(
            AppCompatResources.getDrawable(
                context,
                if (isLiked) R.drawable.ic_like_full_20dp else R.drawable.ic_like_empty_icon_tint_20dp
            )
        )
    }

    /** A description longer than three lines gets "read more", which opens it whole in a dialog. */
    private fun setupReadMoreButton(description: String?) {
        val descriptionView = requireView().findViewById<TextView>(R.id.description)
        val readMore = requireView().findViewById<TextView>(R.id.read_description_more)
        // A null, empty or blank description hides both views.
        if (description.isNullOrBlank()) {
            descriptionView.visibility = View.GONE
            readMore.visibility = View.GONE
            return
        }
        descriptionView.visibility = View.VISIBLE
        descriptionView.text = description
        descriptionView.maxLines = 3
        readMore.setText(R.string.selection_description_read_more)
        // Decided by character count, not by lines: 121 characters show the link and 120 do not.
        readMore.visibility = if (description.length > 120) View.VISIBLE else View.GONE
        readMore.setOnClickListener {
            val context = context ?: return@setOnClickListener
            val dialogView = layoutInflater.inflate(R.layout.dialog_people_info, null)
            val text = dialogView.findViewById<TextView>(tj.megamusic.R.id.description)
            text.text = description
            // The dialog always uses the light theme, whatever theme the app uses.
            val dialog = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AppTheme_Light))
                .setView(dialogView)
                .create()
            // The closure gets the dialog, so a tap on the text can act on it.
            text.setOnClickListener(FragmentSelectionSetupReadMoreButtonInlinedLetLambda1x1(dialog))
            dialog.show()
        }
    }
}
