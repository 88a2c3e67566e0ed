/*
 * Runs a background sync of the user's likes and playlists with the server, then deletes cover
 * files that are no longer needed. A sync request from onStartCommand queues a SyncTask on a
 * single-thread executor. That task pushes pending like and unlike changes, replaces local
 * playlists and liked collections with the server's, and then refreshes liked albums, the tracks
 * of the user's playlists and liked selections one item at a time. The static fields
 * plannedQueueTask and runningQueueTask are shared by the service and the task: requests that
 * arrive before a planned task starts merge into it, and the service stops itself once a pass ends
 * with nothing planned. Progress goes out as local broadcasts.
 */
package com.garvotix.music.core.data.legacy;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.IBinder;
import android.view.Display;
import android.view.WindowManager;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvotix.music.core.data.legacy.api.API;
import com.garvotix.music.core.data.legacy.api.ApiErrorException;
import com.garvotix.music.core.data.legacy.api.NetworkUnavaliableException;
import com.garvotix.music.core.data.legacy.db.DB;
import com.garvotix.music.core.data.legacy.entity.Album;
import com.garvotix.music.core.data.legacy.entity.AlbumFull;
import com.garvotix.music.core.data.legacy.entity.Like;
import com.garvotix.music.core.data.legacy.entity.MyCollection;
import com.garvotix.music.core.data.legacy.entity.Playlist;
import com.garvotix.music.core.data.legacy.entity.ResizeType;
import com.garvotix.music.core.data.legacy.entity.Selection;
import com.garvotix.music.core.util.LocalStorageUtils;
import com.garvotix.music.core.util.NetworkUtils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.koin.java.standalone.KoinJavaComponent;

import timber.log.Timber;

public class LikesAndPlaylistsSyncService extends Service {

    /**
     * Sent under EXTRA_SERVICE_STEP in "LIKES_CHANGED" broadcasts: START when a task begins,
     * LIKES_UPDATED after the like tables are committed, and STOP when the task ends for any
     * reason.
     */
    public enum ServiceStep {START, LIKES_UPDATED, STOP}

    private Prefs prefs = KoinJavaComponent.get(Prefs.class);
    private LocalStorageUtils localStorageUtils = KoinJavaComponent.get(LocalStorageUtils.class);
    private LocalBroadcastManager broadcastManager = KoinJavaComponent.get(LocalBroadcastManager.class);
    private NetworkUtils networkUtils = KoinJavaComponent.get(NetworkUtils.class);

    /**
     * Broadcast once the tracks of every user playlist have been refreshed, before selections are
     * processed.
     */
    public static final String ACTION_PLAYLISTS_UPDATED = "ACTION_PLAYLISTS_UPDATED";
    public static final String EXTRA_SERVICE_STEP = "EXTRA_SERVICE_STEP";


    public LikesAndPlaylistsSyncService() {
    }

    /**
     * A single worker thread, so queued SyncTasks run strictly one after another and never
     * overlap.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();

    private class SyncTask implements Runnable {
        private volatile Future<?> future;
        /**
         * Both flags are read and written while holding the task's own monitor, in setInProgress,
         * isInProgress, requestStopped and isStopRequested.
         */
        private volatile boolean inProgress;
        private volatile boolean requestStop;

        /**
         * ids collects the pending-row ids from all four processPending calls, and they are
         * deleted together inside the like transaction; add and remove are cleared and reused for
         * each type.
         */
        Set<Integer> ids = new HashSet<Integer>();
        Set<Integer> add = new HashSet<Integer>();
        Set<Integer> remove = new HashSet<Integer>();
        /**
         * Filled at the start of run only when a WindowManager is available; downloadCover reads
         * screenSize.x.
         */
        private Point screenSize;

        @Override
        public void run() {
            // Marks this task as running before anything else. This clears plannedQueueTask so a
            // new request can plan a follow-up pass, and it sends the START broadcast.
            setInProgress(true);
            WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                screenSize = new Point();
                display.getSize(screenSize);
            }

