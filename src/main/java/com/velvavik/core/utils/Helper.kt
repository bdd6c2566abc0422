package com.velvavik.core.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.OpenableColumns
import com.velvavik.core.R
import org.xmlpull.v1.XmlPullParser
import java.io.FileInputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

class Helper {

    private fun md5Hex(bytes: ByteArray): String? {
        try {
            val digest = MessageDigest.getInstance("MD5")
            digest.update(bytes)
            val messageDigest = digest.digest()
            // Signum 1 keeps the value positive. toString(16) drops leading zeros, so a digest
            // starting with byte 0x0a gives 31 hex digits, and the loop pads it to 32.
            val hexString = BigInteger(1, messageDigest)
            var md5 = hexString.toString(16)
            while (md5.length < 32) md5 = String.format("0%s", md5)
            return md5
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return null
    }

    fun md5(s: String): String? {
        // Kotlin's toByteArray encodes the string as UTF-8.
        return md5Hex(s.toByteArray())
    }

    fun getPathReceivedFiles(context: Context): String {
        // The result ends in "/" so file names can be appended directly. The folder is named after
        // the app_name string resource.
        return Environment.getExternalStorageDirectory().absolutePath + getReceivedPathSuffix(context)
    }

    fun getPathTmp(context: Context): String {
        return Environment.getExternalStorageDirectory().absolutePath + getTmpPathSuffix(context)
    }

    private fun getReceivedPathSuffix(context: Context): String {
        return "/" + context.getString(R.string.app_name) + "/received/"
    }

    private fun getTmpPathSuffix(context: Context): String {
        return "/" + context.getString(R.string.app_name) + "/tmp/"
    }

    /**
     * Returns true if the package name is from an app disabled or hidden.
     *
     * @param context : Context
     * @param packagename : String
     * @return Boolean: true if the package name is from an app disabled or hidden
     */
    fun isAppDisabled(context: Context, packagename: String): Boolean {
        // Any failure, such as an unknown package name, leaves the result false.
        var appDisabledByUser = false
        try {
            val pm = context.packageManager
            val state = pm.getApplicationEnabledSetting(packagename)
            // DISABLED_UNTIL_USED exists only from API 18 (JELLY_BEAN_MR2), so older devices check
            // just the two older states.
            appDisabledByUser = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
            } else {
                state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                        || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
            }
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        }
        return appDisabledByUser
    }

