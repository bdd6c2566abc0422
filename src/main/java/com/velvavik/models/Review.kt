/*
 * Models a user review or reply on a program, built from JSON by fromJson or parseJson and passed
 * between Android components as a Parcelable. The JSON's flat user name and avatar keys are folded
 * into a nested User, which is parceled through its own Parcelable support. Two key-check methods
 * report which keys of a JSON object are unknown or absent, one for replies and one for reviews;
 * the reply list lacks rating and answers_total. textFormatted turns the stored text into styled
 * HTML for display.
 */
package com.velvavik.models

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.text.Html
import android.text.Spanned
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Review() : Parcelable {
    var id = 0
    var user: User? = null
    /**
     * fromJson never sets this, so after JSON parsing it stays 0.
     */
    var idPrograma = 0
    var unix_time: String? = null
    var text: String? = null
    var rating = 0
    var answersCount = 0
    var timeAgo: String? = null
    var likes = 0
    /**
     * Kept as an int straight from "isAuthorVerified"; fromJson does not convert it to a boolean.
     */
    var authorVerified = 0

    /**
     * Field order must match writeToParcel exactly. The User class loader is passed so that the
     * nested parcelable can be instantiated.
     */
    constructor(source: Parcel) : this() {
        id = source.readInt()
        user = source.readParcelable(User::class.java.classLoader)
        idPrograma = source.readInt()
        unix_time = source.readString()
        text = source.readString()
        rating = source.readInt()
        answersCount = source.readInt()
        timeAgo = source.readString()
        likes = source.readInt()
        authorVerified = source.readInt()
    }

    /**
     * Uses the same key comparison as checkFieldsReviewsInfo, but a reply is not expected to carry
     * rating or answers_total, so those keys are listed as unused if present.
     */
    fun checkFieldsRepliesInfo(jsonObjectData: JSONObject): String {
        val res = StringBuilder()
        val listFields = arrayListOf<String>(
            "id",
            "nombre_usuario",
            "avatar_usuario",
            "unix_time",
            "text",
            "timeAgo",
            "likes",
            "isAuthorVerified"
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

    /**
     * Example: a review JSON with every expected key plus "lang":"en" yields "Field unused: lang:
     * en" followed only by "-----", since no expected key is missed.
     */
    fun checkFieldsReviewsInfo(jsonObjectData: JSONObject): String {
        val res = StringBuilder()
        val listFields = arrayListOf<String>(
            "id",
            "nombre_usuario",
            "avatar_usuario",
            "unix_time",
            "text",
            "rating",
            "answers_total",
            "timeAgo",
            "likes",
            "isAuthorVerified"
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

    val textFormatted: Spanned?
        get() {
            // Returns null rather than an empty span when there is no text.
            if (text == null) return null
            // Newlines are turned into <br /> because HTML parsing collapses them into spaces. API
            // 24 and later take a mode flag, while older versions only have the one-argument form.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(text!!.replace("\n", "<br />"), Html.FROM_HTML_MODE_LEGACY)
            } else {
                Html.fromHtml(text!!.replace("\n", "<br />"))
            }
        }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeParcelable(user, flags)
        dest.writeInt(idPrograma)
        dest.writeString(unix_time)
        dest.writeString(text)
        dest.writeInt(rating)
        dest.writeInt(answersCount)
        dest.writeString(timeAgo)
        dest.writeInt(likes)
        dest.writeInt(authorVerified)
    }

    companion object {
        @Throws(JSONException::class)
        fun fromJson(jsonObject: JSONObject): Review {
            val review = Review()
            if (!jsonObject.isNull("id")) review.id = jsonObject.getInt("id")
            // A User is created only when a name is present, so an avatar without a name is
            // ignored and user stays null.
            if (!jsonObject.isNull("nombre_usuario")) {
                val user = User()
                user.name = jsonObject.getString("nombre_usuario")
                if (!jsonObject.isNull("avatar_usuario")) user.avatar =
                    jsonObject.getString("avatar_usuario")
                review.user = user
            }
            if (!jsonObject.isNull("unix_time")) review.unix_time =
                jsonObject.getString("unix_time")
            if (!jsonObject.isNull("text")) review.text = jsonObject.getString("text")
            if (!jsonObject.isNull("rating")) review.rating = jsonObject.getInt("rating")
            if (!jsonObject.isNull("answers_total")) review.answersCount =
                jsonObject.getInt("answers_total")
            if (!jsonObject.isNull("timeAgo")) review.timeAgo = jsonObject.getString("timeAgo")
            if (!jsonObject.isNull("likes")) review.likes = jsonObject.getInt("likes")
            if (!jsonObject.isNull("isAuthorVerified")) review.authorVerified =
                jsonObject.getInt("isAuthorVerified")
            return review
        }

        /**
         * On the first failing element the loop stops and the reviews parsed so far are returned.
         * For example, with three elements whose second is not an object or has a non-numeric int
         * key, the list holds one review.
         */
        fun parseJson(jsonArray: JSONArray): ArrayList<Review> {
            val reviews = ArrayList<Review>()
            try {
                val arraySize = jsonArray.length()
                for (i in 0 until arraySize) {
                    val jsonObjectReview = jsonArray.getJSONObject(i)
                    reviews.add(fromJson(jsonObjectReview))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return reviews
        }

        @JvmField
        var CREATOR: Parcelable.Creator<Review> = object : Parcelable.Creator<Review> {
            override fun createFromParcel(source: Parcel): Review {
                return Review(source)
            }

            override fun newArray(size: Int): Array<Review?> {
                return arrayOfNulls(size)
            }
        }
    }
}
