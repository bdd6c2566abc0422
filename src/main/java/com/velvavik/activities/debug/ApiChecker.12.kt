package com.velvavik.activities.debug

import android.app.ActionBar
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import com.velvavik.R
import com.velvavik.activities.BaseActivity
import com.velvavik.util.Constantes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Debug screen where each button is bound to its own listener, and every listener is handed this
 * activity.
 */
class ApiChecker : BaseActivity() {
	private var consoleScroll: ScrollView? = null
	private var consoleDetails: TextView? = null
	private var urlApi: EditText? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.api_checker)

		// Any view missing from the layout or of another type throws here and skips every binding
		// after it, leaving later buttons without listeners and the console fields null.
		try {
			// With no action bar in the theme, the custom title view is skipped and the buttons
			// below are still bound.
			if (actionBar != null) {
				actionBar!!.setHomeButtonEnabled(true)
				actionBar!!.setDisplayShowTitleEnabled(false)
				actionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
				actionBar!!.setCustomView(R.layout.actionbar_custom)
				(actionBar!!.customView.findViewById<View>(R.id.iv_ico_menu_left) as ImageView).visibility =
					View.INVISIBLE //No queremos el menú
			}

			//Application
			(findViewById<View>(R.id.bt_app) as Button).setOnClickListener(AppListener(this))

			//Program
			(findViewById<View>(R.id.bt_program_day) as Button).setOnClickListener(
				ProgramDayListener(this)
			)
			(findViewById<View>(R.id.bt_similars) as Button).setOnClickListener(
				SimilarsListener(
					this
				)
			)
			(findViewById<View>(R.id.bt_old_versions) as Button).setOnClickListener(
				OldVersionsListener(
					this
				)
			)

			//Programs
			(findViewById<View>(R.id.bt_top) as Button).setOnClickListener(
				TopListener(
					this
				)
			)
			(findViewById<View>(R.id.bt_top_featured) as Button).setOnClickListener(
				TopFeaturedListener(
					this
				)
			)
			(findViewById<View>(R.id.bt_recent) as Button).setOnClickListener(
				RecentListener(
					this
				)
			)
			(findViewById<View>(R.id.bt_recent_featured) as Button).setOnClickListener(
				RecentFeaturedListener(
					this
				)
			)
			(findViewById<View>(R.id.bt_top_by_category) as Button).setOnClickListener(
				TopByCategoryListener(
					this
				)
			)
			(findViewById<View>(R.id.bt_top_by_floating_category) as Button).setOnClickListener(
				TopByFloatingCategoryListener(this)
			)
			(findViewById<View>(R.id.bt_top_by_child_category) as Button).setOnClickListener(
				TopByChildCategoryListener(this)
			)
			(findViewById<View>(R.id.bt_recent_by_category) as Button).setOnClickListener(
				RecentByCategoryListener(
					this
				)
			)
			(findViewById<View>(R.id.bt_top_featured_by_category) as Button).setOnClickListener(
				TopFeaturedByCategoryListener(
					this
				)
			)

			//Categories
			(findViewById<View>(R.id.bt_categories) as Button).setOnClickListener(
				CategoriesListener(
					this
				)
			)
			(findViewById<View>(R.id.bt_children_categories) as Button).setOnClickListener(
				ChildrenCategoriesListener(this)
			)
			(findViewById<View>(R.id.bt_floating_categories) as Button).setOnClickListener(
				FloatingCategoriesListener(this)
			)

			//Programs search
			(findViewById<View>(R.id.bt_program_id) as Button).setOnClickListener(
				ProgramIdListener(this)
			)
			(findViewById<View>(R.id.bt_program_id_md5) as Button).setOnClickListener(
				ProgramIdMd5Listener(this)
			)
			(findViewById<View>(R.id.bt_url_by_package_name_md5) as Button).setOnClickListener(
				UrlByPackageNameMd5Listener(this)
			)
			(findViewById<View>(R.id.bt_search) as Button).setOnClickListener(
				SearchListener(
					this
				)
			)

			//Reviews
			(findViewById<View>(R.id.bt_get_reviews) as Button).setOnClickListener(
				GetReviewsListener(this)
			)
			(findViewById<View>(R.id.bt_get_replies) as Button).setOnClickListener(
				GetRepliesListener(this)
			)

			//Users
			(findViewById<View>(R.id.bt_login) as Button).setOnClickListener(
				LoginListener(this)
			)
			(findViewById<View>(R.id.bt_signup) as Button).setOnClickListener(
				SignupListener(this)
			)
			(findViewById<View>(R.id.bt_recover_password) as Button).setOnClickListener(
				RecoverPasswordListener(this)
			)

			//Others
			(findViewById<View>(R.id.bt_is_eea) as Button).setOnClickListener(
				IsEeaListener(this)
			)
			(findViewById<View>(R.id.bt_related_posts) as Button).setOnClickListener(
				RelatedPostsListener(this)
			)
			(findViewById<View>(R.id.bt_permissions) as Button).setOnClickListener(
				PermissionsListener(this)
			)
			(findViewById<View>(R.id.bt_languages) as Button).setOnClickListener(
				LanguagesListener(this)
			)
			(findViewById<View>(R.id.bt_abis) as Button).setOnClickListener(
				AbisListener(this)
			)
			(findViewById<View>(R.id.bt_youtube_video) as Button).setOnClickListener(
				YoutubeVideoListener(this)
			)
			(findViewById<View>(R.id.bt_screenshot) as Button).setOnClickListener(
				ScreenshotListener(this)
			)
			(findViewById<View>(R.id.bt_virus_report) as Button).setOnClickListener(
				VirusReportListener(this)
			)

			//Downloads
			(findViewById<View>(R.id.bt_url_by_file_id) as Button).setOnClickListener(
				UrlByFileIdListener(this)
			)
			(findViewById<View>(R.id.bt_url_by_file_id_resume) as Button).setOnClickListener(
				UrlByFileIdResumeListener(this)
			)

			//NPG
			(findViewById<View>(R.id.bt_positives_list) as Button).setOnClickListener(
				PositivesListListener(this)
			)
			(findViewById<View>(R.id.bt_npg_devices) as Button).setOnClickListener(
				NpgDevicesListener(this)
			)
			(findViewById<View>(R.id.bt_npg_versions) as Button).setOnClickListener(
				NpgVersionsListener(
					this
				)
			)

			//Todas
			bindRunAllButton()
			(findViewById<View>(R.id.console_clear_bt) as Button).setOnClickListener(
				ConsoleClearListener(this)
			)
			//urlApi
			urlApi = findViewById<View>(R.id.et_url_api) as EditText
			// The field starts from webDomainPuerto, so the default target is shown ready to edit.
			urlApi!!.setText(Constantes.webDomainPuerto)
			//Consola
			consoleDetails = findViewById<View>(R.id.console_detalles_tv) as TextView
			consoleScroll = findViewById<View>(R.id.scrollView) as ScrollView
			(findViewById<View>(R.id.console_go_up) as Button).setOnClickListener(
				ConsoleGoUpListener(
					this
				)
			)
			(findViewById<View>(R.id.console_go_down) as Button).setOnClickListener(
				ConsoleGoDownListener(this)
			)
		} catch (e: Exception) {
			// The error is only logged. The screen stays open with whatever was bound before the
			// failure.
			e.printStackTrace()
		}
	}

	// Stores the URL typed in the field as debug URL and continues in the background
	private fun applyDebugUrl(view: View) {
		// Only this method copies the field into urlDebug, so editing the text alone changes
		// nothing.
		Constantes.setUrlDebug(urlApi!!.text.toString())
		// The field is read on the calling thread before the coroutine starts, so the background
		// work only sees the URL stored at click time.
		CoroutineScope(Dispatchers.IO).launch { onDebugUrlApplied() }
	}

	inner class RunnableClean : Runnable {
		override fun run() {
			// This changes a view, so it must run on the main thread. It throws if onCreate failed
			// before the console view was found.
			consoleDetails!!.text = ""
		}
	}

	inner class MyRunnable internal constructor(private val message: String) : Runnable {
		override fun run() {
			// The newline goes before the message, so each message gets its own line and text
			// after a clear starts with an empty line. For example, "a" then "b" gives "\na\nb".
			// This must run on the main thread.
			consoleDetails!!.append("\n$message")
		}
	}
}
