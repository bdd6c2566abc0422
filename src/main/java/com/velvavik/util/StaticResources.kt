package com.velvavik.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ResultReceiver
import android.os.StatFs
import com.velvavik.BuildConfig
import com.velvavik.R
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.core.utils.Helper
import com.velvavik.models.App
import org.json.JSONObject
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import com.velvavik.core.utils.StaticResources as CoreStaticResources

/**
 * App-wide state and helpers: the stack of live screens and the receivers the workers report
 * to, the download/update/backup folders, the installed apps as the PackageManager sees them,
 * memory and network info, and the reviews liked in this session.
 */
object StaticResources {

    /** Live screens, the top one last (BaseActivity adds and removes itself). */
    @JvmField val activity_stack = ArrayList<Activity>()
    /** Icons of installed apps by package name. */
    @JvmField val hashMapIconos = HashMap<String?, Drawable?>()
    @JvmField var heightImageFeature = 0
    @JvmField var heightFeatureLandscape = 0

    /** Shared with core's installer, which sets them while it installs or uninstalls. */
    var rootPackagenameInstalling: String? by CoreStaticResources::rootPackagenameInstalling
    var rootVersionCodeInstalling: Int by CoreStaticResources::rootVersionCodeInstalling
    var packagenameUninstalling: String? by CoreStaticResources::packagenameUninstalling

    /** Where DownloadApkWorker reports its progress (codes 199..207). */
    lateinit var downloadApkReceiver: ResultReceiver
    /** Where the root installer reports (codes 301..307, 351..353); set on rooted devices. */
    var rootInstallerReceiver: ResultReceiver? = null
    /** Where UptodownApp.startTracking reports its start (600) and end (601); set by the start screens. */
    var trackingReceiver: ResultReceiver? = null

    private val reviewsLiked = HashSet<Int>()

    // region paths
    private fun appDir(context: Context) = "/" + context.getString(R.string.app_name)

    private fun dir(path: String): String {
        File(path).mkdirs()
        return path
    }

    @JvmStatic
    fun getSubDirDownloads(context: Context) = appDir(context) + Constantes.SUBDIR_APPS_DOWNLOADED

    @JvmStatic
    fun getPathDownloadsDefault(context: Context) =
        Environment.getExternalStorageDirectory().absolutePath + getSubDirDownloads(context)

    /** The download folder chosen in the settings, else the default one; ends with "/". */
    @JvmStatic
    fun getPathDownloads(context: Context?): String {
        val path = SettingsPreferences.getDownloadPath(context) ?: getPathDownloadsDefault(context!!)
        return dir(if (path.endsWith("/")) path else "$path/")
    }

    @JvmStatic
    fun getPathUpdatesDownloaded(context: Context?) = dir(
        Environment.getExternalStorageDirectory().absolutePath + appDir(context!!) + Constantes.SUBDIR_UPDATES_DOWNLOADED
    )

    @JvmStatic
    fun getPathBackup(context: Context?) = dir(
        Environment.getExternalStorageDirectory().absolutePath + appDir(context!!) + Constantes.SUBDIR_BACKUP
    )

    @JvmStatic
    fun getSubDirSDCard(context: Context) = CoreStaticResources.getSubDirSDCard(context)

    @JvmStatic
    fun getRealNameFromURI(uri: Uri, activity: Activity) = Helper().getRealNameFromURI(uri, activity)

    @JvmStatic
    fun deleteApk(context: Context?, name: String?): Boolean =
        name != null && File(getPathDownloads(context) + name).delete()

    @JvmStatic
    fun deleteApkUpdate(context: Context?, name: String?): Boolean =
        name != null && File(getPathUpdatesDownloaded(context) + name).delete()

    @JvmStatic
    fun existApk(context: Context?, name: String?): Boolean =
        name != null && File(getPathDownloads(context) + name).exists()

    @JvmStatic
    fun getArrayFilesFromUpdates(context: Context?): ArrayList<File> =
        ArrayList(File(getPathUpdatesDownloaded(context)).listFiles()?.filter { it.isFile } ?: emptyList())

    /** The downloaded .apk and .xapk files. */
    @JvmStatic
    fun getArrayAppFilesFromDownloads(context: Context?): ArrayList<File> =
        ArrayList(File(getPathDownloads(context)).listFiles()?.filter {
            it.isFile && (it.name.endsWith(".apk") || it.name.endsWith(".xapk"))
        } ?: emptyList())

    /** Deletes the downloaded updates that no pending update refers to any more. */
    @JvmStatic
    fun limpiarDirUpdates(context: Context?) {
        val db = DBManager.getInstance(context)
        db.abrir()
        val names = db.getUpdates().mapNotNull { it.nameApkFile }
        db.cerrar()
        getArrayFilesFromUpdates(context).filter { f -> names.none { it.equals(f.name, ignoreCase = true) } }
            .forEach { it.delete() }
    }
    // endregion

