/*
 * Binds an AppInfo to a featured card with a large image, title, summary, install status badge,
 * logo and crown marker. For installed apps, bind queries the shared DBManager for an update
 * record and an installed record to choose between an update badge and an installed badge. It
 * takes the logo from the StaticResources icon cache or the package manager. Otherwise, or when no
 * local icon is found, the logo comes from the remote icon URL through Picasso. Typefaces are set
 * once in init and everything else on each bind.
 */
package com.velvavik.viewholders

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cesards.cropimageview.CropImageView
import com.squareup.picasso.Picasso
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.listener.HomeClickListener
import com.velvavik.models.AppInfo
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import com.velvavik.views.RoundedCornersTransformation

class CardFeaturedViewHolder(
    itemView: View,
    private val listener: HomeClickListener,
    private val context: Context
) : RecyclerView.ViewHolder(itemView) {
    private val ivFeatured: CropImageView = itemView.findViewById(R.id.iv_featured)
    private val ivLogo: ImageView = itemView.findViewById(R.id.iv_logo_card)
    private val tvTitle: TextView = itemView.findViewById(R.id.tv_titulo_card)
    private val tvSummary: TextView = itemView.findViewById(R.id.tv_resumen_card)
    private val tvInstalled: TextView = itemView.findViewById(R.id.tv_installed_card)
    private val ivCrown: ImageView = itemView.findViewById(R.id.iv_crown_card)
    fun bind(app: AppInfo) {
        // Set on every bind so the click reports the currently bound app; the position is read
        // when the click happens.
        itemView.setOnClickListener(View.OnClickListener { view ->
            listener.onAppInfoClicked(
                view, app, absoluteAdapterPosition
            )
        })
        val imageUrl: String? = app.featureWithParams
        Picasso.get().load(imageUrl).placeholder(R.color.blue_primary).into(ivFeatured)
        tvTitle.text = app.nombre
        tvSummary.text = app.descripcioncorta
        val isInstalled = UptodownApp.isAppInstalled(app.packagename)
        if (isInstalled) {
            val db = DBManager.getInstance(context)
            // Both lookups run between abrir and cerrar on the same instance.
            db.abrir()
            val appObjectUpdate = db.getUpdate(app.packagename)
            val appObjectInstalled = db.getApp(app.packagename)
            db.cerrar()
            // The update badge needs an update record whose version isn't ignored and an installed
            // record that isn't excluded; missing records or either flag nonzero fall back to the
            // installed badge.
            if (appObjectUpdate != null && appObjectUpdate.ignoreVersion == 0 && appObjectInstalled != null && appObjectInstalled.exclude == 0) {
                tvInstalled.text = context.getString(R.string.status_download_update)
                tvInstalled.setTextColor(ContextCompat.getColor(context, R.color.blanco))
                tvInstalled.background = ContextCompat.getDrawable(
                    context, R.drawable.bg_status_download_update
                )
            } else {
                tvInstalled.text = context.getString(R.string.status_download_installed)
                tvInstalled.setTextColor(
                    ContextCompat.getColor(
                        context, R.color.blue_primary
                    )
                )
                tvInstalled.background = ContextCompat.getDrawable(
                    context, R.drawable.bg_status_download_installed
                )
            }
            tvInstalled.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so the card layout doesn't
            // shift.
            tvInstalled.visibility = View.INVISIBLE
        }

        // Local icons are only tried for installed apps; a failed package lookup leaves icon null,
        // which sends this card to the remote logo below.
        var icon: Drawable? = null
        if (isInstalled) {
            if (app.packagename != null) {
                icon = StaticResources.hashMapIconos[app.packagename] as Drawable?
                if (icon == null) {
                    try {
                        icon = context.packageManager.getPackageInfo(
                            app.packagename!!, 0
                        ).applicationInfo.loadIcon(
                            context.packageManager
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    StaticResources.hashMapIconos[app.packagename!!] = icon
                }
            }
        }
        if (icon != null) {
            ivLogo.setImageDrawable(icon)
        } else {
            val transformation =
                RoundedCornersTransformation(StaticResources.dpToPx(5), 0)
            Picasso.get().load(app.iconoWithParams).placeholder(R.drawable.ic_launcher)
                .transform(transformation).into(ivLogo)
        }
        // The crown shows only when fromUnity is exactly 1.
        if (app.fromUnity == 1) {
            ivCrown.visibility = View.VISIBLE
        } else {
            ivCrown.visibility = View.GONE
        }
    }

    init {
        tvTitle.typeface = UptodownApp.tfRobotoBold
        tvSummary.typeface = UptodownApp.tfRobotoLight
        tvInstalled.typeface = UptodownApp.tfRobotoRegular
    }
}
