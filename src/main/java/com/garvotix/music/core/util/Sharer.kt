package com.garvotix.music.core.util

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.entity.IShare

/**
 * Shares a track, album, artist, selection, playlist or radio station: opens the system share sheet
 * (an ACTION_SEND chooser) with the item's web link (IShare.getShareLink, built from FlavorConstants.webSite()).
 */
class Sharer(private val lbm: LocalBroadcastManager, private val context: Context) {

    fun share(item: IShare) {
        val link = item.shareLink ?: return
        val title = item.sharingText?.takeIf { it.isNotBlank() }
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, if (title != null) "$title\n$link" else link)
        if (title != null) send.putExtra(Intent.EXTRA_SUBJECT, title)
        val chooser = Intent.createChooser(send, context.getString(R.string.bottom_menu_share))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
