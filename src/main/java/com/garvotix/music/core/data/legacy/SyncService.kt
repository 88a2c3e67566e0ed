/*
 * Runs a background service that brings offline downloads on the device in line with the server.
 * Each sync request queues a SyncTask on a single-thread executor and asks any running task to
 * stop. The task first re-checks stored tracks, then walks the downloaded albums, playlists and
 * selections from DB, fetching track files and covers. Progress goes out through local broadcasts
 * and the companion's current* fields. Two companion references under the SYNC lock hold the
 * running and the planned task, and the service stops itself once neither is left.
 */
package com.garvotix.music.core.data.legacy

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.IBinder
import android.view.WindowManager
import androidx.legacy.content.WakefulBroadcastReceiver
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.Album
import com.garvotix.music.core.data.legacy.entity.AlbumFull
import com.garvotix.music.core.data.legacy.entity.Playlist
import com.garvotix.music.core.data.legacy.entity.ResizeType
import com.garvotix.music.core.data.legacy.entity.Selection
import com.garvotix.music.core.data.legacy.entity.Track
import com.garvotix.music.core.util.LocalStorageUtils
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.File
import java.net.URL
import java.net.URLConnection
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.jvm.JvmStatic
import org.koin.java.standalone.KoinJavaComponent
import timber.log.Timber

class SyncService : Service() {

    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    internal val bm: LocalBroadcastManager = KoinJavaComponent.get(LocalBroadcastManager::class.java)
    private val localStorageUtils: LocalStorageUtils = KoinJavaComponent.get(LocalStorageUtils::class.java)

    /**
     * Requests carrying any other action are ignored, but START_REDELIVER_INTENT is still
     * returned.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (ACTION_REQUESTSYNC == intent.action) {
            Timber.d("SyncService: new sync command")

            // Because the executor has one thread, at most one new task waits behind the running
            // one; repeated requests while a task is queued reuse it. The running task is only
            // flagged and cancelled without interrupt, so it ends at its next stop check, and only
            // then does the queued task start.
            @Suppress("KotlinConstantConditions")
            synchronized(SYNC) {
                if (plannedQueueTask == null) {
                    plannedQueueTask = SyncTask()
                    plannedQueueTask!!.future = executor.submit(plannedQueueTask)
                }

                runningQueueTask?.run {
                    requestStopped()
                    future!!.cancel(false)
                }
            }

        }
        return START_REDELIVER_INTENT
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Releases the wakeful receiver hold through an intent built by getStartSyncIntent before the
     * service is torn down.
     */
    override fun onDestroy() {
        WakefulBroadcastReceiver.completeWakefulIntent(getStartSyncIntent(this))
        super.onDestroy()
    }

    // type: 1 track, 2 album, 3 playlist, 4 selection
    internal fun sendDownloadProgress(
        downloadId: Int,
        downloadType: Int,
        progress: Int = -1
    ) {
        // Calls that leave progress at its default of -1 mark the end of an item's download, as at
        // the end of downloadTrack, downloadAlbum, loadPlaylist and downloadSelection.
        val intent = Intent("ACTION_DOWNLOAD_PROGRESS")
        intent.putExtra("KEY_DOWNLOAD_ID", downloadId)
        intent.putExtra("KEY_DOWNLOAD_TYPE", downloadType)
        intent.putExtra("KEY_DOWNLOAD_PROGRESS", progress)
        bm.sendBroadcast(intent)
    }

    /**
     * SyncTask is one sync pass; it registers itself as running when run starts and clears that
     * when it ends, and it checks its stop flag between items.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    inner class SyncTask : Runnable {
        /**
         * Gives code holding only the task a way back to the enclosing service.
         */
        val syncService: SyncService get() = this@SyncService
        @Volatile
        private var isInProgress = false
        @Volatile
        private var requestStop = false
        /**
         * Set from the default display in run before any cover URL is built; cover requests use
         * its width for both dimensions.
         */
        private var screenSize: Point? = null
        var buffer: ByteBuffer? = null
        /**
         * Collects every track id seen in this pass; cleanUp deletes track files whose id is not
         * in it.
         */
        var trackIDsToDownload: MutableSet<Int> = HashSet()
        /**
         * Reset at the start of each album, playlist and selection and set by any failed
         * downloadTrack, so one bad track keeps the parent from being flagged complete.
         */
        @Volatile
        private var trackDownloadFailed = false
        /**
         * Set right after submit in onStartCommand, so a later request can cancel this task.
         */
        @Volatile
        var future: Future<*>? = null

