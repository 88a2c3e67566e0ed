package com.garvotix.music.core.data.legacy.entity

import android.content.Context
import android.os.Parcelable
import com.garvotix.music.core.data.legacy.api.ApiErrorException
import com.garvotix.music.core.data.legacy.api.NetworkUnavaliableException
import java.io.File

interface IPlayable : IShare, IId, Parcelable, com.garvotix.music.core.player.IPlayable {
    override val cover: String?
    val duration: Int
    @get:Throws(ApiErrorException::class, NetworkUnavaliableException::class)
    val playingUrl: String
    val genresAsString: String
    override fun getNotificationTitle(context: Context): String
    override fun getNotificationText(context: Context): String?
    fun getComplexNotificationText(context: Context?): String
    suspend fun findLocalFile(): File?
}