            // Every early return goes through setInProgress(false), so STOP is still broadcast and
            // the service can stop itself.
            if (isStopRequested() || !networkUtils.isConnected() || !Auth.isAllowCollection()) {
                setInProgress(false);
                return;
            }
            try {
                DB db = DB.instance();

                ArrayList<Playlist> playlists = API.getPlaylists();
                // Local playlists missing from the server's list are removed first; the rest are
                // then inserted or updated one by one, with a "PLAYLISTS_CHANGED" broadcast for
                // each.
                db.removeNotActualPlaylists(playlists);
                for (Playlist playlist : playlists) {
                    db.addOrUpdatePlaylist(playlist);
                    Intent intent = new Intent("PLAYLISTS_CHANGED");
                    intent.putExtra("EXTRA_PLAYLIST", playlist);
                    broadcastManager.sendBroadcast(intent);
                }

                // Pending local changes are pushed before the collection is fetched. If any API
                // call throws, run's catch is reached, the pending rows are not deleted and they
                // are sent again on the next pass.
                processPending(1, "track");
                processPending(2, "album");
                processPending(3, "collection");
                processPending(4, "people");


                MyCollection myCollection = API.getMyCollection();

                // Stores the server-side playlist ids of the four collection lists.
                prefs.setCollectionTracksId(myCollection.playlistTracksId);
                prefs.setCollectionAlbumsId(myCollection.playlistAlbumsId);
                prefs.setCollectionCollectionsId(myCollection.playlistCollectionsId);
                prefs.setCollectionPeoplesId(myCollection.playlistPeoplesId);
                // The four liked tables and the deletion of the pushed pending rows are committed
                // together; an exception before the commit is undone by the rollback loop in the
                // catch below.
                db.transactionStart();
                db.cloudLikes_setLikedTracks(myCollection.tracks);
                db.cloudLikes_setLikedAlbums(myCollection.albums);
                db.cloudLikes_setLikedSelections(myCollection.selections);
                db.cloudLikes_setLikedPeoples(myCollection.peoples);
                if (ids.size() > 0) {
                    db.deleteLikesPending(ids);
                }
                db.transactionCommit();
                Intent intent = new Intent("LIKES_CHANGED");
                intent.putExtra(EXTRA_SERVICE_STEP, ServiceStep.LIKES_UPDATED);
                broadcastManager.sendBroadcast(intent);


                // Each album is fetched on its own, so a failure is only logged and the loop goes
                // on. A stop request is checked after each item and returns before cleanUp.
                for (Album album : db.getLikedAlbums()) {
                    try {
                        db.addOrUpdateAlbum((AlbumFull) API.getAlbumFull(album.id).getValue());
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                    if (isStopRequested()) {
                        setInProgress(false);
                        return;
                    }
                }
                for (Playlist playlist : db.getUserPlaylists(Auth.getUser().id)) {
                    try {
                        db.setTracksToPlaylist(playlist.id, API.getTrackList(playlist.id));
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                    if (isStopRequested()) {
                        setInProgress(false);
                        return;
                    }
                }
                broadcastManager.sendBroadcast(new Intent(ACTION_PLAYLISTS_UPDATED));
                for (Selection selection : db.getLikedSelections()) {
                    try {
                        db.addOrUpdateSelection(API.getSelectionDetails(selection.id));
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                    if (isStopRequested()) {
                        setInProgress(false);
                        return;
                    }
                }

                // Cover clean-up runs only after a full pass with no stop request.
                cleanUp();
            } catch (Exception e) {
                Timber.e(e);
                DB db = DB.instance();
                while (db.isTransaction()) db.transactionRollback();
            }
            setInProgress(false);
        }

        /**
         * Requests a square image whose side is the screen width and streams it into tmpImage,
         * which is then renamed to image. A stop request during the copy closes both channels,
         * deletes the temp file and returns false.
         */
        private boolean downloadCover(String coverUrl, File tmpImage, File image) throws IOException {

            String url = API.getImageUrlCommon(coverUrl, screenSize.x, screenSize.x, ResizeType.resize);
            URL website = new URL(url);
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(website.openConnection());
            connection.connect();

            ReadableByteChannel rbc = Channels.newChannel(connection.getInputStream());
            FileOutputStream fos = new FileOutputStream(tmpImage);
            FileChannel fc = fos.getChannel();
            ByteBuffer bb = ByteBuffer.allocateDirect(8192);
            while (true) {
                // The loop runs until the source reaches end of stream (read returns -1) and the
                // buffer is empty. flip, write and compact keep any unwritten bytes for the next
                // pass, so the tail is still written after end of stream.
                if (!(rbc.read(bb) > -1 || bb.position() > 0)) {
                    break;
                }
                ((Buffer) bb).flip();
                fc.write(bb);
                bb.compact();
                if (isStopRequested()) {
                    rbc.close();
                    fc.close();
                    tmpImage.delete();
                    return false;
                }
            }
            rbc.close();
            fc.close();
            tmpImage.renameTo(image);
            return true;
        }


        /**
         * Turns the pending rows of one type into net sets, in the order the DB returns them, so a
         * later row for the same item wins. For example, add 5 then remove 5 leaves add={} and
         * remove={5}. The result is one like call and one unlike call for the type; every row id
         * goes into ids whatever its kind.
         */
        private void processPending(int type, String action) throws NetworkUnavaliableException, ApiErrorException {
            add.clear();
            remove.clear();
            for (Like.Pending pending : DB.instance().getLikesPending(type)) {
                ids.add(pending.id);
                if (pending.isAdd()) {
                    add.add(pending.itemId);
                    remove.remove(pending.itemId);
                }
                if (pending.isRemove()) {
                    add.remove(pending.itemId);
                    remove.add(pending.itemId);
                }
            }
            if (add.size() > 0) API.like(action, add);
            if (remove.size() > 0) API.unlike(action, remove);
        }

        /**
         * Start moves this task from planned to running. At the end the service stops itself only
         * if no new task was planned in the meantime, so a request that arrives during a pass
         * keeps the service alive for the next one.
         */
        private void setInProgress(boolean inProgress) {
            synchronized (this) {
                if (inProgress) {
                    plannedQueueTask = null;
                    runningQueueTask = this;
                } else {
                    runningQueueTask = null;
                }
                this.inProgress = inProgress;
                Intent intent = new Intent("LIKES_CHANGED");
                intent.putExtra(EXTRA_SERVICE_STEP, inProgress ? ServiceStep.START : ServiceStep.STOP);
                broadcastManager.sendBroadcast(intent);
                if (!inProgress && plannedQueueTask == null) {
                    stopSelf();
                }
            }
        }

        public boolean isInProgress() {
            synchronized (this) {
                return inProgress;
            }
        }

        /**
         * Only sets the flag; run and downloadCover poll it between items or chunks and then end
         * early.
         */
        public void requestStopped() {
            synchronized (this) {
                requestStop = true;
            }
        }

        public boolean isStopRequested() {
            synchronized (this) {
                return requestStop;
            }
        }

        /**
         * Deletes temp files, then every stored cover file whose name is not among the hashed
         * names of covers still referenced by liked or downloaded content.
         */
        private void cleanUp() {
            localStorageUtils.deleteTempFiles();
            Set<String> allCoverFileNamesToDownload = Utils.getAllCoverFileNamesToDownload();
            for (File file : localStorageUtils.getAllCoverFiles()) {
                if (!allCoverFileNamesToDownload.contains(file.getName())) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Shared by every service instance and task. isSyncing reads runningQueueTask, and
     * onStartCommand uses plannedQueueTask to merge requests.
     */
    static SyncTask runningQueueTask;
    static SyncTask plannedQueueTask;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only ACTION_REQUESTSYNC starts work. A request while a task is planned but not yet
        // started is merged into it; a request while a task is running plans one more pass after
        // it.
        if (ACTION_REQUESTSYNC.equals(intent.getAction())) {
            if (plannedQueueTask==null) {
                plannedQueueTask = new SyncTask();
                plannedQueueTask.future = executor.submit(plannedQueueTask);
            }

        }
        return START_REDELIVER_INTENT | START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        WakefulBroadcastReceiver.completeWakefulIntent(getStartSyncIntent(this));
        super.onDestroy();
    }

    private static final String ACTION_REQUESTSYNC = "ACTION_REQUESTSYNC";

    /**
     * True only while a task is between setInProgress(true) and setInProgress(false).
     */
    public static boolean isSyncing() {
        SyncTask task = runningQueueTask;
        return task != null && task.isInProgress();
    }

    /**
     * Any exception from startService is logged and not passed on to the caller.
     */
    public static void startSync(Context context) {
        try {
            context.startService(getStartSyncIntent(context));
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Built the same way for starting the service and for completeWakefulIntent in onDestroy.
     */
    public static Intent getStartSyncIntent(Context context) {
        Intent intent = new Intent(context, LikesAndPlaylistsSyncService.class);
        intent.setAction(ACTION_REQUESTSYNC);
        return intent;
    }


}
