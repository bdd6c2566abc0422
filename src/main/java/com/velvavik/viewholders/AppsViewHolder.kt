/*
 * Shows one installed app as a list row with its icon, name and version, plus markers for an app
 * being installed and for an excluded app. bindApp fills the views from an App, reading the shared
 * icon cache and the installing package name in StaticResources. The init block styles the text
 * and routes row clicks and long clicks through onClick and onLongClick to the listener with the
 * current adapter position.
 */
package com.velvavik.viewholders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.listener.AppClickListener
import com.velvavik.models.App
import com.velvavik.util.StaticResources

class AppsViewHolder(
    itemView: View,
    private val listener: AppClickListener?,
    private val context: Context
) : RecyclerView.ViewHolder(itemView) {
    private val ivIcon: ImageView = itemView.findViewById(R.id.iv_icono_app)
    private val tvName: TextView = itemView.findViewById(R.id.tv_nombre_app)
    private val tvVersion: TextView = itemView.findViewById(R.id.tv_current_version_app)
    private val ivExcluded: ImageView = itemView.findViewById(R.id.iv_excluded)
    private val viewInstalling: View = itemView.findViewById(R.id.v_installing)
    private val rowContainer: RelativeLayout
    fun bindApp(app: App?) {
        if (app != null) {
            if (app.packagename != null) {
                // Icons are cached by package name across all rows; a failed lookup caches the
                // launcher icon instead, so that package is not queried again.
                var d = StaticResources.hashMapIconos[app.packagename!!]
                if (d == null) {
                    try {
                        d = context.packageManager.getPackageInfo(
                            app.packagename!!,
                            0
                        ).applicationInfo.loadIcon(
                            context.packageManager
                        )
                    } catch (ex: Exception) {
                        d = ContextCompat.getDrawable(context, R.drawable.ic_launcher)
                        ex.printStackTrace()
                    }
                    StaticResources.hashMapIconos[app.packagename!!] = d
                }
                ivIcon.setImageDrawable(d)
            }
            tvName.text = app.name
            tvVersion.text = app.versionName
            // Reset first because rows are recycled, so the indicator must not linger from an
            // earlier app.
            viewInstalling.visibility = View.GONE
            // The match ignores case; on a match the version text is replaced by the installing
            // string.
            if (StaticResources.rootPackagenameInstalling != null && StaticResources.rootPackagenameInstalling.equals(
                    app.packagename,
                    ignoreCase = true
                )
            ) {
                viewInstalling.visibility = View.VISIBLE
                tvVersion!!.setText(R.string.installing)
            }
            // Only exclude equal to 1 shows the marker; any other value hides it.
            if (app.exclude == 1) {
                ivExcluded.visibility = View.VISIBLE
            } else {
                ivExcluded.visibility = View.GONE
            }
        }
    }

    private fun onClick(view: View) {
        listener?.let {
            // -1 means the holder has no position, for example after its item was removed, so the
            // click is dropped.
            if (adapterPosition != -1) {
                it.onRowClicked(view, adapterPosition)
            }
        }
    }

    private fun onLongClick(view: View): Boolean {
        listener?.let {
            if (adapterPosition != -1) {
                it.onRowLongClicked(view, adapterPosition)
            }
        }
        // Returns true even with no listener, so the long press is always consumed.
        return true
    }

    init {
        rowContainer = itemView.findViewById(R.id.rl_contenedor_row_app)
        tvName.typeface = UptodownApp.tfRobotoBold
        tvVersion!!.typeface = UptodownApp.tfRobotoRegular
        rowContainer.setOnClickListener { view -> onClick(view) }
        rowContainer.setOnLongClickListener { view -> onLongClick(view) }
    }
}
