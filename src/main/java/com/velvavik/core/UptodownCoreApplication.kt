/*
 * Tracks which activity is resumed and runs a device-to-device file transfer over network service
 * discovery (NSD). onCreate registers lifecycle callbacks, builds a service name from the device
 * model and Android ID, creates one shared listener, then creates the connection manager and
 * helper and registers the service on the server socket's port. The listener handles protocol
 * events in three ways: failures call resetNsd, progress and status events go to the resumed
 * activity only when it is an NsdActivity, and handshake steps start the next read or send thread.
 * All shared state lives in the companion object, and initNsdListener must run before
 * initNsdResources.
 */
package com.velvavik.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log

import androidx.documentfile.provider.DocumentFile
import androidx.multidex.MultiDexApplication

import com.velvavik.core.activities.NsdActivity
import com.velvavik.core.models.FileTransferInfo
import com.velvavik.core.nsd.NsdConnectionManager
import com.velvavik.core.nsd.NsdHelper
import com.velvavik.core.nsd.NsdListener
import com.velvavik.core.utils.Helper
import com.velvavik.core.utils.IOUtils
import com.velvavik.core.utils.StaticResources

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class UptodownCoreApplication: MultiDexApplication() {
    /**
     * Counts started and stopped activities in StaticResources, and keeps activeActivity set only
     * between resume and pause. Any listener event that arrives while no activity is resumed finds
     * null, so its UI update is dropped rather than queued.
     */
    private fun setupActivityListener() {
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {
                StaticResources.startedActivityCount++
            }
            override fun onActivityResumed(activity: Activity) {
                activeActivity = activity
            }
            override fun onActivityPaused(activity: Activity) {
                activeActivity = null
            }
            override fun onActivityStopped(activity: Activity) {
                StaticResources.stoppedActivityCount++
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {

            }
        })
    }

    override fun onCreate() {
        super.onCreate()
        setupActivityListener()
        appContext = applicationContext
        // Must follow the appContext assignment above, because it reads the content resolver from
        // it. For example, model "Pixel 7" and ID "abc" give "utd_Pixel 7_abc".
        mServiceName = "utd_" + Build.MODEL + "_" + Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID)

        // The listener is created first because initNsdResources does nothing while nsdListener is
        // null.
        initNsdListener()
        initNsdResources(appContext)
    }

    companion object {
        /**
         * Both lateinit values are set in onCreate, so reading them earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var appContext: Context
        lateinit var mServiceName: String

        /* NSD */
        @JvmField var nsdConnectionManager: NsdConnectionManager? = null
        @JvmField var mNsdHelper: NsdHelper? = null
        /**
         * Within this class it is only written back to false, in releaseNsdResources.
         */
        @JvmField var nsdServiceConnected = false
        @JvmField var nsdListener: NsdListener? = null
        var activeActivity: Activity? = null

        @JvmOverloads
        fun cleanTmpDir(excludePath: String? = null) {
            val pathTmp = Helper().getPathTmp(appContext)
            val dirTmp = File(pathTmp)
            // Delete all files in the tmp directory except the input excluded path
            if (dirTmp.exists()) {
                val files = dirTmp.listFiles()
                if (files != null) {
                    for (file in files) {
                        if (!file.absolutePath.equals(excludePath, ignoreCase = true)) {
                            IOUtils.deleteRecursively(file)
                        }
                    }
                }
            }
        }

        /*
            Nsd methods
        */
        fun initNsdListener() {
            // Holds the one listener instance that both NsdConnectionManager and NsdHelper
            // receive, so every callback from either of them lands here.
            nsdListener = object: NsdListener {
                override fun onRegistrationFailed() {
                    // Registration, read, send, connection and discovery-lost failures all take
                    // the same recovery path: tear everything down and rebuild it with resetNsd.
                    resetNsd(UptodownCoreApplication.appContext)
                }

                override fun onReadResponseFailed() {
                    resetNsd(UptodownCoreApplication.appContext)
                }

                override fun onSendingFileTransferInfoFailed(errorMessage: String?) {
                    resetNsd(UptodownCoreApplication.appContext)
                }

                override fun onFileSentConfirmed() {
                    // Empty
                }

                override fun onResolveFailed() {
                    // Empty
                }

                override fun onServiceResolved() {
                    // Resolving the peer service is the point where the client side opens its
                    // connection.
                    nsdConnectionManager?.connect()
                }

                override fun onConnectionToServerFailed() {
                    resetNsd(UptodownCoreApplication.appContext)
                }

                override fun onServiceFound() {
                    // Empty
                }

                override fun onDiscoveryStarted() {
                    // Empty
                }

                // Progress reaches the dialog only when the resumed activity is an NsdActivity.
                // Otherwise the value is discarded.
                override fun onReceivingProgressUpdate(progress: Int) {
                    val currentActivity = activeActivity
                    if(currentActivity is NsdActivity) {
                        currentActivity.updateDialogTransfering(progress)
                    }
                }

                override fun onOkReceived() {
                    Log.d("Nsd_app","onOkReceived")
                    // The overload without info starts the send thread with no file argument. The
                    // overload below passes info.file and ignores a null info.
                    nsdConnectionManager?.nsdConnectionClient?.startSendFileThread()
                }

                override fun onOkReceived(info: FileTransferInfo?) {
                    if(info != null) {
                        Log.d("Nsd_app","onOkReceived ${info.name}")
                        nsdConnectionManager?.nsdConnectionClient?.startSendFileThread(info.file)
                    }
                }

                override fun onDiscoveryServiceLost() {
                    resetNsd(UptodownCoreApplication.appContext)
                }

                override fun onSendingFileStart(file: File) {
                    val currentActivity = activeActivity
                    if(currentActivity is NsdActivity) {
                        currentActivity.updateDialogStartSendingFile(file.name)
                    }
                }

                override fun onServiceConnected(serviceName: String) {
                    val currentActivity = activeActivity
                    if(currentActivity is NsdActivity) {
                        currentActivity.onServiceConnected(serviceName)
                    }
                }

                override fun onSendingProgressUpdate(progress: Int) {
                    val currentActivity = activeActivity
                    if(currentActivity is NsdActivity) {
                        currentActivity.updateDialogTransfering(progress)
                    }
                }

                override fun onFileTransferInfoReceived(fti: FileTransferInfo) {
                    val currentActivity = activeActivity
                    if(currentActivity is NsdActivity) {
                        currentActivity.createAlertDialogReceiveFile(fti)
                    }
                }

                override fun onSendingProgressIndeterminate(value: Boolean) {
                    val currentActivity = activeActivity
                    if (currentActivity is NsdActivity) {
                        currentActivity.updateDialogIndeterminate(value)
                    }
                }

                override fun onServiceRegistered() {
                    // Empty
                }

                override fun onFileReceivedSent() {
                    // After the receipt confirmation goes out, the server returns to reading the
                    // next text message.
                    nsdConnectionManager!!.nsdConnectionServer.startReadTextThread()
                }

                override fun onReceivingFileError(errorMessage: String?) {
                    val currentActivity = activeActivity
                    if (currentActivity is NsdActivity) {
                        currentActivity.updateDialogTransferingFinished(errorMessage)
                    }
                    // The dialog gets the error message before the reset replaces the manager and
                    // helper.
                    resetNsd(UptodownCoreApplication.appContext)
                }

                override fun onKOSent() {
                    nsdConnectionManager?.nsdConnectionServer?.startReadTextThread()
                }

                override fun onKOReceived() {
                    // Empty
                }

                override fun onFileTransferInfoSent(fti: FileTransferInfo) {
                    // Passes the info that was just sent into the next read thread.
                    nsdConnectionManager!!.nsdConnectionServer.startReadTextThread(fti)
                }

                override fun onClientConnected() {
                    Log.d("Nsd_app", "onClientConnected")
                    nsdConnectionManager?.nsdConnectionServer?.startReadTextThread()

                    // If the socket for files is not yet connected, discovery is started. Once the
                    // peer resolves, onServiceResolved calls connect() to open the client side.
                    if(nsdConnectionManager!!.isSocketForFilesConnected()) {
                        Log.d("Nsd_app", "onClientConnected socketForFiles is connected")
                    } else {
                        mNsdHelper?.discoverServices()
                    }
                }

                override fun onFileSent(file: File) {
                    val currentActivity = activeActivity
                    if(currentActivity is NsdActivity) {
                        currentActivity.fileSent(file)
                    }
                    nsdConnectionManager!!.nsdConnectionServer.startReadTextThread()
                }

                override fun onFileReceived(filename: String, pkg: String?) {
                    val currentActivity = activeActivity
                    if(currentActivity is NsdActivity) {
                        currentActivity.fileReceived(filename, pkg)
                    }
                    // Tells the peer, through the client connection, that the file has been
                    // received.
                    nsdConnectionManager?.nsdConnectionClient?.startSendFileReceived()
                }

                override fun onOkSent() {
                    // Once OK has been sent, the server moves from reading text to receiving the
                    // file and saving it.
                    nsdConnectionManager?.nsdConnectionServer?.startReceiveFileAndSaveThread()
                }
            }
        }

        /**
         * Creates a new NsdConnectionManager on every call but keeps an existing NsdHelper. The
         * service is registered only when the server's localPort is 0 or more. A port of -1 is
         * only logged, so nothing is advertised until the next reset.
         */
        fun initNsdResources(context: Context) {
            if (nsdListener != null) {
                // Create the NsdConnectionManager
                nsdConnectionManager = NsdConnectionManager(nsdListener!!, context)

                // Create the NsdHelper
                if (mNsdHelper == null) {
                    mNsdHelper = NsdHelper(context, nsdListener!!)
                }

                val localPort = nsdConnectionManager?.nsdConnectionServer?.localPort!!
                if (localPort > -1) {
                    // Register the nsd service
                    if (mNsdHelper != null) {
                        mNsdHelper!!.registerService(nsdConnectionManager!!.nsdConnectionServer.localPort)
                    }
                } else {
                    Log.d("Nsd_app", "initNsdResources: ServerSocket isn't bound.")
                }
            }
        }

        /**
         * Stops discovery, unregisters the service, tears down the sockets and then drops the
         * references. A second call finds nulls and only logs, because every step uses a safe
         * call.
         */
        fun releaseNsdResources() {
            Log.d("Nsd_app","releaseNsdResources called")

            // Remove local service instance
            mNsdHelper?.stopDiscovery()
            mNsdHelper?.unregisterService()

            // Destroy other connections
            nsdConnectionManager?.tearDown()

            // Destroy instances
            mNsdHelper = null
            nsdConnectionManager = null
            nsdServiceConnected = false
        }

        /**
         * Release must come before init so the old registration is gone before a new one is made.
         * Init recreates mNsdHelper, which release set to null, provided nsdListener exists.
         */
        fun resetNsd(context: Context) {
            Log.d("Nsd_app","resetNsd")
            releaseNsdResources()
            initNsdResources(context)

            // If current activity is NsdActivity, start searching for the service
            val currentActivity = activeActivity
            // Discovery restarts only while an NsdActivity is resumed. Otherwise the device only
            // advertises its service.
            if(currentActivity is NsdActivity) {
                mNsdHelper!!.discoverServices()
            }
        }

        /**
         * Runs on the IO dispatcher and switches to Main for each listener call and for sendFile.
         * The document is copied into the tmp directory so that sendFile can work with a plain
         * File.
         */
        private suspend fun copyDocumentFile(file: DocumentFile) {
            var fileTransfer : File? = null
            withContext(Dispatchers.IO) {
                // Show dialog "Preparing file"
                withContext(Dispatchers.Main) {
                    nsdListener?.onSendingProgressIndeterminate(true)
                }

                // Copy file from ContentProvider to internal storage
                val inputStream = try {
                    // Any exception from opening the stream, like a null result, skips the copy.
                    // The file is then not sent.
                    appContext.contentResolver?.openInputStream(file.uri)
                } catch (e: Exception) {
                    null
                }
                if (inputStream != null) {
                    val buf = ByteArray(1024 * 8)
                    var len: Int

                    val pathTmp = Helper().getPathTmp(appContext)
                    val dirTmp = File(pathTmp)
                    if (!dirTmp.exists()) {
                        dirTmp.mkdirs()
                    }

                    // Keeps only the last path segment of the document name, so "a/b.apk" becomes
                    // "<tmp>/b.apk". A null name becomes "null" through toString().
                    fileTransfer = File("$pathTmp/${File(file.name.toString()).name}")
                    try {
                        FileOutputStream(fileTransfer!!).use { outputStream ->
                            while ((inputStream.read(buf, 0, buf.size)).also { len = it } > 0) {
                                outputStream.write(buf, 0, len)
                            }
                        }
                    } catch (e: Exception) {
                        // Any write failure sets the target to null, so the send step below does
                        // nothing.
                        fileTransfer = null
                    } finally {
                        // The input stream is closed here on both success and failure, while use
                        // closes the output stream.
                        inputStream.close()
                    }
                }
                // Send file through Nsd
                withContext(Dispatchers.Main) {
                    fileTransfer?.let { sendFile(it) }
                }
            }
        }

        @JvmStatic
        fun sendFile(file: File) {
            // Send the file info
            val fti = FileTransferInfo().apply {
                fromFile(file)
            }
            nsdConnectionManager!!.startSendingFileTransferInfoThread(fti)
        }

        /** Copies the document to the tmp directory in the background and sends it through Nsd. */
        @JvmStatic
        fun sendDocumentFile(docfile: DocumentFile) {
            // Launches a new scope on each call, not tied to any activity, so the copy keeps
            // running after the caller's screen goes away.
            CoroutineScope(Dispatchers.IO).launch {
                copyDocumentFile(docfile)
            }
        }
    }
}
