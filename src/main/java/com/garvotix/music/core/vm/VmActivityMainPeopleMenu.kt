/*
 * Backs a people context menu with two local broadcasts. One broadcast stores the chosen People
 * and a menu type in LiveData, and the other toggles that person's liked state. Both receivers are
 * registered on construction and unregistered in onCleared. Each menu action first sets HIDE_MENU
 * and then works on the current people value.
 */
package com.garvotix.music.core.vm

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.People
import com.garvotix.music.core.util.Navigation
import com.garvotix.music.core.util.Sharer

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmActivityMainPeopleMenu constructor(
    val app: Application,
    val bm: LocalBroadcastManager,
    val prefs: Prefs,
    val sharer: Sharer,
    val navigation: Navigation
) : AndroidViewModel(app) {

    /**
     * HIDE_MENU is set by every menu action; the two show values record whether the request came
     * from the people fragment or from a single item.
     */
    enum class PeopleMenuType {
        HIDE_MENU,
        SHOW_MENU_FROM_PEOPLE_FRAGMENT,
        SHOW_MENU_FROM_PEOPLE_ITEM
    }

    val showPeopleMenu = MutableLiveData<PeopleMenuType>()
    val people = MutableLiveData<People>()
    private val bgDispatcher: CoroutineDispatcher = Dispatchers.IO
    private val uiScope = CoroutineScope(Dispatchers.Main)

    private var showPeopleMenuReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_SHOW_PEOPLE_MENU" -> {
                    // The people value is set before the menu type, so observers reacting to
                    // showPeopleMenu already see the matching person.
                    people.value =
                        intent.getParcelableExtra("EXTRA_PEOPLE")
                    // A missing extra defaults to true, so an intent without the flag counts as
                    // coming from the people fragment.
                    if (intent.getBooleanExtra(
                            "EXTRA_FROM_PEOPLE_FRAGMENT", true
                        )
                    ) {
                        showPeopleMenu.value = PeopleMenuType.SHOW_MENU_FROM_PEOPLE_FRAGMENT
                    } else {
                        showPeopleMenu.value = PeopleMenuType.SHOW_MENU_FROM_PEOPLE_ITEM
                    }
                }
            }
        }
    }

    private var likeClickedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_PEOPLE_LIKE_CLICKED -> {
                    // If the intent has no people extra, likeClick receives null and falls back to
                    // people.value.
                    likeClick(
                        intent.getParcelableExtra("EXTRA_PEOPLE")
                    )
                }
            }
        }
    }

    init {
        bm.registerReceiver(showPeopleMenuReceiver, IntentFilter().apply {
            addAction("ACTION_SHOW_PEOPLE_MENU")
        })
        bm.registerReceiver(likeClickedReceiver, IntentFilter().apply {
            addAction(ACTION_PEOPLE_LIKE_CLICKED)
        })
    }

    /**
     * Unregistering both receivers keeps bm from holding them after the ViewModel is gone.
     */
    override fun onCleared() {
        bm.unregisterReceiver(showPeopleMenuReceiver)
        bm.unregisterReceiver(likeClickedReceiver)
    }

    fun goToArtist() {
        showPeopleMenu.value = PeopleMenuType.HIDE_MENU
        // Navigation happens only when a person is set, but the menu is hidden either way.
        people.value?.let { navigation.showPeople(it) }
    }

    /**
     * Returns a one-time snapshot that does not change when likeClick later toggles the state.
     */
    fun getLiked(): LiveData<Boolean> = MutableLiveData(isCurrentPeopleLiked())

    fun isCurrentPeopleLiked(): Boolean {
        // Returns false when no person is selected.
        return people.value?.let { DB.instance().isPeopleLiked(it.id) } ?: false
    }

    /**
     * Runs on the main thread, and the menu is hidden before the permission check, so it closes
     * even when the action is blocked.
     */
    fun likeClick(likedPeople: People? = null): Job = uiScope.launch {
        showPeopleMenu.value = PeopleMenuType.HIDE_MENU
        // When collection is not allowed, control passes to Auth and the database is left
        // unchanged.
        if (!Auth.isAllowCollection()) {
            Auth.performActionForAllowCollection()
            return@launch
        }
        (likedPeople ?: people.value)?.let {
            // The liked check and the like or unlike write both run on the IO dispatcher, so one
            // call toggles the state.
            withContext(bgDispatcher) {
                if (!DB.instance().isPeopleLiked(it.id)) {
                    DB.instance().likePeople(it)
                } else {
                    DB.instance().unlikePeople(it.id)
                }
            }
        }
    }

    fun shareClick() {
        showPeopleMenu.value = PeopleMenuType.HIDE_MENU
        people.value?.let { sharer.share(it) }
    }

    companion object {
        /**
         * Senders use this action to reach likeClickedReceiver.
         */
        val ACTION_PEOPLE_LIKE_CLICKED = "ACTION_PEOPLE_LIKE_CLICKED"
    }
}
