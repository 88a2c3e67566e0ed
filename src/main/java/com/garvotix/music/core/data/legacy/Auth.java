package com.garvotix.music.core.data.legacy;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvotix.music.core.data.legacy.entity.SubStatus;
import com.garvotix.music.core.data.legacy.entity.SubStatusStatus;
import com.garvotix.music.core.data.legacy.entity.SubStatusType;
import com.garvotix.music.core.data.legacy.entity.User;

import org.koin.java.standalone.KoinJavaComponent;

/**
 * The signed-in user (kept in Prefs) and the checks of what the user's subscription allows.
 * Playing, downloading and the collection need an active subscription; preferences need a sign-in.
 * When a check fails, the performActionForAllowX methods ask the main screen to open the auth or
 * subscription flow.
 */
public final class Auth {

    public static final String MESSAGE_AUTH_STATE_CHANGED = "MESSAGE_AUTH_STATE_CHANGED";
    public static final String KEY_SHOW_SUBSTATUS_NOTIFICATION = "KEY_SHOW_SUBSTATUS_NOTIFICATION";
    public static final String ACTION_SHOW_AUTH = "ACTION_SHOW_AUTH";
    public static final String ACTION_SHOW_SUBPAUSED = "ACTION_SHOW_SUBPAUSED";
    public static final String ACTION_SHOW_SUBSTOPPED = "ACTION_SHOW_SUBSTOPPED";

    private Auth() {
    }

    private static Prefs prefs() {
        return KoinJavaComponent.get(Prefs.class);
    }

    private static void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(KoinJavaComponent.get(Context.class)).sendBroadcast(intent);
    }

    public static User getUser() {
        return prefs().getUser();
    }

    /** Stores (or, with null, forgets) the signed-in user and tells the screens. */
    public static void setUser(User user, boolean showSubStatusNotification) {
        prefs().setUser(user);
        Intent intent = new Intent(MESSAGE_AUTH_STATE_CHANGED);
        intent.putExtra(KEY_SHOW_SUBSTATUS_NOTIFICATION, showSubStatusNotification);
        broadcast(intent);
    }

    public static void setSubscriptionStatus(SubStatus status, boolean showSubStatusNotification) {
        User user = getUser();
        if (user == null || !user.setSubscriptionStatus(status)) return;
        setUser(user, showSubStatusNotification);
    }

    public static boolean isAuth() {
        User user = getUser();
        return user != null && user.token != null && !user.token.isEmpty();
    }

    /** The user's subscription status: 0 none, 1 active, 2 suspended (no money), 3 stopped. */
    public static int getSubStatus() {
        User user = getUser();
        return user == null ? SubStatusStatus.NO_SUBSCRIPTION.getValue() : user.subStatus;
    }

    private static boolean hasActiveSubscription() {
        if (!isAuth()) return false;
        User user = getUser();
        if (user.subStatus != SubStatusStatus.ACTIVE_SUBSCRIPTION.getValue()) return false;
        if (user.subType == SubStatusType.NO_SUBSCRIPTION.getValue()) return false;
        if (user.subType == SubStatusType.TRIAL.getValue() && user.trialEnd > 0
                && user.trialEnd < System.currentTimeMillis()) return false;
        return true;
    }

    public static boolean isAllowPlay() {
        return hasActiveSubscription();
    }

    public static boolean isAllowDownload() {
        return hasActiveSubscription();
    }

    public static boolean isAllowCollection() {
        return hasActiveSubscription();
    }

    public static boolean isAllowPreferences() {
        return isAuth();
    }

    public static void performActionForAllowPlay() {
        if (!isAllowPlay()) askForAccess();
    }

    public static void performActionForAllowDownload() {
        if (!isAllowDownload()) askForAccess();
    }

    public static void performActionForAllowCollection() {
        if (!isAllowCollection()) askForAccess();
    }

    public static void performActionForAllowPreferences() {
        if (!isAllowPreferences()) askForAccess();
    }

    /** Sign-in first; a signed-in user is shown why the subscription does not allow it. */
    private static void askForAccess() {
        if (!isAuth()) {
            broadcast(new Intent(ACTION_SHOW_AUTH));
            return;
        }
        int status = getSubStatus();
        if (status == SubStatusStatus.SUSPEND_SUBSCRIPTION_NO_MONEY.getValue()) {
            broadcast(new Intent(ACTION_SHOW_SUBPAUSED));
        } else if (status == SubStatusStatus.STOPPED_SUBSCRIPTION.getValue()) {
            broadcast(new Intent(ACTION_SHOW_SUBSTOPPED));
        } else {
            broadcast(new Intent(ACTION_SHOW_AUTH));
        }
    }

    /** Signs out: forgets the user and the local data that belong to the user. */
    public static void logout() {
        setUser(null, false);
        try {
            KoinJavaComponent.get(Prefs.class).setMSISDNHash(null);
        } catch (Exception ignored) {
        }
    }
}
