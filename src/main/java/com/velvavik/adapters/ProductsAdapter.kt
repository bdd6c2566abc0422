/*
 * Binds a list of products to product rows and forwards clicks to the given listener. The
 * constructor list is kept by reference as given, while setDatos stores a copy and redraws every
 * row.
 */
package com.velvavik.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.listener.ProductsClickListener
import com.velvavik.sdk.models.Product
import com.velvavik.viewholders.ProductsViewHolder

/**
 * The constructor list may be null, but getItemCount dereferences it, so a null must be replaced
 * through setDatos before the list is laid out.
 */
class ProductsAdapter(datos: ArrayList<Product>?, private val listener: ProductsClickListener) : RecyclerView.Adapter<ProductsViewHolder>() {
    private var mDatos: ArrayList<Product>? = datos

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ProductsViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.product, viewGroup, false)
        return ProductsViewHolder(v, listener)
    }

    override fun onBindViewHolder(viewHolder: ProductsViewHolder, position: Int) {
        viewHolder.bindProduct(mDatos!![position])
    }

    override fun getItemCount(): Int {
        return mDatos!!.size
    }

    val datos: ArrayList<Product>?
        get() = mDatos

    fun setDatos(datos: ArrayList<Product>?) {
        if (datos != null) {
            this.mDatos = ArrayList(datos)
        } else {
            this.mDatos = ArrayList()
        }
        notifyDataSetChanged()
    }
}
