/*
 * Opens ReviewsActivity for idPrograma 100001 against a StubServer, waits for the reviews adapter
 * and checks the app name, the four reviews and the first row's reply label. It then taps the
 * first review's like button and waits for its counter to go up by one. Static state from earlier
 * tests, the last click time, is reset first.
 */
package com.velvavik.activities

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import com.velvavik.R
import com.velvavik.models.AppInfo
import com.velvavik.stub.StubServer
import com.velvavik.util.Constantes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The reviews screen loads the app's reviews from the server and shows them. */
@RunWith(RobolectricTestRunner::class)
class ReviewsActivityTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(0, "stubs/server/data.json")
        Constantes.setUrlDebug(server.url())
        // Picasso.get() takes its context from PicassoProvider, which Robolectric does not create
        // by itself; registering it lets the review rows load images.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @After
    fun tearDown() {
        Constantes.setUrlDebug("")
        server.stop()
    }

    @Test
    fun showsTheAppsReviews() {
        val appInfo = AppInfo()
        appInfo.idPrograma = 100001
        appInfo.nombre = "File Hopper"
        val intent = Intent(RuntimeEnvironment.getApplication(), ReviewsActivity::class.java)
            .putExtra("idPrograma", 100001).putExtra("appInfo", appInfo)
        val activity = Robolectric.buildActivity(ReviewsActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_reviews)
        // Up to 100 tries of 50 ms, about 5 s. A timeout is not asserted here; it shows up as a
        // failure at the itemCount check.
        for (i in 0 until 100) {
            if (list.adapter != null) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A MeasureSpec of 0 is UNSPECIFIED with size 0, so the list measures to its content
        // before the fixed layout.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        assertEquals("File Hopper", activity.findViewById<TextView>(R.id.tv_app_name_reviews).text.toString())
        assertEquals(4, list.adapter!!.itemCount)
        val row = list.getChildAt(0)
        // substringBefore drops a trailing count, e.g. "Reply (2)" becomes "Reply"; text without "
        // (" is kept whole.
        assertEquals("Reply", row.findViewById<TextView>(R.id.tv_reply_review).text.toString().substringBefore(" ("))
        val likes = row.findViewById<TextView>(R.id.tv_likes_counter_review)
        val before = likes.text.toString().toInt()
        // the repeated-click guard keeps the last click time of earlier tests
        org.robolectric.util.ReflectionHelpers.setStaticField(com.velvavik.UptodownApp::class.java, "lastClickTime", 0L)
        // Moves the looper clock a second on from the reset value before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        row.findViewById<android.view.View>(R.id.ll_likes_review).performClick()
        // Polls for about 5 s, re-laying out the list so a rebound row shows the new count.
        for (i in 0 until 100) {
            if (likes.text.toString().toInt() != before) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            list.layout(0, 0, 1080, 1920)
        }
        // Reads the counter from the current first child, so the check holds even if the row view
        // was replaced.
        assertEquals(before + 1, list.getChildAt(0).findViewById<TextView>(R.id.tv_likes_counter_review).text.toString().toInt())
    }
}
