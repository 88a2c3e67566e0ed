/*
 * Builds the artist screen from VmFragmentPeople. onViewCreated wires three recyclers and observes
 * the VM's LiveData, then calls loadData with the artist id from the arguments; albums and
 * selections are each held as a single wrapper item. Connection changes from VmNoInternet reload
 * the data when the previous load ended in ERROR. setupLikeButton launches
 * FragmentPeopleSetupLikeButtonClosure on the main thread, configureLike sets the heart icon, and
 * setupReadMoreButton shows the bio. The id is read only from the arguments bundle, which
 * newInstance fills.
 */
package com.garvotix.music.people.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvotix.music.R
import com.garvotix.music.core.adapter.MultiAdapter
import com.garvotix.music.core.adapter.TrackLargeAdapter
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.Category
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.holder.BaseTrackHolder
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.ui.ViewLoadError
import com.garvotix.music.core.ui.ViewPlayerNew
import com.garvotix.music.core.util.ImageManager
import com.garvotix.music.core.util.InternetModeUtils
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.NetworkUtils
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.core.vm.VmActivityMainPlayer
import com.garvotix.music.core.vm.VmNoInternet
import com.garvotix.music.people.adapter.PeopleAlbumsAdapter
import com.garvotix.music.people.adapter.PeopleSelectionsAdapter
import com.garvotix.music.people.vm.VmFragmentPeople
import com.facebook.drawee.view.SimpleDraweeView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.android.viewmodel.ext.android.viewModelByClass
import org.koin.core.parameter.emptyParameterDefinition

/**
 * The artist card: photo, name, genres, bio with read-more, popular tracks (the first three, "all tracks"
 * opens the artist's tracks screen), albums, selections ("all selections"), like, share and menu.
 */
class FragmentPeople : Fragment() {

    /**
     * Unlike vmPlayer and vmNoInternet, no owner closure is passed here.
     */
    internal val vm: VmFragmentPeople by viewModelByClass(
        VmFragmentPeople::class,
        null,
        null,
        null,
        emptyParameterDefinition()
    )

    private val vmPlayer: VmActivityMainPlayer by viewModelByClass(
        VmActivityMainPlayer::class,
        null,
        null,
        FragmentPeopleSpecialInlinedSharedViewModelClosure(this),
        emptyParameterDefinition()
    )

    private val vmNoInternet: VmNoInternet by viewModelByClass(
        VmNoInternet::class,
        null,
        null,
        FragmentPeopleSpecialInlinedSharedViewModelClosure2(this),
        emptyParameterDefinition()
    )

    private val bm by lazy {
        FragmentPeopleSpecialInlinedInjectClosure(this, "", null, emptyParameterDefinition()).invoke() as LocalBroadcastManager
    }

    /**
     * Declared internal rather than private, so other classes of the module can read it; the same
     * holds for vm, navigation, screenWidth and configureLike.
     */
    internal val themeUtils by lazy {
        FragmentPeopleSpecialInlinedInjectClosure2(this, "", null, emptyParameterDefinition()).invoke() as ThemeUtils
    }

    internal val navigation by lazy {
        FragmentPeopleSpecialInlinedInjectClosure3(this, "", null, emptyParameterDefinition()).invoke() as Navigation
    }

    private val networkUtils by lazy {
        FragmentPeopleSpecialInlinedInjectClosure4(this, "", null, emptyParameterDefinition()).invoke() as NetworkUtils
    }

    private val internetModeUtils by lazy {
        FragmentPeopleSpecialInlinedInjectClosure5(this, "", null, emptyParameterDefinition()).invoke() as InternetModeUtils
    }

    private val prefs by lazy {
        FragmentPeopleSpecialInlinedInjectClosure6(this, "", null, emptyParameterDefinition()).invoke() as Prefs
    }

    private val playerController by lazy {
        FragmentPeopleSpecialInlinedInjectClosure7(this, "", null, emptyParameterDefinition()).invoke() as PlayerController
    }

    /**
     * Set in onViewCreated to the display width in pixels and used as both width and height of the
     * requested cover image, which makes the request square.
     */
    internal var screenWidth = 0

    /**
     * A null track from the holder is ignored, and a real one goes to vm.play.
     */
    private val tracksAdapter = TrackLargeAdapter(object : BaseTrackHolder.Callback {
        override fun playTrack(track: Track?) {
            track?.let { vm.play(it) }
        }
    })

