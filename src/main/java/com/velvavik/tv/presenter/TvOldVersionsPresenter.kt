package com.velvavik.tv.presenter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import com.velvavik.R
import com.velvavik.models.App
import com.velvavik.models.OldVersion
import com.velvavik.tv.viewholder.TvOldVersionsItemViewHolder

/** Presenter for [OldVersion] */
class TvOldVersionsPresenter : Presenter {

    /** [String] with the package name */
    private var packageName: String? = null

    /** App installed on the device */
    private var installedApp: App? = null


    /**
     * Initializes the [TvOldVersionsPresenter] with the [App]
     * @param appInstalled [App]
     * @see TvOldVersionsPresenter
     */
    constructor(appInstalled: App) {
        // The package name is copied from the app, so both constructors give bind a package name
        // to work with.
        packageName = appInstalled.packagename
        installedApp = appInstalled
    }

    /**
     * Initializes the [TvOldVersionsPresenter] with the [packageName]
     * @param packageName [String]
     * @see TvOldVersionsPresenter
     */
    constructor(packageName: String?) {
        // installedApp stays null on this path.
        this.packageName = packageName
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.tv_old_version_item, parent, false)
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        // Every card gets the same fixed background. No focus-based color is applied here.
        view.setBackgroundColor(ContextCompat.getColor(parent.context, R.color.blanco))
        return TvOldVersionsItemViewHolder(view)
    }

    /**
     * installedApp is null when the presenter was built from a package name only, and packageName
     * itself may be null. bind receives both as they are.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        (viewHolder as TvOldVersionsItemViewHolder).bind(item as OldVersion, viewHolder.view.context, packageName, installedApp)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        // NOTHING
    }
}
