/*
 * Runs a two-step setup in which the user picks genres and then artists, saving each choice to the
 * server. Work launched on the IO dispatcher reports its outcome only through local broadcasts,
 * and the receiver registered in init turns those into LiveData changes on the main thread. State
 * moves from PREPARING_GENRES through GENRE_SELECTION, PREPARING_ARTISTS and ARTISTS_SELECTION to
 * COMPLETING, and each step checks the current state before acting. userPreferences holds the
 * server copy fetched at start, and the later steps dereference it with !!, so they depend on
 * getPreferences having succeeded.
 */
package com.garvotix.music.recommendations.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Toast

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.R
import com.garvotix.music.core.data.DataUpdaterService
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Category
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.data.legacy.entity.PeopleByGenres
import com.garvotix.music.core.data.legacy.entity.UserPreferences
import com.garvotix.music.fcm.TopicSubscriptionJobIntentService
import com.garvotix.music.recommendations.ui.ActivitySelectGenres.Result

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * View model for ActivitySelectGenres
 */
class VmActivitySelectGenres(app: Application, val bm: LocalBroadcastManager, val prefs: Prefs) :
    AndroidViewModel(app) {
    val genres = MutableLiveData<ArrayList<Category>>()
    /**
     * Toggled in place by switchSelection without setting the LiveData again, so observers are not
     * notified of individual toggles.
     */
    val selectedGenres = MutableLiveData<ArrayList<Int>>()
    val artists = MutableLiveData<ArrayList<People>>()
    val selectedArtists = MutableLiveData<ArrayList<Int>>()
    val result = MutableLiveData<Result>()

    /**
     * Gates the receiver branches and the public send methods, so late broadcasts or repeated
     * calls in the wrong phase are ignored.
     */
    val state = MutableLiveData<State>()
    private val ioScope = CoroutineScope(Dispatchers.IO)

    /**
     * Each action string must also be added to the filter in init, or its broadcast never reaches
     * the receiver.
     */
    private val SELECT_GET_PREFERENCES_START = "SELECT_GET_PREFERENCES_START"
    private val SELECT_GET_PREFERENCES_END = "SELECT_GET_PREFERENCES_END"
    private val SELECT_GENRES_SEND_PREFERENCES_START = "SELECT_GENRES_SEND_PREFERENCES_START"
    private val SELECT_GENRES_SEND_PREFERENCES_END = "SELECT_GENRES_SEND_PREFERENCES_END"
    private val SELECT_ARTISTS_GET_ARTISTS_BY_GENRE_START = "SELECT_ARTISTS_GET_ARTISTS_BY_GENRE_START"
    private val SELECT_ARTISTS_GET_ARTISTS_BY_GENRE_END = "SELECT_ARTISTS_GET_ARTISTS_BY_GENRE_END"
    private val SELECT_ARTISTS_SEND_ARTISTS_BY_GENRE_START = "SELECT_ARTISTS_SEND_ARTISTS_BY_GENRE_START"
    private val SELECT_ARTISTS_SEND_ARTISTS_BY_GENRE_END = "SELECT_ARTISTS_SEND_ARTISTS_BY_GENRE_END"

    private val SELECTION_IS_EMPTY = "SELECTION_IS_EMPTY"
    private val ERROR = "ERROR"
    /**
     * Extra key under which ERROR broadcasts carry a Result value.
     */
    private val ERROR_DESC = "ERROR_DESC"

    enum class State {
        PREPARING_GENRES, GENRE_SELECTION, PREPARING_ARTISTS, ARTISTS_SELECTION, COMPLETING
    }

    enum class Screen {
        SELECT_GENRES, SELECT_ARTISTS
    }

    val currentScreen = MutableLiveData<Screen>()

    /**
     * Null until getPreferences returns a value from the API; the methods that run afterwards rely
     * on it being set.
     */
    private var userPreferences: UserPreferences? = null
    private var receiverDataUpdate: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                SELECT_GET_PREFERENCES_START -> {
                }

                SELECT_GET_PREFERENCES_END -> {
                    // Assigns the same list object, so later toggles in selectedGenres also change
                    // userPreferences.genreIds, which loadArtists then reads.
                    if (state.value == State.PREPARING_GENRES && userPreferences != null) {
                        selectedGenres.value = userPreferences!!.genreIds
                        state.value = State.GENRE_SELECTION
                    }
                }

                SELECT_GENRES_SEND_PREFERENCES_START -> {
                }

                SELECT_GENRES_SEND_PREFERENCES_END -> {
                    // Clears the subscribed flag before asking the service to subscribe again once
                    // the new genres are stored.
                    prefs.setTopicSubscribed(false)
                    TopicSubscriptionJobIntentService.subscribe(context, prefs)
                    // Moves to the artists screen only if sendSelectedGenres set PREPARING_ARTISTS
                    // first.
                    if (state.value == State.PREPARING_ARTISTS) {
                        currentScreen.value = Screen.SELECT_ARTISTS
                        loadArtists()
                    }
                }

                SELECT_ARTISTS_GET_ARTISTS_BY_GENRE_START -> {
                }

                SELECT_ARTISTS_GET_ARTISTS_BY_GENRE_END -> {
                    if (state.value == State.PREPARING_ARTISTS) {
                        state.value = State.ARTISTS_SELECTION
                    }
                }

                SELECT_ARTISTS_SEND_ARTISTS_BY_GENRE_START -> {
                }

                SELECT_ARTISTS_SEND_ARTISTS_BY_GENRE_END -> {
                    // Marks the end of the flow once the artist choices have been saved.
                    result.value = Result.SUCCESS
                }

                // Sent by sendSelectedGenres when nothing is selected, so the toast shows on the
                // main thread.
                SELECTION_IS_EMPTY -> Toast.makeText(context, R.string.select_at_least_one_genre, Toast.LENGTH_SHORT)
                    .show()

                // The sender always puts a Result under ERROR_DESC, so the cast matches every
                // ERROR broadcast built in this class.
                ERROR -> result.setValue(intent.getSerializableExtra(ERROR_DESC) as Result)
            }
        }
    }

    override fun onCleared() {
        // Pairs with the registerReceiver call in init so the receiver does not outlive the view
        // model.
        bm.unregisterReceiver(receiverDataUpdate)
    }

    init {
        state.value = State.PREPARING_GENRES
        currentScreen.value = Screen.SELECT_GENRES

        val filter = IntentFilter()
        filter.addAction(SELECT_GET_PREFERENCES_START)
        filter.addAction(SELECT_GET_PREFERENCES_END)
        filter.addAction(SELECT_GENRES_SEND_PREFERENCES_START)
        filter.addAction(SELECT_GENRES_SEND_PREFERENCES_END)
        filter.addAction(SELECT_ARTISTS_GET_ARTISTS_BY_GENRE_START)
        filter.addAction(SELECT_ARTISTS_GET_ARTISTS_BY_GENRE_END)
        filter.addAction(SELECT_ARTISTS_SEND_ARTISTS_BY_GENRE_START)
        filter.addAction(SELECT_ARTISTS_SEND_ARTISTS_BY_GENRE_END)
        filter.addAction(ERROR)
        filter.addAction(SELECTION_IS_EMPTY)
        bm.registerReceiver(receiverDataUpdate, filter)

        // Read synchronously on the thread that creates the view model, ordered by the ids stored
        // under "categories_order".
        genres.value = DB.instance().getCategoriesByIds(DB.instance().getOrder("categories_order"))
        result.value = Result.STARTED

        artists.value = ArrayList()
        selectedArtists.value = ArrayList()
        // Starts the server fetch whose END broadcast moves state to GENRE_SELECTION.
        getPreferences()
    }

    /**
     * On a null response the state stays PREPARING_GENRES and only the ERROR broadcast with
     * CANNOT_GET_PREFERENCES is sent.
     */
    private fun getPreferences(): Job = ioScope.launch {
        userPreferences = API.getPreferences()
        if (userPreferences != null) {
            bm.sendBroadcast(Intent(SELECT_GET_PREFERENCES_END))
        } else {
            val broadcast = Intent(ERROR)
            broadcast.putExtra(ERROR_DESC, Result.CANNOT_GET_PREFERENCES)
            bm.sendBroadcast(broadcast)
        }
    }

    /**
     * Returns the new selected status. For example, with a selection of [3, 5], id 5 is removed
     * and false is returned, while id 7 is added and true is returned. If the LiveData holds no
     * list, nothing changes and false is returned.
     */
    fun switchSelection(id: Int, isArtist: Boolean): Boolean {
        val selection =
            if (isArtist) selectedArtists.value else selectedGenres.value
        // Three outcomes: true means present, false means absent, and null means there is no list.
        val selected = selection?.contains(id)
        if (selected == true) selection.remove(id) else if (selected == false) selection.add(id) else return false
        return !selected
    }

    /**
     * Needs userPreferences to be set, because the old artist ids are copied from it.
     */
    fun sendSelectedGenres(): Job = ioScope.launch {
        val genres = selectedGenres.value
        // Check if at least a genre is selected
        if (genres == null || genres.isEmpty()) {
            bm.sendBroadcast(Intent(SELECTION_IS_EMPTY))
        } else if (state.value == State.GENRE_SELECTION) {
            // postValue applies the change later on the main thread, where the END broadcast
            // handler checks for PREPARING_ARTISTS.
            state.postValue(State.PREPARING_ARTISTS)
            bm.sendBroadcast(Intent(SELECT_GENRES_SEND_PREFERENCES_START))
            // local preferences and current genre selection
            val selection = selectedGenres.value
            // Builds a new preferences object in which only the genres change and the artist ids
            // are carried over from the server copy.
            val preferences = UserPreferences()
            // Add new genres
            if (selection != null) for (genreId in selection) preferences.genreIds.add(genreId)
            // Keep old artists unchanged
            preferences.peopleIds.addAll(userPreferences!!.peopleIds)
            if (API.setPreferences(preferences)) {
                bm.sendBroadcast(Intent(SELECT_GENRES_SEND_PREFERENCES_END))
            } else {
                val broadcast = Intent(ERROR)
                broadcast.putExtra(ERROR_DESC, Result.CANNOT_SEND_PREFERENCES)
                bm.sendBroadcast(broadcast)
            }
        }
    }

    /**
     * Started by the receiver after the genres are saved; it reads userPreferences.genreIds, which
     * is the same list as the current genre selection.
     */
    private fun loadArtists(): Job = ioScope.launch {
        bm.sendBroadcast(Intent(SELECT_ARTISTS_GET_ARTISTS_BY_GENRE_START))

        // fetch people from selected genres
        val peopleByGenres = API.getPeopleByGenres(userPreferences!!.genreIds)
        if (peopleByGenres != null && peopleByGenres.peoples != null) {
            artists.postValue(peopleByGenres.peoples)
            // Prunes userPreferences.peopleIds before the selection below is posted, so that list
            // holds only artists that fit the chosen genres.
            removeUnnecessaryArtists(peopleByGenres)
            // Previously selected artists that still match the selected genres stay selected
            selectedArtists.postValue(userPreferences!!.peopleIds)
            bm.sendBroadcast(Intent(SELECT_ARTISTS_GET_ARTISTS_BY_GENRE_END))
        } else {
            val broadcast = Intent(ERROR)
            broadcast.putExtra(ERROR_DESC, Result.CANNOT_GET_PEOPLE_BY_GENRES)
            bm.sendBroadcast(broadcast)
        }
    }

    /**
     * Acts only in ARTISTS_SELECTION; switching to COMPLETING right away keeps a second tap from
     * sending again once the post has been applied.
     */
    fun acceptSelectedArtists(): Job = ioScope.launch {
        if (state.value == State.ARTISTS_SELECTION) {
            state.postValue(State.COMPLETING)
            bm.sendBroadcast(Intent(SELECT_ARTISTS_SEND_ARTISTS_BY_GENRE_START))
            // local preferences and current artists selection
            val selection = selectedArtists.value
            // The genres come from userPreferences and the artists from the current selection,
            // mirroring sendSelectedGenres.
            val preferences = UserPreferences()

            // Keep old genres unchanged
            preferences.genreIds.addAll(userPreferences!!.genreIds)

            //  Add new selected artists
            if (selection != null) for (artistId in selection) preferences.peopleIds.add(artistId)

            // send to server
            if (API.setPreferences(preferences)) {
                bm.sendBroadcast(Intent(SELECT_ARTISTS_SEND_ARTISTS_BY_GENRE_END))
            } else {
                val broadcast = Intent(ERROR)
                broadcast.putExtra(ERROR_DESC, Result.CANNOT_SEND_PREFERENCES)
                bm.sendBroadcast(broadcast)
            }
        }
    }

    // Clear the current selection from old artists of genres no longer selected
    // (new artists are not added)
    private fun removeUnnecessaryArtists(peopleByGenres: PeopleByGenres) {
        // An artist stays only if the server returned it and it shares at least one genre with
        // this list. For example, an artist with genres [2, 4] is kept for chosen genres [4] and
        // dropped for [1]; an artist missing from the response is dropped.
        val genreIds = userPreferences!!.genreIds
        val peopleIdsToRemove = ArrayList<Int?>()
        for (peopleId in userPreferences!!.peopleIds) {
            // Linear search for each stored id, so the cost grows with the number of stored ids
            // times the number of returned people.
            val people = peopleByGenres.peoples.firstOrNull { it.id == peopleId }
            val intersectedGenres = people?.genres?.intersect(genreIds)
            if (intersectedGenres.isNullOrEmpty()) {
                peopleIdsToRemove.add(peopleId)
            }
        }
        // Removal happens after the loop because removing entries while iterating the same list
        // would fail.
        userPreferences!!.peopleIds.removeAll(peopleIdsToRemove)
    }

    /**
     * Zeroes both stored recommendation timestamps before starting the update service.
     */
    fun launchRecommendationRefresh() {
        prefs.setRecommendationsTime(0L)
        prefs.setRecommendationsListenTime(0L)
        DataUpdaterService.startUpdate(getApplication<Application>())
    }
}