    private val albumsAdapter = MultiAdapter(1)

    private val selectionsAdapter = MultiAdapter(1)

    companion object {
        private const val KEY_PEOPLE_ID = "KEY_PEOPLE_ID"

        // KEY_PEOPLE_ID is the only argument. onViewCreated reads it with getInt, so an id of 0 is
        // treated as absent.
        fun newInstance(peopleId: Int): FragmentPeople {
            val args = Bundle()
            args.putInt(KEY_PEOPLE_ID, peopleId)
            val fragment = FragmentPeople()
            fragment.arguments = args
            return fragment
        }

        fun newInstance(people: People): FragmentPeople = newInstance(people.id)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_people, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.screen_people)
        toolbar.inflateMenu(R.menu.menu_item_settings)
        // Returning false reports the menu click as not consumed.
        toolbar.setOnMenuItemClickListener {
            navigation.showSettings()
            false
        }
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        screenWidth = resources.displayMetrics.widthPixels

        // The content starts GONE, and nothing in this method shows it again.
        requireView().findViewById<NestedScrollView>(R.id.main).visibility = View.GONE

        val tracksRecycler = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        tracksRecycler.isNestedScrollingEnabled = false
        tracksRecycler.layoutManager = LinearLayoutManager(activity)
        tracksRecycler.adapter = tracksAdapter

        // PeopleAlbumsAdapter is added once here; the album observer then sets a one-element items
        // list that wraps all albums.
        albumsAdapter.addAdapter(PeopleAlbumsAdapter())
        val albumsRecycler = requireView().findViewById<RecyclerView>(R.id.albums)
        albumsRecycler.isNestedScrollingEnabled = false
        albumsRecycler.layoutManager = LinearLayoutManager(activity)
        albumsRecycler.adapter = albumsAdapter

        vm.people.observe(viewLifecycleOwner, Observer<People> { person ->
            person ?: return@Observer
            // onlyCache follows prefs.isOffline(), so in offline mode the cover is taken only from
            // the image cache.
            ImageManager.setImage(
                person.cover,
                requireView().findViewById<SimpleDraweeView>(R.id.image),
                screenWidth,
                screenWidth,
                ResizeType.resize,
                R.drawable.stub_album_cover,
                onlyCache = prefs.isOffline()
            )
            requireView().findViewById<TextView>(R.id.title).text = person.name
            // The bio and the like button are refreshed for each new People value; a null value
            // changes nothing.
            setupReadMoreButton(person)
            setupLikeButton()
        })

        // Genres are joined with commas by the transform in
        // FragmentPeopleOnViewCreatedClosure6x1x1, and a null list clears the text.
        vm.genres.observe(viewLifecycleOwner, Observer<List<Category>> { genres ->
            requireView().findViewById<TextView>(R.id.genres).text =
                genres?.joinToString(", ", transform = FragmentPeopleOnViewCreatedClosure6x1x1) ?: ""
        })

        // The short list feeds the adapter here, while the full list goes to
        // FragmentPeopleOnViewCreatedClosure14.
        vm.tracksShort.observe(viewLifecycleOwner, Observer<List<Track>> { tracksAdapter.setItems(it) })
        vm.tracksFull.observe(viewLifecycleOwner, FragmentPeopleOnViewCreatedClosure14(this))

        // Three albums give one AlbumsList of three and a visible header. A null list or no albums
        // give an AlbumsList with an empty list and a hidden header.
        vm.albums.observe(viewLifecycleOwner, Observer<List<Album>> { albums ->
            albumsAdapter.items = listOf(PeopleAlbumsAdapter.AlbumsList(albums ?: emptyList()))
            requireView().findViewById<View>(R.id.header_albums).visibility =
                if (albums.isNullOrEmpty()) View.GONE else View.VISIBLE
        })

        selectionsAdapter.addAdapter(PeopleSelectionsAdapter())
        val selectionsRecycler = requireView().findViewById<RecyclerView>(R.id.selections)
        selectionsRecycler.isNestedScrollingEnabled = false
        selectionsRecycler.layoutManager = LinearLayoutManager(activity)
        selectionsRecycler.adapter = selectionsAdapter
        // Selections follow the same one-wrapper pattern as albums, but no header is toggled here.
        vm.selectionsShort.observe(viewLifecycleOwner, Observer<List<Selection>> { selections ->
            selectionsAdapter.items = listOf(PeopleSelectionsAdapter.SelectionsList(selections ?: emptyList()))
        })
        vm.selectionsFull.observe(viewLifecycleOwner, FragmentPeopleOnViewCreatedClosure15(this))

