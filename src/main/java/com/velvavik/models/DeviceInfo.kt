package com.velvavik.models

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings

/**
 * The device as the app reports it and checks downloads against. loadBasicInfo reads the
 * identity (id, brand, model, manufacturer, hardware); loadFullInfo adds sdk, ABIs and screen.
 */
class DeviceInfo {
    var deviceId: String? = null
    var brand: String? = null
    var model: String? = null
    var manufacturer: String? = null
    var hardware: String? = null
    var networkType: String? = null
    var sdk: Int = 0
    var abis: Array<String> = arrayOf()
    var displayWidth: Int = 0
    var displayHeight: Int = 0
    var densityDpi: Int = 0

    @SuppressLint("HardwareIds")
    fun loadBasicInfo(context: Context) {
        deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        brand = Build.BRAND
        model = Build.MODEL
        manufacturer = Build.MANUFACTURER
        hardware = Build.HARDWARE
    }

    fun loadFullInfo(context: Context) {
        loadBasicInfo(context)
        sdk = Build.VERSION.SDK_INT
        abis = Build.SUPPORTED_ABIS
        val metrics = context.resources.displayMetrics
        displayWidth = metrics.widthPixels
        displayHeight = metrics.heightPixels
        densityDpi = metrics.densityDpi
    }

    /** True when the download asks for no higher Android version than this device runs. */
    fun isSdkCompatible(download: Download): Boolean = download.minsdk <= sdk

    /** True when the download names no ABIs, or one of them is among this device's. */
    fun isAbiCompatible(download: Download): Boolean {
        val supported = download.supportedAbis
        if (supported.isNullOrEmpty()) return true
        return supported.split(",").any { it.trim() in abis }
    }

    /** True when the download names no densities, or this device's dpi is among them. */
    fun isDensityCompatible(download: Download): Boolean {
        val supported = download.supportedDensities
        if (supported.isNullOrEmpty()) return true
        return supported.any { it.trim() == densityDpi.toString() }
    }

    override fun toString(): String {
        return "DeviceInfo(deviceId=$deviceId, brand=$brand, model=$model, manufacturer=$manufacturer" +
                ", hardware=$hardware, networkType=$networkType, sdk=$sdk, abis=${abis.joinToString(",")}" +
                ", displayWidth=$displayWidth, displayHeight=$displayHeight, densityDpi=$densityDpi)"
    }
}