        fun isInProgress(): Boolean {
            return isInProgress
        }

        /**
         * Starting moves this task from planned to running; ending clears running, resets the
         * track, album and playlist ids and stops the service unless another task is already
         * planned. Every change sends DOWNLOAD_STATE_CHANGED.
         */
        private fun setInProgress(value: Boolean) {
            synchronized(this) {
                if (value) {
                    synchronized(SYNC) {
                        plannedQueueTask = null
                        runningQueueTask = this
                    }
                } else {
                    synchronized(SYNC) {
                        runningQueueTask = null
                    }
                    currentTrackId = 0
                    currentAlbumId = 0
                    currentPlaylistId = 0
                }
                isInProgress = value
                bm.sendBroadcast(Intent("DOWNLOAD_STATE_CHANGED"))
                @Suppress("KotlinConstantConditions")
                if (!value && plannedQueueTask == null) {
                    this@SyncService.stopSelf()
                }
            }
        }

        /**
         * Writes the volatile flag without taking the task lock that isStopRequested uses.
         */
        fun requestStopped() {
            requestStop = true
        }

        fun isStopRequested(): Boolean {
            synchronized(this) { return requestStop }
        }

        /**
         * A pass ends early on a stop request or a logged-out user. Every exit path, including the
         * catch, ends in setInProgress(false).
         */
        override fun run() {
            val db: DB
            setInProgress(true)

            //screen size
            val manager =
                applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = manager.defaultDisplay
            screenSize = Point()
            display.getSize(screenSize)

            //request downloads if user login
            val needDownload = Auth.isAuth()

            //stop request check
            if (isStopRequested() || !needDownload) {
                // When the user is not authorised, cleanUp runs before any downloadTrack, so
                // trackIDsToDownload is empty and every track file with a readable id is deleted
                // along with its DB entry.
                if (!needDownload) cleanUp()
                setInProgress(false)
                return
            }
            try {
                db = DB.instance()

                //check tracks deleted from server
                //get tracks from DB (downloads)
                val dbDownloadedTracks = db.downloadsTracks
                if (dbDownloadedTracks.size > 0) {
                    val dbDownloadedTracksIDs: MutableSet<Int> = HashSet()
                    run {
                        for (t in dbDownloadedTracks) dbDownloadedTracksIDs.add(t.id)
                    }

                    //check info for dbTracks on server
                    val notExistsTrackIds: MutableSet<Int> =
                        API.checkTracks(dbDownloadedTracksIDs)

                    //flag DB tracks on exists on server
                    for (t in dbDownloadedTracks) t.state = !notExistsTrackIds.contains(t.id)
                    // API.checkTracks returns the ids missing on the server; tracks flagged false
                    // are skipped here and removed below.
                    for (t in dbDownloadedTracks) {
                        if (!t.state) continue

                        //try download track
                        downloadTrack(t)

                        //stop request check
                        if (isStopRequested()) {
                            setInProgress(false)
                            return
                        }
                    }

                    //clear DB
                    db.transactionStart()
                    // Reached only when the loop above finishes without a stop, so a stopped pass
                    // leaves missing-track entries in DB.
                    if (!notExistsTrackIds.isEmpty()) {
                        for (trackID in notExistsTrackIds) db.removeDownload(1, trackID)
                    }
                    db.transactionCommit()
                }

                //sync albums
                val downloadAlbums = db.downloadsAlbums
                for (downloadAlbum in downloadAlbums) {
                    //download album
                    downloadAlbum(downloadAlbum)

                    //stop request check
                    if (isStopRequested()) {
                        setInProgress(false)
                        return
                    }
                }

                //sync playlists
                val playlists = db.downloadsPlaylists
                for (playlist in playlists) {
                    //download playlist
                    loadPlaylist(playlist)

                    //stop request check
                    if (isStopRequested()) {
                        setInProgress(false)
                        return
                    }
                }

                //sync selections
                val collections = db.downloadsSelections
                // Albums, then playlists, then selections are synced in that order, with a stop
                // check after each item; cleanUp runs only after all of them, once
                // trackIDsToDownload is complete.
                for (collection in collections) {
                    //download selection
                    downloadSelection(collection)

                    //stop request check
                    if (isStopRequested()) {
                        setInProgress(false)
                        return
                    }
                }

                //cleanup (tmp file, etc)
                cleanUp()
            } catch (e: Exception) {
                // Any exception, such as the NullPointerException from downloadAlbum, ends the
                // whole pass here, and cleanUp is skipped.
                Timber.e(e)
            }
            setInProgress(false)
        }

