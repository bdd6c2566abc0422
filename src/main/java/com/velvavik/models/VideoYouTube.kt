/*
 * Carries a video id and image URL between Android components as a Parcelable, filled from JSON by
 * fromJSONObject. The Parcel constructor must read the two strings in the order writeToParcel
 * writes them. checkFieldAppYoutubeVideos reports which JSON keys are not among the two expected
 * and which expected keys are absent.
 */
package com.velvavik.models

import android.os.Parcel
import android.os.Parcelable

import com.velvavik.UptodownApp

import org.json.JSONException
import org.json.JSONObject

class VideoYouTube() : Parcelable {
    var id: String?= null
    var imageUrl: String?= null

    /**
     * Reads id and then imageUrl, matching the write order; swapping them would exchange the two
     * fields.
     */
    constructor(source: Parcel) : this() {
        id = source.readString()
        imageUrl = source.readString()

    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeString(imageUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * For example, imageUrl "x" with featureParams "p" gives "xp:webp"; a null imageUrl returns
     * null instead of text containing "null".
     */
    val imageUrlWithParams: String?
        get() {
            return if (this.imageUrl != null) {
                "${this.imageUrl}${UptodownApp.featureParams}:webp"
            } else {
                null
            }
        }

    /**
     * Each expected key that is found is removed from listFields, so only the missing keys remain
     * after the loop. For example, the keys id_youtube and title produce an unused line for title,
     * then "-----", then "Field missed: image".
     */
    fun checkFieldAppYoutubeVideos(jsonObjectData: JSONObject):String{
        val sb = StringBuilder()
        val listFields: MutableList<String> = mutableListOf()
        listFields.add("id_youtube")
        listFields.add("image")
        try {
            val listFieldUnused: MutableList<String> = mutableListOf()
            jsonObjectData.keys().forEach {
                if (listFields.contains(it)) {
                    listFields.remove(it)
                } else {
                    listFieldUnused.add(it)
                    sb.appendLine("Field unused: $it: " + "${jsonObjectData.get(it)}")
                }
            }
            sb.appendLine("-----")
            for (s in listFields) {
                sb.appendLine("Field missed: $s")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return sb.toString()
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<VideoYouTube> = object : Parcelable.Creator<VideoYouTube> {
            override fun createFromParcel(source: Parcel): VideoYouTube = VideoYouTube(source)
            override fun newArray(size: Int): Array<VideoYouTube?> = arrayOfNulls(size)
        }

        @Throws(JSONException::class)
        fun fromJSONObject(jsonObjectVideo: JSONObject):VideoYouTube{
            val video = VideoYouTube()

            // isNull is true for an absent key and for a JSON null, so either case leaves the
            // field null instead of throwing.
            if (!jsonObjectVideo.isNull("id_youtube")) {
                video.id = jsonObjectVideo.getString("id_youtube")
            }

            if (!jsonObjectVideo.isNull("image")) {
                video.imageUrl = jsonObjectVideo.getString("image")
            }

            return video
        }
    }
}
