/*
 * installApk picks one of three paths: a missing file only shows a message, an .xapk goes to
 * unzipAndScan on an IO coroutine, and any other file goes to installWithBestMethod. The
 * XapkInstallationListener callbacks may come from a background thread, so each one that touches
 * views goes through runOnUiThread. statusReceiver, registered in onCreate and removed in
 * onDestroy, brings split-session results to the screen. The system installer's result instead
 * arrives in onActivityResult and closes the activity.
 */
package com.velvavik.core.activities

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.core.R
import com.velvavik.core.adapters.SplitApkAdapter
import com.velvavik.core.listener.SplitClickListener
import com.velvavik.core.listener.XapkInstallationListener
import com.velvavik.core.models.ItemCheckable
import com.velvavik.core.service.SplitApksEventsService
import com.velvavik.core.utils.Const
import com.velvavik.core.utils.Helper
import com.velvavik.core.utils.XapkUtil
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Installs the file it is given: a path in extra "realPath", or intent.data (a file Uri, or a content
 * Uri that is copied to the tmp folder first). An APK goes to the system's installer, whose result is
 * passed back to the caller. An XAPK is unzipped, its split APKs are listed to choose, and the chosen
 * ones are written to one PackageInstaller session whose status SplitApksEventsService broadcasts.
 */
class InstallerActivity : AppCompatActivity(), XapkInstallationListener {
    var apkPath: String? = null
    var progressBar: ProgressBar? = null
    var messageView: TextView? = null
    var detailView: TextView? = null
    var installLabel: View? = null
    var spinnerLabel: View? = null
    var xapkUtil: XapkUtil? = null
    /**
     * When set, the session is tied to this package name, and it is the fallback name in the
     * success message; resetState clears it.
     */
    var targetPackage: String? = null
    private var splitsList: RecyclerView? = null
    private var installButton: Button? = null

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without a status reads as -1 and falls into the failure branch.
            when (intent.getIntExtra(SplitApksEventsService.EXTRA_INSTALLATION_STATUS, -1)) {
                SplitApksEventsService.STATUS_SUCCESS -> {
                    progressBar?.progress = 100
                    // Name fallback order: the broadcast's package name, then targetPackage, then
                    // an empty string.
                    val pkg = intent.getStringExtra(SplitApksEventsService.EXTRA_PACKAGENAME) ?: targetPackage ?: ""
                    messageView?.text = getString(R.string.installer_installed, pkg)
                    // The result is set, but the activity stays open to show the message.
                    setResult(RESULT_OK)
                }
                SplitApksEventsService.STATUS_CONFIRMATION_PENDING ->
                    messageView?.setText(R.string.installer_waiting_confirmation)
                else -> {
                    installationFailed(intent.getStringExtra(SplitApksEventsService.EXTRA_ERROR))
                    // RESULT_FIRST_USER lets the caller tell a failed install apart from
                    // RESULT_CANCELED, which is what it gets when the user just leaves.
                    setResult(RESULT_FIRST_USER)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_installer)
        progressBar = findViewById(R.id.pb_installer)
        messageView = findViewById(R.id.tv_msg_installer)
        detailView = findViewById(R.id.tv_detail_installer)
        installLabel = findViewById(R.id.tv_installing_installer)
        spinnerLabel = findViewById(R.id.ll_spinner_installer)
        splitsList = findViewById(R.id.rv_splits_installer)
        installButton = findViewById(R.id.btn_install_installer)
        val filter = IntentFilter(SplitApksEventsService.CUSTOM_ACTION_INSTALLATION_STATUS)
        // From API 33 a runtime receiver must state whether it is exported; not exported keeps
        // other apps from sending it status broadcasts.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(statusReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(statusReceiver, filter)
        }

        val realPath = intent.getStringExtra("realPath")
        val data = intent.data
        // A content Uri has no usable file path, so the file is copied first in copyUriToTmp on an
        // IO coroutine. An unknown name becomes an empty string.
        if (realPath == null && data?.scheme == ContentResolver.SCHEME_CONTENT) {
            val name = Helper().getRealNameFromURI(data, this) ?: ""
            CoroutineScope(Dispatchers.IO).launch { copyUriToTmp(this@InstallerActivity, name, data) }
        } else {
            // realPath wins over the Uri, and for a file Uri the path is the file system path.
            // apkPath stays null when neither is given.
            apkPath = realPath ?: data?.path
            prepareInstallUi(this)
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate; it is removed before super so no status reaches
        // a destroyed screen.
        unregisterReceiver(statusReceiver)
        super.onDestroy()
    }

    /** Called from the unzipping thread: state only, no views. */
    fun resetState(path: String) {
        // Clearing targetPackage and xapkUtil keeps a previous file's package name from being set
        // on the next session.
        apkPath = path
        targetPackage = null
        xapkUtil = null
    }