        vm.state.observe(viewLifecycleOwner, FragmentPeopleOnViewCreatedClosure10(this))

        // Any non-null value redraws the like icon; the value itself is not used.
        vm.updateLike.observe(viewLifecycleOwner, Observer<Boolean> { if (it != null) setupLikeButton() })

        // getInt returns 0 when the key is missing, so a fragment made without newInstance loads
        // nothing and gets no retry listener.
        arguments?.getInt(KEY_PEOPLE_ID)?.let { id ->
            if (id != 0) {
                vm.loadData(id)
                requireView().findViewById<ViewLoadError>(R.id.no_internet)
                    .setRetryClickListener(FragmentPeopleOnViewCreatedInlinedLetLambda1(id, this))
            }
        }

        requireView().findViewById<Button>(R.id.play_button).setOnClickListener { vm.playAll() }
        requireView().findViewById<ImageView>(R.id.btn_share).setOnClickListener { vm.shareClick() }
        requireView().findViewById<ImageView>(R.id.btn_menu).setOnClickListener {
            // Does nothing until a People value has loaded.
            vm.people.value?.let { navigation.showPeopleMenu(it, true) }
        }

        vmNoInternet.internetMode.observe(viewLifecycleOwner, Observer<VmNoInternet.ConnectionMode> { mode ->
            requireView().findViewById<ViewLoadError>(R.id.no_internet).refresh(mode)
            // Data is reloaded only on a switch to CONNECTED while the last load ended in ERROR:
            // the error view is hidden and the id from the arguments is requested again.
            if (mode == VmNoInternet.ConnectionMode.CONNECTED && vm.state.value == VmFragmentPeople.State.ERROR) {
                requireView().findViewById<ViewLoadError>(R.id.no_internet).hide()
                arguments?.getInt(KEY_PEOPLE_ID)?.let { vm.loadData(it) }
            }
        })

        // scrollY - oldScrollY plays the role of a RecyclerView's dy and is positive when
        // scrolling down.
        requireView().findViewById<NestedScrollView>(R.id.main).setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
                networkUtils.showInternetModeMessage(scrollY - oldScrollY)
            }
        )

        // the full player covers the bottom of the screen: keep room for it
        requireView().findViewById<View>(R.id.player_stub).visibility =
            activity?.findViewById<ViewPlayerNew>(tj.megamusic.R.id.player_view)?.visibility ?: View.GONE
    }

    /**
     * Each call launches the closure in a new scope on the main dispatcher.
     */
    private fun setupLikeButton() {
        CoroutineScope(Dispatchers.Main).launch(block = FragmentPeopleSetupLikeButtonClosure(this))
    }

    internal fun configureLike(isLiked: Boolean) {
        // Returns without change when the fragment has no context, for example after it is
        // detached.
        val context = context ?: return
        requireView().findViewById<ImageView>(R.id.btn_like)?.setImageDrawable(
            AppCompatResources.getDrawable(
                context,
                if (isLiked) R.drawable.ic_like_full_20dp else R.drawable.ic_like_empty_icon_tint_20dp
            )
        )
    }

    private fun setupReadMoreButton(person: People) {
        val description = requireView().findViewById<TextView>(R.id.description)
        val readMore = requireView().findViewById<TextView>(R.id.read_description_more)
        val bio = person.description
        // A null or blank bio hides both the text and the read-more link, and no listener is set.
        if (bio.isNullOrBlank()) {
            description.visibility = View.GONE
            readMore.visibility = View.GONE
            return
        }
        description.visibility = View.VISIBLE
        description.text = bio
        // The bio is shown collapsed to three lines.
        description.maxLines = 3
        readMore.setText(R.string.people_description_read_more)
        // a long bio opens in a popup, a short one expands in place
        val needPopup = bio.length > 600
        readMore.visibility = View.VISIBLE
        // A 700-character bio sets needPopup to true, while a 600-character one gives false
        // because the test is strictly greater. The click listener is attached only while a
        // context exists.
        context?.let {
            readMore.setOnClickListener(FragmentPeopleSetupReadMoreButtonInlinedLetLambda1(needPopup, it, this, person))
        }
    }
}
