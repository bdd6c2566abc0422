/*
 * Collects a user's email and suggestion text, posts them with device details and storage and RAM
 * figures to a web service, and reports the outcome with a centered toast. The companion send
 * handler guards against overlapping sends with isSending, shows loadingLayout, validates both
 * fields, and starts sendSuggestion on a background coroutine. sendSuggestion gathers data and
 * calls the service on the IO dispatcher, then switches to the main dispatcher to show the result,
 * clear the fields on success, reset isSending and hide the loading view. onCreate must run first,
 * since every other method dereferences the views it looks up.
 */
package com.velvavik.activities

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.models.DeviceInfo
import com.velvavik.models.Memory
import com.velvavik.util.StaticResources
import com.velvavik.util.WSHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class Suggestions : BaseActivity() {
    private var emailField: EditText? = null
    private var messageField: EditText? = null
    var loadingLayout: RelativeLayout? = null
    /**
     * True from the moment a send is accepted until its result or failure has been shown; while
     * true, further send presses are ignored.
     */
    var isSending = false

    /**
     * Called only after a successful send, on the main thread, so the user can start a new
     * suggestion.
     */
    private fun clearFields() {
        emailField!!.setText("")
        messageField!!.setText("")
    }

    /**
     * Checks the email first, so when both are blank only the missing-email toast appears; a value
     * of only spaces is not empty and passes.
     */
    private fun validateFields(): Boolean {
        if (emailField!!.text == null || emailField!!.text.toString().isEmpty()) {
            val toast = Toast.makeText(
                this,
                getString(R.string.falta_email_sugerencia),
                Toast.LENGTH_LONG
            )
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
            return false
        }
        if (messageField!!.text == null || messageField!!.text.toString().isEmpty()) {
            val toast =
                Toast.makeText(this, getString(R.string.falta_texto_sugerencia), Toast.LENGTH_LONG)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
            return false
        }
        return true
    }


    private suspend fun sendSuggestion(email: String, sugerencia: String) {
        withContext(Dispatchers.IO) {
            try {
                // Stays 0 unless the reply has a non-null success field; a null result.json
                // therefore leaves success 0 and errorDescription empty, which ends in the generic
                // error toast.
                var success = 0
                var errorDescription: String? = ""

                // --- Recopilar información del dispositivo (I/O operations) ---
                val di = DeviceInfo()
                di.loadFullInfo(applicationContext)
                // Storage and RAM figures travel separately from DeviceInfo, as the Memory
                // argument of the web service call.
                val memory = Memory().apply {
                    totalMemory = StaticResources.totalMemory()
                    freeMemory = StaticResources.freeMemory()
                    totalRam = StaticResources.totalMemoryRam(applicationContext)
                    freeRam = StaticResources.freeMemoryRam(applicationContext)
                }
                di.networkType = StaticResources.getNetworkType(applicationContext)
                // --- Fin de la recopilación de información ---

                // --- Llamada al Web Service (Network operation) ---
                val wsHelper = WSHelper(applicationContext)
                val result = wsHelper.sendSuggestion(email, sugerencia, di, memory)
                if (result.json != null) {
                    val json = JSONObject(result.json)
                    if (!json.isNull("success")) {
                        success = json.getInt("success")
                    }
                    // Any value other than 1 counts as failure below, but server error text is
                    // read only when success is exactly 0; for example, success 1 shows the sent
                    // toast, success 0 shows what readRegErroresFromJson returns, and success 2
                    // falls back to the generic error.
                    if (success == 0) {
                        errorDescription = StaticResources.readRegErroresFromJson(json)
                    }
                }
                // --- Fin de la llamada al Web Service ---

                // --- Actualización de la UI en el hilo principal ---
                withContext(Dispatchers.Main) {
                    try {
                        if (success == 1) {
                            val toast = Toast.makeText(
                                applicationContext,
                                this@Suggestions.getString(R.string.sugerencia_enviada),
                                Toast.LENGTH_LONG
                            )
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                            clearFields()
                        } else {
                            // Sin descripción del servidor se muestra el error genérico
                            if (errorDescription.isNullOrEmpty()) {
                                errorDescription = resources.getString(R.string.error_generico)
                            }
                            val toast =
                                Toast.makeText(
                                    applicationContext,
                                    errorDescription,
                                    Toast.LENGTH_LONG
                                )
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        }
                        // Reset here rather than in the caller, because the caller returns as soon
                        // as the coroutine is launched.
                        this@Suggestions.isSending = false
                        loadingLayout!!.visibility = View.GONE
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // --- Fin de la actualización de la UI ---
            } catch (e: Exception) {
                e.printStackTrace()
                // Failures while gathering data, calling the service or parsing the JSON land
                // here; the flag and loading view are reset so the user can retry, and the safe
                // call avoids a second exception if loadingLayout was never found.
                withContext(Dispatchers.Main) {
                    this@Suggestions.isSending = false
                    loadingLayout?.visibility = View.GONE
                    val toast = Toast.makeText(
                        applicationContext,
                        resources.getString(R.string.error_generico),
                        Toast.LENGTH_LONG
                    )
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.suggestions)
        // A failure in any lookup below is printed and skips the remaining setup, leaving later
        // fields null.
        try {
            val toolbar = findViewById<Toolbar>(R.id.toolbar_suggestions)
            if (toolbar != null) {
                val ab =
                    ContextCompat.getDrawable(this, R.drawable.vector_arrow_angle_left)
                // The tinted back arrow is applied only if the drawable resolves; the navigation
                // click handler is attached either way.
                if (ab != null) {
                    setTintDrawable(ab, ContextCompat.getColor(this, R.color.toolbar_icon))
                    toolbar.navigationIcon = ab
                }
                toolbar.setNavigationOnClickListener(SuggestionsToolbarBackClickListener(this))
            }

            emailField = findViewById(R.id.et_email_suggestions)
            emailField!!.typeface = UptodownApp.tfRobotoLight
            emailField!!.onFocusChangeListener = SuggestionsEmailFocusChangeListener(this)

            messageField = findViewById(R.id.et_msg_suggestions)
            messageField!!.typeface = UptodownApp.tfRobotoLight
            messageField!!.onFocusChangeListener = SuggestionsMessageFocusChangeListener(this)

            val sendButton = findViewById<TextView>(R.id.tv_send_suggestions)
            sendButton.typeface = UptodownApp.tfRobotoBlack
            sendButton.setOnClickListener(SuggestionsSendClickListener(this))

            loadingLayout = findViewById(R.id.rl_cargando_suggestions)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        @JvmStatic
        fun onToolbarNavigationClick(activity: Suggestions, v: View) {
            activity.onBackPressed()
        }

        @JvmStatic
        fun onSendButtonClick(activity: Suggestions, v: View) {
            // Setting isSending before validation closes the window for a second press; an invalid
            // form undoes both the flag and the loading view in the else branch.
            if (!activity.isSending) {
                activity.loadingLayout!!.visibility = View.VISIBLE
                activity.isSending = true
                if (activity.validateFields()) {
                    // A fresh IO scope is created for each accepted send, and sendSuggestion
                    // itself does the switching between IO and main.
                    val scope = CoroutineScope(Dispatchers.IO)
                    scope.launch {
                        activity.sendSuggestion(
                            activity.emailField!!.text.toString(),
                            activity.messageField!!.text.toString()
                        )
                    }
                } else {
                    activity.isSending = false
                    activity.loadingLayout!!.visibility = View.GONE
                }
            }
        }

        @JvmStatic
        fun onEmailFocusChanged(activity: Suggestions, v: View, hasFocus: Boolean) {
            // The hint is cleared while the field has focus and restored from resources when focus
            // leaves; the message field below follows the same pattern.
            if (hasFocus) {
                activity.emailField!!.hint = ""
            } else {
                activity.emailField!!.hint = activity.getString(R.string.hint_email_registro)
            }
        }

        @JvmStatic
        fun onMessageFocusChanged(activity: Suggestions, v: View, hasFocus: Boolean) {
            if (hasFocus) {
                activity.messageField!!.hint = ""
            } else {
                activity.messageField!!.hint = activity.getString(R.string.hint_text_suggestion)
            }
        }
    }
}
