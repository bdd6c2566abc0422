/*
 * Shows one product as a list row. The constructor looks up the icon, name and price views once
 * and gives both text views the bold typeface, and bindProduct fills the two texts for each item.
 * A tap on the row goes to the optional listener, together with the holder's current adapter
 * position.
 */
package com.velvavik.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.listener.ProductsClickListener
import com.velvavik.sdk.models.Product

class ProductsViewHolder(itemView: View, private val clickListener: ProductsClickListener?) :
    RecyclerView.ViewHolder(itemView) {
    lateinit var ivIcon: ImageView
    lateinit var tvName: TextView
    lateinit var tvPrice: TextView

    init {
        itemView.setOnClickListener {
            // Taps are ignored when no listener was given, or when the holder has no adapter
            // position, such as after its item was removed.
            if (clickListener != null
                && adapterPosition != RecyclerView.NO_POSITION
            ) {
                clickListener.onRowClicked(adapterPosition)
            }
        }

        ivIcon = itemView.findViewById(R.id.iv_logo_product)
        tvName = itemView.findViewById(R.id.tv_name_product)
        tvName.typeface = UptodownApp.tfRobotoBold
        tvPrice = itemView.findViewById(R.id.tv_price_product)
        tvPrice.typeface = UptodownApp.tfRobotoBold
    }

    fun bindProduct(product: Product?) {
        tvName.text = product?.description
        // There is no separator between the two parts, so price 9.99 with currency "€" shows
        // "9.99€". A null product shows "nullnull".
        tvPrice.text = "${product?.price}${product?.currency}"
    }
}