        /**
         * Downloads one cover at screen width unless its file already exists, blocking this thread
         * until the download thread finishes. Failures are logged and not rethrown, so a bad cover
         * never aborts the album or selection.
         */
        private fun loadCover(cover: String) {
            val finished: CountDownLatch
            try {
                //prepare
                val coverFileName = Utils.getImageFilename(cover)
                val coverFileExisting = localStorageUtils.findCoverFile(coverFileName)
                if (coverFileExisting != null) return
                // screenSize must already be set by run; it is non-null on every call from this
                // task.
                val coverURL = API.getImageUrlCommon(
                    cover,
                    screenSize!!.x,
                    screenSize!!.x,
                    ResizeType.resize
                )
                val connection: URLConnection =
                    FirebasePerfUrlConnection.instrument(URL(coverURL).openConnection()) as URLConnection
                connection.connect()

                //download
                val coverFileDl = localStorageUtils.getTempCoverFile(coverFileName)
                        ?: return
                val coverFileExisting2 = localStorageUtils.getCoverFile(coverFileName)
                        ?: return
                // The latch and the one-slot array let the download thread report completion and
                // any exception back to this blocked thread.
                finished = CountDownLatch(1)
                val ex = arrayOfNulls<Exception>(1)
                doFileDownloadAsync(
                    connection,
                    coverFileDl,
                    coverFileExisting2,
                    SyncServiceSyncTaskLoadCoverClosure(ex, finished)
                )
                finished.await() //await until finished
                // Rethrown only so the catch below logs it.
                if (ex[0] != null) throw ex[0]!!
            } catch (e: Exception) {
                Timber.e(e)
            }
        }

