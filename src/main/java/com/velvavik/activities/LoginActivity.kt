/*
 * Static forward methods in the companion are the entry points for the listener classes wired in
 * onCreate, and each one passes its click, focus change or key press on to a member of the
 * activity. Login and sign-up both go through authenticate, which runs two requests on
 * Dispatchers.IO and then switches to the main thread. There it hides the overlay and either saves
 * the user and shows the profile, or shows an error dialog. The view fields are shared state: they
 * are set in onCreate and used with !!, so no forward method may run before onCreate.
 */
package com.velvavik.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.squareup.picasso.Picasso
import com.velvavik.R
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.models.RespuestaJson
import com.velvavik.models.User
import com.velvavik.util.StaticResources
import com.velvavik.util.WSHelper
import com.velvavik.views.CircleTransform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Login form, sign-up form and, once signed in, the profile with sign out. A login or sign-up
 * reply carries the user (data.udata) with a checksum, which is traded for the user token kept in
 * SettingsPreferences; the user is stored as User.
 */
class LoginActivity : LoginGoogle() {
    /**
     * Views looked up once in onCreate; showForms, mostrarPerfil, login, signUp and the forwarders
     * dereference them with !! and rely on onCreate having run.
     */
    private var userField: EditText? = null
    private var passField: EditText? = null
    private var signUpUserField: EditText? = null
    private var signUpEmailField: EditText? = null
    private var signUpPassField: EditText? = null
    private var loginForm: View? = null
    private var signUpForm: View? = null
    private var toggleView: TextView? = null
    private var profileLayout: View? = null
    private var loadingLayout: View? = null

    /**
     * Entry points for the listener objects, each called with the activity the listener captured;
     * as companion members they can reach the activity's private fields and methods.
     */
    companion object {
        /**
         * Empty body: a click routed here is consumed with no effect.
         */
        @JvmStatic
        fun forwardIgnoreClick(view: View) {}

        @JvmStatic
        fun forwardBackClick(activity: LoginActivity, view: View) {
            activity.onBackPressed()
        }

        /**
         * Focus forwarders: each one clears or restores the hint of one field through updateHint;
         * the sign-up password field reuses the login password hint text.
         */
        @JvmStatic
        fun forwardLoginUserFocus(activity: LoginActivity, view: View, hasFocus: Boolean) {
            activity.updateHint(activity.userField, hasFocus, R.string.login_user_hint)
        }

        @JvmStatic
        fun forwardLoginPassFocus(activity: LoginActivity, view: View, hasFocus: Boolean) {
            activity.updateHint(activity.passField, hasFocus, R.string.login_password_hint)
        }

        @JvmStatic
        fun forwardSignUpUserFocus(activity: LoginActivity, view: View, hasFocus: Boolean) {
            activity.updateHint(activity.signUpUserField, hasFocus, R.string.signup_user_hint)
        }

        @JvmStatic
        fun forwardSignUpEmailFocus(activity: LoginActivity, view: View, hasFocus: Boolean) {
            activity.updateHint(activity.signUpEmailField, hasFocus, R.string.signup_email_hint)
        }

        @JvmStatic
        fun forwardSignUpPassFocus(activity: LoginActivity, view: View, hasFocus: Boolean) {
            activity.updateHint(activity.signUpPassField, hasFocus, R.string.login_password_hint)
        }

        @JvmStatic
        fun forwardSignUpToggleClick(activity: LoginActivity, view: View) {
            // Flips between the two forms: while the sign-up form is visible this calls
            // showForms(false) and shows the login form, otherwise showForms(true).
            activity.showForms(activity.signUpForm!!.visibility != View.VISIBLE)
        }

        @JvmStatic
        fun forwardLogoutClick(activity: LoginActivity, view: View) {
            // Both the stored user and the token are cleared, because onCreate shows the profile
            // only when both are present; then the Google session is closed and the login form
            // shown.
            User.delete(activity)
            SettingsPreferences.setUtoken(activity, null)
            activity.cerrarSesionGooglePlus()
            activity.showForms(false)
        }

        @JvmStatic
        fun forwardGoogleLoginClick(activity: LoginActivity, view: View) {
            // The overlay goes up before the Google flow starts, so the forms underneath take no
            // taps while it runs.
            activity.mostrarCargando()
            activity.loginGooglePlus()
        }

        @JvmStatic
        fun forwardErrorDialogOk(activity: LoginActivity, dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        @JvmStatic
        fun forwardPasswordEditorAction(activity: LoginActivity, textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
            // Matches either the keyboard's Go action or a hardware Enter key; for both the event
            // is consumed by returning true.
            if (actionId == EditorInfo.IME_ACTION_GO || keyEvent?.keyCode == KeyEvent.KEYCODE_ENTER) {
                // A null event comes from the soft keyboard action and logs in at once; for a key
                // event only ACTION_DOWN logs in, so the ACTION_UP of the same Enter press does
                // not send a second request.
                if (keyEvent == null || keyEvent.action == KeyEvent.ACTION_DOWN) {
                    activity.login()
                }
                return true
            }
            // Any other action is left to the default handling.
            return false
        }

        @JvmStatic
        fun forwardPasswordRecoveryClick(activity: LoginActivity, view: View) {
            activity.startActivity(Intent(activity, RecordarPassword::class.java))
            // Must follow startActivity to replace that launch's transition with a slide-in and
            // fade-out.
            activity.overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
        }

        @JvmStatic
        fun forwardSignUpSubmitClick(activity: LoginActivity, view: View) {
            activity.signUp()
        }

        @JvmStatic
        fun forwardLoginClick(activity: LoginActivity, view: View) {
            activity.login()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar_login)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.vector_arrow_angle_left_color_adaptable)
        toolbar.setNavigationOnClickListener(LoginActivityClickListener(this))

        loginForm = findViewById(R.id.ll_login_form)
        userField = findViewById(R.id.et_user_login)
        userField!!.onFocusChangeListener = LoginActivityFocusListener(this)
        passField = findViewById(R.id.et_pass_login)
        passField!!.onFocusChangeListener = LoginFocusChangeListener(this)
        passField!!.setOnEditorActionListener(LoginEditorActionListener(this))
        findViewById<View>(R.id.bt_login).setOnClickListener(LoginSubmitClickListener(this))
        findViewById<View>(R.id.tv_forgot_password_login).setOnClickListener(LoginFormClickListener(this))
        findViewById<View>(R.id.bt_google_login).setOnClickListener(LoginGoogleClickListener(this))

        signUpForm = findViewById(R.id.ll_signup_form)
        signUpUserField = findViewById(R.id.et_user_signup)
        signUpUserField!!.onFocusChangeListener = LoginSignUpUserFocusChangeListener(this)
        signUpEmailField = findViewById(R.id.et_email_signup)
        signUpEmailField!!.onFocusChangeListener = LoginSignUpEmailFocusChangeListener(this)
        signUpPassField = findViewById(R.id.et_pass_signup)
        signUpPassField!!.onFocusChangeListener = LoginSignUpPasswordFocusChangeListener(this)
        findViewById<View>(R.id.bt_signup).setOnClickListener(LoginSignUpSubmitClickListener(this))

        toggleView = findViewById(R.id.tv_toggle_signup_login)
        toggleView!!.setOnClickListener(LoginActivityOptionListener(this))
        profileLayout = findViewById(R.id.ll_profile_login)
        findViewById<View>(R.id.bt_logout_login).setOnClickListener(LoginActivityViewListener(this))
        loadingLayout = findViewById(R.id.rl_loading_login)
        // Takes the taps while a request runs, so the forms under it can't be used.
        loadingLayout!!.setOnClickListener(LoginActivityBackListener.instance)

        // The profile shows only when a stored user exists, is flagged as logged in and a token is
        // stored; in every other case the login form (not sign-up) is shown.
        val user = User.load(this)
        if (user != null && user.isLogueado && SettingsPreferences.getUtoken(this) != null) {
            mostrarPerfil()
        } else {
            showForms(false)
        }
    }

