/*
 * Success carries the consumed purchase's Receipt; failure carries an error code and message.
 */
package com.velvavik.sdk.listeners

import com.velvavik.sdk.models.Receipt

/** Told how UptodownSdk.consumePurchase ended. */
interface PurchaseListener {
    fun onPurchaseConsumed(receipt: Receipt)
    fun onPurchaseConsumeFailed(code: Int, msg: String)
}
