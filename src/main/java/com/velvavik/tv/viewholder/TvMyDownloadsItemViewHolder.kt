/*
 * Shows one downloaded file as its name and its byte length. The length is turned into a readable
 * size by Formatter.formatFileSize for the given context, and both views are found once, at
 * construction.
 */
package com.velvavik.tv.viewholder

import android.content.Context
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.velvavik.R
import java.io.File

class TvMyDownloadsItemViewHolder(view: View) : Presenter.ViewHolder(view) {
    private val name: TextView = view.findViewById(R.id.tv_name_download_item)
    private val size: TextView = view.findViewById(R.id.tv_size_download_item)

    fun bind(file: File, context: Context) {
        name.text = file.name
        size.text = Formatter.formatFileSize(context, file.length())
    }
}
