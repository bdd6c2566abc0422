package com.velvavik.fragments

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.models.App
import com.velvavik.models.AppInfo
import com.velvavik.models.Download
import com.velvavik.models.StorageInfo
import com.velvavik.models.Update
import com.velvavik.util.StaticResources
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@SuppressLint("UseRequireInsteadOfGet")
class AppDetailsFragment : Fragment() {

    var appInfo: AppInfo? = null
    var app: App? = null
    var update: Update? = null
    var appBarLayout: AppBarLayout? = null
    private var titleText: TextView? = null
    private var statusText: TextView? = null
    private var statusText2: TextView? = null
    private var progressLayout: RelativeLayout? = null
    private var bannerImage: ImageView? = null
    private var openIcon: ImageView? = null
    private var iconImage: ImageView? = null
    var actionsLayout: LinearLayout? = null
    private var actionButtonText: TextView? = null
    private var badgeView: ImageView? = null
    private var actionView: View? = null
    private var actionButton: RelativeLayout? = null
    var userRating = -1
    private var firstLoad = true
    var analytics: FirebaseAnalytics? = null
    var dialog: AlertDialog? = null
    var dialogType = -1
    var dialogMsg: String? = null

    var initialStatus = -1
    var hasDownloadedFile = false
    var hasPendingUpdate = false
    private var isPaused = false
    private var analyticsInitialized = false
    var featureLoaded = false

    private var programId = -1
    private var selectedPathIndex = 0
    private var storageList: ArrayList<StorageInfo>? = null

    private fun showStoragePermissionDialog() {
        // Recorded so restoreAlertDialog can rebuild this dialog later. The old dialog is
        // dismissed first, so only one is held in dialog.
        dialogType = 105
        dialog?.dismiss()
        activity?.let { act ->
            val builder = AlertDialog.Builder(act)
            builder.setMessage(R.string.msg_request_permissions_write_external_storage)
            builder.setPositiveButton(android.R.string.ok) { di, which -> onStoragePermissionOk(this, di, which) }
            // Not cancelable, so only the OK button closes it.
            builder.setCancelable(false)
            dialog = builder.create()
            // A dialog is never shown on a finishing activity, since its window is being torn
            // down.
            if (!activity!!.isFinishing) {
                dialog?.show()
            }
        }
    }

    private fun showMessageDialog(msg: String) {
        // The message is kept too, because restoreAlertDialog needs it to rebuild a 103 dialog.
        dialogType = 103
        dialogMsg = msg
        dialog?.dismiss()

        activity?.let { act ->
            if (!act.isFinishing) {
                val builder = AlertDialog.Builder(act)
                builder.setMessage(msg)
                builder.setPositiveButton(android.R.string.ok) { di, _ -> dismissDialog(di) }
                builder.setCancelable(false)
                dialog = builder.create()
                dialog?.show()
            }
        }
    }

