/*
 * Drives the settings, GDPR privacy, suggestions and donation activities under Robolectric against
 * a StubServer started with port 0 and read back through url(). setUp points both the app's debug
 * URL and the SDK's serverUrl at that server and fixes the device id that requests carry. It also
 * marks the tutorial done and the GDPR question asked; the GDPR test clears the latter to get the
 * prompt back. Background work is awaited by idling the main looper in short polls. A screen
 * started for a result is built from the intent its caller recorded, and its result code is then
 * handed back by hand.
 */
package com.velvavik.activities

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import com.velvavik.R
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.sdk.UptodownSdk
import com.velvavik.sdk.activities.IAP
import com.velvavik.stub.StubServer
import com.velvavik.util.Constantes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Settings, GDPR settings, feedback and donation screens against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The file path is resolved by StubServer; the real address is known only through url(),
        // which both clients below are given.
        server = StubServer.start(0, "stubs/server/data.json")
        Constantes.setUrlDebug(server.url())
        UptodownSdk.serverUrl = server.url()
        // The settings upload test expects this id as id_device in the request it sends.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // Attaches a PicassoProvider under this authority before any screen is built, so image
        // loading on these screens has a provider to start from.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.velvavik.com.squareup.picasso")
        SettingsPreferences.setTutorialDone(app, true)
        SettingsPreferences.setGdprRequested(app, true)
    }

    @After
    fun tearDown() {
        // Both values are static and outlive the test; without this the night mode set by the
        // first test would reach the next one.
        UptodownSdk.serverUrl = ""
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        server.stop()
    }

    /**
     * Runs up to 60 rounds of idling the main looper and sleeping 50 ms, about three seconds in
     * all. It returns quietly on timeout and leaves the caller's assertion to fail, so waitFor {
     * false } simply lets background work run for the full three seconds.
     */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 60) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    /**
     * The idle after the click runs the handlers and toasts the click posts before the caller
     * reads the screen.
     */
    private fun click(a: android.app.Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * No idle follows; the next pick, click or pause lets the change take effect.
     */
    private fun check(a: android.app.Activity, id: Int, on: Boolean) {
        a.findViewById<CompoundButton>(id).isChecked = on
    }

    /**
     * The selection callback can be posted rather than called at once, so the looper is idled for
     * onItemSelected to run.
     */
    private fun pick(a: android.app.Activity, id: Int, position: Int) {
        a.findViewById<Spinner>(id).setSelection(position)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views are laid
     * out and live.
     */
    private fun main() = Robolectric.buildActivity(MainActivityScrollable::class.java).setup().get()

    @Test
    fun changedSettingsAreStoredAndALanguageChangeRestartsTheMainScreenInIt() {
        val main = main()
        // Starts the settings screen for a result; the intent it records is what builds the
        // settings activity on the next line.
        main.verSettings()
        val settings = Robolectric.buildActivity(SettingsPreferences::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        check(settings, R.id.sw_delete_apk, false)
        check(settings, R.id.sw_only_wifi, true)
        check(settings, R.id.sw_floating_queue, false)
        // Position 1 of the language spinner; the locale assertion further down shows that it
        // selects "es".
        pick(settings, R.id.sp_language, 1)
        assertFalse(SettingsPreferences.isDeleteApk(app))
        assertTrue(SettingsPreferences.isOnlyWifi(app))

        settings.finish()
        // Delivers the settings screen's result code to main as if it had just returned. The
        // language change makes main finish and queue a fresh start of itself.
        shadowOf(main).receiveResult(settings.intent, shadowOf(settings).resultCode, null)
        assertTrue(main.isFinishing)
        // Built from the intent main queued. It opens in the new locale, and with the
        // floating-queue switch off rl_floating_queue is hidden.
        val restarted = Robolectric.buildActivity(MainActivityScrollable::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("es", restarted.resources.configuration.locales[0].language)
        assertEquals(View.GONE, restarted.findViewById<View>(R.id.rl_floating_queue).visibility)

        // the night mode applies at once (the screens it recreates are left alone here)
        val again = Robolectric.buildActivity(SettingsPreferences::class.java).setup().get()
        // Calls the listener directly at position 0 instead of setSelection, so no layout pass is
        // needed; position 0 stores "yes" and sets MODE_NIGHT_YES.
        again.findViewById<Spinner>(R.id.sp_dark_mode).apply { onItemSelectedListener!!.onItemSelected(this, null, 0, 0) }
        assertEquals("yes", SettingsPreferences.getDarkMode(app))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun settingsAreSentOnceAndAgainAfterAChange() {
        // The upload is triggered by pausing, so every step below ends with pause().
        val screen = Robolectric.buildActivity(SettingsPreferences::class.java).setup()
        screen.pause()
        // The first pause sends the settings and sets the sent flag, which waitFor polls.
        waitFor { SettingsPreferences.isSettingsUTDSended(app) }
        // Resuming and pausing with nothing changed must not upload again; the 300 ms sleep gives
        // a stray upload time to arrive before the count is read.
        screen.resume().pause()
        Thread.sleep(300)
        assertEquals(1, server.settingsSent().size)

        screen.resume()
        // Turning only_wifi on marks the settings changed, so the next pause sends a second
        // request whose only_wifi is "1" where the first was "0".
        check(screen.get(), R.id.sw_only_wifi, true)
        screen.pause()
        waitFor { server.settingsSent().size == 2 }
        assertEquals(listOf("0", "1"), server.settingsSent().map { it["only_wifi"] })
        assertEquals("device-1", server.settingsSent()[1]["id_device"])
    }

    @Test
    fun gdprDeclineStartsNoTrackingWhileTrackingAloneSavedStartsIt() {
        // Undoes setUp's flag so the main screen asks for GDPR consent on start.
        SettingsPreferences.setGdprRequested(app, false)
        // the requests the tracker gets, from before the main screen starts
        val before = server.requests("/eapi/androidtracker/")
        // Re-reads the server's count on each call and subtracts the baseline, so only requests
        // made after this point count toward the 0 and 1 checks.
        fun tracked() = server.requests("/eapi/androidtracker/") - before
        val main = main()
        val asked = shadowOf(main).nextStartedActivityForResult
        // The consent screen is started for a result under request code 1004, the same code passed
        // back to main below.
        assertEquals(1004, asked.requestCode)
        // Lets the startup work run its full three seconds before any answer is given.
        waitFor { false }
        // Each answer builds a fresh consent screen from the same intent, applies the choice and
        // expects the screen to finish. Its result code is then delivered to main's
        // onActivityResult through reflection with a null Intent, so only the code reaches main.
        // The 300 ms sleep lets any tracking this starts reach the server.
        fun answer(choose: (GdprPrivacySettings) -> Unit) {
            val gdpr = Robolectric.buildActivity(GdprPrivacySettings::class.java, asked.intent).setup().get()
            choose(gdpr)
            assertTrue(gdpr.isFinishing)
            ReflectionHelpers.callInstanceMethod<Any>(main, "onActivityResult", ClassParameter.from(Int::class.java, 1004),
                ClassParameter.from(Int::class.java, shadowOf(gdpr).resultCode), ClassParameter.from(Intent::class.java, null))
            Thread.sleep(300)
        }

        // Declining everything still records the question as asked, leaves both consents off and
        // sends no tracker request.
        answer { click(it, R.id.tv_decline_all) }
        assertTrue(SettingsPreferences.isGdprRequested(app))
        assertFalse(SettingsPreferences.isAnalyticsAllowed(app) || SettingsPreferences.isTrackingAllowed(app))
        assertEquals(0, tracked())

        // Tracking alone is switched on and saved: main then sends exactly one tracker request
        // while analytics stays off.
        answer {
            check(it, R.id.sw_tracking, true)
            click(it, R.id.tv_save)
        }
        assertTrue(SettingsPreferences.isTrackingAllowed(app))
        assertFalse(SettingsPreferences.isAnalyticsAllowed(app))
        waitFor { tracked() > 0 }
        assertEquals(1, tracked())
    }

    @Test
    fun feedbackIsRefusedWhenEmptyAndSentOtherwise() {
        // The form checks the email first, then the text; each refusal is a toast, and the loading
        // overlay stays hidden.
        val form = Robolectric.buildActivity(Suggestions::class.java).setup().get()
        click(form, R.id.tv_send_suggestions)
        assertEquals(form.getString(R.string.falta_email_sugerencia), ShadowToast.getTextOfLatestToast())
        form.findViewById<EditText>(R.id.et_email_suggestions).setText("me@example.com")
        click(form, R.id.tv_send_suggestions)
        assertEquals(form.getString(R.string.falta_texto_sugerencia), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, form.findViewById<View>(R.id.rl_cargando_suggestions).visibility)

        form.findViewById<EditText>(R.id.et_msg_suggestions).setText("More apps, please")
        click(form, R.id.tv_send_suggestions)
        // A filled form goes to the server; once the confirmation toast shows, the message field
        // has been emptied.
        waitFor { ShadowToast.getTextOfLatestToast() == form.getString(R.string.sugerencia_enviada) }
        assertEquals(form.getString(R.string.sugerencia_enviada), ShadowToast.getTextOfLatestToast())
        assertEquals("", form.findViewById<EditText>(R.id.et_msg_suggestions).text.toString())
    }

    @Test
    fun donationsListTheServersProductsAndAnUnpaidPurchaseIsShownAsSuch() {
        val donations = Robolectric.buildActivity(DonationProductsActivity::class.java).setup().get()
        val list = donations.findViewById<RecyclerView>(R.id.rv_products)
        // The adapter fills from the server's product list, which holds three products.
        waitFor { list.adapter!!.itemCount == 3 }
        // measure(0, 0) passes UNSPECIFIED specs, and the explicit 1080×1920 layout makes the
        // RecyclerView create child views, so row 2 can be read and clicked.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        assertEquals("Thanks the makers", list.getChildAt(2).findViewById<TextView>(R.id.tv_name_product).text)
        // Clicking the third product starts the SDK's IAP screen for a result.
        list.getChildAt(2).performClick()

        val payment = shadowOf(donations).nextStartedActivityForResult
        val iap = Robolectric.buildActivity(IAP::class.java, payment.intent).setup().get()
        // Gives IAP three seconds to load before it is left through its back button.
        waitFor { false }
        iap.findViewById<View>(com.velvavik.sdk.R.id.iv_back_iap).performClick()
        waitFor { iap.isFinishing }
        // Hands IAP's result code and intent back to the donation screen, which shows the unpaid
        // status through donation_unpaid filled with "Not paid".
        shadowOf(donations).receiveResult(payment.intent, shadowOf(iap).resultCode, shadowOf(iap).resultIntent)
        val result = donations.findViewById<TextView>(R.id.tv_result_donation)
        assertEquals(View.VISIBLE, result.visibility)
        assertEquals(donations.getString(R.string.donation_unpaid, "Not paid"), result.text.toString())
    }
}
