/*
 * Describes an item the player can handle: its cover, stream location, duration and liked state,
 * text for notifications and sharing, and a suspending lookup for a file on the device. Reading
 * playingUrl may throw the API or network exceptions declared on its getter.
 */
package com.garvotix.music.core.data.legacy.entity

import android.content.Context
import android.net.Uri
import android.os.Parcelable
import com.garvotix.music.core.data.legacy.api.ApiErrorException
import com.garvotix.music.core.data.legacy.api.NetworkUnavaliableException
import java.io.File

interface IPlayable : IShare, IId, Parcelable {
    val cover: String?
    val uri: Uri
    val isLiked: Boolean
    var darkDominantCoverColor: Int?
    val duration: Int
    @get:Throws(ApiErrorException::class, NetworkUnavaliableException::class)
    val playingUrl: String
    val genresAsString: String
    fun getNotificationTitle(context: Context): String
    fun getNotificationText(context: Context): String?
    fun getComplexNotificationText(context: Context?): String
    suspend fun findLocalFile(): File?
}
