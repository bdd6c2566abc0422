/*
 * Refreshes, in the background, the stable app versions stored for this device. loadData starts an
 * AsyncTask that runs refreshNpgStableVersions. That method rate-limits itself with a stored
 * timestamp, downloads the supported-device list and picks the entry that matches this device's
 * manufacturer, brand, model and hardware. It then downloads the stable versions and replaces the
 * database rows with those for the matched deviceId. The preference timestamp is the only state
 * kept between runs and decides whether a call does any network work, and each outcome is logged
 * to Firebase Analytics only when analytics is allowed.
 */
package com.velvavik.tv

import android.content.Context
import android.os.AsyncTask
import com.google.firebase.analytics.FirebaseAnalytics
import com.velvavik.UptodownApp
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.models.DeviceInfo
import com.velvavik.models.NpgStableVersion
import com.velvavik.models.RespuestaJson
import com.velvavik.util.DBManager
import com.velvavik.util.Log
import com.velvavik.util.WSHelper
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Загрузка совместимых устройств NPG и их стабильных версий.
 */

class NpgStableAppsLoader(private val context: Context) {
    
    fun loadData() {
        // The thread pool executor lets this run alongside other AsyncTasks instead of waiting on
        // the default serial executor.
        AsyncTaskGetJsonNpg(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
    
    class AsyncTaskGetJsonNpg(npgStableAppsLoader: NpgStableAppsLoader) : AsyncTask<Void?, Void?, Void?>() {
        /**
         * A weak reference means the task does not keep the loader and its Context alive; if the
         * loader has been collected, get() returns null and nothing is refreshed.
         */
        private val mPersonDataBaseLoader: WeakReference<NpgStableAppsLoader> =
            WeakReference(npgStableAppsLoader)
        
        override fun doInBackground(vararg params: Void?): Void? {
            try {
                mPersonDataBaseLoader.get()?.refreshNpgStableVersions()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }
    
    class NpgSupportedDevice {
        /**
         * Stays -1 when the JSON entry has no deviceId.
         */
        var deviceId: Int = -1
        var manufacturer: String? = null
        var brand: String? = null
        var model: String? = null
        var hardware: String? = null
    }
    
    private fun refreshNpgStableVersions() {
        // The value is the string of epoch milliseconds written further down; debug builds discard
        // it so every run refreshes.
        var lastCheck = SettingsPreferences.getLastTimeNpgStableVersionsChecked(context)
        
        if (UptodownApp.isDebugVersion()) {
            lastCheck = null
        }
        
        // A refresh happens when no time is stored or more than 93600000 ms (26 hours) have
        // passed; a check at 10:00 allows the next one after 12:00 the following day.
        if (lastCheck == null || System.currentTimeMillis() - lastCheck.toLong() > 93600000) {
            val firebaseAnalytics = if (SettingsPreferences.isAnalyticsAllowed(context)) {
                FirebaseAnalytics.getInstance(context)
            } else null
            // The time is stored before any request, so a failed request also waits the full
            // interval before it is tried again.
            SettingsPreferences.setLastTimeNpgStableVersionsChecked(context, System.currentTimeMillis().toString())
            
            val wsHelper = WSHelper(context)
            firebaseAnalytics?.logEvent("npg_devices_requested", null)
            
            val respuestaNpgDevice: RespuestaJson? = wsHelper.npgDevices
            if (respuestaNpgDevice == null || respuestaNpgDevice.error || respuestaNpgDevice.json == null) {
                firebaseAnalytics?.logEvent("npg_devices_request_fail", null)
                if (UptodownApp.isDebugVersion()) {
                    Log.appendLog(context, "NpgStableAppsLoader npg_devices_request_fail")
                }
                return
            }
            
            if (UptodownApp.isDebugVersion()) {
                Log.appendLog(context, "NpgStableAppsLoader npgDevices= " + respuestaNpgDevice.json)
            }
            
            val deviceInfo = DeviceInfo()
            deviceInfo.loadFullInfo(context)
            
            val npgSupportedDevice = findMatchingDevice(respuestaNpgDevice.json!!, deviceInfo)
            
            if (npgSupportedDevice == null) {
                // A time a week ahead is stored; the elapsed difference stays negative until then,
                // so the next refresh comes about 8 days 2 hours later (7 days plus 26 hours).
                val nextWeek = System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000L // + 7 дней
                SettingsPreferences.setLastTimeNpgStableVersionsChecked(context, nextWeek.toString())
                firebaseAnalytics?.logEvent("npg_device_not_found", null)
                if (UptodownApp.isDebugVersion()) {
                    Log.appendLog(context, "NpgStableAppsLoader npg_device_not_found")
                }
                return
            }
            
            firebaseAnalytics?.logEvent("npg_stable_versions_requested", null)
            if (UptodownApp.isDebugVersion()) {
                Log.appendLog(context, "NpgStableAppsLoader npg_stable_versions_requested")
            }
            
            val respuestaNpgStableVersions: RespuestaJson? = wsHelper.npgStableVersions
            
            if (respuestaNpgStableVersions != null && !respuestaNpgStableVersions.error && respuestaNpgStableVersions.json != null) {
                if (UptodownApp.isDebugVersion()) {
                    Log.appendLog(context, "NpgStableAppsLoader npgStableVersions= " + respuestaNpgStableVersions.json)
                }
                
                // This runs only after a device match, so an unmatched device keeps whatever
                // versions were stored before.
                saveNpgStableVersions(respuestaNpgStableVersions.json!!, npgSupportedDevice.deviceId)
            } else {
                firebaseAnalytics?.logEvent("npg_stable_versions_request_fail", null)
                if (UptodownApp.isDebugVersion()) {
                    Log.appendLog(context, "NpgStableAppsLoader npg_stable_versions_request_fail")
                }
            }
        }
    }
    
    /**
     * Returns the first entry whose manufacturer, brand, model and hardware equal the DeviceInfo
     * values, or null. Absent fields stay null, and null equals null for the first three, but
     * hardware must be present: an entry that matches everywhere except a missing hardware field
     * is skipped.
     */
    private fun findMatchingDevice(jsonDevicesSupported: String, deviceInfo: DeviceInfo): NpgSupportedDevice? {
        val jArrayResultado = JSONArray(jsonDevicesSupported)
        val longitud = jArrayResultado.length()
        for (i in 0 until longitud) {
            val jsonObject = jArrayResultado.getJSONObject(i)
            val device = NpgSupportedDevice()
            
            if (!jsonObject.isNull("deviceId"))
                device.deviceId = jsonObject.getInt("deviceId")
            if (!jsonObject.isNull("manufacturer"))
                device.manufacturer = jsonObject.getString("manufacturer")
            if (!jsonObject.isNull("brand"))
                device.brand = jsonObject.getString("brand")
            if (!jsonObject.isNull("model"))
                device.model = jsonObject.getString("model")
            if (!jsonObject.isNull("hardware"))
                device.hardware = jsonObject.getString("hardware")
            
            if (deviceInfo.manufacturer == device.manufacturer &&
                deviceInfo.brand == device.brand &&
                deviceInfo.model == device.model &&
                device.hardware != null &&
                deviceInfo.hardware == device.hardware) {
                return device
            }
        }
        
        return null
    }
    
    /**
     * Clears all stored stable versions, then inserts only entries whose deviceId equals the given
     * one. getInt throws when an entry lacks deviceId; that ends the loop and keeps the rows
     * inserted so far, and the finally block still closes the database.
     */
    @Throws(JSONException::class)
    private fun saveNpgStableVersions(jsonNpgStableVersions: String, deviceId: Int) {
        val jArrayResultado = JSONArray(jsonNpgStableVersions)
        val dbManager = DBManager.getInstance(context)
        dbManager.abrir()
        try {
        dbManager.deleteNpgStableVersions()
        val longitud = jArrayResultado.length()
        for (i in 0 until longitud) {
            val jsonObject = jArrayResultado.getJSONObject(i)
            if (jsonObject.getInt("deviceId") == deviceId) {
                val app = NpgStableVersion()
                app.loadFromJson(jsonObject)
                dbManager.insertNpgStableVersion(deviceId, app)
            }
        }
        } finally {
            dbManager.cerrar()
        }
    }
    
    /**
     * Builds a report comparing one device object's keys with the five known fields. Known keys
     * are removed from fieldsStandard as they are met, so what remains are the missing ones. For
     * example, {deviceId, brand, extra: 5} gives "Field unused: extra: 5", then "-----", then
     * missed manufacturer, model and hardware.
     */
    fun checkFieldsNpgDevices(jsonObjectData: JSONObject): String {
        val stringBuilder = java.lang.StringBuilder()
        val fieldsStandard = ArrayList<String>()
        fieldsStandard.add("deviceId")
        fieldsStandard.add("manufacturer")
        fieldsStandard.add("brand")
        fieldsStandard.add("model")
        fieldsStandard.add("hardware")
        
        try {
            val fieldsUnused = ArrayList<String>()
            val iterator: Iterator<String> = jsonObjectData.keys()
            while (iterator.hasNext()) {
                val field = iterator.next()
                if (fieldsStandard.contains(field)) {
                    fieldsStandard.remove(field)
                    continue
                }
                fieldsUnused.add(field)
                stringBuilder.append("Field unused: $field: ")
                stringBuilder.append(jsonObjectData[field])
                stringBuilder.append('\n')
            }
            
            stringBuilder.append("-----")
            stringBuilder.append('\n')
            for (field in fieldsStandard) {
                stringBuilder.append("Field missed: $field")
                stringBuilder.append('\n')
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        return stringBuilder.toString()
    }
}
