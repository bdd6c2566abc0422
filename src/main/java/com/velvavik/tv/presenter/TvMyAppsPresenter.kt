/*
 * Leanback presenter that turns an App into a focusable ImageCardView with a square main image
 * sized by tv_card_height. Binding sets the title to the app's name and the content line to the
 * update label when the status is OUTDATED, or else to the version name. The icon comes from the
 * installed package. Unbinding drops the image so recycled cards hold no old icon.
 */
package com.velvavik.tv.presenter

import android.content.pm.PackageManager
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.velvavik.R
import com.velvavik.models.App

/** Card of an installed app: icon, name, and its version or "Update" when one is pending. */
class TvMyAppsPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = ImageCardView(parent.context)
        // Both focus flags let the D-pad and touch select the card.
        cardView.isFocusable = true
        cardView.isFocusableInTouchMode = true
        val size = parent.resources.getDimensionPixelSize(R.dimen.tv_card_height)
        cardView.setMainImageDimensions(size, size)
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val app = item as App
        val cardView = viewHolder.view as ImageCardView
        val context = cardView.context
        cardView.titleText = app.name
        cardView.contentText = if (app.status == App.Status.OUTDATED) {
            context.getString(R.string.updates_button_update_app)
        } else {
            app.versionName
        }
        cardView.mainImage = try {
            // An app not installed on this device throws NameNotFoundException, and the launcher
            // icon is shown instead.
            context.packageManager.getApplicationIcon(app.packagename)
        } catch (e: PackageManager.NameNotFoundException) {
            ContextCompat.getDrawable(context, R.drawable.ic_launcher)
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder.view as ImageCardView).mainImage = null
    }
}
