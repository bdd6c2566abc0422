/*
 * onCreate reads the AppInfo from the intent, fills the data rows at once and starts one
 * background task that fetches permissions and languages. When that task returns on the main
 * thread, it fills the permission list, shows the languages, reveals the in-app purchase line if
 * billing is requested, and hides the loading overlay. The companion holds static handlers for the
 * listener classes and a toggle that opens or closes the permission list with an arrow turned 180
 * degrees. scrollView and permissionsList are the state shared between onCreate, the result
 * handler and the companion.
 */
package com.velvavik.activities

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.velvavik.R
import com.velvavik.models.AppInfo
import com.velvavik.models.Permission
import com.velvavik.util.StaticResources
import com.velvavik.util.WSHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * An app's technical data (extra "appInfo", from its detail), its author, whether it sells in-app
 * purchases, and its permissions and languages from the server in sections that expand and
 * collapse.
 */
class MoreInfo : BaseActivity() {
    /**
     * Read from the intent extra; also used by onAuthorClick for the search query.
     */
    private var appInfo: AppInfo? = null
    /**
     * Set in onCreate after the appInfo check; when that check finishes the activity early they
     * stay unset, and by then no listener has been wired to read them.
     */
    lateinit var scrollView: ScrollView
    lateinit var permissionsList: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.more_info)
        @Suppress("DEPRECATION")
        appInfo = intent.getParcelableExtra("appInfo")
        // finish() returns Unit, so this both closes the activity and returns from onCreate when
        // the extra is missing.
        val app = appInfo ?: return finish()
        val toolbar = findViewById<Toolbar>(R.id.toolbar_more_info)
        toolbar.setNavigationIcon(R.drawable.vector_arrow_angle_left)
        toolbar.setNavigationOnClickListener(MoreInfoExpandListener(this))
        toolbar.title = app.nombre
        scrollView = findViewById(R.id.sv_more_info)
        permissionsList = findViewById(R.id.ll_permissions_more_info)
        // Setting a click listener makes the overlay clickable, so it consumes taps meant for the
        // content below while loading.
        findViewById<View>(R.id.rl_loading_more_info).setOnClickListener(MoreInfoBackListener.instance)

        val data = findViewById<LinearLayout>(R.id.ll_data_more_info)
        // addRow drops null or empty values, so only the fields the app has become rows.
        addRow(data, R.string.version_more_info, app.version)
        addRow(data, R.string.packagename_more_info, app.packagename)
        // The size is parsed as a Long before formatting; a missing or non-numeric size gives null
        // and no row.
        addRow(data, R.string.size_more_info, app.tamano?.toLongOrNull()?.let { StaticResources.sizeFormatted(it) })
        addRow(data, R.string.minsdk_more_info, app.minsdk)
        // A download count of 0 or less gives no row.
        addRow(data, R.string.downloads_more_info, if (app.descargas > 0) app.descargas.toString() else null)
        // ABIs are joined with commas, e.g. a list of arm64-v8a and x86 becomes "arm64-v8a, x86".
        addRow(data, R.string.abis_more_info, app.supportedAbis?.joinToString(", "))
        val author = findViewById<TextView>(R.id.tv_author_more_info)
        if (app.autor.isNullOrEmpty()) {
            author.visibility = View.GONE
        } else {
            author.text = getString(R.string.more_info_row, getString(R.string.author_more_info), app.autor)
            author.setOnClickListener(MoreInfoViewListener(this))
        }
        // The listener is attached unconditionally; the line only becomes visible when
        // showPermissions finds the billing permission.
        findViewById<TextView>(R.id.tv_iap_more_info).setOnClickListener(MoreInfoTapListener(this))
        val permissionsSection = findViewById<RelativeLayout>(R.id.rl_permissions_more_info)
        permissionsSection.setOnClickListener(
            MoreInfoLayoutListener(this, findViewById(R.id.iv_permissions_more_info), permissionsSection)
        )
        loadPermissionsAndLanguages(app.idPrograma)
    }

    /**
     * Each row is a plain TextView with 4 dp of padding above and below, added in call order.
     */
    private fun addRow(parent: LinearLayout, label: Int, value: String?) {
        if (value.isNullOrEmpty()) return
        val row = TextView(this)
        row.text = getString(R.string.more_info_row, getString(label), value)
        row.setPadding(0, StaticResources.dpToPx(4), 0, StaticResources.dpToPx(4))
        parent.addView(row)
    }

    /**
     * Both requests share one try block: an exception in the permissions request also skips the
     * languages, and whatever was parsed before it is still shown.
     */
    private fun loadPermissionsAndLanguages(idPrograma: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            val ws = WSHelper(this@MoreInfo)
            val permissions = ArrayList<Permission>()
            val languages = ArrayList<String>()
            try {
                dataOf(ws.getPermissions(idPrograma).json)?.optJSONArray("permissions")?.let {
                    // Each permission is parsed with fromJSONObject; a non-object entry throws
                    // into the catch below.
                    for (i in 0 until it.length()) permissions.add(Permission().apply { fromJSONObject(it.getJSONObject(i)) })
                }
                dataOf(ws.getAppLanguages(idPrograma).json)?.optJSONArray("languages")?.let {
                    for (i in 0 until it.length()) languages.add(it.getJSONObject(i).optString("name"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            withContext(Dispatchers.Main) {
                // The results are dropped if the activity is already finishing; the overlay is
                // hidden only after both lists are shown.
                if (!isFinishing) {
                    showPermissions(permissions)
                    // Builds the languages display with the collected names and invokes it at
                    // once.
                    LanguagesDisplayCoroutine(this@MoreInfo, languages)()
                    findViewById<View>(R.id.rl_loading_more_info).visibility = View.GONE
                }
            }
        }
    }

    /** The reply's "data" object when it succeeded, else null. */
    private fun dataOf(json: String?): JSONObject? {
        // Null input or text that is not valid JSON gives null instead of throwing.
        val reply = try { JSONObject(json ?: return null) } catch (e: Exception) { return null }
        return if (reply.optInt("success") == 1) reply.optJSONObject("data") else null
    }

    private fun showPermissions(permissions: ArrayList<Permission>) {
        var billing = false
        for (permission in permissions) {
            if (permission.permission == BILLING_PERMISSION) billing = true
            val row = TextView(this)
            row.text = getString(R.string.more_info_row, permission.permission, permission.description)
            row.setPadding(0, StaticResources.dpToPx(4), 0, StaticResources.dpToPx(4))
            permissionsList.addView(row)
        }
        // With no permissions the whole section, including its toggle, is hidden.
        if (permissions.isEmpty()) findViewById<View>(R.id.rl_permissions_more_info).visibility = View.GONE
        // An app that asks for the billing permission sells in-app purchases.
        if (billing) findViewById<View>(R.id.tv_iap_more_info).visibility = View.VISIBLE
    }

    companion object {
        private const val BILLING_PERMISSION = "com.android.vending.BILLING"

        // Swallows taps on the loading overlay.
        @JvmStatic
        fun onEmptyClick(view: View) {
        }

        @JvmStatic
        fun onBackClick(activity: MoreInfo, view: View) {
            activity.finish()
        }

        /** Opens or closes the permissions list; an opened section scrolls into view. */
        @JvmStatic
        fun onPermissionsToggleClick(activity: MoreInfo, arrow: ImageView, section: RelativeLayout, view: View) {
            toggle(activity.permissionsList, arrow, section, MoreInfoLayoutRunnable(activity, section))
        }

        /** Shows [list] if hidden (arrow up, then [scroll] once laid out), else hides it. */
        internal fun toggle(list: LinearLayout, arrow: ImageView, section: RelativeLayout, scroll: Runnable) {
            // Toggles on the list's current visibility, so repeated taps alternate open and
            // closed.
            if (list.visibility == View.VISIBLE) {
                list.visibility = View.GONE
                arrow.rotation = 0f
            } else {
                list.visibility = View.VISIBLE
                arrow.rotation = 180f
                // Posted rather than run now, so the scroll runs after the visibility change has
                // been processed by the UI thread.
                section.post(scroll)
            }
        }

        @JvmStatic
        fun scrollToLayout(activity: MoreInfo, section: RelativeLayout) {
            // Scrolls smoothly until the section's top edge reaches the top of the scroll view;
            // the horizontal offset stays 0.
            activity.scrollView.smoothScrollTo(0, section.top)
        }

        @JvmStatic
        fun onIapClick(activity: MoreInfo, view: View) {
            // Information only: with a null listener the OK button just closes the dialog.
            AlertDialog.Builder(activity)
                .setTitle(R.string.iap_more_info)
                .setMessage(R.string.iap_explanation_more_info)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }

        /** Searches the store for the author's name. */
        @JvmStatic
        fun onAuthorClick(activity: MoreInfo, view: View) {
            // ACTION_SEARCH with SearchManager.QUERY is the standard form a searchable activity
            // reads; the author is non-empty here, as the listener is only set in that case.
            val intent = Intent(activity, SearchActivity::class.java)
            intent.action = Intent.ACTION_SEARCH
            intent.putExtra(SearchManager.QUERY, activity.appInfo?.autor)
            activity.startActivity(intent)
        }
    }
}
