/*
 * Entry screen for TV: it shows the main layout, puts a new tracking receiver in StaticResources,
 * and handles a URI in the launch intent. A URI whose resolved file name ends in .apk or .xapk is
 * handed to InstallerActivity. Any other URI is read as an app link and its package name is looked
 * up on a background task. The answer comes back through onAppInfoReceived, which opens the detail
 * screen or shows a not-found dialog. Each resume shows the tracking-consent dialog again through
 * a shared helper.
 */
package com.velvavik.tv.ui.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.asyncTasks.AsyncTaskGetProgramByPackagename
import com.velvavik.core.activities.InstallerActivity
import com.velvavik.listener.AsyncTaskGetProgramByPackagenameListener
import com.velvavik.models.AppInfo
import com.velvavik.receivers.TrackingResultReceiver
import com.velvavik.tv.NpgStableAppsLoader
import com.velvavik.util.CommonCode
import com.velvavik.util.StaticResources

class TvMainActivity: TvBaseActivity(), AsyncTaskGetProgramByPackagenameListener {
   private var dialog: AlertDialog? = null

   public override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.tv_main)
      StaticResources.trackingReceiver = TrackingResultReceiver(null)

      val intent = intent
      // A task relaunched from recents carries its old intent, so its URI is skipped to avoid
      // acting on it a second time.
      if (intent != null && !wasLaunchedFromRecents(intent)) {
         val data = intent.data
         if (data != null) {
            val realName = StaticResources.getRealNameFromURI(data, this)
            if (realName != null && (realName.endsWith(".xapk") || realName.endsWith(".apk"))) {
               val intenti: Intent = Intent(applicationContext, InstallerActivity::class.java)
               intenti.data = data
               startActivity(intenti)
            } else {
               val packagename: String = CommonCode().getPackagenameFromUri(data)
               val task: AsyncTaskGetProgramByPackagename = AsyncTaskGetProgramByPackagename(this,
                  packagename, this)
               task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
         }
      }

      if (UptodownApp.isNpgDevice(this)) {
         NpgStableAppsLoader(this).loadData()
      }
   }

   private fun wasLaunchedFromRecents(intent: Intent): Boolean {
      return ((intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) ==
         Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
   }

   override fun onResume() {
      super.onResume()
      // The previous dialog goes in and the returned one is kept, so the next resume hands it back
      // to the helper.
      dialog = CommonCode().createAlertDialogGdprTracking(dialog, this)
   }

   public override fun onAppInfoReceived(appInfo: AppInfo?) {
      if (appInfo != null) {
         val i: Intent = Intent(this, TvAppDetailActivity::class.java)
         i.putExtra("appInfo", appInfo)
         startActivity(i)
         overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
      } else {
         showMessage(getString(R.string.msg_app_not_found))
      }
   }

   private fun showMessage(msg: String) {
      val builder: AlertDialog.Builder = AlertDialog.Builder(this)
      builder.setMessage(msg)
      builder.setPositiveButton(android.R.string.ok) { dialog, which -> dialog.dismiss() }
      builder.setCancelable(true)
      val dialog: AlertDialog = builder.create()
      // Showing a dialog on a finishing activity can fail for lack of a valid window, so it is
      // skipped then.
      if (!isFinishing) {
         dialog.show()
      }
   }
}
