/*
 * Keeps the app's local SQLite store: tracks, albums, people, categories, playlists, selections,
 * stations, shopwindows and showcases, plus likes, downloads, saved orderings and key-value
 * extras. Entity rows live in one table each, and ordered parent-to-child links such as album
 * tracks, playlist tracks, selection members and showcase contents are typed rows in Relations.
 * Writers upsert the children first and then replace the whole link list with setRelations;
 * readers fetch ids through a relation and then batch-load the entities by id. Most writers nest
 * transactionStart/transactionCommit on one cached writable handle, so a top-level call commits as
 * one unit. Likes merge a server snapshot in CloudLikes with a local journal in LikesPending, and
 * downloads and extras sit behind in-memory caches keyed by type and id.
 */
package com.garvotix.music.core.data.legacy.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvotix.music.core.analytics.Analytics;
import com.garvotix.music.core.data.legacy.L;
import com.garvotix.music.core.data.legacy.LikesAndPlaylistsSyncService;
import com.garvotix.music.core.data.legacy.SyncService;
import com.garvotix.music.core.data.legacy.Utils;
import com.garvotix.music.core.data.legacy.comparators.ComparatorById;
import com.garvotix.music.core.data.legacy.entity.Album;
import com.garvotix.music.core.data.legacy.entity.AlbumFull;
import com.garvotix.music.core.data.legacy.entity.Category;
import com.garvotix.music.core.data.legacy.entity.Download;
import com.garvotix.music.core.data.legacy.entity.IId;
import com.garvotix.music.core.data.legacy.entity.Like;
import com.garvotix.music.core.data.legacy.entity.People;
import com.garvotix.music.core.data.legacy.entity.Playlist;
import com.garvotix.music.core.data.legacy.entity.Selection;
import com.garvotix.music.core.data.legacy.entity.ShopWindowSelections;
import com.garvotix.music.core.data.legacy.entity.ShowCase;
import com.garvotix.music.core.data.legacy.entity.Station;
import com.garvotix.music.core.data.legacy.entity.Track;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.collections4.list.SetUniqueList;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.collections4.map.ReferenceMap;
import org.koin.java.standalone.KoinJavaComponent;

/**
 * SQLiteOpenHelper subclass used as a process-wide singleton through instance(). Its constructor
 * opens the writable database at once, so building the object runs onCreate or onUpgrade before
 * any other method can query.
 */
public class DB extends SQLiteOpenHelper {

    /**
     * Resolved from Koin when the class is initialised; instance(), the like methods and the
     * download methods all use this static context, not a context passed to the constructor.
     */
    public static Context context = KoinJavaComponent.get(Context.class);

    public static final String DB_NAME = "data.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so every
     * schema change needs both a new step in the onUpgrade chain and the same change in the CREATE
     * statements used by onCreate.
     */
    private static final int DB_VERSION = 18;

    /**
     * Sends every like, unlike, download and remove broadcast made here; LocalBroadcastManager
     * delivers these intents only inside the app process.
     */
    private LocalBroadcastManager broadcastManager = KoinJavaComponent.get(LocalBroadcastManager.class);

    /**
     * Shared instance created lazily by instance().
     */
    private static DB instance;
    /**
     * Writable handle opened once by db() and reused by every query; transaction nesting is
     * tracked on this handle, so all writes must go through it.
     */
    SQLiteDatabase db;

    /**
     * Remembers hasDownload answers per (type, id), false answers included, so repeated checks
     * skip the query. addDownload stores true and removeDownload drops the entry; a change made to
     * Downloads any other way is not seen by this cache.
     */
    MultiKeyMap<Integer, Boolean> downloadsCache = new MultiKeyMap<>();
    /**
     * Extras maps keyed by (extends type, id). The backing ReferenceMap built with its default
     * constructor holds values through soft references, so an entry may vanish under memory
     * pressure and fillExtends then rereads the table.
     */
    MultiKeyMap<Integer, Map<?, ?>> extendsCache = MultiKeyMap.multiKeyMap(new ReferenceMap<>());

    private static final String TABLE_ORDERS = "Orders";
    public static final String TABLE_PLAYLISTS = "Playlists";
    public static final String TABLE_TRACKS = "Tracks";
    public static final String TABLE_ALBUMS = "Albums";
    private static final String TABLE_CATEGORIES = "Categories";
    public static final String TABLE_PEOPLES = "Peoples";
    private static final String TABLE_RELATIONS = "Relations";
    private static final String TABLE_LIKESPENDING = "LikesPending";
    private static final String TABLE_CLOUDLIKES = "CloudLikes";
    private static final String TABLE_DOWNLOADS = "Downloads";
    private static final String TABLE_STATIONS = "Stations";
    private static final String TABLE_EXTENDS = "Extends";
    private static final String TABLE_SHOPWINDOWS = "Shopwindows";
    private static final String TABLE_SELECTIONS = "Selections";
    private static final String TABLE_SHOWCASE = "ShowCase";

    /**
     * Column names shared by the CREATE statements, the upgrade steps and every read and write
     * below; changing a value here changes all SQL built in this class but not the columns of
     * databases already on a device.
     */
    public static final String COLUMN_COVER = "cover";
    public static final String COLUMN_COVER2 = "cover2";
    public static final String COLUMN_COVER3 = "cover3";
    public static final String COLUMN_PEOPLEIDS = "people_ids";
    public static final String COLUMN_DIR = "dir";
    public static final String COLUMN_HAS_LYRIC = "has_lyrics";
    public static final String COLUMN_LYRICS = "lyrics";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_ENNAME = "en_name";
    public static final String COLUMN_KZNAME = "kz_name";
    public static final String COLUMN_ENSUBTITLE = "en_subtitle";
    public static final String COLUMN_KZSUBTITLE = "kz_subtitle";
    private static final String COLUMN_VALUE = "value";
    private static final String COLUMN_SYSNAME = "sysname";
    private static final String COLUMN_SLUG = "slug";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_PAGES = "pages";
    private static final String COLUMN_LAST_UPDATE_TIME = "lastUpdateTime";
    private static final String COLUMN_CATEGORY_ID = "categoryId";

    private static final String COLUMN_KEY = "key";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_USER_ID = "user_id";
    private static final String COLUMN_IS_PUBLIC = "is_public";
    private static final String COLUMN_NAME_KZ = "name_kz";
    private static final String COLUMN_NAME_EN = "name_en";
    private static final String COLUMN_TRACKS = "tracks";
    private static final String COLUMN_DURATION = "duration";
    private static final String COLUMN_PARNT = "parent";
    private static final String COLUMN_ITEM_ID = "item_id";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_SUBTITLE = "subtitle";
    private static final String COLUMN_TRACKS_COUNT = "tracksCount";
    private static final String COLUMN_ALBUMS_COUNT = "albumsCount";
    private static final String COLUMN_ALBUM = "album";
    private static final String COLUMN_DESCRIPTION = "description";
    private static final String COLUMN_POSITION = "position";
    private static final String COLUMN_FLAGS = "flags";

    /**
     * Values of the type column in Extends, telling which map of a shopwindow or showcase a row
     * belongs to; the id column then holds that shopwindow or showcase id.
     */
    private static final int EXTENDS_SHOPWINDOW_NAMES = 0x01;
    private static final int EXTENDS_SHOPWINDOW_IMG_SQUARE = 0x02;
    private static final int EXTENDS_SHOPWINDOW_IMG_WIDE = 0x03;
    private static final int EXTENDS_SHOWCASE_TITLES = 0x04;
    private static final int EXTENDS_SHOWCASE_DESCRIPTIONS = 0x05;


    /**
     * Values of the type column in Relations. parent holds the id of the owning entity named
     * first, item_id the child id, and position the child's place in that parent's list.
     */
    public static final int RELATION_PLAYLIST_TRACK = 0x01;
    public static final int RELATION_ALBUM_TRACK = 0x02;
    public static final int RELATION_ALBUM_CATEGORY = 0x03;
    public static final int RELATION_ALBUM_PEOPLE = 0x04;
    public static final int RELATION_TRACK_PEOPLE = 0x05;

    public static final int RELATION_SHOPWINDOW_SELECTION = 0x07;
    public static final int RELATION_SELECTION_TRACKS = 0x08;
    public static final int RELATION_SELECTION_ALBUM = 0x09;
    public static final int RELATION_SELECTION_PEOPLES = 0x0a;
    public static final int RELATION_SELECTION_CATEGORIES = 0x0b;

    /**
     * Showcase link types. The first four use the showcase id as parent; the last three use a
     * people or album id as parent, so they are shared by any showcase that writes the same people
     * or album.
     */
    public static final int RELATION_SHOWCASE_ALBUMS = 0x0c;
    public static final int RELATION_SHOWCASE_SELECTIONS = 0x0d;
    public static final int RELATION_SHOWCASE_PEOPLES = 0x0e;
    public static final int RELATION_SHOWCASE_TRACKS = 0x0f;
    public static final int RELATION_SHOWCASE_TRACKS_PEOPLES = 0x10; // people.id -> track.ids
    public static final int RELATION_SHOWCASE_TRACKS_ALBUMS = 0x11; // album.id -> track.ids
    public static final int RELATION_SHOWCASE_GENRES_PEOPLES = 0x12; // people.id -> genre ids


    /**
     * Playlist rows. user_id and is_public come from the step after version 17 on upgraded
     * databases, where earlier steps also left extra text columns that fresh installs do not have.
     */
    private static final String CREATE_TABLE_PLAYLISTS = "CREATE TABLE IF NOT EXISTS `" + TABLE_PLAYLISTS + "` ("
            + "`" + COLUMN_ID + "` INTEGER PRIMARY KEY NOT NULL UNIQUE, "
            + "`" + COLUMN_NAME + "` TEXT, "
            + "`" + COLUMN_TRACKS + "` INTEGER DEFAULT 0, "
            + "`" + COLUMN_DURATION + "` INTEGER DEFAULT 0, "
            + "`" + COLUMN_USER_ID + "` INTEGER DEFAULT 0, "
            + "`" + COLUMN_IS_PUBLIC + "` INTEGER DEFAULT 0)";

    /**
     * Track rows. album holds only the album id; artists are linked through RELATION_TRACK_PEOPLE
     * rows, while people_ids is a text column stored as received.
     */
    private static final String CREATE_TABLE_TRACKS = "CREATE TABLE IF NOT EXISTS `" + TABLE_TRACKS + "` ("
            + "`" + COLUMN_ID + "` INTEGER PRIMARY KEY NOT NULL UNIQUE, "
            + "`" + COLUMN_NAME + "` TEXT, "
            + "`" + COLUMN_DURATION + "` INTEGER, "
            + "`" + COLUMN_ALBUM + "` INTEGER, "
            + "`" + COLUMN_STATE + "` INTEGER DEFAULT 1, "
            + "`" + COLUMN_LYRICS + "` TEXT, "
            + "`" + COLUMN_HAS_LYRIC + "` INTEGER DEFAULT 0, "
            + "`" + COLUMN_PEOPLEIDS + "` TEXT, "
            + "`" + COLUMN_COVER + "` TEXT)";

    /**
     * Album rows; artists and tracks are linked through Relations, and state is read back as true
     * only when it holds 1.
     */
    private static final String CREATE_TABLE_ALBUMS = "CREATE TABLE IF NOT EXISTS `" + TABLE_ALBUMS + "` ("
            + "`" + COLUMN_ID + "` INTEGER PRIMARY KEY NOT NULL UNIQUE, "
            + "`" + COLUMN_NAME + "` TEXT, "
            + "`" + COLUMN_COVER + "` TEXT, "
            + "`" + COLUMN_COVER2 + "` TEXT, "
            + "`" + COLUMN_DIR + "` TEXT, "
            + "`" + COLUMN_PEOPLEIDS + "` TEXT, "
            + "`" + COLUMN_STATE + "` INTEGER DEFAULT 1)";

    /**
     * Column order matters: readCategoryFromCursor reads these four columns by index, not by name.
     */
    private static final String CREATE_TABLE_CATEGORIES = "CREATE TABLE IF NOT EXISTS `" + TABLE_CATEGORIES + "` ("
            + "`" + COLUMN_ID + "` INTEGER PRIMARY KEY NOT NULL UNIQUE, "
            + "`" + COLUMN_NAME + "` TEXT, "
            + "`" + COLUMN_NAME_EN + "` TEXT, "
            + "`" + COLUMN_NAME_KZ + "` TEXT)";

    /**
     * People rows; the description column is neither written by addOrUpdatePeople nor read by
     * readPeopleFromCursor.
     */
    private static final String CREATE_TABLE_PEOPLES = "CREATE TABLE IF NOT EXISTS `" + TABLE_PEOPLES + "` ("
            + "`" + COLUMN_ID + "` INTEGER PRIMARY KEY NOT NULL UNIQUE, "
            + "`" + COLUMN_NAME + "` TEXT, "
            + "`" + COLUMN_COVER + "` TEXT, "
            + "`" + COLUMN_DESCRIPTION + "` TEXT, "
            + "`" + COLUMN_DIR + "` TEXT, "
            + "`" + COLUMN_ALBUMS_COUNT + "` INTEGER DEFAULT 0, "
            + "`" + COLUMN_TRACKS_COUNT + "` INTEGER DEFAULT 0)";

    /**
     * Link table with no key. The rows of one (type, parent) pair are deleted and rewritten as a
     * whole by setRelations, and position keeps the list order on read.
     */
    private static final String CREATE_TABLE_RELATIONS = "CREATE TABLE IF NOT EXISTS `" + TABLE_RELATIONS + "` ("
            + "`" + COLUMN_TYPE + "` INTEGER NOT NULL, "
            + "`" + COLUMN_PARNT + "` INTEGER NOT NULL, "
            + "`" + COLUMN_ITEM_ID + "` INTEGER NOT NULL, "
            + "`" + COLUMN_POSITION + "` INTEGER DEFAULT 0)";

    /**
     * Serves the type-and-parent filters used by the getRelations variants that take a type.
     */
    private static final String CREATE_INDEX_RELATIONS_1 = "CREATE INDEX rel_Idx1 ON `" + TABLE_RELATIONS + "` (`type`, `parent`);";
    private static final String CREATE_INDEX_RELATIONS_2 = "CREATE INDEX rel_Idx2 ON `" + TABLE_RELATIONS + "` (`parent`);";
    private static final String CREATE_INDEX_EXTENDS = "CREATE INDEX ext_Idx1 ON `" + TABLE_EXTENDS + "` (`type`, `id`);";
    private static final String CREATE_INDEX_CLOUDLIKES = "CREATE INDEX cl_Idx1 ON `" + TABLE_CLOUDLIKES + "` (`type`, `item_id`);";
    private static final String CREATE_INDEX_LIKESPENDING = "CREATE INDEX pl_Idx1 ON `" + TABLE_LIKESPENDING + "` (`type`, `item_id`);";
    private static final String CREATE_INDEX_DOWNLOADS = "CREATE INDEX dl_Idx1 ON `" + TABLE_DOWNLOADS + "` (`type`, `item_id`);";


    /**
     * Saved orderings: each key names one list, id is a member and position its place; putOrder
     * replaces all rows of a key at once.
     */
    private static final String CREATE_TABLE_ORDERS = "CREATE TABLE IF NOT EXISTS `" + TABLE_ORDERS + "` ("
            + "`" + COLUMN_KEY + "` TEXT NOT NULL, "
            + "`" + COLUMN_ID + "` INTEGER NOT NULL, "
            + "`" + COLUMN_POSITION + "` INTEGER DEFAULT 0)";

