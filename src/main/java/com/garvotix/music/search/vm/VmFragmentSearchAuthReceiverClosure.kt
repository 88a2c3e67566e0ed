/*
 * Listens for the auth-state broadcast and keeps the search view model in step with it. On login
 * it only raises the authorized flag. On logout it launches on the UI scope and, under the search
 * mutex, clears the saved query and results, then cancels and waits for any running search. After
 * releasing the lock it resets the suggestion state and both running flags, and marks the user
 * unauthorized last.
 */
package com.garvotix.music.search.vm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.entity.SearchResults
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class VmFragmentSearchAuthReceiverClosure(private val search: VmFragmentSearch) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "MESSAGE_AUTH_STATE_CHANGED") {
            if (Auth.isAuth()) {
                // Only a stored false is flipped, so a null value stays null and a value that is
                // already true is not reassigned.
                if (search.isAuthorized.value == false) {
                    search.isAuthorized.value = true
                }
            } else {
                search.uiScope.launch {

                    search.searchMutex.withLock {
                        search.lastSearchQuery = ""
                        //cancel if search job running
                        search.searchMoreResults = SearchResults()
                        search.searchJob?.apply {
                            // Waiting for the job to finish means it cannot publish results after
                            // they are cleared on the next lines.
                            cancelAndJoin()
                        }
                        search.searchResults.value = null
                        search.searchSuggest.value = null
                    }
                    search.lastSuggestQuery = ""
                    search.setSuggestIsRunning(false)
                    search.setSearchMainIsRunning(false)

                    search.isAuthorized.value = false
                }
            }
        }
    }
}
