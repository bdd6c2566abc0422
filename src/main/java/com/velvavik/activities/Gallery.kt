/*
 * A full-screen pager over the screenshots passed in the intent, with a "current / total" counter
 * that follows the selected page. Each page is a bare ImageView that Picasso fills from the
 * screenshot's URL.
 */
package com.velvavik.activities

import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.squareup.picasso.Picasso
import com.velvavik.R
import com.velvavik.models.ScreenShot

/**
 * The app detail's screenshots (extra "imagenes"), opened at the tapped one (extra "indice");
 * a swipe shows the next or the previous one.
 */
class Gallery : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gallery)
        @Suppress("DEPRECATION")
        val images: ArrayList<ScreenShot> = intent.getParcelableArrayListExtra("imagenes") ?: ArrayList()
        val counter = findViewById<TextView>(R.id.tv_counter_gallery)
        val pager = findViewById<ViewPager2>(R.id.vp_gallery)
        pager.adapter = ImagesAdapter(images)
        // The callback is registered before the jump to the start index, so that jump updates the
        // counter as well.
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // The counter is 1-based: position 0 of 5 images shows "1 / 5".
                counter.text = String.format("%d / %d", position + 1, images.size)
            }
        })
        pager.setCurrentItem(intent.getIntExtra("indice", 0), false)
    }

    private class ImagesAdapter(private val images: ArrayList<ScreenShot>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Pages are built in code rather than inflated, and each one fills the pager and fits
            // the whole image inside it.
            val image = ImageView(parent.context)
            image.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            image.scaleType = ImageView.ScaleType.FIT_CENTER
            return object : RecyclerView.ViewHolder(image) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val image = holder.itemView as ImageView
            // The image loads asynchronously, and the view is reused for whichever position is
            // bound next.
            Picasso.get().load(images[position].urlWithParams).into(image)
        }

        override fun getItemCount() = images.size
    }
}
