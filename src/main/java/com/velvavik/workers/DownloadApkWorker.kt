/*
 * Downloads APK files one queued entry at a time inside a WorkManager Worker, then moves on to the
 * next entry in the same run. The constructor loads a Download row by id into the companion's
 * currentDownload. doWork calls fetchDownloadUrl, which asks WSHelper for a URL and SHA-256 and
 * then calls downloadApk. downloadApk follows redirects itself, resumes partial files with a Range
 * header, checks free space, streams the bytes, verifies the hash, and installs the file or posts
 * a notification. Every stage reports to StaticResources.downloadApkReceiver with an RC_ code.
 * fetchDownloadUrl ends by calling scheduleNextDownload, which may call fetchDownloadUrl again,
 * and the static cancelRequested flag is checked at several points between these steps.
 */
package com.velvavik.workers

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.firebase.analytics.FirebaseAnalytics
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.core.UptodownCore
import com.velvavik.core.activities.preferences.CoreSettings
import com.velvavik.models.Download
import com.velvavik.util.Crypto
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import com.velvavik.util.WSHelper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.net.HttpURLConnection
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor fills the companion's currentDownload before doWork runs. Because that field is
 * static, creating a worker replaces whichever entry is currently tracked.
 */
class DownloadApkWorker(private val context: Context, params: WorkerParameters) : Worker(context, params) {
    /**
     * Both fields are created lazily and reused, so showNotification, updateNotification and
     * cancelNotification all act on the same system service. The builder is passed back into
     * loadDataNotification each time, which keeps reusing it.
     */
    private var notificationManager: NotificationManager? = null
    private var notificationBuilder: NotificationCompat.Builder? = null

    init {
        // Clears any cancel request left over from an earlier entry, so that an old request cannot
        // stop this one.
        cancelRequested = false
        // A missing id gives -1, and a negative id skips the lookup. currentDownload then keeps
        // whatever value the companion already held.
        val downloadId = params.inputData.getInt(INPUT_DATA_DOWNLOAD_ID, -1)
        if (downloadId >= 0) {
            val dbManager = DBManager.getInstance(context)
            // Every database access in this worker is wrapped in an abrir/cerrar pair on the
            // shared DBManager instance.
            dbManager.abrir()
            currentDownload = dbManager.selectDownload(downloadId)
            dbManager.cerrar()
        }
    }

