/*
 * Covers login, sign-up, password recovery, logout, the Google sign-in result and review replies
 * against a StubServer started once for the class. setUp points the app at the server, starts the
 * image loader's provider, and marks the tutorial and consent as already handled. Server answers
 * arrive off the main thread. waitFor therefore alternates real sleeps with 100 ms main-looper
 * idles, up to 100 rounds, and returns early once its condition holds. If it runs out, it returns
 * quietly and the next assertion reports the failure. login() builds LoginActivity, fills both
 * fields, taps the button and waits for the loading overlay to hide.
 */
package com.velvavik.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.squareup.picasso.PicassoProvider
import com.velvavik.R
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.models.AppInfo
import com.velvavik.models.Review
import com.velvavik.models.User
import com.velvavik.stub.StubServer
import com.velvavik.util.Constantes
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** Login, sign-up, password recovery, sign out, Google sign-in and replies, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubServer.start(0, "stubs/server/data.json") }

        @AfterClass @JvmStatic
        fun stopServer() { server.stop() }
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Each test points the app at the shared server again, because the URL lives in static
        // state.
        Constantes.setUrlDebug(server.url())
        // Robolectric starts the image loader's provider only when asked to.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.velvavik.com.squareup.picasso")
        SettingsPreferences.setTutorialDone(app, true)
        SettingsPreferences.setGdprRequested(app, true)
    }

    /**
     * The real sleep lets background threads get their answer. The looper idle then runs the
     * callbacks they posted to the main thread.
     */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 100) {
            if (done()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Reads the message of the most recent AlertDialog. If no dialog has been shown, the cast of
     * null fails.
     */
    private fun dialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message.toString()

    private fun login(intent: Intent?, name: String, pass: String): LoginActivity {
        val a = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        type(a, R.id.et_user_login, name)
        type(a, R.id.et_pass_login, pass)
        a.findViewById<View>(R.id.bt_login).performClick()
        // Waits on the overlay hiding, which happens both for a refused login and for a successful
        // one.
        waitFor { !shown(a, R.id.rl_loading_login) }
        return a
    }

    @Test
    fun loginRefusesEmptyFieldsShowsServerErrorThenStoresTokenAndDrawerShowsName() {
        val main = Robolectric.buildActivity(MainActivityScrollable::class.java).setup().get()
        // Tapping the user area of the drawer starts the login screen for a result with request
        // code 1001. That same intent is reused below to build the login screens.
        main.findViewById<View>(R.id.rl_container_user_menu_left).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(1001, started.requestCode)

        // Refused at once, with no request: nothing ran on the looper since the click.
        val empty = Robolectric.buildActivity(LoginActivity::class.java, started.intent).setup().get()
        type(empty, R.id.et_user_login, "marta")
        empty.findViewById<View>(R.id.bt_login).performClick()
        // The empty-field message comes from a string resource, and no wait is needed because no
        // request is made. The wrong-password message below comes from the server.
        assertEquals(app.getString(R.string.login_fields_empty), dialogMessage())
        assertTrue(!shown(empty, R.id.rl_loading_login))

        login(started.intent, "marta", "wrong")
        assertEquals("Wrong user or password", dialogMessage())
        // A failed login stores no token.
        assertNull(SettingsPreferences.getUtoken(app))

        val a = login(started.intent, "marta", "secret-m")
        assertTrue(shown(a, R.id.ll_profile_login) && !shown(a, R.id.ll_login_form))
        assertEquals("marta", text(a, R.id.tv_username_profile_login))
        assertNotNull(SettingsPreferences.getUtoken(app))
        assertTrue(User.load(app)!!.isLogueado)

        // Handing the login result back to the main screen with RESULT_OK makes the drawer show
        // the logged-in name.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals("marta", text(main, R.id.tv_username_menu_left))
    }

    @Test
    fun signUpThenLogInWithTheNewUser() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.findViewById<View>(R.id.tv_toggle_signup_login).performClick()
        assertTrue(shown(a, R.id.ll_signup_form) && !shown(a, R.id.ll_login_form))
        type(a, R.id.et_user_signup, "nuria")
        type(a, R.id.et_email_signup, "nuria@mail.example")
        type(a, R.id.et_pass_signup, "secret-n")
        a.findViewById<View>(R.id.bt_signup).performClick()
        // Sign-up shows the profile straight away, without a separate login.
        waitFor { shown(a, R.id.ll_profile_login) }
        assertEquals("nuria", text(a, R.id.tv_username_profile_login))

        // Removing the stored user and token puts the app back to logged out. The login below then
        // uses the email in the name field.
        User.delete(app)
        SettingsPreferences.setUtoken(app, null)
        val again = login(null, "nuria@mail.example", "secret-n")
        assertEquals("nuria", text(again, R.id.tv_username_profile_login))
        assertNotNull(SettingsPreferences.getUtoken(app))
    }

    @Test
    fun recoverPasswordShowsTheServersAnswer() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.tv_forgot_password_login).performClick()
        // The recovery screen is built from the intent the login screen started.
        val a = Robolectric.buildActivity(RecordarPassword::class.java, shadowOf(login).nextStartedActivity).setup().get()
        type(a, R.id.et_email_recordar_password, "leo@mail.example")
        a.findViewById<View>(R.id.bt_send_recordar_password).performClick()
        waitFor { text(a, R.id.tv_result_recordar_password).isNotEmpty() }
        assertEquals(app.getString(R.string.recover_password_sent), text(a, R.id.tv_result_recordar_password))

        type(a, R.id.et_email_recordar_password, "nobody")
        a.findViewById<View>(R.id.bt_send_recordar_password).performClick()
        // The result text still holds the first answer, so this wait uses the loading overlay,
        // since waiting for non-empty text would return at once.
        waitFor { !shown(a, R.id.rl_loading_recordar_password) }
        assertEquals("No user with that name or email", text(a, R.id.tv_result_recordar_password))
    }

    @Test
    fun logOutForgetsTheUserAndToken() {
        val a = login(null, "leo", "secret-l")
        assertTrue(shown(a, R.id.ll_profile_login))
        // Logout is checked with no wait, so forgetting the user and token and swapping the forms
        // happen on the click itself.
        a.findViewById<View>(R.id.bt_logout_login).performClick()
        assertNull(User.load(app))
        assertNull(SettingsPreferences.getUtoken(app))
        assertTrue(shown(a, R.id.ll_login_form) && !shown(a, R.id.ll_profile_login))
    }

    @Test
    fun googleSignInResultSignsUpSociallyAndStoresToken() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.findViewById<View>(R.id.bt_google_login).performClick()
        // The Google button starts sign-in for a result with request code 9001.
        val signIn = shadowOf(a).nextStartedActivityForResult
        assertEquals(9001, signIn.requestCode)

        // The account is built through GoogleSignInAccount.zaa and is delivered with a success
        // status in the result extras.
        val account = GoogleSignInAccount.zaa("g-77", "id-token", "ana@gmail.example", "Ana", null, null, null, 0L, "obf", HashSet())
        val data = Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_OK, data)
        waitFor { shown(a, R.id.ll_profile_login) }
        assertEquals("Ana", text(a, R.id.tv_username_profile_login))
        assertNotNull(SettingsPreferences.getUtoken(app))
        assertEquals("ana@gmail.example", User.load(app)!!.email)
    }

    @Test
    fun googleAccountTheServerRefusesOpensSignUpFilledWithItsName() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // This account has no email, so the server refuses it. The screen then switches to sign-up
        // with the display name filled in, and nothing is stored.
        val account = GoogleSignInAccount.zaa("g-78", "id-token", null, "Ana", null, null, null, 0L, "obf", HashSet())
        val data = Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        // The result is delivered by calling onActivityResult directly with 9001, with no started
        // sign-in activity.
        a.onActivityResult(9001, Activity.RESULT_OK, data)
        waitFor { shown(a, R.id.ll_signup_form) }
        assertEquals("Ana", text(a, R.id.et_user_signup))
        assertEquals("An email and a provider are needed", dialogMessage())
        assertNull(User.load(app))
        assertNull(SettingsPreferences.getUtoken(app))
    }

    @Test
    fun repliesListedLoginOfferedThenReplySent() {
        val review = Review.fromJson(org.json.JSONObject("""{"id":13211,"nombre_usuario":"marta","text":"Great update"}"""))
        val appInfo = AppInfo()
        appInfo.nombre = "Snap Notes"
        val intent = Intent(app, RepliesActivity::class.java).putExtra("review", review).putExtra("appInfo", appInfo)
        val controller = Robolectric.buildActivity(RepliesActivity::class.java, intent).setup()
        val a = controller.get()
        val list = a.findViewById<RecyclerView>(R.id.rv_replies)
        waitFor { list.adapter!!.itemCount > 0 }
        // The server holds four replies to review 13211.
        assertEquals(4, list.adapter!!.itemCount)
        assertEquals("Great update", text(a, R.id.tv_text_review_replies))
        // While logged out, the screen shows the login wall in place of the reply form.
        assertTrue(shown(a, R.id.tv_login_wall_replies) && !shown(a, R.id.ll_send_reply))
        a.findViewById<View>(R.id.tv_login_wall_replies).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        login(null, "leo", "secret-l")
        // Pausing and resuming makes the screen check the login state again, now logged in as leo.
        controller.pause().resume()
        assertTrue(shown(a, R.id.ll_send_reply) && !shown(a, R.id.tv_login_wall_replies))
        type(a, R.id.et_reply, "Thanks for the tip")
        a.findViewById<View>(R.id.bt_send_reply).performClick()
        waitFor { list.adapter!!.itemCount == 5 }
        // View holders exist only after measure and layout. The 3000 px height leaves room for all
        // five rows, so position 4 can be found.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 3000)
        assertEquals("Thanks for the tip", (list.findViewHolderForAdapterPosition(4)!!.itemView.findViewById<TextView>(R.id.tv_body_reply)).text.toString())
        assertEquals("leo", (list.findViewHolderForAdapterPosition(4)!!.itemView.findViewById<TextView>(R.id.tv_username_reply)).text.toString())
        assertEquals("", text(a, R.id.et_reply))

        // the reply stays out of the app's own reviews
        appInfo.idPrograma = 846570
        // The reviews list of app 846570 still has three items, so the sent reply was not added to
        // it.
        val reviews = Robolectric.buildActivity(ReviewsActivity::class.java,
            Intent(app, ReviewsActivity::class.java).putExtra("idPrograma", 846570).putExtra("appInfo", appInfo)).setup().get()
        val reviewList = reviews.findViewById<RecyclerView>(R.id.rv_reviews)
        waitFor { reviewList.adapter != null }
        assertEquals(3, reviewList.adapter!!.itemCount)
    }
}
