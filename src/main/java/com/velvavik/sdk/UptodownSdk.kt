/*
 * Client for an in-app purchase service. init stores the app's token, id, source and user id in
 * shared preferences and posts the token to the server. consumePurchase, queryInventory and
 * queryProducts need that stored token and post form requests through Volley, and startPayment
 * checks a PaymentData and opens the IAP activity. Each request's success and error callbacks go
 * to companion functions that read the JSON fields success, data, errorCode and errorMessage and
 * report to the matching listener. On a 401, the error handlers may schedule one delayed retry,
 * and all four request kinds share a single retryTimestamp flag for this. Call init first: the
 * other calls fail at once while no token is stored, and the init failure paths remove it again.
 */
package com.velvavik.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.velvavik.sdk.activities.IAP
import com.velvavik.sdk.listeners.InitListener
import com.velvavik.sdk.listeners.PurchaseListener
import com.velvavik.sdk.listeners.QueryInventoryListener
import com.velvavik.sdk.listeners.QueryProductsListener
import com.velvavik.sdk.models.PaymentData
import com.velvavik.sdk.models.Product
import com.velvavik.sdk.models.Receipt
import com.velvavik.sdk.util.Crypto
import com.velvavik.sdk.util.Headers
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps only the Context, used for preferences, string resources and Volley queues; every property
 * reads or writes the shared preferences file, so two instances built on the same context see the
 * same values.
 */
