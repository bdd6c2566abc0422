package com.velvavik.tv.model

import android.graphics.drawable.Drawable
import androidx.leanback.widget.HeaderItem

/** Row header of the TV home screen: leanback's header with an icon. */
class TvCustomHeaderItem(id: Long, name: String?) : HeaderItem(id, name) {
    var icon: Drawable? = null
}
