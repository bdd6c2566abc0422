package com.velvavik.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.CheckBox
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.core.activities.preferences.CoreSettings
import com.velvavik.models.AppInfo
import com.velvavik.models.Download
import com.velvavik.models.StorageInfo
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources

import java.io.File

@SuppressLint("UseRequireInsteadOfGet")
class AppDetailsFragment : Fragment() {
    private var progressBar: ProgressBar? = null
    private var statusText: TextView? = null
    private var cancelDownloadImage: ImageView? = null
    private var similarsScroll: HorizontalScrollView? = null
    private var isPaused = false
    internal var analytics: FirebaseAnalytics? = null
    private var appInfo: AppInfo? = null
    private var oldVersionsText: TextView? = null
    private var nameText: TextView? = null
    private var firstLoad = true
    private var selectedPathIndex = 0
    private var dialog: AlertDialog? = null
    private var dialogType = -1
    private var gdprDialog: AlertDialog? = null
    private var downloadPathAdapter: DownloadPathAdapter? = null
    private var storageList: ArrayList<StorageInfo>? = null
    private var actionButton: RelativeLayout? = null
    internal var collapsingToolbar: CollapsingToolbarLayout? = null
    internal var comingSoonLayout: RelativeLayout? = null
    internal var appBarLayout: AppBarLayout? = null
    private var statusText2: TextView? = null
    private var appBarCollapsed = false
    private var progressLayout: RelativeLayout? = null
    internal var actionsLayout: LinearLayout? = null
    private var actionButtonText: TextView? = null
    private var scrollView: NestedScrollView? = null
    private var headerImage: ImageView? = null
    private var downloadedSizeText: TextView? = null
    private var totalSizeText: TextView? = null
    private var percentText: TextView? = null
    internal var isFirstLoad = true
    private var buttonState = -1

    companion object {
        fun newInstance(appInfo: AppInfo?, idPrograma: Int): AppDetailsFragment {
            val fragment = AppDetailsFragment()
            val bundle = Bundle()
            // appInfo is optional, while idPrograma is always stored.
            if (appInfo != null) {
                bundle.putParcelable("appInfo", appInfo)
            }
            bundle.putInt("idPrograma", idPrograma)
            fragment.arguments = bundle
            return fragment
        }
    }

    private fun showIncompatibleDialog(download: Download, message: String) {
        dialogType = 101
        // Only one dialog is held in `dialog`, so the previous one is dismissed before it is
        // replaced.
        dialog?.dismiss()
        if (context != null) {
            var builder = AlertDialog.Builder(context!!)
            var view = layoutInflater.inflate(R.layout.dialog_download_incompatible, scrollView, false)
            var textView = view.findViewById<TextView>(R.id.tv_msg)
            textView.typeface = UptodownApp.tfRobotoRegular
            textView.text = message
            var cb = view.findViewById<CheckBox>(R.id.cb_dont_show_again)
            cb.typeface = UptodownApp.tfRobotoLight
            // The preference is stored inverted: checking "don't show again" saves false for
            // showing the warning.
            cb.setOnCheckedChangeListener { buttonView, isChecked -> SettingsPreferences.setShowWarningDownloadIncompatible(context!!, !isChecked) }
            var yes = view.findViewById<TextView>(R.id.tv_ok)
            yes.typeface = UptodownApp.tfRobotoBold
            yes.setOnClickListener {
                startDownload(download)
                dialog!!.dismiss()
            }
            var no = view.findViewById<TextView>(R.id.tv_cancel)
            no.typeface = UptodownApp.tfRobotoBold
            no.setOnClickListener {
                if (cb.isChecked) {
                    SettingsPreferences.setShowWarningDownloadIncompatible(context!!, true)
                }
                showInstallButton2(context!!)
                dialog!!.dismiss()
            }
            builder.setView(view)
            // Not cancelable, so the dialog closes only through its own buttons.
            builder.setCancelable(false)
            dialog = builder.create()
            // The dialog is not shown for an activity that is finishing, whose window is going
            // away.
            if (activity != null && !activity!!.isFinishing) {
                dialog?.show()
            }
        }
    }

    private fun consumeClick(view: View) {}

