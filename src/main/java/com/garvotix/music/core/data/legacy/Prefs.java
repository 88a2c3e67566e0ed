/*
 * Keeps the app's settings, player state, notification and messaging bookkeeping, rate-prompt
 * counters and cached account data in one private SharedPreferences file, with a getter and setter
 * pair per value keyed by a string constant. Every write goes through a single Editor created in
 * the constructor; most setters call apply, and two call commit. Serializable objects (the user,
 * the player list info, the bonus status) are stored as Base64 text of Java serialization through
 * writeObjectToString and readObjectFromString, and the user is also cached in a field after the
 * first read. setOffline also sends a local broadcast and an analytics event.
 * getNeedToShowRateView combines several stored counters with the package's install time.
 */
package com.garvotix.music.core.data.legacy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvotix.music.BuildConfig;
import com.garvotix.music.R;
import com.garvotix.music.core.analytics.Analytics;
import com.garvotix.music.core.data.BonusStatus;
import com.garvotix.music.core.data.CompanyName;
import com.garvotix.music.core.data.legacy.entity.User;
import com.garvotix.music.core.player.ListInfo;
import com.garvotix.music.core.player.PlayerMode;
import com.garvotix.music.core.player.PlayerRepeat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Each getter returns a fixed default when its key was never written, so a fresh install sees 0,
 * false, null, -1 or the fallback named in that getter rather than an error.
 */
