/*
 * Holds a category's id, name, app list and optional Leanback adapter, and the setters return the
 * same instance so calls can be chained.
 */
package com.velvavik.tv.model

import androidx.leanback.widget.ArrayObjectAdapter
import com.velvavik.models.AppInfo

class TvCategory {
    private var id = 0
    private var name: String? = null
    /**
     * Setting the adapter leaves this list as it is, and filling the list does not change the
     * adapter.
     */
    var apps = ArrayList<AppInfo>()
    private var adapter: ArrayObjectAdapter? = null

    fun getId(): Int = id

    fun setId(id: Int): TvCategory {
        this.id = id
        return this
    }

    fun getName(): String? = name

    fun setName(name: String?): TvCategory {
        this.name = name
        return this
    }

    fun getAdapter(): ArrayObjectAdapter? = adapter

    fun setAdapter(adapter: ArrayObjectAdapter?): TvCategory {
        this.adapter = adapter
        return this
    }
}