    /**
     * Returns the display name of the content URI, or its last path segment
     * when the name can't be read and the path has a supported extension.
     *
     * @param contentUri : Uri
     * @param activity : Activity
     * @return String: file name or null
     */
    fun getRealNameFromURI(contentUri: Uri, activity: Activity): String? {
        var result: String? = null
        try {
            val cursor = activity.contentResolver.query(contentUri, null, null, null, null)
            if (cursor != null) {
                // A missing DISPLAY_NAME column gives index -1 and makes getString throw. The
                // finally block still tries the path fallback afterwards.
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                cursor.moveToFirst()
                result = cursor.getString(idx)
                cursor.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The last path segment is used only when the path has a supported extension.
            // Otherwise null is returned.
            if (result == null && contentUri.path != null && hasSupportedExtension(contentUri.path!!)) {
                result = contentUri.lastPathSegment
            }
        }
        return result
    }

    /**
     * Returns true if the package name is a system app.
     *
     * @param info : PackageInfo
     * @return Boolean: true if the package name is a system app
     */
    fun isSystemPackage(info: PackageInfo?): Boolean {
        // Updated system apps count as system packages too. A null info or applicationInfo gives
        // false.
        return info != null && info.applicationInfo != null
                && info.applicationInfo.flags and
                (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
    }

    /**
     * Used by Adapters to show a shortener version of app name.
     *
     * @param name : String
     * @param maxNumberChars : Int
     * @return String
     */
    fun nameAdapter(name: String, maxNumberChars: Int): String {
        // A name of at most maxNumberChars is kept whole. A longer one keeps fStart characters
        // from each end around an ellipsis: a 12-character name with maxNumberChars 8 gives
        // fStart 3 and "abc…jkl". maxNumberChars must be at least 2, or substring gets a negative
        // index.
        val fStart = maxNumberChars / 2 - 1
        val fEnd = name.length - fStart
        return if (name.length <= maxNumberChars) {
            name
        } else name.substring(0, fStart) + "\u2026" + name.substring(fEnd, name.length)
    }

    /**
     * Returns formatted file size.
     *
     * @param size : Long
     * @return String: formatted file size
     */
    fun sizeFormatted(size: Long): String? {
        // Uses binary units: 1536 bytes gives "1.50 KB". Anything under 1 KB is still shown in KB,
        // so 512 gives "0.50 KB". The default locale sets the decimal separator.
        val kBSize = size.toDouble() / 1024
        if (kBSize < 1024) {
            return String.format(Locale.getDefault(), "%.2f", kBSize) + " KB"
        }
        val mBSize = kBSize / 1024
        return if (mBSize < 1024) {
            String.format(Locale.getDefault(), "%.2f", mBSize) + " MB"
        } else String.format(Locale.getDefault(), "%.2f", mBSize / 1024) + " GB"
    }

    fun numberFormatted(number: Long): String? {
        // Uses decimal thousands: 1500 gives "1.50K" and 2500000 gives "2.50M".
        if (number < 1000)
            return number.toString()
        else if (number < 1000000)
            return String.format(Locale.getDefault(), "%.2f", number.toDouble() / 1000) + "K"
        return String.format(Locale.getDefault(), "%.2f", number.toDouble() / 1000000) + "M"
    }

    /**
     * Calculate image size from DP units
     *
     * @param dp : dp
     * @return Int: size of DP units
     */
    fun dpToPx(dp: Int): Int {
        val display = Resources.getSystem().displayMetrics
        // Truncates toward zero, so 10 dp at density 2.625 gives 26 px. The density comes from the
        // system resources, not from a particular Context.
        return (dp * (display.density)).toInt()
    }

    /**
     * Returns the md5 of the first signing certificate of an installed app.
     *
     * @param context : Context
     * @param packagename : String
     * @return String: md5 of the signature or null
     */
    @SuppressLint("PackageManagerGetSignatures")
    fun getMd5signature(context: Context, packagename: String): String? {
        try {
            // API 28 and later read signingInfo. Older releases fall back to the deprecated
            // signatures field. Only the first signer is hashed.
            val sigs = if (Build.VERSION.SDK_INT >= 28) {
                val packageInfo = context.packageManager.getPackageInfo(packagename, PackageManager.GET_SIGNING_CERTIFICATES)
                packageInfo.signingInfo.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                val packageInfo = context.packageManager.getPackageInfo(packagename, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                packageInfo.signatures
            }
            // No signers gives null, as does a lookup failure such as an uninstalled package.
            return if (sigs != null && sigs.isNotEmpty()) {
                md5Hex(sigs[0].toByteArray())
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Returns the minimum SDK version needed to install the APK.
     *
     * @return  version (API Level) or 8 as default.
     */
    fun getMinSdkVersion(context: Context, packageName: String): Int {
        val defaultAPILevel = 8
        try {
            // The package must be installed. Its compiled manifest is read through the binary XML
            // parser.
            val ctx: Context = context.createPackageContext(packageName, 0)
            val parser = ctx.assets.openXmlResourceParser("AndroidManifest.xml")
            var type: Int
            while (parser.nextToken().also { type = it } != XmlPullParser.END_DOCUMENT) {
                // The first minSdkVersion on the first uses-sdk tag wins. A missing tag, a missing
                // package or a non-numeric value returns 8.
                if (type != XmlPullParser.START_TAG) continue
                if (parser.name != "uses-sdk") continue
                for (i in 0 until parser.attributeCount) {
                    val attributeName = parser.getAttributeName(i)
                    if (attributeName == "minSdkVersion") {
                        val attributeValue = parser.getAttributeValue(i)
                        return attributeValue.toInt()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return defaultAPILevel
    }

    /**
     * Returns true if the path ends with .apk or has a valid xapk extension.
     */
    fun hasSupportedExtension(path: String): Boolean {
        // ".apk" is matched case-sensitively.
        return path.endsWith(".apk") || XapkUtil.isXapkValidExtension(path)
    }

    /**
     * Returns the MD5 checksum of the file or null.
     */
    fun checkSum(filePath: String): String? {
        return try {
            val md = MessageDigest.getInstance("MD5")
            // Reads the file in 8 KB chunks and pads the hex to 32 digits, as md5Hex does. Any I/O
            // failure gives null.
            FileInputStream(filePath).use { complete ->
                val buffer = ByteArray(8192)
                var len: Int
                while (complete.read(buffer).also { len = it } > 0) {
                    md.update(buffer, 0, len)
                }
            }
            val messageDigest = md.digest()
            val hexString = BigInteger(1, messageDigest)
            var checkSum = hexString.toString(16)
            while (checkSum.length < 32) checkSum = String.format("0%s", checkSum)
            checkSum
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

}
