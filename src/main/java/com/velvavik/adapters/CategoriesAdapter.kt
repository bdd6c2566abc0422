/*
 * Feeds a RecyclerView with Category rows. Each row is inflated from category_item into a
 * CategoryViewHolder that shares the one HomeClickListener, then filled by bind with the category
 * at its position.
 */
package com.velvavik.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.listener.HomeClickListener
import com.velvavik.models.Category
import com.velvavik.viewholders.CategoryViewHolder
import java.util.ArrayList

class CategoriesAdapter(private var categories: ArrayList<Category>?, private val listener: HomeClickListener
) : RecyclerView.Adapter<CategoryViewHolder>() {

    override fun getItemCount(): Int {
        // A null list yields zero rows, so no position is ever bound.
        return categories?.size ?: 0
    }

    override fun onBindViewHolder(viewHolder: CategoryViewHolder, position: Int) {

        val category = categories?.get(position)!!
        viewHolder.bind(category)

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): CategoryViewHolder {

        val layoutView =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.category_item, viewGroup, false)
        return CategoryViewHolder(layoutView, this.listener)

    }

}
