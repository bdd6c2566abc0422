package com.velvavik.tv.model

/** A card of the "manage apps" row; the id tells which screen it opens. */
class TvManageAppsItem {
    var id = 0
    var name: String? = null
    var drawableId = 0
}
