/*
 * Sends each message to Android's Log at a matching priority and appends it, timestamped, to a
 * text file in the app's external files directory. In the file, warning, info and error entries
 * prefix the tag with their level, and logException appends the printed stack trace to the
 * message.
 */
package com.garvotix.music.core.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

object Logger : KoinComponent {

    private val context: Context by inject()
    private const val fileName = "/ENAZA_logs.txt"
    private val file = File(context.getExternalFilesDir(null)?.path + fileName)

    /**
     * Creates the file on first use; logToFile skips writing when creation fails or the existing
     * file is not writable.
     */
    private fun createFileIfNotExists(): Boolean =
        if (!file.exists()) file.createNewFile()
        else file.canWrite()


    fun log(tag: String, message: String) {
        Log.d(tag, message)
        logToFile(tag, message)
    }

    fun logWarning(tag: String, message: String) {
        Log.w(tag, message)
        logToFile("Warning: $tag", message)
    }


    fun logInfo(tag: String, message: String) {
        Log.i(tag, message)
        logToFile("Info: $tag", message)
    }

    fun logError(tag: String, message: String) {
        Log.e(tag, message)
        logToFile("ERROR: $tag", message)
    }

    fun logException(tag: String, message: String, exception: Exception) {
        val errors = StringWriter()
        exception.printStackTrace(PrintWriter(errors))
        val error = "${message} $errors"
        Log.e(tag, error)
        logToFile("ERROR: $tag", error)
    }

    private fun logToFile(tag: String, message: String) {
        if (!createFileIfNotExists())
            return
        // hh is a 12-hour hour, so 14:05:09 is written as 02:05:09.
        val sdf = SimpleDateFormat("yyyy/MM/dd hh:mm:ss")
        val currentDate = sdf.format(Calendar.getInstance().time)
        // Each entry starts on a new line and is followed by a dashed separator line.
        file.appendText("\n$currentDate: $tag: $message")
        file.appendText("\n------------------------------------------")
    }
}