    /**
     * Server snapshot of likes per type (1 track, 2 album, 3 selection, 4 people), with position
     * keeping the server's order; rewritten per type by the cloudLikes_setLiked methods.
     */
    private static final String CREATE_TABLE_CLOUDLIKES = "CREATE TABLE IF NOT EXISTS `" + TABLE_CLOUDLIKES + "` ("
            + "`" + COLUMN_TYPE + "` INTEGER NOT NULL, "
            + "`" + COLUMN_ITEM_ID + "` INTEGER NOT NULL,"
            + "`" + COLUMN_POSITION + "` INTEGER DEFAULT 0)";

    /**
     * Local like and unlike journal. The AUTOINCREMENT id grows with every insert, which isLiked
     * and getLikedIds rely on to find the latest action; flags is 1 for like and 2 for unlike.
     */
    private static final String CREATE_TABLE_LIKESPENDING = "CREATE TABLE IF NOT EXISTS `" + TABLE_LIKESPENDING + "` ("
            + "`" + COLUMN_ID + "` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
            + "`" + COLUMN_TYPE + "` INTEGER NOT NULL, "
            + "`" + COLUMN_ITEM_ID + "` INTEGER NOT NULL, "
            + "`" + COLUMN_FLAGS + "` INTEGER DEFAULT 0)";

    /**
     * Has no id column; getDownload and updateDownload address a row by its SQLite rowid, and
     * flags carries bits set and cleared through setDownloadFlag and resetDownloadFlag.
     */
    private static final String CREATE_TABLE_DOWNLOADS = "CREATE TABLE IF NOT EXISTS `" + TABLE_DOWNLOADS + "` ("
            + "`" + COLUMN_TYPE + "` INTEGER NOT NULL, "
            + "`" + COLUMN_ITEM_ID + "` INTEGER NOT NULL, "
            + "`" + COLUMN_FLAGS + "` INTEGER DEFAULT 0)";

    /**
     * Station rows, written only by REPLACE in addOrUpdateStation.
     */
    private static final String CREATE_TABLE_STATIONS = "CREATE TABLE IF NOT EXISTS `" + TABLE_STATIONS + "` ("
            + "`" + COLUMN_ID + "` INTEGER PRIMARY KEY NOT NULL UNIQUE, "
            + "`" + COLUMN_NAME + "` TEXT, "
            + "`" + COLUMN_URL + "` TEXT, "
            + "`" + COLUMN_COVER + "` TEXT, "
            + "`" + COLUMN_COVER2 + "` TEXT, "
            + "`" + COLUMN_SYSNAME + "` TEXT, "
            + "`" + COLUMN_STATE + "` INTEGER)";

    /**
     * Key-value extras. The unique (type, id, key) constraint turns the REPLACE inserts in
     * putExtends into an upsert per key; keys and values are stored as text.
     */
    private static final String CREATE_TABLE_EXTENDS = "CREATE TABLE IF NOT EXISTS `" + TABLE_EXTENDS + "` ("
            + "`" + COLUMN_TYPE + "` INTEGER NOT NULL, "
            + "`" + COLUMN_ID + "` INTEGER NOT NULL, "
            + "`" + COLUMN_KEY + "` TEXT NOT NULL, "
            + "`" + COLUMN_VALUE + "` TEXT, unique(`type`, `id`, `key`))";


    /**
     * Only id, type and sysname are columns; a shopwindow's names and image maps live in Extends
     * and its selections in Relations.
     */
    private static final String CREATE_TABLE_SHOPWINDOWS = "CREATE TABLE IF NOT EXISTS `" + TABLE_SHOPWINDOWS + "` ("
            + "`" + COLUMN_ID + "` INTEGER PRIMARY KEY NOT NULL UNIQUE, "
            + "`" + COLUMN_TYPE + "` TEXT NOT NULL, "
            + "`" + COLUMN_SYSNAME + "` TEXT)";

    /**
     * Selection rows; tracks, albums, people and categories of a selection are linked through the
     * RELATION_SELECTION types.
     */
    private static final String CREATE_TABLE_SELECTIONS = "CREATE TABLE IF NOT EXISTS `" + TABLE_SELECTIONS + "` ("
            + "`" + COLUMN_ID + "` INTEGER PRIMARY KEY NOT NULL UNIQUE, "
            + "`" + COLUMN_NAME + "` TEXT, "
            + "`" + COLUMN_SUBTITLE + "` TEXT, "
            + "`" + COLUMN_KZNAME + "` TEXT, "
            + "`" + COLUMN_KZSUBTITLE + "` TEXT, "
            + "`" + COLUMN_ENNAME + "` TEXT, "
            + "`" + COLUMN_ENSUBTITLE + "` TEXT, "
            + "`" + COLUMN_COVER + "` TEXT, "
            + "`" + COLUMN_COVER2 + "` TEXT, "
            + "`" + COLUMN_COVER3 + "` TEXT, "
            + "`" + COLUMN_TRACKS_COUNT + "` INTEGER DEFAULT 0, "
            + "`" + COLUMN_DURATION + "` INTEGER DEFAULT 0, "
            + "`" + COLUMN_DIR + "` TEXT, "
            + "`" + COLUMN_SYSNAME + "` TEXT, "
            + "`" + COLUMN_SLUG + "` TEXT)";

    /**
     * lastUpdateTime is stamped only for non-empty showcases and read back by
     * getShowCasesModificationTimestamp.
     */
    private static final String CREATE_TABLE_SHOWCASE = "CREATE TABLE IF NOT EXISTS `" + TABLE_SHOWCASE + "` ("
            + "`" + COLUMN_ID + "` INTEGER PRIMARY KEY NOT NULL UNIQUE, "
            + "`" + COLUMN_SLUG + "` TEXT NOT NULL, "
            + "`" + COLUMN_PAGES + "` INTEGER DEFAULT 1, "
            + "`" + COLUMN_CATEGORY_ID + "` INTEGER DEFAULT 0, "
            + "`" + COLUMN_LAST_UPDATE_TIME + "` INTEGER DEFAULT 0)";