    /**
     * A null field is skipped by the safe call.
     */
    private fun updateHint(field: EditText?, hasFocus: Boolean, hint: Int) {
        // The hint is cleared while the field has focus and restored when focus leaves.
        field?.hint = if (hasFocus) "" else getString(hint)
    }

    /** The login form, or the sign-up form when signUp is true; the profile is hidden. */
    private fun showForms(signUp: Boolean) {
        profileLayout!!.visibility = View.GONE
        loginForm!!.visibility = if (signUp) View.GONE else View.VISIBLE
        signUpForm!!.visibility = if (signUp) View.VISIBLE else View.GONE
        toggleView!!.visibility = View.VISIBLE
        // The toggle names the other form: with the sign-up form showing its text is
        // login_toggle_signin, otherwise login_toggle_signup.
        toggleView!!.setText(if (signUp) R.string.login_toggle_signin else R.string.login_toggle_signup)
    }

    private fun login() {
        // The user name is trimmed but the password is not, so spaces in a password are sent as
        // typed; a name made only of spaces counts as empty.
        val name = userField!!.text.toString().trim()
        val pass = passField!!.text.toString()
        if (name.isEmpty() || pass.isEmpty()) {
            showError(getString(R.string.login_fields_empty))
        } else {
            // Empty fields stop here with a dialog and no request; login passes a null email, so
            // the saved user's email is null.
            authenticate(null) { it.login(name, pass) }
        }
    }

