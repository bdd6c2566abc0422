package com.velvavik.sdk.listeners

import com.velvavik.sdk.models.Receipt

/** Receives the purchases the user owns, from UptodownSdk.queryInventory. */
interface QueryInventoryListener {
    fun onQueryInventoryReceived(receipts: List<Receipt>)
    fun onQueryInventoryFailed(code: Int, msg: String)
}
