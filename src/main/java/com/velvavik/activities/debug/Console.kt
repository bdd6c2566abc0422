/*
 * Each button is wired in onCreate to a listener that passes this activity to one of the
 * companion's static click functions, and every function reports through print. print posts a
 * MyRunnable to the UI thread, so the upload and tracking threads and the sdk callbacks can all
 * add lines, each followed by a scroll to the bottom. downloadedFiles rereads the download table
 * on every call and pairs each package name with its expected file, which feeds install, uninstall
 * and upload. The same debugReceiver is handed to both upload and tracking.
 */
package com.velvavik.activities.debug

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import com.velvavik.activities.BaseActivity
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.core.UptodownCore
import com.velvavik.models.App
import com.velvavik.models.DeviceInfo
import com.velvavik.receivers.DebugReceiver
import com.velvavik.sdk.UptodownSdk
import com.velvavik.sdk.listeners.InitListener
import com.velvavik.tv.ui.activity.TvMainActivity
import com.velvavik.util.Constantes
import com.velvavik.util.Crypto
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import com.velvavik.util.http.UploadFile
import java.io.File

/**
 * Debug console: a log that DebugReceiver feeds (code 137 appends a line, code 136 clears it) and
 * buttons that print the device, settings and database state, act on the downloaded files, open the
 * TV app, or try the sdk's init, the APK upload and the tracker against the server.
 */
