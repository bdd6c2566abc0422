/*
 * Starts package installs and uninstalls, and loads the shared font set. Each launchInstallation
 * overload builds an intent for InstallerActivity and hands it to start. The package is passed as
 * the intent data or as a "realPath" extra. start chooses between a result request and a new task
 * from the kind of context. setUptodownFonts fills the companion's typeface fields, which stay
 * null until it runs.
 */
package com.velvavik.core

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import com.velvavik.core.activities.InstallerActivity
import com.velvavik.core.utils.Const
import com.velvavik.core.utils.XapkUtil
import java.io.File

class UptodownCore(private val context:Context) {

    // region Installation

    fun launchInstallation(uri: Uri) {
        val intent = Intent(context, InstallerActivity::class.java)
        intent.data = uri
        // lastPathSegment can be null. start then treats the install as an APK.
        start(intent, uri.lastPathSegment)
    }

    fun launchInstallation(file: File) {
        val intent = Intent(context, InstallerActivity::class.java)
        intent.data = Uri.fromFile(file)
        start(intent, file.name)
    }

    fun launchInstallation(path:String){
        val intent = Intent(context, InstallerActivity::class.java)
        // Only the extra is set and the intent has no data, so InstallerActivity must read the
        // path from "realPath".
        intent.putExtra("realPath", path)
        // The whole path is used as the name, so only its ending decides the XAPK check.
        start(intent, path)
    }

    /** From an activity, for a result (1122 for an XAPK, 1123 for an APK) that BaseActivity handles. */
    private fun start(intent: Intent, name: String?) {
        if (context is Activity) {
            // A null name counts as not an XAPK. For example, a name ending in a valid XAPK
            // extension gets the XAPK request code, and anything else gets the APK code.
            val xapk = name != null && XapkUtil.isXapkValidExtension(name)
            context.startActivityForResult(intent, if (xapk) Const.REQUEST_CODE_INSTALL_XAPK else Const.REQUEST_CODE_INSTALL_APK)
        } else {
            // Starting an activity from a non-Activity context needs a new task, or startActivity
            // throws. On this path no result comes back.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    @SuppressLint("MissingPermission")
    fun launchUninstall(packageName: String){

        val intent = Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.fromParts("package", packageName, null))

        // From Lollipop on, the package installer does the uninstall and reports through the
        // pending intent's sender. Earlier versions start the uninstall intent directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Android 12+ refuses a PendingIntent that states no mutability.
            val pendingIntent = PendingIntent.getActivity(context, 0, intent,
                if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
            val packageInstaller = context.packageManager.packageInstaller
            packageInstaller.uninstall(packageName, pendingIntent.intentSender)
        } else {
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true)
            context.startActivity(intent)
        }
    }

    // endregion

    // region fonts
    companion object{
        /**
         * Tipo de letra regular
         */
        var tfRobotoRegular: Typeface? = null

        /**
         * Tipo de letra light
         */
        var tfRobotoLight: Typeface? = null

        /**
         * Tipo de letra bold
         */
        var tfRobotoBold: Typeface? = null

        /**
         * Tipo de letra thin
         */
        var tfRobotoThin: Typeface? = null

        /**
         * Tipo de letra medium
         */
        var tfRobotoMedium: Typeface? = null

        /**
         * Tipo de letra black
         */
        var tfRobotoBlack: Typeface? = null
    }

    // Asignar tipos de letra
    fun setUptodownFonts() {
        // Creando un objeto tipo AssetManager con tipo de letras
        var am: AssetManager? = null
        // If reading the assets throws, am stays null and every typeface falls back to
        // Typeface.DEFAULT.
        try {
            am = context.assets
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Cargando los estilos de fuente
        if (am != null) {
            // A missing font file makes createFromAsset throw, and nothing here catches it.
            tfRobotoRegular = Typeface.createFromAsset(am, "fonts/RobotoSlab-Regular.ttf")
            tfRobotoLight = Typeface.createFromAsset(am, "fonts/RobotoSlab-Light.ttf")
            tfRobotoBold = Typeface.createFromAsset(am, "fonts/RobotoSlab-Bold.ttf")
            tfRobotoThin = Typeface.createFromAsset(am, "fonts/RobotoSlab-Thin.ttf")
            tfRobotoMedium = Typeface.createFromAsset(am, "fonts/RobotoSlab-Medium.ttf")
            tfRobotoBlack = Typeface.createFromAsset(am, "fonts/RobotoSlab-Black.ttf")
        } else {
            tfRobotoRegular = Typeface.DEFAULT
            tfRobotoLight = Typeface.DEFAULT
            tfRobotoBold = Typeface.DEFAULT
            tfRobotoThin = Typeface.DEFAULT
            tfRobotoMedium = Typeface.DEFAULT
            tfRobotoBlack = Typeface.DEFAULT
        }
    }

    // endregion
}
