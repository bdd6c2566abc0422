package com.velvavik.core.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.velvavik.core.R
import com.velvavik.core.utils.Const
import com.velvavik.core.utils.StaticResources

/**
 * Base activity that handles storage, SD card and system-permission requests. Subclasses learn the
 * outcome only through the five abstract callbacks.
 */
abstract class CoreBaseActivity: AppCompatActivity() {

    // Cuadro de diálogo
    private var alertDialog: AlertDialog?=null

    abstract fun onStoragePermissionGranted()
    abstract fun onStoragePermissionDenied()
    abstract fun onSDCardStoragePermissionGranted()
    abstract fun onSDCardStoragePermissionGrantedWrongPath()
    abstract fun onSDCardStoragePermissionDenied()

    // region grant permissions

    /**
     * Método que pide permiso para escribir en ALMACENAMIENTO INTERNO.
     */
    fun requestPermissionWriteInternalStorage() {
        // From Android R, write access means all-files access, which is granted on a settings
        // screen. That screen returns no grant status, so onActivityResult rechecks it under code
        // 999. If access is already granted, nothing runs and no callback fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                val intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                startActivityForResult(intent, Const.REQUEST_CODE_ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
            }
        } else if (!hasPermissionWriteInternalStorage()) {
            // Verificar si se debe explicar porqué se ocupa este permiso.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                showStoragePermissionDialog()
            } else {
                // Request code 645 must match the check in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    Const.REQUEST_CODE_WRITE_EXTERNAL_STORAGE
                )
            }
        }
    }

    /**
     * Permite conocer si se tiene permiso de escritura.
     */
    fun hasPermissionWriteInternalStorage():Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Muestra el cuadro de diálogo donde se solicita el permisos de escritura
     */
    private fun showStoragePermissionDialog() {
        // Only one dialog is kept in alertDialog, so any earlier one is dismissed before it is
        // replaced.
        if (alertDialog != null) {
            alertDialog?.dismiss()
        }

        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.msg_request_permissions_write_external_storage)
        builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
            requestStoragePermission(
                dialog
            )
        }
        // Not cancelable, so the user can leave the dialog only through OK, which makes the
        // permission request.
        builder.setCancelable(false)
        alertDialog = builder.create()
        // A dialog shown on a finishing activity has no valid window, so showing is skipped.
        if (!isFinishing) {
            alertDialog?.show()
        }
    }

    /**
     * Solicita permiso para escritura
     *
     * @param dialog El cuadro de diálogo que dispara este evento.
     */
    private fun requestStoragePermission(dialog: DialogInterface) {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Const.REQUEST_CODE_WRITE_EXTERNAL_STORAGE)
        dialog.dismiss()
    }
    // endregion

    // region sd card permissions

    /**
     * Permite conocer si se tiene o no permiso para acceder a tarjetas SDCARD.
     *
     * @return La URI del documento de la SDCARD, null en otro caso.
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun hasSDCardStoragePermissions(): Uri? {
        val persistedUriPermissions =
            contentResolver.persistedUriPermissions
        // Returns the first persisted grant whose path looks like a removable volume. Grants for
        // primary storage are skipped, and null means no SD card tree has been granted yet.
        for (persistedUriPermission in persistedUriPermissions) {
            val uri = persistedUriPermission.uri
            if (isRemovable(uri)) {
                return persistedUriPermission.uri
            }
        }
        return null
    }

    /**
     * Verifica la ruta de acceso de una Uri.
     *
     * @param uri La Uri de la que se desea conocer la ruta de acceso.
     * @return <c>true</c>, si se trata de una ruta de acceso correcta para los puntos de montaje de
     * la memoria SD, <c>false</c> de cualquier otra manera.
     */
    fun isRemovable(uri: Uri): Boolean {
        // Each bracket group matches one uppercase hex digit or decimal digit. Lowercase hex
        // letters do not match.
        val partWithHex: String = "[ABCDEF[0-9]]" + "[ABCDEF[0-9]]" + "[ABCDEF[0-9]]" + "[ABCDEF[0-9]]"
        // Volume ids of the form XXXX-XXXX followed by a colon. For example,
        // "/tree/1A2B-3C4D:Download" matches and "/tree/primary:Download" does not.
        val patternString = ".*\\b$partWithHex-$partWithHex:.*"
        return uri.path?.matches(Regex(patternString))?:false
    }
    // endregion

    // region system permissions

    /**
     * Método que comprueba que la aplicación haya sido instalada como una aplicación del sistema, esto
     * nos permite utilizar la instalacion y desinstalación de manera silenciosa.
     *
     * @param context del que se obtiene el PackageManager.
     * @return <c>true</c> si la aplicación ha sido instalada por el sistema, <c>false</c> de cualquier otra manera.
     */
    fun hasSystemPermissions(context: Context): Boolean {
        val pm = context.packageManager
        val isSystemApp =
            pm.checkPermission(Manifest.permission.INSTALL_PACKAGES, context.packageName)
        val isSystemUpdate =
            pm.checkPermission(Manifest.permission.DELETE_PACKAGES, context.packageName)
        // Holding both install and delete permissions is enough. Otherwise the decision falls back
        // to the package flags checked by StaticResources.isSystemPackage.
        if (isSystemApp == PackageManager.PERMISSION_GRANTED && isSystemUpdate == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        var appInfo: PackageInfo? = null
        try {
            appInfo = pm.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        } catch (ignored: PackageManager.NameNotFoundException) {
        }
        // If the package lookup fails, appInfo stays null and the result is false.
        return appInfo?.let { StaticResources.isSystemPackage(it) }?:false
    }
    // endregion

    // region extensions

    /**
     * Devuelve true si el paquete de servicios está instalado como una aplicación de sistema,
     * firmado con el mismo certificado que esta aplicación y activado.
     */
    @SuppressLint("PackageManagerGetSignatures")
    fun isUptodownServicesInstalledAsSystemAppAndEnabled(): Boolean {
        return try {
            var signaturesMatch = false
            val packageManager = packageManager

            // Only the first certificate of each package is compared. P and later read signingInfo
            // because the older signatures field is deprecated there.
            val servicesPackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager.getPackageInfo(
                    "com.velvavik.services",
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
                    .also { packageInfo ->
                        signaturesMatch =
                            packageManager.getPackageInfo(
                                packageName, PackageManager.GET_SIGNING_CERTIFICATES
                            ).signingInfo.signingCertificateHistory[0] ==
                                    packageInfo.signingInfo.signingCertificateHistory[0]
                    }
            } else {
                packageManager.getPackageInfo(
                    "com.velvavik.services",
                    PackageManager.GET_SIGNATURES
                )
                    .also { packageInfo ->
                        signaturesMatch =
                            packageManager.getPackageInfo(
                                packageName, PackageManager.GET_SIGNATURES
                            ).signatures[0] ==
                                    packageInfo.signatures[0]
                    }
            }

            // All three conditions must hold. A missing services package throws
            // NameNotFoundException and gives false.
            signaturesMatch && StaticResources.isSystemPackage(servicesPackageInfo) && !(StaticResources.isAppDisabled(this, "com.velvavik.services"))
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
    // endregion

    // region utils

    /**
     * Proporciona un diálogo donde notifica al usuario de la aplicación que la configuración de seguridad
     * previene la instalación de aplicaciones que no provengan de Google Play, permite ir a la
     * configuración para poder realizar cambios en dicha configuración.
     */
    fun createAlertDialogOrigenesDesconocidos() {
        try {
            // A missing setting reads as 0, so the dialog is shown. Only the value 1 counts as
            // enabled and skips it.
            var activado =
                Settings.Global.getInt(contentResolver, Settings.Global.INSTALL_NON_MARKET_APPS, 0)
            if (activado == 1) {
                return
            }

            if (alertDialog != null) {
                alertDialog?.dismiss()
            }
            val builder = AlertDialog.Builder(this)
            builder.setMessage(R.string.msg_origenes_desconocidos)
            builder.setPositiveButton(R.string.settings){dialog,which ->
                openSecuritySettings(this, dialog, which)
            }
            builder.setNegativeButton(android.R.string.cancel){dialog,which ->
                cancelDialog(dialog, which)
            }
            alertDialog = builder.create()
            if (!isFinishing) {
                alertDialog?.show()
            }
        } catch (e: Exception) {
            // Any failure here is logged and no dialog is shown.
            e.printStackTrace()
        }

    }

    private fun openSecuritySettings(activity: CoreBaseActivity, di: DialogInterface, i: Int) {
        try {
            val intent = Intent(Settings.ACTION_SECURITY_SETTINGS)
            activity.startActivity(intent)
        } catch (anfe: ActivityNotFoundException) {
            anfe.printStackTrace()
        }

    }

    private fun cancelDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Crea un cuadro de diálogo, el cual contiene un mensaje, este no puede ser cancelado.
     *
     * @param txt   mensaje que será mostrado
     */
    fun createAlertDialogInfo(txt: String) {
        if (alertDialog != null) {
            alertDialog?.dismiss()
        }

        val builder = AlertDialog.Builder(this)
        builder.setMessage(txt)
        builder.setPositiveButton(android.R.string.ok){dialog, which ->
            dismissDialog(dialog, which)
        }
        builder.setCancelable(false)

        alertDialog = builder.create()
        if (!isFinishing) {
            alertDialog?.show()
        }
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
    // endregion

    // region result

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // A cancelled picker, meaning any result other than RESULT_OK, reaches
        // onSDCardStoragePermissionDenied.
        if (requestCode == Const.REQUEST_CODE_SDCARD_STORAGE_PERMISSION && resultCode == RESULT_OK) {
            val uri = intent?.data
            // Only the read and write bits are kept, because takePersistableUriPermission accepts
            // no other flags.
            val flags=intent?.flags?.and(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && uri != null && flags != null) {
                // The grant is persisted before the callbacks, so hasSDCardStoragePermissions can
                // already find it inside onSDCardStoragePermissionGranted.
                contentResolver.takePersistableUriPermission(uri, flags)
            }
            if (uri != null) {
                if (isRemovable(uri)) {
                    // Permiso para escribir en SDCARD otorgado con éxito.
                    onSDCardStoragePermissionGranted()
                } else {
                    // La ruta de acceso no es correcta
                    onSDCardStoragePermissionGrantedWrongPath()
                }
            } else {
                onSDCardStoragePermissionDenied()
            }
        } else if (requestCode == Const.REQUEST_CODE_SDCARD_STORAGE_PERMISSION) {
            onSDCardStoragePermissionDenied()
        } else if (requestCode == Const.REQUEST_CODE_ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION){
            if(hasPermissionWriteInternalStorage()) {
                onStoragePermissionGranted()
            } else {
                onStoragePermissionDenied()
            }
        }
    }
    // endregion

    // region request permissions result

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == Const.REQUEST_CODE_WRITE_EXTERNAL_STORAGE) {
            // Empty results come back when the request is interrupted, and they count as a denial.
            // Only one permission is requested, so only index 0 is read.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onStoragePermissionGranted()
            } else {
                onStoragePermissionDenied()
            }
        }
    }
    // endregion

    // region SDCARD PERMISSIONS REQUEST

    /**
     * Solicita al usuario que elija un directorio de la SDCARD, con permisos persistentes de
     * lectura y escritura sobre él.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun requestSDCardStoragePermissions() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.addFlags(
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
        )
        // These extras ask the picker to list all storage roots and show file sizes. A picker that
        // does not read them ignores them.
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true)
        intent.putExtra("android.content.extra.FANCY", true)
        intent.putExtra("android.content.extra.SHOW_FILESIZE", true)
        // The result arrives in onActivityResult under request code 1011.
        startActivityForResult(intent, Const.REQUEST_CODE_SDCARD_STORAGE_PERMISSION)
    }
    // endregion
}