class UptodownSdk(private val context: Context) {
    companion object {
        const val SP_KEY_APPID: String = "appId"
        const val SP_KEY_COUNTRY: String = "country"
        const val SP_KEY_SOURCE: String = "source"
        const val SP_KEY_USERID: String = "userId"
        /**
         * Reported when the server sends no errorCode, when a body cannot be parsed, or when a
         * handler falls into its generic catch.
         */
        const val IAPHELPER_UNKNOWN_ERROR: Int = -1008
        /**
         * Reported before a token is stored, and also by consumePurchase when the receipt lacks
         * cpOrderId or productId.
         */
        const val IAPHELPER_MISSING_TOKEN: Int = -1007

        const val SHARED_PREFERENCES_NAME: String = "UptodownSdk"
        const val SP_KEY_INIT_TOKEN: String = "initToken"
        /**
         * When true, every 401 qualifies for the delayed retry, whatever the clock offset.
         */
        var debug: Boolean = false
        /** Scheme, host and port of the purchase server; empty keeps the fixed hosts below. */
        @JvmStatic var serverUrl: String = ""
        /**
         * With serverUrl empty, consumePurchase gets the fixed host plus
         * "/udpweb/purchases/consume"; once serverUrl is set, it replaces the whole scheme and
         * host and the same path is appended.
         */
        @JvmStatic fun host(fixedHost: String): String = if (serverUrl.isEmpty()) fixedHost else serverUrl
        /**
         * Shared by all request kinds. Zero means the next qualifying 401 may retry, and only the
         * retry functions set it, to the current time, before they re-issue a call. The error
         * handlers only test it against zero and never read the time. A qualifying 401 while it is
         * non-zero clears it and reports the failure, and a successful retry leaves it non-zero.
         */
        private var retryTimestamp: Long = 0

        /**
         * Runs from the Handler after the 5000 ms delay: it marks the retry and then repeats the
         * query with the original limit, offset and listener.
         */
        private fun retryQueryInventory(
            uptodownSdk: UptodownSdk,
            limit: Int,
            offset: Int,
            queryInventoryListener: QueryInventoryListener?
        ) {
            retryTimestamp = System.currentTimeMillis()
            uptodownSdk.queryInventory(limit, offset, queryInventoryListener)
        }

        /**
         * A missing or null "success" counts as 0, which is a failure. A non-zero value also needs
         * data.exist to be true. For example, {"success":1,"data":{"exist":true,"country":"ES"}}
         * saves "ES" as country and passes the Android ID to onInitialized.
         */
        private fun onInitResponse(
            uptodownSdk: UptodownSdk,
            initListener: InitListener?,
            response: String
        ) {
            // Defaults used by every failure path that the server does not override.
            var errorCode = IAPHELPER_UNKNOWN_ERROR
            var errorMessage = uptodownSdk.context.getString(R.string.generic_error)
            try {
                val jsonObject = JSONObject(response)

                val success = if (jsonObject.isNull("success")) 0 else jsonObject.getInt("success")

                if (success == 0) {
                    // Removing the token makes the later calls fail with IAPHELPER_MISSING_TOKEN
                    // until init succeeds.
                    uptodownSdk.setInitToken(null)
                    errorCode = if (jsonObject.isNull("errorCode")) -1008 else jsonObject.getInt("errorCode")
                    errorMessage = if (jsonObject.isNull("errorMessage")) errorMessage else jsonObject.getString("errorMessage")
                    initListener?.onInitializedFailed(errorCode, errorMessage)
                } else {
                    // getJSONObject throws when data is absent, which sends a success without data
                    // into the JSONException branch.
                    val data = jsonObject.getJSONObject("data")
                    val exist = if (data.isNull("exist")) false else data.getBoolean("exist")

                    if (exist) {
                        if (!data.isNull("country")) {
                            uptodownSdk.country = data.getString("country")
                        }
                        initListener?.onInitialized(uptodownSdk.getAndroidId())
                    } else {
                        // The server answered, but exist is false or missing: this is treated as
                        // an init failure with the unknown code.
                        uptodownSdk.setInitToken(null)
                        initListener?.onInitializedFailed(IAPHELPER_UNKNOWN_ERROR, errorMessage)
                    }
                }
            } catch (e: JSONException) {
                // A body that cannot be parsed also removes the token. The code is still the
                // default unless errorCode was read before the throw.
                uptodownSdk.setInitToken(null)
                e.printStackTrace()
                initListener?.onInitializedFailed(errorCode, uptodownSdk.context.getString(R.string.error_invalid_json))
            } catch (e: Exception) {
                uptodownSdk.setInitToken(null)
                e.printStackTrace()
                initListener?.onInitializedFailed(errorCode, errorMessage)
            }
        }

        /**
         * Gets the original init arguments so that a retry can repeat the call exactly.
         */
        private fun onInitError(
            uptodownSdk: UptodownSdk,
            initListener: InitListener?,
            initToken: String,
            appId: String,
            source: String,
            userId: String?,
            error: VolleyError
        ) {
            var errorCode = IAPHELPER_UNKNOWN_ERROR
            var errorMessage = uptodownSdk.context.getString(R.string.generic_error)
            var retrying = false

            try {
                // A 401 with a suspicious clock offset is retried once after a delay
                if (error.networkResponse.statusCode == 401) {
                    val timeOffset = Crypto.getOffsetInMillis()

                    // The retry qualifies when debug is set or when the offset lies outside 59000
                    // to 3541000. For example, an offset of 30000 qualifies, while 60000 does not
                    // and goes on to parse the body.
                    if (debug || timeOffset < 59000 || timeOffset > 3541000) {
                        if (retryTimestamp == 0L) {
                            retrying = true
                            // Handler() binds to the calling thread's Looper. Volley delivers
                            // error callbacks on the main thread by default, so the retry runs
                            // there 5000 ms later.
                            Handler().postDelayed(
                                {
                                    retryInit(
                                        uptodownSdk,
                                        initToken,
                                        appId,
                                        source,
                                        userId,
                                        initListener
                                    )
                                }, 5000
                            )
                        } else {
                            // The previous 401 already led to a retry, so this one gives up and
                            // clears the flag for the next failure.
                            retryTimestamp = 0
                        }
                    }
                }

                if (!retrying) {
                    // The error body is expected to be JSON with errorCode and errorMessage, and
                    // it is decoded with the platform default charset.
                    val json = String(error.networkResponse.data)
                    val jObj = JSONObject(json)

                    errorCode = if (jObj.isNull("errorCode")) errorCode else jObj.getInt("errorCode")

                    // A separate try keeps an errorCode that was already read even when
                    // errorMessage cannot be read.
                    try {
                        errorMessage = if (jObj.isNull("errorMessage")) errorMessage else jObj.getString("errorMessage")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        errorMessage = uptodownSdk.context.getString(R.string.error_invalid_json)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: JSONException) {
                // The body was not JSON, so any code read from it is dropped and the code goes
                // back to the unknown value.
                errorCode = IAPHELPER_UNKNOWN_ERROR
                errorMessage = uptodownSdk.context.getString(R.string.error_invalid_json)
                e.printStackTrace()
            } catch (e: Exception) {
                // Volley leaves networkResponse null for timeouts and connection failures. Reading
                // statusCode then throws and ends here, keeping the generic message.
                errorCode = IAPHELPER_UNKNOWN_ERROR
                e.printStackTrace()
            }

            // The listener is only told when no retry is pending, so it hears exactly once,
            // through the retry's own callbacks if one runs. During a retry the token stays
            // stored, and retryInit stores it again anyway.
            if (!retrying) {
                initListener?.onInitializedFailed(errorCode, errorMessage)
                uptodownSdk.setInitToken(null)
            }
        }

        /**
         * Follows the onInitError pattern but leaves the stored token alone; a consume failure
         * does not undo init.
         */
        private fun onConsumeError(
            uptodownSdk: UptodownSdk,
            purchaseListener: PurchaseListener?,
            receipt: Receipt,
            error: VolleyError
        ) {
            var errorCode = IAPHELPER_UNKNOWN_ERROR
            var errorMessage = uptodownSdk.context.getString(R.string.generic_error)
            var retrying = false

            try {
                // A 401 with a suspicious clock offset is retried once after a delay
                if (error.networkResponse.statusCode == 401) {
                    val timeOffset = Crypto.getOffsetInMillis()

                    if (debug || timeOffset < 59000 || timeOffset > 3541000) {
                        if (retryTimestamp == 0L) {
                            retrying = true
                            Handler().postDelayed({ retryConsumePurchase(uptodownSdk, receipt, purchaseListener) }, 5000)
                        } else {
                            retryTimestamp = 0
                        }
                    }
                }

                // Without the inner try used by onInitError, a bad errorMessage sends the whole
                // parse to the JSONException branch, which keeps any errorCode already read.
                if (!retrying) {
                    val errorJson = String(error.networkResponse.data)
                    val jObj = JSONObject(errorJson)

                    errorCode = if (jObj.isNull("errorCode")) errorCode else jObj.getInt("errorCode")
                    errorMessage = if (jObj.isNull("errorMessage")) errorMessage else jObj.getString("errorMessage")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                errorMessage = uptodownSdk.context.getString(R.string.error_invalid_json)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Stays silent while a retry is scheduled; retryConsumePurchase then reports through
            // the same listener.
            if (!retrying && purchaseListener != null) {
                purchaseListener.onPurchaseConsumeFailed(errorCode, errorMessage)
            }
        }

        /**
         * A non-zero success with a data object becomes a Receipt filled by fromJSONObject. A
         * non-zero success without data fails with the unknown code and the generic message.
         */
        private fun onConsumeResponse(
            uptodownSdk: UptodownSdk,
            purchaseListener: PurchaseListener?,
            response: String
        ) {
            var errorCode = IAPHELPER_UNKNOWN_ERROR
            var errorMessage = uptodownSdk.context.getString(R.string.generic_error)
            try {
                val jsonObject = JSONObject(response)

                val success = if (jsonObject.isNull("success")) 0 else jsonObject.getInt("success")

                if (success == 0) {
                    errorCode = if (jsonObject.isNull("errorCode")) errorCode else jsonObject.getInt("errorCode")
                    errorMessage = if (jsonObject.isNull("errorMessage")) errorMessage else jsonObject.getString("errorMessage")

                    purchaseListener?.onPurchaseConsumeFailed(errorCode, errorMessage)
                } else if (!jsonObject.isNull("data")) {
                    val data = jsonObject.getJSONObject("data")

                    val receipt = Receipt()
                    receipt.fromJSONObject(data)

                    purchaseListener?.onPurchaseConsumed(receipt)
                } else {
                    purchaseListener?.onPurchaseConsumeFailed(IAPHELPER_UNKNOWN_ERROR, errorMessage)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                purchaseListener?.onPurchaseConsumeFailed(errorCode, uptodownSdk.context.getString(R.string.error_invalid_json))
            } catch (e: Exception) {
                e.printStackTrace()
                purchaseListener?.onPurchaseConsumeFailed(errorCode, errorMessage)
            }
        }

        /**
         * Gets limit and offset so that a retry asks for the same page of the inventory.
         */
        private fun onQueryInventoryError(
            uptodownSdk: UptodownSdk,
            queryInventoryListener: QueryInventoryListener?,
            limit: Int,
            offset: Int,
            error: VolleyError
        ) {
            var errorCode = IAPHELPER_UNKNOWN_ERROR
            var errorMessage = uptodownSdk.context.getString(R.string.generic_error)
            var retrying = false

            try {
                // A 401 with a suspicious clock offset is retried once after a delay
                if (error.networkResponse.statusCode == 401) {
                    val timeOffset = Crypto.getOffsetInMillis()

                    if (debug || timeOffset < 59000 || timeOffset > 3541000) {
                        if (retryTimestamp == 0L) {
                            retrying = true
                            Handler().postDelayed({ retryQueryInventory(uptodownSdk, limit, offset, queryInventoryListener) }, 5000)
                        } else {
                            retryTimestamp = 0
                        }
                    }
                }

                if (!retrying) {
                    val errorJson = String(error.networkResponse.data)
                    val jObj = JSONObject(errorJson)

                    errorCode = if (jObj.isNull("errorCode")) errorCode else jObj.getInt("errorCode")
                    errorMessage = if (jObj.isNull("errorMessage")) errorMessage else jObj.getString("errorMessage")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                errorMessage = uptodownSdk.context.getString(R.string.error_invalid_json)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (!retrying && queryInventoryListener != null) {
                queryInventoryListener.onQueryInventoryFailed(errorCode, errorMessage)
            }
        }

        /**
         * Success needs both data and data.receipts. Each array element becomes one Receipt, in
         * server order, so a two-element array gives a list of two, and an empty array gives an
         * empty list rather than a failure.
         */
        private fun onQueryInventoryResponse(
            uptodownSdk: UptodownSdk,
            queryInventoryListener: QueryInventoryListener?,
            response: String
        ) {
            var errorCode = IAPHELPER_UNKNOWN_ERROR
            var errorMessage = uptodownSdk.context.getString(R.string.generic_error)

            try {
                val jsonObject = JSONObject(response)
                val success = if (jsonObject.isNull("success")) 0 else jsonObject.getInt("success")

                if (success == 0) {
                    errorCode = if (jsonObject.isNull("errorCode")) errorCode else jsonObject.getInt("errorCode")
                    errorMessage = if (jsonObject.isNull("errorMessage")) errorMessage else jsonObject.getString("errorMessage")

                    queryInventoryListener?.onQueryInventoryFailed(errorCode, errorMessage)
                } else if (!jsonObject.isNull("data")) {
                    val data = jsonObject.getJSONObject("data")

                    if (!data.isNull("receipts")) {
                        val receiptList = mutableListOf<Receipt>()

                        val jsonArr: JSONArray = data.getJSONArray("receipts")
                        for (i in 0 until jsonArr.length()) {
                            val receiptObj = Receipt()
                            receiptObj.fromJSONObject(jsonArr.getJSONObject(i))
                            receiptList.add(receiptObj)
                        }
                        queryInventoryListener?.onQueryInventoryReceived(receiptList)
                    } else {
                        queryInventoryListener?.onQueryInventoryFailed(IAPHELPER_UNKNOWN_ERROR, errorMessage)
                    }
                } else {
                    queryInventoryListener?.onQueryInventoryFailed(IAPHELPER_UNKNOWN_ERROR, errorMessage)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                queryInventoryListener?.onQueryInventoryFailed(errorCode, uptodownSdk.context.getString(R.string.error_invalid_json))
            } catch (e: Exception) {
                e.printStackTrace()
                queryInventoryListener?.onQueryInventoryFailed(errorCode, errorMessage)
            }
        }

        /**
         * Parses the products the same way as the inventory: data.products becomes a Product list,
         * and a missing data or products field is a failure with the unknown code.
         */
        private fun onQueryProductsResponse(
            uptodownSdk: UptodownSdk,
            queryProductsListener: QueryProductsListener?,
            response: String
        ) {
            var errorCode = IAPHELPER_UNKNOWN_ERROR
            var errorMessage = uptodownSdk.context.getString(R.string.generic_error)

            try {
                val jsonObject = JSONObject(response)
                val success = if (jsonObject.isNull("success")) 0 else jsonObject.getInt("success")

                if (success == 0) {
                    errorCode = if (jsonObject.isNull("errorCode")) errorCode else jsonObject.getInt("errorCode")
                    errorMessage = if (jsonObject.isNull("errorMessage")) errorMessage else jsonObject.getString("errorMessage")
                    queryProductsListener?.onQueryProductsFailed(errorCode, errorMessage)
                } else {
                    if (!jsonObject.isNull("data")) {
                        val data = jsonObject.getJSONObject("data")

                        if (!data.isNull("products")) {
                            val productList = mutableListOf<Product>()

                            val jsonArr: JSONArray = data.getJSONArray("products")
                            for (i in 0 until jsonArr.length()) {
                                val receiptObj = Product()
                                receiptObj.fromJSONObject(jsonArr.getJSONObject(i))
                                productList.add(receiptObj)
                            }
                            queryProductsListener?.onQueryProductsReceived(productList)
                        } else {
                            queryProductsListener?.onQueryProductsFailed(
                                IAPHELPER_UNKNOWN_ERROR, errorMessage
                            )
                        }
                    } else {
                        queryProductsListener?.onQueryProductsFailed(
                            IAPHELPER_UNKNOWN_ERROR, errorMessage
                        )
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                queryProductsListener?.onQueryProductsFailed(
                    errorCode, uptodownSdk.context.getString(R.string.error_invalid_json)
                )
            } catch (e: Exception) {
                e.printStackTrace()
                queryProductsListener?.onQueryProductsFailed(errorCode, errorMessage)
            }
        }

        /**
         * Gets productIDs, limit and offset so that a retry repeats the same product query.
         */
        private fun onQueryProductsError(
            uptodownSdk: UptodownSdk,
            queryProductsListener: QueryProductsListener?,
            productIDs: List<String?>?,
            limit: Int,
            offset: Int,
            error: VolleyError
        ) {
            var errorCode = IAPHELPER_UNKNOWN_ERROR
            var errorMessage =  uptodownSdk.context.getString(R.string.generic_error)
            var retrying = false

            try {
                // A 401 with a suspicious clock offset is retried once after a delay
                if (error.networkResponse.statusCode == 401) {
                    val timeOffset = Crypto.getOffsetInMillis()

                    if (debug || timeOffset < 59000 || timeOffset > 3541000) {
                        if (retryTimestamp == 0L) {
                            retrying = true
                            Handler().postDelayed(
                                {
                                    retryQueryProducts(
                                        uptodownSdk,
                                        productIDs,
                                        limit,
                                        offset,
                                        queryProductsListener
                                    )
                                }, 5000
                            )
                        } else {
                            retryTimestamp = 0
                        }
                    }
                }

                if (!retrying) {
                    val errorJson = String(error.networkResponse.data)
                    val jObj = JSONObject(errorJson)

                    errorCode = if (jObj.isNull("errorCode")) errorCode else jObj.getInt("errorCode")
                    errorMessage = if (jObj.isNull("errorMessage")) errorMessage else jObj.getString("errorMessage")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                errorMessage =  uptodownSdk.context.getString(R.string.error_invalid_json)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (!retrying && queryProductsListener != null) {
                queryProductsListener.onQueryProductsFailed(errorCode, errorMessage)
            }
        }

        /**
         * Marks the retry before re-issuing, so a second qualifying 401 from this consume clears
         * the flag instead of retrying again.
         */
        private fun retryConsumePurchase(
            uptodownSdk: UptodownSdk,
            receipt: Receipt,
            purchaseListener: PurchaseListener?
        ) {
            retryTimestamp = System.currentTimeMillis()
            uptodownSdk.consumePurchase(receipt, purchaseListener)
        }

        /**
         * init stores all the arguments again, so the retry restores the same preferences before
         * it posts.
         */
        private fun retryInit(
            uptodownSdk: UptodownSdk,
            initToken: String,
            appId: String,
            source: String,
            userId: String?,
            initListener: InitListener?
        ) {
            retryTimestamp = System.currentTimeMillis()
            uptodownSdk.init(initToken, appId, source, userId, initListener)
        }

        /**
         * Repeats the query with the original id list, page and listener.
         */
        private fun retryQueryProducts(
            uptodownSdk: UptodownSdk,
            productIDs: List<String?>?,
            limit: Int,
            offset: Int,
            queryProductsListener: QueryProductsListener?
        ) {
            retryTimestamp = System.currentTimeMillis()
            uptodownSdk.queryProducts(productIDs, limit, offset, queryProductsListener)
        }
    }

    /**
     * Read from preferences on each access; it is null until init has stored one.
     */
    val appId: String?
        get() = getPreference(context, SP_KEY_APPID, null)

    /**
     * Gates every request: a null value makes consumePurchase, queryInventory, queryProducts and
     * startPayment fail before any network call.
     */
    private val initToken: String?
        get() = getPreference(context, SP_KEY_INIT_TOKEN, null)

    /**
     * Written from the init response and sent as the country parameter of product queries.
     */
    var country: String?
        get() = getPreference(context, SP_KEY_COUNTRY, null)
        set(country) {
            putPreference(context, SP_KEY_COUNTRY, country)
        }

    val source: String?
        get() = getPreference(context, SP_KEY_SOURCE, null)

    val userId: String?
        get() = getPreference(context, SP_KEY_USERID, null)

    /**
     * In SharedPreferences, putString with a null value removes the key, which is how
     * setInitToken(null) clears the token. apply() updates memory at once and writes to disk
     * later, so an immediate read sees the new value.
     */
    private fun putPreference(context: Context, key: String, value: String?) {
        try {
            val sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
            val editor = sp.edit()
            editor.putString(key, value)
            editor.apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setAppId(appId: String) {
        putPreference(context, SP_KEY_APPID, appId)
    }

    private fun setInitToken(initToken: String?) {
        putPreference(context, SP_KEY_INIT_TOKEN, initToken)
    }

    private fun setSource(source: String?) {
        putPreference(context, SP_KEY_SOURCE, source)
    }

    private fun setUserId(userId: String?) {
        putPreference(context, SP_KEY_USERID, userId)
    }

    /**
     * Returns the device's ANDROID_ID, which is handed to InitListener.onInitialized on success.
     */
    @SuppressLint("HardwareIds")
    private fun getAndroidId(): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Returns null when the key is absent or reading throws. def_value only reaches getString when
     * the key exists, so callers passing null always get null for a missing key.
     */
    private fun getPreference(context: Context, key: String, def_value: String?): String? {
        var value: String? = null

        try {
            val sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
            if (sp.contains(key)) {
                value = sp.getString(key, def_value)
            }
        } catch (e: Exception) {}

        return value
    }

    /**
     * Needs a stored token and a receipt with cpOrderId and productId. Any of these being absent
     * is reported as IAPHELPER_MISSING_TOKEN with the same init-token message.
     */
    fun consumePurchase(receipt: Receipt?, purchaseListener: PurchaseListener?) {
        if (initToken == null || receipt?.cpOrderId == null || receipt.productId == null) {
            val tag: String = UptodownSdk::class.java.name
            Log.d(tag, context.getString(R.string.error_init_token))
            purchaseListener?.onPurchaseConsumeFailed(
                IAPHELPER_MISSING_TOKEN,
                context.getString(R.string.error_init_token)
            )
        } else {
            // Each call builds its own RequestQueue; the request object holds the listener
            // references until Volley delivers the result.
            val queue: RequestQueue = Volley.newRequestQueue(context)
            val url = host("https://secure.uptodown.com") + "/udpweb/purchases/consume"

            // The companion handlers take the instance explicitly, because inside the anonymous
            // request `this` would be the request.
            val uptodownSdk = this
            queue.add(object : StringRequest(Method.POST, url, Response.Listener<String> { response: String ->
                onConsumeResponse(uptodownSdk, purchaseListener, response)
            }, Response.ErrorListener { error: VolleyError ->
                onConsumeError(uptodownSdk, purchaseListener, receipt, error)
            }) {
                override fun getHeaders(): MutableMap<String, String> {
                    return Headers(context).headers
                }

                // Volley calls this to build the form-encoded POST body. appID is left out when no
                // app id is stored.
                override fun getParams(): MutableMap<String, String> {
                    return HashMap<String, String>().apply {
                        receipt.cpOrderId?.let { put("cpOrderID", it) }
                        receipt.productId?.let { put("productID", it) }

                        appId?.let { put("appID", it) }
                    }
                }
            })
        }
    }

    /**
     * Passes a null userId, which removes any user id stored by an earlier init.
     */
    fun init(
        initToken: String?,
        appId: String?,
        source: String?,
        initListener: InitListener?
    ) {
        init(initToken, appId, source, null, initListener)
    }

    /**
     * Missing arguments fail with the unknown code, not the missing-token code, and leave the
     * stored values as they are. Otherwise all four values are stored before posting, so other
     * calls pass the token check while init is in flight, and the failure paths remove the token
     * again.
     */
    fun init(
        initToken: String?,
        appId: String?,
        source: String?,
        userId: String?,
        initListener: InitListener?
    ) {
        if (initToken == null || appId == null || source == null) {
            if (initListener != null) {
                initListener.onInitializedFailed(
                    IAPHELPER_UNKNOWN_ERROR,
                    context.getString(R.string.error_init_token)
                )
            }
        } else {
            setInitToken(initToken)
            setAppId(appId)
            setSource(source)
            setUserId(userId)

            val queue: RequestQueue = Volley.newRequestQueue(context)
            // The app id and the host app's package name go in the path; the body carries only the
            // token.
            val url = host("https://secure.uptodown.com") + "/udpweb/init/$appId/${context.packageName}"

            val uptodownSdk = this
            queue.add(object : StringRequest(Method.POST, url, Response.Listener<String> { response: String ->
                onInitResponse(uptodownSdk, initListener, response)
            }, Response.ErrorListener { error: VolleyError ->
                onInitError(uptodownSdk, initListener, initToken, appId, source, userId, error)
            }) {
                override fun getHeaders(): MutableMap<String, String> {
                    return Headers(context).headers
                }

                override fun getParams(): MutableMap<String, String> {
                    return HashMap<String, String>().apply {
                        put("initToken", initToken)
                    }
                }
            })
        }
    }

    /**
     * Asks for one page of purchases; limit and offset are sent as decimal strings along with the
     * stored app id.
     */
    fun queryInventory(
        limit: Int,
        offset: Int,
        queryInventoryListener: QueryInventoryListener?
    ) {
        if (initToken == null) {
            val tag: String = UptodownSdk::class.java.name
            Log.d(tag, context.getString(R.string.error_init_token))
            queryInventoryListener?.onQueryInventoryFailed(
                IAPHELPER_MISSING_TOKEN,
                context.getString(R.string.error_init_token)
            )
        } else {
            val queue: RequestQueue = Volley.newRequestQueue(context)
            val url = host("https://secure.uptodown.com") + "/udpweb/purchases/inventory"

            val uptodownSdk = this
            queue.add(object : StringRequest(Method.POST, url, Response.Listener { response: String ->
                onQueryInventoryResponse(uptodownSdk, queryInventoryListener, response)
            }, Response.ErrorListener { error: VolleyError ->
                onQueryInventoryError(uptodownSdk, queryInventoryListener, limit, offset, error)
            }) {
                override fun getHeaders(): MutableMap<String, String> {
                    return Headers(context).headers
                }

                override fun getParams(): MutableMap<String, String> {
                    return mutableMapOf<String, String>().apply {
                        put("limit", limit.toString())
                        put("offset", offset.toString())
                        appId?.let { put("appID", it) }
                    }
                }
            })
        }
    }

    /**
     * Without ids the productIDs parameter is omitted.
     */
    fun queryProducts(
        limit: Int,
        offset: Int,
        queryProductsListener: QueryProductsListener?
    ) {
        queryProducts(null, limit, offset, queryProductsListener)
    }

    /**
     * Besides the token check, this sends the page, the stored app id and the country saved by
     * init, plus the optional id list.
     */
    fun queryProducts(
        productIDs: List<String?>?,
        limit: Int,
        offset: Int,
        queryProductsListener: QueryProductsListener?
    ) {
        if (initToken == null) {
            val tag: String = UptodownSdk::class.java.name
            Log.d(tag, context.getString(R.string.error_init_token))
            queryProductsListener?.onQueryProductsFailed(
                IAPHELPER_MISSING_TOKEN,
                context.getString(R.string.error_init_token)
            )
        } else {
            val queue: RequestQueue = Volley.newRequestQueue(context)
            val url = host("https://secure.uptodown.com") + "/udpweb/products/list"

            val uptodownSdk = this
            queue.add(object : StringRequest(Method.POST, url, Response.Listener { response: String ->
                onQueryProductsResponse(uptodownSdk, queryProductsListener, response)
            }, Response.ErrorListener { error: VolleyError ->
                onQueryProductsError(uptodownSdk, queryProductsListener, productIDs, limit, offset, error)
            }) {
                override fun getHeaders(): MutableMap<String, String> {
                    return Headers(context).headers
                }

                override fun getParams(): MutableMap<String, String> {
                    return mutableMapOf<String, String>().apply {
                        // The ids are joined with commas and no spaces, so ["gold","gems"] is sent
                        // as "gold,gems".
                        if (productIDs != null) {
                            val sb = StringBuilder()

                            productIDs.forEach {
                                if (sb.isEmpty()) {
                                    sb.append(it!!)
                                } else {
                                    sb.append(",").append(it)
                                }
                            }
                            put("productIDs", sb.toString())
                        }

                        appId?.let { put("appID", it) }

                        put("limit", limit.toString())
                        put("offset", offset.toString())

                        // Only sent after an init response has supplied a country.
                        country?.let { put("country", it) }
                    }
                }
            })
        }
    }

    /**
     * Checks, in this order: the token, paymentData, clientId, product and cpOrderId. The first
     * check that fails only logs its message and returns; no listener or result reports it.
     */
    fun startPayment(paymentData: PaymentData?, activity: Activity) {
        var error: String

        if (initToken == null) {
            val tag: String = UptodownSdk::class.java.name
            error = context.getString(R.string.error_init_token)
            Log.d(tag, error)
        } else if (paymentData == null) {
            error = context.getString(R.string.msg_paymentdata_required)
            val tag: String = UptodownSdk::class.java.name
            Log.d(tag, error)
        } else if (paymentData.clientId.isNullOrEmpty()) {
            error = context.getString(R.string.msg_clientid_required)
            val tag: String = UptodownSdk::class.java.name
            Log.d(tag, error)
        } else if (paymentData.product == null) {
            error = context.getString(R.string.msg_product_required)
            val tag: String = UptodownSdk::class.java.name
            Log.d(tag, error)
        } else if (paymentData.cpOrderId.isNullOrEmpty()) {
            error = context.getString(R.string.msg_cporderid_required)
            val tag: String = UptodownSdk::class.java.name
            Log.d(tag, error)
        } else {
            // The PaymentData travels as a Parcelable under "paymentData" inside a Bundle stored
            // as the "bundle" extra.
            val intent = Intent(context, IAP::class.java)
            val bundle = Bundle()

            bundle.putParcelable("paymentData", paymentData)
            intent.putExtra("bundle", bundle)
            // The outcome comes back to the caller's onActivityResult with request code 2398, so
            // callers must match that code.
            activity.startActivityForResult(intent, 2398)
            // Must follow startActivityForResult, because it sets the transition for the activity
            // start that was just requested.
            activity.overridePendingTransition(R.anim.bottom_to_original_in, R.anim.fade_out)
        }
    }
}
