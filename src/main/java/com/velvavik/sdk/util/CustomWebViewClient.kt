package com.velvavik.sdk.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.velvavik.sdk.activities.IAP

/**
 * Keeps web pages of the payment inside the IAP screen's WebView; any other link (a payment
 * app, mail, phone) opens outside, and the screen checks the payment when it comes back.
 */
class CustomWebViewClient(private val activity: Activity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val scheme = request.url.scheme
        if (scheme == "http" || scheme == "https") return false
        try {
            activity.startActivityForResult(Intent(Intent.ACTION_VIEW, request.url), IAP.REQUEST_CODE_ACTION_VIEW_URL)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
        return true
    }
}
