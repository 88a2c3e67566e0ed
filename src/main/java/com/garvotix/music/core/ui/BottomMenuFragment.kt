/*
 * Shows one bottom-sheet action menu for six kinds of content: the player's current item, a track,
 * an album, a selection, an artist or a playlist. The kind comes from an enum stored in the
 * fragment arguments. onViewCreated sets the fixed labels, icons and click listeners, colors the
 * sheet, then calls configureVisibility, configureElements, configureAnalyticsEvent and
 * setCoverAndNames in that order. Every click handler logs an analytics event, hands the action to
 * the activity-scoped view model for the current kind, and usually dismisses the sheet. The
 * opening screen must prepare that view model before showing the menu, because titles, covers and
 * actions are all read from it.
 */
package com.garvotix.music.core.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garvotix.music.R
import com.garvotix.music.core.adapter.SelectArtistAdapter
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.DataType
import com.garvotix.music.core.data.TrackHolderParentType
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.Station
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerRepeat
import com.garvotix.music.core.player.PlayerShuffle
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.core.util.ToastUtils
import com.garvotix.music.core.vm.VmActivityMainAlbumMenu
import com.garvotix.music.core.vm.VmActivityMainPeopleMenu
import com.garvotix.music.core.vm.VmActivityMainPlayer
import com.garvotix.music.core.vm.VmActivityMainPlaylistMenu
import com.garvotix.music.core.vm.VmActivityMainSelectionMenu
import com.garvotix.music.core.vm.VmActivityMainTrackMenu
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Extends BottomSheetDialogFragment to get a Material bottom sheet, and implements KoinComponent
 * so the inject() delegates below can resolve dependencies.
 */
class BottomMenuFragment : BottomSheetDialogFragment(), KoinComponent {
    companion object {
        /**
         * The menu kind is the only value that travels in the arguments Bundle, so it survives the
         * system recreating the fragment. Enum constants are Serializable, which lets
         * putSerializable store them; onCreateView reads the value back under the same key.
         */
        fun newInstance(item: Item): BottomMenuFragment {
            val args = Bundle()
            args.putSerializable(KEY_MENU_ITEM, item)
            val bottomMenuFragment = BottomMenuFragment()
            bottomMenuFragment.arguments = args
            return bottomMenuFragment
        }

        /**
         * The key that newInstance writes and onCreateView reads; the two must match, or every
         * menu falls back to TRACK.
         */
        private const val KEY_MENU_ITEM = "KEY_MENU_ITEM"
    }

    /**
     * The menu kind decides which rows are shown, which view model each tap goes to, where the
     * title and cover come from, and how the sheet is colored. Only PLAYER takes its background
     * from the cover image; all the other kinds follow the app theme.
     */
    enum class Item {
        PLAYER,
        TRACK,
        ALBUM,
        SELECTION,
        PEOPLE,
        PLAYLIST
    }

    /**
     * Set in onCreateView before any other method reads it. Every configure and click method
     * branches on this value.
     */
    private lateinit var item: Item

    /**
     * lateinit with no default, so reading it before setTrackParentType has been called throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var trackParentType: TrackHolderParentType

    /**
     * Stays null unless setPeopleMenuType is called before the view is created. While it is null,
     * the PEOPLE menu leaves the go-to-artist row at its layout visibility.
     */
    private var peopleMenuType: VmActivityMainPeopleMenu.PeopleMenuType? = null

    /**
     * sharedViewModel gives these view models the host activity's scope. State that the opening
     * screen put into them, such as the current track, album or playlist, is therefore visible
     * here.
     */
    private val vmPlayer: VmActivityMainPlayer by sharedViewModel()
    private val vmActivityMainTrackMenu: VmActivityMainTrackMenu by sharedViewModel()
    private val vmActivityMainAlbumMenu: VmActivityMainAlbumMenu by sharedViewModel()
    private val vmActivityMainPeopleMenu: VmActivityMainPeopleMenu by sharedViewModel()
    private val vmActivityMainPlaylistMenu: VmActivityMainPlaylistMenu by sharedViewModel()
    private val vmActivityMainSelectionMenu: VmActivityMainSelectionMenu by sharedViewModel()

    /**
     * Each inject() delegate resolves lazily from Koin on first access, not when the fragment is
     * constructed.
     */
    private val prefs: Prefs by inject ()
    private val nav: Navigation by inject ()
    private val themeUtils: ThemeUtils by inject ()
    private val playerController: PlayerController by inject ()

    /**
     * This starting value is replaced in onViewCreated by 300 dp converted to pixels, before any
     * cover load or color lookup uses it. At density 3.0, for example, it becomes 900 px, the
     * square size requested for the cover.
     */
    private var coverSize = 300

