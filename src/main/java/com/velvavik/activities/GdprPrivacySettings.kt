/*
 * Edits the three consents as pending flags in the activity. The stored preferences seed the
 * flags, the switches show them, and each switch's listener writes its new state back through the
 * companion functions. Only save writes the flags to SettingsPreferences. Accept all and decline
 * all first set all three flags through setAll and then save. The right-to-be-forgotten action
 * writes false for all three directly and clears analytics data. It leaves the GDPR-requested mark
 * unchanged and keeps the screen open.
 */
package com.velvavik.activities

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.velvavik.R
import com.velvavik.activities.preferences.SettingsPreferences

/**
 * The three consents (analytics, crash reports, tracking). The switches change nothing until
 * save, accept all or decline all stores them, marks GDPR as asked and ends the screen (result
 * OK, which MainActivity's 1004 reads back from the stored consents).
 */
class GdprPrivacySettings : BaseActivity() {
    private var analyticsSwitch: SwitchCompat? = null
    private var crashlyticsSwitch: SwitchCompat? = null
    private var trackingSwitch: SwitchCompat? = null
    /**
     * These are pending values: switch changes land here, and nothing is persisted until save.
     */
    var analytics = false
    var crashlytics = false
    var tracking = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gdpr_privacy_settings)
        findViewById<Toolbar>(R.id.toolbar_gdpr).setNavigationOnClickListener(GdprSettingsBackClickListener(this))
        // The switches start from the stored consents, so reopening the screen shows what was last
        // saved.
        analytics = SettingsPreferences.isAnalyticsAllowed(this)
        crashlytics = SettingsPreferences.isCrashlyticsAllowed(this)
        tracking = SettingsPreferences.isTrackingAllowed(this)
        analyticsSwitch = findViewById(R.id.sw_analytics)
        crashlyticsSwitch = findViewById(R.id.sw_crashlytics)
        trackingSwitch = findViewById(R.id.sw_tracking)
        // The switches are filled before their listeners are attached, so this first fill triggers
        // no listener.
        showConsents()
        analyticsSwitch!!.setOnCheckedChangeListener(GdprSettingsAnalyticsCheckedListener(this))
        crashlyticsSwitch!!.setOnCheckedChangeListener(GdprSettingsCrashlyticsCheckedListener(this))
        trackingSwitch!!.setOnCheckedChangeListener(GdprSettingsTrackingCheckedListener(this))
        findViewById<View>(R.id.tv_accept_all).setOnClickListener(GdprSettingsAcceptAllClickListener(this))
        findViewById<View>(R.id.tv_decline_all).setOnClickListener(GdprSettingsDeclineAllClickListener(this))
        findViewById<View>(R.id.tv_save).setOnClickListener(GdprSettingsSaveClickListener(this))
        findViewById<View>(R.id.tv_right_to_be_forgotten).setOnClickListener(GdprPrivacySettingsListener(this))
    }

    private fun showConsents() {
        analyticsSwitch!!.isChecked = analytics
        crashlyticsSwitch!!.isChecked = crashlytics
        trackingSwitch!!.isChecked = tracking
    }

    /**
     * The three consents are written first, then GDPR is marked as requested, then setAnalytics
     * runs. That way setAnalytics sees the new values before the screen reports OK and closes.
     */
    private fun save() {
        SettingsPreferences.setAnalyticsAllowed(this, analytics)
        SettingsPreferences.setCrashlyticsAllowed(this, crashlytics)
        SettingsPreferences.setTrackingAllowed(this, tracking)
        SettingsPreferences.setGdprRequested(this, true)
        setAnalytics()
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Changing isChecked in showConsents fires the attached listeners, which only write the same
     * value back into these fields.
     */
    private fun setAll(allowed: Boolean) {
        analytics = allowed
        crashlytics = allowed
        tracking = allowed
        showConsents()
    }

    companion object {
        @JvmStatic
        fun onAnalyticsChecked(settings: GdprPrivacySettings, button: CompoundButton, isChecked: Boolean) {
            settings.analytics = isChecked
        }

        @JvmStatic
        fun onCrashlyticsChecked(settings: GdprPrivacySettings, button: CompoundButton, isChecked: Boolean) {
            settings.crashlytics = isChecked
        }

        @JvmStatic
        fun onTrackingChecked(settings: GdprPrivacySettings, button: CompoundButton, isChecked: Boolean) {
            settings.tracking = isChecked
        }

        @JvmStatic
        fun onBackPressedClick(settings: GdprPrivacySettings, view: View) = settings.finish()

        @JvmStatic
        fun onAcceptAllClick(settings: GdprPrivacySettings, view: View) {
            // Accept all has no separate confirmation; it stores and closes in one tap.
            settings.setAll(true)
            settings.save()
        }

        @JvmStatic
        fun onDeclineAllClick(settings: GdprPrivacySettings, view: View) {
            settings.setAll(false)
            settings.save()
        }

        @JvmStatic
        fun onSaveClick(settings: GdprPrivacySettings, view: View) = settings.save()

        /** Withdraws every consent and erases the analytics data kept on this device. */
        @JvmStatic
        fun onRightToBeForgottenClick(settings: GdprPrivacySettings, view: View) {
            // Unlike save, this does not set GDPR as requested and does not finish the activity,
            // so the user stays on the screen with every switch off.
            settings.setAll(false)
            SettingsPreferences.setAnalyticsAllowed(settings, false)
            SettingsPreferences.setCrashlyticsAllowed(settings, false)
            SettingsPreferences.setTrackingAllowed(settings, false)
            try {
                // A failure to reset the analytics data is only printed; the consents are already
                // stored as false by then.
                FirebaseAnalytics.getInstance(settings).resetAnalyticsData()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            settings.setAnalytics()
            Toast.makeText(settings, R.string.gdpr_forgotten_msg, Toast.LENGTH_LONG).show()
        }
    }
}
