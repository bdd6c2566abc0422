package com.velvavik.activities

import android.content.Context
import android.content.DialogInterface
import com.velvavik.models.Positive
import com.velvavik.util.Crypto
import com.velvavik.util.WSHelper
import org.json.JSONObject
import java.io.File

/**
 * Handlers the My apps and Updates screens share.
 */
object MyAppsUpdatesCommons {
    @JvmStatic
    fun onDialogDismissClick(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.dismiss()
    }

    /** The SHA-256 of an installed app's APK, or null where it is no file. */
    @JvmStatic
    fun installedSha256(context: Context, packagename: String): String? {
        val dir = context.packageManager.getApplicationInfo(packagename, 0).sourceDir
        return if (dir != null && File(dir).isFile) Crypto.getSha256FromFile(dir) else null
    }

    /**
     * The protect check, off the main thread: the given SHA-256s go to the server, which answers
     * the files it flags; those among the given ones, or null when the server answers an error.
     */
    @JvmStatic
    fun flaggedPositives(context: Context, sha256s: List<String>): List<Positive>? {
        val response = WSHelper(context).getPositivesList(null, sha256s.joinToString(","))
        if (response.error || response.json == null) return null
        val data = JSONObject(response.json!!).optJSONArray("data")
        return (0 until (data?.length() ?: 0)).map { Positive().apply { fromJSONObject(data!!.getJSONObject(it)) } }
            .filter { positive -> sha256s.any { positive.sha256.equals(it, ignoreCase = true) } }
    }
}
