/*
 * Runs a purchase flow for one product inside a WebView and returns either a receipt or an error
 * code and message to the calling activity. On creation it reads PaymentData from the launching
 * intent. If the SDK has no stored country it first shows a country list; once a country exists it
 * asks the server whether the product is purchasable, then fetches a payment URL and POSTs form
 * data to it in the WebView. The page can show alerts or close through a JavaScript bridge, and
 * closing, the back button or a view-URL result each trigger a server-side payment check that ends
 * in finishWithReceipt or finishWithError. The three request chains share errorCode, errorMsg and
 * lastRetryTime, and each error handler retries a 401 once after five seconds when the
 * clock-offset check passes.
 */
package com.velvavik.sdk.activities

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.velvavik.sdk.R
import com.velvavik.sdk.UptodownSdk
import com.velvavik.sdk.adapters.CountryAdapter
import com.velvavik.sdk.listeners.CountryClickListener
import com.velvavik.sdk.models.Country
import com.velvavik.sdk.models.PaymentData
import com.velvavik.sdk.models.Receipt
import com.velvavik.sdk.util.Crypto
import com.velvavik.sdk.util.CustomWebViewClient
import com.velvavik.sdk.util.Headers
import com.velvavik.sdk.util.SpacesItemDecoration

import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Also acts as the CountryClickListener for the adapter, so a tap on a row arrives in
 * onCountryClick with the adapter position.
 */
class IAP : Activity(), CountryClickListener {

  private var webView: WebView? = null
  private var countriesView: RecyclerView? = null
  private var countriesLayout: RelativeLayout? = null
  /**
   * Loaded from assets and sorted only when no country is stored; onCountryClick indexes into it
   * by adapter position.
   */
  private var countries: ArrayList<Country>? = null
  private var alertDialog: AlertDialog? = null
  private var paymentData: PaymentData? = null
  /**
   * Result payload for finishWithError. Each response handler resets errorMsg and errorCode to the
   * generic message and -1008 before parsing, so any field the server omits keeps that default.
   */
  private var errorMsg: String? = null
  private var errorCode: Int = 0
  /**
   * Zero means no 401 retry has run. A retry method sets it to the current time, and the next
   * qualifying 401 resets it to zero and fails instead of retrying, so each chain retries at most
   * once in a row. The value is shared by all three request chains.
   */
  private var lastRetryTime: Long = 0

  /**
   * Goes through the overridden finish, so leaving with the back button still runs a payment check
   * when payment data is present.
   */
  private fun onBackButtonClick(v: View) {
    finish()
  }

  /**
   * Handles a failed payment-URL request. A 401 is retried when debug is on, or when the Crypto
   * offset is under 59,000 ms or over 3,541,000 ms, and only if no retry has run yet; otherwise
   * the server's JSON error body fills errorCode and errorMsg. Any exception, such as a missing
   * network response or a non-JSON body, jumps to a catch that keeps whatever values were set
   * before it.
   */
  private fun onComposeUrlError(error: VolleyError) {
    var retry = false
    try {
      if (error.networkResponse.statusCode == 401) {
        val ms = Crypto.getOffsetInMillis()
        if (UptodownSdk.debug || (ms < 59000) || (ms > (3541 * 1000))) {
          if (lastRetryTime == 0L) {
            retry = true
            val handler = Handler()
            // Posted on the calling thread's looper with a 5,000 ms delay; retry stays true, so
            // this call does not finish the activity.
            handler.postDelayed({ retryComposeUrl() }, 5000)
          } else {
            // A second 401 in a row: clearing the marker lets a later request retry again, while
            // this one falls through to the error path.
            lastRetryTime = 0
          }
        }
      }
      if(!retry) {
        errorCode = -1008
        errorMsg = getString(R.string.generic_error)
        val body = String(error.networkResponse.data)
        val obj = JSONObject(body)
        if(!obj.isNull("errorCode")){
          errorCode = obj.getInt("errorCode")
        }
        if(!obj.isNull("errorMessage")){
          errorMsg = obj.getString("errorMessage")
          Log.d(IAP::class.java.name, errorMsg!!)
        }
      }
    } catch (e: JSONException) {
      e.printStackTrace()
      errorMsg = getString(R.string.error_invalid_json)
    } catch (e: Exception) {
      e.printStackTrace()
    }

    if (!retry) {
      finishWithError()
    }
  }

  /**
   * Marks that a retry is in flight before re-sending, so a further 401 is reported instead of
   * retried.
   */
  private fun retryComposeUrl() {
    lastRetryTime = System.currentTimeMillis()
    composeUrl()
  }

