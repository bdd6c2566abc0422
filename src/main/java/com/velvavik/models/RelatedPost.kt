/*
 * Holds one related-post entry as five nullable strings and passes it between Android components
 * through Parcel, writing and reading the fields in one fixed order. It can also compare a JSON
 * object's keys with a list of expected keys and return a text report of extra and absent keys.
 */
package com.velvavik.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

class RelatedPost() : Parcelable {
    var link: String? = null
    var imageUrl: String? = null
    var date: String? = null
    var title: String? = null
    var badge: String? = null

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side shifts every field
     * into the wrong property.
     */
    constructor(source: Parcel) : this() {
        link = source.readString()
        imageUrl = source.readString()
        date = source.readString()
        title = source.readString()
        badge = source.readString()
    }

    /**
     * Each key found in the JSON is struck from the expected list and unknown keys are reported
     * with their values. Then comes a separator, then every expected key never seen. Example:
     * {"link":"a","x":1} gives "Field unused: x: 1", "-----", then missed imagen, date, title,
     * badge. On an exception the partial report is returned.
     */
    fun checkRelatedPostInfo(jsonObjectData: JSONObject): String {
        val res = StringBuilder()
        val listFields = arrayListOf<String>("link", "imagen", "date", "title", "badge")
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

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(link)
        parcel.writeString(imageUrl)
        parcel.writeString(date)
        parcel.writeString(title)
        parcel.writeString(badge)
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<RelatedPost> = object : Parcelable.Creator<RelatedPost> {
            override fun createFromParcel(source: Parcel): RelatedPost {
                return RelatedPost(source)
            }

            override fun newArray(size: Int): Array<RelatedPost?> {
                return arrayOfNulls(size)
            }
        }
    }
}
