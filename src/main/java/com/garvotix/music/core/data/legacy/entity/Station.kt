/*
 * Models a radio station as a playable item that can be written to a Parcel and read back. It
 * streams straight from its url and reports zero duration, not liked and no local file. Context,
 * Prefs and NetworkUtils are fetched from Koin each time an instance is built, including one
 * restored from a Parcel, so Koin must be started before any Station exists. Equality and hashing
 * depend only on id.
 */
package com.garvotix.music.core.data.legacy.entity

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.garvotix.music.R
import com.garvotix.music.core.data.FlavorConstants
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.util.NetworkUtils
import org.koin.java.standalone.KoinJavaComponent
import java.io.File

class Station() : IPlayable, Parcelable {
    private val context: Context = KoinJavaComponent.get(Context::class.java)
    private val prefs: Prefs = KoinJavaComponent.get(Prefs::class.java)
    private val networkUtils: NetworkUtils = KoinJavaComponent.get(NetworkUtils::class.java)

    @JvmField var id: Int = 0
    override fun getId(): Int = id
    @JvmField var title: String? = null
    @JvmField var url: String? = null
    override var cover: String? = null
        get() = if (field == null || field!!.isEmpty()) null else field
    @JvmField var bigcover: String? = null
    @JvmField var sysName: String? = null
    @JvmField var state: Boolean = false

    var hash: Int = 0
    override var darkDominantCoverColor: Int? = null

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two must change
     * together.
     */
    protected constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        title = parcel.readString()
        url = parcel.readString()
        cover = parcel.readString()
        bigcover = parcel.readString()
        sysName = parcel.readString()
        // A nonzero byte means true, matching the 1 or 0 that writeToParcel writes.
        state = parcel.readByte().toInt() != 0
    }

    override fun getShareId(): Int = id

    override fun getNotificationTitle(context: Context): String =
        context.getString(R.string.radio)

    override fun getNotificationText(context: Context): String? = title

    override fun getComplexNotificationText(context: Context?): String =
        context!!.getString(R.string.radio) + " - " + title

    override val uri: Uri get() = Uri.parse(url)

    override val playingUrl: String
        get() = url!!

    override val duration: Int
        get() = 0

    fun getBigCover(): String? = if (bigcover.isNullOrEmpty()) null else bigcover

    /**
     * True only when the user has not chosen offline mode and the network reports a connection.
     */
    fun canPlayNow(): Boolean = !prefs.isOffline() && networkUtils.isConnected

    override val isLiked: Boolean
        get() = false

    override val genresAsString: String
        get() = context.getString(R.string.catalog_title_radio)

    override fun getSharingText(): String? = null

    /**
     * The link is built from the site's base address and sysName, not from id.
     */
    override fun getShareLink(): String =
        FlavorConstants.webSite() + "/radio_new/?radio=" + sysName

    override suspend fun findLocalFile(): File? = null

    override fun hashCode(): Int {
        // The value is cached in hash on the first call, and 0 means not yet computed. For id 2
        // this gives 2*19+17 = 55.
        if (hash == 0) hash = id * 19 + 17
        return hash
    }

    /**
     * Only id is compared, so stations that share an id but differ in title or url are equal,
     * which is consistent with hashCode.
     */
    override fun equals(obj: Any?): Boolean =
        obj is Station && id == obj.id

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(title)
        dest.writeString(url)
        dest.writeString(cover)
        dest.writeString(bigcover)
        dest.writeString(sysName)
        dest.writeByte(if (state) 1.toByte() else 0.toByte())
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Station> = object : Parcelable.Creator<Station> {
            override fun createFromParcel(parcel: Parcel): Station {
                return Station(parcel)
            }

            override fun newArray(size: Int): Array<Station?> {
                return arrayOfNulls(size)
            }
        }
    }
}
