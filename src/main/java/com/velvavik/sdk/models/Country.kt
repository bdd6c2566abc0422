package com.velvavik.sdk.models

import android.content.Context
import org.json.JSONObject
import java.util.Locale

/** A country of the IAP screen's list (asset country_vat.json). */
class Country {
    var name: String? = null
    var code: String? = null

    /** The name shows in the device's language where the code is a known country, else as given. */
    fun fromJSONObject(json: JSONObject, context: Context) {
        code = json.optString("code", null)
        name = json.optString("name", null)
        val locale = context.resources.configuration.locales[0]
        val localName = code?.let { Locale("", it).getDisplayCountry(locale) }
        if (!localName.isNullOrEmpty() && localName != code) name = localName
    }
}
