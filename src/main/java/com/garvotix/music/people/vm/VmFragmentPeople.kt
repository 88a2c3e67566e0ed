/*
 * Holds the data behind one person's page. loadData fetches a card off the main thread and splits
 * it into LiveData lists, with short versions capped at three items, then moves state from LOADING
 * to READY or ERROR. Like and unlike events arrive as local broadcasts and only set updateLike;
 * the receiver is registered in init and removed in onCleared. Playback and sharing read the
 * people and tracksFull values that loadData sets, so they depend on a successful load.
 */
package com.garvotix.music.people.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.Category
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.player.PlayerController
import com.garvotix.music.core.player.PlayerHelper
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer
import com.garvotix.music.core.util.SingleLiveEvent
import com.garvotix.music.core.vm.VmActivityMainPeopleMenu
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmFragmentPeople(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val navigation: Navigation,
    val sharer: Sharer,
    val playerController: PlayerController,
    val playerHelper: PlayerHelper
) : AndroidViewModel(app) {

    enum class State { LOADING, ERROR, READY }

    /**
     * Cap for tracksShort and selectionsShort: a card with 7 tracks gives a short list of 3, and a
     * card with 2 tracks gives 2.
     */
    private val shortListLength = 3

    private val uiDispatcher: CoroutineDispatcher = Dispatchers.Main
    private val bgDispatcher = Dispatchers.IO

    private val uiScope = CoroutineScope(Dispatchers.Main)

    val people = MutableLiveData<People>()
    val genres = MutableLiveData<List<Category>>()
    val tracksShort = MutableLiveData<List<Track>>()
    val tracksFull = MutableLiveData<List<Track>>()
    val albums = MutableLiveData<List<Album>>()
    val selectionsShort = MutableLiveData<List<Selection>>()
    val selectionsFull = MutableLiveData<List<Selection>>()

    val state = SingleLiveEvent<State>()

    val updateLike = MutableLiveData<Boolean>()
    /**
     * The receiver ignores the intent's action and extras, so like and unlike both set updateLike
     * to true, and observers must read the state again, for example through isCurrentPeopleLiked.
     */
    private val likeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            updateLike.value = true
        }
    }

    init {
        // Starting in LOADING with empty track lists means observers see a value before loadData
        // finishes.
        state.value = State.LOADING
        tracksShort.value = emptyList()
        tracksFull.value = emptyList()

        val filter = IntentFilter()
        filter.addAction("ACTION_LIKE_PEOPLE")
        filter.addAction("ACTION_UNLIKE_PEOPLE")
        bm.registerReceiver(likeReceiver, filter)
    }

    override fun onCleared() {
        super.onCleared()
        bm.unregisterReceiver(likeReceiver)
    }

    /**
     * The network call runs on IO inside withContext, and any exception becomes null, which gives
     * ERROR instead of a crash. Calling this again sets LOADING again before the new fetch.
     */
    fun loadData(peopleId: Int): Job = uiScope.launch {
        state.value = State.LOADING

        val card = withContext(bgDispatcher) {
            try {
                API.getPersonCard(peopleId)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        if (card != null) {
            people.value = card.people
            genres.value = card.categories
            tracksFull.value = card.tracks
            // Math.min keeps the end index within the list size, so subList does not throw on
            // short lists, and an empty track list gives an empty short list.
            tracksShort.value = card.tracks.subList(0, Math.min(card.tracks.size, shortListLength))
            albums.value = card.albums
            selectionsFull.value = card.collections
            selectionsShort.value =
                card.collections.subList(0, Math.min(card.collections.size, shortListLength))
            state.value = State.READY
        } else {
            state.value = State.ERROR
        }
    }

    fun shareClick() {
        people.value?.let { sharer.share(it) }
    }

    /**
     * Returns false while no person is loaded; otherwise it asks the database by the person's id.
     */
    fun isCurrentPeopleLiked(): Boolean =
        people.value?.let { DB.instance().isPeopleLiked(it.id) } ?: false

    /**
     * This does not change the like state itself. It broadcasts the current person, which is null
     * before a load, to whatever listens for ACTION_PEOPLE_LIKE_CLICKED.
     */
    fun likeClick() {
        val intent = Intent(VmActivityMainPeopleMenu.ACTION_PEOPLE_LIKE_CLICKED).apply {
            putExtra("EXTRA_PEOPLE", people.value)
        }
        bm.sendBroadcast(intent)
    }

    fun play(track: Track) {
        // Last matching track wins; falls back to 0 when not found
        var index = 0
        tracksFull.value?.forEachIndexed { i, t ->
            if (t.id == track.id) {
                index = i
            }
        }
        // Passes the whole track list with the found index, so playback starts at the clicked
        // track. Both people and tracksFull must be set, or the !! throws.
        playerHelper.playPeople(people.value!!, tracksFull.value!!, index)
    }

    fun playAll() {
        // Starts from the first track, and does nothing when the list is empty or unset.
        tracksFull.value?.firstOrNull()?.let {
            play(it)
        }
    }
}
