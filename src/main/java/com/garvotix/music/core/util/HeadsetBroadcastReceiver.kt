/*
 * Reacts to wired-headset plug broadcasts and Bluetooth headset connection broadcasts by posting
 * one high-priority notification that opens ActivityMain. onReceive sets isPlugged from whichever
 * intent arrived, shows the notification if the flag is set, and clears the flag before returning,
 * so it never carries over to the next broadcast. showNotification builds through
 * createNotification. That method registers the channel, wires the tap intent and picks a large
 * icon, which drawableToBitmap converts.
 */
package com.garvotix.music.core.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.garvotix.music.BuildConfig
import com.garvotix.music.R
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.ui.ActivityMain

import org.koin.standalone.KoinComponent

/**
 * Слушает специализированные блютуз интенты для бродкаста когда какое-то устройство подключается к телефону по блютуз
 * А также слушает интент, говорящий о подключении/отключении проводных наушников
 */
class HeadsetBroadcastReceiver : BroadcastReceiver(), KoinComponent {

    private var isPlugged: Boolean = false
    private val CHANNEL_ID = "channel_push_headset"
    /**
     * With a fixed id, each new connection replaces the previous headset notification instead of
     * stacking another one.
     */
    private val NOTIFICATION_ID = 102
    private val REQUEST_CODE = 0

    override fun onReceive(context: Context, intent: Intent) {
        // Skips the sticky broadcast delivered at registration with the current state, so
        // headphones that were already plugged in do not trigger a notification.
        if (isInitialStickyBroadcast) {
            return
        }

        if (intent.action == Intent.ACTION_HEADSET_PLUG) {
            // A state of 1 means plugged in and 0 means unplugged. The default of -1 for a missing
            // extra behaves like 0 and leaves isPlugged false.
            val state = intent.getIntExtra("state", -1)
            if (state == 1) {
                isPlugged = true
            }
        }

        if (intent.action == BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED) {
            val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)

            val bluetoothDevice =
                intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)

            // Only CONNECTED counts. Connecting, disconnecting, disconnected or a missing extra
            // (-1) leave the flag false.
            if (state == BluetoothProfile.STATE_CONNECTED) {
                if (isHeadsetDevice(bluetoothDevice)) {
                    isPlugged = true
                }
            }
        }

        if (isPlugged) {
            showNotification(context)
        }

        // The reset also runs when nothing matched, so each broadcast starts from false.
        isPlugged = false
    }

    /**
     * Returns true only for a non-null device whose class is a wearable headset or headphones. A
     * null bluetoothClass makes both comparisons false, so a car-audio or speaker device returns
     * false.
     */
    private fun isHeadsetDevice(btDevice: BluetoothDevice?): Boolean {
        return if (btDevice != null && btDevice.bluetoothClass?.deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
            || btDevice != null && btDevice.bluetoothClass?.deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES
        ) {
            true
        } else false
    }

    private fun createNotification(context: Context): NotificationCompat.Builder {
        // This runs on every build. On Android O and later, creating a channel with an existing id
        // only refreshes its name.
        createNotificationChannel(context)

        // PRIORITY_HIGH and the defaults take effect below Android O; from O on, the channel's
        // IMPORTANCE_HIGH governs instead.
        val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setColor(ContextCompat.getColor(context, R.color.light_colorAccent))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentTitle(String.format(context.getString(R.string.headset_connected_title), context.getString(R.string.app_name)))
            .setContentText(context.getString(R.string.headset_connected_text))
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_LIGHTS or NotificationCompat.DEFAULT_VIBRATE)

        val notyIntent = Intent("ACTION_START_FROM_HEADSET_NOTIFICATION", Uri.EMPTY, context, ActivityMain::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across notifications
        // and updates its extras rather than creating a new one.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, REQUEST_CODE, notyIntent, PendingIntent.FLAG_UPDATE_CURRENT))

        // The welcome logo is used only on API 24 and later and when BuildConfig.COMPANY equals
        // the checked CompanyName value. Every other case falls back to ic_notification.
        val bitmap: Bitmap?
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && (BuildConfig.COMPANY == CompanyName.KCELL)) {
            val logo = context.resources.getDrawable(R.drawable.auth_welcome_logo)
            bitmap = drawableToBitmap(logo)
        } else {
            val drawable = context.resources.getDrawable(R.drawable.ic_notification)
            bitmap = drawableToBitmap(drawable)
        }
        // The small icon is the same in both branches; only the large icon varies.
        notificationBuilder.setSmallIcon(R.drawable.ic_noty_playing)
        // drawableToBitmap can return null when a BitmapDrawable holds no bitmap, and then the
        // notification has no large icon.
        if (bitmap != null) {
            notificationBuilder.setLargeIcon(bitmap)
        }

        return notificationBuilder
    }

    private fun createNotificationChannel(context: Context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.notification_channel_headset)

            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance)

            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Returns a BitmapDrawable's own bitmap unchanged. Any other drawable, such as a vector, is
     * rendered at its intrinsic size onto a new ARGB_8888 bitmap, so a 48x48 intrinsic size gives
     * a 48x48 bitmap.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap? {
        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        }
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The bounds must cover the canvas; with the default empty bounds, draw would paint
        // nothing.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    private fun showNotification(context: Context) {
        val notificationManagerCompat = NotificationManagerCompat.from(context)
        // Notifying with the same NOTIFICATION_ID replaces any headset notification still shown.
        notificationManagerCompat.notify(NOTIFICATION_ID, createNotification(context).build())
    }
}
