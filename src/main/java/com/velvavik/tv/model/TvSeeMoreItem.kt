package com.velvavik.tv.model

import android.graphics.drawable.Drawable

/** Last card of a home row; opens the full list of its category. */
class TvSeeMoreItem {
    var categoryId = 0
    var categoryName: String? = null
    var drawable: Drawable? = null
}
