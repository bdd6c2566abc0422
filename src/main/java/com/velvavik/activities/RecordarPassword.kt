/*
 * Sends one password recovery request per tap. recover reads the trimmed field and sends it on an
 * IO coroutine. Back on the main thread, it shows either a success string, the errors read from
 * the response, or a generic error. The loading layout is shown from the moment of sending until
 * that main-thread block runs. The companion functions are the targets of the listener classes set
 * in onCreate.
 */
package com.velvavik.activities

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.velvavik.R
import com.velvavik.util.StaticResources
import com.velvavik.util.WSHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Password recovery: the server mails the user named (by user name or email) a way to reset it. */
class RecordarPassword : BaseActivity() {
    private var emailField: EditText? = null
    private var resultText: TextView? = null
    private var loadingLayout: View? = null

    companion object {
        @JvmStatic
        fun onRecoverClick(activity: RecordarPassword, view: View) {
            activity.recover()
        }

        @JvmStatic
        fun onBackClick(activity: RecordarPassword, view: View) {
            activity.onBackPressed()
        }

        @JvmStatic
        fun onNoopClick(view: View) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.recordar_password)
        val toolbar = findViewById<Toolbar>(R.id.toolbar_recordar_password)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.vector_arrow_angle_left_color_adaptable)
        toolbar.setNavigationOnClickListener(RecordarPasswordBackClickListener(this))
        emailField = findViewById(R.id.et_email_recordar_password)
        resultText = findViewById(R.id.tv_result_recordar_password)
        findViewById<View>(R.id.bt_send_recordar_password).setOnClickListener(RecordarPasswordClickListener(this))
        loadingLayout = findViewById(R.id.rl_loading_recordar_password)
        loadingLayout!!.setOnClickListener(RecordarPasswordClickListenerStatic.INSTANCE)
    }

    private fun recover() {
        val email = emailField!!.text.toString().trim()
        // An empty or blank field stops here with a message, and no request is made.
        if (email.isEmpty()) {
            resultText!!.setText(R.string.login_fields_empty)
            return
        }
        // Hidden again only in the coroutine's main-thread block, on success and on failure alike.
        loadingLayout!!.visibility = View.VISIBLE
        CoroutineScope(Dispatchers.IO).launch {
            var msg: String? = null
            try {
                // The same trimmed text fills both arguments of the request.
                val result = WSHelper(this@RecordarPassword).recoverPasswordMail(email, email)
                val json = if (result.json.isNullOrEmpty()) null else JSONObject(result.json!!)
                // Success needs no transport error and "success" equal to 1. Otherwise the errors
                // read from the JSON are used, and an empty response reaches
                // readRegErroresFromJson as null.
                msg = if (!result.error && json?.optInt("success") == 1) getString(R.string.recover_password_sent)
                else StaticResources.readRegErroresFromJson(json)
            } catch (e: Exception) {
                // A failed request or unparsable JSON leaves msg null, which the block below turns
                // into the generic error.
                e.printStackTrace()
            }
            withContext(Dispatchers.Main) {
                loadingLayout!!.visibility = View.GONE
                resultText!!.text = if (msg.isNullOrEmpty()) getString(R.string.error_generico) else msg
            }
        }
    }
}
