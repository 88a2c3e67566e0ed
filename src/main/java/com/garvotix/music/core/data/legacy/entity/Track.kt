/*
 * Models a playable track with its album, performers, lyrics and cover, and lets it travel between
 * Android components as a Parcelable. The Parcel constructor reads fields in the order
 * writeToParcel writes them. It then rebuilds the performer list from the database, using the id
 * string. Covers resolve through fallback chains across the track's own cover, the album and the
 * first performer. The stream URL is fetched from the API at most once per id and kept in a
 * companion map shared by all instances.
 */
package com.garvotix.music.core.data.legacy.entity

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import com.garvotix.music.core.data.FlavorConstants
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.api.ApiErrorException
import com.garvotix.music.core.data.legacy.api.NetworkUnavaliableException
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.util.LocalStorageUtils
import com.garvotix.music.core.util.NetworkUtils

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.koin.standalone.inject

class Track : IPlayable, Parcelable, KoinComponent {

    private val networkUtils: NetworkUtils by inject()
    private val prefs: Prefs by inject()

    /**
     * Memo for hashCode; 0 means it has not been computed yet.
     */
    internal var hash: Int = 0

    var id_int: Int = 0
    var duration_int: Int = 0
    @JvmField
    var name: String = ""
    @JvmField
    var album: Album? = null
    var state = false
    @JvmField
    var lyrics: String? = null
    var cover_int: String? = null
    @JvmField
    var hasLyrics: Boolean = false
    /**
     * Bracketed id list such as "[3, 17]" that the Parcel constructor parses to reload performers
     * from the database.
     */
    @JvmField
    var peopleIds: String? = null
    /**
     * Not written to the Parcel, so an unparceled track has albumId 0.
     */
    @Transient
    var albumId: Int = 0
    override var darkDominantCoverColor: Int? = null
    /**
     * Not parceled directly; refilled from peopleIds when read from a Parcel.
     */
    val peoples = ArrayList<People>()

    /**
     * Hits the database on every read; nothing is cached here.
     */
    override val isLiked: Boolean
        get() = DB.instance().isTrackLiked(id)

    override fun getId(): Int = id_int

    // Resolved URLs are cached per track id for all Track instances
    @get:Synchronized
    @get:Throws(ApiErrorException::class, NetworkUnavaliableException::class)
    override val playingUrl: String get() {
        // A cache hit skips the network call entirely.
        if (linksCache.containsKey(id_int)) {
            return linksCache[id_int]!!
        }
        val url = API.getTrackURL(id_int)
        // A null result is not cached, so a later read asks the API again.
        if (url != null) {
            linksCache[id_int] = url
        }
        return url
    }

    override val uri: Uri
        get() {
            return Uri.parse("id://$id")
        }

    constructor(id: Int, name: String, duration: Int) {
        this.id_int = id
        this.name = name
        this.duration_int = duration
    }

    /**
     * Must read in exactly the order writeToParcel writes, or every later field is misaligned.
     */
    protected constructor(`in`: Parcel) {
        this.id_int = `in`.readInt()
        this.duration_int = `in`.readInt()
        this.name = `in`.readString() ?: ""
        this.album = `in`.readParcelable<Album>(Album::class.java.getClassLoader())
        this.state = `in`.readByte().toInt() != 0
        this.lyrics = `in`.readString()
        this.cover_int = `in`.readString()
        this.hasLyrics = `in`.readByte().toInt() != 0
        this.peopleIds = `in`.readString()

        // If the database returns null, peoples stays empty and later lookups fall back to the
        // album.
        if (peopleIds != null) {
            val db = DB.instance()
            val peoples = db.getPeoplesByIds(getPeopleIdsArray(peopleIds!!))
            if (peoples != null)
                this.peoples.addAll(peoples)
        }
    }

    fun getPeoplesAsString(): String {
        // With no performers, the album's performer string is used, or "" when there is no album
        // either.
        if (peoples.size == 0) return if (album != null) album!!.peoplesAsString else ""
        val list = peoples
                .map { it.name!! }
                .toTypedArray()
        return list.joinToString(", ")
    }

    /**
     * Prefers the first performer's cover and falls back to the album cover.
     */
    val coverFirstPeople: String?
        get() {
            val coverFirst = coverFromPeoples

            return coverFirst ?: coverFromAlbum

        }

    val coverFromPeoples: String?
        get() {
            return if (peoples.size == 0) null else peoples[0].cover
        }

    val coverFromAlbum: String?
        get() {
            // An empty album cover counts as absent.
            return if (album != null && album!!.cover != null && album!!.cover!!.length > 0) album!!.cover else null
        }

    val coverFirstAlbum: String?
        get() {
            val coverFrom = coverFromAlbum

            // Album first, performer second; the reverse of coverFirstPeople.
            return if (coverFrom == null || coverFrom.length == 0) coverFromPeoples else coverFrom
        }