    fun installApk(path: String?) {
        // The split list and button from a previous file are cleared first.
        splitsList?.adapter = null
        installButton?.visibility = View.GONE
        // A null path, a folder and a file that does not exist all end here.
        if (path == null || !File(path).isFile) {
            messageView?.setText(R.string.installer_no_apk)
        } else if (XapkUtil.isXapkValidExtension(path)) {
            // These holders start empty (no file, false flag, no files) and are handed to
            // unzipAndScan on the IO dispatcher.
            val fileZipped = Ref.ObjectRef<File>()
            val unzipped = Ref.BooleanRef()
            val files = ArrayList<File>()
            CoroutineScope(Dispatchers.IO).launch { unzipAndScan(this@InstallerActivity, path, fileZipped, unzipped, files) }
        } else {
            installWithBestMethod(this, File(path))
        }
    }

    /** Hands the APK to the system's installer; its result comes back in onActivityResult. */
    fun installWithBestMethod(ctx: Context, file: File) {
        val uri = if (Build.VERSION.SDK_INT >= 24) {
            FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)
        } else Uri.fromFile(file)
        @Suppress("DEPRECATION")
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra(Intent.EXTRA_RETURN_RESULT, true)
        // EXTRA_RETURN_RESULT makes the installer return a result code, which arrives in
        // onActivityResult under REQUEST_CODE_INSTALL_APK.
        @Suppress("DEPRECATION")
        startActivityForResult(intent, Const.REQUEST_CODE_INSTALL_APK)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are ignored and the activity stays open.
        if (requestCode == Const.REQUEST_CODE_INSTALL_APK) {
            // The caller (BaseActivity) handles 1122/1123 results: passed on as they came.
            setResult(resultCode, data)
            finish()
        }
    }

    /** Lists the extracted APKs to choose from; the install button installs the ticked ones. */
    fun installSplitsNamed(zip: File?, files: ArrayList<File>) {
        // Only .apk files are listed, sorted by name (base.apk comes before config.arm64_v8a.apk).
        // The regex turns config.arm64_v8a.apk into "arm64-v8a", the form Build.SUPPORTED_ABIS
        // uses; other splits give null.
        val items = ArrayList(files.filter { it.name.endsWith(".apk") }.sortedBy { it.name }.map { f ->
            val abi = Regex("^config\\.(arm64_v8a|armeabi_v7a|armeabi|x86_64|x86)\\.apk$")
                .find(f.name)?.groupValues?.get(1)?.replace('_', '-')
            ItemCheckable().apply {
                file = f
                key = f.name
                displayableText = f.name
                // A split is compatible when it names no ABI or names one the device supports.
                // Incompatible splits start unticked, but the user can still tick them.
                compatible = abi == null || abi in Build.SUPPORTED_ABIS
                checked = compatible
            }
        })
        // An archive without APKs ends here, leaving the list empty.
        if (items.isEmpty()) {
            messageView?.setText(R.string.installer_no_apk)
            return
        }
        messageView?.setText(R.string.installer_choose_splits)
        detailView?.text = zip?.name
        splitsList?.layoutManager = LinearLayoutManager(this)
        splitsList?.adapter = SplitApkAdapter(items, object : SplitClickListener {
            override fun onSplitClicked(view: View?, position: Int) {
                // A negative position (a row no longer bound) is ignored. Items change in place,
                // so the install button reads the current ticks.
                if (position >= 0) items[position].checked = !items[position].checked
            }
        })
        installButton?.visibility = View.VISIBLE
        installButton?.setOnClickListener {
            // Ticked items without a file are dropped; an empty choice is reported by
            // installSplits.
            installSplits(ArrayList(items.filter { it.checked }.mapNotNull { it.file }))
        }
    }

    /** Writes the APKs among files into one PackageInstaller session and commits it. */
    fun installSplits(files: ArrayList<File>) {
        // Non-APK files are filtered out again, so callers may pass a whole folder listing.
        val apks = files.filter { it.name.endsWith(".apk") }
        if (apks.isEmpty()) {
            messageView?.setText(R.string.installer_no_apk)
            return
        }
        // Hiding the button and list keeps a second tap from starting another session.
        installButton?.visibility = View.GONE
        splitsList?.adapter = null
        installingApk()
        detailView?.text = apks.joinToString(", ") { it.name }
        // Session work runs on an IO coroutine. Only a failure comes back to the main thread here;
        // the install result comes through statusReceiver.
        CoroutineScope(Dispatchers.IO).launch {
            val error = commitSession(apks)
            if (error != null) withContext(Dispatchers.Main) { installationFailed(error) }
        }
    }

    /**
     * Marks an exception whose message is already the error text to show, so commitSession's catch
     * passes it on unchanged.
     */
    private class StepFailed(message: String) : Exception(message)

    /**
     * Runs block and rethrows any failure as StepFailed, carrying code plus the cause's message
     * when it has one. For example, code X with a cause of "No space" gives "X: No space".
     */
    private inline fun <T> step(code: String, block: () -> T): T =
        try { block() } catch (e: Exception) { throw StepFailed(code + (e.message?.let { ": $it" } ?: "")) }

    /** Returns null once committed, else the Const.ERROR_CODE_* of the step that failed. */
    private fun commitSession(apks: List<File>): String? {
        val installer = packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // When targetPackage is unknown, no package name is set on the session.
        targetPackage?.let { params.setAppPackageName(it) }
        // These are declared outside the try so the catch can close what was opened and abandon a
        // created session; -1 means none was created.
        var sessionId = -1
        var opened: PackageInstaller.Session? = null
        var openStream: OutputStream? = null
        return try {
            sessionId = step(Const.ERROR_CODE_CREATE_SESSION) { installer.createSession(params) }
            val session = step(Const.ERROR_CODE_OPEN_SESSION) { installer.openSession(sessionId) }.also { opened = it }
            for ((i, apk) in apks.withIndex()) {
                val out = step(Const.ERROR_CODE_COPY_STREAM) {
                    // Each APK is written under its file name with its exact length. openStream is
                    // recorded before copying, so a failed copy still gets its stream closed in
                    // the catch.
                    session.openWrite(apk.name, 0, apk.length()).also { o -> openStream = o; FileInputStream(apk).use { it.copyTo(o) } }
                }
                // fsync flushes the written bytes to disk before the stream is closed, and
                // clearing openStream marks it done.
                step(Const.ERROR_CODE_FSYNC_FAILED) { session.fsync(out); out.close(); openStream = null }
                // Progress leaves room for the commit: with 3 APKs it goes 25, 50, 75, and reaches
                // 100 only after the commit.
                updateProgress((i + 1) * 100 / (apks.size + 1))
            }
            val callback = step(Const.ERROR_CODE_CALLBACK_INTENT) { Intent(this, SplitApksEventsService::class.java) }
            val pending = step(Const.ERROR_CODE_PENDING_INTENT_GET_SERVICE) {
                // The session id as request code gives each session its own PendingIntent. From
                // API 31 mutability must be stated; it is mutable so the installer can add its
                // status extras to the service intent.
                PendingIntent.getService(this, sessionId, callback,
                    PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0))
            }
            // Commit hands the session to the system; its outcome reaches SplitApksEventsService
            // later, not this method.
            step(Const.ERROR_CODE_SESSION_COMMIT) { session.commit(pending.intentSender); session.close() }
            updateProgress(100)
            null
        } catch (e: Exception) {
            // Cleanup runs stream, then session, then abandon, each guarded so a cleanup failure
            // cannot replace the error being returned.
            try { openStream?.close() } catch (ignored: Exception) {}
            try { opened?.close() } catch (ignored: Exception) {}
            if (sessionId != -1) try { installer.abandonSession(sessionId) } catch (ignored: Exception) {}
            // A step failure returns its own coded message; any other exception gets
            // ERROR_CODE_101 plus its message.
            if (e is StepFailed) e.message else Const.ERROR_CODE_101 + ": " + e.message
        }
    }

    // region XapkInstallationListener (called from the unzipping thread)
    override fun unzippingApk() = runOnUiThread { messageView?.setText(R.string.installer_unzipping) }

    /**
     * Copies the extracted OBB folder to shared storage, overwriting files already there; nothing
     * is shown on screen meanwhile.
     */
    override fun unzippingObb(obbDirInternal: File?) {
        obbDirInternal?.copyRecursively(File(Environment.getExternalStorageDirectory(), "Android/obb"), true)
    }

    /**
     * Marks unzipping as finished by filling the bar; the folder argument is not used here.
     */
    override fun unzippedApk(apkDirInternal: File?) = runOnUiThread { progressBar?.progress = 100 }

    override fun installingApk() = runOnUiThread {
        installLabel?.visibility = View.VISIBLE
        spinnerLabel?.visibility = View.GONE
        messageView?.setText(R.string.installer_installing)
    }

    /**
     * A null message falls back to the generic unknown-error text.
     */
    override fun installationFailed(message: String?) = runOnUiThread {
        messageView?.text = message ?: getString(R.string.error_unknown)
    }

    override fun notEnoughSpace() = runOnUiThread { messageView?.setText(R.string.installer_not_enough_space) }

    /**
     * Leaves indeterminate mode so the given percentage is shown.
     */
    override fun updateProgress(progress: Int) = runOnUiThread {
        progressBar?.isIndeterminate = false
        progressBar?.progress = progress
    }
    // endregion
}
