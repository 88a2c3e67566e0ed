// Stands in for the UserX SDK's entry point (pro.userx:UserX, not served by the registry).
// init records the api key (an empty key leaves the SDK off), starts a session in the SDK's file store,
// records uncaught exceptions and, when a server is set (ServerUrls), schedules the upload workers.
// addScreenName records the named screen in the session and, while screen recording is on, a screenshot.
package pro.userx;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.util.Arrays;

import pro.userx.server.model.request.ActivityRequest;
import pro.userx.server.model.request.ScreenNameRequest;
import pro.userx.server.model.request.ScreenOrientation;
import pro.userx.server.model.request.SingleCrashRequest;
import pro.userx.server.model.request.SingleImageRequest;
import pro.userx.server.model.response.VideoQuality;
import pro.userx.server.workers.UploadAppEventWorker;
import pro.userx.server.workers.UploadCrashWorker;
import pro.userx.server.workers.UploadDataWorker;
import pro.userx.server.workers.UploadIconWorker;
import userx.ActivityUtils;
import userx.JsonMapper;
import userx.Logger;
import userx.ScreenshotUtils;
import userx.SdkConfig;
import userx.SessionFileStore;
import userx.TextResources;

public final class UserX {
    private static ActivityRequest session;
    private static long sessionStart;
    private static boolean crashHandlerInstalled;

    private UserX() {
    }

    public static synchronized void init(Context context, String apiKey) {
        SdkConfig.init(context, apiKey);
        if (!SdkConfig.isEnabled()) {
            Logger.info("UserX is off: no api key");
            return;
        }
        Context app = SdkConfig.getContext();
        if (app instanceof Application) {
            ActivityUtils.track((Application) app);
        }
        if (session == null) {
            session = ActivityRequest.generate();
            sessionStart = SystemClock.elapsedRealtime();
            SessionFileStore.saveActivity(session.getUniqueId(), session);
            installCrashHandler();
        }
        scheduleUploads(app);
    }

    public static void startScreenRecording() {
        SdkConfig.setScreenRecording(true);
    }

    public static void stopScreenRecording() {
        SdkConfig.setScreenRecording(false);
    }

    public static void addScreenName(Fragment fragment, String screenName) {
        addScreenName(fragment.getActivity(), screenName);
    }

    public static void addScreenName(View view, String screenName) {
        addScreenName(ActivityUtils.findActivity(view.getContext()), screenName);
    }

    /** The running session's id, or null while the SDK is off. */
    public static synchronized String getSessionId() {
        return session == null ? null : session.getUniqueId();
    }

    private static synchronized void addScreenName(Activity activity, String screenName) {
        TextResources.setCurrentScreenName(screenName);
        if (session == null || !SdkConfig.isEnabled()) return;
        String sessionId = session.getUniqueId();
        long tick = tick();
        JsonMapper mapper = new JsonMapper();
        SessionFileStore.appendLine(SessionFileStore.SCREEN_NAMES, sessionId,
                mapper.toJson(new ScreenNameRequest(screenName, tick)));
        if (SdkConfig.isScreenRecording() && activity != null) {
            Bitmap screenshot = ScreenshotUtils.takeScreenshot(activity, false, false, VideoQuality.MEDIUM, false, true);
            if (screenshot != null) {
                String imageId = ActivityUtils.generateUniqueId();
                long size = SessionFileStore.saveImage(imageId, screenshot);
                if (size > 0) {
                    SingleImageRequest image = new SingleImageRequest(ScreenOrientation.of(activity),
                            activity.getResources().getDisplayMetrics().density, screenName, imageId, tick, size);
                    SessionFileStore.appendLine(SessionFileStore.IMAGES, sessionId, mapper.toJson(image));
                }
            }
        }
        session.refreshEndTimes();
        SessionFileStore.saveActivity(sessionId, session);
    }

    private static long tick() {
        return SystemClock.elapsedRealtime() - sessionStart;
    }

    private static void installCrashHandler() {
        if (crashHandlerInstalled) return;
        crashHandlerInstalled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                try {
                    String sessionId = getSessionId();
                    if (sessionId != null) {
                        SessionFileStore.appendLine(SessionFileStore.CRASHES, sessionId,
                                new JsonMapper().toJson(new SingleCrashRequest(sessionId, tick(), thread, error)));
                    }
                } catch (Throwable ignored) {
                    // the crash is reported on below anyway
                }
                if (previous != null) previous.uncaughtException(thread, error);
            }
        });
    }

    /** Uploads the icon, the app start, and the crashes and sessions before this one. */
    private static void scheduleUploads(Context context) {
        if (!ServerUrls.isSet()) {
            Logger.info("UserX uploads off: no server set (" + ServerUrls.URL_PROPERTY + ")");
            return;
        }
        Data excluded = new Data.Builder().putString("EXCLUDED_SESSION_ID", getSessionId()).build();
        WorkManager manager;
        try {
            manager = WorkManager.getInstance(context);
        } catch (IllegalStateException e) {
            // the host ran no WorkManagerInitializer provider (Robolectric creates providers only on use)
            WorkManager.initialize(context, new Configuration.Builder().build());
            manager = WorkManager.getInstance(context);
        }
        manager.enqueue(Arrays.asList(
                new OneTimeWorkRequest.Builder(UploadIconWorker.class).build(),
                new OneTimeWorkRequest.Builder(UploadAppEventWorker.class).build(),
                new OneTimeWorkRequest.Builder(UploadCrashWorker.class).setInputData(excluded).build(),
                new OneTimeWorkRequest.Builder(UploadDataWorker.class).setInputData(excluded).build()));
    }
}
