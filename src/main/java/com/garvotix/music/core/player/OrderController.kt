/*
 * Keeps the playback queue in two orders: directList in the user's order, and currentList in the
 * player's play order with each item's index into directList. Changes go to the player (shuffle
 * and repeat), to Prefs (modes, position, list info), to the database (id order, tracks) and out
 * through LiveData. The constructor restores the saved queue, position and modes, so the database
 * and Prefs must be readable then. The player only hears of directList changes when setList calls
 * updatePlaylist.
 */
package com.garvotix.music.core.player

import com.garvotix.music.core.data.legacy.entity.IPlayable
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.garvotix.music.core.analytics.PlayTimeCounter
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Track
import com.google.android.exoplayer2.Player
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OrderController constructor(playerController: PlayerController, prefs: Prefs){

    /**
     * The queue in user order; setList, onItemMove and onItemRemoved replace or reorder it.
     */
    private var directList : List<IPlayable> = listOf()
    /**
     * For each position in play order, that item's index in directList; updateCurrentList refills
     * it.
     */
    private var currentListIndicies: List<Int> = listOf()
    private val currentList: MutableLiveData<List<IPlayable>> = MutableLiveData(listOf())
    private val currentListInfo = MutableLiveData<ListInfo>()
    private val currentPlayable: MutableLiveData<IPlayable> = MutableLiveData()
    private val currentRepeatMode: MutableLiveData<PlayerRepeat> = MutableLiveData()
    private val currentShuffleMode: MutableLiveData<PlayerShuffle> = MutableLiveData()
    var playerShuffleUpdated: (() -> Unit)? = null
    private val playerController: PlayerController
    private val prefs: Prefs

    fun currentRepeatMode(): LiveData<PlayerRepeat> {
        return currentRepeatMode
    }

    fun currentPlayable(): LiveData<IPlayable> {
        return currentPlayable
    }

    fun currentShuffleMode(): LiveData<PlayerShuffle> {
        return currentShuffleMode
    }

    fun currentList(): LiveData<List<IPlayable>> {
        return currentList
    }

    fun currentListInfo(): LiveData<ListInfo> {
        return currentListInfo
    }

    /**
     * position must be a valid index, or list[position] throws. The playlist write runs on an IO
     * coroutine and may finish after updatePlaylist. The current item, the saved position and the
     * shuffle start are all set before the player rebuilds.
     */
    fun setList(list: List<IPlayable>, mode: PlayerMode, position: Int) {
        directList = list
        savePlaylist(list, mode)
        setCurrentPlayable(list[position])
        savePosition(position)
        prefs.playerShuffleFirstTrackNumber = position
        playerController.updatePlaylist(true, true)
    }

    /**
     * Moves one item by adjacent swaps: from 1 to 3 swaps (1,2) then (2,3), so the item lands at 3
     * and the two after it move back one. Only directList changes; nothing is saved or republished
     * here.
     */
    fun onItemMove(fromPosition: Int, toPosition: Int) {
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(directList, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(directList, i, i - 1)
            }
        }
    }

    fun onItemRemoved(position: Int) {
        // Checked before removal, because afterwards position holds the following item.
        val skipToNext = currentPlayable.value == directList.getOrNull(position)
        val trackMutableList: MutableList<IPlayable> = directList.toMutableList()
        trackMutableList.getOrNull(position)?.let {
            trackMutableList.remove(it)
        }
        directList = trackMutableList
        // If the removed item was playing, the item that moved into its position becomes current;
        // if it was last, the current playable stays as it was.
        if (skipToNext) {
            directList.getOrNull(position)?.let {
                setCurrentPlayable(it)
            }
        }
    }

    fun savePlaylistAndUpdateCurrentList() {
        // The mode comes from the first item, so an empty list is neither saved nor republished.
        if (directList.isEmpty()) return
        val mode = if (directList[0] is Track) PlayerMode.tracks else PlayerMode.station
        savePlaylist(directList, mode)
        updateCurrentList()
    }

    fun setListInfo(listInfo: ListInfo) {
        currentListInfo.value = listInfo
        prefs.listInfo = listInfo
    }

    fun savePosition(playable: IPlayable) {
        savePosition(directList.indexOf(playable))
    }

    /**
     * The player, LiveData and Prefs are updated together. With resetShuffleOrder, the shuffle
     * start becomes the directList index of the item whose id matches the current one, or -1 if
     * none does, and playerShuffleUpdated is called.
     */
    fun setShuffle(shuffle: PlayerShuffle, resetShuffleOrder: Boolean = false) {
        if (shuffle === PlayerShuffle.MANUAL)
            throw IllegalArgumentException("use moveItem method")
        when(shuffle) {
            PlayerShuffle.OFF -> playerController.player.shuffleModeEnabled = false
            PlayerShuffle.ON -> playerController.player.shuffleModeEnabled = true
            PlayerShuffle.MANUAL -> TODO()
        }
        currentShuffleMode.value = shuffle
        prefs.isShuffle = (shuffle === PlayerShuffle.ON)
        if (resetShuffleOrder) {
            val firstTrackNumber =
                directList.indexOfFirst { it.getId() == currentPlayable.value?.getId() }
            prefs.playerShuffleFirstTrackNumber = firstTrackNumber
            if (playerShuffleUpdated != null)
                playerShuffleUpdated!!.invoke()
        }
    }

    fun setRepeat(repeat: PlayerRepeat) {
        when(repeat) {
            PlayerRepeat.NONE -> playerController.player.repeatMode = Player.REPEAT_MODE_OFF
            PlayerRepeat.ALL -> playerController.player.repeatMode = Player.REPEAT_MODE_ALL
            PlayerRepeat.ONE -> playerController.player.repeatMode = Player.REPEAT_MODE_ONE
        }
        currentRepeatMode.value = repeat
        prefs.repeat = repeat
    }

    fun setCurrentPlayable(playable: IPlayable?) {
        currentPlayable.value = playable
        PlayTimeCounter.setPlayable(playable)
    }

    @Suppress("UNCHECKED_CAST")
    private fun savePlaylist(playList: List<IPlayable>, mode: PlayerMode) = CoroutineScope(Dispatchers.IO).launch {
        prefs.lastOrderMode = mode
        DB.instance().putOrder(playList.map { it.getId() }, PLAYER_ORDER_KEY)
        if (playList.isEmpty()) return@launch
        if (playList[0] is Track) {
            DB.instance().addOrUpdateTracks(playList as Collection<Track>)
        }
    }

    private fun savePosition(pos: Int) {
        prefs.lastIndexInPlayOrder = pos
    }

    private fun loadPlaylist(): List<IPlayable> {
        val orderIds: List<Int> = DB.instance().getOrder(PLAYER_ORDER_KEY)
        // lastOrderMode decides which table the saved ids are read from.
        return if (prefs.lastOrderMode === PlayerMode.tracks) {
            DB.instance().getTracksByIds(orderIds)
        } else DB.instance().getStationsByIds(orderIds)
    }

    private fun loadPosition(): Int {
        return prefs.lastIndexInPlayOrder
    }

    fun getDirectList(): List<IPlayable> {
        return directList.toList()
    }

    fun updateCurrentList() {
        // playerController supplies direct indices and items in play order, e.g. ([2,0,1],
        // [c,a,b]).
        val (first, second) = playerController.currentListWithIndices
        currentListIndicies = first
        currentList.value = second
    }

    fun getDirectPositionFromCurrent(pos: Int): Int {
        // With indices [2,0,1], play position 0 maps to direct 2; an index out of range gives -1.
        return currentListIndicies.getOrNull(pos) ?: -1
    }

    fun getCurrentPositionFromDirect(pos: Int): Int {
        // The reverse lookup: direct 0 gives play position 1 in that example, and -1 if absent.
        return currentListIndicies.indexOf(pos)
    }

    companion object {
        private const val PLAYER_ORDER_KEY = "player_order"
    }

    init {
        this.playerController = playerController
        this.prefs = prefs
        directList = loadPlaylist()
        val lastIndex = loadPosition()
        // A saved position outside the loaded list leaves nothing current.
        if (lastIndex >= 0 && lastIndex < directList.size)
            setCurrentPlayable(directList[lastIndex])
        else setCurrentPlayable(null)
        currentListInfo.value = prefs.listInfo
        // These calls apply the saved modes to the player and write the same values back to Prefs.
        setRepeat(prefs.repeat)
        setShuffle(if (prefs.isShuffle) PlayerShuffle.ON else PlayerShuffle.OFF)
    }
}
