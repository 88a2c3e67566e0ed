/*
 * Handles Firebase Cloud Messaging events. A new token is saved to Prefs with its sent flag
 * cleared and handed to RegistrationJobIntentService. Each incoming message becomes a local
 * notification. onMessageReceived reads the type, an optional image URL and two numeric ids from
 * the payload. sendNotification then builds the notification from createNotification, picks the
 * tap and action target by type, may swap in a downloaded picture, and posts it under one fixed
 * id. Prefs and the Context used for strings come from static Koin lookups when the class loads.
 */
package com.garvotix.music.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.garvotix.music.BuildConfig;
import com.garvotix.music.R;
import com.garvotix.music.core.analytics.Analytics;
import com.garvotix.music.core.data.CompanyName;
import com.garvotix.music.core.data.legacy.Prefs;
import com.garvotix.music.core.ui.ActivityMain;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.koin.java.standalone.KoinJavaComponent;

import timber.log.Timber;

public class FcmListenerService extends FirebaseMessagingService {

    /**
     * Both are resolved from Koin when the class is first loaded, so Koin must be started before
     * this service class is touched.
     */
    public static Prefs prefs = KoinJavaComponent.get(Prefs.class);
    public static Context context = KoinJavaComponent.get(Context.class);

    public static final String NOTIFICATION_KEY_TYPE = "type";
    public static final String NOTIFICATION_KEY_DATA = "data";
    public static final String NOTIFICATION_KEY_TRACK_ID = "trackId";

    public static final String NOTIFICATION_TYPE_SHOW_MESSAGE = "showMessage";
    public static final String NOTIFICATION_TYPE_OPEN_COLLECTION = "openCollection";
    public static final String NOTIFICATION_TYPE_OPEN_ALBUM = "openAlbum";

    public static final String EXTRA_SELECTION_ID = "EXTRA_SELECTION_ID";
    public static final String EXTRA_ALBUM_ID = "EXTRA_ALBUM_ID";
    public static final String EXTRA_TRACK_ID = "EXTRA_TRACK_ID";

    /**
     * Different request codes make the action PendingIntent and the content PendingIntent separate
     * objects, even though both wrap an equal Intent.
     */
    private static int REQUEST_CODE_CLICK = 0;
    private static int REQUEST_CODE_ACTION = 1;

    /**
     * Because every push uses this one id, each new notification replaces the one still on screen.
     */
    private static int NOTIFICATION_ID = 2;

    private static final String NOTIFICATION_CHANNEL_ID = "channel_push_notifications";

    @Override
    public void onNewToken(String refreshedToken) {
        // The token is stored and marked as not yet sent before registration is started with the
        // same Prefs.
        prefs.setGCMToken(refreshedToken);
        prefs.setGCMTokenSended(false);

        Timber.d("token: %s", refreshedToken);
        RegistrationJobIntentService.startRegistration(getApplicationContext(), prefs);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        String type = data.get(NOTIFICATION_KEY_TYPE);

        // An empty string means no image. sendNotification then skips the download because none of
        // the extension checks match.
        String picture = "";
        if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getImageUrl() != null) {
            picture = remoteMessage.getNotification().getImageUrl().toString();
        }

        // A missing id becomes 0, which sendNotification treats as absent. A value that is not a
        // number stops parsing at that point: data "12" with trackId "x" keeps id 12 and trackId
        // 0, while data "abc" leaves both at 0.
        int id = 0;
        int trackId = 0;
        try {
            String s = data.get(NOTIFICATION_KEY_DATA);
            if (s == null) s = "0";
            id = Integer.parseInt(s);

            s = data.get(NOTIFICATION_KEY_TRACK_ID);
            if (s == null) s = "0";
            trackId = Integer.parseInt(s);
        } catch (Exception e) {
        }

        // The receive event is counted for every message, including those that sendNotification
        // later drops.
        Analytics.Notification.INSTANCE.receive();

