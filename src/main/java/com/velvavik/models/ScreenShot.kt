/*
 * Represents one screenshot of an app listing, read from JSON by fromJSONObject and passed between
 * Android components as a Parcelable. The raw image address is kept as is, and two getters build
 * display URLs from it by appending parameters held on UptodownApp plus a webp suffix.
 * checkFieldAppScreenshots reports JSON keys that fromJSONObject does not read and expected keys
 * that the object lacks.
 */
package com.velvavik.models

import android.os.Parcel
import android.os.Parcelable
import com.velvavik.UptodownApp
import org.json.JSONException
import org.json.JSONObject

class ScreenShot() : Parcelable {
    var url: String? = null
    var orden = 0
    /**
     * Taken from "programadeldia" and stored as an int; it stays 0 when that key is absent or
     * null.
     */
    var imageFeatured = 0

    constructor(source: Parcel) : this() {
        url = source.readString()
        orden = source.readInt()
        imageFeatured = source.readInt()
    }

    /**
     * The expected keys are the three that fromJSONObject reads. For example,
     * {"imagen":"u","orden":1} reports nothing unused and "Field missed: programadeldia" after the
     * separator.
     */
    fun checkFieldAppScreenshots(jsonObjectData: JSONObject): String {
        val res = StringBuilder()
        val listFields = arrayListOf<String>(
            "imagen",
            "orden",
            "programadeldia"
        )
        try {
            val listNewFields = arrayListOf<String>()
            val keysJson = jsonObjectData.keys()
            while (keysJson.hasNext()) {
                val key = keysJson.next()
                if (listFields.contains(key)) listFields.remove(key)
                else {
                    listNewFields.add(key)
                    res.append("Field unused: $key: ${jsonObjectData.get(key)}")
                    res.append('\n')
                }
            }
            res.append("-----")
            res.append('\n')
            listFields.forEach {
                res.append("Field missed: $it")
                res.append('\n')
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return res.toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Recomputed on every access, so a change to url or to the app-level params shows up at once.
     * With url u and params p the result is "up:webp". A null url gives null rather than a string
     * containing "null".
     */
    val urlThumbnailWithParams: String?
        get() = if (url != null) {
            "$url${UptodownApp.screenshotThumbnailParams}:webp"
        } else null

    val urlWithParams: String?
        get() = if (url != null) {
            "$url${UptodownApp.screenshotParams}:webp"
        } else null

    /**
     * Writes in the order that the Parcel constructor reads.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeInt(orden)
        dest.writeInt(imageFeatured)
    }

    companion object {
        @Throws(JSONException::class)
        fun fromJSONObject(jsonObjectScreenshot: JSONObject): ScreenShot {
            val screenShot = ScreenShot()
            // Each key is optional; missing or JSON-null keys keep the defaults of null and 0,
            // while a non-numeric int value makes getInt throw JSONException.
            if (!jsonObjectScreenshot.isNull("imagen")) {
                screenShot.url = jsonObjectScreenshot.getString("imagen")
            }
            if (!jsonObjectScreenshot.isNull("orden")) {
                screenShot.orden = jsonObjectScreenshot.getInt("orden")
            }
            if (!jsonObjectScreenshot.isNull("programadeldia")) {
                screenShot.imageFeatured = jsonObjectScreenshot.getInt("programadeldia")
            }
            return screenShot
        }

        @JvmField
        var CREATOR: Parcelable.Creator<ScreenShot> = object : Parcelable.Creator<ScreenShot> {
            override fun createFromParcel(source: Parcel): ScreenShot {
                return ScreenShot(source)
            }

            override fun newArray(size: Int): Array<ScreenShot?> {
                return arrayOfNulls(size)
            }
        }
    }
}
