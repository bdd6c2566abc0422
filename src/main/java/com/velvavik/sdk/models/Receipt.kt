/*
 * Holds a paid order's cpOrderId and product id. Both are parsed from JSON, with missing keys left
 * null, and passed between components as a Parcelable written and read in the same order.
 */
package com.velvavik.sdk.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/** A paid order of a product, as the purchase server returns it. */
class Receipt() : Parcelable {
    var cpOrderId: String? = null
    var productId: String? = null

    fun fromJSONObject(json: JSONObject) {
        cpOrderId = json.optString("cpOrderId", null)
        productId = json.optString("productId", null)
    }

    private constructor(parcel: Parcel) : this() {
        cpOrderId = parcel.readString()
        productId = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(cpOrderId)
        dest.writeString(productId)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Receipt> {
            override fun createFromParcel(parcel: Parcel) = Receipt(parcel)
            override fun newArray(size: Int) = arrayOfNulls<Receipt>(size)
        }
    }
}
