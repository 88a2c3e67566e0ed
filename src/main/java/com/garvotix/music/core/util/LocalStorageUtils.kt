/*
 * Resolves where downloaded tracks and cover images live in app-specific external storage, across
 * every volume the platform reports. The constructor collects and creates the music and picture
 * directories once. The get* methods pick the first writable directory with enough free space to
 * name a new file, and the find* methods look for an existing file in any writable directory. The
 * remaining methods list or delete files by name prefix. Tracks are named track_<id>.mp3, covers
 * keep their given name, and temporary files carry a tmp_ prefix that deleteTempFiles and
 * getAllCoverFiles rely on.
 */
package com.garvotix.music.core.util

import android.content.Context
import android.os.Environment
import androidx.core.content.ContextCompat
import java.io.File

class LocalStorageUtils(val context: Context) {

    private val MUSIC_STORAGES: List<File>
    private val COVER_STORAGES: List<File>

    init {
        val list = ArrayList<File>()
        // Null entries, which stand for volumes that are currently unavailable, are skipped.
        // mkdirs runs now because File.canWrite returns false for a missing directory, which would
        // hide that directory from every later lookup.
        ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_MUSIC).forEach {
            if (it != null) {
                it.mkdirs()
                list.add(it)
            }
        }
        MUSIC_STORAGES = list

        val list1 = ArrayList<File>()
        ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_PICTURES).forEach {
            if (it != null) {
                it.mkdirs()
                list1.add(it)
            }
        }
        COVER_STORAGES = list1
    }

    /**
     * Returns only a path and does not create the file. It returns null when no directory is both
     * writable and above the free-space threshold.
     */
    fun getTrackFile(id: Int): File? {
        MUSIC_STORAGES.forEach {
            if (it.canWrite()) {
                if (isEnoughSpace(it)) {
                    val res = File(it, "track_$id.mp3")
                    return res
                }
            }
        }
        return null
    }

    fun getTempTrackFile(id: Int): File? {
        MUSIC_STORAGES.forEach {
            if (it.canWrite()) {
                if (isEnoughSpace(it)) {
                    val res = File(it, "tmp_$id")
                    return res
                }
            }
        }
        return null
    }

    fun getCoverFile(cover: String): File? {
        COVER_STORAGES.forEach {
            if (it.canWrite()) {
                if (isEnoughSpace(it)) {
                    val res = File(it, cover)
                    return res
                }
            }
        }
        return null
    }

    fun getTempCoverFile(cover: String): File? {
        COVER_STORAGES.forEach {
            if (it.canWrite()) {
                if (isEnoughSpace(it)) {
                    val res = File(it, "tmp_$cover")
                    return res
                }
            }
        }
        return null
    }

    /**
     * Skips the space check, so an existing track is still found on a full volume. It is not found
     * on a volume that has become non-writable.
     */
    fun findTrackFile(id: Int): File? {
        MUSIC_STORAGES.forEach {
            if (it.canWrite()) {
                val file = File(it, "track_$id.mp3")
                if (file.exists()) {
                    return file
                }
            }
        }
        return null
    }

    fun findCoverFile(cover: String): File? {
        COVER_STORAGES.forEach {
            if (it.canWrite()) {
                val file = File(it, cover)
                if (file.exists()) {
                    return file
                }
            }
        }
        return null
    }

    fun deleteTempFiles() {
        val allStorages = arrayListOf<File>().apply {
            addAll(MUSIC_STORAGES)
            addAll(COVER_STORAGES)
        }
        allStorages.forEach { dir ->
            if (dir.canWrite()) {
                val files = dir.listFiles()
                files?.forEach { file ->
                    if (file.name.startsWith("tmp_")) {
                        file.delete()
                    }
                }
            }
        }
    }

    fun getAllTrackFiles(): List<File> {
        val allTrackFiles = mutableListOf<File>()
        MUSIC_STORAGES.forEach { dir ->
            if (dir.canWrite()) {
                val files = dir.listFiles()
                if (files != null){
                    // Only files with the track_ prefix are counted, so tmp_ files are excluded.
                    val tmp = files.filter { it.name.startsWith("track_") }
                    allTrackFiles.addAll(tmp)
                }
            }
        }
        return allTrackFiles
    }

    fun getAllCoverFiles(): List<File> {
        val allCoverFiles = mutableListOf<File>()
        COVER_STORAGES.forEach { dir ->
            if (dir.canWrite()) {
                val files = dir.listFiles()
                if (files != null){
                    // Covers have no fixed prefix, so every file in the picture directories except
                    // tmp_ files is returned.
                    val tmp = files.filter { !it.name.startsWith("tmp_") }
                    allCoverFiles.addAll(tmp)
                }
            }
        }
        return allCoverFiles
    }

    // More than 10 MB of usable space is required
    private fun isEnoughSpace(dir: File): Boolean {
        // Integer division floors to whole MiB before the comparison, so at least 11 MiB is
        // needed. For example, 11,000,000 bytes gives 10 and fails, while 11,534,336 bytes gives
        // 11 and passes.
        return dir.usableSpace / 1048576 > 10
    }

}
