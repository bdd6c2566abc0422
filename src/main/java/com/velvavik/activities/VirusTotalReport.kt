/*
 * Fetches the antivirus report for one file id on a background coroutine, then on the main thread
 * either fills in the summary, hash and per-engine rows or shows an error. The loading overlay is
 * hidden in both cases, and the toolbar arrow finishes the screen through onNavigationClick.
 */
package com.velvavik.activities

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.velvavik.R
import com.velvavik.models.AppInfo
import com.velvavik.models.ReportVT
import com.velvavik.util.StaticResources
import com.velvavik.util.WSHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The antivirus report of an app's current file (extra "appInfo"), or of one of its old versions
 * (extra "oldVersionId", that version's file id, from OldVersionsActivity).
 */
class VirusTotalReport : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.virus_total_report)
        @Suppress("DEPRECATION")
        val appInfo = intent.getParcelableExtra<AppInfo>("appInfo")
        val toolbar = findViewById<Toolbar>(R.id.toolbar_vt)
        toolbar.setNavigationIcon(R.drawable.vector_arrow_angle_left)
        toolbar.setNavigationOnClickListener(NavigationClickListener(this))
        toolbar.title = appInfo?.nombre ?: getString(R.string.vt_title)
        findViewById<View>(R.id.rl_loading_vt).setOnClickListener(NoOpClickListener.INSTANCE)
        // An oldVersionId extra takes precedence over the app's own file id; with neither extra
        // present, the request is sent for id 0.
        val fileId = if (intent.hasExtra("oldVersionId")) intent.getIntExtra("oldVersionId", 0) else appInfo?.idFichero ?: 0
        CoroutineScope(Dispatchers.IO).launch {
            val reply = WSHelper(this@VirusTotalReport).getVirusReport(fileId)
            // A null body becomes an empty string, which JSONObject rejects, so json is null and
            // the error branch runs.
            val json = try { JSONObject(reply.json ?: "") } catch (e: Exception) { null }
            val data = json?.optJSONObject("data")
            withContext(Dispatchers.Main) {
                // All three checks must pass: no transport error, success equal to 1 and a data
                // object. A missing success key reads as 0 and fails.
                if (!reply.error && json?.optInt("success") == 1 && data != null) {
                    val report = ReportVT()
                    report.fromJSONObject(data)
                    showReport(report)
                } else {
                    val tvError = findViewById<TextView>(R.id.tv_error_vt)
                    // The server's error text is shown when non-empty; an empty result falls back
                    // to the generic error string.
                    tvError.text = StaticResources.readRegErroresFromJson(json).ifEmpty { getString(R.string.error_generico) }
                    tvError.visibility = View.VISIBLE
                }
                // Runs after either branch, so the tap-swallowing overlay from onCreate is always
                // removed once the reply is handled.
                findViewById<View>(R.id.rl_loading_vt).visibility = View.GONE
            }
        }
    }

    private fun showReport(report: ReportVT) {
        // Example: 3 of 60 engines flagged fills the positives string with 3 and 60, while 0
        // flagged uses the clean string with only the total, 60.
        findViewById<TextView>(R.id.tv_positives_vt).text = if (report.positives > 0) {
            getString(R.string.vt_positives, report.positives, report.total)
        } else {
            getString(R.string.vt_clean, report.total)
        }
        findViewById<TextView>(R.id.tv_sha256_vt).text = getString(R.string.vt_sha256, report.sha256)
        val infections = findViewById<LinearLayout>(R.id.ll_infections_vt)
        // A null list adds no rows; otherwise each entry adds one plain TextView with its engine
        // and virus names.
        report.infections?.forEach {
            val row = TextView(this)
            row.text = getString(R.string.more_info_row, it.antivirus?.name, it.virus?.name)
            infections.addView(row)
        }
    }

    companion object {
        @JvmStatic
        fun onNavigationClick(activity: VirusTotalReport, view: View) {
            activity.finish()
        }

        // Swallows taps on the loading overlay.
        @JvmStatic
        fun onLoadingClick(view: View) {
        }
    }
}
