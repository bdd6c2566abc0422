/*
 * Picks an image density multiplier from the device's network state and display.
 * getDensityWithRestrictions reads the screen density, then asks isConnectedFast, which goes
 * through getActiveNetworkInfo and isFastNetworkType. A slow or absent connection lowers the
 * value, while a television UI mode or a matching DeviceInfo brand and model raises it.
 * getScreenSize separately exposes the screen size bits of the configuration, and no state is kept
 * between calls.
 */
package com.velvavik.util

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import com.velvavik.models.DeviceInfo
import kotlin.jvm.JvmStatic

object ImageParams {
    const val webpParam = ":webp"

    /**
     * Any exception from the system service lookup is printed and swallowed, so callers get null
     * just as they would with no active network.
     */
    private fun getActiveNetworkInfo(context: Context): NetworkInfo? {
        var info: NetworkInfo? = null
        try {
            val cm = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            info = cm.activeNetworkInfo
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return info
    }

    /**
     * False when there is no network, it is not connected, its type is slow, or anything throws.
     */
    private fun isConnectedFast(context: Context): Boolean {
        try {
            val info = getActiveNetworkInfo(context)
            return info != null && info.isConnected && isFastNetworkType(
                info.type,
                info.subtype
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    // Only the slow mobile subtypes (2G and similar) count as not fast
    private fun isFastNetworkType(networkType: Int, networkSubtype: Int): Boolean {
        // Types matched by neither branch, including unknown ones, are treated as fast.
        when (networkType) {
            ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX, ConnectivityManager.TYPE_ETHERNET -> return true
            ConnectivityManager.TYPE_MOBILE ->
                return when (networkSubtype) {
                    TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> false
                    else -> true
                }

            else -> return true
        }
    }

    @JvmStatic
    fun getScreenSize(context: Context): Int {
        // Keeps only the size bits, so the result compares directly against the
        // Configuration.SCREENLAYOUT_SIZE_ constants.
        return context.resources.configuration.screenLayout and
                Configuration.SCREENLAYOUT_SIZE_MASK
    }

    fun getDensityWithRestrictions(context: Context): Float {
        val density = context.resources.displayMetrics.density
        // Slow or no connection gives density minus 2, floored at 0.5, so 3.0 gives 1.0 and 2.0
        // gives 0.5.
        if (!isConnectedFast(context)
        ) {
            // mobile
            if (density - 2 < 0.5) {
                return 0.5f
            }
            return density - 2
        }
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // On a fast connection a television UI mode adds 2, so 2.0 becomes 4.0.
        if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return density + 2
        }
        // Otherwise only brand MStar with model SmartTV, both compared ignoring case, gets the
        // same +2; a null brand or model keeps the plain density.
        val deviceInfo = DeviceInfo()
        deviceInfo.loadFullInfo(context)
        return if (deviceInfo.brand == null) {
            density
        } else if (deviceInfo.brand
                .equals("MStar", ignoreCase = true)
        ) {
            if (deviceInfo.model == null) {
                density
            } else if (deviceInfo.model
                    .equals("SmartTV", ignoreCase = true)
            ) {
                density + 2
            } else {
                density
            }
        } else {
            density
        }
    }
}