    /**
     * Calling db() here opens the database immediately, so onCreate or onUpgrade runs during
     * construction rather than on the first query.
     */
    public DB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        db();
    }

    /**
     * Lazily builds the shared instance with the Koin context; synchronized so two threads cannot
     * each create one.
     */
    public static synchronized DB instance() {
        if (instance == null) {
            instance = new DB(context);
        }
        return instance;
    }

    /**
     * Builds the current schema for a fresh install in one pass. It must match what the full
     * onUpgrade chain produces, since a fresh install never passes through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_PLAYLISTS);
        db.execSQL(CREATE_TABLE_TRACKS);
        db.execSQL(CREATE_TABLE_ALBUMS);
        db.execSQL(CREATE_TABLE_CATEGORIES);
        db.execSQL(CREATE_TABLE_PEOPLES);
        db.execSQL(CREATE_TABLE_RELATIONS);
        db.execSQL(CREATE_INDEX_RELATIONS_1);
        db.execSQL(CREATE_TABLE_ORDERS);
        db.execSQL(CREATE_TABLE_CLOUDLIKES);
        db.execSQL(CREATE_INDEX_CLOUDLIKES);
        db.execSQL(CREATE_TABLE_LIKESPENDING);
        db.execSQL(CREATE_INDEX_LIKESPENDING);
        db.execSQL(CREATE_TABLE_DOWNLOADS);
        db.execSQL(CREATE_INDEX_DOWNLOADS);
        db.execSQL(CREATE_TABLE_STATIONS);
        db.execSQL(CREATE_TABLE_EXTENDS);
        db.execSQL(CREATE_INDEX_EXTENDS);
        db.execSQL(CREATE_TABLE_SHOPWINDOWS);
        db.execSQL(CREATE_TABLE_SELECTIONS);
        db.execSQL(CREATE_TABLE_SHOWCASE);
    }

    /**
     * Each step upgrades one version and, except the last, sets oldVersion to the next, so the ifs
     * run as a chain: from version 5, steps 5 through 17 all run in order. ALTER statements go
     * through rawQuery, which returns a cursor that only executes when read, so moveToFirst is
     * what actually runs them and close releases the cursor.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            Cursor cursor = db.rawQuery("ALTER TABLE `" + TABLE_TRACKS + "` ADD COLUMN `" + COLUMN_STATE + "` INTEGER DEFAULT 1", null);
            cursor.moveToFirst();
            cursor.close();
            cursor = db.rawQuery("ALTER TABLE `" + TABLE_ALBUMS + "` ADD COLUMN `" + COLUMN_STATE + "` INTEGER DEFAULT 1", null);
            cursor.moveToFirst();
            cursor.close();
            oldVersion = 2;
        }
        if (oldVersion == 2) {
            Cursor cursor = db.rawQuery("ALTER TABLE `" + TABLE_PLAYLISTS + "` ADD COLUMN `" + COLUMN_KZNAME + "` TEXT", null);
            cursor.moveToFirst();
            cursor.close();
            cursor = db.rawQuery("ALTER TABLE `" + TABLE_PLAYLISTS + "` ADD COLUMN `" + COLUMN_KZSUBTITLE + "` TEXT", null);
            cursor.moveToFirst();
            cursor.close();
            cursor = db.rawQuery("ALTER TABLE `" + TABLE_PLAYLISTS + "` ADD COLUMN `" + COLUMN_ENNAME + "` TEXT", null);
            cursor.moveToFirst();
            cursor.close();
            cursor = db.rawQuery("ALTER TABLE `" + TABLE_PLAYLISTS + "` ADD COLUMN `" + COLUMN_ENSUBTITLE + "` TEXT", null);
            cursor.moveToFirst();
            cursor.close();
            oldVersion = 3;
        }
        if (oldVersion == 3) {
            Cursor cursor = db.rawQuery("ALTER TABLE `" + TABLE_PEOPLES + "` ADD COLUMN `" + COLUMN_COVER + "` TEXT", null);
            cursor.moveToFirst();
            cursor.close();
            oldVersion = 4;
        }
        if (oldVersion == 4) {
            Cursor cursor = db.rawQuery("ALTER TABLE `" + TABLE_DOWNLOADS + "` ADD COLUMN `" + COLUMN_FLAGS + "` INTEGER DEFAULT 0", null);
            cursor.moveToFirst();
            cursor.close();
            oldVersion = 5;
        }
        if (oldVersion == 5) {
            Cursor cursor = db.rawQuery("ALTER TABLE `" + TABLE_ALBUMS + "` ADD COLUMN `" + COLUMN_DIR + "` TEXT", null);
            cursor.moveToFirst();
            cursor.close();

            cursor = db.rawQuery("ALTER TABLE `" + TABLE_PLAYLISTS + "` ADD COLUMN `" + COLUMN_SYSNAME + "` TEXT", null);
            cursor.moveToFirst();
            cursor.close();
            oldVersion = 6;
        }
        if (oldVersion == 6) {
            Cursor cursor = db.rawQuery("ALTER TABLE `" + TABLE_PEOPLES + "` ADD COLUMN `" + COLUMN_DESCRIPTION + "` TEXT", null);
            cursor.moveToFirst();
            cursor.close();

            cursor = db.rawQuery("ALTER TABLE `" + TABLE_PEOPLES + "` ADD COLUMN `" + COLUMN_DIR + "` TEXT", null);
            cursor.moveToFirst();
            cursor.close();
            oldVersion = 7;
        }
        // Orders and Stations are created with IF NOT EXISTS, so this step does not fail if they
        // already exist.
        if (oldVersion == 7) {
            db.execSQL(CREATE_TABLE_ORDERS);
            db.execSQL(CREATE_TABLE_STATIONS);

            Cursor cursor = db.rawQuery("ALTER TABLE `" + TABLE_CATEGORIES + "` ADD COLUMN `" + COLUMN_NAME_EN + "` TEXT", null);
            cursor.moveToFirst();
            cursor.close();

            cursor = db.rawQuery("ALTER TABLE `" + TABLE_CATEGORIES + "` ADD COLUMN `" + COLUMN_NAME_KZ + "` TEXT", null);
            cursor.moveToFirst();
            cursor.close();

            cursor = db.rawQuery("ALTER TABLE `" + TABLE_ALBUMS + "` ADD COLUMN `" + COLUMN_COVER2 + "` TEXT", null);
            cursor.moveToFirst();
            cursor.close();

            cursor = db.rawQuery("ALTER TABLE `" + TABLE_PLAYLISTS + "` ADD COLUMN `" + COLUMN_COVER2 + "` TEXT", null);
            cursor.moveToFirst();
            cursor.close();

            cursor = db.rawQuery("ALTER TABLE `" + TABLE_PLAYLISTS + "` ADD COLUMN `" + COLUMN_COVER3 + "` TEXT", null);
            cursor.moveToFirst();
            cursor.close();

            cursor = db.rawQuery("ALTER TABLE `" + TABLE_PEOPLES + "` ADD COLUMN `" + COLUMN_ALBUMS_COUNT + "` INTEGER DEFAULT 0", null);
            cursor.moveToFirst();
            cursor.close();

            cursor = db.rawQuery("ALTER TABLE `" + TABLE_PEOPLES + "` ADD COLUMN `" + COLUMN_TRACKS_COUNT + "` INTEGER DEFAULT 0", null);
            cursor.moveToFirst();
            cursor.close();

            cursor = db.rawQuery("ALTER TABLE `" + TABLE_TRACKS + "` ADD COLUMN `" + COLUMN_LYRICS + "` TEXT", null);
            cursor.moveToFirst();
            cursor.close();

            oldVersion = 8;
        }
        // Adds the extras and shopwindow tables plus the lookup indexes that fresh installs get
        // from onCreate.
        if (oldVersion == 8) {
            db.execSQL(CREATE_TABLE_EXTENDS);
            db.execSQL(CREATE_INDEX_EXTENDS);
            db.execSQL(CREATE_TABLE_SHOPWINDOWS);

            // удаляем из Orders сортировки для pdb и bpdb.
            db.delete(TABLE_ORDERS, COLUMN_KEY + " in ('sw_pdb_order', 'sw_bpdb_order')", null);

            db.execSQL(CREATE_INDEX_RELATIONS_1);
            db.execSQL(CREATE_INDEX_CLOUDLIKES);
            db.execSQL(CREATE_INDEX_LIKESPENDING);
            db.execSQL(CREATE_INDEX_DOWNLOADS);
            oldVersion = 9;
        }
        if (oldVersion == 9) {
            db.execSQL(CREATE_INDEX_RELATIONS_2);
            db.execSQL(CREATE_TABLE_SELECTIONS);

            // удаляем плейлисты без флага 1
            db.delete(TABLE_PLAYLISTS, "flags & 1 == 0", null);

            oldVersion = 10;
        }
        // Creates ShowCase with its current full column list, which is why the later ShowCase
        // column steps check isFieldExist before altering it.
        if (oldVersion == 10) {
            db.execSQL(CREATE_TABLE_SHOWCASE);
            oldVersion = 11;
        }
        if (oldVersion == 11) {
            Cursor cursor = db.rawQuery("ALTER TABLE `" + TABLE_TRACKS + "` ADD COLUMN `" + COLUMN_COVER + "` TEXT", null);
            cursor.moveToFirst();
            cursor.close();

            oldVersion = 12;
        }
        if (oldVersion == 12) {
            // From this step on each ADD COLUMN is guarded, because SQLite rejects adding a column
            // that already exists and the table may have been created with it.
            if (!isFieldExist(db, TABLE_TRACKS, COLUMN_HAS_LYRIC)) {
                Cursor cursor = db.rawQuery("ALTER TABLE `" + TABLE_TRACKS + "` ADD COLUMN `" + COLUMN_HAS_LYRIC + "` INTEGER DEFAULT 0", null);
                cursor.moveToFirst();
                cursor.close();
            }

            oldVersion = 13;
        }
        if (oldVersion == 13) {
            // A ShowCase table made by the step at version 10 already has pages, categoryId and
            // lastUpdateTime, so for those databases this guard and the next two skip the ALTER.
            if (!isFieldExist(db, TABLE_SHOWCASE, COLUMN_PAGES)) {
                Cursor cursor = db.rawQuery("ALTER TABLE `" + TABLE_SHOWCASE + "` ADD COLUMN `" + COLUMN_PAGES + "` INTEGER DEFAULT 1", null);
                cursor.moveToFirst();
                cursor.close();
            }

            oldVersion = 14;
        }
        if (oldVersion == 14) {
            if (!isFieldExist(db, TABLE_TRACKS, COLUMN_PEOPLEIDS)) {
                Cursor cursor = db.rawQuery("ALTER TABLE `" + TABLE_TRACKS + "` ADD COLUMN `" + COLUMN_PEOPLEIDS + "` TEXT", null);
                cursor.moveToFirst();
                cursor.close();
            }

            if (!isFieldExist(db, TABLE_ALBUMS, COLUMN_PEOPLEIDS)) {
                Cursor cursor = db.rawQuery("ALTER TABLE `" + TABLE_ALBUMS + "` ADD COLUMN `" + COLUMN_PEOPLEIDS + "` TEXT", null);
                cursor.moveToFirst();
                cursor.close();
            }

            oldVersion = 15;
        }
        if (oldVersion == 15) {
            if (!isFieldExist(db, TABLE_SHOWCASE, COLUMN_CATEGORY_ID)) {
                Cursor cursor = db.rawQuery("ALTER TABLE `" + TABLE_SHOWCASE + "` ADD COLUMN `" + COLUMN_CATEGORY_ID + "` INTEGER DEFAULT 0", null);
                cursor.moveToFirst();
                cursor.close();
            }

            oldVersion = 16;
        }
        if (oldVersion == 16) {
            if (!isFieldExist(db, TABLE_SHOWCASE, COLUMN_LAST_UPDATE_TIME)) {
                Cursor cursor = db.rawQuery("ALTER TABLE `" + TABLE_SHOWCASE + "` ADD COLUMN `" + COLUMN_LAST_UPDATE_TIME + "` INTEGER DEFAULT 0", null);
                cursor.moveToFirst();
                cursor.close();
            }

            oldVersion = 17;
        }
        // Last step; nothing follows it, so oldVersion is not advanced.
        if (oldVersion == 17) {
            if (!isFieldExist(db, TABLE_PLAYLISTS, COLUMN_USER_ID)) {
                Cursor cursor = db.rawQuery("ALTER TABLE `" + TABLE_PLAYLISTS + "` ADD COLUMN `" + COLUMN_USER_ID + "` INTEGER DEFAULT 0", null);
                cursor.moveToFirst();
                cursor.close();
            }
            if (!isFieldExist(db, TABLE_PLAYLISTS, COLUMN_IS_PUBLIC)) {
                Cursor cursor = db.rawQuery("ALTER TABLE `" + TABLE_PLAYLISTS + "` ADD COLUMN `" + COLUMN_IS_PUBLIC + "` INTEGER DEFAULT 0", null);
                cursor.moveToFirst();
                cursor.close();
            }
        }

    }

    /**
     * Opens the writable database on first use and caches it; every other method reaches SQLite
     * through here.
     */
    SQLiteDatabase db() {
        if (db == null) {
            db = getWritableDatabase();
        }
        return db;
    }

    /**
     * SQLiteDatabase nests transactions on one handle: an inner start and commit pair only marks
     * its part clean, and data is committed when the outermost transaction ends.
     */
    public void transactionStart() {
        db().beginTransaction();
    }

    /**
     * Marks the transaction clean before ending it; ending without setTransactionSuccessful rolls
     * the work back.
     */
    public void transactionCommit() {
        db().setTransactionSuccessful();
        db().endTransaction();
    }

    /**
     * Ends without marking success, so the work rolls back; inside a nesting this makes the
     * outermost end roll back too, even if it is committed later.
     */
    public void transactionRollback() {
        db().endTransaction();
    }

    /**
     * True while any transaction, nested or not, is open on the handle.
     */
    public boolean isTransaction() {
        return db().inTransaction();
    }

    /**
     * Selects every column of table with an optional filter and sort and wraps the result in
     * ColumnCacheCursor; the caller must close the returned cursor.
     */
    Cursor queryAll(String table, String whereClause, String[] whereArgs, String orderBy) {
        return new ColumnCacheCursor(db().query(table, null, whereClause, whereArgs, null, null, orderBy));
    }

    Cursor queryAll(String table, String whereClause, String[] whereArgs) {
        return new ColumnCacheCursor(db().query(table, null, whereClause, whereArgs, null, null, null));
    }

    Cursor queryAll(String table, String whereClause) {
        return new ColumnCacheCursor(db().query(table, null, whereClause, null, null, null, null));
    }

    Cursor queryAll(String table) {
        return new ColumnCacheCursor(db().query(table, null, null, null, null, null, null));
    }

    /**
     * Deletes the playlist row and then its track links, since Relations has no foreign key that
     * would remove them.
     */
    public void removePlaylist(int id) {
        db().delete(TABLE_PLAYLISTS, "id = ?", new String[]{s(id)});
        removeTrackFromPlaylist(id);
    }

    /**
     * True only when exactly one row has this id; the primary key keeps the count at 0 or 1.
     */
    public boolean hasPlaylist(int id) {
        Cursor cursor = db().query(TABLE_PLAYLISTS, null, "id = ?", new String[]{s(id)}, null, null, null);
        boolean has = cursor.getCount() == 1;
        cursor.close();
        return has;
    }

    /**
     * Drops user-specific data: cloud and pending likes, downloads, playlists and the sc_order
     * ordering. Track, album, people and other catalogue rows stay, as do other Orders keys.
     */
    public void clear() {
        db().delete(TABLE_CLOUDLIKES, null, null);
        db().delete(TABLE_ORDERS, "key = ?", new String[]{"sc_order"});
        db().delete(TABLE_LIKESPENDING, null, null);
        db().delete(TABLE_DOWNLOADS, null, null);
        db().delete(TABLE_PLAYLISTS, null, null);
    }

    /**
     * Удаляет у себя те плейлисты, которых нет в актуальном списке с сервера
     */
    public void removeNotActualPlaylists(ArrayList<Playlist> playlistsActualList) {
        // Example: stored playlists 1, 2, 3 and a server list with 2, 3, 4 leave only 1 to delete;
        // playlist 4 is not added here. Each removal also drops its track links, and the title
        // kept from the stored row is reported to analytics when it is not null.
        ArrayList<Integer> playlistsToDeleteList = new ArrayList<>();
        ArrayList<Integer> actualsPlaylistsIdsList = new ArrayList<>();
        Map<Integer, String> playlistsIdsInDbMap = new HashMap<>();
        List<Playlist> playlistsInDb = getAllPlaylists();
        for (Playlist playlist : playlistsInDb) {
            playlistsIdsInDbMap.put(playlist.getId(), playlist.title);
        }
        for (Playlist actualPlaylist : playlistsActualList) {
            actualsPlaylistsIdsList.add(actualPlaylist.getId());
        }
        for (Integer playlistId : playlistsIdsInDbMap.keySet()) {
            if (!actualsPlaylistsIdsList.contains(playlistId)) {
                playlistsToDeleteList.add(playlistId);
            }
        }
        for (Integer playlistToDelete : playlistsToDeleteList) {
            removePlaylist(playlistToDelete);
            String playlistTitle = playlistsIdsInDbMap.get(playlistToDelete);
            if (playlistTitle != null) Analytics.Functional.INSTANCE.playlistDeleted(playlistTitle);
        }
    }

    public void addOrUpdatePlaylists(Collection<Playlist> playlists) {
        // All upserts share one transaction, so the whole list is committed at once.
        transactionStart();
        for (Playlist p : playlists) {
            addOrUpdatePlaylist(p);
        }
        transactionCommit();
    }

    /**
     * Updates in place when the id exists and inserts otherwise; an update keeps stored columns
     * this method does not set, which a REPLACE would reset to their defaults.
     */
    public void addOrUpdatePlaylist(Playlist playlist) {
        ContentValues values = getContentValues();
        values.put(COLUMN_ID, playlist.id);
        values.put(COLUMN_NAME, playlist.title);
        values.put(COLUMN_TRACKS, playlist.tracks);
        values.put(COLUMN_DURATION, playlist.duration);
        values.put(COLUMN_USER_ID, playlist.userId);
        values.put(COLUMN_IS_PUBLIC, playlist.isPublic ? 1 : 0);
        if (count(TABLE_PLAYLISTS, "id = " + playlist.id, null) > 0) {
            db().update(TABLE_PLAYLISTS, values, "id = " + playlist.id, null);
        } else {
            db().insertWithOnConflict(TABLE_PLAYLISTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        freeContentValues(values);
    }

    /**
     * Loads all requested rows with one IN query and sorts them with a ComparatorById built from
     * ids; ids with no row are left out. An empty ids list returns an empty result without
     * querying.
     */
    public ArrayList<Playlist> getPlaylistsByIds(List<Integer> ids) {
        ArrayList<Playlist> playlists = new ArrayList<>();
        if (ids.size() == 0) return playlists;
        String idsStr = "(" + Utils.iterableToString(ids, ",") + ")";
        getPlaylistsFromCursor(queryAll(TABLE_PLAYLISTS, "id in " + idsStr), playlists);
        Collections.sort(playlists, new ComparatorById(ids));
        return playlists;
    }

    /**
     * Single-row read: the cursor reaches readPlaylistFromCursor at position -1, so that method
     * moves to the row and closes it; null when no row has this id.
     */
    public Playlist getPlaylistsById(int id) {
        return readPlaylistFromCursor(db().query(TABLE_PLAYLISTS, null, "id = " + id, null, null, null, null));
    }

    /**
     * Every stored playlist in table order, with no sorting.
     */
    public List<Playlist> getAllPlaylists() {
        return getPlaylistsFromCursor(queryAll(TABLE_PLAYLISTS), new ArrayList<Playlist>());
    }

    /**
     * Playlists whose user_id matches; rows written before user_id existed hold the default 0.
     */
    public List<Playlist> getUserPlaylists(int userId) {
        return getPlaylistsFromCursor(queryAll(TABLE_PLAYLISTS, "user_id = " + userId), new ArrayList<Playlist>());
    }

    /**
     * Walks a cursor opened by the caller, reading each row in place, and closes it at the end;
     * rows that read as null are skipped.
     */
    protected List<Playlist> getPlaylistsFromCursor(Cursor cursor, List<Playlist> playlists) {
        while (cursor.moveToNext()) {
            Playlist playlist = readPlaylistFromCursor(cursor);
            if (playlist == null) continue;
            playlists.add(playlist);
        }
        cursor.close();
        return playlists;
    }

    /**
     * Works in two modes chosen by cursor position. At -1 it is a single-row read that moves to
     * the first row and closes the cursor itself, returning null when there is no row; at any
     * other position it reads the current row and leaves the cursor to the caller. is_public is
     * true only for the stored value 1.
     */
    protected Playlist readPlaylistFromCursor(Cursor cursor) {
        boolean isFirst = cursor.getPosition() == -1;
        if (isFirst && !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        int id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        String title = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
        Playlist playlist = new Playlist(id, title);
        playlist.tracks = cursor.getInt(cursor.getColumnIndex(COLUMN_TRACKS));
        playlist.duration = cursor.getInt(cursor.getColumnIndex(COLUMN_DURATION));
        playlist.userId = cursor.getInt(cursor.getColumnIndex(COLUMN_USER_ID));
        playlist.isPublic = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_PUBLIC)) == 1;
        if (isFirst) cursor.close();
        return playlist;
    }

    //---------------------------------------------------------------------------------------------

    public boolean hasTrack(int id) {
        // True when at least one row has this id.
        Cursor cursor = db().query(TABLE_TRACKS, null, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
        boolean has = cursor.getCount() > 0;
        cursor.close();
        return has;
    }

    public void setTracksToPlaylist(int playlistId, Collection<Track> tracks) {
        setTracksTo(RELATION_PLAYLIST_TRACK, playlistId, tracks);
    }

    /**
     * Same as setTracksToPlaylist with the selection link type.
     */
    public void setTracksToSelection(int selectionId, Collection<Track> tracks) {
        setTracksTo(RELATION_SELECTION_TRACKS, selectionId, tracks);
    }

    /**
     * Upserts every track with its album and people, then replaces the links of type destType
     * under parent id with the tracks' ids in iteration order, all in one transaction. An empty
     * collection only removes the existing links.
     */
    public void setTracksTo(int destType, int id, Collection<Track> tracks) {
        transactionStart();
        for (Track t : tracks) {
            addOrUpdateTrack(t);
        }
        setRelations(
                destType,
                id,
                toIds(tracks)
        );
        transactionCommit();
    }

    /**
     * Moves one track within a playlist's ordered links; see reorderRelations for the index rules.
     */
    public void setTrackPosition(int playlistId, int trackId, int position) {
        reorderRelations(RELATION_PLAYLIST_TRACK, playlistId, trackId, position);
    }

    /**
     * Avoids rewriting an album's people links for every track: a track gets a full album update
     * only when its album id differs from the previous track's or that album has a different
     * number of people. Example: three tracks of album 5 with two people each give a full update
     * for the first and partial ones for the other two; a following track of album 6 triggers a
     * full update again.
     */
    public void addOrUpdateTracks(Collection<Track> tracks) {
        Iterator<Track> trackIterator = tracks.iterator();
        transactionStart();
        int totalPeoples = 0;
        Integer lastAlbumId = null;
        while (trackIterator.hasNext()) {
            // A NoSuchElementException from the iterator is caught and dropped, and the loop goes
            // on with the next hasNext check.
            try {
                Track t = trackIterator.next();
                if (t.album != null && t.album.peoples != null) {
                    boolean peoplesUpdated = (totalPeoples != t.album.peoples.size())
                            || lastAlbumId == null || lastAlbumId != t.album.id;
                    totalPeoples = t.album.peoples.size();
                    lastAlbumId = t.album.id;
                    addOrUpdateTrack(t, peoplesUpdated);
                } else addOrUpdateTrack(t);
            } catch (NoSuchElementException e) {
            }
        }
        transactionCommit();
    }

    /**
     * fullUpdate is passed on to addOrUpdateAlbum and decides whether the album's people links are
     * rewritten. Lyrics, people_ids and cover are put only when present, and an existing row is
     * updated rather than replaced, so a sparser copy of a track does not clear stored values.
     */
    public void addOrUpdateTrack(Track track, boolean fullUpdate) {
        ContentValues values = getContentValues();
        values.put(COLUMN_ID, track.getId());
        values.put(COLUMN_NAME, track.name);
        values.put(COLUMN_DURATION, track.getDuration());
        // A track without an album stores album id 0.
        values.put(COLUMN_ALBUM, track.album != null ? track.album.id : 0);
        values.put(COLUMN_STATE, track.getState() ? 1 : 0);
        if (track.lyrics != null) values.put(COLUMN_LYRICS, track.lyrics);
        if (track.peopleIds != null) values.put(COLUMN_PEOPLEIDS, track.peopleIds);
        values.put(COLUMN_HAS_LYRIC, track.hasLyrics ? 1 : 0);
        if ((track.getCover() != null) && (track.getCover().length() > 0))
            values.put(COLUMN_COVER, track.getCover());
        // The row, its album and its people links are written in one nested transaction, so a
        // caller's outer transaction decides when they are committed.
        transactionStart();
        if (count(TABLE_TRACKS, "id = " + track.getId(), null) > 0) {
            db().update(TABLE_TRACKS, values, "id = " + track.getId(), null);
        } else {
            db().insertWithOnConflict(TABLE_TRACKS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        if (track.album != null) addOrUpdateAlbum(track.album, fullUpdate);
        // Always replaces the track's people links with getPeoples(), so an empty collection
        // clears them; a null collection would throw in the loop of setPeoplesToTrack.
        setPeoplesToTrack(track.getId(), track.getPeoples());
        transactionCommit();
        freeContentValues(values);
    }

    /**
     * Default path, writing the album with a full people update.
     */
    public void addOrUpdateTrack(Track track) {
        addOrUpdateTrack(track, true);
    }

    /**
     * Only the links are removed; the Track rows stay in the table.
     */
    public void removeTrackFromPlaylist(int playlistId) {
        removeRelations(RELATION_PLAYLIST_TRACK, playlistId);
    }

    /**
     * Track ids come from the playlist links in position order and are batch-loaded by
     * getTracksByIds, which keeps that order.
     */
    public List<Track> getTracksFromPlaylist(int playlistId) {
        return getTracksByIds(getRelations(RELATION_PLAYLIST_TRACK, playlistId));
    }

    /**
     * Album tracks in link order, each with album and people attached.
     */
    public ArrayList<Track> getTracksFromAlbum(int albumId) {
        return getTracksByIds(getRelations(RELATION_ALBUM_TRACK, albumId));
    }

    /**
     * Goes through the batch path so the returned track already carries its album and people; null
     * when the id is not stored.
     */
    public Track getTrackById(int id) {
        List<Integer> ids = new ArrayList<>();
        ids.add(id);

        List<Track> trackList = getTracksByIds(ids);
        return (trackList.size() > 0) ? trackList.get(0) : null;
    }

    /**
     * Loads in batched steps instead of per track: one IN query for the track rows, one Relations
     * query for all their people links, one batch load of those people and one of their albums.
     * The result is built by walking ids, so it follows the caller's order and skips ids with no
     * row; for ids 7, 3, 9 where 3 is missing it holds tracks 7 and 9. Each track's album is
     * replaced by the loaded Album, or null when that album is not stored.
     */
    public ArrayList<Track> getTracksByIds(Collection<Integer> ids) {
        Map<Integer, Track> tracksMap = new HashMap<>();
        ArrayList<Track> tracks = new ArrayList<>();
        if (ids.size() == 0) return tracks;
        String idsStr = "(" + Utils.iterableToString(ids, ",") + ")";
        Cursor cursor = queryAll(TABLE_TRACKS, "id in " + idsStr);
        Track track;
        Set<Integer> albumIds = new HashSet<>();
        while (cursor.moveToNext()) {
            track = readTrackFromCursor(cursor, false, false);
            if (track == null) continue;
            tracksMap.put(track.getId(), track);
            albumIds.add(track.getAlbumId());
        }
        cursor.close();

        Map<Integer, List<Integer>> peopleIds = getRelations(RELATION_TRACK_PEOPLE, tracksMap.keySet());
        // SetUniqueList keeps first-seen order while dropping repeats, so a person shared by
        // several tracks is loaded once.
        List<Integer> peopleIdsList = SetUniqueList.setUniqueList(new ArrayList<Integer>());
        for (List<Integer> sublist : peopleIds.values()) peopleIdsList.addAll(sublist);
        Map<Integer, People> peoplesMap = getPeoplesMapByIds(peopleIdsList);

        Map<Integer, Album> albumsMap = getAlbumsMapByIds(albumIds);

        for (Integer id : ids) {
            track = tracksMap.get(id);
            if (track == null) continue;
            tracks.add(track);
            track.album = albumsMap.get(track.getAlbumId());
            List<Integer> ids2 = peopleIds.get(track.getId());
            if (ids2 == null) continue;
            for (Integer id2 : ids2) {
                // The cast requires getPeoples() to return an ArrayList; people ids with no stored
                // row are skipped.
                if (peoplesMap.containsKey(id2))
                    ((ArrayList<People>) track.getPeoples()).add(peoplesMap.get(id2));
            }
        }

        return tracks;
    }

    /**
     * Keyed by track id; built on getTracksByIds, so each track comes with its album and people.
     */
    private Map<Integer, Track> getTracksMapByIds(List<Integer> idList) {
        Map<Integer, Track> tracksMap = new HashMap<>();
        List<Track> tracks = getTracksByIds(idList);
        for (Track track : tracks) tracksMap.put(track.getId(), track);
        return tracksMap;
    }

    /**
     * Upserts each person first so the links point at stored rows, then replaces the track's
     * people links in the collection's order.
     */
    protected void setPeoplesToTrack(int trackId, Collection<People> peoples) {
        transactionStart();
        Collection<Integer> ids = new ArrayList<>();
        for (People p : peoples) {
            addOrUpdatePeople(p);
            ids.add(p.id);
        }
        setRelations(RELATION_TRACK_PEOPLE, trackId, ids);
        transactionCommit();
    }

    /**
     * Same two-mode cursor contract as readPlaylistFromCursor. albumFull loads the whole Album row
     * by id; otherwise only the album id is set and getTracksByIds attaches albums in a batch.
     * full loads the people through Relations with extra queries for this track. Any exception is
     * passed to L.w and null is returned.
     */
    protected Track readTrackFromCursor(Cursor cursor, boolean full, boolean albumFull) {
        try {
            boolean isFirst = cursor.getPosition() == -1;
            if (isFirst && !cursor.moveToFirst()) {
                cursor.close();
                return null;
            }

            int id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
            String title = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
            int duration = cursor.getInt(cursor.getColumnIndex(COLUMN_DURATION));
            Track track = new Track(id, title, duration);

            if (albumFull)
                track.album = getAlbum(cursor.getInt(cursor.getColumnIndex(COLUMN_ALBUM)));
            else
                track.setAlbumId(cursor.getInt(cursor.getColumnIndex(COLUMN_ALBUM)));

            track.setState(cursor.getInt(cursor.getColumnIndex(COLUMN_STATE)) == 1);
            track.lyrics = cursor.getString(cursor.getColumnIndex(COLUMN_LYRICS));
            track.hasLyrics = cursor.getInt(cursor.getColumnIndex(COLUMN_HAS_LYRIC)) == 1;
            track.setCover_int(cursor.getString(cursor.getColumnIndex(COLUMN_COVER)));

            // people_ids is copied only when the column is not NULL; otherwise the field keeps
            // what the Track constructor gave it.
            if (cursor.getString(cursor.getColumnIndex(COLUMN_PEOPLEIDS)) != null) {
                track.peopleIds = cursor.getString(cursor.getColumnIndex(COLUMN_PEOPLEIDS));
            }

            if (full) {
                List<Integer> peopleIds = getRelations(RELATION_TRACK_PEOPLE, track.getId());
                track.getPeoples().addAll(getPeoplesByIds(peopleIds));
            }

            if (isFirst) cursor.close();

            return track;
        } catch (Exception ex) {
            L.w(ex);
        }
        return null;
    }

    //---------------------------------------------------------------------------------------------

    public boolean hasAlbum(int id) {
        // True only when exactly one album row has this id.
        Cursor cursor = db().query(TABLE_ALBUMS, null, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
        boolean has = cursor.getCount() == 1;
        cursor.close();
        return has;
    }

    /**
     * Single-row read with full set, so the album's people are loaded through its links; null when
     * missing.
     */
    public Album getAlbum(int id) {
        return readAlbumFromCursor(db().query(TABLE_ALBUMS, null, "id = ?", new String[]{String.valueOf(id)}, null, null, null), true);
    }

    /**
     * All albums are written in one transaction, each with a full people update.
     */
    public void addOrUpdateAlbums(Collection<Album> albums) {
        transactionStart();
        for (Album a : albums) {
            addOrUpdateAlbum(a);
        }
        transactionCommit();
    }

    public void addOrUpdateAlbum(Album album) {
        addOrUpdateAlbum(album, true);
    }

    /**
     * The row is written with REPLACE, which removes any existing row first, so columns not put
     * here, such as people_ids, and cover2 when extraCover is null, end up NULL after every write.
     * full rewrites the album's people links; 4 is the value of RELATION_ALBUM_PEOPLE. An
     * AlbumFull also replaces its category and track links.
     */
    public void addOrUpdateAlbum(Album album, boolean full) {
        ContentValues values = getContentValues();
        values.put(COLUMN_ID, album.id);
        values.put(COLUMN_NAME, album.name);
        values.put(COLUMN_COVER, album.cover);
        if (album.extraCover != null) values.put(COLUMN_COVER2, album.extraCover);
        values.put(COLUMN_STATE, album.state ? 1 : 0);
        values.put(COLUMN_DIR, album.dir);
        db().insertWithOnConflict(TABLE_ALBUMS, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        if (full)
            setPeoplesTo(4, album.id, album.peoples);

        if (album instanceof AlbumFull) {
            AlbumFull albumFull = (AlbumFull) album;
            setCategoriesToAlbum(album.id, albumFull.categories);
            setTracksToAlbum(album.id, albumFull.tracks);
        }
        freeContentValues(values);
    }

    /**
     * Same batched pattern as getTracksByIds: one IN query for album rows, then all people links
     * and all track links of those albums in one query each. Albums come back in the order of ids
     * with missing ids skipped; peoples gets stored people and trackIds gets the raw linked ids,
     * not Track objects.
     */
    public List<Album> getAlbumsByIds(Collection<Integer> ids) {
        List<Album> albums = new ArrayList<>();
        if (ids.size() == 0) return albums;
        Map<Integer, Album> albumsMap = new HashMap<>();
        String idsStr = "(" + Utils.iterableToString(ids, ",") + ")";
        Cursor cursor = queryAll(TABLE_ALBUMS, "id in " + idsStr);
        Album album;
        while (cursor.moveToNext()) {
            album = readAlbumFromCursor(cursor, false);
            if (album != null) albumsMap.put(album.id, album);
        }
        cursor.close();

        Map<Integer, List<Integer>> peopleIds = getRelations(RELATION_ALBUM_PEOPLE, albumsMap.keySet());
        List<Integer> peopleIdsList = SetUniqueList.setUniqueList(new ArrayList<Integer>());
        for (List<Integer> sublist : peopleIds.values()) peopleIdsList.addAll(sublist);
        Map<Integer, People> peoplesMap = getPeoplesMapByIds(peopleIdsList);

        Map<Integer, List<Integer>> trackIds = getRelations(RELATION_ALBUM_TRACK, albumsMap.keySet());
        List<Integer> trackIdsList = SetUniqueList.setUniqueList(new ArrayList<Integer>());
        for (List<Integer> sublist : trackIds.values()) trackIdsList.addAll(sublist);

        for (Integer id : ids) {
            album = albumsMap.get(id);
            if (album == null) continue;
            albums.add(album);
            List<Integer> ids2 = peopleIds.get(id);

            if (ids2 != null) for (Integer id2 : ids2) {
                if (peoplesMap.containsKey(id2)) ((ArrayList<People>) album.peoples).add(peoplesMap.get(id2));
            }

            List<Integer> ids3 = trackIds.get(id);
            if (ids3 != null) album.trackIds = ids3;
        }

        return albums;
    }

    /**
     * Like getAlbumsByIds but wraps each row in AlbumFull and loads the linked tracks too. Each
     * track, loaded through getTracksByIds, carries its own Album object rather than the AlbumFull
     * being built, and categories are not loaded here, unlike getAlbumFull.
     */
    public List<AlbumFull> getFullAlbumsByIds(Collection<Integer> ids) {
        List<AlbumFull> albums = new ArrayList<>();
        if (ids.size() == 0) return albums;
        Map<Integer, AlbumFull> albumsMap = new HashMap<>();
        String idsStr = "(" + Utils.iterableToString(ids, ",") + ")";
        Cursor cursor = queryAll(TABLE_ALBUMS, "id in " + idsStr);
        AlbumFull album;
        while (cursor.moveToNext()) {
            Album baseAlbum = readAlbumFromCursor(cursor, false);
            if (baseAlbum != null) albumsMap.put(baseAlbum.id, new AlbumFull(baseAlbum));
        }
        cursor.close();

        Map<Integer, List<Integer>> peopleIds = getRelations(RELATION_ALBUM_PEOPLE, albumsMap.keySet());
        List<Integer> peopleIdsList = SetUniqueList.setUniqueList(new ArrayList<Integer>());
        for (List<Integer> sublist : peopleIds.values()) peopleIdsList.addAll(sublist);
        Map<Integer, People> peoplesMap = getPeoplesMapByIds(peopleIdsList);

        Map<Integer, List<Integer>> trackIds = getRelations(RELATION_ALBUM_TRACK, albumsMap.keySet());
        List<Integer> trackIdsList = SetUniqueList.setUniqueList(new ArrayList<Integer>());
        for (List<Integer> sublist : trackIds.values()) trackIdsList.addAll(sublist);
        Map<Integer, Track> tracksMap = getTracksMapByIds(trackIdsList);

        for (Integer id : ids) {
            album = albumsMap.get(id);
            if (album == null) continue;
            albums.add(album);

            List<Integer> ids2 = peopleIds.get(id);
            if (ids2 != null) for (Integer id2 : ids2) {
                if (peoplesMap.containsKey(id2)) ((ArrayList<People>) album.peoples).add(peoplesMap.get(id2));
            }

            List<Integer> ids3 = trackIds.get(id);
            if (ids3 != null) for (Integer id3 : ids3) {
                if (tracksMap.containsKey(id3)) ((ArrayList<Track>) album.tracks).add(tracksMap.get(id3));
            }

        }

        return albums;
    }

    /**
     * Keyed by album id; built on getAlbumsByIds, so each album has its people and trackIds.
     */
    private Map<Integer, Album> getAlbumsMapByIds(Collection<Integer> idsList) {
        Map<Integer, Album> albumsMap = new HashMap<>();
        List<Album> albums = getAlbumsByIds(idsList);
        for (Album album : albums) albumsMap.put(album.id, album);
        return albumsMap;
    }

    /**
     * Upserts each track and then replaces the album's track links in the given order within one
     * transaction.
     */
    public void setTracksToAlbum(int albumId, Collection<Track> tracks) {
        transactionStart();
        Collection<Integer> ids = new ArrayList<>();
        for (Track t : tracks) {
            addOrUpdateTrack(t);
            ids.add(t.getId());
        }
        setRelations(RELATION_ALBUM_TRACK, albumId, ids);
        transactionCommit();
    }

    /**
     * Reads the album with its people, then its categories and tracks through their link lists;
     * when the album row is missing it returns null before any link query.
     */
    public AlbumFull getAlbumFull(int albumId) {
        Album album = readAlbumFromCursor(db().query(TABLE_ALBUMS, null, "id = ?", new String[]{String.valueOf(albumId)}, null, null, null), true);
        if (album == null) return null;
        AlbumFull albumFull = new AlbumFull(album);
        albumFull.categories.addAll(getCategoriesFromAlbum(albumId));
        albumFull.tracks.addAll(getTracksFromAlbum(albumId));
        return albumFull;
    }

    /**
     * Same two-mode cursor contract as readPlaylistFromCursor; full adds the album's people with
     * further queries, and any exception is passed to L.w with null returned.
     */
    protected Album readAlbumFromCursor(Cursor cursor, boolean full) {
        try {
            boolean isFirst = cursor.getPosition() == -1;
            if (isFirst && !cursor.moveToFirst()) {
                cursor.close();
                return null;
            }

            int id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
            String title = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
            String cover = cursor.getString(cursor.getColumnIndex(COLUMN_COVER));
            Album album = new Album(id, title, cover);
            album.extraCover = cursor.getString(cursor.getColumnIndex(COLUMN_COVER2));
            album.dir = cursor.getString(cursor.getColumnIndex(COLUMN_DIR));

            if (full)
                album.peoples.addAll(getPeoplesFromAlbum(album.id));

            album.state = (cursor.getInt(cursor.getColumnIndex(COLUMN_STATE)) == 1);

            if (isFirst) cursor.close();

            return album;
        } catch (Exception ex) {
            L.w(ex);
        }
        return null;
    }

    //---------------------------------------------------------------------------------------------

    public void addOrUpdateCategory(Category category) {
        // The id is put only on insert; an update keeps the row and overwrites all three name
        // columns, storing NULL for a missing name.
        ContentValues values = getContentValues();
        values.put(COLUMN_NAME, category.name);
        values.put(COLUMN_NAME_EN, category.name_en);
        values.put(COLUMN_NAME_KZ, category.name_kz);
        if (hasCategory(category.id)) {
            db().update(TABLE_CATEGORIES, values, "id = ?", new String[]{String.valueOf(category.id)});
        } else {
            values.put(COLUMN_ID, category.id);
            db().insert(TABLE_CATEGORIES, null, values);
        }
        freeContentValues(values);
    }

    /**
     * An empty collection returns before a transaction is opened.
     */
    public void addOrUpdateCategories(Collection<Category> categories) {
        if (categories.size() == 0) return;
        transactionStart();
        for (Category c : categories) {
            addOrUpdateCategory(c);
        }
        transactionCommit();
    }

    /**
     * Upserts the categories, then replaces the album's category links in iteration order.
     */
    public void setCategoriesToAlbum(int albumId, Collection<Category> categories) {
        transactionStart();
        Collection<Integer> ids = new ArrayList<>();
        for (Category c : categories) {
            addOrUpdateCategory(c);
            ids.add(c.id);
        }
        setRelations(RELATION_ALBUM_CATEGORY, albumId, ids);
        transactionCommit();
    }

    /**
     * Uses a query that returns every column in table order, which readCategoryFromCursor needs as
     * it reads by index; the result is sorted with ComparatorById(ids).
     */
    public ArrayList<Category> getCategoriesByIds(List<Integer> ids) {
        ArrayList<Category> categories = new ArrayList<>();
        if (ids.size() == 0) return categories;
        String idsStr = "(" + Utils.iterableToString(ids, ",") + ")";
        Cursor cursor = db().query(TABLE_CATEGORIES, null, "id in " + idsStr, null, null, null, null);
        while (cursor.moveToNext()) {
            categories.add(readCategoryFromCursor(cursor));
        }
        cursor.close();
        Collections.sort(categories, new ComparatorById(ids));
        return categories;
    }

    /**
     * Categories of the album from its links, loaded and sorted by getCategoriesByIds.
     */
    public List<Category> getCategoriesFromAlbum(int albumId) {
        return getCategoriesByIds(getRelations(RELATION_ALBUM_CATEGORY, albumId));
    }

    public boolean hasCategory(int id) {
        Cursor cursor = db().query(TABLE_CATEGORIES, null, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
        boolean has = cursor.getCount() == 1;
        cursor.close();
        return has;
    }

    /**
     * Passes columns 0 to 3 by position to the Category constructor. Fresh tables hold id, name,
     * name_en, name_kz, and upgraded ones get the two name columns appended in that order by the
     * version 7 step, so both layouts match; the cursor must carry every column in table order.
     * Otherwise the same two-mode contract as readPlaylistFromCursor.
     */
    protected Category readCategoryFromCursor(Cursor cursor) {
        try {
            boolean isFirst = cursor.getPosition() == -1;
            if (isFirst && !cursor.moveToFirst()) {
                cursor.close();
                return null;
            }

            Category category = new Category(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3)
            );

            if (isFirst) cursor.close();
            return category;
        } catch (Exception ex) {
            L.w(ex);
        }
        return null;
    }

    //---------------------------------------------------------------------------------------------

    public boolean hasPeople(int id) {
        // True only when exactly one people row has this id.
        Cursor cursor = db().query(TABLE_PEOPLES, null, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
        boolean has = cursor.getCount() == 1;
        cursor.close();
        return has;
    }

    /**
     * Generic form used for any link type, for example album people and showcase people: upserts
     * each person and replaces the links of destType under parent id.
     */
    public void setPeoplesTo(int destType, int id, Collection<People> peoples) {
        transactionStart();
        Collection<Integer> ids = new ArrayList<>();
        for (People p : peoples) {
            addOrUpdatePeople(p);
            ids.add(p.id);
        }
        setRelations(destType, id, ids);
        transactionCommit();
    }

    public void addOrUpdatePeoples(Collection<People> peoples) {
        transactionStart();
        for (People p : peoples) {
            addOrUpdatePeople(p);
        }
        transactionCommit();
    }

    /**
     * Update-or-insert in the same way as addOrUpdatePlaylist; description is not written, so a
     * stored description stays as it is.
     */
    public void addOrUpdatePeople(People people) {
        ContentValues values = getContentValues();
        values.put(COLUMN_ID, people.id);
        values.put(COLUMN_NAME, people.name);
        values.put(COLUMN_COVER, people.cover);
        values.put(COLUMN_DIR, people.dir);
        values.put(COLUMN_ALBUMS_COUNT, people.albumsCount);
        values.put(COLUMN_TRACKS_COUNT, people.trackCount);

        if (count(TABLE_PEOPLES, "id = " + people.id, null) > 0) {
            db().update(TABLE_PEOPLES, values, "id = " + people.id, null);
        } else {
            db().insertWithOnConflict(TABLE_PEOPLES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        freeContentValues(values);
    }

    /**
     * People.get(id) is consulted first and, when it returns an object, no query runs; otherwise
     * the row is read in single-row mode.
     */
    public People getPeople(int id) {
        People people = People.get(id);
        if (people != null) return people;
        return readPeopleFromCursor(db().query(TABLE_PEOPLES, null, "id = ?", new String[]{String.valueOf(id)}, null, null, null));
    }

    /**
     * People linked to the album, loaded through getPeoplesByIds.
     */
    public List<People> getPeoplesFromAlbum(int albumId) {
        return getPeoplesByIds(getRelations(RELATION_ALBUM_PEOPLE, albumId));
    }

    /**
     * Ids answered by People.get are taken without a query and removed from the working copy; only
     * the rest are read with one IN query. People.get results come first and table rows after, so
     * the list is sorted with ComparatorById(ids) at the end.
     */
    public List<People> getPeoplesByIds(List<Integer> ids) {
        List<People> peoples = new ArrayList<>();
        if (ids.size() == 0) return peoples;
        // A copy, so removing resolved ids leaves the caller's list unchanged.
        Collection<Integer> unknownIds = new ArrayList<>(ids);

        Iterator<Integer> iterator = unknownIds.iterator();
        while (iterator.hasNext()) {
            int id = iterator.next();
            People people = People.get(id);
            if (people != null) {
                peoples.add(people);
                iterator.remove();
            }
        }

        if (unknownIds.size() > 0) {
            String idsStr = "(" + Utils.iterableToString(unknownIds, ",") + ")";
            Cursor cursor = queryAll(TABLE_PEOPLES, "id in " + idsStr);
            while (cursor.moveToNext()) peoples.add(readPeopleFromCursor(cursor));
            cursor.close();
        }

        Collections.sort(peoples, new ComparatorById(ids));
        return peoples;
    }

    /**
     * Keyed by id; built on getPeoplesByIds, so objects from People.get are used where available.
     */
    private Map<Integer, People> getPeoplesMapByIds(List<Integer> idsList) {
        Map<Integer, People> peoplesMap = new HashMap<>();
        List<People> peoples = getPeoplesByIds(idsList);
        for (People people : peoples) peoplesMap.put(people.id, people);
        return peoplesMap;
    }

    /**
     * Takes the object from People.getORCreate for the row id and overwrites name, cover, dir and
     * both counts from the row. description is not read from the table; it is only set to an empty
     * string when null. Same two-mode cursor contract as readPlaylistFromCursor.
     */
    protected People readPeopleFromCursor(Cursor cursor) {
        try {
            boolean isFirst = cursor.getPosition() == -1;
            if (isFirst && !cursor.moveToFirst()) {
                cursor.close();
                return null;
            }

            People people = People.getORCreate(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            people.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
            people.cover = cursor.getString(cursor.getColumnIndex(COLUMN_COVER));
            if (people.description == null) people.description = "";
            people.dir = cursor.getString(cursor.getColumnIndex(COLUMN_DIR));
            people.albumsCount = cursor.getInt(cursor.getColumnIndex(COLUMN_ALBUMS_COUNT));
            people.trackCount = cursor.getInt(cursor.getColumnIndex(COLUMN_TRACKS_COUNT));
            if (isFirst) cursor.close();
            return people;
        } catch (Exception ex) {
            L.w(ex);
        }
        return null;
    }

    //---------------------------------------------------------------------------------------------

    public void addOrUpdateSelections(Collection<Selection> selections) {
        // All selections are written in one transaction.
        transactionStart();
        for (Selection s : selections) {
            addOrUpdateSelection(s);
        }
        transactionCommit();
    }

    /**
     * Scalar fields are updated in place when the row exists. Covers 2 and 3 are put only when
     * non-null, and tracksCount and duration only when positive, so a sparser copy does not erase
     * stored values. Each related list replaces its links only when non-empty; an empty list
     * leaves stored links untouched. Everything runs in one nested transaction.
     */
    public void addOrUpdateSelection(Selection selection) {
        ContentValues values = getContentValues();
        transactionStart();
        values.put(COLUMN_ID, selection.id);
        values.put(COLUMN_NAME, selection.title);
        values.put(COLUMN_SUBTITLE, selection.subtitle);
        values.put(COLUMN_KZNAME, selection.kz_title);
        values.put(COLUMN_KZSUBTITLE, selection.kz_subtitle);
        values.put(COLUMN_ENNAME, selection.en_title);
        values.put(COLUMN_ENSUBTITLE, selection.en_subtitle);
        values.put(COLUMN_COVER, selection.cover);
        if (selection.extraCover != null) values.put(COLUMN_COVER2, selection.extraCover);
        if (selection.extraLargeCover != null)
            values.put(COLUMN_COVER3, selection.extraLargeCover);
        if (selection.tracksCount > 0) values.put(COLUMN_TRACKS_COUNT, selection.tracksCount);
        if (selection.tracksDuration > 0) values.put(COLUMN_DURATION, selection.tracksDuration);
        if (count(TABLE_SELECTIONS, "id = " + selection.id, null) > 0) {
            db().update(TABLE_SELECTIONS, values, "id = " + selection.id, null);
        } else {
            db().insertWithOnConflict(TABLE_SELECTIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        if (selection.tracks.size() > 0) setTracksToSelection(selection.id, selection.tracks);
        if (selection.albums.size() > 0) {
            addOrUpdateAlbums(selection.albums);
            setRelations(RELATION_SELECTION_ALBUM, selection.id, toIds(selection.albums));
        }
        if (selection.categories.size() > 0) {
            addOrUpdateCategories(selection.categories);
            setRelations(RELATION_SELECTION_CATEGORIES, selection.id, toIds(selection.categories));
        }
        if (selection.peoples.size() > 0) {
            addOrUpdatePeoples(selection.peoples);
            setRelations(RELATION_SELECTION_PEOPLES, selection.id, toIds(selection.peoples));
        }

        transactionCommit();

        freeContentValues(values);
    }

    /**
     * One IN query then ComparatorById(ids); every row also triggers the relation loads in
     * readSelectionFromCursor.
     */
    public ArrayList<Selection> getSelectionsByIds(List<Integer> ids) {
        ArrayList<Selection> selections = new ArrayList<>();
        if (ids.size() == 0) return selections;
        String idsStr = "(" + Utils.iterableToString(ids, ",") + ")";
        getSelectionsFromCursor(queryAll(TABLE_SELECTIONS, "id in " + idsStr), selections);
        Collections.sort(selections, new ComparatorById(ids));
        return selections;
    }

    /**
     * Single-row read including the related items; null when missing.
     */
    public Selection getSelectionById(int selectionId) {
        return readSelectionFromCursor(db().query(TABLE_SELECTIONS, null, "id = " + selectionId, null, null, null, null));
    }

    protected List<Selection> getSelectionsFromCursor(Cursor cursor, List<Selection> list) {
        while (cursor.moveToNext()) {
            Selection selection = readSelectionFromCursor(cursor);
            if (selection == null) continue;
            list.add(selection);
        }
        cursor.close();
        return list;
    }

    /**
     * Same two-mode cursor contract as readPlaylistFromCursor. After the row is read, and in
     * single-row mode the cursor closed, one query fetches every link under this id grouped by
     * type, and the four selection types are batch-loaded when present.
     */
    protected Selection readSelectionFromCursor(Cursor cursor) {
        boolean isFirst = cursor.getPosition() == -1;
        if (isFirst && !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        Selection selection = new Selection();
        selection.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        selection.title = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
        selection.subtitle = cursor.getString(cursor.getColumnIndex(COLUMN_SUBTITLE));
        selection.kz_title = cursor.getString(cursor.getColumnIndex(COLUMN_KZNAME));
        selection.kz_subtitle = cursor.getString(cursor.getColumnIndex(COLUMN_KZSUBTITLE));
        selection.en_title = cursor.getString(cursor.getColumnIndex(COLUMN_ENNAME));
        selection.en_subtitle = cursor.getString(cursor.getColumnIndex(COLUMN_ENSUBTITLE));
        selection.cover = cursor.getString(cursor.getColumnIndex(COLUMN_COVER));
        selection.extraCover = cursor.getString(cursor.getColumnIndex(COLUMN_COVER2));
        selection.extraLargeCover = cursor.getString(cursor.getColumnIndex(COLUMN_COVER3));
        selection.tracksCount = cursor.getInt(cursor.getColumnIndex(COLUMN_TRACKS_COUNT));
        selection.tracksDuration = cursor.getInt(cursor.getColumnIndex(COLUMN_DURATION));
        selection.sysName = cursor.getString(cursor.getColumnIndex(COLUMN_SYSNAME));
        selection.dir = cursor.getString(cursor.getColumnIndex(COLUMN_DIR));
        selection.slug = cursor.getString(cursor.getColumnIndex(COLUMN_SLUG));

        if (isFirst) cursor.close();

        // Links of other types whose parent number equals this selection id come back too, but
        // only the selection types are read from the result.
        SparseArray<List<Integer>> ids = getRelations(selection.id);

        List<Integer> relationIds = ids.get(RELATION_SELECTION_TRACKS);
        if (relationIds != null && relationIds.size() > 0)
            selection.tracks.addAll(getTracksByIds(relationIds));

        relationIds = ids.get(RELATION_SELECTION_ALBUM);
        if (relationIds != null && relationIds.size() > 0)
            selection.albums.addAll(getAlbumsByIds(relationIds));

        relationIds = ids.get(RELATION_SELECTION_PEOPLES);
        if (relationIds != null && relationIds.size() > 0)
            selection.peoples.addAll(getPeoplesByIds(relationIds));

        relationIds = ids.get(RELATION_SELECTION_CATEGORIES);
        if (relationIds != null && relationIds.size() > 0)
            selection.categories.addAll(getCategoriesByIds(relationIds));

        return selection;
    }

    //---------------------------------------------------------------------------------------------

    protected void setRelations(int _type, int parentId, Collection<Integer> ids) {
        // Replaces the ordered child list of one parent: existing rows of this type and parent are
        // deleted, then one row per id is inserted with positions 0, 1, 2 in iteration order. For
        // ids 5, 9, 2 the rows become (5, 0), (9, 1), (2, 2). An empty collection only deletes; a
        // repeated id is stored twice.
        db().delete(TABLE_RELATIONS, "type = " + _type + " AND parent = " + parentId, null);
        transactionStart();
        // One ContentValues is reused for all rows; only item_id and position change between
        // inserts.
        ContentValues values = getContentValues();
        values.put(COLUMN_TYPE, _type);
        values.put(COLUMN_PARNT, parentId);
        int position = 0;
        for (Integer id : ids) {
            values.put(COLUMN_ITEM_ID, id);
            values.put(COLUMN_POSITION, position++);
            db().insert(TABLE_RELATIONS, null, values);
        }
        transactionCommit();
        freeContentValues(values);
    }

    /**
     * Removes itemId (the Integer cast picks remove by object, not by index) and inserts it at
     * newPos of the shortened list, then rewrites the whole list. Moving 2 to 0 in 5, 9, 2 gives
     * 2, 5, 9. newPos must lie between 0 and the shortened size or add throws; an id that was not
     * linked is inserted as a new link.
     */
    protected void reorderRelations(int _type, int parentId, int itemId, int newPos) {
        List<Integer> ids = getRelations(_type, parentId);
        ids.remove((Integer) itemId);
        ids.add(newPos, itemId);
        setRelations(_type, parentId, ids);
    }

    /**
     * Drops every link of this type under the parent; the child rows stay.
     */
    protected void removeRelations(int _type, int parentId) {
        db().delete(TABLE_RELATIONS, "type = " + _type + " AND parent = " + parentId, null);
    }

    protected void removeRelation(int _type, int parentId, int itemId) {
        db().delete(TABLE_RELATIONS, "type = " + _type + " AND parent = " + parentId + " AND item_id = " + itemId, null);
    }

    /**
     * Child ids of one parent and type in position order; empty when none.
     */
    protected List<Integer> getRelations(int _type, int parentId) {
        List<Integer> ids = new ArrayList<>();
        Cursor cursor = db().query(
                TABLE_RELATIONS,
                new String[]{COLUMN_ITEM_ID},
                "type = " + _type + " AND parent = " + parentId,
                null, null, null,
                COLUMN_POSITION + " ASC"
        );
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
        }
        cursor.close();
        return ids;
    }

    /**
     * All links under one parent number, grouped by type, each list in position order; types with
     * no rows are absent from the array.
     */
    protected SparseArray<List<Integer>> getRelations(int parentId) {
        SparseArray<List<Integer>> ids = new SparseArray<>();
        Cursor cursor = db().query(
                TABLE_RELATIONS,
                new String[]{COLUMN_TYPE, COLUMN_ITEM_ID},
                "parent = " + parentId,
                null, null, null,
                COLUMN_POSITION + " ASC");
        while (cursor.moveToNext()) {
            int type = cursor.getInt(0);
            int item = cursor.getInt(1);
            List<Integer> elements = ids.get(type);
            if (elements == null) {
                elements = new ArrayList<>();
                ids.put(type, elements);
            }
            elements.add(item);
        }
        cursor.close();
        return ids;
    }

    /**
     * Batch form: child ids of many parents of one type from a single IN query, keyed by parent.
     * Parents with no links are absent from the map, and an empty parent collection returns an
     * empty map without a query.
     */
    protected Map<Integer, List<Integer>> getRelations(int _type, Collection<Integer> idParents) {
        Map<Integer, List<Integer>> map = new HashMap<>();
        if (idParents.size() == 0) return map;
        String idParentsStr = "(" + Utils.iterableToString(idParents, ",") + ")";
        Cursor cursor = db()
                .query(TABLE_RELATIONS, new String[]{COLUMN_PARNT, COLUMN_ITEM_ID}, "type = " + _type + " AND " + COLUMN_PARNT + " in " + idParentsStr,
                        null, null, null, COLUMN_POSITION + " ASC");
        while (cursor.moveToNext()) {
            int parent = cursor.getInt(0);
            int item = cursor.getInt(1);
            List<Integer> list = map.get(parent);
            if (list == null) {
                list = new ArrayList<>();
                map.put(parent, list);
            }
            list.add(item);
        }
        cursor.close();
        return map;
    }

    /**
     * Drops every link of a type, for all parents.
     */
    protected void clearRelations(int _type) {
        db().delete(TABLE_RELATIONS, "type = " + _type, null);
    }

    //---------------------------------------------------------------------------------------------

    public void setSelectionsTo(int type, int fromId, Collection<Selection> selections) {
        // Upserts each selection with its own related items, then replaces the links of the given
        // type under fromId in iteration order, in one transaction.
        transactionStart();
        Collection<Integer> ids = new ArrayList<>();
        for (Selection s : selections) {
            addOrUpdateSelection(s);
            ids.add(s.id);
        }
        setRelations(type, fromId, ids);
        transactionCommit();
    }

    /**
     * Same as setSelectionsTo for albums; each album is written with a full people update.
     */
    public void setAlbumsTo(int type, int fromId, Collection<Album> albums) {
        transactionStart();
        Collection<Integer> ids = new ArrayList<>();
        for (Album s : albums) {
            addOrUpdateAlbum(s);
            ids.add(s.id);
        }
        setRelations(type, fromId, ids);
        transactionCommit();
    }

    // Orders / sorts

    public void updateOrder(String key, IId item) {
        // Writes key and id on the row whose id and key match; position is not part of the values,
        // so the row keeps its place in the ordering.
        transactionStart();
        ContentValues values = getContentValues();
        values.put(COLUMN_KEY, key);
        values.put(COLUMN_ID, item.getId());
        db().update(TABLE_ORDERS, values, "`id` = " + item.getId() + " AND " + COLUMN_KEY + " = ?", new String[]{key});
        transactionCommit();
        freeContentValues(values);
    }

    /**
     * Replaces the whole ordering of key: old rows are deleted and each item's id is stored with
     * its list index as position, in one transaction.
     */
    public void putOrder(String key, List<? extends IId> items) {
        transactionStart();
        db().delete(TABLE_ORDERS, COLUMN_KEY + " = ?", new String[]{key});
        int n = items.size();
        ContentValues values = getContentValues();
        for (int i = 0; i < n; i++) {
            values.put(COLUMN_KEY, key);
            values.put(COLUMN_ID, items.get(i).getId());
            values.put(COLUMN_POSITION, i);
            db().insert(TABLE_ORDERS, null, values);
        }
        transactionCommit();
        freeContentValues(values);
    }

    /**
     * Same as the other putOrder but for raw ids. Both overloads take a List, so with the same
     * parameter order they would have the same erasure; the swapped order keeps them distinct.
     */
    public void putOrder(final List<Integer> items, String key) {
        transactionStart();
        db().delete(TABLE_ORDERS, COLUMN_KEY + " = ?", new String[]{key});
        int n = items.size();
        ContentValues values = getContentValues();
        for (int i = 0; i < n; i++) {
            values.put(COLUMN_KEY, key);
            values.put(COLUMN_ID, items.get(i));
            values.put(COLUMN_POSITION, i);
            db().insert(TABLE_ORDERS, null, values);
        }
        transactionCommit();
        freeContentValues(values);
    }

    /**
     * Ids of key in position order; empty when the key has no rows.
     */
    public ArrayList<Integer> getOrder(String key) {
        ArrayList<Integer> items = new ArrayList<>();
        Cursor cursor = db().query(TABLE_ORDERS, new String[]{COLUMN_ID}, COLUMN_KEY + " = ?", new String[]{key}, null, null, COLUMN_POSITION + " ASC");
        while (cursor.moveToNext()) {
            items.add(cursor.getInt(0));
        }
        cursor.close();
        return items;
    }

    /**
     * Row count of the key without reading the ids; 0 when none.
     */
    public int countOrder(String key) {
        int result = 0;
        Cursor cursor = db().rawQuery("SELECT COUNT(*) FROM " + TABLE_ORDERS + " WHERE `" + COLUMN_KEY + "` = ?", new String[]{key});
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    public void removeOrder(String key) {
        db().delete(TABLE_ORDERS, COLUMN_KEY + " = ?", new String[]{key});
    }

    // Likes / Dislikes

    public void likeTrack(Track track) {
        // Stores the track first so the liked item can be read back locally, journals the like,
        // broadcasts ACTION_LIKE_TRACK with the id after the LIKES_CHANGED sent by like(), and
        // calls LikesAndPlaylistsSyncService.startSync. The other like and unlike methods follow
        // this shape with their own type number and action; the unlike ones only journal.
        addOrUpdateTrack(track);
        like(1, track.getId());
        Intent intent = new Intent("ACTION_LIKE_TRACK");
        intent.putExtra("id", track.getId());
        broadcastManager.sendBroadcast(intent);
        LikesAndPlaylistsSyncService.startSync(context);
    }

    public void unlikeTrack(int id) {
        unlike(1, id);
        Intent intent = new Intent("ACTION_UNLIKE_TRACK");
        intent.putExtra("id", id);
        broadcastManager.sendBroadcast(intent);
        LikesAndPlaylistsSyncService.startSync(context);
    }

    public void likeAlbum(Album album) {
        addOrUpdateAlbum(album);
        like(2, album.id);
        Intent intent = new Intent("ACTION_LIKE_ALBUM");
        intent.putExtra("id", album.id);
        broadcastManager.sendBroadcast(intent);
        LikesAndPlaylistsSyncService.startSync(context);
    }

    public void unlikeAlbum(int id) {
        unlike(2, id);
        Intent intent = new Intent("ACTION_UNLIKE_ALBUM");
        intent.putExtra("id", id);
        broadcastManager.sendBroadcast(intent);
        LikesAndPlaylistsSyncService.startSync(context);
    }

    /**
     * Type 3 means selection in the likes tables, whereas 3 means playlist in Downloads.
     */
    public void likeSelection(Selection selection) {
        addOrUpdateSelection(selection);
        like(3, selection.id);
        Intent intent = new Intent("ACTION_LIKE_SELECTION");
        intent.putExtra("id", selection.id);
        broadcastManager.sendBroadcast(intent);
        LikesAndPlaylistsSyncService.startSync(context);
    }

    public void unlikeSelection(int id) {
        unlike(3, id);
        Intent intent = new Intent("ACTION_UNLIKE_SELECTION");
        intent.putExtra("id", id);
        broadcastManager.sendBroadcast(intent);
        LikesAndPlaylistsSyncService.startSync(context);
    }

    /**
     * Type 4 means people here; in Downloads 4 means selection.
     */
    public void likePeople(People people) {
        addOrUpdatePeople(people);
        like(4, people.id);
        Intent intent = new Intent("ACTION_LIKE_PEOPLE");
        intent.putExtra("id", people.id);
        broadcastManager.sendBroadcast(intent);
        LikesAndPlaylistsSyncService.startSync(context);
    }

    public void unlikePeople(int id) {
        unlike(4, id);
        Intent intent = new Intent("ACTION_UNLIKE_PEOPLE");
        intent.putExtra("id", id);
        broadcastManager.sendBroadcast(intent);
        LikesAndPlaylistsSyncService.startSync(context);
    }

    /**
     * Journal rows of one type in insertion order; columns are read by index in the table's order
     * id, type, item_id, flags.
     */
    public List<Like.Pending> getLikesPending(int type) {
        List<Like.Pending> items = new ArrayList<>();
        Cursor cursor = db().query(TABLE_LIKESPENDING, null, "type = " + type, null, null, null, "id ASC");
        while (cursor.moveToNext()) {
            Like.Pending item = new Like.Pending();
            items.add(item);
            item.id = cursor.getInt(0);
            item.type = cursor.getInt(1);
            item.itemId = cursor.getInt(2);
            item.flags = cursor.getInt(3);
        }
        cursor.close();
        return items;
    }

    /**
     * Removes journal rows by their own id, not by item id; an empty set returns without a query.
     */
    public void deleteLikesPending(Set<Integer> ids) {
        if (ids.size() == 0) return;
        List<String> idsList = new ArrayList<>();
        for (int id : ids) idsList.add(String.valueOf(id));
        String idsStr = "(" + TextUtils.join(",", idsList) + ")";
        db().delete(TABLE_LIKESPENDING, "id in " + idsStr, null);
    }

    /**
     * Appends a journal row with flags 1 rather than changing earlier rows, so after an unlike and
     * a like of the same item both rows exist and the newer one decides; see isLiked.
     */
    protected void like(int _type, int id) {
        ContentValues contentValues = getContentValues();
        contentValues.put(COLUMN_TYPE, _type);
        contentValues.put(COLUMN_ITEM_ID, id);
        contentValues.put(COLUMN_FLAGS, 1);
        db().insert(TABLE_LIKESPENDING, null, contentValues);
        freeContentValues(contentValues);
        broadcastManager.sendBroadcast(new Intent("LIKES_CHANGED"));
        Analytics.Functional.INSTANCE.like(id, _type);
    }

    /**
     * Same as like with flags 2 and the dislike analytics event.
     */
    protected void unlike(int _type, int id) {
        ContentValues contentValues = getContentValues();
        contentValues.put(COLUMN_TYPE, _type);
        contentValues.put(COLUMN_ITEM_ID, id);
        contentValues.put(COLUMN_FLAGS, 2);
        db().insert(TABLE_LIKESPENDING, null, contentValues);
        freeContentValues(contentValues);
        broadcastManager.sendBroadcast(new Intent("LIKES_CHANGED"));
        Analytics.Functional.INSTANCE.dislike(id, _type);
    }

    // CloudLikes

    public void cloudLikes_setLikedTracks(List<Track> tracks) {
        // Replaces the server snapshot of liked tracks: upserts each track and stores it with
        // positions 0, 1, 2 in list order. Journal rows are not touched, so local actions still
        // apply on top. The album, selection and people variants below do the same for types 2, 3
        // and 4.
        transactionStart();
        db().delete(TABLE_CLOUDLIKES, COLUMN_TYPE + " = 1", null); // clear tracks cloud likes
        int n = 0;
        for (Track t : tracks) {
            addOrUpdateTrack(t);
            cloudLikes_add(1, t.getId(), n++);
        }
        transactionCommit();
    }

    public void cloudLikes_setTrackPosition(int trackId, int position) {
        cloudLikes_reorder(1, trackId, position);
    }

    public void cloudLikes_setLikedAlbums(List<Album> albums) {
        transactionStart();
        db().delete(TABLE_CLOUDLIKES, COLUMN_TYPE + " = 2", null); // clear albums cloud likes
        int n = 0;
        for (Album a : albums) {
            addOrUpdateAlbum(a);
            cloudLikes_add(2, a.id, n++);
        }
        transactionCommit();
    }

    public void cloudLikes_setLikedSelections(List<Selection> selections) {
        transactionStart();
        db().delete(TABLE_CLOUDLIKES, COLUMN_TYPE + " = 3", null); // clear selections cloud likes
        int n = 0;
        for (Selection a : selections) {
            addOrUpdateSelection(a);
            cloudLikes_add(3, a.id, n++);
        }
        transactionCommit();
    }

    public void cloudLikes_setLikedPeoples(List<People> peoples) {
        transactionStart();
        db().delete(TABLE_CLOUDLIKES, COLUMN_TYPE + " = 4", null); // clear peoples cloud likes
        int n = 0;
        for (People a : peoples) {
            addOrUpdatePeople(a);
            cloudLikes_add(4, a.id, n++);
        }
        transactionCommit();
    }

    /**
     * Likes type numbers used below: 1 track, 2 album, 3 selection, 4 people.
     */
    public boolean isTrackLiked(int id) {
        return isLiked(1, id);
    }

    public boolean isAlbumLiked(int id) {
        return isLiked(2, id);
    }

    public boolean isSelectionLiked(int id) {
        return isLiked(3, id);
    }

    public boolean isPeopleLiked(int id) {
        return isLiked(4, id);
    }

    /**
     * getTracksByIds keeps the order of the id list, so tracks come newest local like first, then
     * in snapshot position order; getAlbumsByIds below keeps order the same way.
     */
    public List<Track> getLikedTracks() {
        return getTracksByIds(getLikedIds(1));
    }

    public List<Album> getLikedAlbums() {
        return getAlbumsByIds(getLikedIds(2));
    }

    public List<AlbumFull> getLikedFullAlbums() {
        return getFullAlbumsByIds(getLikedIds(2));
    }

    public List<Selection> getLikedSelections() {
        return getSelectionsByIds(getLikedIds(3));
    }

    public List<People> getLikedPeoples() {
        return getPeoplesByIds(getLikedIds(4));
    }

    /**
     * The newest journal row for the item wins: flags 1 means liked and flags 2 not liked, with 2
     * deciding if both bits are set. Only when the journal has no row for the item does the
     * snapshot answer. Example: the snapshot holds the track and the journal holds a like then an
     * unlike, so the newest row has flags 2 and the result is false.
     */
    protected boolean isLiked(int _type, int id) {
        // операция чтения данных, не требует транзакции
        Boolean has = null;
        Cursor cursor = db().query(TABLE_LIKESPENDING, new String[]{COLUMN_FLAGS}, "type = " + _type + " AND " + COLUMN_ITEM_ID + " = " + id, null, null, null, "id DESC", "1");
        if (cursor.moveToFirst()) {
            int flags = cursor.getInt(0);
            if ((flags & 1) != 0) has = true;
            if ((flags & 2) != 0) has = false;
        }
        cursor.close();
        if (has != null) return has;

        cursor = db().query(TABLE_CLOUDLIKES, null, "type = " + _type + " AND " + COLUMN_ITEM_ID + " = " + id, null, null, null, null);
        has = (cursor.getCount() > 0);
        cursor.close();
        return has;
    }

    /**
     * Merges snapshot and journal into display order. Snapshot ids are read by descending
     * position, journal rows are replayed oldest first (a like appends, an unlike removes, and an
     * id already present is not added again), then the list is reversed. Example: snapshot A, B, C
     * at positions 0, 1, 2 gives C, B, A; journal likes D then E give C, B, A, D, E; the result is
     * E, D, A, B, C. An unlike then like of A moves it to the front.
     */
    protected List<Integer> getLikedIds(int _type) {
        List<Integer> ids = SetUniqueList.setUniqueList(new ArrayList<Integer>());
        Cursor cursor = db()
                .query(TABLE_CLOUDLIKES, new String[]{COLUMN_ITEM_ID}, "type = " + _type, null, null, null,
                        COLUMN_POSITION + " DESC");
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
        }
        cursor.close();

        cursor = db().query(
                TABLE_LIKESPENDING,
                new String[]{COLUMN_ITEM_ID, COLUMN_FLAGS},
                "type = " + _type,
                null,
                null,
                null,
                "id ASC"
        );
        while (cursor.moveToNext()) {
            int itemId = cursor.getInt(0);
            int flags = cursor.getInt(1);

            if ((flags & 1) != 0) ids.add(itemId);
            if ((flags & 2) != 0) ids.remove((Integer) itemId);
        }
        cursor.close();

        // Copied into a plain ArrayList before reversing, since reverse's swaps briefly put one
        // value at two indexes, which the unique list would resolve by removing an element.
        ids = new ArrayList<>(ids);
        Collections.reverse(ids);

        return ids;
    }

    /**
     * Inserts one snapshot row; callers delete the old rows of the type first and pass consecutive
     * positions.
     */
    protected void cloudLikes_add(int _type, int id, int position) {
        ContentValues contentValues = getContentValues();
        contentValues.put(COLUMN_TYPE, _type);
        contentValues.put(COLUMN_ITEM_ID, id);
        contentValues.put(COLUMN_POSITION, position);
        db().insert(TABLE_CLOUDLIKES, null, contentValues);
        freeContentValues(contentValues);
    }

    /**
     * True when the snapshot alone has the item, ignoring the journal.
     */
    protected boolean cloudLikes_has(int _type, int id) {
        Cursor cursor = db().query(TABLE_CLOUDLIKES, null, "type = " + _type + " AND " + COLUMN_ITEM_ID + " = " + id, null, null, null, null);
        boolean has = cursor.getCount() > 0;
        cursor.close();
        return has;
    }

    /**
     * Reads the snapshot of one type in position order, moves id to newPosition and rewrites all
     * rows of the type with fresh positions. A position outside 0 to the shortened size appends at
     * the end instead of throwing. Example: A, B, C with C moved to 0 becomes C, A, B; with
     * position 7 it stays A, B, C.
     */
    protected void cloudLikes_reorder(int _type, int id, int newPosition) {
        ArrayList<Integer> ids = new ArrayList<>();
        Cursor cursor = db().query(
                TABLE_CLOUDLIKES,
                new String[]{COLUMN_ITEM_ID},
                "type = " + _type,
                null,
                null, null,
                COLUMN_POSITION + " ASC"
        );
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
        }
        cursor.close();
        ids.remove((Integer) id);
        if (newPosition >= 0 && newPosition <= ids.size()) {
            ids.add(newPosition, id);
        } else {
            ids.add(id);
        }
        transactionStart();
        db().delete(TABLE_CLOUDLIKES, COLUMN_TYPE + " = " + _type, null);
        int n = 0;
        for (Integer i : ids) {
            cloudLikes_add(_type, i, n++);
        }
        transactionCommit();
    }

    /**
     * DOWNLOADS
     */

    public void downloadTrack(Track t) {
        // Does nothing when the track is already recorded; otherwise stores the track, records the
        // download, reports it, broadcasts ACTION_DOWNLOAD_TRACK with the id under KEY_DOWNLOAD_ID
        // and starts SyncService. Download types are 1 track, 2 album, 3 playlist and 4 selection,
        // matching removeDownload.
        if (hasDownload(1, t.getId()))
            return;
        // The track row is stored before the download row so getDownloadsTracks can later load it
        // from the table.
        addOrUpdateTrack(t);
        addDownload(1, t.getId());

        Analytics.Functional.INSTANCE.download(t.getId(), 1);

        Intent intent = new Intent("ACTION_DOWNLOAD_TRACK");
        intent.putExtra("KEY_DOWNLOAD_ID", t.getId());
        broadcastManager.sendBroadcast(intent);
        SyncService.startSync(context);
    }

    /**
     * Batch form with no per-track broadcast; SyncService is started once at the end, even when
     * every track was already recorded.
     */
    public void downloadTracks(Collection<Track> tracks) {
        for (Track t : tracks) {
            if (hasDownload(1, t.getId())) continue;
            addOrUpdateTrack(t);
            addDownload(1, t.getId());
            Analytics.Functional.INSTANCE.download(t.getId(), 1);
        }
        SyncService.startSync(context);
    }

    public void downloadAlbum(Album al) {
        if (hasDownload(2, al.id)) return;
        addOrUpdateAlbum(al);
        addDownload(2, al.id);

        Analytics.Functional.INSTANCE.download(al.id, 2);

        Intent intent = new Intent("ACTION_DOWNLOAD_ALBUM");
        intent.putExtra("KEY_DOWNLOAD_ID", al.id);
        broadcastManager.sendBroadcast(intent);
        SyncService.startSync(context);
    }

    /**
     * Only the playlist row is stored here; its track links are not written by this call.
     */
    public void downloadPlaylist(Playlist pl) {
        if (hasDownload(3, pl.id)) return;
        addOrUpdatePlaylist(pl);
        addDownload(3, pl.id);

        Analytics.Functional.INSTANCE.download(pl.id, 3);

        Intent intent = new Intent("ACTION_DOWNLOAD_PLAYLIST");
        intent.putExtra("KEY_DOWNLOAD_ID", pl.id);
        broadcastManager.sendBroadcast(intent);
        SyncService.startSync(context);
    }

    public void downloadSelection(Selection selection) {
        if (hasDownload(4, selection.id)) return;
        addOrUpdateSelection(selection);
        addDownload(4, selection.id);

        Analytics.Functional.INSTANCE.download(selection.id, 4);

        Intent intent = new Intent("ACTION_DOWNLOAD_SELECTION");
        intent.putExtra("KEY_DOWNLOAD_ID", selection.id);
        broadcastManager.sendBroadcast(intent);
        SyncService.startSync(context);
    }

    /**
     * Skips pairs already recorded, so the table keeps one row per (type, id) when written through
     * here, and marks the cache true so the next hasDownload needs no query.
     */
    public void addDownload(int type, int id) {
        if (hasDownload(type, id)) return;
        ContentValues contentValues = getContentValues();
        contentValues.put(COLUMN_TYPE, type);
        contentValues.put(COLUMN_ITEM_ID, id);
        db().insert(TABLE_DOWNLOADS, null, contentValues);
        downloadsCache.put(type, id, true);
        freeContentValues(contentValues);
    }

    /**
     * Unknown types return before anything is sent or deleted. For types 1 to 4 the matching
     * remove broadcast goes out first, then the row and its cache entry are removed; the stored
     * entity rows stay.
     */
    public void removeDownload(int type, int id) {
        Intent intent;
        switch (type) {
            case 1:
                intent = new Intent("ACTION_REMOVE_TRACK");
                break;
            case 2:
                intent = new Intent("ACTION_REMOVE_ALBUM");
                break;
            case 3:
                intent = new Intent("ACTION_REMOVE_PLAYLIST");
                break;
            case 4:
                intent = new Intent("ACTION_REMOVE_SELECTION");
                break;
            default:
                return;
        }
        intent.putExtra("KEY_DOWNLOAD_ID", id);
        broadcastManager.sendBroadcast(intent);
        db().delete(TABLE_DOWNLOADS, "type = " + type + " AND item_id = " + id, null);
        downloadsCache.removeMultiKey(type, id);
    }

    /**
     * Answers from downloadsCache when it holds the pair; if reading the cache throws, the
     * exception goes to Crashlytics and the table is queried. The query result, false included, is
     * cached, so later changes must go through addDownload or removeDownload to keep the cache in
     * step.
     */
    public boolean hasDownload(int type, int id) {
        try {
            Boolean has = downloadsCache.get(type, id);
            if (has != null) return has;
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        Cursor cursor = db().query(TABLE_DOWNLOADS, null, "type = " + type + " AND item_id = " + id, null, null, null, null);
        boolean has = cursor.getCount() > 0;
        cursor.close();

        downloadsCache.put(type, id, has);

        return has;
    }

    /**
     * Sets bits with OR and saves; nothing happens when no download row exists. Example: flags 1
     * with flag 4 becomes 5.
     */
    public void setDownloadFlag(int type, int id, int flag) {
        Download d = getDownload(type, id);
        if (d == null) return;
        d.flags |= flag;
        updateDownload(d);
    }

    /**
     * Clears bits with AND NOT: flags 5 with flag 1 becomes 4; nothing happens when no download
     * row exists.
     */
    public void resetDownloadFlag(int type, int id, int flag) {
        Download d = getDownload(type, id);
        if (d == null) return;
        d.flags &= ~flag;
        updateDownload(d);
    }

    /**
     * Addresses the row by the rowid read in getDownload, as Downloads has no other key; only
     * flags is written.
     */
    public void updateDownload(Download d) {
        ContentValues values = getContentValues();
        values.put(COLUMN_FLAGS, d.flags);
        db().update(TABLE_DOWNLOADS, values, "`rowid` = " + d.rowid, null);
        freeContentValues(values);
    }

    /**
     * Selects rowid explicitly because SELECT * does not return it; with several rows for the pair
     * the first one returned is used, and null means no row.
     */
    public Download getDownload(int type, int id) {
        Download d = null;
        Cursor cursor = db().rawQuery("SELECT rowid,* FROM `" + TABLE_DOWNLOADS + "` WHERE `" + COLUMN_TYPE + "` = " + type + " AND `" + COLUMN_ITEM_ID + "` = " + id, null);
        if (cursor.moveToFirst()) {
            int rowid = cursor.getInt(cursor.getColumnIndex("rowid"));
            int flags = cursor.getInt(cursor.getColumnIndex(COLUMN_FLAGS));
            d = new Download(rowid, type, id, flags);
        }
        cursor.close();
        return d;
    }

    public List<Track> getDownloadsTracks() {
        return getTracksByIds(getDownloadsIds(1));
    }

    public List<Album> getDownloadsAlbums() {
        return getAlbumsByIds(getDownloadsIds(2));
    }

    public List<Playlist> getDownloadsPlaylists() {
        return getPlaylistsByIds(getDownloadsIds(3));
    }

    public List<Selection> getDownloadsSelections() {
        return getSelectionsByIds(getDownloadsIds(4));
    }

    /**
     * Item ids of one type by descending rowid, with repeats dropped by the unique list.
     */
    private List<Integer> getDownloadsIds(int type) {
        List<Integer> ids = SetUniqueList.setUniqueList(new ArrayList<Integer>());
        Cursor cursor = db()
                .query(TABLE_DOWNLOADS, new String[]{COLUMN_ITEM_ID}, "type = " + type, null, null, null,
                        "ROWID DESC");
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
        }
        cursor.close();
        return ids;
    }

    //---------------------------------------------------------------------------------------------

    public void addOrUpdateStations(Collection<Station> arr) {
        // All stations are written in one transaction.
        transactionStart();
        for (Station stt : arr) {
            addOrUpdateStation(stt);
        }
        transactionCommit();
    }

    /**
     * Written with REPLACE, so an existing station row is replaced as a whole and cover2 becomes
     * NULL when bigcover is null.
     */
    public void addOrUpdateStation(Station stt) {
        ContentValues values = getContentValues();
        values.put(COLUMN_ID, stt.id);
        values.put(COLUMN_NAME, stt.title);
        values.put(COLUMN_SYSNAME, stt.sysName);
        values.put(COLUMN_COVER, stt.getCover());
        if (stt.bigcover != null) values.put(COLUMN_COVER2, stt.bigcover);
        values.put(COLUMN_URL, stt.url);
        values.put(COLUMN_STATE, stt.state ? 1 : 0);
        db().insertWithOnConflict(TABLE_STATIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        freeContentValues(values);
    }

    /**
     * One IN query then ComparatorById(ids); readStationFromCursor gets the cursor already on a
     * row, so it leaves closing to this method.
     */
    public ArrayList<Station> getStationsByIds(List<Integer> ids) {
        ArrayList<Station> stationList = new ArrayList<>();
        if (ids.size() == 0) return stationList;
        String idsStr = "(" + Utils.iterableToString(ids, ",") + ")";
        Cursor cursor = queryAll(TABLE_STATIONS, "id in " + idsStr);
        while (cursor.moveToNext()) stationList.add(readStationFromCursor(cursor));
        cursor.close();

        Collections.sort(stationList, new ComparatorById(ids));
        return stationList;
    }

    public void clearStationsTable() {
        db().delete(TABLE_STATIONS, null, null);
    }

    /**
     * Single-row read; null when missing.
     */
    public Station getStationById(int id) {
        return readStationFromCursor(db().query(TABLE_STATIONS, null, "id = ?", new String[]{String.valueOf(id)}, null, null, null));
    }

    /**
     * Same two-mode cursor contract as readPlaylistFromCursor; state is true only for the stored
     * value 1.
     */
    public Station readStationFromCursor(Cursor cursor) {
        boolean isFirst = cursor.getPosition() == -1;
        if (isFirst && !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        Station station = new Station();
        station.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        station.title = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
        station.sysName = cursor.getString(cursor.getColumnIndex(COLUMN_SYSNAME));
        station.setCover(cursor.getString(cursor.getColumnIndex(COLUMN_COVER)));
        station.bigcover = cursor.getString(cursor.getColumnIndex(COLUMN_COVER2));
        station.url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
        station.state = cursor.getInt(cursor.getColumnIndex(COLUMN_STATE)) == 1;

        if (isFirst) cursor.close();

        return station;
    }

    // Extends

    public void putExtends(final int type, final int id, Map<?, ?> data) {
        // Writes each entry as a (type, id, key) row with key and value turned into text by s();
        // null keys are skipped and null values stored as NULL. REPLACE on the unique key upserts
        // per key, while stored keys absent from data are not deleted. The cache then holds data
        // itself, not a copy, so later changes to that map are seen by fillExtends.
        ContentValues values = getContentValues();
        values.put(COLUMN_TYPE, type);
        values.put(COLUMN_ID, id);

        transactionStart();

        for(Object key : data.keySet()) {
            if(key == null) {
                continue;
            }
            values.put(COLUMN_KEY, s(key));
            Object value = data.get(key);
            if(value == null) {
                values.putNull(COLUMN_VALUE);
            } else {
                values.put(COLUMN_VALUE, s(value));
            }
            db().insertWithOnConflict(TABLE_EXTENDS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        extendsCache.put(type, id, data);

        freeContentValues(values);
        transactionCommit();
    }

    /**
     * Merges the extras of (type, id) into data. On a cache hit the cached map is copied in; on a
     * miss every row is converted by the requested key and value classes, only Integer and String
     * being supported, and a copy of data after the merge is cached. data should be empty on
     * entry, since anything already in it is cached along with the rows.
     */
    public <T1, T2> void fillExtends(final int type, final int id, Map<T1, T2> data, Class<T1> k, Class<T2> v) {

        Map<T1, T2> cached = (Map<T1, T2>) extendsCache.get(type, id);
        if(cached != null) {

            data.putAll(cached);

        } else {

            Cursor cursor = queryAll(TABLE_EXTENDS, "type = ? AND id = ?", new String[]{s(type), s(id)});
            while(cursor.moveToNext()) {
                T1 key = null;
                T2 value = null;

                // Keys are stored as text, so Integer keys are read back with getInt, which
                // converts the numeric text.
                if(k.equals(Integer.class)) {
                    key = (T1)((Integer) cursor.getInt(cursor.getColumnIndex(COLUMN_KEY)));
                } else if(k.equals(String.class)) {
                    key = (T1) cursor.getString(cursor.getColumnIndex(COLUMN_KEY));
                } else {
                    // Any other class throws before the row is added to data.
                    throw new IllegalArgumentException(k + " not implemented");
                }

                if(v.equals(Integer.class)) {
                    value = (T2)((Integer) cursor.getInt(cursor.getColumnIndex(COLUMN_VALUE)));
                } else if(v.equals(String.class)) {
                    value = (T2) cursor.getString(cursor.getColumnIndex(COLUMN_VALUE));
                } else {
                    throw new IllegalArgumentException(v + " not implemented");
                }
                data.put(key, value);
            }

            extendsCache.put(type, id, new HashMap<>(data));

            cursor.close();
        }

    }

    // =============================================================================================

    public void addOrUpdateShopwindows(Collection<ShopWindowSelections> arr) {
        // All shopwindows are written in one transaction.
        transactionStart();
        for (ShopWindowSelections shopwindow : arr) {
            addOrUpdateShopwindow(shopwindow);
        }
        transactionCommit();
    }

    /**
     * Writes the shopwindow row, its three extras maps (names, square images, wide images) and its
     * selection links with each selection's own content, all in one nested transaction.
     */
    public void addOrUpdateShopwindow(ShopWindowSelections shopwindow) {
        ContentValues values = getContentValues();

        values.put(COLUMN_ID, shopwindow.id);
        values.put(COLUMN_TYPE, shopwindow.type);
        values.put(COLUMN_SYSNAME, shopwindow.sysName);

        transactionStart();

        db().insertWithOnConflict(TABLE_SHOPWINDOWS, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        putExtends(EXTENDS_SHOPWINDOW_NAMES, shopwindow.id, shopwindow.names);
        putExtends(EXTENDS_SHOPWINDOW_IMG_SQUARE, shopwindow.id, shopwindow.selectionImagesSquare);
        putExtends(EXTENDS_SHOPWINDOW_IMG_WIDE, shopwindow.id, shopwindow.selectionImagesWide);

        setSelectionsTo(RELATION_SHOPWINDOW_SELECTION, shopwindow.id, shopwindow.selections);

        transactionCommit();

        freeContentValues(values);
    }

    /**
     * Goes through the list path; null when the id is not stored.
     */
    public ShopWindowSelections getShopwindowsByID(int id) {
        List<Integer> ids = new ArrayList<Integer>();
        ids.add(id);

        List<ShopWindowSelections> shopwindowList = getShopwindowsByIDs(ids);
        return (shopwindowList.size() > 0) ? shopwindowList.get(0) : null;
    }

    /**
     * One IN query, each row completed by readShopwindowFromCursor, then sorted with
     * ComparatorById(ids).
     */
    public ArrayList<ShopWindowSelections> getShopwindowsByIDs(List<Integer> ids) {
        ArrayList<ShopWindowSelections> shopwindowList = new ArrayList<>();

        if(ids.size() == 0) return shopwindowList;

        String idsStr = "(" + Utils.iterableToString(ids, ",") + ")";
        Cursor cursor = queryAll(TABLE_SHOPWINDOWS, "id in " + idsStr);

        while(cursor.moveToNext()) {
            shopwindowList.add(readShopwindowFromCursor(cursor));
        }
        cursor.close();

        Collections.sort(shopwindowList, new ComparatorById(ids));

        return shopwindowList;
    }

    /**
     * Same two-mode cursor contract as readPlaylistFromCursor. The three extras maps are filled
     * from cache or table, names with String keys and the image maps with Integer keys, and the
     * linked selections are loaded through their links.
     */
    ShopWindowSelections readShopwindowFromCursor(Cursor cursor) {
        boolean isFirst = cursor.getPosition() == -1;
        if (isFirst && !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        ShopWindowSelections shopwindow = new ShopWindowSelections();

        shopwindow.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        shopwindow.type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
        shopwindow.sysName = cursor.getString(cursor.getColumnIndex(COLUMN_SYSNAME));

        fillExtends(EXTENDS_SHOPWINDOW_NAMES,shopwindow.id, shopwindow.names, String.class, String.class);
        fillExtends(EXTENDS_SHOPWINDOW_IMG_SQUARE, shopwindow.id, shopwindow.selectionImagesSquare, Integer.class, String.class);
        fillExtends(EXTENDS_SHOPWINDOW_IMG_WIDE, shopwindow.id, shopwindow.selectionImagesWide, Integer.class, String.class);
        shopwindow.selections.addAll(getSelectionsByIds(getRelations(RELATION_SHOPWINDOW_SELECTION, shopwindow.id)));

        if (isFirst) cursor.close();

        return shopwindow;
    }

    // ---------------------------------------------------------------------------------------------


    public void addOrUpdateShowCases(ArrayList<ShowCase> showCases) {
        // Upserts the showcases in one outer transaction; a single-element list whose slug is
        // listen-tracks takes the first branch, which writes just that element.
        transactionStart();

        if (showCases.size() == 1 && showCases.get(0).slug.equals("listen-tracks")) {
            addOrUpdateShowCase(showCases.get(0));
        } else {
            for (ShowCase sc : showCases) addOrUpdateShowCase(sc);
        }

        transactionCommit();
    }

    /**
     * The row is written with REPLACE, so a showcase whose isEmpty() is true is stored with
     * lastUpdateTime back at its default 0, while a non-empty one gets the current time in
     * milliseconds. Extras and album, selection, people and track links are replaced next, then
     * the per-people and per-album maps, all in one nested transaction.
     */
    public void addOrUpdateShowCase(ShowCase sc) {

        ContentValues values = getContentValues();

        values.put(COLUMN_ID, sc.id);
        values.put(COLUMN_SLUG, sc.slug);
        values.put(COLUMN_PAGES, sc.pages);
        values.put(COLUMN_CATEGORY_ID, sc.categoryId);
        if (!sc.isEmpty()) values.put(COLUMN_LAST_UPDATE_TIME, System.currentTimeMillis());

        transactionStart();

        db().insertWithOnConflict(TABLE_SHOWCASE, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        putExtends(EXTENDS_SHOWCASE_TITLES, sc.id, sc.titles);
        putExtends(EXTENDS_SHOWCASE_DESCRIPTIONS, sc.id, sc.descriptions);

        setAlbumsTo(RELATION_SHOWCASE_ALBUMS, sc.id, sc.albums);
        setSelectionsTo(RELATION_SHOWCASE_SELECTIONS, sc.id, sc.selections);
        setPeoplesTo(RELATION_SHOWCASE_PEOPLES, sc.id, sc.peoples);
        setTracksTo(RELATION_SHOWCASE_TRACKS, sc.id, sc.tracks);

        // These links use the people or album id as parent, not the showcase id, so lists written
        // by one showcase replace those written by any other showcase for the same people or
        // album.
        for(Integer peopleId : sc.tracksForPeople.keySet()) {
            setRelations(RELATION_SHOWCASE_TRACKS_PEOPLES, peopleId, sc.tracksForPeople.get(peopleId));
        }

        for(Integer albumId : sc.tracksForAlbums.keySet()) {
            setRelations(RELATION_SHOWCASE_TRACKS_ALBUMS, albumId, sc.tracksForAlbums.get(albumId));
        }

        for(Integer peopleId : sc.genresForPeoples.keySet()) {
            setRelations(RELATION_SHOWCASE_GENRES_PEOPLES, peopleId, sc.genresForPeoples.get(peopleId));
        }

        transactionCommit();

        freeContentValues(values);
    }

    /**
     * One IN query, each row completed by readShowCaseFromCursor, then sorted with
     * ComparatorById(ids).
     */
    public ArrayList<ShowCase> getShowCasesByIds(List<Integer> ids) {
        ArrayList<ShowCase> showCases = new ArrayList<>();

        if(ids.size() == 0) return showCases;

        String idsStr = "(" + Utils.iterableToString(ids, ",") + ")";
        Cursor cursor = queryAll(TABLE_SHOWCASE, "id in " + idsStr);

        while(cursor.moveToNext()) {
            showCases.add(readShowCaseFromCursor(cursor));
        }

        cursor.close();

        Collections.sort(showCases, new ComparatorById(ids));

        return showCases;
    }

    /**
     * Maps each showcase id to its lastUpdateTime in milliseconds; 0 marks rows written while
     * empty or before the column existed.
     */
    public HashMap<Integer, Long> getShowCasesModificationTimestamp() {
        final SQLiteDatabase db = db();


        final String query = "SELECT " + COLUMN_ID + ", " + COLUMN_LAST_UPDATE_TIME + " FROM " + TABLE_SHOWCASE;

        HashMap<Integer, Long> modificationMap = new HashMap<Integer, Long>();
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            modificationMap.put(cursor.getInt(0), cursor.getLong(1));
        }
        cursor.close();

        return modificationMap;
    }

    /**
     * Same two-mode cursor contract as readPlaylistFromCursor. Peoples and albums must be loaded
     * before the three per-item maps, because the parent ids for those lookups come from the
     * loaded lists; a linked people or album with no stored row therefore gets no entry.
     */
    ShowCase readShowCaseFromCursor(Cursor cursor) {
        boolean isFirst = cursor.getPosition() == -1;
        if (isFirst && !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        ShowCase sc = new ShowCase();

        sc.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        sc.slug = cursor.getString(cursor.getColumnIndex(COLUMN_SLUG));
        sc.pages = cursor.getInt(cursor.getColumnIndex(COLUMN_PAGES));
        sc.categoryId = cursor.getInt(cursor.getColumnIndex(COLUMN_CATEGORY_ID));

        fillExtends(EXTENDS_SHOWCASE_TITLES, sc.id, sc.titles, String.class, String.class);
        fillExtends(EXTENDS_SHOWCASE_DESCRIPTIONS, sc.id, sc.descriptions, String.class, String.class);

        sc.selections.addAll(getSelectionsByIds(getRelations(RELATION_SHOWCASE_SELECTIONS, sc.id)));

        sc.albums.addAll(getAlbumsByIds(getRelations(RELATION_SHOWCASE_ALBUMS, sc.id)));

        sc.peoples.addAll(getPeoplesByIds(getRelations(RELATION_SHOWCASE_PEOPLES, sc.id)));

        sc.tracks.addAll(getTracksByIds(getRelations(RELATION_SHOWCASE_TRACKS, sc.id)));

        Collection<Integer> peopleIds = new ArrayList<>();
        for(People people : sc.peoples) peopleIds.add(people.id);
        sc.tracksForPeople.putAll(getRelations(RELATION_SHOWCASE_TRACKS_PEOPLES, peopleIds));

        Collection<Integer> albumIds = new ArrayList<>();
        for(Album album : sc.albums) albumIds.add(album.id);
        sc.tracksForAlbums.putAll(getRelations(RELATION_SHOWCASE_TRACKS_ALBUMS, albumIds));

        // Genre lists are keyed by the same people ids as the per-people track lists.
        Collection<Integer> genresIds = new ArrayList<>();
        for(People people : sc.peoples) genresIds.add(people.id);
        sc.genresForPeoples.putAll(getRelations(RELATION_SHOWCASE_GENRES_PEOPLES, genresIds));

        if (isFirst) cursor.close();
        return sc;
    }

    // ---------------------------------------------------------------------------------------------


    /**
     * Count rows in table
     */
    public int count(String table, String sel, String[] selArgs) {
        // sel is pasted after WHERE and must be a non-empty condition; COUNT(*) returns one row,
        // so there is always a value to read.
        Cursor c = db().rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + sel, selArgs);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * String.valueOf, so a null argument becomes the text null.
     */
    public static String s(Object v) {
        return String.valueOf(v);
    }

    // ContentValues pool
    private static final ArrayList<ContentValues> contentValuesCache = new ArrayList<>();

    /**
     * Hands out a pooled ContentValues, or a new one when the pool is empty; the lock lets threads
     * share the pool. A caller owns the object until it passes it to freeContentValues and must
     * not touch it after that.
     */
    static ContentValues getContentValues() {
        synchronized (contentValuesCache) {
            if (contentValuesCache.size() == 0) {
                return new ContentValues();
            }
            return contentValuesCache.remove(0);
        }
    }

    /**
     * Clears the values before pooling so the next user starts empty; clearing happens outside the
     * lock, as the object is not yet back in the shared pool.
     */
    static void freeContentValues(final ContentValues v) {
        v.clear();
        synchronized (contentValuesCache) {
            contentValuesCache.add(v);
        }
    }

    /**
     * Checks the column list of a one-row SELECT, which is known even when the table has no rows;
     * any error, such as a missing table, yields false.
     */
    private boolean isFieldExist(SQLiteDatabase db, String tableName, String fieldName) {
        Cursor cursor = null;
        try {
            boolean isExist = false;
            // query 1 row
            cursor = db.rawQuery("Select * from " + tableName + " limit 1", null);
            // getColumnIndex gives us the index (0 to ...) of the column - otherwise we get a -1
            if (cursor.getColumnIndex(fieldName) != -1) isExist = true;
            return isExist;
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch(Exception e) {
                }
            }
        }
    }

    /**
     * Ids in the collection's iteration order with duplicates kept; setRelations stores links in
     * exactly this order.
     */
    public static ArrayList<Integer> toIds(final Collection<? extends IId> arr) {
        ArrayList<Integer> ids = new ArrayList<>();
        for(IId i : arr) {
            ids.add(i.getId());
        }
        return ids;
    }

}