    private fun getPeopleIdsArray(arr: String): List<Int> {
        val out = ArrayList<Int>()
        // "[3, 17, x]" becomes "3,17,x" and yields [3, 17]; non-numeric entries are dropped
        // silently.
        val peoples = arr.replace("\\[".toRegex(), "").replace("\\]".toRegex(), "").replace("\\s".toRegex(), "")
        // Removes trailing empty pieces, for example from a trailing comma.
        for (id in peoples.split(",".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()) {
            try {
                out.add(Integer.valueOf(id))
            } catch (e: NumberFormatException) {
            }

        }
        return out
    }

    fun getAllNeededCovers(): Collection<String> {
        // A set, so a URL shared by the track, album and performers is returned once.
        val collection = HashSet<String>()
        if (cover_int != null) {
            collection.add(cover_int!!)
        }
        run {
            for (people in peoples) {
                if (people != null && people.cover != null) {
                    collection.add(people.cover!!)
                }
            }
        }
        if (album != null) {
            if (album!!.cover != null) {
                collection.add(album!!.cover!!)
            }
            if (album!!.extraCover != null) {
                collection.add(album!!.extraCover!!)
            }
        }
        return collection
    }

    override fun getNotificationTitle(context: Context): String {
        return name
    }

    override fun getNotificationText(context: Context): String {
        return getPeoplesAsString()
    }

    /**
     * Performers are prefixed only when an album is set, giving "A, B - Song"; otherwise just the
     * name.
     */
    override fun getComplexNotificationText(context: Context?): String {
        val array = ArrayList<String>()
        if (album != null) {
            val peoplesStr = getPeoplesAsString()
            if (peoplesStr.length > 0) array.add(peoplesStr)
        }
        array.add(name)
        return array.joinToString(" - ")
    }

    /**
     * Runs the file lookup on the caller's thread; findLocalFile does the same on the IO
     * dispatcher.
     */
    fun findLocalFileInMainThread(): File? {
        return get<LocalStorageUtils>().findTrackFile(id_int)
    }

    override suspend fun findLocalFile(): File? = withContext(Dispatchers.IO) {
        get<LocalStorageUtils>().findTrackFile(id_int)
    }

    override val duration: Int get() {
        return duration_int
    }


    fun getDurationString(): String {
        // 125 seconds gives "2:05"; minutes are not padded or wrapped, so 3725 gives "62:05".
        val i = duration_int % 60
        val intr = if (i < 10) "0" + i else i.toString()
        return (duration_int / 60).toString() + ":" + intr
    }

    override fun getShareLink(): String? {
        return FlavorConstants.Companion.webSite() + "/tracks/" + id_int + "/"
    }

    override fun getShareId(): Int = id_int


    /**
     * Own cover if non-empty, otherwise album cover, then first performer cover.
     */
    override val cover: String? get() {

        return if (cover_int != null && cover_int!!.length > 0) cover_int else coverFirstAlbum

    }

    override fun getSharingText(): String? {
        return null
    }

    override val genresAsString: String get() {
        return "Genre"
    }

    override fun hashCode(): Int {
        // Derived from the id, matching equals, which compares only id_int.
        if (hash == 0) {
            hash = id * 31 + 72
        }
        return hash
    }

    override fun equals(other: Any?): Boolean {
        return other is Track && id_int == other.id_int
    }

    override fun toString(): String {
        return "Track { id = " + id_int + ", name = " + name + " }"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order must mirror the Parcel constructor; booleans go out as single bytes.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id_int)
        dest.writeInt(duration_int)
        dest.writeString(name)
        dest.writeParcelable(album, flags)
        dest.writeByte((if (state) 1 else 0).toByte())
        dest.writeString(lyrics)
        dest.writeString(cover_int)
        dest.writeByte((if (hasLyrics) 1 else 0).toByte())
        dest.writeString(peopleIds)
    }

    /**
     * When online it returns true without checking anything; offline mode or no connection
     * requires a local file.
     */
    suspend fun canPlayNow(): Boolean = withContext(Dispatchers.IO) {
        if (prefs.isOffline() || !networkUtils.isConnected) {
            findLocalFile() != null
        } else {
            true
        }
    }

    companion object {

        /**
         * Keyed by track id; nothing in this class removes entries.
         */
        private val linksCache = HashMap<Int, String>()

        @JvmField
        val CREATOR: Parcelable.Creator<Track> = object : Parcelable.Creator<Track> {
            override fun createFromParcel(parcel: Parcel): Track {
                return Track(parcel)
            }

            override fun newArray(size: Int): Array<Track?> {
                return arrayOfNulls(size)
            }
        }
    }

}