  /**
   * Sets up the header and WebView, then picks the first step: the country selector when the SDK
   * has no stored country, otherwise the purchasable check. Everything runs inside one try, so an
   * exception here is only printed and leaves the screen as far as setup got.
   */
  @SuppressLint("AddJavascriptInterface")
  @TargetApi(Build.VERSION_CODES.KITKAT)
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.iap)
    try {
      // The caller packs PaymentData inside a nested Bundle under EXTRA_KEY_BUNDLE. Without it
      // paymentData stays null, and the later purchasable check then finishes with the generic
      // error.
      val bundle = intent.getBundleExtra(EXTRA_KEY_BUNDLE)
      if (bundle != null) {
        paymentData = bundle.getParcelable(EXTRA_KEY_PAYMENTDATA)
      }

      // Header
      val backButton: ImageView = findViewById(R.id.iv_back_iap)
      backButton.setOnClickListener { v -> onBackButtonClick(v) }
      val title: TextView = findViewById(R.id.tv_title_iap)
      title.text = paymentData?.product?.title

      // WebView
      webView = findViewById(R.id.wv_iap)
      webView?.settings?.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
      webView?.settings?.javaScriptEnabled = true
      webView?.settings?.useWideViewPort = true
      webView?.settings?.loadWithOverviewMode = true
      webView?.settings?.setBuiltInZoomControls(true)
      webView?.settings?.setDisplayZoomControls(false)
      webView?.settings?.setSupportZoom(true)
      webView?.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
      webView?.isScrollbarFadingEnabled = true
      webView?.setInitialScale(80)
      webView?.settings?.domStorageEnabled = true
      webView?.settings?.databaseEnabled = true
      // Below API 19 the WebView gets an explicit database path built from this package's data
      // directory.
      if (Build.VERSION.SDK_INT < 19) {
        webView?.settings?.databasePath =
            "/data/data/" + this.packageName + "/databases/"
      }
      webView?.webViewClient = CustomWebViewClient(this)
      val listener = object : WebIAPListener {
        override fun onAlertIAPLaunched(msg: String) {
          showAlert(msg)
        }

        override fun onCloseIAPClick() {
          finish()
        }
      }
      // Pages loaded here can call alertIAP(msg) and closeIAP() on the object registered under
      // this JavaScript name; those calls reach showAlert and finish through the listener.
      webView?.addJavascriptInterface(WebAppInterface(listener), "UptodownSDK")
      val sdk = UptodownSdk(this@IAP)
      val country = sdk.country
      // The WebView stays hidden until a country is chosen; onCountryClick makes it visible and
      // starts the purchasable check.
      if (country == null) {
        webView?.visibility = View.GONE
        countries = loadCountries()
        sortCountries()
        countriesLayout = findViewById(R.id.rl_selector_country_iap)
        countriesLayout?.visibility = View.VISIBLE
        countriesView = findViewById(R.id.rv_countries_iap)
        countriesView?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val itemDecoration = SpacesItemDecoration(2)
        countriesView?.addItemDecoration(itemDecoration)
        countriesView?.itemAnimator = DefaultItemAnimator()
        countriesView?.adapter = CountryAdapter(countries, this@IAP)
      } else {
        requestPurchasable(paymentData)
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * First server step: asks whether this device may buy the product, using a GET path made of the
   * product id and then the ANDROID_ID. A null product ends at once with the generic error. Each
   * call creates a new Volley queue.
   */
  private fun requestPurchasable(paymentData: PaymentData?) {
    val product = paymentData?.product
    if (product != null) {
      val queue = Volley.newRequestQueue(applicationContext)
      val androidId: String? = Settings.Secure.getString(
          contentResolver, Settings.Secure.ANDROID_ID)
      val apiUrl = UptodownSdk.host("https://secure.payments.example") + "/udpweb/products/purchasable/" +
          product.id + "/" + androidId
      val objectRequest = object : StringRequest(Method.GET, apiUrl, Response.Listener<String> { response ->
        onPurchasableResponse(response)
      }, Response.ErrorListener { error ->
        onPurchasableError(error)
      }) {
        // Every request in this class sends the same headers from the Headers helper.
        override fun getHeaders(): Map<String, String> =
            Headers(applicationContext).headers
      }
      queue.add(objectRequest)
    } else {
      errorCode = -1008
      errorMsg = getString(R.string.generic_error)
      finishWithError()
    }
  }

  /**
   * Parses the purchasable reply. A missing or zero success takes the server's errorCode and
   * errorMessage when present. Success with data.purchasable equal to 1 moves on to composeUrl,
   * any other purchasable value reports the already-purchased message, and a missing data object
   * reports invalid JSON.
   */
  private fun onPurchasableResponse(response: String) {
    errorCode = -1008
    errorMsg = getString(R.string.generic_error)
    try {
      val obj = JSONObject(response)
      val success = if (obj.isNull("success")) 0 else obj.getInt("success")
      if (success == 0) {
        if(!obj.isNull("errorCode")){
          errorCode = obj.getInt("errorCode")
        }
        if(!obj.isNull("errorMessage")){
          errorMsg = obj.getString("errorMessage")
        }
        finishWithError()
        return
      }

      if (!obj.isNull("data")) {
        val dataObj = obj.getJSONObject("data")
        val purchasable = if (dataObj.isNull("purchasable")) 0 else dataObj.getInt("purchasable")
        if (purchasable == 1) {
          composeUrl()
        } else {
          errorMsg = getString(R.string.error_product_already_purchased)
          finishWithError()
        }
      } else {
        errorMsg = getString(R.string.error_invalid_json)
        finishWithError()
      }
    } catch (e: JSONException) {
      e.printStackTrace()
      errorMsg = getString(R.string.error_invalid_json)
      finishWithError()
    } catch (e: Exception) {
      e.printStackTrace()
      finishWithError()
    }
  }

  /**
   * Same 401 retry rule as onComposeUrlError, but the delayed retry goes to
   * retryComposeUrlAfterPurchasableError.
   */
  private fun onPurchasableError(error: VolleyError) {
    var retry = false
    try {
      if (error.networkResponse.statusCode == 401) {
        val ms = Crypto.getOffsetInMillis()
        if (UptodownSdk.debug || (ms < 59000) || (ms > (3541 * 1000))) {
          if (lastRetryTime == 0L) {
            retry = true
            val handler = Handler()
            handler.postDelayed({ retryComposeUrlAfterPurchasableError() }, 5000)
          } else {
            lastRetryTime = 0
          }
        }
      }
      if(!retry) {
        errorCode = -1008
        errorMsg = getString(R.string.generic_error)
        val body = String(error.networkResponse.data)
        val obj = JSONObject(body)
        if(!obj.isNull("errorCode")){
          errorCode = obj.getInt("errorCode")
        }
        if(!obj.isNull("errorMessage")){
          errorMsg = obj.getString("errorMessage")
          Log.d(IAP::class.java.name, errorMsg!!)
        }
      }
    } catch (e: JSONException) {
      e.printStackTrace()
      errorMsg = getString(R.string.error_invalid_json)
    } catch (e: Exception) {
      e.printStackTrace()
    }

    if (!retry) {
      finishWithError()
    }
  }

  /**
   * Sets the shared retry marker and then calls composeUrl, the next step of the flow, rather than
   * requestPurchasable.
   */
  private fun retryComposeUrlAfterPurchasableError() {
    lastRetryTime = System.currentTimeMillis()
    composeUrl()
  }

  private fun loadCountries(): ArrayList<Country> {
    val jsonData = readCountryVatJson()
    return parseCountries(jsonData)
  }

  /**
   * Reads the bundled country_vat.json asset in chunks sized by available(), appending each chunk
   * decoded with the platform default charset. Returns null on IOException, which parseCountries
   * turns into an empty list.
   */
  private fun readCountryVatJson(): String? {
    val str = StringBuilder()
    try {
      var bytesAvailable: Int
      var inStream: InputStream? = null
      inStream = this.assets.open("country_vat.json")
      var size = inStream.available()
      while (size > 0) {
        bytesAvailable = size
        val buffer = ByteArray(bytesAvailable)
        inStream.read(buffer)
        str.append( String(buffer))
        size = inStream.available()
      }
      inStream.close()
    } catch (e: IOException) {
      e.printStackTrace()
      return null
    }

    return str.toString()
  }

  /**
   * Expects a top-level object with a countries array; each element becomes a Country through
   * fromJSONObject, in array order. A null string or missing array gives an empty list, while
   * malformed JSON throws JSONException up to onCreate's catch.
   */
  private fun parseCountries(str: String?): ArrayList<Country> {
    val output = ArrayList<Country>()
    if (str != null) {
      val json = JSONObject(str)
      if (!json.isNull("countries")) {
        val countries = json.getJSONArray("countries")
        val count = countries.length()
        if (count > 0) {
          for (c in 0 until count) {
            val country = Country()
            val countryJSON = countries.getJSONObject(c)
            country.fromJSONObject(countryJSON, this)
            output.add(country)
          }
        }
      }
    }
    return output
  }

  private fun sortCountries() {
    countries?.sortWith(Comparator<Country> { country1, country2 -> compareCountries(country1, country2) })
  }

  /**
   * Orders by name ignoring case. An entry without a name goes after the other entry, and code XX
   * as the first argument returns 1. For example Spain against france puts france first, because
   * the comparison ignores case.
   */
  private fun compareCountries(country1: Country, country2: Country): Int {
    if (country1.name == null) return 1
    if (country2.name == null) return -1
    if (country1.code == "XX") return 1
    return country1.name!!.compareTo(country2.name!!, true)
  }

  /**
   * Builds the URL-encoded form body that openUrlPost sends to the payment page; optional fields
   * are added only when non-null. For product id 42 with no order id, payload, user, source or
   * country on an English device it yields
   * productID=42&androidID=<id>&clientID=<client>&language=eng.
   */
  private fun buildPostData(): String {
    var postData = "productID=" + URLEncoder.encode(paymentData?.product?.id.toString(), "UTF-8")
    if (paymentData?.cpOrderId != null) {
      postData += "&cpOrderID=" + URLEncoder.encode(paymentData?.cpOrderId, "UTF-8")
    }
    if (paymentData?.developerPayload != null) {
      postData += "&developerPayload=" + URLEncoder.encode(paymentData?.developerPayload, "UTF-8")
    }
    val sdk = UptodownSdk(this@IAP)
    val userId = sdk.userId
    if (userId != null) {
      postData += "&uid=" + URLEncoder.encode(userId, "UTF-8")
    }
    val androidId: String = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    postData += "&androidID=" + URLEncoder.encode(androidId, "UTF-8")
    postData += "&clientID=" + URLEncoder.encode(paymentData?.clientId, "UTF-8")
    val language = getLanguageCode()
    if (language != null)
      postData += "&language=$language"
    val source = UptodownSdk(this).source
    if (source != null)
      postData += "&source=" + URLEncoder.encode(source, "UTF-8")
    val country = sdk.country
    if (country != null)
      postData += "&country=" + URLEncoder.encode(country, "UTF-8")
    return postData
  }

  /**
   * Second server step: GETs the payment URL with the three-letter language code appended as a
   * path segment, so the path ends in /geturl/eng on an English device. The reply goes to
   * onComposeUrlResponse and failures to onComposeUrlError.
   */
  private fun composeUrl() {
    val queue = Volley.newRequestQueue(applicationContext)
    var apiUrl = UptodownSdk.host("https://secure.payments.example") + "/udpweb/payment/geturl"
    val language = getLanguageCode()
    if (language != null) apiUrl += "/$language"
    val objectRequest = object : StringRequest(Method.GET, apiUrl,
        Response.Listener<String> { response ->
          onComposeUrlResponse(response)
        }, Response.ErrorListener { error ->
          onComposeUrlError(error)
        }) {
      override fun getHeaders(): Map<String, String> =
          Headers(applicationContext).headers
    }
    queue.add(objectRequest)
  }

  /**
   * Returns the locale's ISO 639-2 code, such as spa for Spanish. It falls back to eng when that
   * code is empty or the lookup throws, so it never actually returns null.
   */
  private fun getLanguageCode(): String? {
    var language: String? = "eng"
    try {
      val temp = Locale.getDefault().isO3Language
      if (temp.length != 0) {
        language = temp
      }
    } catch (ignore: Exception) {
    }

    return language
  }

  /**
   * Parses the payment-URL reply. With success set and a url present, the page is opened by POST,
   * and a missing url reports invalid JSON. When success is zero, only errorCode and errorMsg are
   * filled from the reply.
   */
  private fun onComposeUrlResponse(response: String) {
    errorCode = -1008
    errorMsg = getString(R.string.generic_error)
    try {
      val obj = JSONObject(response)
      val success = if (obj.isNull("success")) 0 else obj.getInt("success")
      if (success == 0) {
        if(!obj.isNull("errorCode")){
          errorCode = obj.getInt("errorCode")
        }
        if(!obj.isNull("errorMessage")){
          errorMsg = obj.getString("errorMessage")
        }
      } else {
        if (obj.isNull("url")) {
          errorMsg = getString(R.string.error_invalid_json)
          finishWithError()
        } else {
          val url = obj.getString("url")
          openUrlPost(url)
        }
      }
    } catch (e: JSONException) {
      e.printStackTrace()
      errorMsg = getString(R.string.error_invalid_json)
      finishWithError()
    } catch (e: Exception) {
      e.printStackTrace()
      finishWithError()
    }
  }

  /**
   * Reveals the WebView and POSTs the form body, built from paymentData and SDK settings, to the
   * URL returned by the server.
   */
  fun openUrlPost(purchaseUrl: String) {
    webView?.visibility = View.VISIBLE
    val postData = buildPostData()
    webView?.postUrl(purchaseUrl, postData.toByteArray())
  }

  /**
   * Stores the tapped country's code through the SDK, then starts the purchasable check and swaps
   * the selector for the WebView.
   */
  override fun onCountryClick(position: Int) {
    val country = countries?.get(position)
    val sdk = UptodownSdk(this)
    sdk.country = country?.code
    requestPurchasable(paymentData)
    webView?.visibility = View.VISIBLE
    countriesLayout?.visibility = View.GONE
  }

  /**
   * Keeps at most one dialog open by dismissing the previous one, and skips showing the new one
   * while the activity is finishing.
   */
  private fun showAlert(msg: String) {
    if (alertDialog != null) alertDialog!!.dismiss()
    val builder = AlertDialog.Builder(this)
    builder.setMessage(msg)
    builder.setCancelable(true)
    builder.setPositiveButton(android.R.string.ok) { dialog, id ->
      dismissDialog(dialog, id)
    }
    alertDialog = builder.create()
    if(!this.isFinishing) {
      alertDialog!!.show()
    }
  }

  private fun dismissDialog(dialog: DialogInterface, id: Int) {
    dialog.dismiss()
  }

  /**
   * On API 21 and 22 the override configuration is dropped and the base method is not called.
   */
  override fun applyOverrideConfiguration(overrideConfiguration: Configuration) {
    if (Build.VERSION.SDK_INT in Build.VERSION_CODES.LOLLIPOP..Build.VERSION_CODES.LOLLIPOP_MR1) {
      return
    }
    super.applyOverrideConfiguration(overrideConfiguration)
  }

  /**
   * Any finish called from outside, including the back button and the page's closeIAP, first
   * checks the payment with the server when paymentData exists. The final close then happens
   * through mFinish in the check's result handlers.
   */
  override fun finish() {
    val data = paymentData
    if (data != null) {
      checkPayment(data)
    } else {
      super.finish()
    }
  }

  /**
   * When the result for REQUEST_CODE_ACTION_VIEW_URL arrives, the payment is checked if
   * paymentData exists; otherwise the activity ends with the current error values.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == REQUEST_CODE_ACTION_VIEW_URL) {
      val payment = paymentData
      if (payment != null) {
        checkPayment(payment)
      } else {
        finishWithError()
      }
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  /**
   * Final server step: a GET on a check path made of the product id and cpOrderId, where a null
   * value appears as the text null in the path. A receipt in the reply ends the activity with
   * RESULT_CODE_IAP_OK.
   */
  private fun checkPayment(paymentData: PaymentData) {
    val queue = Volley.newRequestQueue(applicationContext)
    val apiUrl = UptodownSdk.host("https://secure.payments.example") + "/udpweb/payment/check/" +
        paymentData.product?.id + "/" + paymentData.cpOrderId
    val objectRequest = object : StringRequest(Method.GET, apiUrl, Response.Listener<String> { response ->
      onPaymentCheckResponse(response)
    }, Response.ErrorListener { error ->
      onPaymentCheckError(paymentData, error)
    }) {
      override fun getHeaders(): Map<String, String> =
          Headers(applicationContext).headers
    }
    queue.add(objectRequest)
  }

  /**
   * Sets the shared marker, so a second consecutive 401 on the check finishes with the error
   * instead of retrying again.
   */
  private fun retryPaymentCheck(paymentData: PaymentData) {
    lastRetryTime = System.currentTimeMillis()
    checkPayment(paymentData)
  }

  /**
   * Same 401 retry rule as the other error handlers; the retry re-runs the check for the same
   * paymentData.
   */
  private fun onPaymentCheckError(paymentData: PaymentData, error: VolleyError) {
    var retry = false
    try {
      if (error.networkResponse.statusCode == 401) {
        val ms = Crypto.getOffsetInMillis()
        if (UptodownSdk.debug || (ms < 59000) || (ms > (3541 * 1000))) {
          if (lastRetryTime == 0L) {
            retry = true
            val handler = Handler()
            handler.postDelayed({ retryPaymentCheck(paymentData) }, 5000)
          } else {
            lastRetryTime = 0
          }
        }
      }
      if(!retry) {
        errorCode = -1008
        errorMsg = getString(R.string.generic_error)
        val body = String(error.networkResponse.data)
        val obj = JSONObject(body)
        if(!obj.isNull("errorCode")){
          errorCode = obj.getInt("errorCode")
        }
        if(!obj.isNull("errorMessage")){
          errorMsg = obj.getString("errorMessage")
          Log.d(IAP::class.java.name, errorMsg!!)
        }
      }
    } catch (e: JSONException) {
      e.printStackTrace()
      errorMsg = getString(R.string.error_invalid_json)
    } catch (e: Exception) {
      e.printStackTrace()
    }

    if (!retry) {
      finishWithError()
    }
  }

  /**
   * Reads data into a Receipt and returns it to the caller. A zero or missing success returns the
   * server's error, and a missing data object returns the invalid-JSON message.
   */
  private fun onPaymentCheckResponse(response: String) {
    errorCode = -1008
    errorMsg = getString(R.string.generic_error)
    try {
      val obj = JSONObject(response)
      val success = if (obj.isNull("success")) 0 else obj.getInt("success")
      if (success == 0) {
        if (!obj.isNull("errorCode")) {
          errorCode = obj.getInt("errorCode")
        }
        if (!obj.isNull("errorMessage")) {
          errorMsg = obj.getString("errorMessage")
        }
        finishWithError()
        return
      }

      if (!obj.isNull("data")) {
        val receipt = Receipt()
        val dataObj = obj.getJSONObject("data")
        receipt.fromJSONObject(dataObj)
        finishWithReceipt(receipt)
      } else {
        errorMsg = getString(R.string.error_invalid_json)
        finishWithError()
      }
    } catch (e: JSONException) {
      e.printStackTrace()
      errorMsg = getString(R.string.error_invalid_json)
      finishWithError()
    } catch (e: Exception) {
      e.printStackTrace()
      finishWithError()
    }
  }

  /**
   * Puts the Receipt under EXTRA_KEY_RECEIPT with RESULT_CODE_IAP_OK, then closes without another
   * payment check.
   */
  private fun finishWithReceipt(receipt: Receipt) {
    val intent = Intent()
    intent.putExtra(EXTRA_KEY_RECEIPT, receipt)
    setResult(RESULT_CODE_IAP_OK, intent)
    mFinish()
  }

  /**
   * Sends errorCode and errorMsg as they stand, so every caller sets them before calling.
   */
  private fun finishWithError() {
    val intent = Intent()
    intent.putExtra(EXTRA_KEY_ERRORCODE, errorCode)
    intent.putExtra(EXTRA_KEY_ERRORMSG, errorMsg)
    setResult(RESULT_CODE_IAP_ERROR, intent)
    mFinish()
  }

  /**
   * Calls Activity.finish directly and skips the overridden finish. The result paths need this,
   * since going through finish would start another payment check and never close.
   */
  private fun mFinish() {
    super.finish()
  }

  class WebAppInterface(private val listener: WebIAPListener) {
    @JavascriptInterface
    fun alertIAP(msg: String) {
      listener.onAlertIAPLaunched(msg)
    }

    @JavascriptInterface
    fun closeIAP() {
      listener.onCloseIAPClick()
    }
  }

  /**
   * Implemented in onCreate to turn page calls into a dialog or a close.
   */
  interface WebIAPListener {
    fun onAlertIAPLaunched(msg: String)
    fun onCloseIAPClick()
  }

  /**
   * Request codes, result codes and intent extra keys shared with the launching code.
   * REQUEST_CODE_ACTION_VIEW_URL is the code onActivityResult checks before running the payment
   * check.
   */
  companion object {
    const val RESULT_CODE_IAP_OK = 0
    const val RESULT_CODE_IAP_ERROR = 1
    const val REQUEST_CODE_IAP = 2398
    const val EXTRA_KEY_BUNDLE = "bundle"
    const val EXTRA_KEY_PAYMENTDATA = "paymentData"
    const val EXTRA_KEY_RECEIPT = "receipt"
    const val EXTRA_KEY_ERRORCODE = "errorCode"
    const val EXTRA_KEY_ERRORMSG = "errorMsg"
    const val REQUEST_CODE_ACTION_VIEW_URL = 2356
  }
}
