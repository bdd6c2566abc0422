/*
 * Exercises UptodownSdk against a local StubServer: init, product and inventory queries, the IAP
 * payment screen for unpaid and paid purchases, consuming a purchase and the country picker. Each
 * sdk call answers through a listener, so each test clears result, makes the call and polls with
 * waitFor until a listener has stored either the data or the Int error code. The server URL and
 * ANDROID_ID are set before each test, and init has to succeed before the other calls, since after
 * a failed init the inventory call is refused for a missing token.
 */
package com.velvavik.sdk

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.sdk.activities.IAP
import com.velvavik.sdk.listeners.InitListener
import com.velvavik.sdk.listeners.PurchaseListener
import com.velvavik.sdk.listeners.QueryInventoryListener
import com.velvavik.sdk.listeners.QueryProductsListener
import com.velvavik.sdk.models.PaymentData
import com.velvavik.sdk.models.Product
import com.velvavik.sdk.models.Receipt
import com.velvavik.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The in-app purchase sdk against the stub server, whose purchases stay unpaid unless a test marks them paid. */
@RunWith(RobolectricTestRunner::class)
class UptodownSdkTest {
    private lateinit var server: StubServer
    /**
     * Created with the test instance, so each test gets a fresh sdk; serverUrl is set on the class
     * and is therefore set and cleared around each test.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val sdk = UptodownSdk(app)
    /**
     * Holds whichever listener answered last, data on success or the Int code on failure; it is
     * reset to null before a call so a stale answer cannot end a wait.
     */
    private var result: Any? = null