    private fun signUp() {
        // All three fields are required; name and email are trimmed, the password is kept as
        // typed.
        val name = signUpUserField!!.text.toString().trim()
        val email = signUpEmailField!!.text.toString().trim()
        val pass = signUpPassField!!.text.toString()
        if (name.isEmpty() || email.isEmpty() || pass.isEmpty()) {
            showError(getString(R.string.login_fields_empty))
        } else {
            // The typed email is passed on because authenticate writes it over whatever email the
            // reply's user data set.
            authenticate(email) { it.signup(name, pass, email) }
        }
    }

    /** Sends the login or sign-up request, then trades the reply's checksum for the user token. */
    private fun authenticate(email: String?, request: (WSHelper) -> RespuestaJson) {
        // Shown before the background work; the main-thread block at the end hides it in every
        // outcome, including exceptions, since it runs after the try/catch.
        mostrarCargando()
        CoroutineScope(Dispatchers.IO).launch {
            var user: User? = null
            var error: String? = null
            try {
                val ws = WSHelper(this@LoginActivity)
                val result = request(ws)
                // A null or empty body gives json = null.
                val json = if (result.json.isNullOrEmpty()) null else JSONObject(result.json!!)
                val udata = json?.optJSONObject("data")?.optJSONObject("udata")
                // Success needs no request error, success equal to 1, a data.udata object and a
                // non-null checksum; if the body was empty without the error flag, json!! throws,
                // the catch below takes it and the generic error is shown.
                if (!result.error && json!!.optInt("success") == 1 && udata != null && !udata.isNull("checksum")) {
                    val u = User()
                    u.getDataFromJson(udata)
                    u.email = email
                    // Second request: the user id and checksum are sent in exchange for a user
                    // token.
                    val exchange = ws.exchangeChecksum(u.id, udata.getString("checksum"))
                    val data = if (exchange.json.isNullOrEmpty()) null else JSONObject(exchange.json!!).optJSONObject("data")
                    val utoken = data?.optString("utoken")
                    // A failed exchange or a missing or empty utoken leaves both user and error
                    // null, which ends in the generic error message.
                    if (!exchange.error && !utoken.isNullOrEmpty()) {
                        // The token is stored here on the IO thread; the user itself is saved
                        // later on the main thread through guardarUsuario.
                        SettingsPreferences.setUtoken(this@LoginActivity, utoken)
                        u.isLogueado = true
                        user = u
                    }
                } else {
                    // Error text built from the reply's error data; it is shown only if not empty.
                    error = StaticResources.readRegErroresFromJson(json)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            withContext(Dispatchers.Main) {
                ocultarCargando()
                // A local val copy, because user is a var captured and modified in the coroutine
                // and so cannot be smart-cast to non-null.
                val logged = user
                if (logged != null) {
                    guardarUsuario(logged)
                    mostrarPerfil()
                    showMessageLoginSuccessful()
                } else {
                    // An empty or missing server message falls back to error_generico.
                    showError(if (error.isNullOrEmpty()) getString(R.string.error_generico) else error!!)
                }
            }
        }
    }

    private fun showError(msg: String) {
        // The reply can arrive after the activity has begun finishing; no dialog is built then.
        if (!isFinishing) {
            AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, LoginDialogClickListener(this))
                .show()
        }
    }

    override fun mostrarCargando() {
        // Safe calls, so these overrides do nothing if called before onCreate has set
        // loadingLayout.
        loadingLayout?.visibility = View.VISIBLE
    }

    override fun ocultarCargando() {
        loadingLayout?.visibility = View.GONE
    }

    override fun guardarUsuario(us: User) {
        us.save(this)
    }

    override fun showMessageLoginSuccessful() {
        Toast.makeText(this, R.string.login_successful, Toast.LENGTH_SHORT).show()
    }

    override fun mostrarPerfil() {
        loginForm!!.visibility = View.GONE
        signUpForm!!.visibility = View.GONE
        toggleView!!.visibility = View.GONE
        profileLayout!!.visibility = View.VISIBLE
        // The user is read back from storage rather than passed in, so the profile shows what
        // guardarUsuario saved.
        val user = User.load(this)
        findViewById<TextView>(R.id.tv_username_profile_login).text = user?.name
        // The avatar loads only when a URL exists, cropped to a circle by CircleTransform;
        // otherwise the ImageView keeps whatever it showed before.
        if (user?.getAvatarMenuLeftWithParams() != null) {
            Picasso.get().load(user.getAvatarMenuLeftWithParams()).transform(CircleTransform())
                .into(findViewById<ImageView>(R.id.iv_avatar_profile_login))
        }
    }

    /** A Google account the server didn't take: the sign-up form, filled with what it gave. */
    override fun mostrarTabRegistroSinPassGooglePlus(us: User?, error: String?) {
        // Example: for a Google account with a name and email, the sign-up form opens with both
        // fields filled and the password left to type, then any server message appears in a
        // dialog.
        showForms(true)
        if (us != null) {
            signUpUserField!!.setText(us.name)
            signUpEmailField!!.setText(us.email)
        }
        if (!error.isNullOrEmpty()) {
            showError(error)
        }
    }
}
