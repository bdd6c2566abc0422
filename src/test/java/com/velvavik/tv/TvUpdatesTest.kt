/*
 * Installs two packages into Robolectric's package manager and stores one Update in the DBManager
 * database. No server is started. It then builds TvUpdatesActivity with the "updates" extra and
 * TvMyAppsActivity, and reads the App items from each TvMyAppsFragment adapter. Updates should
 * list only the package with a stored update, while My apps lists both. Binding each app with
 * TvMyAppsPresenter shows which card gets the update label and which gets its version name.
 */
package com.velvavik.tv

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.FrameLayout
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ObjectAdapter
import com.velvavik.R
import com.velvavik.models.App
import com.velvavik.models.Update
import com.velvavik.tv.presenter.TvMyAppsPresenter
import com.velvavik.tv.ui.activity.TvMyAppsActivity
import com.velvavik.tv.ui.activity.TvUpdatesActivity
import com.velvavik.tv.ui.fragment.TvMyAppsFragment
import com.velvavik.util.DBManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The outdated apps, from the stored updates: listed by TV Updates, marked by TV My apps. */
@RunWith(RobolectricTestRunner::class)
class TvUpdatesTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * versionName is "v" plus the code, so code 13 becomes "v13", the text expected on the
     * up-to-date app's card.
     */
    private fun install(pkg: String, label: String, versionCode: Long) {
        val info = PackageInfo()
        info.packageName = pkg
        info.versionName = "v$versionCode"
        info.setLongVersionCode(versionCode)
        info.applicationInfo = ApplicationInfo()
        info.applicationInfo!!.packageName = pkg
        info.applicationInfo!!.nonLocalizedLabel = label
        info.applicationInfo!!.enabled = true
        shadowOf(context.packageManager).installPackage(info)
    }

    /**
     * Polls for up to 10 s until the adapter holds at least count items, then casts each item to
     * App. It drops the test app's own package if the list includes it, so only the installed
     * packages are compared.
     */
    private fun apps(activity: androidx.fragment.app.FragmentActivity, count: Int): List<App> {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.tv_my_apps_activity_fragment) as TvMyAppsFragment
        // Reading through a lambda gets fragment.adapter afresh on each check, so an adapter set
        // later is still seen.
        val adapter: () -> ObjectAdapter = { fragment.adapter }
        val deadline = System.currentTimeMillis() + 10000
        while (adapter().size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return (0 until adapter().size()).map { adapter().get(it) as App }.filter { it.packagename != context.packageName }
    }

    @Test
    fun updatesListsTheOutdatedAppsAndMyAppsMarksThem() {
        install("org.example.skypuzzle", "Sky Puzzle", 11)
        install("org.example.chatrelay", "Chat Relay", 13)
        // Version code 17 against the installed 11 makes Sky Puzzle outdated. Chat Relay gets no
        // update row.
        val update = Update()
        update.packagename = "org.example.skypuzzle"
        update.versionCode = "17"
        val db = DBManager.getInstance(context)
        db.abrir()
        db.updateAppUpdate(update)
        db.cerrar()

        val updates = Robolectric.buildActivity(TvUpdatesActivity::class.java,
            Intent(context, TvUpdatesActivity::class.java).putExtra("updates", true)).setup().get()
        assertEquals(listOf("Sky Puzzle"), apps(updates, 1).map { it.name })

        val myApps = Robolectric.buildActivity(TvMyAppsActivity::class.java).setup().get()
        val listed = apps(myApps, 2)
        assertEquals(listOf("Chat Relay", "Sky Puzzle"), listed.map { it.name }.sorted())
        // A separate presenter is bound by hand to read the card text each listed app would get.
        val presenter = TvMyAppsPresenter()
        val shown = listed.associate { app ->
            val holder = presenter.onCreateViewHolder(FrameLayout(myApps))
            presenter.onBindViewHolder(holder, app)
            app.name to (holder.view as ImageCardView).contentText.toString()
        }
        // The outdated app shows the update-button string, and the other app shows its version
        // name.
        assertEquals(mapOf("Sky Puzzle" to context.getString(R.string.updates_button_update_app), "Chat Relay" to "v13"), shown)
    }
}