class Console : BaseActivity() {
    /**
     * Nullable because the views are only found in onCreate; the runnables reach them through safe
     * calls.
     */
    private var consoleText: TextView? = null
    private var consoleScroll: ScrollView? = null
    /** Hands the sdk, upload and tracker messages to this screen while it is on top. */
    private val debugReceiver = DebugReceiver(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.console)
        consoleText = findViewById(R.id.tv_console)
        consoleScroll = findViewById(R.id.sv_console)
        // Setting any listener makes the log view clickable, so taps on it go to a handler that
        // does nothing.
        consoleText!!.setOnClickListener(ConsoleNoOpClickListener.instance)
        findViewById<Button>(R.id.bt_console_clear).setOnClickListener(ConsoleClearOutputClickListener(this))
        findViewById<Button>(R.id.bt_console_install_downloads).setOnClickListener(ConsoleInstallDownloadsClickListener(this))
        findViewById<Button>(R.id.bt_console_open_test).setOnClickListener(ConsoleOpenTestClickListener(this))
        findViewById<Button>(R.id.bt_console_uninstall_downloads).setOnClickListener(ConsoleUninstallDownloadsClickListener(this))
        findViewById<Button>(R.id.bt_console_device_data).setOnClickListener(ConsoleDeviceDataClickListener(this))
        findViewById<Button>(R.id.bt_console_tracking_status).setOnClickListener(ConsoleTrackingStatusClickListener(this))
        findViewById<Button>(R.id.bt_console_device_mode).setOnClickListener(ConsoleDeviceModeClickListener(this))
        findViewById<Button>(R.id.bt_console_launch_tv).setOnClickListener(ConsoleLaunchTvClickListener(this))
        findViewById<Button>(R.id.bt_console_not_implemented).setOnClickListener(ConsoleNotImplementedClickListener(this))
        findViewById<Button>(R.id.bt_console_init_sdk).setOnClickListener(ConsoleInitSdkClickListener(this))
        findViewById<Button>(R.id.bt_console_root).setOnClickListener(ConsoleRootClickListener(this))
        findViewById<Button>(R.id.bt_console_read_database).setOnClickListener(ConsoleReadDatabaseClickListener(this))
        findViewById<Button>(R.id.bt_console_upload_apk).setOnClickListener(ConsoleUploadApkClickListener(this))
        findViewById<Button>(R.id.bt_console_tracking).setOnClickListener(ConsoleTrackingClickListener(this))
        findViewById<Button>(R.id.bt_console_handle_not_implemented).setOnClickListener(ConsoleHandleNotImplementedClickListener(this))
    }

    /**
     * runOnUiThread lets background threads and callbacks call this; when already on the UI thread
     * the runnable runs at once.
     */
    private fun print(message: String) {
        runOnUiThread(MyRunnable(message))
    }

    /** The files of the stored downloads that are on disk. */
    private fun downloadedFiles(): List<Pair<String?, File>> {
        val dbManager = DBManager.getInstance(this)
        // abrir has to come before the query and cerrar after it; the returned list is used after
        // the handle is closed.
        dbManager.abrir()
        val downloads = dbManager.getDownloads()
        dbManager.cerrar()
        val dir = StaticResources.getPathDownloads(this)
        // Rows with no file name are dropped, and the package name may still be null. The path is
        // a plain string join, e.g. folder "/x/dl/" and name "a.apk" give /x/dl/a.apk.
        return downloads.filter { it.name != null }.map { Pair(it.packagename, File(dir + it.name)) }
    }

    inner class MyRunnable(private val message: String) : Runnable {
        override fun run() {
            // The newline goes before each message, so the log never ends with an empty line.
            consoleText?.append("\n$message")
            // The scroll is posted so it runs after the appended text is laid out; scrolling at
            // once could stop short of the new line.
            consoleScroll?.post { consoleScroll?.fullScroll(View.FOCUS_DOWN) }
        }
    }

    inner class RunnableClean : Runnable {
        override fun run() {
            consoleText?.text = ""
        }
    }

    companion object {
        /** What the sdk button initialises with: a test token, app and source of the purchase server. */
        private const val SDK_INIT_TOKEN = "console"
        private const val SDK_APP_ID = "7001"
        private const val SDK_SOURCE = "console"

        @JvmStatic
        fun clickNoOp(view: View) {
        }

        @JvmStatic
        fun clickClearOutput(console: Console, view: View) {
            // The runnable is called directly, not posted, so the log is cleared on the thread
            // that handled the click.
            console.RunnableClean().run()
        }

        @JvmStatic
        fun clickInstallDownloads(console: Console, view: View) {
            // A file that is missing on disk is reported and skipped; each existing file gets a
            // fresh UptodownCore and its own installation launch.
            for ((_, file) in console.downloadedFiles()) {
                if (file.exists()) {
                    console.print("Install: " + file.absolutePath)
                    UptodownCore(console).launchInstallation(file)
                } else {
                    console.print("Missing: " + file.absolutePath)
                }
            }
        }

        @JvmStatic
        fun clickOpenTest(console: Console, view: View) {
            console.startActivity(Intent(console, TestActivity::class.java))
        }

        @JvmStatic
        fun clickUninstallDownloads(console: Console, view: View) {
            for ((packagename, _) in console.downloadedFiles()) {
                // Only rows that have a package name installed on the device are uninstalled; the
                // file is not checked, so a row whose file is gone still qualifies.
                if (packagename != null && StaticResources.loadAppInstalled(console, packagename) != null) {
                    console.print("Uninstall: $packagename")
                    UptodownCore(console).launchUninstall(packagename)
                }
            }
        }

        @JvmStatic
        fun clickDeviceData(console: Console, view: View) {
            val deviceInfo = DeviceInfo()
            deviceInfo.loadFullInfo(console)
            console.print(deviceInfo.toString())
        }

        @JvmStatic
        fun clickTrackingStatus(console: Console, view: View) {
            console.print("Tracking allowed: " + SettingsPreferences.isTrackingAllowed(console))
        }

        @JvmStatic
        fun clickDeviceMode(console: Console, view: View) {
            val uiModeManager = console.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            // Only the TV mode type is told apart, so a car or watch mode also prints phone.
            val tv = uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            console.print("Device mode: " + (if (tv) "TV" else "phone") + ", NPG device: " + UptodownApp.isNpgDevice(console))
        }

        @JvmStatic
        fun clickRoot(console: Console, view: View) {
            // PATH entries are checked in order for a file named su, and the first existing one
            // wins. An unset PATH gives null and the not-found line. Example: with PATH
            // /sbin:/system/xbin and only /system/xbin/su present, that path is printed.
            val su = System.getenv("PATH")?.split(":")?.map { File(it, "su") }?.firstOrNull { it.exists() }
            console.print(if (su != null) "Root: su at " + su.absolutePath else "Root: no su found")
        }

        @JvmStatic
        fun clickReadDatabase(console: Console, view: View) {
            val dbManager = DBManager.getInstance(console)
            dbManager.abrir()
            val downloads = dbManager.getDownloads()
            val updates = dbManager.getUpdates()
            dbManager.cerrar()
            console.print("Downloads: " + downloads.size)
            // One line per download, e.g. id 12, file app.apk and progress 40 print as "12
            // com.example.app app.apk 40%".
            for (d in downloads) console.print(d.id.toString() + " " + d.packagename + " " + d.name + " " + d.progress + "%")
            console.print("Updates: " + updates.size)
            // One line per update, e.g. version 2.1 with code 210 prints "com.example.app 2.1
            // (210)".
            for (u in updates) console.print(u.packagename + " " + u.versionName + " (" + u.versionCode + ")")
        }

        @JvmStatic
        fun clickLaunchTv(console: Console, view: View) {
            console.print("Launch TV: " + TvMainActivity::class.java.simpleName)
            console.startActivity(Intent(console, TvMainActivity::class.java))
        }

        @JvmStatic
        fun clickNotImplemented(console: Console, view: View) {
            console.print("Not implemented: this button does nothing")
        }

        @JvmStatic
        fun clickHandleNotImplemented(console: Console, view: View) {
            console.print("Handle not implemented: this button does nothing")
        }

        @JvmStatic
        fun clickInitSdk(console: Console, view: View) {
            console.print("SDK init, app $SDK_APP_ID")
            UptodownSdk(console).init(SDK_INIT_TOKEN, SDK_APP_ID, SDK_SOURCE, object : InitListener {
                // Both callbacks report through print, so the log is updated on the UI thread
                // whichever thread the sdk calls from.
                override fun onInitialized(androidId: String) {
                    console.print("SDK initialized, device $androidId")
                }

                override fun onInitializedFailed(code: Int, msg: String) {
                    console.print("SDK init failed: $code $msg")
                }
            })
        }

        /** Uploads the first downloaded APK on disk; UploadFile reports its steps and the answer. */
        @JvmStatic
        fun clickUploadApk(console: Console, view: View) {
            // Finding, hashing and posting the file all run on this plain thread, and print
            // carries the lines back to the UI.
            Thread {
                // Takes the first download whose file exists and whose extension is apk in any
                // letter case; APP.APK matches, app.xapk does not.
                val apk = console.downloadedFiles().firstOrNull { it.second.exists() && it.second.extension.equals("apk", true) }
                if (apk == null) {
                    console.print("Upload: no downloaded APK")
                } else {
                    val path = apk.second.absolutePath
                    val app = App()
                    app.packagename = apk.first
                    // A checksum and a SHA-256 of the file are both computed before sending, and
                    // the matched download's package name goes along in the App.
                    val sent = UploadFile().sendApkPost(console, path, StaticResources.checkSum(path), Crypto.getSha256FromFile(path),
                        console.debugReceiver, Constantes.webDomainPuerto + "/eapi/upload", app)
                    // The final line depends only on the boolean sendApkPost returns; its step
                    // messages go through debugReceiver instead.
                    console.print("Upload " + (if (sent) "done" else "failed"))
                }
            }.start()
        }

        /** Sends the installed apps to the tracker; SendMultipart reports the request and the answer. */
        @JvmStatic
        fun clickTracking(console: Console, view: View) {
            Thread {
                try {
                    // Any exception from track is caught and printed here, so it does not escape
                    // and end the thread uncaught.
                    UptodownApp.track(console, console.debugReceiver)
                } catch (e: Exception) {
                    console.print("Tracking failed: $e")
                }
            }.start()
        }
    }
}
