package com.velvavik.workers

import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.velvavik.UptodownApp
import com.velvavik.models.AppInfo
import com.velvavik.models.Download
import com.velvavik.models.RespuestaJson
import com.velvavik.util.DBManager
import com.velvavik.util.WSHelper
import org.json.JSONObject

/**
 * Builds the downloads queue from the pending updates: one Download row per update (only the
 * given "packagename" when there is one, else every update not ignored nor excluded), completed
 * from the app's record on the server, then starts DownloadApkWorker on the first one unless a
 * download is already running, which takes the rest of the queue after it.
 */
class GenerateQueueWorker(private val context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val packagename = inputData.getString("packagename")
        val anyNetwork = inputData.getBoolean("descargarPor3G", false)
        val db = DBManager.getInstance(context)
        db.abrir()
        val updates = db.updates
        val queued = db.downloads
        val wanted = updates.filter { u ->
            val pkg = u.packagename ?: return@filter false
            if (u.ignoreVersion == 1) return@filter false
            if (packagename != null) return@filter pkg.equals(packagename, ignoreCase = true)
            val app = db.getApp(pkg)
            app == null || app.exclude != 1
        }
        db.cerrar()

        // An update already in the queue keeps its row; the first of them still unfinished starts if nothing runs.
        var firstId = -1
        val candidates = wanted.filter { u ->
            val inQueue = queued.firstOrNull { d -> u.packagename.equals(d.packagename, ignoreCase = true) && u.versionCode != null && u.versionCode.equals(d.versioncode, ignoreCase = true) }
            if (inQueue != null && inQueue.incomplete == 1 && firstId < 0) firstId = inQueue.id
            inQueue == null
        }
        val ws = WSHelper(context)
        for (update in candidates) {
            val appInfo = appInfoOf(ws, update.packagename) ?: continue
            val download = Download()
            download.completeFromAppInfo(appInfo, context)
            download.downloadAnyway = if (anyNetwork) 1 else 0
            val id = download.registerDownload(context)
            if (id >= 0 && firstId < 0) firstId = id
        }

        if (firstId >= 0 && !UptodownApp.isWorkRunningOrEnqueued(DownloadApkWorker.TAG)) {
            val data = Data.Builder().putInt(DownloadApkWorker.INPUT_DATA_DOWNLOAD_ID, firstId).build()
            val request = OneTimeWorkRequest.Builder(DownloadApkWorker::class.java)
                .addTag(DownloadApkWorker.TAG)
                .addTag(UptodownApp.DOWNLOAD_UPDATES_WORKER_TAG)
                .setInputData(data)
                .build()
            WorkManager.getInstance(context).enqueue(request)
        }
        return Result.success()
    }

    // The app's record by package name: its id first, then the record itself.
    private fun appInfoOf(ws: WSHelper, packagename: String): AppInfo? {
        return try {
            val idData = dataOf(ws.getIdProgram(packagename)) ?: return null
            val id = if (idData.isNull("id")) 0 else idData.getInt("id")
            if (id <= 0) return null
            dataOf(ws.getProgram(id))?.let { AppInfo.fromJSONObject(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun dataOf(response: RespuestaJson): JSONObject? {
        val json = response.json
        if (response.error || json == null) return null
        val reply = JSONObject(json)
        return if (reply.optInt("success", 0) == 1 && reply.has("data")) reply.getJSONObject("data") else null
    }

    companion object {
        /** Queues the building of the queue: the given package's update, or every update for null. */
        @JvmStatic
        fun enqueue(context: Context, packagename: String?) {
            // The tag added below must match the name checked here. Otherwise a second queue worker
            // could be enqueued while one is still pending.
            if (UptodownApp.isWorkRunningOrEnqueued("GenerateQueueWorker")) return
            val data = Data.Builder()
                .putInt("downloadAutostartedInBackground", 0)
                .putBoolean("descargarPor3G", false)
                .putString("packagename", packagename)
                .build()
            val genQueueWorker = OneTimeWorkRequest.Builder(GenerateQueueWorker::class.java)
                .addTag("GenerateQueueWorker")
                .setInputData(data)
                .build()
            WorkManager.getInstance(context).enqueue(genQueueWorker)
        }
    }
}