    /**
     * Reads the menu kind here so it is set before onViewCreated runs. The nullable cast lets a
     * missing argument or a null Bundle reach the elvis operator, which falls back to TRACK
     * instead of throwing.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        item = arguments?.getSerializable(KEY_MENU_ITEM) as Item? ?: Item.TRACK
        return inflater.inflate(R.layout.dialog_bottom_menu, container, false)
    }

    /**
     * Keeps the default dialog from the superclass and adds only a show listener. The sheet can be
     * expanded only after the dialog is shown, because that is when its layout exists.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener { dialogInterface ->
            val d = dialogInterface as BottomSheetDialog
            // design_bottom_sheet is the container id used by the Material BottomSheetDialog. The
            // null check makes the expand step a no-op if that view is not found.
            val bottomSheet = d.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                // Forces the sheet to the fully expanded state, so the whole menu is visible at
                // once instead of stopping at the peek height.
                BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        return dialog
    }

    /**
     * Fills in labels and icons whose content never changes and attaches every click listener.
     * Rows whose text depends on state (like, download, repeat, remove, lock) get their text
     * later, from setLiked, setDownloadIcon, setRepeatMode, configureVisibility or
     * configureElements.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The like row gets no fixed label or icon here. setLiked writes both once the liked state
        // is known.
        requireView().findViewById<View>(R.id.like_container).setOnClickListener {
            likeClick()
        }
        requireView().findViewById<View>(R.id.add_to_playlist_container)
            .findViewById<TextView>(R.id.text).text = getString(R.string.bottom_menu_addtoplaylist)
        requireView().findViewById<View>(R.id.add_to_playlist_container)
            .findViewById<ImageView>(R.id.icon)
            .setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_add_to_playlist_20dp))
        requireView().findViewById<View>(R.id.add_to_playlist_container).setOnClickListener {
            addToPlaylistClick()
        }

        // Only the icon is set here. The remove row's label differs by kind ("remove from
        // playlist" or "delete playlist"), so configureVisibility sets it.
        requireView().findViewById<View>(R.id.remove_container)
            .findViewById<ImageView>(R.id.icon)
            .setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_delete_20dp))

        requireView().findViewById<View>(R.id.rename_playlist_container)
            .findViewById<TextView>(R.id.text).text = getString(R.string.bottom_menu_rename_playlist)
        requireView().findViewById<View>(R.id.rename_playlist_container)
            .findViewById<ImageView>(R.id.icon)
            .setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_edit_20dp))
        requireView().findViewById<View>(R.id.rename_playlist_container).setOnClickListener {
            // Renaming needs the playlist entity. If getPlaylistInfo() or its playlist is null,
            // the tap does nothing, and the sheet stays open because no dismiss is called.
            vmActivityMainPlaylistMenu.getPlaylistInfo()?.playlist?.let { renamePlaylistDialog(it) }
        }

        requireView().findViewById<View>(R.id.share_container)
            .findViewById<TextView>(R.id.text).text = getString(R.string.bottom_menu_share)
        requireView().findViewById<View>(R.id.share_container)
            .findViewById<ImageView>(R.id.icon)
            .setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_share_20dp))
        requireView().findViewById<View>(R.id.share_container).setOnClickListener {
            shareClick()
        }

        // The download row's label and icon change only through setDownloadIcon. The observers in
        // configureElements call it for the album, playlist and selection kinds.
        requireView().findViewById<View>(R.id.download_container).setOnClickListener {
            downloadClick()
        }

        requireView().findViewById<View>(R.id.go_to_album_container)
            .findViewById<TextView>(R.id.text).text = getString(R.string.bottom_menu_gotoalbum)
        requireView().findViewById<View>(R.id.go_to_album_container)
            .findViewById<ImageView>(R.id.icon)
            .setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_album_20dp))
        requireView().findViewById<View>(R.id.go_to_album_container).setOnClickListener {
            goToAlbumClick()
        }

        requireView().findViewById<View>(R.id.go_to_artist_container)
            .findViewById<TextView>(R.id.text).text = getString(R.string.bottom_menu_gotoartist)
        requireView().findViewById<View>(R.id.go_to_artist_container)
            .findViewById<ImageView>(R.id.icon)
            .setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_artist_20dp))
        requireView().findViewById<View>(R.id.go_to_artist_container).setOnClickListener {
            goToArtistClick()
        }

        // The shuffle row starts with the "on" icon for every kind. For album, playlist and
        // selection, tapping it always starts shuffled playback.
        requireView().findViewById<View>(R.id.shuffle_container)
            .findViewById<TextView>(R.id.text).text = getString(R.string.bottom_menu_shuffle)
            requireView().findViewById<View>(R.id.shuffle_container)
                .findViewById<ImageView>(R.id.icon)
                .setImageDrawable(
                    AppCompatResources.getDrawable(
                        requireContext(),
                        R.drawable.ic_shuffle_on_20dp
                    )
                )
        // Switches to the "off" icon only for the player menu when the current mode is exactly
        // OFF. A null LiveData value keeps the "on" icon.
        if (item == Item.PLAYER && vmPlayer.currentShuffleMode.value == PlayerShuffle.OFF) {
            requireView().findViewById<View>(R.id.shuffle_container)
                .findViewById<ImageView>(R.id.icon)
                .setImageDrawable(
                    AppCompatResources.getDrawable(
                        requireContext(),
                        R.drawable.ic_shuffle_off_20dp
                    )
                )
        }
        // The icon is read from the shuffle mode once, when the view is created. shuffleClick
        // dismisses the sheet, so the icon never needs updating while the sheet is open.
        requireView().findViewById<View>(R.id.shuffle_container).setOnClickListener {
            shuffleClick()
        }

        // The repeat row's label and icon are set by setRepeatMode, which configureElements calls
        // for PLAYER only.
        requireView().findViewById<View>(R.id.repeat_container).setOnClickListener {
            repeatClick()
        }

        requireView().findViewById<View>(R.id.lyrics_container)
            .findViewById<ImageView>(R.id.icon)
            .setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_lyrics_20dp))
        requireView().findViewById<View>(R.id.lyrics_container)
            .findViewById<TextView>(R.id.text).text = getString(R.string.lyrics_of_the_song)
        // Unlike the other rows, the lyrics tap does not dismiss the sheet. Only PLAYER decides
        // the lyrics row's visibility; other kinds keep the layout default.
        requireView().findViewById<View>(R.id.lyrics_container).setOnClickListener {
            vmPlayer.showLyricsClick()
        }

        requireView().findViewById<TextView>(R.id.button_close).setOnClickListener {
            dialog?.dismiss()
        }

        //Color of the background && Text color of the "Close" button...
        coverSize = Dimens.dpToPx(requireContext(), 300)
        // For the player menu, the background comes from the dark dominant color of the current
        // cover, requested at the 300 dp square size. When prefs.isOffline is true, only cached
        // images are used. The callback paints the container and puts a top-to-bottom gradient on
        // transparentView, running from fully transparent (ARGB 0) to that color, so the content
        // fades into the background.
        if (item == Item.PLAYER) {
            ImageManager.getDarkDominantColor(
                currentPlayable = vmPlayer.currentPlayable.value,
                context = requireContext(),
                viewWidth = coverSize,
                viewHeight = coverSize,
                callback = { darkDominantCoverColor ->
                    requireView().findViewById<ConstraintLayout>(R.id.container)
                        ?.setBackgroundColor(darkDominantCoverColor)
                    requireView().findViewById<View>(R.id.transparentView)?.background =
                        GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            intArrayOf(0, darkDominantCoverColor)
                        )
                },
                imageName = vmPlayer.currentPlayable.value?.cover,
                onlyCache = prefs.isOffline
            )
            // When the playable carries no dark dominant color, a fixed dark sheet color is
            // applied to the same two views. The callback above writes those views too, so
            // whichever runs last decides the final color.
            if (vmPlayer.currentPlayable.value?.darkDominantCoverColor == null) {
                val color = ContextCompat.getColor(requireContext(), R.color.dark_bottom_sheet_background)
                requireView().findViewById<ConstraintLayout>(R.id.container).setBackgroundColor(color)
                requireView().findViewById<View>(R.id.transparentView)?.background =
                    GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        intArrayOf(0, color)
                    )
            }
            // The player sheet is always dark, so the close button text is forced to white
            // whatever the app theme is.
            requireView().findViewById<TextView>(R.id.button_close)
                .setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            // Clears the dim flag so the window behind the player sheet is not darkened.
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            // Every other kind uses the theme colors. Icons and labels take the icon_tint
            // attribute, and the gradient fades from transparent into the theme background, so the
            // sheet matches light and dark themes.
            setTintToAllViews(themeUtils.getColor(requireContext(), R.attr.icon_tint))
            requireView().findViewById<View>(R.id.transparentView)?.background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    0,
                    themeUtils.getColor(requireContext(), R.attr.backgroundColor)
                )
            )
        }

        // These run after the fixed setup above, so any per-kind text or click listener they set
        // replaces an earlier one on the same row. The remove row's label and listener are an
        // example.
        configureVisibility()
        configureElements()
        configureAnalyticsEvent()
        setCoverAndNames()
    }

    /**
     * Logs the event, then sends the like action to the view model for the current kind. PLAYLIST
     * has no branch, so a tap there only logs and closes the sheet.
     */
    private fun likeClick() {
        Analytics.Functional.menuItemSelected(Analytics.Functional.MenuItem.Like)
        when (item) {
            Item.PLAYER -> vmPlayer.likeClick()
            Item.TRACK -> onTrackLikeClicked()
            Item.ALBUM -> vmActivityMainAlbumMenu.likeClick()
            Item.PEOPLE -> vmActivityMainPeopleMenu.likeClick()
            Item.SELECTION -> vmActivityMainSelectionMenu.likeClick()
            else -> {}
        }
        dismiss()
    }

