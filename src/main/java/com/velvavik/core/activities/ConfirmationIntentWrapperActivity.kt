package com.velvavik.core.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Started by SplitApksEventsService when the package installer needs the user's confirmation:
 * opens the installer's confirmation screen (extra "com.velvavik.sapk.confirmation_intent") from
 * an activity, then closes.
 */
class ConfirmationIntentWrapperActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val confirmation = intent.getParcelableExtra<Intent>("com.velvavik.sapk.confirmation_intent")
        if (confirmation != null) {
            startActivity(confirmation)
        }
        finish()
    }
}
