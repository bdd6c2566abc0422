/*
 * Binds the featured header at the top of the home list. It loads the header image with Picasso,
 * sets the title and subtitle, and rebuilds a row of tappable category labels. A tap on the whole
 * item goes to onProgramDayClicked, and a tap on a label goes to onCategoryClicked with that
 * label's Category. After an image load succeeds in portrait, it records the image's laid-out
 * height in the shared StaticResources.heightImageFeature field, but only while that field is
 * still 0. The holder expects bind to be called each time it is reused.
 */
package com.velvavik.viewholders

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.adapters.HomeAdapter
import com.velvavik.listener.HomeClickListener
import com.velvavik.models.Category
import com.velvavik.util.StaticResources
import com.velvavik.views.FullWidthImageView

import java.util.ArrayList

/**
 * When clickListener is null, taps on both the header and the category labels do nothing. context
 * is used here only to inflate the category labels.
 */
class HomeHeaderViewHolder(itemView: View, private val clickListener: HomeClickListener?, private val context: Context) : RecyclerView.ViewHolder(itemView) {
    var ivHeader: ImageView
    private val tvSubtitle: TextView
    private val tvTitle: TextView
    private val llCategories: LinearLayout

    init {
        // The tap handler reads adapterPosition when the tap happens, not when the holder is
        // built.
        itemView.setOnClickListener { handleHeaderClick(itemView) }
        ivHeader = itemView.findViewById(R.id.iv_header_home)
        tvSubtitle = itemView.findViewById(R.id.tv_subtitulo_header)
        tvTitle = itemView.findViewById(R.id.tv_titulo_header)
        llCategories = itemView.findViewById(R.id.ll_categories)
        tvSubtitle.typeface = UptodownApp.tfRobotoLight
        tvTitle.typeface = UptodownApp.tfRobotoBold
    }

    private fun handleHeaderClick(itemView: View) {
        if (clickListener != null) {
            val position = adapterPosition
            // NO_POSITION means the item is being removed or the adapter is mid-update, so the tap
            // is dropped instead of being reported for a stale header.
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onProgramDayClicked(itemView)
            }
        }
    }

    private fun handleCategoryClick(category: Category, v: View?) {
        clickListener?.onCategoryClicked(category)
    }

    private fun addCategories(categories: ArrayList<Category>) {
        for (category in categories) {
            // Passing llCategories with attachToRoot false gives the label LinearLayout params
            // without attaching it, and addView below then appends one label per category in list
            // order.
            val tv = LayoutInflater.from(context).inflate(
                R.layout.home_header_category,
                llCategories, false
            ) as TextView
            tv.typeface = UptodownApp.tfRobotoRegular
            tv.text = category.name
            tv.setOnClickListener { v: View? -> handleCategoryClick(category, v) }
            llCategories.addView(tv)
        }
    }

    fun bind(homeHeader: HomeAdapter.HomeHeader) {
        Picasso.get().load(homeHeader.programDay.imagenWithParams)
            .into(ivHeader, object : Callback {
                override fun onSuccess() {
                    // The height is recorded only while the field is still 0 and the device is not
                    // in landscape, so later binds skip the measurement.
                    if (StaticResources.heightImageFeature == 0 && !UptodownApp.isInLandscape()) {
                        if (ivHeader is FullWidthImageView) {
                            val vto = ivHeader.viewTreeObserver
                            // The view may not be measured yet when Picasso reports success, so
                            // the height is read on the next global layout pass, and the listener
                            // then removes itself so it runs once.
                            vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                                override fun onGlobalLayout() {
                                    if (ivHeader is FullWidthImageView) {
                                        StaticResources.heightImageFeature = ivHeader.height
                                        val vto = ivHeader.viewTreeObserver
                                        vto.removeOnGlobalLayoutListener(this)
                                    }
                                }
                            })
                        }
                    }
                }

                override fun onError(e: Exception?) {
                    e?.printStackTrace()
                }
            })
        tvSubtitle.text = homeHeader.programDay.descripcioncorta
        tvTitle.text = homeHeader.programDay.nombre
        // A recycled holder still holds the previous header's labels, so without this clear a
        // header with 3 categories would show 6 after a rebind.
        llCategories.removeAllViews()
        addCategories(homeHeader.categories)
    }
}