        /**
         * Fetches the full album from the API and stores it, falling back to the DB copy when the
         * call fails or returns null; if neither exists it clears currentAlbumId and throws,
         * ending the whole pass. Covers and then tracks are downloaded with progress broadcasts
         * after each.
         */
        @Throws(Exception::class)
        private fun downloadAlbum(albumDB: Album) {
            var albumFull: AlbumFull? = null

            //current album info
            currentAlbumId = albumDB.id
            currentAlbumProgress = 0
            trackDownloadFailed = false
            bm.sendBroadcast(Intent("DOWNLOAD_STATE_CHANGED"))
            sendDownloadProgress(albumDB.id, 2, currentAlbumProgress)
            val db = DB.instance()

            //get album tracks
            try {
                val album = API.getAlbumFull(albumDB.id).value

                //udate to DB and DB.tracks
                if (album != null) {
                    db!!.addOrUpdateAlbum(album)
                }
                albumFull = album
            } catch (e: Exception) {
                Timber.e(e)
            }
            if (albumFull == null) {
                albumFull = db.getAlbumFull(albumDB.id)
            }
            if (albumFull == null) {
                currentAlbumId = 0
                throw NullPointerException("albumFull is null")
            }

            //donwload cover
            if (isStopRequested()) return
            val covers = albumFull.covers
            // Progress counts the tracks, the covers and one unit for fetching the album info,
            // starting at that one unit. With 3 tracks and 1 cover, max is 5: the cover gives 2/5
            // = 40%, then the tracks give 60, 80 and 100%.
            var maxProgress = albumFull.tracks.size + 1f + covers.size
            var currentProgress = 1f
            for (cover in covers) {
                loadCover(cover)
                if (isStopRequested()) return
                currentAlbumProgress = (++currentProgress / maxProgress * 100).toInt()
                sendDownloadProgress(albumDB.id, 2, currentAlbumProgress)
            }
            // Tracks whose state is false are skipped without moving progress, so the bar can end
            // below 100%. The album is flagged complete only when no track set
            // trackDownloadFailed.
            if (albumFull.tracks.size > 0) {
                currentAlbumProgress = (currentProgress / maxProgress * 100).toInt()
                sendDownloadProgress(albumDB.id, 2, currentAlbumProgress)
                for (track in albumFull.tracks) {
                    if (!track.state) continue
                    downloadTrack(track)
                    currentAlbumProgress = (++currentProgress / maxProgress * 100).toInt()
                    sendDownloadProgress(albumDB.id, 2, currentAlbumProgress)
                    if (isStopRequested()) return // stop request check
                }
            }

            //mark album as complete
            if (!trackDownloadFailed) db.setDownloadFlag(2, albumDB.id, 1)
            // On a stop return above, currentAlbumId stays set until setInProgress(false) resets
            // it.
            currentAlbumId = 0

            // send broadcast for updating UI.
            bm.sendBroadcast(Intent("DOWNLOAD_STATE_CHANGED"))
            sendDownloadProgress(albumDB.id, 2)
        }

