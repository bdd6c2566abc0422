package com.velvavik.sdk.util

import android.content.Context
import com.velvavik.sdk.UptodownSdk

/**
 * The headers every purchase request sends: the app's package and the init token and app id
 * stored by UptodownSdk.init (left out while none is stored).
 */
class Headers(private val context: Context) {
    val headers: MutableMap<String, String>
        get() {
            val sp = context.getSharedPreferences(UptodownSdk.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
            val map = HashMap<String, String>()
            map["packageName"] = context.packageName
            sp.getString(UptodownSdk.SP_KEY_INIT_TOKEN, null)?.let { map["initToken"] = it }
            sp.getString(UptodownSdk.SP_KEY_APPID, null)?.let { map["appID"] = it }
            return map
        }
}
