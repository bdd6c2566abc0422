package com.velvavik.activities

import android.content.DialogInterface

/**
 * Handlers the My apps and Updates screens share.
 */
object MyAppsUpdatesCommons {
    @JvmStatic
    fun onDialogDismissClick(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.dismiss()
    }
}