    /**
     * A track menu likes its track through the player view model, passing the track held by the
     * track-menu view model. The like can therefore apply to a track that is not the one playing.
     */
    private fun onTrackLikeClicked() {
        vmPlayer.likeClick(vmActivityMainTrackMenu.track)
    }

    /**
     * Only TRACK and PLAYER do anything here. Other kinds only log the event and close the sheet.
     */
    private fun addToPlaylistClick() {
        Analytics.Functional.menuItemSelected(Analytics.Functional.MenuItem.AddToPlaylist)
        when (item) {
            Item.PLAYER -> {
                val playable = vmPlayer.currentPlayable.value
                // A PLAYER playable that is not a Track (a Station, for example) cannot be added,
                // so the sheet just closes.
                if (playable != null && playable is Track) {
                    nav.showAddToPlaylistMenu(playable)
                }
            }
            Item.TRACK -> vmActivityMainTrackMenu.addtoplaylistClick()
            else -> {}
        }
        dismiss()
    }

    /**
     * Each of the six kinds has its own share call on its view model. The sheet always closes
     * afterwards.
     */
    private fun shareClick() {
        Analytics.Functional.menuItemSelected(Analytics.Functional.MenuItem.Share)
        when (item) {
            Item.PLAYER -> vmPlayer.shareClick()
            Item.TRACK -> vmActivityMainTrackMenu.shareClick()
            Item.ALBUM -> vmActivityMainAlbumMenu.shareClick()
            Item.PEOPLE -> vmActivityMainPeopleMenu.shareClick()
            Item.PLAYLIST -> vmActivityMainPlaylistMenu.shareClick()
            Item.SELECTION -> vmActivityMainSelectionMenu.shareClick()
            else -> {}
        }
        dismiss()
    }

    /**
     * PEOPLE has no download branch, so a tap there only logs and closes the sheet.
     * configureVisibility does not show the download row for that kind.
     */
    private fun downloadClick() {
        Analytics.Functional.menuItemSelected(Analytics.Functional.MenuItem.Download)
        when (item) {
            Item.PLAYER -> vmPlayer.removeOrDownloadClick()
            Item.TRACK -> vmActivityMainTrackMenu.downloadClick()
            Item.ALBUM -> vmActivityMainAlbumMenu.downloadMenuClick()
            Item.PLAYLIST -> vmActivityMainPlaylistMenu.downloadMenuClick()
            Item.SELECTION -> vmActivityMainSelectionMenu.downloadClick()
            else -> {}
        }
        dismiss()
    }

    /**
     * For PLAYER, the full player view is collapsed after the navigation call, so the user is not
     * left inside the expanded player.
     */
    private fun goToAlbumClick() {
        Analytics.Functional.menuItemSelected(Analytics.Functional.MenuItem.GoToAlbum)
        when (item) {
            Item.PLAYER -> {
                vmPlayer.gotoalbumClick()
                collapsePlayer()
            }
            Item.TRACK -> vmActivityMainTrackMenu.gotoalbumClick()
            else -> {}
        }
        dismiss()
    }

    /**
     * Taps go to the view model for TRACK, ALBUM and PEOPLE. PLAYER resolves the artist inside
     * this fragment from the current Track's people list.
     */
    private fun goToArtistClick() {
        Analytics.Functional.menuItemSelected(Analytics.Functional.MenuItem.GoToArtist)
        when (item) {
            Item.PLAYER -> {
                val playable = vmPlayer.currentPlayable.value
                if (playable != null && playable is Track) {
                    // With more than one artist there is nothing to navigate to directly. The
                    // sheet swaps its buttons for an artist list and returns early, skipping
                    // dismiss. With two artists, for example, the list appears; with one, the app
                    // navigates straight to peoples[0]; with none, the sheet only closes.
                    if (playable.peoples.size > 1) {
                        val peoples: List<People> = playable.peoples
                        requireView().findViewById<RecyclerView>(R.id.recycler).also {
                            it.layoutManager = LinearLayoutManager(context)
                            it.adapter = SelectArtistAdapter(peoples)
                        }
                        // INVISIBLE instead of GONE keeps the buttons' space in the layout, so the
                        // sheet height does not change when the list replaces them.
                        requireView().findViewById<View>(R.id.layout_buttons).visibility = View.INVISIBLE
                        requireView().findViewById<RecyclerView>(R.id.recycler).visibility = View.VISIBLE
                        // The menu stays open so the user can pick one of the artists
                        return
                    } else if (playable.peoples.isNotEmpty()) {
                        // One artist: opens that artist's screen and collapses the full player,
                        // the same way goToAlbumClick does.
                        nav.showPeople(playable.peoples[0])
                        collapsePlayer()
                    }
                }
            }
            Item.TRACK -> vmActivityMainTrackMenu.gotoartistClick()
            Item.ALBUM -> vmActivityMainAlbumMenu.gotoartistClick()
            Item.PEOPLE -> vmActivityMainPeopleMenu.goToArtist()
            else -> {}
        }
        dismiss()
    }

    /**
     * PLAYER toggles shuffle through its own view model. Album, playlist and selection instead set
     * the global shuffle mode to ON first, then call their view model, so the mode is already ON
     * when that call runs.
     */
    private fun shuffleClick() {
        Analytics.Functional.menuItemSelected(Analytics.Functional.MenuItem.Shuffle)
        when (item) {
            Item.PLAYER -> vmPlayer.shuffleClick()
            Item.ALBUM -> {
                playerController.orderController.setShuffle(PlayerShuffle.ON)
                vmActivityMainAlbumMenu.shuffleClick()
            }
            Item.PLAYLIST -> {
                playerController.orderController.setShuffle(PlayerShuffle.ON)
                vmActivityMainPlaylistMenu.shuffleClick()
            }
            Item.SELECTION -> {
                playerController.orderController.setShuffle(PlayerShuffle.ON)
                vmActivityMainSelectionMenu.shuffleClick()
            }
            else -> {}
        }
        dismiss()
    }

