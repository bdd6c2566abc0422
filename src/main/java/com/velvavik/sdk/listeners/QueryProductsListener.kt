package com.velvavik.sdk.listeners

import com.velvavik.sdk.models.Product

/** Receives the products on sale, from UptodownSdk.queryProducts. */
interface QueryProductsListener {
    fun onQueryProductsReceived(products: List<Product>)
    fun onQueryProductsFailed(code: Int, msg: String)
}