    @Before
    fun setUp() {
        server = StubServer.start(0, "stubs/server/data.json")
        UptodownSdk.serverUrl = server.url()
        // init reports the device's ANDROID_ID, which the first test expects back as device-1.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    @After
    fun tearDown() {
        UptodownSdk.serverUrl = ""
        server.stop()
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds, and returns quietly on timeout; the
     * caller's assertion then fails on whatever result holds.
     */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    private fun init(appId: String) {
        result = null
        sdk.init("token-1", appId, "store", object : InitListener {
            override fun onInitialized(androidId: String) { result = androidId }
            // A failure stores the Int code, so result != null ends the wait on either outcome.
            override fun onInitializedFailed(code: Int, msg: String) { result = code }
        })
        waitFor { result != null }
    }

    private fun inventory(): Any? {
        result = null
        sdk.queryInventory(20, 0, object : QueryInventoryListener {
            override fun onQueryInventoryReceived(receipts: List<Receipt>) { result = receipts }
            override fun onQueryInventoryFailed(code: Int, msg: String) { result = code }
        })
        waitFor { result != null }
        return result
    }

    /** Starts a payment from a screen of the app and runs the IAP screen it opens until it ends. */
    private fun pay(cpOrderId: String): IAP {
        val product = Product()
        product.id = "coins100"
        product.title = "100 coins"
        val paymentData = PaymentData()
        paymentData.clientId = "client-1"
        paymentData.product = product
        paymentData.cpOrderId = cpOrderId
        // A plain Activity is enough as caller; startPayment opens IAP for result from it.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        sdk.startPayment(paymentData, caller)
        val started = shadowOf(caller).nextStartedActivityForResult
        assertEquals(IAP.REQUEST_CODE_IAP, started.requestCode)
        // IAP is built from the intent the caller started, which carries the payment data.
        val iap = Robolectric.buildActivity(IAP::class.java, started.intent).setup().get()
        // the product is purchasable, so the screen stays on the payment page (which the JVM's WebView doesn't show)
        for (i in 0 until 10) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // Half a second of idling without the screen finishing shows it waits for the user rather
        // than ending on load.
        assertFalse(iap.isFinishing)
        // the page's close button, or the back arrow, ends the screen through a payment check
        iap.findViewById<View>(R.id.iv_back_iap).performClick()
        waitFor { iap.isFinishing }
        assertTrue(iap.isFinishing)
        return iap
    }

    @Test
    fun initThenQueryProductsListsTheServersProducts() {
        // The stub accepts app id 7001, while 9999 in the failure test is refused.
        init("7001")
        assertEquals("device-1", result)
        sdk.queryProducts(20, 0, object : QueryProductsListener {
            override fun onQueryProductsReceived(products: List<Product>) { result = products }
            override fun onQueryProductsFailed(code: Int, msg: String) { result = code }
        })
        // Waits for a List specifically, since result still holds the android id string from init
        // and a non-null check would pass at once.
        waitFor { result is List<*> }
        @Suppress("UNCHECKED_CAST") val products = result as List<Product>
        // Products come back in the stub's order; the first, coins100, costs 0.99 EUR.
        assertEquals(listOf("coins100", "noads", "donation"), products.map { it.id })
        assertEquals("0.99", products[0].price)
        assertEquals("EUR", products[0].currency)
    }

    @Test
    fun aFailedInitDropsTheTokenAndLaterCallsAreRefused() {
        init("9999")
        assertEquals(UptodownSdk.IAPHELPER_UNKNOWN_ERROR, result)
        // After the failed init the sdk holds no token, so the inventory call fails with
        // MISSING_TOKEN.
        assertEquals(UptodownSdk.IAPHELPER_MISSING_TOKEN, inventory())
    }

    @Test
    fun anUnpaidPurchaseEndsWithAnErrorAndOwnsNothing() {
        init("7001")
        val iap = pay("order-1")
        // Unpaid, the payment check on closing fails: IAP finishes with its error result and error
        // code 402.
        assertEquals(IAP.RESULT_CODE_IAP_ERROR, shadowOf(iap).resultCode)
        assertEquals(402, shadowOf(iap).resultIntent.getIntExtra(IAP.EXTRA_KEY_ERRORCODE, 0))
        // An empty list, not an error code: the inventory query itself succeeds.
        assertEquals(emptyList<Receipt>(), inventory())
    }

    @Test
    fun aPaidPurchaseEndsWithItsReceiptAndCanBeConsumed() {
        init("7001")
        // Marked paid before the screen opens, so the payment check on closing finds the order
        // paid.
        server.markPaid("coins100", "order-2")
        val iap = pay("order-2")
        assertEquals(IAP.RESULT_CODE_IAP_OK, shadowOf(iap).resultCode)
        // The receipt comes back as a Parcelable extra of the result intent.
        val receipt = shadowOf(iap).resultIntent.getParcelableExtra<Receipt>(IAP.EXTRA_KEY_RECEIPT)!!
        assertEquals("order-2", receipt.cpOrderId)
        @Suppress("UNCHECKED_CAST") val owned = inventory() as List<Receipt>
        assertEquals(listOf("coins100"), owned.map { it.productId })

        // Cleared because result still holds the inventory list, which would end the wait below
        // before the consume answer.
        result = null
        sdk.consumePurchase(receipt, object : PurchaseListener {
            override fun onPurchaseConsumed(receipt: Receipt) { result = receipt }
            override fun onPurchaseConsumeFailed(code: Int, msg: String) { result = code }
        })
        waitFor { result != null }
        assertEquals("order-2", (result as Receipt).cpOrderId)
        // Consuming removes the purchase from the inventory.
        assertEquals(emptyList<Receipt>(), inventory())
    }

    @Test
    fun withNoCountryStoredThePurchaseScreenAsksForOneFirst() {
        val product = Product()
        product.id = "coins100"
        val paymentData = PaymentData()
        paymentData.product = product
        paymentData.cpOrderId = "order-3"
        // The IAP intent is built by hand, without init or startPayment, so no country has been
        // stored.
        val bundle = android.os.Bundle()
        bundle.putParcelable(IAP.EXTRA_KEY_PAYMENTDATA, paymentData)
        val intent = Intent(app, IAP::class.java).putExtra(IAP.EXTRA_KEY_BUNDLE, bundle)
        val iap = Robolectric.buildActivity(IAP::class.java, intent).setup().get()
        val list = iap.findViewById<RecyclerView>(R.id.rv_countries_iap)
        // measure(0, 0) passes UNSPECIFIED specs, mode and size both 0; the layout call then gives
        // the list its size so rows exist.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        assertEquals(View.VISIBLE, iap.findViewById<View>(R.id.rl_selector_country_iap).visibility)
        // The picker offers eight countries, the first of them FR.
        assertEquals(8, list.adapter!!.itemCount)
        assertNull(sdk.country)
        list.getChildAt(0).performClick()
        // Tapping a row stores its country code on the sdk and hides the picker.
        assertEquals("FR", sdk.country)
        assertEquals(View.GONE, iap.findViewById<View>(R.id.rl_selector_country_iap).visibility)
    }
}
