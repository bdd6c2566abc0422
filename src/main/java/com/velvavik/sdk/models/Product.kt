/*
 * Holds one product's id, title, description, price and currency, all as nullable text.
 * fromJSONObject fills them from a JSON object, and the Parcel constructor rebuilds them in the
 * same field order writeToParcel uses. Price and currency stay separate strings and are only put
 * side by side in toString.
 */
package com.velvavik.sdk.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/** A product on sale, as the purchase server lists it. */
class Product() : Parcelable {
    var id: String? = null
    var title: String? = null
    var description: String? = null
    var price: String? = null
    var currency: String? = null

    fun fromJSONObject(json: JSONObject) {
        // optString with a null fallback leaves a field null, not an empty string, when the key is
        // missing.
        id = json.optString("id", null)
        title = json.optString("title", null)
        description = json.optString("description", null)
        price = json.optString("price", null)
        currency = json.optString("currency", null)
    }

    /**
     * Price and currency are joined with no space: price "1.99" and currency "EUR" print as
     * price=1.99EUR.
     */
    override fun toString(): String = "Product(id=$id, title=$title, price=$price$currency)"

    private constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        title = parcel.readString()
        description = parcel.readString()
        price = parcel.readString()
        currency = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(price)
        dest.writeString(currency)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Product> {
            override fun createFromParcel(parcel: Parcel) = Product(parcel)
            override fun newArray(size: Int) = arrayOfNulls<Product>(size)
        }
    }
}
