/*
 * Opens the TV detail screen for app 16786 as served by the stub server, taps its Download action
 * and checks that the download reaches 100 and the screen then shows Install. The AppInfo is
 * fetched through WSHelper and parsed before the screen starts, the download work runs on the test
 * WorkManager set up before each test, and progress reaches the screen through
 * StaticResources.downloadApkReceiver, which the test replaces.
 */
package com.velvavik.tv

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.os.Bundle
import android.os.ResultReceiver
import com.velvavik.TestWorkManager
import com.velvavik.models.AppInfo
import com.velvavik.models.Download
import com.velvavik.util.StaticResources
import com.velvavik.stub.StubServer
import com.velvavik.tv.ui.activity.TvAppDetailActivity
import com.velvavik.util.Constantes
import com.velvavik.util.DBManager
import com.velvavik.util.WSHelper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The TV detail screen shows a server app; its download action fetches the file and offers to install it. */
@RunWith(RobolectricTestRunner::class)
class TvAppDetailActivityTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(0, "stubs/server/data.json")
        Constantes.setUrlDebug(server.url())
        // The download runs on this test WorkManager, so it has to exist before the screen starts
        // one; tearDown closes it before stopping the server.
        TestWorkManager.init(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        TestWorkManager.close()
        Constantes.setUrlDebug("")
        server.stop()
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals text exactly,
     * or null if there is none.
     */
    private fun find(view: View, text: String): TextView? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }

    @Test
    fun showsTheAppAndDownloadsItForInstall() {
        val context = RuntimeEnvironment.getApplication()
        // Fetches the app from the stub server and keeps only its data object, which
        // AppInfo.fromJSONObject parses.
        val json = JSONObject(WSHelper(context).getProgram(16786).json!!).getJSONObject("data")
        val appInfo = AppInfo.fromJSONObject(json)
        val intent = Intent(context, TvAppDetailActivity::class.java).putExtra("appInfo", appInfo)
        val activity = Robolectric.buildActivity(TvAppDetailActivity::class.java, intent).setup().get()
        // Idles once so the screen fills its views from the AppInfo before they are searched.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        // What the download receiver does for the detail screen on top.
        StaticResources.downloadApkReceiver = object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                // Each result is applied by running the activity's UpdateUI directly on the
                // calling thread, so the buttons change as the download reports.
                activity.UpdateUI(resultCode, resultData?.getParcelable<Download>("download")).run()
            }
        }

        assertNotNull(find(root, "Chat Relay"))
        find(root, "Download")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val db = DBManager.getInstance(context)
        db.abrir()
        // The download row is keyed by the file id as a string.
        val download = db.getDownloadByFileId(appInfo.idFichero.toString())
        db.cerrar()
        // Progress 100 means the file finished, after which the Download label has become Install.
        assertEquals(100, download.progress)
        assertNotNull(find(root, "Install"))
    }
}
