package com.velvavik.listener

/** A row of the products list was clicked. */
interface ProductsClickListener {
    fun onRowClicked(position: Int)
}
