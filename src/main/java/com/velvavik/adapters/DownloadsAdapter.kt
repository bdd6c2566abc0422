/*
 * Lists downloaded package files in a RecyclerView, pairing each File with the Download record
 * that DBManager finds by file name, if there is one. onBindViewHolder first picks a display
 * state: downloading, incomplete, installing or finished. For completed files it then compares the
 * downloaded version code with the installed one to set a status badge. Rows use the downloading
 * layout and DownloadViewHolder with the shared click listener, and setDatos swaps the file list
 * and redraws every row.
 */
package com.velvavik.adapters

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.listener.DownloadClickListener
import com.velvavik.models.Download
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import com.velvavik.viewholders.DownloadViewHolder
import com.velvavik.workers.DownloadApkWorker
import java.io.File
import java.text.DateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class DownloadsAdapter(
    datos: ArrayList<File>,
    private val context: Context,
    private val clickListener: DownloadClickListener?
) : RecyclerView.Adapter<DownloadViewHolder>() {

    private var files: ArrayList<File> = datos

    override fun getItemCount(): Int {
        return files.size
    }

    override fun onBindViewHolder(viewHolder: DownloadViewHolder, position: Int) {

        val file = files[position]

        // The database is opened and closed around this single lookup on every bind, so the record
        // is read fresh each time the row is drawn. The lookup key is the bare file name.
        val myDbHelper = DBManager.getInstance(context)
        myDbHelper.abrir()
        val download = myDbHelper.getDownload(file.name)
        myDbHelper.cerrar()

        if (file.name.endsWith(".apk")) {
            viewHolder.ivIcon.setImageResource(R.drawable.vector_apk)
        } else if (file.name.endsWith(".xapk")) {
            viewHolder.ivIcon.setImageResource(R.drawable.vector_xapk)
        }

        viewHolder.tvName.text = file.name

        if (download != null) {
            // Reset here because the holder may be recycled from a row that showed the
            // indeterminate installing state.
            viewHolder.pb.isIndeterminate = false
            // A row counts as actively downloading only when progress is 1 to 99, the worker is
            // running and the worker reports this record. For example, progress 45 with no running
            // worker falls through to the incomplete or finished branch.
            if (download.progress in 1..99 && UptodownApp.isWorkRunning("downloadApkWorker") &&
                DownloadApkWorker.isDownloading(download)
            ) {
                viewHolder.tvSize.text = String.format(
                    "%s/%s",
                    StaticResources.sizeFormatted(download.downloadedSize),
                    StaticResources.sizeFormatted(download.size)
                )
                // The percentage goes in the date field, so progress 45 prints 45%. The doubled
                // percent sign is a literal %.
                viewHolder.tvDatetime.text = String.format(Locale.getDefault(),
                    "%d%%", download.progress)
                viewHolder.tvDatetime.visibility = View.VISIBLE
                viewHolder.pb.progress = download.progress
                viewHolder.pb.visibility = View.VISIBLE
                viewHolder.ivEliminar.visibility = View.VISIBLE
            } else if (download.incomplete == 1) {
                viewHolder.tvSize.text = String.format(Locale.getDefault(),
                    "%d%%", download.progress)
                viewHolder.tvDatetime.visibility = View.GONE
                viewHolder.pb.progress = download.progress
                viewHolder.pb.visibility = View.VISIBLE
                viewHolder.ivEliminar.visibility = View.VISIBLE
            } else {
                viewHolder.ivEliminar.visibility = View.INVISIBLE
                viewHolder.tvDatetime.visibility = View.VISIBLE
                // Matches the package name, ignoring case, and the version code that
                // StaticResources holds as currently installing. The record's string versioncode
                // is converted to Int for the comparison.
                if (StaticResources.rootPackagenameInstalling != null && StaticResources.rootPackagenameInstalling.equals(download.packagename, ignoreCase = true) && download.versioncode != null && StaticResources.rootVersionCodeInstalling == download.versioncode!!.toInt()) {
                    viewHolder.pb.isIndeterminate = true
                    viewHolder.pb.visibility = View.VISIBLE
                    viewHolder.tvDatetime.setText(R.string.installing)
                    viewHolder.tvSize.text = ""
                } else {
                    // Finished rows show the file's last-modified time in the default locale's
                    // date-time format and its length on disk.
                    val lastModified = file.lastModified()
                    val re_Date = Date(lastModified)
                    val df = DateFormat.getDateTimeInstance()
                    viewHolder.tvDatetime.text = df.format(re_Date)
                    viewHolder.pb.visibility = View.INVISIBLE
                    viewHolder.tvSize.text = StaticResources.sizeFormatted(file.length())
                }
            }

        } else {
            // A file with no record is shown like a finished one, but with the delete icon hidden.
            val lastModified = file.lastModified()
            val re_Date = Date(lastModified)
            val df = DateFormat.getDateTimeInstance()
            viewHolder.tvDatetime.text = df.format(re_Date)
            viewHolder.pb.visibility = View.INVISIBLE
            viewHolder.ivEliminar.visibility = View.INVISIBLE
            viewHolder.tvSize.text = StaticResources.sizeFormatted(file.length())
        }


        // -1 marks an unknown version, and the badge appears only when both values have been set.
        var versionCodeDownloaded: Long = -1
        var versionCodeInstalled: Long = -1

        // An .apk file is read directly when it has no record or its record reports 100. Other
        // files, such as .xapk, rely on the version code stored in the record.
        if (file.name.endsWith(".apk") && (download == null || download.progress == 100)) {
            var packageInfo: PackageInfo? = null
            var packageInfoInstaller: PackageInfo? = null
            try {
                // Parses the archive on disk to get its package name and version code. A null
                // result means the file could not be parsed as a package, and no badge is shown.
                packageInfo = context.packageManager.getPackageArchiveInfo(
                    file.absolutePath,
                    PackageManager.GET_META_DATA
                )

                if (packageInfo != null) {
                    val manager = context.packageManager
                    // getPackageInfo throws NameNotFoundException when the package is not
                    // installed. That exception is caught silently and leaves packageInfoInstaller
                    // null, so no badge is shown.
                    if (manager != null) packageInfoInstaller =
                        manager.getPackageInfo(packageInfo.packageName, 0)
                }
            } catch (ignored: PackageManager.NameNotFoundException) {
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (packageInfo != null && packageInfoInstaller != null) {

                // longVersionCode exists from API 28 (P) onward. Older versions use the int
                // versionCode widened to Long.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    versionCodeDownloaded = packageInfo.longVersionCode
                    versionCodeInstalled = packageInfoInstaller.longVersionCode
                } else {
                    versionCodeDownloaded = packageInfo.versionCode.toLong()
                    versionCodeInstalled = packageInfoInstaller.versionCode.toLong()
                }
            }
        } else {
            // Needs a record with a package name, a version code and progress 100. The installed
            // version is then looked up by that package name.
            if (download != null && download.packagename != null && download.versioncode != null
                && download.progress == 100) {

                var packageInfo: PackageInfo? = null
                try {
                    val manager = context.packageManager
                    if (manager != null) packageInfo = manager.getPackageInfo(download.packagename!!, 0)
                } catch (e: Exception) {
                    e.printStackTrace()
                }


                if (packageInfo != null) {
                    versionCodeDownloaded = download.versioncode!!.toLong()

                    versionCodeInstalled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        packageInfo.longVersionCode
                    } else {
                        packageInfo.versionCode.toLong()
                    }
                }
            }
        }

        // For example, installed 12 against downloaded 15 gives the update badge, 15 against 12
        // gives the older-version badge, and equal codes give the installed badge.
        if (versionCodeDownloaded > -1 && versionCodeInstalled > -1) {
            viewHolder.tvInfoInstalled.visibility = View.VISIBLE
            if (versionCodeInstalled > versionCodeDownloaded) {
                viewHolder.tvInfoInstalled.text = context.getString(R.string.status_download_oldversion)
                viewHolder.tvInfoInstalled.setTextColor(ContextCompat.getColor(context, R.color.blanco))
                viewHolder.tvInfoInstalled.background = ContextCompat.getDrawable(
                    context,
                    R.drawable.bg_status_download_outdate
                )
                viewHolder.tvInfoInstalled.visibility = View.VISIBLE
            } else if (versionCodeInstalled < versionCodeDownloaded) {
                viewHolder.tvInfoInstalled.text = context.getString(R.string.status_download_update)
                viewHolder.tvInfoInstalled.setTextColor(ContextCompat.getColor(context, R.color.blanco))
                viewHolder.tvInfoInstalled.background = ContextCompat.getDrawable(
                    context,
                    R.drawable.bg_status_download_update
                )
            } else {
                viewHolder.tvInfoInstalled.text = context.getString(R.string.status_download_installed)
                viewHolder.tvInfoInstalled.setTextColor(ContextCompat.getColor(context, R.color.blue_primary))
                viewHolder.tvInfoInstalled.background = ContextCompat.getDrawable(
                    context,
                    R.drawable.bg_status_download_installed
                )
            }
        } else {
            // Cleared and hidden so that a recycled holder does not keep a previous row's badge.
            viewHolder.tvInfoInstalled.text = ""
            viewHolder.tvInfoInstalled.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): DownloadViewHolder {

        val layoutView = LayoutInflater.from(context).inflate(R.layout.downloading, viewGroup, false)
        return DownloadViewHolder(layoutView, clickListener)

    }

    /**
     * notifyDataSetChanged rebinds every row, so each visible row repeats its database and package
     * lookups.
     */
    fun setDatos(files: ArrayList<File>) {

        this.files = files
        notifyDataSetChanged()

    }

}
