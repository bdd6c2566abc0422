/*
 * Lists the .apk and .xapk files found in the downloads folder in a four-column leanback grid, and
 * rebuilds that list from disk on every resume and whenever updateUI receives a finished,
 * cancelled or failed download code. The adapter holds plain File objects that
 * TvMyDownloadsPresenter draws, and a click hands the chosen file to
 * UptodownCore.launchInstallation.
 */
package com.velvavik.tv.ui.fragment

import android.os.Bundle
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.VerticalGridPresenter
import com.velvavik.R
import com.velvavik.core.UptodownCore
import com.velvavik.models.Download
import com.velvavik.tv.presenter.TvMyDownloadsPresenter
import com.velvavik.util.StaticResources
import com.velvavik.workers.DownloadApkWorker
import java.io.File

/** The downloaded files on TV, newest first; clicking one installs it. */
class TvMyDownloadsFragment : VerticalGridSupportFragment() {
    /**
     * One adapter lasts for the fragment's whole life, and loadFiles clears and refills it in
     * place, so the grid set up in onCreate keeps showing it.
     */
    private val files = ArrayObjectAdapter(TvMyDownloadsPresenter())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.downloads_title)
        val gridPresenter = VerticalGridPresenter()
        gridPresenter.numberOfColumns = 4
        setGridPresenter(gridPresenter)
        adapter = files
        // Items that are not a File are ignored.
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            if (item is File) UptodownCore(requireContext()).launchInstallation(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume picks up files that were added or deleted while the screen was
        // hidden.
        loadFiles()
    }

    private fun loadFiles() {
        val dir = File(StaticResources.getPathDownloads(context))
        // listFiles returns null when the folder is missing or unreadable, and the grid is then
        // left empty after the clear. For example, a.apk, b.xapk, notes.txt and a subfolder list
        // only the first two.
        val list = dir.listFiles { f -> f.isFile && (f.name.endsWith(".apk") || f.name.endsWith(".xapk")) }
        files.clear()
        // A file modified at time 200 is placed before one modified at time 100.
        list?.sortedByDescending { it.lastModified() }?.forEach { files.add(it) }
    }

    /** A finished or removed download changes the list of files. */
    fun updateUI(code: Int, download: Download?) {
        if (code == DownloadApkWorker.RC_DOWNLOAD_FINISHED || code == DownloadApkWorker.RC_DOWNLOAD_CANCELLED ||
            code == DownloadApkWorker.RC_DOWNLOAD_FAILED) {
            // Any other code, such as a progress update, leaves the list untouched.
            loadFiles()
        }
    }
}