    private fun showDownloading(download: Download) {
        buttonState = -1
        actionButton!!.visibility = View.INVISIBLE
        progressLayout!!.visibility = View.VISIBLE
        statusText!!.visibility = View.GONE
        // Progress is not known yet, so the bar is indeterminate until showProgress receives a
        // record.
        progressBar?.isIndeterminate = true
        downloadedSizeText?.text = StaticResources.sizeFormatted(download.downloadedSize)
        percentText?.text =
            download.progress.toString() + getString(R.string.percent)
        // The total is prefixed with "/" so it reads as a continuation of the downloaded size
        // shown beside it.
        totalSizeText?.text = String.format("/%s", StaticResources.sizeFormatted(download.size))
        hideMenuItem(R.id.action_open)
        hideMenuItem(R.id.action_download)
    }

    private fun onCancelDownloadClick(context: Activity, view: View) {
        // Files are deleted only while the cancel icon is visible, which showProgress sets when it
        // has a download record.
        if (cancelDownloadImage!!.visibility == View.VISIBLE) {
            deleteDownloadedFiles(context)
        }
    }

    internal fun showDownloadButton() {
        buttonState = -1
        actionButton?.visibility = View.INVISIBLE
        comingSoonLayout?.visibility = View.VISIBLE
        hideMenuItem(R.id.action_download)
        hideMenuItem(R.id.action_open)
        hideMenuItem(R.id.action_old_versions)
        oldVersionsText?.visibility = View.GONE
    }

    private fun onPrimaryActionClick(view: View) {
        performPrimaryAction()
    }

    internal fun showDiscontinued() {
        // Reuses the download-button state, which hides the action button and menu items, then
        // adds the discontinued status.
        showDownloadButton()
        statusText2?.text = getString(R.string.status_discontinued)
    }

    // Tracks whether the app bar is fully collapsed and reacts when it is expanded or moving
    private fun onAppBarOffsetChanged(context: Activity, appBarLayout: AppBarLayout, verticalOffset: Int) {
        // The offset is 0 when fully expanded and falls to -totalScrollRange when fully collapsed,
        // so the absolute value equal to the range means collapsed.
        if (Math.abs(verticalOffset) == appBarLayout.totalScrollRange) {
            appBarCollapsed = true
        } else if (verticalOffset == 0) {
            appBarCollapsed = false
            onAppBarExpanded(context)
        } else {
            appBarCollapsed = false
            onAppBarScrolled(context)
        }
    }

    fun showInstallButton2(context: Context) {
        cancelDownloadImage?.visibility = View.INVISIBLE

        buttonState = -1
        actionButton!!.visibility = View.VISIBLE
        progressLayout!!.visibility = View.GONE
        statusText!!.visibility = View.GONE
        val settings = CoreSettings(context)
        // When installing as root system app, the button offers install directly. Otherwise it
        // offers download.
        val buttonText = if (settings.isInstallAsRootSystem()) {
            context.getString(R.string.option_button_install)
        } else {
            context.getString(R.string.updates_button_download_app)
        }
        actionButtonText!!.text = buttonText
        actionButton!!.background =
            ContextCompat.getDrawable(context, R.drawable.selector_bg_button_download)
        hideMenuItem(R.id.action_uninstall)
        hideMenuItem(R.id.action_open)
        setActionButtonText(R.id.action_download, buttonText)
    }

