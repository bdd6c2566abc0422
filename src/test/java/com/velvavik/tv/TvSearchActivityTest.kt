/*
 * Opens TvSearchActivity against a StubServer and submits queries to its SearchSupportFragment. It
 * waits for the results row, then finds a result card by title in the view tree and clicks it, and
 * checks the intent that click started. Last it submits a query with no match and expects zero
 * rows. The same fragment serves both queries.
 */
package com.velvavik.tv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import com.velvavik.R
import com.velvavik.models.AppInfo
import com.velvavik.stub.StubServer
import com.velvavik.tv.ui.activity.TvAppDetailActivity
import com.velvavik.tv.ui.activity.TvSearchActivity
import com.velvavik.util.Constantes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** TV search: a query lists the server's matching apps, a result opens its TV detail, a query with no match lists nothing. */
@RunWith(RobolectricTestRunner::class)
class TvSearchActivityTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(0, "stubs/server/data.json")
        Constantes.setUrlDebug(server.url())
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java, "com.velvavik.com.squareup.picasso")
    }

    @After
    fun tearDown() {
        Constantes.setUrlDebug("")
        server.stop()
    }

    /**
     * Polls for up to 100 rounds: it drains the main looper, checks the condition, then sleeps 50
     * ms. After about 5 s it returns without throwing, so the assertion that follows reports the
     * failure.
     */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    /**
     * Depth-first search for the first ImageCardView whose title equals the given text exactly. It
     * returns null when none matches, and the caller's !! turns that into a NullPointerException.
     */
    private fun card(view: View, title: String): View? {
        if (view is ImageCardView && view.titleText == title) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) card(view.getChildAt(i), title)?.let { return it }
        return null
    }

    @Test
    fun queryListsMatchesAndAResultOpensItsDetail() {
        val activity = Robolectric.buildActivity(TvSearchActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.tv_search_fragment) as SearchSupportFragment
        // This is null while the rows fragment has no adapter yet, so comparing it with 1 or 0
        // treats that state as not done.
        fun results() = fragment.rowsSupportFragment.adapter?.size()
        // The second argument submits the query at once instead of only filling the field.
        fragment.setSearchQuery("clash", true)
        waitFor { results() == 1 }
        val row = fragment.rowsSupportFragment.adapter.get(0) as ListRow
        // Both names are sorted before the comparison, so the order in which the server returns
        // the two matches does not matter.
        assertEquals(listOf("Clash Cards", "Clash of Blocks"), (0 until row.adapter.size()).map { (row.adapter.get(it) as AppInfo).nombre }.sorted())

        card(activity.window.decorView, "Clash Cards")!!.performClick()
        // peekNextStartedActivity leaves the recorded intent in place, and nextStartedActivity
        // then takes it.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(TvAppDetailActivity::class.java.name, intent.component!!.className)
        val appInfo = intent.getParcelableExtra<AppInfo>("appInfo")!!
        assertEquals("Clash Cards", appInfo.nombre)
        // A non-null author shows that the parcelled AppInfo carries more than the card's title.
        assertNotNull(appInfo.autor)

        fragment.setSearchQuery("no such app", true)
        waitFor { results() == 0 }
        // This repeats the check in case waitFor gave up, including while the adapter was still
        // null.
        assertEquals(0, results())
    }
}
