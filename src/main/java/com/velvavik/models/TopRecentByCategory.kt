/*
 * Pairs a category with its app list; the defaults are a new Category() and an empty list.
 */
package com.velvavik.models

class TopRecentByCategory(
    category: Category = Category(),
    apps: ArrayList<AppInfo> = java.util.ArrayList()
) {
    var category: Category
    var apps: ArrayList<AppInfo>

    init {
        this.category = category
        this.apps = apps
    }
}