    private fun showDownloadPathDialog() {
        dialogType = 102
        dialog?.dismiss()
        if (activity != null) {
            val fragmentActivity = activity!!
            val builder = AlertDialog.Builder(fragmentActivity)
            val inflater: LayoutInflater = layoutInflater
            val view = inflater.inflate(R.layout.dialogo_download_path, scrollView, false)
            val listView = view.findViewById<ListView>(R.id.lv_path)
            downloadPathAdapter = DownloadPathAdapter()
            listView.adapter = downloadPathAdapter
            listView.onItemClickListener =
                OnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
                    selectedPathIndex = position
                    downloadPathAdapter?.notifyDataSetChanged()
                }
            val okButton = view.findViewById<TextView>(R.id.tv_ok)
            okButton.setOnClickListener {
                // An index outside storageList, or a null list, makes OK do nothing. Because the
                // dialog is not cancelable, it then stays open.
                if (selectedPathIndex >= 0 && storageList != null && selectedPathIndex < storageList!!.size) {
                    val downloadPath = storageList!![selectedPathIndex].path
                    if (downloadPath != null) {
                        val file = File(downloadPath)
                        // The path is saved only if the directory already exists or mkdirs creates
                        // it. On failure the earlier path stays, but the download still continues
                        // below.
                        if (!file.exists()) {
                            if (file.mkdirs()) {
                                SettingsPreferences.setDownloadPath(activity!!, downloadPath)
                            }
                        } else {
                            SettingsPreferences.setDownloadPath(activity!!, downloadPath)
                        }
                    }
                    // The dialog is dismissed before continueDownload so any dialog that step
                    // opens is not closed by this one.
                    dialog!!.dismiss()
                    continueDownload()
                }
            }
            builder.setView(view)
            builder.setCancelable(false)
            dialog = builder.create()
            val activity2 = activity!!
            if (!activity2.isFinishing) {
                dialog?.show()
            }
        }
    }

    // Shows the app name in the toolbar once the name view scrolls out of sight, and logs the first time the similar apps come into view
    private fun onDetailsScrollChanged(view: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        val rect = Rect()
        scrollView!!.getHitRect(rect)
        if (nameText?.getLocalVisibleRect(rect) == true) {
            // The title is cleared while the name is on screen so the name is not shown twice.
            collapsingToolbar!!.title = ""
            isFirstLoad = true
        } else {
            // The old flag is kept before clearing it so the toolbar title is set only on the
            // first scroll event after the name leaves view. It is set again each time the name
            // becomes visible.
            val wasFirstLoad = isFirstLoad
            isFirstLoad = false
            if (appInfo != null && appInfo!!.nombre != null) {
                // With a video image or a feature header, the title waits until the app bar is
                // collapsed. Without either, it is treated as collapsed at once.
                val collapsed = if (appInfo!!.video != null && appInfo!!.video!!.imageUrl != null) {
                    appBarCollapsed
                } else {
                    if (appInfo!!.featureWithParams != null) appBarCollapsed else true
                }
                if (wasFirstLoad && collapsed) {
                    collapsingToolbar!!.title = appInfo!!.nombre
                }
            }
        }
        // getLocalVisibleRect returns false when the view is entirely off screen. Setting isPaused
        // here keeps the event from being logged again while it stays true.
        if (!isPaused && similarsScroll?.getLocalVisibleRect(rect) == true) {
            isPaused = true
            analytics?.logEvent("similars_showed", null)
        }
    }

    internal fun showProgress(download: Download?) {
        buttonState = 5
        actionButton?.visibility = View.INVISIBLE
        progressLayout?.visibility = View.VISIBLE
        statusText?.visibility = View.GONE
        var d = download
        // With no download passed in, the record is looked up by the app's file id, with the
        // database opened and closed around the single query.
        if (d == null && context != null && appInfo != null) {
            val manager = DBManager.getInstance(context!!)
            manager.abrir()
            d = manager.getDownloadByFileId(appInfo!!.idFichero.toString())
            manager.cerrar()
        }
        // A found record makes the cancel icon visible and the bar determinate. For progress 42,
        // the bar shows 42 and the label reads "42" followed by the percent string.
        if (d != null) {
            cancelDownloadImage?.visibility = View.VISIBLE
            if (progressBar?.isIndeterminate == true) {
                progressBar?.isIndeterminate = false
            }
            downloadedSizeText?.text = StaticResources.sizeFormatted(d.downloadedSize)
            progressBar?.progress = d.progress
            percentText?.text = d.progress.toString() + getString(R.string.percent)
            totalSizeText?.text = String.format("/%s", StaticResources.sizeFormatted(d.size))
        } else {
            // With no record, the bar stays indeterminate and stale progress is cleared.
            progressBar!!.isIndeterminate = true
            clearUpdateProgress()
        }
        hideMenuItem(R.id.action_open)
        hideMenuItem(R.id.action_download)
    }

    private fun blockClick(view: View) {}

    fun showInstallReady(context: Context) {
        buttonState = 3
        actionButton!!.visibility = View.VISIBLE
        progressLayout!!.visibility = View.GONE
        statusText!!.visibility = View.GONE
        actionButtonText!!.text = getString(R.string.option_button_install)
        actionButton!!.background =
            ContextCompat.getDrawable(context, R.drawable.selector_bg_button_install)
        hideMenuItem(R.id.action_open)
        val buttonText = getString(R.string.option_button_install)
        setActionButtonText(R.id.action_download, buttonText)
    }

    private fun onSecondaryActionClick(view: View) {
        performSecondaryAction()
    }

    fun showInstalling() {
        buttonState = -1
        actionButton!!.visibility = View.INVISIBLE
        progressLayout!!.visibility = View.VISIBLE
        statusText!!.visibility = View.GONE
        cancelDownloadImage!!.visibility = View.INVISIBLE
        downloadedSizeText!!.text = getString(R.string.installing)
        totalSizeText!!.text = ""
        progressBar!!.isIndeterminate = true
        percentText!!.text = ""
        hideMenuItem(R.id.action_open)
    }
}