    /**
     * Repeat acts only for PLAYER, which is also the only kind that shows the repeat row. Any
     * other kind only logs the event and closes the sheet.
     */
    private fun repeatClick() {
        Analytics.Functional.menuItemSelected(Analytics.Functional.MenuItem.Repeat)
        when (item) {
            Item.PLAYER -> vmPlayer.repeatClick()
            else -> {}
        }
        dismiss()
    }

    /**
     * Only switches rows on for the current kind, except that the download and lyrics rows can
     * also be set to GONE. A row not mentioned for a kind keeps the visibility from the layout.
     */
    private fun configureVisibility() {
        when (item) {
            Item.PLAYER -> {
                requireView().findViewById<View>(R.id.like_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.add_to_playlist_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.share_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.shuffle_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.repeat_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.go_to_album_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.go_to_artist_container).visibility = View.VISIBLE
                // Sets only the remove row's label for PLAYER. This method does not set its
                // visibility or click listener for that kind.
                requireView().findViewById<View>(R.id.remove_container)
                    .findViewById<TextView>(R.id.text).text =
                    getString(R.string.bottom_menu_remove_from_playlist)
                // The download row follows the LiveData for as long as the view exists. The
                // observer is bound to viewLifecycleOwner, so it stops when the sheet's view is
                // destroyed.
                vmPlayer.canBeDownloadedSeparately
                    .observe(viewLifecycleOwner, Observer { canBeDownloadedSeparately ->
                        requireView().findViewById<View>(R.id.download_container).visibility =
                            if (canBeDownloadedSeparately) View.VISIBLE else View.GONE
                    })
                // The lyrics row is shown only when the current playable is a Track with lyrics. A
                // Station hides it. A null playable skips this block and leaves the layout
                // default.
                vmPlayer.currentPlayable.value?.let {
                    val lyricsContainer = requireView().findViewById<View>(R.id.lyrics_container)
                    if (it is Track && it.hasLyrics) {
                        lyricsContainer.visibility = View.VISIBLE
                    } else {
                        lyricsContainer.visibility = View.GONE
                    }
                }
            }
            Item.TRACK -> {
                requireView().findViewById<View>(R.id.like_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.share_container).visibility = View.VISIBLE
                vmActivityMainTrackMenu.canBeDownloadedSeparately
                    .observe(viewLifecycleOwner, Observer { canBeDownloadedSeparately ->
                        requireView().findViewById<View>(R.id.download_container).visibility =
                            if (canBeDownloadedSeparately) View.VISIBLE else View.GONE
                    })
                requireView().findViewById<View>(R.id.go_to_album_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.go_to_artist_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.add_to_playlist_container).visibility = View.VISIBLE
                // Removing a track from its parent playlist is offered only when the user owns
                // that playlist. The row's label and click listener are set here, replacing the
                // icon-only setup from onViewCreated.
                if (vmActivityMainTrackMenu.isUserOwnerOfParentPlaylist()) {
                    requireView().findViewById<View>(R.id.remove_container).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.remove_container)
                        .findViewById<TextView>(R.id.text).text =
                        getString(R.string.bottom_menu_remove_from_playlist)
                    requireView().findViewById<View>(R.id.remove_container).setOnClickListener {
                        // The confirmation dialog is shown before the sheet closes. It is built on
                        // the activity context, not on this sheet. If parentPlaylist is null, no
                        // dialog is shown and the sheet stays open.
                        vmActivityMainTrackMenu.parentPlaylist?.let {
                            showDeleteFromPlaylistDialog(it, false)
                            dismiss()
                        }
                        // Logged on every tap, whether or not a parent playlist was found.
                        Analytics.Functional.menuItemSelected(Analytics.Functional.MenuItem.Remove)
                    }
                }
            }
            Item.ALBUM -> {
                requireView().findViewById<View>(R.id.like_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.share_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.shuffle_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.go_to_artist_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.download_container).visibility = View.VISIBLE
            }
            // Artists always get the like and share rows. The go-to-artist row needs the menu-type
            // flag below.
            Item.PEOPLE -> {
                requireView().findViewById<View>(R.id.like_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.share_container).visibility = View.VISIBLE
                // The go-to-artist row is shown only when the menu was opened from an artist item;
                // any other type, or null, leaves it at the layout default.
                peopleMenuType?.let {
                    if (it == VmActivityMainPeopleMenu.PeopleMenuType.SHOW_MENU_FROM_PEOPLE_ITEM) {
                        requireView().findViewById<View>(R.id.go_to_artist_container).visibility = View.VISIBLE
                    }
                }
            }
            Item.PLAYLIST -> {
                requireView().findViewById<View>(R.id.share_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.shuffle_container).visibility = View.VISIBLE
                // The download, lock, rename and delete rows appear only when the playlist view
                // model allows editing. Share and shuffle are shown for any playlist.
                if (vmActivityMainPlaylistMenu.canEditPlaylist()) {
                    requireView().findViewById<View>(R.id.download_container).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.lock_unlock_playlist_container).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.rename_playlist_container).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.remove_container).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.remove_container)
                        .findViewById<TextView>(R.id.text)
                        .text = getString(R.string.button_to_delete_playlist)
                    // Here the remove row deletes the whole playlist after confirmation. The
                    // confirmation dialog is shown before the sheet is dismissed.
                    requireView().findViewById<View>(R.id.remove_container)
                        .setOnClickListener {
                            Analytics.Functional.menuItemSelected(Analytics.Functional.MenuItem.RenamePlaylist)
                            showDeletePlaylistDialog()
                            dismiss()
                        }
                }
            }
            Item.SELECTION -> {
                requireView().findViewById<View>(R.id.like_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.share_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.shuffle_container).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.download_container).visibility = View.VISIBLE
            }
            else -> {}
        }
    }

    /**
     * Runs on the main dispatcher, so every branch can touch views directly. PLAYER reads the
     * liked state and the repeat mode once. The other kinds observe LiveData bound to
     * viewLifecycleOwner, so the like and download rows keep updating while the sheet is open.
     */
    private fun configureElements(): Job {
        return CoroutineScope(Dispatchers.Main).launch {
            when (item) {
                Item.PLAYER -> {
                    // A null result leaves the like row without its label and icon, because
                    // setLiked is never called.
                    val liked = vmPlayer.isCurrentTrackLiked()
                    liked?.let { setLiked(it) }
                    vmPlayer.currentRepeatMode.value?.let { playerRepeat ->
                        setRepeatMode(playerRepeat)
                    }
                }
                Item.TRACK -> {
                    vmActivityMainTrackMenu.getLiked()
                        .observe(viewLifecycleOwner, Observer { liked -> setLiked(liked) })
                }
                // Each emission of the loading status updates the download row. When finished is
                // true it shows "remove from device" with a delete icon; when false it shows
                // "download" with a download icon.
                Item.ALBUM -> {
                    vmActivityMainAlbumMenu.getLoadingTracksStatuses()
                        .observe(viewLifecycleOwner, Observer { setDownloadIcon(it.finished) })
                    vmActivityMainAlbumMenu.getLiked().observe(viewLifecycleOwner, Observer {
                        setLiked(it)
                    })
                }
                Item.PEOPLE -> {
                    vmActivityMainPeopleMenu.getLiked()
                        .observe(viewLifecycleOwner, Observer { liked -> setLiked(liked) })
                }
                Item.PLAYLIST -> {
                    vmActivityMainPlaylistMenu.getLoadingTracksStatuses()
                        .observe(viewLifecycleOwner, Observer { setDownloadIcon(it.finished) })
                    // Each emission of the public flag rewrites the lock row's icon, text and
                    // click listener, but only while the playlist is downloaded. If it is not, the
                    // row keeps its layout content and gets no listener from this code.
                    vmActivityMainPlaylistMenu.getIsPublic().observe(viewLifecycleOwner, Observer { isPublic ->
                        if (vmActivityMainPlaylistMenu.isDownloaded()) {
                            requireView().findViewById<View>(R.id.lock_unlock_playlist_container)
                                .findViewById<ImageView>(R.id.icon)
                                .setImageDrawable(
                                    AppCompatResources.getDrawable(
                                        requireContext(),
                                        if (isPublic) R.drawable.ic_lock_white_20dp else R.drawable.ic_lock_open_white_20dp
                                    )
                                )
                            requireView().findViewById<View>(R.id.lock_unlock_playlist_container)
                                .findViewById<TextView>(R.id.text).text =
                                getString(if (isPublic) R.string.bottom_menu_lock_playlist else R.string.bottom_menu_unlock_playlist)
                            // A new listener replaces the old one on every emission, so a tap
                            // always uses the latest isPublic value.
                            requireView().findViewById<View>(R.id.lock_unlock_playlist_container).setOnClickListener {
                                vmActivityMainPlaylistMenu.getPlaylistInfo()
                                    ?.playlist?.let {
                                        val playlist = it
                                        // Writes the observed flag onto the playlist entity.
                                        // showLockUnlockPlaylistDialog branches on
                                        // playlist.isPublic, so the dialog must offer the same
                                        // action as the row's label.
                                        playlist.isPublic = isPublic
                                        showLockUnlockPlaylistDialog(playlist)
                                        dismiss()
                                    }
                            }
                        }
                    })
                }
                Item.SELECTION -> {
                    vmActivityMainSelectionMenu.getLoadingTracksStatuses()
                        .observe(viewLifecycleOwner, Observer { setDownloadIcon(it.finished) })
                    vmActivityMainSelectionMenu.getLiked().observe(viewLifecycleOwner, Observer {
                        setLiked(it)
                    })
                }
            }
        }
    }

    /**
     * Reports which kind of menu was opened. PEOPLE is reported as ARTIST; the other kinds map to
     * the data type with the same name.
     */
    private fun configureAnalyticsEvent() {
        when (item) {
            Item.PLAYER -> Analytics.Functional.menuOpened(DataType.PLAYER)
            Item.TRACK -> Analytics.Functional.menuOpened(DataType.TRACK)
            Item.ALBUM -> Analytics.Functional.menuOpened(DataType.ALBUM)
            Item.PEOPLE -> Analytics.Functional.menuOpened(DataType.ARTIST)
            Item.PLAYLIST -> Analytics.Functional.menuOpened(DataType.PLAYLIST)
            Item.SELECTION -> Analytics.Functional.menuOpened(DataType.SELECTION)
            else -> {}
        }
    }

    /**
     * Theme selection: a prefs.theme of exactly "light" gives the light style and light window
     * background. Any other value, including null, gives the dark ones.
     */
    private fun showDeletePlaylistDialog() {
        val builder =
            if (prefs.theme == "light") AlertDialog.Builder(
                ContextThemeWrapper(
                    requireContext(),
                    R.style.AppTheme_Light
                )
            ) else AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AppTheme_Dark))
        // The title is the delete-button text with a question mark appended; the message is the
        // playlist title.
        builder.setTitle(getString(R.string.button_to_delete_playlist) + "?")
        builder.setCancelable(true)
        builder.setMessage(vmActivityMainPlaylistMenu.getPlaylistTitle())
        builder.setNegativeButton(R.string.button_to_cancel, null)
        // Only the positive button deletes. Cancel has a null listener, which just closes the
        // dialog, as does tapping outside because the dialog is cancelable.
        builder.setPositiveButton(R.string.button_to_delete,
            DialogInterface.OnClickListener { dialog, which -> vmActivityMainPlaylistMenu.deletePlaylist() })
        val dialog = builder.create()
        // The window background is set after create(), because the dialog's window exists only
        // once create() has run.
        if (prefs.theme == "light") dialog.window?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    requireContext(), R.color.light_dialog_background
                )
            )
        ) else dialog.window?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    requireContext(), R.color.dark_dialog_background
                )
            )
        )
        dialog.show()
    }

    /**
     * fromPlayerLarge selects both the source of the message and which view model removes the
     * track: the player view model when true, the track-menu view model when false.
     */
    private fun showDeleteFromPlaylistDialog(playlist: Playlist, fromPlayerLarge: Boolean) {
        val builder =
            if (prefs.theme == "light") AlertDialog.Builder(
                ContextThemeWrapper(
                    requireContext(),
                    R.style.AppTheme_Light
                )
            ) else AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AppTheme_Dark))
        builder.setTitle(R.string.delete_from_playlist_title)
        builder.setCancelable(true)

        // Starts empty, so a playable that is neither a Track nor a Station, or a null playable,
        // produces an empty message.
        var s: String? = ""
        if (fromPlayerLarge) {
            vmPlayer.currentPlayable.value?.let { iPlayable ->
                if (iPlayable is Track) {
                    // A track's message is "<artists string> - <track name>".
                    s = iPlayable.getPeoplesAsString() + " - " + iPlayable.name
                }
                if (iPlayable is Station) {
                    // A station's message is its title, or the literal "Radio" when the title is
                    // null.
                    s = iPlayable.title
                    if (s == null) s = "Radio"
                }
            }
        } else {
            // The track-menu path always builds the artists-and-name message from the track held
            // by that view model.
            vmActivityMainTrackMenu.track.let { s = it.getPeoplesAsString() + " - " + it.name }
        }
        builder.setMessage(s)
        builder.setNegativeButton(R.string.button_to_cancel, null)
        // The removal runs only on confirmation, and the playlist passed in goes to whichever view
        // model fromPlayerLarge selected.
        builder.setPositiveButton(R.string.button_to_delete,
            DialogInterface.OnClickListener { dialog, which ->
                if (fromPlayerLarge) vmPlayer.removeFromPlaylistClick(playlist) else vmActivityMainTrackMenu.removeFromPlaylistClick(
                    playlist
                )
            })
        val dialog = builder.create()
        if (prefs.theme == "light") dialog.window?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    requireContext(), R.color.light_dialog_background
                )
            )
        ) else dialog.window?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    requireContext(), R.color.dark_dialog_background
                )
            )
        )
        dialog.show()
    }

    /**
     * Shows a one-line text field filled with the current title. Save passes whatever was typed,
     * including an empty string, to the playlist view model; Cancel changes nothing.
     */
    private fun renamePlaylistDialog(playlist: Playlist) {
        val builder =
            if (prefs.theme == "light") AlertDialog.Builder(
                ContextThemeWrapper(
                    requireContext(),
                    R.style.AppTheme_Light
                )
            ) else AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AppTheme_Dark))
        builder.setTitle(R.string.bottom_menu_rename_playlist)
        // builder.context carries the chosen light or dark theme, so the field is styled to match
        // the dialog.
        val input = EditText(builder.context)
        input.setText(playlist.title)
        input.setSingleLine(true)
        // Input is capped at 64 characters. Longer typed or pasted text is cut to the first 64.
        val filterTitleSize: InputFilter = InputFilter.LengthFilter(64)
        input.filters = arrayOf(filterTitleSize)

        // The field is wrapped in a FrameLayout because margins only apply through a parent's
        // LayoutParams. Set directly as the dialog view, the field would touch the dialog edges.
        val container = FrameLayout(requireContext())
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The same horizontal-margin dimension pads all four sides of the field.
        val padding = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        params.setMargins(padding, padding, padding, padding)
        input.layoutParams = params
        container.addView(input)
        builder.setView(container)
        builder.setNegativeButton(R.string.button_to_cancel, null)
        builder.setPositiveButton(R.string.button_to_save,
            DialogInterface.OnClickListener { dialog, which ->
                vmActivityMainPlaylistMenu.renamePlaylist(
                    input.text.toString()
                )
            })
        val dialog = builder.create()
        if (prefs.theme == "light") dialog.window?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    requireContext(), R.color.light_dialog_background
                )
            )
        ) else dialog.window?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    requireContext(), R.color.dark_dialog_background
                )
            )
        )
        dialog.show()
        // Asks the input method to show the keyboard for the field, so the user can start typing
        // without tapping it.
        val showKeyboardTask = object : Runnable {
            override fun run() {
                val imm =
                    input.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
            }
        }
        // Posted 300 ms after show() on the main looper, so the request runs only once the field
        // is in a shown window.
        Handler(Looper.getMainLooper()).postDelayed(showKeyboardTask, 300L)
    }

    /**
     * A custom two-button dialog whose text and buttons swap roles depending on playlist.isPublic.
     * A public playlist is offered locking; a private one is offered unlocking.
     */
    private fun showLockUnlockPlaylistDialog(playlist: Playlist) {
        val builder = AlertDialog.Builder(ContextThemeWrapper(activity, R.style.BottomSheetDialog))
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_lock_playlist, null)
        builder.setView(dialogView)
        val dialog = builder.create()
        // A transparent window background lets the inflated layout's own background and shape show
        // through.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Locking: the big button only closes the dialog. The small button makes the playlist
        // private, shows a toast and closes both this dialog and the sheet.
        if (playlist.isPublic) {
            dialogView.findViewById<TextView>(R.id.title).text = getString(R.string.dialog_playlist_lock_title)
            dialogView.findViewById<TextView>(R.id.text).text = getString(R.string.dialog_playlist_lock_text)
            dialogView.findViewById<Button>(R.id.button_first_big).text = getString(R.string.not_now)
            dialogView.findViewById<Button>(R.id.button_first_big).setOnClickListener { dialog.dismiss() }

            dialogView.findViewById<TextView>(R.id.button_second_small).text = getString(R.string.profile_subscription_yes_i_want)
            dialogView.findViewById<TextView>(R.id.button_second_small).setOnClickListener {
                vmActivityMainPlaylistMenu.setPlaylistPrivate()
                // The toast is skipped when the fragment has no context, for example after
                // detaching. The view model call and both dismissals still run.
                val context = context
                if (context != null) ToastUtils.showToastBasedOnTheme(
                    context,
                    arrayListOf(getString(R.string.playlist_is_locked)),
                    Toast.LENGTH_SHORT
                )
                dialog.dismiss()
                dismiss()
            }
        } else {
            // Unlocking reverses the button roles: the big button confirms and the small one
            // declines.
            dialogView.findViewById<TextView>(R.id.title).text = getString(R.string.dialog_playlist_unlock_title)
            dialogView.findViewById<TextView>(R.id.text).text = getString(R.string.dialog_playlist_unlock_text)
            dialogView.findViewById<Button>(R.id.button_first_big).text = getString(R.string.profile_subscription_yes_i_want)
            dialogView.findViewById<Button>(R.id.button_first_big).setOnClickListener {
                vmActivityMainPlaylistMenu.setPlaylistPublic()
                val context = context
                if (context != null) {
                    ToastUtils.showToastBasedOnTheme(
                        context,
                        arrayListOf(getString(R.string.playlist_is_unlocked)),
                        Toast.LENGTH_SHORT
                    )
                    // After unlocking, the playlist link is also copied to the clipboard. Both the
                    // toast and the copy need a non-null context; when it is null, both are
                    // skipped.
                    vmActivityMainPlaylistMenu.copyPlaylistLinkToClipboard(context)
                }
                dialog.dismiss()
                dismiss()
            }
            dialogView.findViewById<TextView>(R.id.button_second_small).text = getString(R.string.not_now)
            dialogView.findViewById<TextView>(R.id.button_second_small).setOnClickListener { dialog.dismiss() }
        }
        dialog.show()
    }

    /**
     * Applies one color to every row icon and label, plus the header title and subtitle. The like
     * icon is handled separately by setLiked, which adds a color filter on its own only for the
     * unliked state.
     */
    private fun setTintToAllViews(tintColor: Int) {
        //Icons:
        requireView().findViewById<View>(R.id.add_to_playlist_container)
            .findViewById<ImageView>(R.id.icon).imageTintList =
            ColorStateList.valueOf(tintColor)
        requireView().findViewById<View>(R.id.share_container).findViewById<ImageView>(R.id.icon).imageTintList =
            ColorStateList.valueOf(tintColor)
        requireView().findViewById<View>(R.id.lock_unlock_playlist_container)
            .findViewById<ImageView>(R.id.icon).imageTintList =
            ColorStateList.valueOf(tintColor)
        requireView().findViewById<View>(R.id.remove_container).findViewById<ImageView>(R.id.icon).imageTintList =
            ColorStateList.valueOf(tintColor)
        requireView().findViewById<View>(R.id.rename_playlist_container)
            .findViewById<ImageView>(R.id.icon).imageTintList =
            ColorStateList.valueOf(tintColor)
        requireView().findViewById<View>(R.id.download_container).findViewById<ImageView>(R.id.icon).imageTintList =
            ColorStateList.valueOf(tintColor)
        requireView().findViewById<View>(R.id.go_to_album_container)
            .findViewById<ImageView>(R.id.icon).imageTintList =
            ColorStateList.valueOf(tintColor)
        requireView().findViewById<View>(R.id.go_to_artist_container)
            .findViewById<ImageView>(R.id.icon).imageTintList =
            ColorStateList.valueOf(tintColor)
        requireView().findViewById<View>(R.id.shuffle_container).findViewById<ImageView>(R.id.icon).imageTintList =
            ColorStateList.valueOf(tintColor)
        requireView().findViewById<View>(R.id.repeat_container).findViewById<ImageView>(R.id.icon).imageTintList =
            ColorStateList.valueOf(tintColor)
        requireView().findViewById<View>(R.id.lyrics_container).findViewById<ImageView>(R.id.icon).imageTintList =
            ColorStateList.valueOf(tintColor)

        //Labels and other text:
        requireView().findViewById<View>(R.id.like_container).findViewById<TextView>(R.id.text)
            .setTextColor(tintColor)
        requireView().findViewById<View>(R.id.add_to_playlist_container)
            .findViewById<TextView>(R.id.text).setTextColor(tintColor)
        requireView().findViewById<View>(R.id.share_container).findViewById<TextView>(R.id.text)
            .setTextColor(tintColor)
        requireView().findViewById<View>(R.id.lock_unlock_playlist_container)
            .findViewById<TextView>(R.id.text).setTextColor(tintColor)
        requireView().findViewById<View>(R.id.remove_container).findViewById<TextView>(R.id.text)
            .setTextColor(tintColor)
        requireView().findViewById<View>(R.id.rename_playlist_container)
            .findViewById<TextView>(R.id.text).setTextColor(tintColor)
        requireView().findViewById<View>(R.id.download_container).findViewById<TextView>(R.id.text)
            .setTextColor(tintColor)
        requireView().findViewById<View>(R.id.go_to_album_container)
            .findViewById<TextView>(R.id.text).setTextColor(tintColor)
        requireView().findViewById<View>(R.id.go_to_artist_container)
            .findViewById<TextView>(R.id.text).setTextColor(tintColor)
        requireView().findViewById<View>(R.id.shuffle_container).findViewById<TextView>(R.id.text)
            .setTextColor(tintColor)
        requireView().findViewById<View>(R.id.repeat_container).findViewById<TextView>(R.id.text)
            .setTextColor(tintColor)
        requireView().findViewById<View>(R.id.lyrics_container).findViewById<TextView>(R.id.text)
            .setTextColor(tintColor)
        requireView().findViewById<TextView>(R.id.title).setTextColor(tintColor)
        requireView().findViewById<TextView>(R.id.subtitle).setTextColor(tintColor)
    }

    // Aux functions:
    private fun setLiked(liked: Boolean) {
        // Sets the like row's label and icon, doing nothing when the fragment has no context. The
        // nullable calls also tolerate a missing row or icon.
        context?.let { context ->
            val likeContainer = requireView().findViewById<View>(R.id.like_container)
            val likeIcon = likeContainer?.findViewById<ImageView>(R.id.icon)
            val likeText =
                requireView().findViewById<View>(R.id.like_container)?.findViewById<TextView>(R.id.text)
            likeText?.text = getString(R.string.bottom_menu_like)
            if (liked) {
                likeIcon?.setImageDrawable(
                    AppCompatResources.getDrawable(
                        context,
                        R.drawable.ic_like_full_20dp
                    )
                )
                // A liked icon has its tint list cleared, so the filled drawable shows its own
                // colors instead of the theme tint.
                likeIcon?.imageTintList = null
            } else {
                likeIcon?.setImageDrawable(
                    AppCompatResources.getDrawable(
                        context,
                        R.drawable.ic_like_empty_white_20dp
                    )
                )
                // An unliked icon gets the theme tint on every menu except the player. The player
                // sheet is always dark, so the white outline is left untinted there.
                if (item != Item.PLAYER) {
                    val tintColor = themeUtils.getColor(context, R.attr.icon_tint)
                    likeIcon?.setColorFilter(tintColor)
                }
            }
        }
    }

    /**
     * Maps the repeat mode to its icon and sets the fixed "repeat" label. The when covers NONE,
     * ALL and ONE with no else, so a new enum value would have to be added here before this
     * compiles.
     */
    private fun setRepeatMode(playerRepeat: PlayerRepeat) {
        context?.let { context ->
            val repeatContainer = requireView().findViewById<View>(R.id.repeat_container)
            repeatContainer?.findViewById<TextView>(R.id.text)?.text =
                getString(R.string.bottom_menu_repeat)
            val iconId: Int = when (playerRepeat) {
                PlayerRepeat.NONE -> R.drawable.ic_repeat_none_20dp
                PlayerRepeat.ALL -> R.drawable.ic_repeat_all_20dp
                PlayerRepeat.ONE -> R.drawable.ic_repeat_one_20dp
            }
            requireView().findViewById<View>(R.id.repeat_container)?.findViewById<ImageView>(R.id.icon)
                ?.setImageDrawable(AppCompatResources.getDrawable(context, iconId))
        }
    }

    /**
     * Sets the download row's label and icon from whether the content is already on the device.
     * configureElements calls it for album, playlist and selection through their loading-status
     * observers.
     */
    private fun setDownloadIcon(loaded: Boolean) {
        context?.let { context ->
            val text: String = when (item) {
                Item.PLAYER, Item.TRACK -> {
                    // Single items use "delete track" when loaded, and collections use "remove
                    // from device"; both use "download" when not loaded.
                    if (loaded) context.getString(R.string.delete_track) else context.getString(R.string.bottom_menu_download)
                }
                Item.ALBUM, Item.PLAYLIST, Item.SELECTION -> {
                    if (loaded) context.getString(R.string.remove_from_device) else context.getString(R.string.bottom_menu_download)
                }
                else -> TODO()
            }
            requireView().findViewById<View>(R.id.download_container)?.findViewById<TextView>(R.id.text)?.text = text
            // The icon follows the same flag: a delete icon when loaded, a download icon when not.
            if (loaded) {
                requireView().findViewById<View>(R.id.download_container)
                    ?.findViewById<ImageView>(R.id.icon)
                    ?.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_delete_20dp))
            } else {
                requireView().findViewById<View>(R.id.download_container)
                    ?.findViewById<ImageView>(R.id.icon)
                    ?.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_download_20dp))
            }
        }
    }

    /**
     * Fills the header with a title, a subtitle and a cover taken from the view model for the
     * current kind, at the coverSize computed in onViewCreated. Null data leaves the text empty
     * and lets the image helper fall back to the stub track cover.
     */
    private fun setCoverAndNames() {
        context?.let { context ->
            when (item) {
                Item.PLAYER -> {
                    requireView().findViewById<TextView>(R.id.title).text =
                        vmPlayer.currentPlayable.value?.getNotificationTitle(context)
                    requireView().findViewById<TextView>(R.id.subtitle).text =
                        vmPlayer.currentPlayable.value?.getNotificationText(context)
                    // PLAYER and TRACK use the playable's notification title and text helpers, so
                    // the header matches the media notification for that item.
                    ImageManager.setImage(
                        imageName = vmPlayer.currentPlayable.value?.cover,
                        view = requireView().findViewById(R.id.cover),
                        viewWidth = coverSize,
                        viewHeight = coverSize,
                        resize = ResizeType.resize,
                        stub = R.drawable.stub_track_cover
                    )
                }
                Item.TRACK -> {
                    requireView().findViewById<TextView>(R.id.title).text =
                        vmActivityMainTrackMenu.initializedTrack?.getNotificationTitle(context)
                    requireView().findViewById<TextView>(R.id.subtitle).text =
                        vmActivityMainTrackMenu.initializedTrack?.getNotificationText(context)
                    ImageManager.setImage(
                        imageName = vmActivityMainTrackMenu.initializedTrack?.cover,
                        view = requireView().findViewById(R.id.cover),
                        viewWidth = coverSize,
                        viewHeight = coverSize,
                        resize = ResizeType.resize ,
                        stub = R.drawable.stub_track_cover
                    )
                }
                Item.ALBUM -> {
                    requireView().findViewById<TextView>(R.id.title).text = vmActivityMainAlbumMenu.album.value?.name
                    requireView().findViewById<TextView>(R.id.subtitle).text = vmActivityMainAlbumMenu.album.value?.peoplesAsString
                    ImageManager.setImage(
                        imageName = vmActivityMainAlbumMenu.album.value?.cover,
                        view = requireView().findViewById(R.id.cover),
                        viewWidth = coverSize,
                        viewHeight = coverSize,
                        resize = ResizeType.resize ,
                        stub = R.drawable.stub_track_cover
                    )
                }
                Item.SELECTION -> {
                    requireView().findViewById<TextView>(R.id.title).text = vmActivityMainSelectionMenu.selection.value?.title
                    requireView().findViewById<TextView>(R.id.subtitle).text = vmActivityMainSelectionMenu.selection.value?.countAndDuration
                    // Selection covers are loaded with onlyCache set to true, whatever the offline
                    // preference is.
                    ImageManager.setImage(
                        imageName = vmActivityMainSelectionMenu.selection.value?.cover,
                        view = requireView().findViewById(R.id.cover),
                        viewWidth = coverSize,
                        viewHeight = coverSize,
                        resize = ResizeType.resize,
                        stub = R.drawable.stub_track_cover,
                        onlyCache = true
                    )
                }
                Item.PEOPLE -> {
                    requireView().findViewById<TextView>(R.id.title).text = vmActivityMainPeopleMenu.people.value?.name
                    // Artists have no subtitle, so the view is removed with GONE, and their cover
                    // is drawn as a circle.
                    requireView().findViewById<TextView>(R.id.subtitle).visibility = View.GONE
                    ImageManager.setImage(
                        imageName = vmActivityMainPeopleMenu.people.value?.cover,
                        view = requireView().findViewById(R.id.cover),
                        viewWidth = coverSize,
                        viewHeight = coverSize,
                        resize = ResizeType.resize,
                        stub = R.drawable.stub_track_cover,
                        circle = true
                    )
                }
                Item.PLAYLIST -> {
                    requireView().findViewById<TextView>(R.id.title).text = vmActivityMainPlaylistMenu.getPlaylistTitle()
                    requireView().findViewById<TextView>(R.id.subtitle).text = vmActivityMainPlaylistMenu.getDurationAndCount(context)
                    // A playlist has no single cover. A mosaic is built from its tracks' covers
                    // into a separate frame; tracks with a null cover are skipped.
                    val multiImageView =
                        MultiImageView(context, requireView().findViewById(R.id.cover_for_playlist), coverSize, coverSize)
                    // Sources are added in track order, and draw() is called once after all of
                    // them are added.
                    vmActivityMainPlaylistMenu.getPlaylistInfo()?.tracks?.forEach { track ->
                        track.cover?.let { multiImageView.addSource(it) }
                    }
                    multiImageView.draw()
                    // The mosaic frame is shown and the single cover view is hidden with
                    // INVISIBLE, which keeps its space so the header layout does not shift.
                    requireView().findViewById<FrameLayout>(R.id.cover_for_playlist).visibility = View.VISIBLE
                    requireView().findViewById<SimpleDraweeView>(R.id.cover).visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * Collapses the full player view in the host activity. It does nothing if the fragment is
     * detached (activity is null) or the player view is not found.
     */
    private fun collapsePlayer() {
        val vpn =
            activity?.findViewById<ViewPlayerNew>(tj.megamusic.R.id.player_view)
        vpn?.collapse()
    }

    /**
     * Kept only in a field, unlike the menu kind, which travels in the arguments.
     */
    fun setTrackParentType(trackParentType: TrackHolderParentType) {
        this.trackParentType = trackParentType
    }

    /**
     * Must be called before the view is created, because configureVisibility reads peopleMenuType
     * only once, in onViewCreated.
     */
    fun setPeopleMenuType(peopleMenuType: VmActivityMainPeopleMenu.PeopleMenuType) {
        this.peopleMenuType = peopleMenuType
    }

    /**
     * BottomSheetDialogFragment uses this style when it builds the dialog in onCreateDialog, so it
     * applies to every menu kind.
     */
    override fun getTheme(): Int {
        return R.style.BottomSheetDialog
    }
}