    // region installed apps
    /** The installed app as the PackageManager describes it, or null when it isn't installed. */
    @JvmStatic
    fun loadAppInstalled(context: Context?, packagename: String?): App? {
        if (context == null || packagename == null) return null
        val info = try {
            context.packageManager.getPackageInfo(packagename, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return null
        }
        return withDb(context) { db -> toApp(context.packageManager, info, db) }
    }

    @JvmStatic
    fun loadAppsInstalled(context: Context): ArrayList<App> {
        val pm = context.packageManager
        val infos = pm.getInstalledPackages(0).filter { it.applicationInfo != null }
        return withDb(context) { db -> ArrayList(infos.map { toApp(pm, it, db) }) }
    }

    private fun <T> withDb(context: Context, block: (DBManager) -> T): T {
        val db = DBManager.getInstance(context)
        db.abrir()
        try {
            return block(db)
        } finally {
            db.cerrar()
        }
    }

    /**
     * The exclusion from updates is the user's choice stored in the database; the app is OUTDATED
     * when a stored update has a higher version code.
     */
    private fun toApp(pm: PackageManager, info: PackageInfo, db: DBManager): App {
        val app = App()
        val appInfo = info.applicationInfo!!
        app.packagename = info.packageName
        app.name = appInfo.loadLabel(pm).toString()
        app.versionName = info.versionName
        app.versionCode = (if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()).toString()
        app.isSystemApp = isSystemPackage(info)
        app.firstInstallTime = info.firstInstallTime
        app.lastUpdateTime = info.lastUpdateTime
        app.targetSdkVersion = appInfo.targetSdkVersion
        app.size = appSizeBytes(appInfo)
        app.md5signature = getMd5signature(pm, info.packageName)
        app.exclude = db.getApp(info.packageName)?.exclude ?: 0
        val update = db.getUpdate(info.packageName)
        val newer = update?.versionCode?.toLongOrNull() ?: 0
        if (newer > (app.versionCode?.toLongOrNull() ?: Long.MAX_VALUE)) app.status = App.Status.OUTDATED
        return app
    }

    /** Pending updates, not ignored, of apps still installed. */
    @JvmStatic
    fun getNumUpdatesAvailable(context: Context): Int {
        val db = DBManager.getInstance(context)
        db.abrir()
        val updates = db.getUpdates()
        db.cerrar()
        return updates.count { it.ignoreVersion == 0 && loadAppInstalled(context, it.packagename) != null }
    }

    @JvmStatic
    fun isAppDisabled(context: Context, packagename: String?) =
        packagename != null && Helper().isAppDisabled(context, packagename)

    @JvmStatic
    fun isSystemPackage(info: PackageInfo?) = Helper().isSystemPackage(info)

    /** MD5 (hex) of the app's first signing certificate, or null. */
    @SuppressLint("PackageManagerGetSignatures")
    @JvmStatic
    fun getMd5signature(pm: PackageManager, packagename: String?): String? {
        return try {
            val sigs = if (Build.VERSION.SDK_INT >= 28) {
                pm.getPackageInfo(packagename!!, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION") pm.getPackageInfo(packagename!!, PackageManager.GET_SIGNATURES).signatures
            }
            if (sigs.isNullOrEmpty()) null
            else String.format("%032x", BigInteger(1, MessageDigest.getInstance("MD5").digest(sigs[0].toByteArray())))
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun getMinSdkVersion(context: Context, packagename: String) = Helper().getMinSdkVersion(context, packagename)

    /** Bytes taken by the app's APK and its split APKs. */
    @JvmStatic
    fun calculateAppSize(appInfo: ApplicationInfo): Int {
        return appSizeBytes(appInfo).toInt()
    }

    private fun appSizeBytes(appInfo: ApplicationInfo): Long {
        var size = File(appInfo.sourceDir ?: return 0).length()
        appInfo.splitSourceDirs?.forEach { size += File(it).length() }
        return size
    }

    /** MD5 (hex) of the file, or null when it can't be read. */
    @JvmStatic
    fun checkSum(path: String): String? = Helper().checkSum(path)
    // endregion

    // region formats, memory, network
    @JvmStatic
    fun dpToPx(dp: Int) = Helper().dpToPx(dp)

    /** 1536 gives "1.50 KB", 1048576 "1.00 MB" (binary units, decimals after the locale). */
    @JvmStatic
    fun sizeFormatted(size: Long): String = CoreStaticResources.sizeFormatted(size)

    /** 999 gives "999", 1500 "1.50K", 2500000 "2.50M". */
    @JvmStatic
    fun numberFormatted(number: Number): String = Helper().numberFormatted(number.toLong())!!

    private fun statFs() = StatFs(Environment.getDataDirectory().path)

    @JvmStatic
    fun totalMemory(): Long = statFs().totalBytes

    @JvmStatic
    fun freeMemory(): Long = statFs().availableBytes

    private fun memoryInfo(context: Context): ActivityManager.MemoryInfo {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        return info
    }

    @JvmStatic
    fun totalMemoryRam(context: Context): Long = memoryInfo(context).totalMem

    @JvmStatic
    fun freeMemoryRam(context: Context): Long = memoryInfo(context).availMem

    @Suppress("DEPRECATION")
    private fun activeNetwork(context: Context) =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

    @Suppress("DEPRECATION")
    @JvmStatic
    fun isWifiConnected(context: Context?): Boolean {
        val info = activeNetwork(context ?: return false)
        return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
    }

    /** "WIFI", "MOBILE" (with its subtype, e.g. "MOBILE LTE") ..., or null offline. */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun getNetworkType(context: Context): String? {
        val info = activeNetwork(context)
        if (info == null || !info.isConnected) return null
        return if (info.subtypeName.isNullOrEmpty()) info.typeName else info.typeName + " " + info.subtypeName
    }
    // endregion

    @JvmStatic
    fun isReviewLiked(id: Int) = synchronized(reviewsLiked) { id in reviewsLiked }

    @JvmStatic
    fun addToReviewsLiked(id: Int) {
        synchronized(reviewsLiked) { reviewsLiked.add(id) }
    }

    /** The server's error text of a failed reply (Constantes.FIELD_REG_ERRORES), or "". */
    @JvmStatic
    fun readRegErroresFromJson(json: JSONObject?): String {
        val errors = json?.opt(Constantes.FIELD_REG_ERRORES) ?: return ""
        if (errors is JSONObject) {
            return errors.keys().asSequence().joinToString("\n") { errors.optString(it) }
        }
        return errors.toString()
    }

    @JvmStatic
    fun isDebugMode() = BuildConfig.DEBUG
}