        /**
         * Same steps as downloadAlbum, except that a failed or null API call keeps the passed DB
         * selection instead of throwing, and only one optional cover is loaded.
         */
        @Throws(Exception::class)
        private fun downloadSelection(collectionDB: Selection) {
            var selection: Selection = collectionDB

            //current selection info
            currentSelectionId = collectionDB.id
            currentSelectionProgress = 0
            trackDownloadFailed = false
            bm.sendBroadcast(Intent("DOWNLOAD_STATE_CHANGED"))
            sendDownloadProgress(
                collectionDB.id,
                4,
                currentSelectionProgress
            )
            val db = DB.instance()

            //get selection tracks
            try {
                val collection = API.getSelectionDetails(collectionDB.id)

                //udate to DB and DB.tracks
                if (collection != null) {
                    db!!.addOrUpdateSelection(collection)
                    selection = collection
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
            val tracks: List<Track> = selection.tracks

            //download cover
            if (isStopRequested()) return
            var currentProgress = 1f
            // The cover adds one unit only when present. With a cover and 4 tracks, max is 6 and
            // the cover gives 2/6 = 33%; without a cover, max is 5 and the first report is 1/5 =
            // 20%.
            var maxProgress = tracks.size + 1f
            if (selection.cover != null) {
                maxProgress++
                loadCover(selection.cover)
                currentProgress++
                currentSelectionProgress = (currentProgress / maxProgress * 100).toInt()
                sendDownloadProgress(
                    selection.id,
                    4,
                    currentSelectionProgress
                )
            }
            if (tracks.size > 0) {
                currentSelectionProgress = (currentProgress / maxProgress * 100).toInt()
                sendDownloadProgress(
                    selection.id,
                    4,
                    currentSelectionProgress
                )
                for (track in tracks) {
                    if (!track.state) continue
                    downloadTrack(track)
                    currentSelectionProgress = (++currentProgress / maxProgress * 100).toInt()
                    sendDownloadProgress(
                        selection.id,
                        4,
                        currentSelectionProgress
                    )
                    if (isStopRequested()) return // stop request check
                }
            }

            //mark selection as complete
            if (!trackDownloadFailed) db.setDownloadFlag(4, selection.id, 1)
            currentSelectionId = 0

            // send broadcast for updating UI.
            bm.sendBroadcast(Intent("DOWNLOAD_STATE_CHANGED"))
            sendDownloadProgress(selection.id, 4)
        }

        /**
         * Fetches the playlist's tracks from the API and stores them on the playlist in DB; on any
         * exception it reads the stored tracks instead. The playlist is flagged complete when no
         * track failed.
         */
        @Throws(Exception::class)
        private fun loadPlaylist(playlist: Playlist) {
            var allTracks: List<Track>

            //current playlist info
            currentPlaylistId = playlist.id
            currentPlaylistProgress = 0
            trackDownloadFailed = false
            bm.sendBroadcast(Intent("DOWNLOAD_STATE_CHANGED"))
            sendDownloadProgress(
                playlist.id,
                3,
                currentPlaylistProgress
            )
            val db = DB.instance()

            //get all tracks from playlist
            try {
                allTracks = API.getTrackList(playlist.id)

                //and update to DB
                db!!.setTracksToPlaylist(playlist.id, allTracks)
            } catch (e: Exception) {
                Timber.e(e)
                allTracks = db!!.getTracksFromPlaylist(playlist.id)
            }

            //download tracks
            if (isStopRequested()) return
            if (allTracks.size > 0) {
                // One unit stands for fetching the list. With 4 tracks, max is 5: the first report
                // is 20%, then each downloaded track adds 20%.
                var maxProgress = allTracks.size + 1f
                var currentProgress = 1f
                currentPlaylistProgress = (currentProgress / maxProgress * 100).toInt()
                sendDownloadProgress(
                    playlist.id,
                    3,
                    currentPlaylistProgress
                )
                for (track in allTracks) {
                    if (!track.state) continue
                    downloadTrack(track)
                    currentPlaylistProgress = (++currentProgress / maxProgress * 100).toInt()
                    sendDownloadProgress(
                        playlist.id,
                        3,
                        currentPlaylistProgress
                    )
                    if (isStopRequested()) return // stop request check
                }
            }

            //mark playlist as complete
            if (!trackDownloadFailed) db.setDownloadFlag(3, playlist.id, 1)
            currentPlaylistId = 0

            // send broadcast for updating UI.
            bm.sendBroadcast(Intent("DOWNLOAD_STATE_CHANGED"))
            sendDownloadProgress(playlist.id, 3)
        }

        //remove all useless files
        private fun cleanUp() {
            // Temp files are removed first; track files are kept only when their id was collected
            // this pass, and cover files only when their name is in the set from Utils.
            val neededCovers: MutableSet<String> = Utils.getAllCoverFileNamesToDownload()
            val db = DB.instance()

            //remove all tmp files
            localStorageUtils.deleteTempFiles()

            //clean unused tracks
            val trackFiles = localStorageUtils.getAllTrackFiles()
            run {
                for (trackFile in trackFiles) {
                    val id = Utils.getIdByFile(trackFile)
                    // An id of -1 is kept on disk; any other unlisted track loses its type-1
                    // download entry and its file.
                    if (id != -1 && !trackIDsToDownload.contains(id)) {
                        // clear DB
                        db!!.removeDownload(1, id)
                        // remove file
                        trackFile.delete()
                    }
                }
            }

            //clean unused covers
            val coverFiles = localStorageUtils.getAllCoverFiles()
            run {
                for (coverFile in coverFiles) {
                    if (!neededCovers.contains(coverFile.name)) {
                        coverFile.delete()
                    }
                }
            }
        }

        /**
         * Downloads one track file and its missing covers, reporting progress as the share of an
         * estimated byte total. On failure it logs and sets trackDownloadFailed. On a stop before
         * connecting it ends the task itself; on a later stop it returns early and skips the
         * end-of-track reset and broadcasts.
         */
        private fun downloadTrack(track: Track) {

            //save needed tracks
            trackIDsToDownload.add(track.id)
            // The id is recorded before the stop check, so cleanUp keeps even a track that was not
            // fetched this time.
            if (isStopRequested()) {
                setInProgress(false)
                return
            }

            //current track info
            currentTrackId = track.id
            currentTrackProgress = 0
            bm.sendBroadcast(Intent("DOWNLOAD_STATE_CHANGED"))
            sendDownloadProgress(track.id, 1, currentTrackProgress)

            //download
            try {

                //check track file exists
                var trackFileExists = false
                // An existing local file means no track URL is requested; only the missing covers
                // are fetched.
                if (track.findLocalFileInMainThread() != null) {
                    trackFileExists = true
                }

                //get URL's
                var trackURL: String? = null
                if (!trackFileExists) {
                    trackURL = API.getTrackURL(track.id, 1)
                }
                val coversURL = HashMap<String?, String?>()
                val neededCovers = track.getAllNeededCovers()
                for (cover in neededCovers) {
                    val coverFileName = Utils.getImageFilename(cover)
                    val coverFileExisting = localStorageUtils.findCoverFile(coverFileName)
                    if (coverFileExisting != null) continue
                    // Without a screen size no cover URLs are built, so covers are skipped for
                    // this track.
                    if (screenSize != null) {
                        val coverURL = API.getImageUrlCommon(
                            cover,
                            screenSize!!.x,
                            screenSize!!.x,
                            ResizeType.resize
                        )
                        coversURL[cover] = coverURL
                    }
                }

                //stop request check
                if (isStopRequested()) return

                //get size (create connections)
                var maxProgress = 0
                // The byte total is the track's content length plus 102400 per missing cover. A
                // 5,000,000-byte track with 2 missing covers gives 5,204,800.
                var trackContentLength = 0
                var trackConnection: URLConnection? = null
                if (trackURL != null) {
                    trackConnection = FirebasePerfUrlConnection.instrument(URL(trackURL)
                        .openConnection()) as URLConnection
                    trackConnection.connect()
                    trackContentLength = trackConnection.contentLength
                    maxProgress += trackContentLength
                }
                // each cover is estimated at 100 KB
                if (coversURL.size > 0) maxProgress += coversURL.size * 102400
                // Copied to a val so the value can be handed to the closures below.
                val maxProgress1 = maxProgress

                //download track
                if (trackConnection != null) {

                    //prepare
                    val trackFileDl = localStorageUtils.getTempTrackFile(track.id)
                            ?: return
                    // If either file can't be created the method returns early, without an error,
                    // a failure flag or the end-of-track broadcasts.
                    val trackFile = localStorageUtils.getTrackFile(track.id) ?: return

                    //start download
                    val finished = CountDownLatch(1)
                    // Each download gets its own latch and result slots; the exception and stop
                    // slots are read after await, after the download thread counts down.
                    val ex = arrayOfNulls<Exception>(1)
                    val stopReq = booleanArrayOf(false)
                    doFileDownloadAsync(
                        trackConnection,
                        trackFileDl,
                        trackFile,
                        SyncServiceSyncTaskDownloadTrackClosure(this, maxProgress1, track, stopReq, ex, finished)
                    )

                    //wait
                    finished.await()
                    if (ex[0] != null) throw ex[0]!!
                    // A stop seen during the transfer skips the covers and the end-of-track reset.
                    if (stopReq[0]) return
                }

                //download all track covers
                for ((cover, value) in coversURL) {
                    val coverURL = value
                    val coverFileName = Utils.getImageFilename(cover)
                    // Re-checked right before connecting, so a file that already exists by now is
                    // not downloaded again.
                    val coverFileExisting = localStorageUtils.findCoverFile(coverFileName)
                    if (coverFileExisting != null) continue
                    val coverConnection: URLConnection =
                        FirebasePerfUrlConnection.instrument(URL(coverURL).openConnection()) as URLConnection
                    coverConnection.connect()
                    val coverContentLength = coverConnection.contentLength

                    //prepare
                    val coverFileDl = localStorageUtils.getTempCoverFile(coverFileName)
                            ?: return
                    val coverFileE = localStorageUtils.getCoverFile(coverFileName) ?: return

                    //start download
                    val finished = CountDownLatch(1)
                    val ex = arrayOfNulls<Exception>(1)
                    val stopReq = booleanArrayOf(false)
                    doFileDownloadAsync(
                        coverConnection,
                        coverFileDl,
                        coverFileE,
                        SyncServiceSyncTaskDownloadTrackClosure2(
                            this,
                            coverContentLength,
                            trackContentLength,
                            maxProgress1,
                            track,
                            stopReq,
                            ex,
                            finished
                        )
                    )

                    //wait
                    finished.await()
                    if (ex[0] != null) throw ex[0]!!
                    if (stopReq[0]) return
                }
            } catch (e: Exception) {
                // Any error, including one rethrown from a download thread, marks the current
                // album, playlist or selection as not complete.
                Timber.e(e)
                trackDownloadFailed = true
            }

            //end track
            currentTrackId = 0
            // Sent with the default progress of -1 to close this track's progress.
            currentTrackProgress = 0
            sendDownloadProgress(track.id, 1)
            bm.sendBroadcast(Intent("DOWNLOAD_STATE_CHANGED"))
        }

        //runs the download on a new thread, the notifier reports the result
        private fun doFileDownloadAsync(
            connection: URLConnection,
            tmpFile: File,
            resultFile: File,
            notifier: IDownloadNotifier
        ) {
            // Each transfer gets a fresh thread while the caller waits on its latch, so downloads
            // still run one at a time.
            Thread(
                SyncServiceSyncTaskDoFileDownloadAsyncClosure(this, notifier, connection, tmpFile, resultFile)
            ).start()
        }
    }

    /**
     * The callback a download thread uses to report the start, byte counts and the end, with an
     * interruption flag and any exception.
     */
    interface IDownloadNotifier {
        fun onStart()
        fun onProgress(bytes: Int)
        fun onFinish(interrupted: Boolean, exception: Exception?)
    }

    /**
     * State shared by every SyncTask and read by other classes: the two task slots, the sync flag
     * and the current item ids with their progress.
     */
    companion object {
        private const val ACTION_REQUESTSYNC = "ACTION_REQUESTSYNC"
        /**
         * The shared boxed Boolean.FALSE serves as the lock object for the two task references.
         */
        val SYNC = java.lang.Boolean.FALSE
        /**
         * Set and cleared only through setInProgress and read or cancelled by onStartCommand.
         */
        @Volatile
        var runningQueueTask: SyncTask? = null
        /**
         * Set by onStartCommand and cleared when that task starts running; if it is null when a
         * task ends, the service stops.
         */
        @Volatile
        var plannedQueueTask: SyncTask? = null
        /**
         * True only while a task has reached setInProgress(true) and not yet ended.
         */
        val isSyncing: Boolean
            get() {
                @Suppress("KotlinConstantConditions")
                synchronized(SYNC) {
                    return runningQueueTask != null && runningQueueTask!!.isInProgress()
                }
            }

        /**
         * An IllegalStateException from startService, such as when the platform refuses to start a
         * service from the background, is logged rather than thrown.
         */
        @JvmStatic
        fun startSync(context: Context) {
            try {
                context.startService(getStartSyncIntent(context))
            } catch (e: IllegalStateException) {
                Timber.e(e)
            }
        }

        /**
         * Plain per-item ids and percentages that are reset to 0 when an item ends; the selection
         * pair is not reset by setInProgress(false).
         */
        var currentTrackId = 0
        var currentTrackProgress = 0
        var currentAlbumId = 0
        var currentAlbumProgress = 0
        var currentPlaylistId = 0
        var currentPlaylistProgress = 0
        var currentSelectionId = 0
        var currentSelectionProgress = 0
        /**
         * Builds the single intent used both to start a sync and to release the wakeful hold in
         * onDestroy.
         */
        fun getStartSyncIntent(context: Context?): Intent {
            val intent = Intent(context, SyncService::class.java)
            intent.action = ACTION_REQUESTSYNC
            return intent
        }
    }
}
