package com.velvavik.sdk.listeners

/** A row of the country list was clicked. */
interface CountryClickListener {
    fun onCountryClick(position: Int)
}