    private fun dismissDialog(dialog: DialogInterface) {
        dialog.dismiss()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        activity?.let { act ->
            val inflater = LayoutInflater.from(act)
            // The root must be a CoordinatorLayout, or this cast throws. Its children are dropped
            // and app_detail is inflated back in, so resources for the new configuration apply.
            // initLayout then rebinds every view field to the fresh views.
            val v = view as CoordinatorLayout
            v.removeAllViewsInLayout()
            val content = inflater.inflate(R.layout.app_detail, v, true)
            initLayout(content, act)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isPaused = false
        featureLoaded = false
        hasPendingUpdate = false
        analyticsInitialized = false

        // analytics stays null unless the user allows it, so every use must null-check.
        if (SettingsPreferences.isAnalyticsAllowed(activity!!)) {
            analytics = FirebaseAnalytics.getInstance(activity!!)
        }

        arguments?.let { args ->
            programId = args.getInt("idPrograma")
            if (args.containsKey("appInfo")) {
                @Suppress("DEPRECATION")
                appInfo = args.getParcelable("appInfo")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without an activity, the base Fragment() inflates no layout and returns no view.
        activity?.let { act ->
            val view = inflater.inflate(R.layout.app_detail, container, false)

            initLayout(view, act)

            return view
        }

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun onSecondaryClick(fragment: AppDetailsFragment, v: View) {
        fragment.openMoreInfo()
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // An empty grantResults (request interrupted) counts as denied. Request codes other
            // than 831 are ignored here.
            831 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownload2()
            } else {
                Toast.makeText(
                    activity!!,
                    R.string.msg_permission_storage_denied,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refreshUserInfo()
    }

    fun reloadFragment() {
        getProgramById()
    }

    fun getProgramById() {
        // Runs in a new scope on the IO dispatcher. Any exception is printed and swallowed.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                loadProgramInfo()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Codes match the dialogType each dialog sets before showing: 105 storage permission and 103
     * message. Unknown codes do nothing, and 103 with a null message shows nothing.
     */
    fun restoreAlertDialog(dialogType: Int, dialogMsg: String?) {
        when (dialogType) {
            105 -> showStoragePermissionDialog()
            104 -> {
                val act = activity!!
                showReviewDialog(act, dialogMsg)

            }

            102 -> showDownloadPathDialog()
            101 -> prepareAndCheckDownloadInfo()
            103 -> if (dialogMsg != null) {
                showMessageDialog(dialogMsg)
            }
        }
    }

    /**
     * The action button is INVISIBLE rather than GONE, so it keeps its space. When the shown app
     * is this app itself, an update is offered if the installed version code is lower. For
     * example, installed 100 against last_versioncode 105 shows install if the file is already
     * downloaded, otherwise download.
     */
    fun showInstalledState(context: Context) {
        // 0 marks the installed state.
        initialStatus = 0
        actionButton!!.visibility = View.INVISIBLE
        progressLayout!!.visibility = View.GONE
        statusText!!.visibility = View.VISIBLE
        hideActionButton(R.id.action_uninstall)
        hideActionButton(R.id.action_open)
        hideMenuItem(R.id.action_download)

        appInfo?.let { appInfo ->
            appInfo.packagename?.let { packageName ->
                if (activity!!.packageName.equals(packageName, true)) {
                    statusText!!.visibility = View.GONE
                    appInfo.last_versioncode?.let { lvc ->
                        if (UptodownApp.getVersionCode(context) < lvc.toLong()) {
                            if (hasDownloadedFile) {
                                showInstallButton(context)
                            } else {
                                // A fresh Update for this app's own package backs the download
                                // button.
                                update = Update()
                                update!!.packagename = activity!!.packageName
                                showDownloadButton(context)

                            }
                        }
                    }
                }
            }
        }
    }


    private fun onRetryClick3(fragment: AppDetailsFragment, v: View) {
        fragment.toggleDescription()
    }

    private fun onDescriptionClick(fragment: AppDetailsFragment, v: View) {
        fragment.toggleDescription()
    }

    fun showPausedState(context: Context) {
        // 4 marks the paused state, where the button reads "resume".
        initialStatus = 4
        actionButton!!.visibility = View.VISIBLE
        progressLayout!!.visibility = View.GONE
        statusText!!.visibility = View.GONE
        actionButtonText!!.text = getString(R.string.updates_button_resume)
        actionButton!!.background =
            ContextCompat.getDrawable(context, R.drawable.selector_bg_button_download)
        hideMenuItem(R.id.action_open)
        setActionButtonText(R.id.action_download, getString(R.string.updates_button_resume))
    }

    fun showTempUnavailable() {
        showDownloadButton()
        statusText2?.text = getString(R.string.status_temp_unavailable)
    }

    // Creamos un adaptador simple para los distintos path de descarga
    inner class DownloadPathAdapter : BaseAdapter() {
        /**
         * storageList must be set before this adapter is used; a null list throws here.
         */
        override fun getCount(): Int {
            return storageList!!.size
        }

        override fun getItem(position: Int): Any {
            return storageList!![position]
        }

        override fun getItemId(position: Int): Long {
            return storageList!![position].hashCode().toLong()
        }

        override fun getView(position: Int, v: View?, parent: ViewGroup): View {
            var convertView = v
            // Rows are recycled, so icon, text and check state are set on every call. This stops a
            // reused row from keeping another entry's values.
            if (convertView == null) {
                convertView = activity!!.layoutInflater.inflate(
                    R.layout.download_path,
                    parent,
                    false
                )
            }
            convertView!!.let { convertView ->
                val tv = convertView.findViewById<TextView>(R.id.tv_path_name)
                tv.typeface = UptodownApp.tfRobotoLight
                // Removable storage gets the SD icon and label; anything else counts as internal
                // memory.
                if (storageList!![position].isRemovable) {
                    val iv = convertView.findViewById<ImageView>(R.id.iv_path)
                    iv.setImageResource(R.drawable.ic_sd4)
                    tv.text = getString(
                        R.string.sd_card_free,
                        StaticResources.sizeFormatted(storageList!![position].freeStorage)
                    )
                } else {
                    val iv = convertView.findViewById<ImageView>(R.id.iv_path)
                    iv.setImageResource(R.drawable.ic_iphone26)
                    tv.text = getString(
                        R.string.internal_memory_free,
                        StaticResources.sizeFormatted(storageList!![position].freeStorage)
                    )
                }
                val path = convertView.findViewById<TextView>(R.id.tv_path_detail)
                path.typeface = UptodownApp.tfRobotoLight
                path.text = storageList!![position].path
                val rbPath = convertView.findViewById<RadioButton>(R.id.rb_path)
                // Only the row at selectedPathIndex is checked. The radio state always follows
                // that index, not the user's touch.
                rbPath.isChecked = selectedPathIndex == position
            }
            return convertView!!
        }
    }

    /**
     * Rebuilds state only when the event's package matches the shown app, ignoring case. A null
     * package, a null appInfo or a missing activity does nothing.
     */
    inner class UpdateStatus(private val packageName: String?) : Runnable {
        override fun run() {
            appInfo?.let { appInfo ->
                packageName?.let { packName ->
                    if (packName.equals(appInfo.packagename, true)) {
                        activity?.let { act ->
                            startBackgroundTask(act)
                        }
                    }
                }
            }
        }
    }

    /**
     * Routes a download event by action code, only for the shown app's package. Codes not listed
     * are ignored.
     */
    inner class UpdateUI(private val downloadAction: Int, private val download: Download?) :
        Runnable {

        override fun run() {
            appInfo?.let{ appInfo ->

            download?.let {download ->
                download.packagename?.let { packName ->
                    if (packName.equals(appInfo.packagename, true)) {
                        when (downloadAction) {
                            201 -> {
                                showProgress(download)
                            }

                            // 202, 203, 206 and 207 all rebuild state through startBackgroundTask.
                            202 -> {
                                activity?.let { act ->
                                    startBackgroundTask(act)
                                }
                            }

                            203 -> {
                                activity?.let { act ->
                                    startBackgroundTask(act)
                                }
                            }

                            207 -> {
                                activity?.let { act ->
                                    startBackgroundTask(act)
                                }
                            }

                            // The app bar collapses before the progress shows, so the progress
                            // area is in view.
                            200 -> {
                                appBarLayout?.setExpanded(false, true)
                                showProgress(download)
                                clearUpdateProgress()
                            }

                            205 -> {
                                showDownloading(download)
                            }

                            206 -> {
                                activity?.let { act ->
                                    startBackgroundTask(act)
                                }

                            }

                        }
                    }
                }
            }
            }
        }
    }

    companion object {
        /**
         * appInfo is optional, and onCreate reads it only if the key is present. programId is
         * always stored.
         */
        fun newInstance(appInfo: AppInfo?, programId: Int): AppDetailsFragment {
            val fragment = AppDetailsFragment()
            val args = Bundle()
            if (appInfo != null) {
                args.putParcelable("appInfo", appInfo)
            }
            args.putInt("idPrograma", programId)
            fragment.arguments = args
            return fragment
        }
    }
}
