/*
 * Renders one horizontal strip of app cards for a category, either a recent list or a top list.
 * bind sets the title and routes a tap on it to the recent or the top see-more callback, depending
 * on isRecent. It then clears the strip and calls addAppCard once per app. Each card shows the
 * app's name and summary, plus a badge whose state comes from a local database lookup. Its icon
 * comes from the shared StaticResources.hashMapIconos cache, from the installed package, or from a
 * Picasso download. The init block, although written last, assigns the views at construction,
 * before any bind.
 */
package com.velvavik.viewholders

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.listener.HomeClickListener
import com.velvavik.models.AppInfo
import com.velvavik.models.TopByCategory
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import com.velvavik.views.RoundedCornersTransformation

/**
 * Unlike the header holder, this one takes a non-null clickListener, so every tap on a card or on
 * the title is forwarded.
 */
class HomeTopHorizontalViewHolder(itemView: View, private val clickListener: HomeClickListener, private val context: Context) : RecyclerView.ViewHolder(itemView) {
    private val rlTitle: RelativeLayout
    private val tvTitle: TextView
    private val llApps: LinearLayout

    private fun handleSeeMoreRecent(topByCategory: TopByCategory, v: View) {
        clickListener.onSeeMoreRecent(topByCategory.category)
    }

    private fun handleSeeMoreTop(topByCategory: TopByCategory, v: View) {
        clickListener.onSeeMoreTop(topByCategory.category)
    }

    private fun handleAppClick(app: AppInfo, v: View) {
        clickListener.onAppInfoClicked(v, app)
    }

    /**
     * isLast adds a right margin so the final card does not sit flush against the end of the
     * strip. With separator = dpToPx(10), a 3-app list gets right margins of 0, 0 and separator.
     */
    private fun addAppCard(info: AppInfo, isLast: Boolean) {
        val separator = StaticResources.dpToPx(10)
        val params = RelativeLayout.LayoutParams(StaticResources.dpToPx(100), RelativeLayout.LayoutParams.WRAP_CONTENT)
        if (isLast) {
            params.setMargins(separator, separator, separator, 0)
        } else {
            params.setMargins(separator, separator, 0, 0)
        }
        // The card is inflated unattached, and its inflated params are then replaced by the fixed
        // 100dp-wide params built above.
        val rl = LayoutInflater.from(context).inflate(
            R.layout.card,
            llApps, false
        ) as RelativeLayout
        rl.layoutParams = params
        val ivLogo = rl.findViewById<ImageView>(R.id.iv_logo_card)
        val tvTitulo = rl.findViewById<TextView>(R.id.tv_titulo_card)
        val tvResumen = rl.findViewById<TextView>(R.id.tv_resumen_card)
        val tvInstalled = rl.findViewById<TextView>(R.id.tv_installed_card)
        rl.setOnClickListener { v: View -> handleAppClick(info, v) }
        rl.isFocusable = true
        tvTitulo.typeface = UptodownApp.tfRobotoBold
        tvResumen.typeface = UptodownApp.tfRobotoLight
        tvTitulo.text = info.nombre
        tvResumen.text = info.descripcioncorta
        // Only installed apps get a visible badge. Others are set to INVISIBLE rather than GONE,
        // so the badge still keeps its space in the card layout.
        val isInstalled = UptodownApp.isAppInstalled(info.packagename)
        if (isInstalled) {
            val db = DBManager.getInstance(context)
            // Both lookups run between abrir and cerrar on the DBManager instance.
            db.abrir()
            val update = db.getUpdate(info.packagename)
            val appDescargada = db.getApp(info.packagename)
            db.cerrar()
            // The update badge needs an update record whose ignoreVersion is 0 and a stored app
            // record whose exclude is 0. If either record is missing or either flag is nonzero,
            // the installed badge is shown instead.
            if (update != null && update.ignoreVersion == 0 && appDescargada != null && appDescargada.exclude == 0) {
                tvInstalled.text = context.getString(R.string.status_download_update)
                tvInstalled.setTextColor(ContextCompat.getColor(context, R.color.blanco))
                tvInstalled.background = ContextCompat.getDrawable(context, R.drawable.bg_status_download_update)
            } else {
                tvInstalled.text = context.getString(R.string.status_download_installed)
                tvInstalled.setTextColor(ContextCompat.getColor(context, R.color.blue_primary))
                tvInstalled.background = ContextCompat.getDrawable(context, R.drawable.bg_status_download_installed)
            }
            tvInstalled.visibility = View.VISIBLE
        } else {
            tvInstalled.visibility = View.INVISIBLE
        }
        var d: Drawable? = null
        // Icons are looked up in order: the shared cache, then the installed package's icon from
        // PackageManager, and finally a Picasso download when neither gives a drawable or the app
        // is not installed.
        if (isInstalled && info.packagename != null) {
            d = StaticResources.hashMapIconos!![info.packagename]
            if (d == null) {
                try {
                    d = context.packageManager.getPackageInfo(info.packagename!!, 0)
                        .applicationInfo.loadIcon(context.packageManager)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The icon is cached by package name, so later cards for the same package skip
                // PackageManager.
                StaticResources.hashMapIconos!![info.packagename!!] = d
            }
        }
        if (d != null) {
            ivLogo.setImageDrawable(d)
        } else {
            // Downloaded icons are drawn with corners rounded by dpToPx(5).
            val iconTransform = RoundedCornersTransformation(StaticResources.dpToPx(5), 0)
            Picasso.get().load(info.iconoWithParams)
                .transform(iconTransform)
                .into(ivLogo)
        }
        llApps.addView(rl)
    }

    fun bind(topByCategory: TopByCategory) {
        tvTitle.text = topByCategory.category.name
        // Each bind replaces the title's earlier listener, so a recycled holder never keeps the
        // previous strip's callback.
        if (topByCategory.isRecent) {
            rlTitle.setOnClickListener { v: View -> handleSeeMoreRecent(topByCategory, v) }
        } else {
            rlTitle.setOnClickListener { v: View -> handleSeeMoreTop(topByCategory, v) }
        }
        // Clearing first stops a recycled strip from keeping the previous category's cards.
        llApps.removeAllViews()
        val appCount = topByCategory.apps.size
        var index = 0
        for (info in topByCategory.apps) {
            // The flag is true only for the final app. With an empty list the loop never runs and
            // the strip stays empty.
            addAppCard(info, index == appCount - 1)
            index++
        }
    }

    init {
        rlTitle = itemView.findViewById(R.id.rl_title_home_top_horizontal)
        tvTitle = itemView.findViewById(R.id.tv_title_home_top_horizontal)
        llApps = itemView.findViewById(R.id.ll_home_top_horizontal)
        tvTitle.typeface = UptodownApp.tfRobotoLight
    }
}
