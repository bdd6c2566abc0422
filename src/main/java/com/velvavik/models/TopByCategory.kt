/*
 * Pairs a category with its apps and a recent flag; the defaults are a new Category(), an empty
 * list and false.
 */
package com.velvavik.models

class TopByCategory(
    category: Category = Category(),
    apps: ArrayList<AppInfo> = java.util.ArrayList(),
    recent: Boolean = false
) {
    var category: Category
    var apps: ArrayList<AppInfo>
    var isRecent: Boolean

    init {
        this.category = category
        this.apps = apps
        this.isRecent = recent
    }
}
