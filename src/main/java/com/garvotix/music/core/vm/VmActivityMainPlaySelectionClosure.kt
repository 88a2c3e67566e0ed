package com.garvotix.music.core.vm

import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Loads a selection from the database, falling back to the API when it has no tracks,
 * and hands it to the activity's view model for playback.
 */
internal class VmActivityMainPlaySelectionClosure(
    private val main: VmActivityMain,
    private val selectionId: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val selection = withContext(main.bgDispatcher) {
            var selectionFromDb = DB.instance().getSelectionById(selectionId)
            // Both a missing row and an empty track list go to the API.
            if (selectionFromDb?.tracks.isNullOrEmpty()) {
                try {
                    selectionFromDb = API.getSelectionDetails(selectionId)
                } catch (e: Exception) {
                    Timber.e(e)
                    selectionFromDb = null
                }
            }
            selectionFromDb
        }

        // Unlike album and playlist, this is called even when the selection is null or empty.
        main.playSelection(selection)
    }
}