public class Prefs {
    /**
     * The string values, not the constant names, are what is stored in the preferences file;
     * changing a value makes data saved under the old name unreachable to these getters.
     */
    private static final String KEY_RADIOS_TIME = "KEY_RADIOS_TIME";
    private static final String KEY_CATALOG_TIME = "KEY_CATALOG_TIME";
    private static final String KEY_RECOMMENDATIONS_TIME = "KEY_RECOMMENDATIONS_TIME";
    private static final String KEY_RECOMMENDATIONS_LISTEN_TIME = "KEY_RECOMMENDATIONS_LISTEN_TIME";
    private static final String KEY_LANG = "KEY_LANG";
    private static final String KEY_ALBUM = "KEY_ALBUM";
    private static final String KEY_UID = "KEY_UID";
    private static final String KEY_AUTH_USER = "KEY_AUTH_USER";
    private static final String KEY_OFFLINE = "KEY_OFFLINE";
    private static final String KEY_TRACK_URL = "KEY_TRACK_URL";
    private static final String KEY_QUALITY = "KEY_QUALITY";
    private static final String KEY_LASTCOLLECTION = "KEY_LASTCOLLECTION";
    private static final String KEY_LASTMAIN = "KEY_LASTMAIN";
    /**
     * The stored name ends in "1" although the constant does not, and lookups use the stored name.
     */
    private static final String KEY_SHOPWINDOW_TIME_NEW = "KEY_SHOPWINDOW_TIME_NEW1";
    private static final String KEY_APP_SHOWHELP = "KEY_APP_SHOWHELP";
    private static final String KEY_APP_SHOWPROMO = "KEY_APP_SHOWPROMO";
    private static final String KEY_PLAYER_SHUFFLE = "KEY_PLAYER_SHUFFLE";
    private static final String KEY_PLAYER_REPEAT = "KEY_PLAYER_REPEAT";
    private static final String KEY_COLLECTION_TRACKS = "KEY_COLLECTION_TRACKS";
    private static final String KEY_COLLECTION_ALBUMS = "KEY_COLLECTION_ALBUMS";
    private static final String KEY_COLLECTION_COLLECTIONS = "KEY_COLLECTION_COLLECTIONS";
    private static final String KEY_COLLECTION_PEOPLES = "KEY_COLLECTION_PEOPLES";
    private static final String KEY_PLAYER_POSITION = "KEY_PLAYER_POSITION";
    private static final String KEY_PLAYER_MODE = "KEY_PLAYER_MODE";
    private static final String KEY_PLAYER_LISTINFO = "KEY_PLAYER_LISTINFO";
    private static final String KEY_PLAYER_SHUFFLE_SEED = "KEY_PLAYER_SHUFFLE_SEED";
    private static final String KEY_PLAYER_SHUFFLE_FIRST_TRACK_NUMBER = "KEY_PLAYER_SHUFFLE_FIRST_TRACK_NUMBER";
    private static final String KEY_PLAYER_CURRENT = "KEY_PLAYER_CURRENT";
    /**
     * Unlike the other keys, this value is lower camel case, so it cannot be guessed from the
     * constant's name.
     */
    private static final String KEY_PLAYER_PROGRESS = "playerProgress";
    private static final String KEY_NOTIFICATION_PUSH = "KEY_NOTIFICATION_PUSH";
    private static final String KEY_NOTIFICATION_RATE = "KEY_NOTIFICATION_RATE";
    private static final String KEY_NOTIFICATION_CATEGORY = "KEY_NOTIFICATION_CATEGORY";
    private static final String KEY_NOTIFICATION_PLAY_LIST = "KEY_NOTIFICATION_PLAY_LIST";
    private static final String KEY_NOTIFICATION_PLAY_LIST_DAY = "KEY_NOTIFICATION_PLAY_LIST_DAY";
    private static final String KEY_NOTIFICATION_CURRENT_DAY = "KEY_NOTIFICATION_CURRENT_DAY";
    private static final String KEY_GCM_SENDED = "KEY_GCM_SENDED";
    private static final String KEY_GCM_FCM_MIGRATED = "KEY_GCM_FCM_MIGRATED";
    private static final String KEY_GCM_TOPIC_SUBSCRIBED = "KEY_GCM_TOPIC_SUBSCRIBED";
    private static final String KEY_MSISDN_HASH = "KEY_MSISDN_HASH";
    private static final String KEY_GCM_LOCALE = "KEY_GCM_LOCALE";
    private static final String KEY_ALLOW_MSISDN = "KEY_ALLOW_MSISDN";
    private static final String KEY_GCM_TOKEN = "KEY_GCM_TOKEN";
    private static final String KEY_TEST_HE_HEADER_TO_ADD = "KEY_TEST_HE_HEADER_TO_ADD";
    private static final String KEY_2_0_MIGRATED = "KEY_2_0_MIGRATED";
    private static final String KEY_THEME = "KEY_THEME";
    private static final String KEY_ONBOARDING_PASSED = "KEY_ONBOARDING_PASSED";
    private static final String KEY_RULES_ACCEPTED = "KEY_RULES_ACCEPTED";
    private static final String KEY_USER_COHORT_TIMESTAMP = "KEY_USER_COHORT_TIMESTAMP";
    private static final String KEY_USER_PLAYLIST_COUNT = "KEY_USER_PLAYLIST_COUNT";
    private static final String KEY_LISTENED_TRACKS_COUNT = "KEY_LISTENED_TRACKS_COUNT";
    private static final String KEY_LISTENED_TRACKS_DURATION = "KEY_LISTENED_TRACKS_DURATION";
    private static final String KEY_FEEDBACK_WAS_SENT = "KEY_FEEDBACK_WAS_SENT";
    private static final String KEY_EXPERIMENT_PHONE_NUMBER = "KEY_EXPERIMENT_PHONE_NUMBER";
    private static final String KEY_EXPERIMENT_MONTHLY_TARIFF_IS_DEFAULT = "KEY_EXPERIMENT_MONTHLY_TARIFF_IS_DEFAULT";
    private static final String KEY_UPDATE_WAS_SUGGESTED = "KEY_UPDATE_WAS_SUGGESTED";
    private static final String KEY_BONUS_STATUS = "KEY_BONUS_STATUS";
    private static final String KEY_EXPERIMENT_MSISDN_HASH = "KEY_EXPERIMENT_MSISDN_HASH";
    private static final String KEY_RATE_VIEW_NEXT_SHOW_DATE = "KEY_RATE_VIEW_NEXT_SHOW_DATE";
    private static final String KEY_USER_HAS_VISITED_RECOM_OR_SEARCH = "KEY_USER_HAS_VISITED_RECOM_OR_SEARCH";
    private static final String KEY_APP_LAUNCHES_COUNT = "KEY_APP_LAUNCHES_COUNT";
    /**
     * The stored name leaves out "STATS", so searching the file for the constant's name will not
     * find it.
     */
    private static final String KEY_TRAFFIC_STATS_LAST_SENT_DATE = "KEY_TRAFFIC_LAST_SENT_DATE";
    private static final String KEY_ALERT_AFTER_LIKE_CLICK_WAS_SHOWN = "KEY_ALERT_AFTER_LIKE_CLICK_WAS_SHOWN";
    private static final String KEY_NEED_DOWNLOAD_LIKED_TRACKS = "KEY_NEED_DOWNLOAD_LIKED_TRACKS";
    private static final String KEY_UPDATE_INSTALL_AVAILABLE = "KEY_UPDATE_INSTALL_AVAILABLE";
    private static final String KEY_VIDEO_RECORDING_ENABLED = "KEY_VIDEO_RECORDING_ENABLED";
    private static final String KEY_NEW_YEAR_SCREEN_WAS_SHOWN = "KEY_NEW_YEAR_SCREEN_WAS_SHOWN";
    /**
     * Intent action sent by setOffline; only receivers registered on the same
     * LocalBroadcastManager passed to the constructor get it.
     */
    public static String ONLINE_OFFLINE_CHANGED = "ONLINE_OFFLINE_CHANGED";
    /**
     * Name of the preferences file that holds every key in this class.
     */
    private static final String FILE = "kcell";
    /**
     * A single worker thread, so submitted tasks run one at a time in the order they were
     * submitted.
     */
    static final ExecutorService executor = Executors
            .newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(final Runnable r) {
                    return new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Sets this thread's priority to 1; any exception is ignored so
                                // the task below still runs.
                                android.os.Process.setThreadPriority(1);
                            } catch (Exception ignored) {
                            }
                            // Runs the task handed to the factory on the thread created here.
                            r.run();
                        }
                    };
                }
            });
    SharedPreferences prefs;
    /**
     * One Editor is shared by every setter, and an Editor accumulates changes until it is applied,
     * so whatever put or remove is pending is written by the next apply or commit from any setter.
     */
    SharedPreferences.Editor editor;
    LocalBroadcastManager bm;
    /**
     * In-memory copy of the user; null means either not loaded yet or no user stored, and getUser
     * retries the read in both cases.
     */
    User user;
    /**
     * Used for string resources in getLanguage and for the package manager in
     * getNeedToShowRateView.
     */
    private Context context;

    /**
     * MODE_PRIVATE restricts the file to this app; the Editor is created once here and reused for
     * the object's lifetime.
     */
    public Prefs(Context context, LocalBroadcastManager bm) {
        this.prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        this.editor = prefs.edit();
        this.bm = bm;

        this.context = context;
    }

    public long getNotificationDate() {
        return prefs.getLong(KEY_NOTIFICATION_CURRENT_DAY, 0);
    }

    /**
     * Stores the current time in epoch milliseconds; the getter returns 0 when none was stored,
     * which makes the gap to now as large as possible.
     */
    public void setNotificationDate() {
        editor.putLong(KEY_NOTIFICATION_CURRENT_DAY, System.currentTimeMillis()).apply();
    }

    public int getNotificationPushKey() {
        return prefs.getInt(KEY_NOTIFICATION_PUSH, 0);
    }

    public void setNotificationPusKey(int value) {
        editor.putInt(KEY_NOTIFICATION_PUSH, value).apply();
    }

    public int getNotificationRateKey() {
        return prefs.getInt(KEY_NOTIFICATION_RATE, 0);
    }

    public void setNotificationRateKey(int value) {
        editor.putInt(KEY_NOTIFICATION_RATE, value).apply();
    }

    public int getNotificationCategoryKey() {
        return prefs.getInt(KEY_NOTIFICATION_CATEGORY, 0);
    }

    public void setNotificationCategoryKey(int value) {
        editor.putInt(KEY_NOTIFICATION_CATEGORY, value).apply();
    }

    public int getNotificationPlayListKey() {
        return prefs.getInt(KEY_NOTIFICATION_PLAY_LIST, 0);
    }

    public void setNotificationPlayListKey(int value) {
        editor.putInt(KEY_NOTIFICATION_PLAY_LIST, value).apply();
    }

    public long getNotificationPlayListDate() {
        return prefs.getLong(KEY_NOTIFICATION_PLAY_LIST_DAY, 0);
    }

    public void setNotificationPlayListDate() {
        editor.putLong(KEY_NOTIFICATION_PLAY_LIST_DAY, System.currentTimeMillis()).apply();
    }

    public boolean isGCMTokenSended() {
        return prefs.getBoolean(KEY_GCM_SENDED, false);
    }

    public void setGCMTokenSended(boolean value) {
        editor.putBoolean(KEY_GCM_SENDED, value).apply();
    }

    public String getGCMToken() {
        return prefs.getString(KEY_GCM_TOKEN, null);
    }

    public void setGCMToken(String value) {
        // A null token removes the key, so getGCMToken then falls back to its null default.
        if (value == null) {
            editor.remove(KEY_GCM_TOKEN).apply();
        } else {
            editor.putString(KEY_GCM_TOKEN, value).apply();
        }

    }

    public String getGCMLocale() {
        return prefs.getString(KEY_GCM_LOCALE, null);
    }

    /**
     * Same rule as the token: null removes the stored locale.
     */
    public void setGCMLocale(String value) {
        if (value == null) {
            editor.remove(KEY_GCM_LOCALE).apply();
        } else {
            editor.putString(KEY_GCM_LOCALE, value).apply();
        }

    }

    public boolean isFcmMigrated() {
        return prefs.getBoolean(KEY_GCM_FCM_MIGRATED, false);
    }

    public void setFcmMigrated(boolean value) {
        editor.putBoolean(KEY_GCM_FCM_MIGRATED, value).apply();
    }

    public boolean isTopicSubscribed() {
        return prefs.getBoolean(KEY_GCM_TOPIC_SUBSCRIBED, false);
    }

    public void setTopicSubscribed(boolean value) {
        editor.putBoolean(KEY_GCM_TOPIC_SUBSCRIBED, value).apply();
    }

    public long getCatalogTime() {
        return prefs.getLong(KEY_CATALOG_TIME, 0);
    }

    /**
     * Stamps the current time by delegating to the overload that takes an explicit value; the
     * other no-argument time setters follow the same pattern.
     */
    public void setCatalogTime() {
        setCatalogTime(System.currentTimeMillis());
    }

    public void setCatalogTime(long value) {
        editor.putLong(KEY_CATALOG_TIME, value).apply();
    }

    public long getRecommendationsTime() {
        return prefs.getLong(KEY_RECOMMENDATIONS_TIME, 0);
    }

    public void setRecommendationsTime() {
        setRecommendationsTime(System.currentTimeMillis());
    }

    public void setRecommendationsTime(long value) {
        editor.putLong(KEY_RECOMMENDATIONS_TIME, value).apply();
    }

    public long getRecommendationsListenTime() {
        return prefs.getLong(KEY_RECOMMENDATIONS_LISTEN_TIME, 0);
    }

    public void setRecommendationsListenTime() {
        setRecommendationsListenTime(System.currentTimeMillis());
    }

    public void setRecommendationsListenTime(long value) {
        editor.putLong(KEY_RECOMMENDATIONS_LISTEN_TIME, value).apply();
    }

    public void setLastIndexInPlayOrder(int value) {
        editor.putInt(KEY_PLAYER_POSITION, value).apply();
    }

    /**
     * Returns -1 when no position was saved, which cannot be confused with a valid index of 0.
     */
    public int getLastIndexInPlayOrder() {
        return prefs.getInt(KEY_PLAYER_POSITION, -1);
    }

    public void setLastOrderMode(PlayerMode mode) {
        // Stored as the constant's name so getLastOrderMode can parse it with valueOf; a null mode
        // throws NullPointerException here.
        editor.putString(KEY_PLAYER_MODE, mode.name()).apply();
    }

    public PlayerMode getLastOrderMode() {
        // A missing key passes null to valueOf, which throws NullPointerException, and an unknown
        // name throws IllegalArgumentException; both land in the catch, so for example a never-set
        // key yields PlayerMode.tracks.
        try {
            return PlayerMode.valueOf(prefs.getString(KEY_PLAYER_MODE, null));
        } catch (Exception e) {
            return PlayerMode.tracks;
        }
    }

    public void setCollectionTracksId(int value) {
        // These collection setters put and apply in two calls; the effect is the same as chaining.
        editor.putInt(KEY_COLLECTION_TRACKS, value);
        editor.apply();
    }

    public int getCollectionTracksId() {
        return prefs.getInt(KEY_COLLECTION_TRACKS, 0);
    }

    public void setCollectionAlbumsId(int value) {
        editor.putInt(KEY_COLLECTION_ALBUMS, value);
        editor.apply();
    }

    public int getCollectionAlbumsId() {
        return prefs.getInt(KEY_COLLECTION_ALBUMS, 0);
    }

    public void setCollectionCollectionsId(int value) {
        editor.putInt(KEY_COLLECTION_COLLECTIONS, value);
        editor.apply();
    }

    public int getCollectionCollectionsId() {
        return prefs.getInt(KEY_COLLECTION_COLLECTIONS, 0);
    }

    public void setCollectionPeoplesId(int value) {
        editor.putInt(KEY_COLLECTION_PEOPLES, value);
        editor.apply();
    }

    public int getCollectionPeoplesId() {
        return prefs.getInt(KEY_COLLECTION_PEOPLES, 0);
    }

    public PlayerRepeat getRepeat() {
        try {
            // The empty-string default always makes valueOf throw, so an unset key falls through
            // to PlayerRepeat.ALL.
            return PlayerRepeat.valueOf(prefs.getString(KEY_PLAYER_REPEAT, ""));
        } catch (Exception x) {
            return PlayerRepeat.ALL;
        }
    }

    public void setRepeat(PlayerRepeat value) {
        // Stored with toString and read back with valueOf, so the round trip only works while
        // toString returns the constant's name.
        editor.putString(KEY_PLAYER_REPEAT, value.toString());
        editor.apply();
    }

    public boolean isShuffle() {
        return prefs.getBoolean(KEY_PLAYER_SHUFFLE, false);
    }

    public void setShuffle(boolean value) {
        editor.putBoolean(KEY_PLAYER_SHUFFLE, value);
        editor.apply();
    }

    private <T> T getSerializable(String key, Class<T> cls) {
        // A missing key yields a null string, which readObjectFromString turns into null;
        // unreadable data or an object of another class also yields null.
        return readObjectFromString(prefs.getString(key, null), cls);
    }

    private void setSerializable(String key, Serializable value) {
        setSerializable(key, value, false);
    }

    /**
     * When writeObjectToString returns null (a null value or a failed serialization), removeOnNull
     * decides the outcome: false keeps the previously stored string, true deletes it. For example
     * setBonusStatus(null) clears the key, while setListInfo(null) leaves the last list info in
     * place.
     */
    private void setSerializable(String key, Serializable value, boolean removeOnNull) {
        String str = writeObjectToString(value);
        if (str != null) {
            editor.putString(key, str);
            editor.apply();
        } else if (removeOnNull) {
            editor.remove(key);
            editor.apply();
        }
    }

    public void setListInfo(ListInfo value) {
        setSerializable(KEY_PLAYER_LISTINFO, value);
    }

    public ListInfo getListInfo() {
        return getSerializable(KEY_PLAYER_LISTINFO, ListInfo.class);
    }

    public void setPlayerShuffleSeed(Integer value) {
        // putInt takes a primitive, so a null Integer throws NullPointerException when unboxed;
        // the getter returns -1 when nothing was saved.
        editor.putInt(KEY_PLAYER_SHUFFLE_SEED, value).apply();
    }

    public Integer getPlayerShuffleSeed() {
        return prefs.getInt(KEY_PLAYER_SHUFFLE_SEED, -1);
    }

    public void setPlayerShuffleFirstTrackNumber(Integer value) {
        editor.putInt(KEY_PLAYER_SHUFFLE_FIRST_TRACK_NUMBER, value).apply();
    }

    public Integer getPlayerShuffleFirstTrackNumber() {
        return prefs.getInt(KEY_PLAYER_SHUFFLE_FIRST_TRACK_NUMBER, -1);
    }

    public String getLanguage() {
        // The default language starts from the lang_code resource and is then adjusted for the
        // company the build targets: one company build turns "ru" into "uk", another always uses
        // "uz". For example a resource value of "ru" on the first build with nothing saved returns
        // "uk".
        String lang = context.getString(R.string.lang_code);
        if (BuildConfig.COMPANY == CompanyName.LIFECELL && lang.equals("ru")) {
            lang = "uk";
        } else if (BuildConfig.COMPANY == CompanyName.BEELINE) {
            lang = "uz";
        }
        // A language saved with setLanguage always wins; the computed value is only the fallback.
        return prefs.getString(KEY_LANG, lang);
    }

    public void setLanguage(String value) {
        editor.putString(KEY_LANG, value);
        editor.apply();
    }

    public String getAlbum() {
        return prefs.getString(KEY_ALBUM, null);
    }

    public void setAlbum(String value) {
        editor.putString(KEY_ALBUM, value);
        editor.apply();
    }

    public String getUrlTrack() {
        return prefs.getString(KEY_TRACK_URL, null);
    }

    public void setUrlTrack(String value) {
        editor.putString(KEY_TRACK_URL, value);
        editor.apply();
    }

    public User getUser() {
        // Loads lazily on first call; if nothing is stored the field stays null, so the next call
        // reads the preferences again.
        if (user == null)
            user = getSerializable(KEY_AUTH_USER, User.class);
        return user;
    }

    public void setUser(User value) {
        // The cache is updated before persisting, so getUser returns the new value even if
        // serialization fails and the stored copy stays unchanged.
        user = value;

        if (value == null)
            editor.remove(KEY_AUTH_USER);
        else
            setSerializable(KEY_AUTH_USER, value);
        // Commits the remove in the null branch; in the other branch setSerializable has already
        // applied, so this apply writes nothing new.
        editor.apply();
    }

    public boolean isOffline() {
        return prefs.getBoolean(KEY_OFFLINE, false);
    }

    public void setOffline(boolean value) {
        // apply updates the in-memory preferences right away, so receivers of the broadcast below
        // that call isOffline already see the new value.
        editor.putBoolean(KEY_OFFLINE, value).apply();

        bm.sendBroadcast(new Intent(ONLINE_OFFLINE_CHANGED));

        // Reported on every call, including calls that set the value it already had.
        Analytics.Settings.INSTANCE.connectionModeChanged();
    }

    public boolean isAllowMSISDN() {
        // Defaults to true, so this is allowed until it is explicitly turned off.
        return prefs.getBoolean(KEY_ALLOW_MSISDN, true);
    }

    public void setAllowMSISDN(boolean value) {
        editor.putBoolean(KEY_ALLOW_MSISDN, value).apply();
    }

    /**
     * Null removes the stored hash, so getMSISDNHash returns its null default again.
     */
    public void setMSISDNHash(String value) {
        if (value == null)
            editor.remove(KEY_MSISDN_HASH).apply();
        else {
            editor.putString(KEY_MSISDN_HASH, value).apply();
        }
    }

    public String getMSISDNHash() {
        return prefs.getString(KEY_MSISDN_HASH, null);
    }

    public String getHeHeaderToAdd() {
        // Outside builds with TEST_HE set, this always returns an empty string and
        // setHeHeaderToAdd stores nothing.
        if (BuildConfig.TEST_HE) {
            return prefs.getString(KEY_TEST_HE_HEADER_TO_ADD, "");
        } else {
            return "";
        }
    }

    public void setHeHeaderToAdd(String value) {
        if (BuildConfig.TEST_HE) {
            editor.putString(KEY_TEST_HE_HEADER_TO_ADD, value).apply();
        }
    }

    public int getQuality() {
        return prefs.getInt(KEY_QUALITY, 0);
    }

    public void setQuality(int value) {
        editor.putInt(KEY_QUALITY, value).apply();
    }

    public boolean isShowPromo() {
        return prefs.getBoolean(KEY_APP_SHOWPROMO, false);
    }

    public void setShowPromo(boolean value) {
        editor.putBoolean(KEY_APP_SHOWPROMO, value);
        editor.apply();
    }

    public boolean isShowHelp() {
        return prefs.getBoolean(KEY_APP_SHOWHELP, false);
    }

    public void setShowHelp(boolean value) {
        editor.putBoolean(KEY_APP_SHOWHELP, value);
        editor.apply();
    }

    public long getShopwindowTimeNew() {
        return prefs.getLong(KEY_SHOPWINDOW_TIME_NEW, 0);
    }

    public void setShopwindowTimeNew() {
        setShopwindowTimeNew(System.currentTimeMillis());
    }

    public void setShopwindowTimeNew(long value) {
        editor.putLong(KEY_SHOPWINDOW_TIME_NEW, value).apply();
    }

    public int getLastMain() {
        return prefs.getInt(KEY_LASTMAIN, 0);
    }

    public int getLastCollection() {
        return prefs.getInt(KEY_LASTCOLLECTION, 0);
    }

    public void setLastMain(int value) {
        editor.putInt(KEY_LASTMAIN, value).apply();
    }

    public void setLastCollection(int value) {
        editor.putInt(KEY_LASTCOLLECTION, value).apply();
    }

    public String getUID() {
        return prefs.getString(KEY_UID, null);
    }

    public void setUID(String value) {
        editor.putString(KEY_UID, value).apply();
    }

    public void setStationsTime() {
        editor.putLong(KEY_RADIOS_TIME, System.currentTimeMillis()).apply();
    }

    public long getStationsTime() {
        return prefs.getLong(KEY_RADIOS_TIME, 0);
    }

    public boolean is20Migrated() {
        return prefs.getBoolean(KEY_2_0_MIGRATED, false);
    }

    public void set20Migrated(boolean value) {
        editor.putBoolean(KEY_2_0_MIGRATED, value).apply();
    }

    public String getTheme() {
        // Returns "dark" until another theme is saved.
        return prefs.getString(KEY_THEME, "dark");
    }

    public void setTheme(String value) {
        editor.putString(KEY_THEME, value).apply();
    }

    public boolean getOnboardingPassed() {
        return prefs.getBoolean(KEY_ONBOARDING_PASSED, false);
    }

    public void setOnboardingPassed(boolean value) {
        editor.putBoolean(KEY_ONBOARDING_PASSED, value).apply();
    }

    public boolean getRulesAccepted() {
        return prefs.getBoolean(KEY_RULES_ACCEPTED, false);
    }

    public void setRulesAccepted(boolean value) {
        editor.putBoolean(KEY_RULES_ACCEPTED, value).apply();
    }

    public Long getUserCohortTimestamp() {
        // Unset returns 0, boxed into a Long; the Integer getters below box their int defaults the
        // same way.
        return prefs.getLong(KEY_USER_COHORT_TIMESTAMP, 0);
    }

    public void setUserCohortTimestamp(Long timestamp) {
        // A null Long throws NullPointerException when unboxed for putLong; the other boxed
        // setters behave the same.
        editor.putLong(KEY_USER_COHORT_TIMESTAMP, timestamp).apply();
    }

    public Integer getPlaylistCount() {
        return prefs.getInt(KEY_USER_PLAYLIST_COUNT, 0);
    }

    public void setPlaylistCount(Integer count) {
        editor.putInt(KEY_USER_PLAYLIST_COUNT, count).apply();
    }

    public Integer getListenedTracksCount() {
        return prefs.getInt(KEY_LISTENED_TRACKS_COUNT, 0);
    }

    public void setListenedTracksCount(Integer count) {
        editor.putInt(KEY_LISTENED_TRACKS_COUNT, count).apply();
    }

    public Integer getListenedTracksDuration() {
        return prefs.getInt(KEY_LISTENED_TRACKS_DURATION, 0);
    }

    public void setListenedTracksDuration(Integer duration) {
        editor.putInt(KEY_LISTENED_TRACKS_DURATION, duration).apply();
    }

    public boolean getFeedbackSent() {
        return prefs.getBoolean(KEY_FEEDBACK_WAS_SENT, false);
    }

    public void setFeedbackSent(boolean value) {
        editor.putBoolean(KEY_FEEDBACK_WAS_SENT, value).apply();
    }

    public boolean getExMonthlyTariffIsDefault() {
        return prefs.getBoolean(KEY_EXPERIMENT_MONTHLY_TARIFF_IS_DEFAULT, false);
    }

    public void setExMonthlyTariffIsDefault(boolean value) {
        editor.putBoolean(KEY_EXPERIMENT_MONTHLY_TARIFF_IS_DEFAULT, value).apply();
    }

    public String getExPhoneNumber() {
        return prefs.getString(KEY_EXPERIMENT_PHONE_NUMBER, "");
    }

    public void setExPhoneNumber(String number) {
        editor.putString(KEY_EXPERIMENT_PHONE_NUMBER, number).apply();
    }

    public String getExperimentalMsisdnHash() {
        return prefs.getString(KEY_EXPERIMENT_MSISDN_HASH, "");
    }

    public void setExperimentalMsisdnHash(String msisdn) {
        editor.putString(KEY_EXPERIMENT_MSISDN_HASH, msisdn).apply();
    }

    public Boolean getUpdateWasSuggested() {
        return prefs.getBoolean(KEY_UPDATE_WAS_SUGGESTED, false);
    }

    public void setUpdateWasSuggested(Boolean value) {
        editor.putBoolean(KEY_UPDATE_WAS_SUGGESTED, value).apply();
    }

    public Boolean getUpdateInstallAvailable() {
        return prefs.getBoolean(KEY_UPDATE_INSTALL_AVAILABLE, false);
    }

    public void setUpdateInstallAvailable(Boolean value) {
        editor.putBoolean(KEY_UPDATE_INSTALL_AVAILABLE, value).apply();
    }

    public BonusStatus getBonusStatus() {
        return getSerializable(KEY_BONUS_STATUS, BonusStatus.class);
    }

    public void setBonusStatus(BonusStatus status) {
        setSerializable(KEY_BONUS_STATUS, status, true);
    }

    public void setRateViewNextShowDate(Long date) {
        // commit writes to disk synchronously and blocks the calling thread, also writing any
        // other change pending on the shared editor; its boolean result is ignored.
        editor.putLong(KEY_RATE_VIEW_NEXT_SHOW_DATE, date).commit();
    }

    public Long getRateViewNextShowDate() {
        return prefs.getLong(KEY_RATE_VIEW_NEXT_SHOW_DATE, 0);
    }

    public boolean getNeedToShowRateView() {
        // Starts at 0, so if the package lookup fails the elapsed time is measured from the epoch
        // and the 24-hour condition below passes.
        long firstInstallTime = 0;
        try {
            firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }

        // Logs every input of the decision at debug level before it is evaluated.
        Timber.d("currentTimeMillis: %s", System.currentTimeMillis());
        Timber.d("firstInstallTime: %s", firstInstallTime);
        Timber.d("getListenedTracksDuration(): %s", getListenedTracksDuration());
        Timber.d("getAppLaunchesCount(): %s", getAppLaunchesCount());
        Timber.d("getUserHasVisitedRecomOrSearch(): %s", getUserHasVisitedRecomOrSearch());
        Timber.d("getRateViewNextShowDate(): %s", getRateViewNextShowDate());

        // All five must hold: listened duration above 180, more than 3 launches (so at least 4), a
        // visit to recommendations or search, at least 24 hours (86,400,000 ms) since install, and
        // the current time at or past the stored next-show date. For example 200, 4 launches,
        // visited, installed 30 hours ago and a next date of 0 gives true; with 3 launches it
        // gives false. The next-show date defaults to 0, so that check passes until a later date
        // is stored.
        return getListenedTracksDuration() > 180 &&
                getAppLaunchesCount() > 3 &&
                getUserHasVisitedRecomOrSearch() &&
                (System.currentTimeMillis() - firstInstallTime) >= TimeUnit.HOURS.toMillis(24) &&
                System.currentTimeMillis() >= getRateViewNextShowDate();
    }

    public boolean getUserHasVisitedRecomOrSearch() {
        return prefs.getBoolean(KEY_USER_HAS_VISITED_RECOM_OR_SEARCH, false);
    }

    public void setUserHasVisitedRecomOrSearch(boolean value) {
        editor.putBoolean(KEY_USER_HAS_VISITED_RECOM_OR_SEARCH, value).apply();
    }

    public int getAppLaunchesCount() {
        return prefs.getInt(KEY_APP_LAUNCHES_COUNT, 0);
    }

    public void setAppLaunchesCount(int count) {
        editor.putInt(KEY_APP_LAUNCHES_COUNT, count).apply();
    }

    public Long getTrafficStatsLastSentDate() {
        return prefs.getLong(KEY_TRAFFIC_STATS_LAST_SENT_DATE, 0);
    }

    public void setTrafficStatsLastSentDate(Long date) {
        // Like setRateViewNextShowDate, this uses a blocking commit rather than apply.
        editor.putLong(KEY_TRAFFIC_STATS_LAST_SENT_DATE, date).commit();
    }

    public boolean getAlertAfterLikeClickWasShown() {
        return prefs.getBoolean(KEY_ALERT_AFTER_LIKE_CLICK_WAS_SHOWN, false);
    }

    public void setAlertAfterLikeClickWasShown(boolean value) {
        editor.putBoolean(KEY_ALERT_AFTER_LIKE_CLICK_WAS_SHOWN, value).apply();
    }

    public boolean getNeedDownloadLikedTracks() {
        return prefs.getBoolean(KEY_NEED_DOWNLOAD_LIKED_TRACKS, false);
    }

    public void setNeedDownloadLikedTracks(boolean value) {
        editor.putBoolean(KEY_NEED_DOWNLOAD_LIKED_TRACKS, value).apply();
    }

    public boolean getVideoRecordingEnabled() {
        // Defaults to true until it is explicitly turned off.
        return prefs.getBoolean(KEY_VIDEO_RECORDING_ENABLED, true);
    }

    public void setVideoRecordingEnabled(boolean value) {
        editor.putBoolean(KEY_VIDEO_RECORDING_ENABLED, value).apply();
    }

    public boolean getNewYearScreenWasShown() {
        return prefs.getBoolean(KEY_NEW_YEAR_SCREEN_WAS_SHOWN, false);
    }

    public void setNewYearScreenWasShown(boolean value) {
        editor.putBoolean(KEY_NEW_YEAR_SCREEN_WAS_SHOWN, value).apply();
    }

    /**
     * Null in gives null out without touching any stream, and setSerializable treats that like a
     * failure.
     */
    private static String writeObjectToString(Serializable value) {
        if (value == null)
            return null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Serialized bytes flow through a Base64 encoder into an in-memory buffer, so the
            // stored string is Base64 text; the DEFAULT flag is used here and must match the
            // decoder in readObjectFromString.
            ObjectOutputStream oos = new ObjectOutputStream(new Base64OutputStream(baos, Base64.DEFAULT));
            oos.writeObject(value);
            // Closing flushes the object stream and makes the Base64 encoder write its final
            // partial group; reading the buffer before this would give truncated text.
            oos.close();
            // The buffer is turned into text with the platform default charset; Base64 output is
            // plain ASCII, so the text is the same under any common charset.
            return baos.toString();
        } catch (Exception e) {
            // Any serialization error, for example a non-serializable field inside the object, is
            // logged and reported as null.
            Timber.e(e);
            return null;
        }
    }

    private static <T> T readObjectFromString(String value, Class<T> cls) {
        if (value == null)
            return null;
        try {
            // Reverses writeObjectToString: the string's bytes are Base64-decoded with the same
            // DEFAULT flag and read back through PrefsObjectInputStream.
            PrefsObjectInputStream ois = new PrefsObjectInputStream(new Base64InputStream(new ByteArrayInputStream(value.getBytes()), Base64.DEFAULT));
            Object result = ois.readObject();
            ois.close();
            // isInstance returns false both for an object of another class and for null, so
            // callers get null instead of a ClassCastException.
            if (cls.isInstance(result))
                return cls.cast(result);
            else
                return null;
        } catch (Exception e) {
            // A corrupt string, a missing class or any other read error is logged and turned into
            // null, which the getters then return.
            Timber.e(e);
            return null;
        }
    }

}
