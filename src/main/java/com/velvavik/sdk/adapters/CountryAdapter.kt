/*
 * Binds a nullable list of countries to RecyclerView rows, each row showing the country's name. A
 * null list counts as zero rows. Each view holder sets one click listener when it is created and
 * forwards its current adapter position to the CountryClickListener.
 */
package com.velvavik.sdk.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.sdk.R
import com.velvavik.sdk.listeners.CountryClickListener
import com.velvavik.sdk.models.Country

/** Rows of the IAP screen's country list; a click hands the row's position to the listener. */
class CountryAdapter(
    private val countries: ArrayList<Country>?,
    private val listener: CountryClickListener
) : RecyclerView.Adapter<CountryAdapter.CountryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.iap_country, parent, false)
        return CountryViewHolder(v, listener)
    }

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        holder.tvName.text = countries?.get(position)?.name
    }

    /**
     * A null list gives 0, so onBindViewHolder is not asked for any position.
     */
    override fun getItemCount(): Int = countries?.size ?: 0

    class CountryViewHolder(itemView: View, listener: CountryClickListener) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_name_country)

        init {
            itemView.setOnClickListener {
                // NO_POSITION shows up while a row is being removed or before a layout pass, so
                // such clicks are dropped. The position is read at click time, not at bind time.
                if (adapterPosition != RecyclerView.NO_POSITION) listener.onCountryClick(adapterPosition)
            }
        }
    }
}
