/*
 * Shows the in-app purchase sdk's products as a list and starts a payment for a tapped product.
 * The sdk has to initialize first. Its success callback stores the client id and only then queries
 * the products, so the list is filled only after init succeeds. A failed init, a failed query or a
 * finished payment all go through showResult. It hides the spinner and the list and shows a
 * message in their place, and onBackResultClicked brings the list back.
 */
package com.velvavik.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.adapters.ProductsAdapter
import com.velvavik.listener.ProductsClickListener
import com.velvavik.sdk.UptodownSdk
import com.velvavik.sdk.activities.IAP
import com.velvavik.sdk.listeners.InitListener
import com.velvavik.sdk.listeners.QueryProductsListener
import com.velvavik.sdk.models.PaymentData
import com.velvavik.sdk.models.Product
import com.velvavik.sdk.models.Receipt

/**
 * Donations: the store's own products from the in-app purchase sdk. A tapped product starts the
 * sdk's payment; its result (paid, or not with the reason) is shown in place of the list.
 */
class DonationProductsActivity : BaseActivity(), ProductsClickListener {
    private var sdk: UptodownSdk? = null
    private var clientId: String? = null
    private var adapter: ProductsAdapter? = null
    private var productsList: RecyclerView? = null
    private var resultText: TextView? = null
    private var loading: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.donation_products)
        findViewById<Toolbar>(R.id.toolbar_donation).setNavigationOnClickListener(DonationProductsActionListener(this))
        adapter = ProductsAdapter(ArrayList(), this)
        productsList = findViewById(R.id.rv_products)
        productsList!!.layoutManager = LinearLayoutManager(this)
        productsList!!.adapter = adapter
        resultText = findViewById(R.id.tv_result_donation)
        resultText!!.setOnClickListener(DonationProductsListener(this))
        loading = findViewById(R.id.rl_loading_donation)
        // The spinner stays up until the products arrive or showResult replaces everything with a
        // message.
        loading!!.visibility = View.VISIBLE
        sdk = UptodownSdk(this)
        // clientId is set only here, and loadProducts is started from this callback, so a product
        // row can only be tapped after clientId holds the sdk's id.
        sdk!!.init(INIT_TOKEN, APP_ID, SOURCE, object : InitListener {
            override fun onInitialized(androidId: String) {
                clientId = androidId
                loadProducts()
            }

            override fun onInitializedFailed(code: Int, msg: String) = showResult(msg)
        })
    }

    private fun loadProducts() {
        sdk!!.queryProducts(20, 0, object : QueryProductsListener {
            override fun onQueryProductsReceived(products: List<Product>) {
                loading!!.visibility = View.GONE
                // The received list is copied into a new ArrayList before the adapter gets it.
                adapter!!.setDatos(ArrayList(products))
            }

            override fun onQueryProductsFailed(code: Int, msg: String) = showResult(msg)
        })
    }

    /**
     * The list stays hidden after this until onBackResultClicked shows it again.
     */
    private fun showResult(msg: String) {
        loading!!.visibility = View.GONE
        productsList!!.visibility = View.GONE
        resultText!!.text = msg
        resultText!!.visibility = View.VISIBLE
    }

    override fun onRowClicked(position: Int) {
        val paymentData = PaymentData()
        paymentData.clientId = clientId
        // position indexes the adapter's current datos, the same list setDatos filled from the
        // query.
        paymentData.product = adapter!!.datos!![position]
        // The order id is "donation-" followed by the current time in milliseconds.
        paymentData.cpOrderId = "donation-" + System.currentTimeMillis()
        sdk!!.startPayment(paymentData, this)
    }

    /**
     * The payment counts as paid only when the result code is IAP's OK code and a Receipt extra is
     * present. Any other outcome shows the unpaid text with the sdk's error message, or with an
     * empty string when there is none. Other request codes go to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == IAP.REQUEST_CODE_IAP) {
            val receipt = data?.getParcelableExtra<Receipt>(IAP.EXTRA_KEY_RECEIPT)
            if (resultCode == IAP.RESULT_CODE_IAP_OK && receipt != null) {
                showResult(getString(R.string.donation_paid))
            } else {
                showResult(getString(R.string.donation_unpaid, data?.getStringExtra(IAP.EXTRA_KEY_ERRORMSG) ?: ""))
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        /** This store's own entry in the purchase service, whose products are the donations. */
        const val APP_ID = "7001"
        const val INIT_TOKEN = "donations"
        const val SOURCE = "store"

        @JvmStatic
        fun onToolbarNavigationClicked(activity: DonationProductsActivity, view: View) = activity.finish()

        /** From a shown result back to the products. */
        @JvmStatic
        fun onBackResultClicked(activity: DonationProductsActivity, view: View) {
            // The products are not queried again, so the list shows whatever the adapter already
            // holds.
            activity.resultText!!.visibility = View.GONE
            activity.productsList!!.visibility = View.VISIBLE
        }
    }
}
