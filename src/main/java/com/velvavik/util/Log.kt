/*
 * Appends each message as one line, prefixed with the local time, to log.txt in a folder under
 * external storage named after the app, creating the folder first; an exception on the way is
 * printed and not passed to the caller.
 */
package com.velvavik.util

import android.content.Context
import android.os.Environment
import com.velvavik.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The debug log file: <external storage>/<app name>/log/log.txt, one timestamped line a message. */
object Log {
    @JvmStatic
    fun appendLog(context: Context, msg: String?) {
        try {
            val dir = File(Environment.getExternalStorageDirectory().absolutePath + "/" +
                    context.getString(R.string.app_name) + Constantes.SUBDIR_LOG)
            dir.mkdirs()
            // Locale.US keeps the digits and separators the same whatever the device locale is.
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            // appendText creates log.txt when it is missing; a null msg is written as the text
            // "null".
            File(dir, "log.txt").appendText("$time $msg\n")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