    private fun cancelNotification(notificationId: Int) {
        if (notificationManager == null) {
            notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        notificationManager?.cancel(notificationId)
    }

    private fun showNotification() {
        try {
            // Passes false here, whereas updateNotification passes true. Both store the returned
            // builder for the next call.
            notificationBuilder = com.velvavik.util.NotificationManager.loadDataNotification(notificationBuilder, false, context)
            if (notificationManager == null) {
                notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }
            // Id 258 is also used by updateNotification and cancelNotification(258), so all three
            // calls touch one notification. Exceptions are printed and swallowed, so a
            // notification problem never stops the download.
            notificationManager?.notify(258, notificationBuilder!!.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null when the download succeeds or is cancelled. Otherwise it returns a user-facing
     * error string, and the number in parentheses differs for each failure point. Receiver
     * callbacks and analytics events are sent before each return.
     */
    private fun downloadApk(apkUrl: String): String? {

        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        firebaseAnalytics.logEvent("download_start", null)

        showNotification()

        var url: URL
        var urlConnection: HttpURLConnection? = null
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            url = URL(apkUrl)
            urlConnection = url.openConnection() as HttpURLConnection
            // Turning off automatic redirects lets the loop below see each 3xx status and its
            // Location header. With redirects on, the connection would resolve them itself and the
            // loop would never run.
            urlConnection.instanceFollowRedirects = false
            var status = urlConnection.responseCode
            // Example: a first response of 302 enters the loop, while a 200 skips it and keeps the
            // original URL.
            var isStatusOK = status >= 200 && status < 300
            // Redirects are followed by hand so the final URL is known
            while (!isStatusOK) {
                // The cancel flag is checked once per redirect hop. A cancel here removes the
                // database row before any bytes are written.
                if (cancelRequested) {
                    val dbManager = DBManager.getInstance(context)
                    dbManager.abrir()
                    dbManager.deleteDownload(currentDownload)
                    dbManager.cerrar()
                    firebaseAnalytics.logEvent("download_canceled", null)
                    notifyCancelled(currentDownload)
                    return null
                }
                // A redirect without a Location header cannot be followed, so the download fails
                // with (33).
                val location = urlConnection!!.getHeaderField("Location")
                if (location == null) {
                    notifyFailed(currentDownload)
                    firebaseAnalytics.logEvent("download_fail_location_null", null)
                    return context.getString(R.string.descarga_error) + " (33)"
                }
                urlConnection.disconnect()
                url = URL(location)
                urlConnection = url.openConnection() as HttpURLConnection

                status = urlConnection.responseCode
                isStatusOK = status >= 200 && status < 300
                // A 3xx status keeps the loop going, and a 2xx status ends it. Anything below 200
                // or at 400 and above fails with (32). Example: a 404 logs responseCode "404" with
                // the fileId.
                if (status < 200 || status >= 400) {
                    notifyFailed(currentDownload)
                    val bundle = Bundle()
                    bundle.putString("responseCode", status.toString())
                    bundle.putString("fileId", currentDownload!!.fileId!!)
                    firebaseAnalytics.logEvent("download_fail_responsecode", bundle)
                    return context.getString(R.string.descarga_error) + " (32)"
                }
            }
            // Takes the text after the last dot of the final URL, so ".../app.apk" gives "apk". If
            // the URL has no dot, lastIndexOf returns -1 and the whole URL string is used.
            val apkFileName = urlConnection.url.toString().substring(urlConnection.url.toString().lastIndexOf(".") + 1)

            // A name is only built when none is stored. The second argument is chosen in this
            // order: fileId, then versioncode, then the current time in milliseconds.
            if (currentDownload!!.name == null) {
                if (currentDownload!!.packagename != null) {
                    if (currentDownload!!.fileId != null) {
                        currentDownload!!.setName(currentDownload!!.packagename!!, currentDownload!!.fileId!!, apkFileName)
                    } else if (currentDownload!!.versioncode != null) {
                        currentDownload!!.setName(currentDownload!!.packagename!!, currentDownload!!.versioncode!!, apkFileName)
                    } else {
                        currentDownload!!.setName(currentDownload!!.packagename!!, System.currentTimeMillis().toString(), apkFileName)
                    }
                }
            }
            // The name can still be null here only when packagename was null above.
            if (currentDownload!!.name == null) {
                notifyFailed(currentDownload)
                firebaseAnalytics.logEvent("download_fail_name_null", null)
                return context.getString(R.string.descarga_error) + " (34)"
            }

            val download_path = StaticResources.getPathDownloads(context)

            val apkStorage = File(download_path)
            if (!apkStorage.exists()) {
                if (!apkStorage.mkdirs()) {
                    notifyFailed(currentDownload)
                    firebaseAnalytics.logEvent("download_fail_cant_mkdir", null)
                    return currentDownload!!.name + " " + context.getString(R.string.descarga_error) + " (30)"
                }
            }
            val outputFile = File(apkStorage, currentDownload!!.name!!)
            // A file left from an earlier attempt counts as bytes already downloaded.
            var downloadedSize: Long = if (outputFile.exists()) outputFile.length() else 0
            // True only when the file exists and its length equals a known positive size. Example:
            // size 5000 and a 5000-byte file gives true, so the else branch below truncates the
            // file and downloads it again.
            val completoPreviamente = outputFile.exists() && currentDownload!!.size > 0 && currentDownload!!.size == outputFile.length()
            if (cancelRequested) {
                val dbManager = DBManager.getInstance(context)
                dbManager.abrir()
                dbManager.deleteDownload(currentDownload)
                dbManager.cerrar()
                firebaseAnalytics.logEvent("download_canceled", null)
                notifyCancelled(currentDownload)
                return null
            }
            // Example: a 3000-byte file with stored size 5000 sends "bytes=3000-" and opens the
            // file in append mode.
            if (outputFile.exists() && downloadedSize > 0 && !completoPreviamente) {
                // Resume the partial file from its current length
                urlConnection.disconnect()
                // A new connection is needed because the current one has already been connected by
                // the responseCode call, and HttpURLConnection does not accept request properties
                // after connecting.
                urlConnection = url.openConnection() as HttpURLConnection

                urlConnection.setRequestProperty("Range", "bytes=" + downloadedSize + "-")

                outputStream = FileOutputStream(outputFile, true)
            } else {
                outputStream = FileOutputStream(outputFile)
                downloadedSize = 0
            }
            // In the else branch the connection is already open, so connect does nothing and
            // responseCode returns the status read earlier.
            urlConnection.connect()
            status = urlConnection.responseCode
            // A non-2xx answer (for example 416 to a Range request) deletes the partial file, so
            // the next attempt finds no file and starts from byte 0.
            if (status < 200 || status >= 300) {
                outputStream.close()
                urlConnection.disconnect()
                updateNotification()
                StaticResources.deleteApk(context, currentDownload!!.name)
                firebaseAnalytics.logEvent("download_fail_not_200", null)
                notifyFailed(currentDownload)
                return currentDownload!!.name + " " + context.getString(R.string.descarga_error) + " (36)"
            }
            // A 200 to a Range request carries the whole body, so the file is written from the start.
            if (status == HttpURLConnection.HTTP_OK && downloadedSize > 0) {
                outputStream.close()
                outputStream = FileOutputStream(outputFile)
                downloadedSize = 0
            }
            inputStream = urlConnection.inputStream
            // contentLengthLong is only available from API 24, so older versions fall back to the
            // int value. Both return -1 when the length is unknown. For a 206 response the length
            // covers only the remaining bytes.
            val totalSize: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) urlConnection.contentLengthLong else urlConnection.contentLength.toLong()
            val freeStorage = apkStorage.usableSpace
            // Example: 3000 bytes already on disk plus a Content-Length of 2000 gives 5000. When
            // the length is unknown, the stored size is used instead.
            val adjustedTotalSize = if (totalSize == -1L) {
                currentDownload!!.size
            } else {
                downloadedSize + totalSize
            }
            // The check compares free space against the full total, not just the remaining bytes.
            // This failure path also deletes the database row, unlike the other error returns that
            // carry a number.
            if (freeStorage <= adjustedTotalSize) {
                inputStream.close()
                outputStream.close()
                urlConnection.disconnect()
                StaticResources.deleteApk(context, currentDownload!!.name)
                val dbManager = DBManager.getInstance(context)
                dbManager.abrir()
                dbManager.deleteDownload(currentDownload)
                dbManager.cerrar()
                firebaseAnalytics.logEvent("download_fail_no_enough_space", null)
                notifyFailed(currentDownload)
                return currentDownload!!.name + " " + context.getString(R.string.no_free_space)
            }
            // The corrected size is saved to the database by the updateDownload call below.
            if (currentDownload!!.size != adjustedTotalSize) {
                currentDownload!!.size = adjustedTotalSize
            }
            val bytesIn = ByteArray(8192)
            var read: Int
            var progress = 0

            // This handle stays open through the copy loop. It is closed on the cancel branch or
            // after the final update.
            val dBManager = DBManager.getInstance(context)
            dBManager.abrir()
            // The attempt is counted before any byte is copied. scheduleNextDownload skips entries
            // whose attempts have reached 4.
            currentDownload!!.attempts = currentDownload!!.attempts + 1
            dBManager.updateDownload(currentDownload)

            val bundle = Bundle()
            bundle.putParcelable("download", currentDownload)
            StaticResources.downloadApkReceiver.send(RC_DOWNLOAD_START, bundle)

            // Records the APK file name on any update row for the same package.
            if (currentDownload!!.packagename != null) {
                val update = dBManager.getUpdate(currentDownload!!.packagename)
                if (update != null) {
                    update.setNameApkFile(currentDownload!!.name)
                    update.packagename = currentDownload!!.packagename
                    dBManager.updateAppUpdate(update)
                }
            }

            // Throttle state for the progress reports in the loop below.
            var lastNotifyTime: Long = System.currentTimeMillis()
            var lastUpdatedSize: Long = 0

            while (true) {
                // The flag is checked both before and after each read, so a cancel stops the copy
                // within one 8192-byte block.
                if (cancelRequested) break
                read = inputStream.read(bytesIn, 0, bytesIn.size)
                if (read <= 0 || cancelRequested) break
                outputStream.write(bytesIn, 0, read)
                downloadedSize += read
                // Example: 2500 of 5000 bytes gives 50.
                val newProgress = (downloadedSize.toDouble() * 100 / adjustedTotalSize.toDouble()).toInt()

                // Report progress only on a 10% step or at most once per second
                if (!(newProgress > progress + 10 || (System.currentTimeMillis() > lastNotifyTime + 1000) && downloadedSize > lastUpdatedSize)) {
                    // Example: after reporting 20, the next report comes at 31 or more, or once a
                    // second has passed and new bytes have arrived.
                    continue
                } else {
                    lastNotifyTime = System.currentTimeMillis()
                    lastUpdatedSize = downloadedSize
                }

                progress = newProgress
                currentDownload!!.progress = progress
                currentDownload!!.setDownloadedSize(downloadedSize)

                dBManager.updateDownload(currentDownload)

                updateNotification()

                // If the file disappears from disk during the download, this is treated like a
                // cancel request.
                if (!StaticResources.existApk(context, currentDownload!!.name)) {
                    cancelRequested = true
                    break
                }
                val bundle2 = Bundle()
                bundle2.putParcelable("download", currentDownload)
                StaticResources.downloadApkReceiver.send(RC_DOWNLOAD_PROGRESS_UPDATE, bundle2)
            }
            inputStream.close()
            outputStream.close()
            urlConnection.disconnect()
            // On cancel the partially written file is not deleted. Only the database row and the
            // notification are removed.
            if (cancelRequested) {
                dBManager.deleteDownload(currentDownload)
                dBManager.cerrar()
                cancelNotification(258)
                firebaseAnalytics.logEvent("download_canceled", null)
                notifyCancelled(currentDownload)
                return null
            }
            currentDownload!!.progress = 100
            // incomplete = 0 is stored together with progress 100 in the updateDownload call just
            // below.
            currentDownload!!.incomplete = 0

            dBManager.updateDownload(currentDownload)
            dBManager.cerrar()

            val bundle3 = Bundle()
            bundle3.putParcelable("download", currentDownload)
            StaticResources.downloadApkReceiver.send(RC_DOWNLOAD_CHECK_FILEHASH_START, bundle3)

            // A hash is only computed when an expected hash exists. A null result from Crypto is
            // reported separately below.
            val fileHash: String? = if (currentDownload!!.filehash != null) {
                Crypto.getSha256FromFile(outputFile.absolutePath)
            } else {
                null
            }
            val bundle4 = Bundle()
            bundle4.putParcelable("download", currentDownload)
            StaticResources.downloadApkReceiver.send(RC_DOWNLOAD_CHECK_FILEHASH_FINISHED, bundle4)

            // A missing expected hash is reported with the same mismatch message as a wrong hash,
            // and the file is deleted.
            if (currentDownload!!.filehash == null) {
                StaticResources.deleteApk(context, currentDownload!!.name)

                notifyFailed(currentDownload)

                val bundleFail = Bundle()
                bundleFail.putString("fileId", currentDownload!!.fileId!!)
                firebaseAnalytics.logEvent("download_fail_filehash_null", bundleFail)

                return currentDownload!!.name + ": " + context.getString(R.string.md5_not_match)
            }

            if (fileHash == null) {
                StaticResources.deleteApk(context, currentDownload!!.name)
                notifyFailed(currentDownload)

                val bundleFail = Bundle()
                bundleFail.putString("fileId", currentDownload!!.fileId!!)
                bundleFail.putString("filehash", currentDownload!!.filehash!!)
                firebaseAnalytics.logEvent("download_fail_filehash_calculated", bundleFail)

                return currentDownload!!.name + ": " + context.getString(R.string.md5_not_match)
            }

            // The comparison ignores case, so upper-case and lower-case hex strings of the same
            // digest match.
            if (!currentDownload!!.filehash.equals(fileHash, ignoreCase = true)) {
                StaticResources.deleteApk(context, currentDownload!!.name)
                notifyFailed(currentDownload)

                val bundleFail = Bundle()
                bundleFail.putString("filehash", currentDownload!!.filehash)
                bundleFail.putString("fileId", currentDownload!!.fileId!!)
                bundleFail.putString("filehashCalculated", fileHash)
                firebaseAnalytics.logEvent("download_fail_filehash_not_match", bundleFail)

                return currentDownload!!.name + ": " + context.getString(R.string.md5_not_match)
            }

            updateNotification()
            firebaseAnalytics.logEvent("download_complete", null)

            val coreSettings = CoreSettings(context)
            // When isInstallAsRootSystem is set, installation is started directly. Otherwise the
            // user only gets a "downloaded" notification.
            if (coreSettings.isInstallAsRootSystem) {
                UptodownCore(context).launchInstallation(outputFile)
            } else {
                com.velvavik.util.NotificationManager.createNotificationAppDownloaded(context, currentDownload!!)
            }

            val bundle5 = Bundle()
            bundle5.putParcelable("download", currentDownload)
            StaticResources.downloadApkReceiver.send(RC_DOWNLOAD_FINISHED, bundle5)
            return null
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                inputStream?.close()
            } catch (e1: IOException) {
                e1.printStackTrace()
            }
            try {
                outputStream?.close()
            } catch (e1: IOException) {
                e1.printStackTrace()
            }
            urlConnection?.disconnect()
        }
        // Only the catch block reaches this tail, because every path through the try block
        // returns.
        updateNotification()
        firebaseAnalytics.logEvent("download_fail", null)
        notifyFailed(currentDownload)
        val dbManager = DBManager.getInstance(context)
        dbManager.abrir()
        // An exception after the copy started adds a second attempt on top of the one counted
        // before the loop.
        currentDownload!!.attempts = currentDownload!!.attempts + 1
        dbManager.updateDownload(currentDownload)
        dbManager.cerrar()

        return currentDownload!!.name + " " + context.getString(R.string.descarga_error) + " (35)"
    }


    /**
     * Asks the server for this entry's URL and SHA-256 and, when the answer is usable, calls
     * downloadApk. It always ends with scheduleNextDownload, even when currentDownload is null or
     * the request failed.
     */
    private fun fetchDownloadUrl() {
        if (currentDownload != null) {
            val bundle = Bundle()
            bundle.putParcelable("download", currentDownload)
            StaticResources.downloadApkReceiver.send(RC_DOWNLOAD_GET_INFO_START, bundle)

            val wsHelper = WSHelper(context)

            var success = 0
            var downloadLink: String? = null

            val pathDownloads = StaticResources.getPathDownloads(context)
            val apkFile = if (currentDownload!!.name != null) File(File(pathDownloads), currentDownload!!.name!!) else null

            // The existing file length is only used to choose between the resume and the normal
            // lookup call.
            val downloadedSize: Long = apkFile?.takeIf { it.exists() }?.length()?: 0

            val respuestaJson = if(downloadedSize > 0) {
                wsHelper.getUrlByFileIdResume(currentDownload!!.fileId!!)
            } else {
                wsHelper.getUrlByFileId(currentDownload!!.fileId!!)
            }

            // A null JSON body leaves success at 0 and is handled as a failure below.
            if (respuestaJson.json != null) {
                try {
                    val jsonObject = JSONObject(respuestaJson.json!!)
                    if (jsonObject.has("success")) {
                        success = jsonObject.getInt("success")
                    }
                    if (jsonObject.has("data")) {
                        val data = jsonObject.getJSONObject("data")
                        // isNull is true both for a missing key and for a JSON null, so either
                        // case leaves the stored value unchanged.
                        if (!data.isNull("sha256")) {
                            val sha256 = data.getString("sha256")
                            currentDownload!!.filehash = sha256
                        }
                        if (!data.isNull("downloadURL")) {
                            downloadLink = data.getString("downloadURL")
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // A parse error cancels any success value read before it.
                    success = 0
                }
            }
            // When success is not 1, only an analytics event is logged. No RC_ failure callback is
            // sent on this path.
            if (success != 1) {
                val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
                val bundle2 = Bundle()
                bundle2.putString("fileId", currentDownload!!.fileId!!)
                firebaseAnalytics.logEvent("getUrlByFileId_success_0", bundle2)
            } else {
                if (!cancelRequested) {
                    var errorMessage: String? = null

                    if (downloadLink != null) {
                        // A download is only started when a hash is available to check it against.
                        if (currentDownload!!.filehash == null) {
                            StaticResources.deleteApk(context, currentDownload!!.name)
                            notifyFailed(currentDownload)
                            val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
                            val bundle2 = Bundle()
                            bundle2.putString("fileId", currentDownload!!.fileId!!)
                            firebaseAnalytics.logEvent("getUrlByFileId_filehash_null", bundle2)
                            errorMessage = currentDownload!!.name + ": " + context.getString(R.string.md5_not_match)
                        } else {
                            errorMessage = downloadApk(downloadLink)
                        }
                    } else {
                        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
                        val bundle2 = Bundle()
                        bundle2.putString("fileId", currentDownload!!.fileId!!)
                        firebaseAnalytics.logEvent("getUrlByFileId_url_null", bundle2)
                        notifyFailed(currentDownload)
                    }

                    // errorMessage stays null after a successful download, a cancel, or a missing
                    // URL, so no error message is sent in those cases.
                    if (errorMessage != null) {
                        val bundleError = Bundle()
                        bundleError.putString("msg", errorMessage)
                        StaticResources.downloadApkReceiver.send(RC_DOWNLOAD_MSG_ERROR, bundleError)
                    }
                } else {
                    // The cancel request arrived between the server lookup and the start of the
                    // download.
                    val dBManager = DBManager.getInstance(context)
                    dBManager.abrir()
                    dBManager.deleteDownload(currentDownload)
                    dBManager.cerrar()
                    FirebaseAnalytics.getInstance(context).logEvent("download_canceled", null)
                    notifyCancelled(currentDownload)
                }
            }
        }

        // Moves on to the next queue entry within the same doWork call.
        scheduleNextDownload()
    }


    /**
     * Reads all stored downloads and starts the first eligible one through fetchDownloadUrl. If
     * none is eligible and automatic updates are on, it enqueues GenerateQueueWorker instead.
     */
    private fun scheduleNextDownload() {
        val download_path = StaticResources.getPathDownloads(context)
        val dBManager = DBManager.getInstance(context)
        dBManager.abrir()
        val downloads = dBManager.downloads
        dBManager.cerrar()

        // Wi-Fi state is only queried when there is at least one entry to check.
        val isWifiConnected = if (downloads.size > 0) {
            StaticResources.isWifiConnected(context)
        } else {
            false
        }

        var nextDownload: Download? = null
        for (download in downloads) {
            // Entries missing packagename, md5signature or versioncode are never chosen.
            if (download.packagename == null || download.md5signature == null || download.versioncode == null) {
                continue
            }
            // Skips the entry that was just processed, matched by package name and version code
            // regardless of case.
            if (download.packagename.equals(currentDownload!!.packagename, ignoreCase = true) && download.versioncode.equals(currentDownload!!.versioncode, ignoreCase = true)) {
                continue
            }
            // An entry whose file already exists and whose progress is 100 is skipped.
            val isDownloadedWithSameModification = download.name != null &&
                    File(download_path + download.name).exists() &&
                    download.progress == 100

            // Example: attempts 3, no Wi-Fi and downloadAnyway 1 is chosen. attempts 4 is skipped
            // whatever the network state.
            if (download.attempts < 4 &&
                (isWifiConnected || download.downloadAnyway == 1) &&
                !isDownloadedWithSameModification
            ) {
                nextDownload = download
                break
            }
        }

        // Cleared first, so isDownloading reports false unless a next entry is found.
        currentDownload = null
        if (nextDownload != null) {
            // Resets the cancel flag for the new entry. An entry without a fileId stays in
            // currentDownload, but no download is started and the chain stops.
            cancelRequested = false
            currentDownload = nextDownload
            if (currentDownload!!.fileId != null) {
                fetchDownloadUrl()
            }
        } else if (SettingsPreferences.getDownloadUpdatesAutomatically(context)) {
            // A new generation run is only enqueued when neither the generation worker nor the
            // update download worker is already running or queued.
            if (!UptodownApp.isWorkRunningOrEnqueued("GenerateQueueWorker") && !UptodownApp.isDownloadUpdatesWorkerRunning()
            ) {
                UptodownApp.setDownloadAll(true)
                // Passes 1 under "downloadAutostartedInBackground" to the new GenerateQueueWorker.
                val data = Data.Builder().putInt("downloadAutostartedInBackground", 1).build()
                val generateQueueWorker = OneTimeWorkRequest.Builder(GenerateQueueWorker::class.java)
                    .addTag("GenerateQueueWorker")
                    .setInputData(data)
                    .build()
                WorkManager.getInstance(context).enqueue(
                    generateQueueWorker
                )
            }
        }
    }


    /**
     * When the argument is null, RC_DOWNLOAD_CANCELLED is sent with an empty bundle.
     */
    private fun notifyCancelled(downloadAux: Download?) {
        val bundle = Bundle()
        if (downloadAux != null) {
            bundle.putParcelable("download", downloadAux)
        }
        StaticResources.downloadApkReceiver.send(RC_DOWNLOAD_CANCELLED, bundle)
    }

    /**
     * Same as notifyCancelled, but sends RC_DOWNLOAD_FAILED.
     */
    private fun notifyFailed(downloadAux: Download?) {
        val bundle = Bundle()
        if (downloadAux != null) {
            bundle.putParcelable("download", downloadAux)
        }
        StaticResources.downloadApkReceiver.send(RC_DOWNLOAD_FAILED, bundle)
    }

    /**
     * Rebuilds the shared notification with loadDataNotification, passing true. It removes
     * notification 258 when isNotificationEmpty reports true.
     */
    private fun updateNotification() {
        try {
            notificationBuilder = com.velvavik.util.NotificationManager.loadDataNotification(notificationBuilder, true, context)
            var hasNotificationService = true
            if (notificationManager == null) {
                notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }
            if (notificationManager == null) {
                hasNotificationService = false
            }
            if (hasNotificationService) {
                if(!com.velvavik.util.NotificationManager.isNotificationEmpty()) {
                    notificationManager!!.notify(
                        258,
                        notificationBuilder!!.build()
                    )
                } else {
                    notificationManager?.cancel(258)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Always returns Result.success, so WorkManager does not retry. Failures are reported only
     * through the receiver and analytics.
     */
    override fun doWork(): Result {
        if (currentDownload == null) {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
            firebaseAnalytics.logEvent("downloadworker_download_null", null)
            // Called with null, which sends RC_DOWNLOAD_FAILED with an empty bundle.
            notifyFailed(currentDownload)
        } else {
            if (currentDownload!!.fileId == null) {
                val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
                firebaseAnalytics.logEvent("downloadworker_fileid_null", null)
                notifyFailed(currentDownload)
            } else {
                fetchDownloadUrl()
            }
        }
        return Result.success()
    }

    /**
     * Holds state that is shared by every instance and can be read without one.
     */
    companion object {
        @JvmField
        val TAG = "downloadApkWorker"

        const val RC_DOWNLOAD_FINISHED = 202
        const val RC_DOWNLOAD_FAILED = 203
        const val RC_DOWNLOAD_MSG_ERROR = 204
        const val RC_DOWNLOAD_CHECK_FILEHASH_START = 205
        const val RC_DOWNLOAD_CHECK_FILEHASH_FINISHED = 206
        const val RC_DOWNLOAD_CANCELLED = 207
        const val RC_DOWNLOAD_GET_INFO_START = 199
        const val RC_DOWNLOAD_START = 200
        const val RC_DOWNLOAD_PROGRESS_UPDATE = 201
        const val INPUT_DATA_DOWNLOAD_ID = "downloadId"

        /**
         * Set by the constructor and by scheduleNextDownload, and cleared when the queue scan
         * finds nothing to start.
         */
        private var currentDownload: Download? = null
        @JvmStatic
        fun isDownloading(idPrograma: Int): Boolean {
            // Matches on idPrograma, so it is true for any entry with that id while it is being
            // processed.
            return currentDownload != null && currentDownload!!.idPrograma == idPrograma
        }

        fun isDownloading(d: Download): Boolean {
            // Matches on fileId regardless of case. A tracked entry with a null fileId never
            // matches.
            return currentDownload != null && currentDownload!!.fileId != null && currentDownload!!.fileId.equals(d.fileId, ignoreCase = true)
        }

        /**
         * Polled by the worker between redirect hops, before writing, on each read and before
         * download start.
         */
        private var cancelRequested = false
        @JvmStatic
        fun cancelIfDownloading(idPrograma: Int) {
            // The flag is assigned, not set, so calling this with an id that does not match clears
            // a cancel request that was still pending.
            cancelRequested = isDownloading(idPrograma)
        }
    }
}
