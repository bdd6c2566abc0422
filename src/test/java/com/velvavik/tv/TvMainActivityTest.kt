/*
 * Boots TvMainActivity in Robolectric with Constantes pointed at a StubServer serving
 * stubs/server/data.json, then waits until the BrowseSupportFragment has a rows adapter and checks
 * every row header in order, plus sample items from several rows. Each test gets its own server on
 * a free port, and tearDown clears the debug URL before stopping it.
 */
package com.velvavik.tv

import android.os.Looper
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ListRow
import com.velvavik.R
import com.velvavik.models.AppInfo
import com.velvavik.stub.StubServer
import com.velvavik.tv.model.TvManageAppsItem
import com.velvavik.tv.model.TvSeeMoreItem
import com.velvavik.tv.ui.activity.TvMainActivity
import com.velvavik.util.Constantes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The TV home fills its rows from the server: latest, top, one per category, then manage apps. */
@RunWith(RobolectricTestRunner::class)
class TvMainActivityTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(0, "stubs/server/data.json")
        Constantes.setUrlDebug(server.url())
        // The image loader's provider is registered in setUp, so it exists before the activity
        // under test is built.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java, "com.velvavik.com.squareup.picasso")
    }

    @After
    fun tearDown() {
        // The URL is cleared first, so nothing after this test keeps calling a server that is
        // about to stop.
        Constantes.setUrlDebug("")
        server.stop()
    }

    @Test
    fun rowsFillFromTheServer() {
        val activity = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.tv_main_fragment) as BrowseSupportFragment
        // Up to 40 rounds: 50 ms of real time for the replies, then 100 ms on the paused main
        // looper so posted results run. If the adapter is still null after about 2 s, the lines
        // below fail with an exception instead of a failed assertion.
        for (i in 0 until 40) {
            if (fragment.adapter != null) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // Every row is cast to ListRow, so a row of any other type fails the test.
        val rows = (0 until fragment.adapter.size()).map { fragment.adapter.get(it) as ListRow }
        fun items(row: ListRow) = (0 until row.adapter.size()).map { row.adapter.get(it) }

        assertEquals(listOf("The latest", "Top downloads", "Games", "Tools", "Communication", "Multimedia", "Manage apps"),
            rows.map { it.headerItem.name })
        val latest = items(rows[0])
        assertEquals(16, latest.size)
        assertEquals("Gallery Plus", (latest[0] as AppInfo).nombre)
        assertEquals("Sky Puzzle", (items(rows[1])[0] as AppInfo).nombre)
        val communication = items(rows[4])
        // A category row ends with a TvSeeMoreItem carrying its category id, so dropLast(1) leaves
        // just the apps.
        assertEquals(listOf("Mail Bird", "Talk Now", "Chat Relay"), communication.dropLast(1).map { (it as AppInfo).nombre })
        assertEquals(525, (communication.last() as TvSeeMoreItem).categoryId)
        assertEquals(listOf("Updates", "My apps", "Rollback", "Downloads", "Settings"),
            items(rows[6]).map { (it as TvManageAppsItem).name })
    }
}
