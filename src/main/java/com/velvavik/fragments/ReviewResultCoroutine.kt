/*
 * Reports the result of submitting a rating. On success it shows a confirmation toast and logs an
 * app_rated analytics event with the rating and package name. On failure, 401 logs the user out,
 * 403 shows a long email-validation message, and any other code shows a generic error.
 */
package com.velvavik.fragments

import android.os.Bundle
import android.widget.Toast
import com.velvavik.R
import kotlin.jvm.internal.Ref

internal suspend fun AppDetailsFragment.ReviewResultCoroutine(
    result: Ref.IntRef,
    responseCode: Ref.IntRef
) {
    if (result.element == 1) {
        Toast.makeText(
            context!!,
            context!!.getString(R.string.review_sended),
            Toast.LENGTH_SHORT
        ).show()
        val bundle = Bundle()
        // The rating is sent as a string, for example "4" or "4.0", depending on the type of
        // userRating.
        bundle.putString("rating", userRating.toString())
        bundle.putString("packagename", appInfo!!.packagename)
        analytics?.logEvent("app_rated", bundle)
    } else {
        if (responseCode.element == 401) {
            logout()
        } else if (responseCode.element == 403) {
            Toast.makeText(
                context!!,
                R.string.email_validation_msg,
                Toast.LENGTH_LONG
            ).show()
        } else {
            Toast.makeText(context!!, context!!.getString(R.string.error_generico), Toast.LENGTH_SHORT).show()
        }
    }
}
