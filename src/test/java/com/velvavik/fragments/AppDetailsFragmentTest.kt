package com.velvavik.fragments

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import com.velvavik.R
import com.velvavik.activities.AppDetailActivity
import com.velvavik.activities.preferences.SettingsPreferences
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

/** The detail screen of an app served by the stub server shows that app's name. */
@RunWith(RobolectricTestRunner::class)
class AppDetailsFragmentTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(0, "stubs/server/data.json")
        Constantes.setUrlDebug(server.url())
        // outside the EEA no tracking question comes before the app is fetched
        SettingsPreferences.setInEea(RuntimeEnvironment.getApplication(), false)
        // a device starts the image loader's provider from the manifest; Robolectric does not
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @After
    fun tearDown() {
        Constantes.setUrlDebug("")
        server.stop()
    }

    @Test
    fun showsTheNameOfTheServedApp() {
        val intent = Intent(RuntimeEnvironment.getApplication(), AppDetailActivity::class.java).putExtra("idPrograma", 16786)
        val activity = Robolectric.buildActivity(AppDetailActivity::class.java, intent).setup().get()
        val name = activity.findViewById<TextView>(R.id.tv_nombre_app_detail)
        val end = System.currentTimeMillis() + 10000
        while (name.text.isNullOrEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("Chat Relay", name.text.toString())
    }
}
