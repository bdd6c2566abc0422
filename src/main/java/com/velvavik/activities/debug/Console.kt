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
import com.velvavik.models.DeviceInfo
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import java.io.File

/**
 * Debug console: a log that DebugReceiver feeds (code 137 appends a line, code 136 clears it) and
 * buttons that print the device, settings and database state or act on the downloaded files.
 */
class Console : BaseActivity() {
    private var consoleText: TextView? = null
    private var consoleScroll: ScrollView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.console)
        consoleText = findViewById(R.id.tv_console)
        consoleScroll = findViewById(R.id.sv_console)
        consoleText!!.setOnClickListener(ConsoleClickListener1.instance)
        findViewById<Button>(R.id.bt_console_clear).setOnClickListener(ConsoleClickListener2(this))
        findViewById<Button>(R.id.bt_console_install_downloads).setOnClickListener(ConsoleClickListener3(this))
        findViewById<Button>(R.id.bt_console_open_test).setOnClickListener(ConsoleClickListener4(this))
        findViewById<Button>(R.id.bt_console_uninstall_downloads).setOnClickListener(ConsoleClickListener5(this))
        findViewById<Button>(R.id.bt_console_device_data).setOnClickListener(ConsoleClickListener6(this))
        findViewById<Button>(R.id.bt_console_tracking_status).setOnClickListener(ConsoleClickListener7(this))
        findViewById<Button>(R.id.bt_console_device_mode).setOnClickListener(ConsoleClickListener8(this))
        findViewById<Button>(R.id.bt_console_root).setOnClickListener(ConsoleClickListener12(this))
        findViewById<Button>(R.id.bt_console_read_database).setOnClickListener(ConsoleClickListener13(this))
    }

    private fun print(message: String) {
        runOnUiThread(MyRunnable(message))
    }

    /** The files of the stored downloads that are on disk. */
    private fun downloadedFiles(): List<Pair<String?, File>> {
        val dbManager = DBManager.getInstance(this)
        dbManager.abrir()
        val downloads = dbManager.getDownloads()
        dbManager.cerrar()
        val dir = StaticResources.getPathDownloads(this)
        return downloads.filter { it.name != null }.map { Pair(it.packagename, File(dir + it.name)) }
    }

    inner class MyRunnable(private val message: String) : Runnable {
        override fun run() {
            consoleText?.append("\n$message")
            consoleScroll?.post { consoleScroll?.fullScroll(View.FOCUS_DOWN) }
        }
    }

    inner class RunnableClean : Runnable {
        override fun run() {
            consoleText?.text = ""
        }
    }

    companion object {
        @JvmStatic
        fun clickNoOp(view: View) {
        }

        @JvmStatic
        fun clickClearOutput(console: Console, view: View) {
            console.RunnableClean().run()
        }

        @JvmStatic
        fun clickInstallDownloads(console: Console, view: View) {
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
            val tv = uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            console.print("Device mode: " + (if (tv) "TV" else "phone") + ", NPG device: " + UptodownApp.isNpgDevice(console))
        }

        @JvmStatic
        fun clickRoot(console: Console, view: View) {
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
            for (d in downloads) console.print(d.id.toString() + " " + d.packagename + " " + d.name + " " + d.progress + "%")
            console.print("Updates: " + updates.size)
            for (u in updates) console.print(u.packagename + " " + u.versionName + " (" + u.versionCode + ")")
        }
    }
}
