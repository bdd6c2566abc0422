/*
 * Binds one row of the updates list, showing the app's icon, name and pending version and a single
 * action button whose label and background depend on the download state. bindUpdate combines
 * several sources to pick that state: the shared icon cache and install marker in StaticResources,
 * the update record read from DBManager, whether the downloaded file exists on disk, and whether
 * the updates worker is running. The init block wires the clicks once, and each click forwards the
 * holder's current adapter position to the optional listener. Holders are recycled, so bindUpdate
 * sets every visibility it depends on each time it runs.
 */
package com.velvavik.viewholders

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.listener.UpdateClickListener
import com.velvavik.models.App
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import java.io.File

class UpdatesViewHolder(itemView: View, private val listener: UpdateClickListener?,
                        private val context: Context) : RecyclerView.ViewHolder(itemView) {
    private val ivAppIcon: ImageView = itemView.findViewById(R.id.iv_icono_app)
    private val tvName: TextView = itemView.findViewById(R.id.tv_nombre_app)
    private val pbDownloading: ProgressBar = itemView.findViewById(R.id.progressbar_downloading_update)
    private val tvVersion: TextView = itemView.findViewById(R.id.tv_update_version_app)
    private val rlDownload: RelativeLayout = itemView.findViewById(R.id.rl_download_update_app)
    private val ivExcluded: ImageView = itemView.findViewById(R.id.iv_excluded)
    private val tvDownloadUpdatesApp: TextView = itemView.findViewById(R.id.tv_download_update_app)
    private val vInstalling: View = itemView.findViewById(R.id.v_installing)
    private val rlContainer: RelativeLayout = itemView.findViewById(R.id.rl_contenedor_row_app)

    /**
     * Listeners are attached once per holder and read adapterPosition only at click time, so a
     * recycled holder reports the row it currently shows.
     */
    init {
        rlContainer.setOnClickListener { v -> onRowClick(v) }
        rlContainer.setOnLongClickListener { v -> onRowLongClick(v) }
        rlDownload.setOnClickListener { v -> onAppButtonClick(v) }
        tvName.typeface = UptodownApp.tfRobotoBold
        tvVersion.typeface = UptodownApp.tfRobotoRegular
        tvDownloadUpdatesApp.typeface = UptodownApp.tfRobotoRegular
    }

    private fun onRowClick(v: View) {
        if (listener != null) {
            val position = this@UpdatesViewHolder.adapterPosition
            // NO_POSITION means the row is being removed or the adapter is laying out, so the
            // click is dropped rather than sent with an invalid index.
            if (position != RecyclerView.NO_POSITION) {
                listener.onRowClicked(position)
            }
        }
    }

    private fun onRowLongClick(v: View): Boolean {
        if (listener != null) {
            val position = this@UpdatesViewHolder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                listener.onRowLongClicked(position)
            }
        }
        // Returning true consumes the long press, so no row click is delivered when the finger
        // lifts.
        return true
    }

    private fun onAppButtonClick(v: View) {
        if (listener != null) {
            val position = this@UpdatesViewHolder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                listener.onAppButtonClicked(position)
            }
        }
    }

    /**
     * Each state helper sets only the button label and background; only setUpdateState also
     * changes the progress bar, so bindUpdate sets the bar itself in the other branches.
     */
    private fun setCancelState() {
        tvDownloadUpdatesApp.text = context.getString(android.R.string.cancel)
        rlDownload.background = ContextCompat.getDrawable(context, R.drawable.selector_bg_button_cancel)
    }

    private fun setCancelledState() {
        tvDownloadUpdatesApp.setText(R.string.updates_button_cancelled)
        rlDownload.background = ContextCompat.getDrawable(context, R.drawable.shape_bg_download_button_cancel_pressed)
    }

    private fun setDownloadState() {
        tvDownloadUpdatesApp.setText(R.string.updates_button_download_app)
        rlDownload.background = ContextCompat.getDrawable(context, R.drawable.selector_bg_button_download)
    }

    private fun setInstallingState() {
        tvDownloadUpdatesApp.setText(R.string.installing)
        rlDownload.background = ContextCompat.getDrawable(context, R.drawable.selector_bg_button_install)
    }

    private fun setResumeState() {
        tvDownloadUpdatesApp.setText(R.string.updates_button_resume)
        rlDownload.background = ContextCompat.getDrawable(context, R.drawable.selector_bg_button_download)
    }

    private fun setUpdateState() {
        tvDownloadUpdatesApp.setText(R.string.updates_button_update_app)
        rlDownload.background = ContextCompat.getDrawable(context, R.drawable.selector_bg_button_install)
        pbDownloading.visibility = View.INVISIBLE
    }

    fun bindUpdate(app: App) {
        // Reset because an excluded row hides the button at the end of a previous bind.
        rlDownload.visibility = View.VISIBLE
        // Icons are cached by package name: if the package lookup throws, the launcher icon is
        // used, and that fallback is cached too, so later binds do not repeat the failing lookup.
        var drawable = StaticResources.hashMapIconos[app.packagename!!]
        if (drawable == null) {
            drawable = try {
                val packageInfo = context.packageManager.getPackageInfo(app.packagename!!, 0)
                packageInfo.applicationInfo.loadIcon(context.packageManager)
            } catch (e: Exception) {
                val fallbackIcon = ContextCompat.getDrawable(context, R.drawable.ic_launcher)
                e.printStackTrace()
                fallbackIcon
            }
            StaticResources.hashMapIconos[app.packagename!!] = drawable
        }
        ivAppIcon.setImageDrawable(drawable)
        tvName.text = app.name
        // The database is opened and closed around one query on each bind.
        val dbManager = DBManager.getInstance(context)
        dbManager.abrir()
        val update = dbManager.getUpdate(app.packagename)
        dbManager.cerrar()
        if (update != null) {
            tvVersion.text = update.versionName
        }
        // Holders are recycled, so the installing overlay and bar must be reset for every row.
        vInstalling.visibility = View.GONE
        pbDownloading.isIndeterminate = false
        // A package that is currently installing takes priority over every download state and
        // shows an indeterminate bar.
        val stringPackageNameInstalling = StaticResources.rootPackagenameInstalling
        if (stringPackageNameInstalling != null && stringPackageNameInstalling.equals(app.packagename, ignoreCase = true)) {
            vInstalling.visibility = View.VISIBLE
            setInstallingState()
            pbDownloading.visibility = View.VISIBLE
            pbDownloading.isIndeterminate = true
        } else if (update != null) {
            // The download states below apply only when a file name is recorded and that file
            // exists in the downloads directory.
            if (update.nameApkFile != null && (File("${StaticResources.getPathDownloads(context)}${update.nameApkFile}").exists())) {
                // A flagged, still-running download shows Cancel while the worker runs and Resume
                // once it has stopped.
                if (update.downloading == 1) {
                    pbDownloading.visibility = View.VISIBLE
                    pbDownloading.progress = update.progress
                    if (UptodownApp.isDownloadUpdatesWorkerRunning()) {
                        setCancelState()
                    } else {
                        setResumeState()
                    }
                } else if (update.progress in 0..99) {
                    pbDownloading.visibility = View.VISIBLE
                    pbDownloading.progress = update.progress
                    if ((!UptodownApp.isDownloadUpdatesWorkerRunning() || !UptodownApp.downloadAll())) {
                        // The extension check is case-sensitive, so a name ending in ".APK" skips
                        // parsing and goes straight to the Update state.
                        if (update.nameApkFile!!.endsWith(".apk", ignoreCase = false)) {
                            //Validamos si la descarga del update es válida
                            var info: PackageInfo? = null
                            try {
                                info = context.packageManager.getPackageArchiveInfo(StaticResources.getPathDownloads(context) + update.nameApkFile, PackageManager.GET_ACTIVITIES)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            // An archive that parses with a package name and version name is
                            // treated as complete and installable; anything else is treated as
                            // partial and offered for resume.
                            if (info != null && info.versionName != null && info.packageName != null) {
                                setUpdateState()
                            } else {
                                setResumeState()
                            }
                        } else {
                            setUpdateState()
                        }
                    } else {
                        setCancelState()
                    }
                } else {
                    // Progress outside 0 to 99, for example 100, means the file is finished, so
                    // the button offers Update.
                    setUpdateState()
                }
            } else {
                if (update.progress > 0) {
                    update.progress = 0
                    update.downloading = 0
                }
                // During a download-all batch, rows whose package is not queued show Cancelled and
                // queued rows show Cancel; outside a batch the row offers Download.
                if (UptodownApp.isDownloadUpdatesWorkerRunning() && (UptodownApp.downloadAll())) {
                    if ((!UptodownApp.isInUpdatesQueue(app.packagename!!) && update.downloading != 1)) {
                        setCancelledState()
                    } else {
                        setCancelState()
                    }
                } else {
                    setDownloadState()
                }
                // Without a file there is no progress to show.
                pbDownloading.visibility = View.INVISIBLE
            }
        } else {
            setDownloadState()
        }
        // Exclusion, whether of the app or of this version, overrides every state above: the
        // button and bar are hidden and the excluded mark is shown.
        if (app.exclude == 1 || (update != null && update.ignoreVersion == 1)) {
            ivExcluded.visibility = View.VISIBLE
            rlDownload.visibility = View.GONE
            pbDownloading.visibility = View.INVISIBLE
        } else {
            ivExcluded.visibility = View.GONE
        }
    }
}
