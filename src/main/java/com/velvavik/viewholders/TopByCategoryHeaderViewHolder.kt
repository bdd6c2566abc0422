/*
 * Binds a featured-app header: it loads the app's feature image with Picasso, rounded at 10 dp,
 * and fills the title with the name and the subtitle with the short description. In landscape, the
 * image height is first replaced with StaticResources.heightFeatureLandscape at full width. A
 * click on the header reports the app and the holder's adapter position to the optional
 * HomeClickListener.
 */
package com.velvavik.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.listener.HomeClickListener
import com.velvavik.models.AppInfo
import com.velvavik.util.StaticResources
import com.velvavik.views.RoundedCornersTransformation

class TopByCategoryHeaderViewHolder(
    itemView: View,
    private val clickListener: HomeClickListener?
) : RecyclerView.ViewHolder(itemView) {

    private val layout: RelativeLayout = itemView.findViewById(R.id.rl_categories_fragment_header)
    private val ivHeader: ImageView = itemView.findViewById(R.id.iv_header_categories)
    private val tvSubtitle: TextView = itemView.findViewById(R.id.tv_subtitle_header_categories)
    private val tvTitle: TextView = itemView.findViewById(R.id.tv_title_header_categories)

    init {
        tvSubtitle.typeface = UptodownApp.tfRobotoLight
        tvTitle.typeface = UptodownApp.tfRobotoBold
    }

    fun bind(app: AppInfo) {
        // The height is only overridden in landscape. Nothing resets it in portrait, so the height
        // from the layout applies there unless an earlier landscape bind changed it.
        if (UptodownApp.isInLandscape()) {
            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                StaticResources.heightFeatureLandscape
            )
            ivHeader.layoutParams = params
        }

        val rounded = RoundedCornersTransformation(StaticResources.dpToPx(10), 0)
        Picasso.get().load(app.featureWithParams)
            .transform(rounded)
            .into(ivHeader, object : Callback {
                override fun onSuccess() {}

                override fun onError(e: Exception?) {
                    if (e != null) {
                        e.printStackTrace()
                    }
                }
            })

        tvSubtitle.text = app.descripcioncorta
        tvTitle.text = app.nombre

        // The listener is set on each bind so that the captured app matches the current item.
        layout.setOnClickListener { handleItemClick(it, app) }
    }

    private fun handleItemClick(view: View, app: AppInfo) {
        clickListener?.onAppInfoClicked(view, app, absoluteAdapterPosition)
    }
}
