/*
 * Carries a client id, a product, an order id and a developer payload as a Parcelable, so they can
 * ride in an Intent. The nested Product is written with writeParcelable and read back with
 * Product's class loader. Fields are read in the order they are written, and any of them can be
 * null.
 */
package com.velvavik.sdk.models

import android.os.Parcel
import android.os.Parcelable

/** What UptodownSdk.startPayment hands to the IAP screen: who pays for which product and order. */
class PaymentData() : Parcelable {
    var clientId: String? = null
    var product: Product? = null
    var cpOrderId: String? = null
    var developerPayload: String? = null

    private constructor(parcel: Parcel) : this() {
        clientId = parcel.readString()
        // Product's own class loader lets the Parcel find Product.CREATOR.
        product = parcel.readParcelable(Product::class.java.classLoader)
        cpOrderId = parcel.readString()
        developerPayload = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(clientId)
        dest.writeParcelable(product, flags)
        dest.writeString(cpOrderId)
        dest.writeString(developerPayload)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PaymentData> {
            override fun createFromParcel(parcel: Parcel) = PaymentData(parcel)
            override fun newArray(size: Int) = arrayOfNulls<PaymentData>(size)
        }
    }
}