        sendNotification(context, remoteMessage, picture, type, id, trackId);
    }

    /**
     * Builds the base that every push shares: the channel, the icons, the accent color,
     * auto-cancel, and the default sound and lights. Callers add the text, the style and the
     * intents.
     */
    NotificationCompat.Builder createNotification(Context context) {
        // Обязательно в Oreo нужно указать канал, в котором будет размещаться оповещение
        createNotificationChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

        // Иконка клиента/сервиса
        Bitmap logo = null;
        // The large icon is the welcome logo only on Android N or later when BuildConfig.COMPANY
        // matches that CompanyName value. Otherwise the notification drawable is converted to a
        // bitmap.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && BuildConfig.COMPANY == CompanyName.KCELL) {
            logo = drawableToBitmap(context.getResources().getDrawable(R.drawable.auth_welcome_logo));
        } else {
            logo = drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_notification));
        }

        // Маленькая иконка для статус бара
        int icon = R.drawable.ic_noty_playing;
        builder.setSmallIcon(icon);

        // Большая иконка
        if (logo != null) {
            builder.setLargeIcon(logo);
        }

        builder.setColor(ContextCompat.getColor(context, R.color.light_colorAccent));
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        return builder;
    }

    /**
     * From Android O on, a notification must name an existing channel. This runs before every
     * notification, and creating a channel with an id that already exists does not add a second
     * channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_channel_push);

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, name, importance);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    private void sendNotification(Context context, RemoteMessage remoteMessage, String picture, String type, int id, int trackId) {
        try {
            // getNotification() is null for data-only messages. The resulting exception is caught
            // at the end and logged, so such pushes show nothing.
            String messageTitle = remoteMessage.getNotification().getTitle();
            String messageBody = remoteMessage.getNotification().getBody();

            NotificationCompat.Builder noteBuilder = createNotification(this);
            if (messageTitle != null) noteBuilder.setContentTitle(messageTitle);
            noteBuilder.setContentText(messageBody);
            noteBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(messageBody));

            Intent clickIntent;
            // One Intent backs both the action button and the tap on the notification, so every
            // extra and flag added below applies to both.
            clickIntent = new Intent("ACTION_START_FROM_FIREBASE_NOTIFICATION", Uri.EMPTY, this, ActivityMain.class);
            clickIntent.putExtra("google.message_id", remoteMessage.getMessageId());

            String text;

            // Collection and album pushes need a non-zero id. Without one, the method returns
            // before notify, so nothing is shown. With an id, FLAG_ACTIVITY_CLEAR_TOP is set, and
            // the track id is added only when it is non-zero.
            if (NOTIFICATION_TYPE_OPEN_COLLECTION.equals(type)) {
                if (id != 0) {
                    clickIntent.putExtra(EXTRA_SELECTION_ID, id);
                    clickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (trackId != 0) {
                        clickIntent.putExtra(EXTRA_TRACK_ID, trackId);
                    }
                    noteBuilder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
                    text = context.getString(R.string.push_fo_to_selection);
                    noteBuilder.addAction(0, text, PendingIntent.getActivity(this, REQUEST_CODE_ACTION, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                } else {
                    return;
                }
            } else if (NOTIFICATION_TYPE_OPEN_ALBUM.equals(type)) {
                if (id != 0) {
                    clickIntent.putExtra(EXTRA_ALBUM_ID, id);
                    clickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (trackId != 0) {
                        clickIntent.putExtra(EXTRA_TRACK_ID, trackId);
                    }
                    noteBuilder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
                    text = getString(R.string.push_go_to_album);
                    noteBuilder.addAction(0, text, PendingIntent.getActivity(this, REQUEST_CODE_ACTION, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                } else {
                    return;
                }
            } else {
                // Any other type, including a missing one, gets a general action to open the app,
                // labeled with the app name.
                text = getString(R.string.push_open, getString(R.string.app_name));
                noteBuilder.addAction(0, text, PendingIntent.getActivity(this, REQUEST_CODE_ACTION, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            }

            // FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 0 take this
            // push's extras.
            PendingIntent intentClick = PendingIntent.getActivity(this, REQUEST_CODE_CLICK, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            noteBuilder.setContentIntent(intentClick);

            // If the push carries an image link, show it with BigPictureStyle
            if (picture.contains(".png") || picture.contains(".jpeg") || picture.contains(".jpg")) {
                // The extension check is a substring match, so a link ending in ".png?x=1" also
                // qualifies. A successful download replaces the big-text style set earlier, and a
                // null bitmap keeps it.
                Bitmap bmp = getBitmapFromURL(picture);
                if (bmp != null) {
                    noteBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bmp));
                }
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, noteBuilder.build());
        } catch (Exception e) {
            timber.log.Timber.e(e);
        }
    }

    /**
     * A BitmapDrawable's own bitmap is returned directly. Other drawables are drawn onto a new
     * ARGB_8888 bitmap of their intrinsic size, so a 48 by 48 vector drawable gives a 48 by 48
     * bitmap.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Downloads and decodes an image over a connection wrapped by Firebase Performance. An
     * IOException gives null, and decodeStream also returns null for data it cannot decode, so
     * callers check for null.
     */
    public static Bitmap getBitmapFromURL(String img) {

        try {
            URL url = new URL(img);
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            return myBitmap;
        } catch (IOException e) {
            return null;
        }
    }
}
