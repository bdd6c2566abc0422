/*
 * Both bindFile overloads, for a DocumentFile and a plain File, reduce their input to a name, a
 * folder flag and a length for one private bind. Clicks go to FileClickListener with the row's
 * adapter position.
 */
package com.velvavik.core.viewholders

import android.view.View
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.core.R
import com.velvavik.core.listener.FileClickListener
import com.velvavik.core.utils.StaticResources
import java.io.File

/** A row of FileAdapter: the file's name, and its size (nothing for a folder). */
class FileViewHolder(itemView: View, private val listener: FileClickListener) : RecyclerView.ViewHolder(itemView) {
    private val name: TextView = itemView.findViewById(R.id.tv_name_file_item)
    private val size: TextView = itemView.findViewById(R.id.tv_size_file_item)

    init {
        // bindingAdapterPosition is read at click time, so it can be NO_POSITION (-1) while the
        // row is being removed; listeners must check it.
        itemView.setOnClickListener { listener.onClick(it, bindingAdapterPosition) }
        itemView.setOnLongClickListener {
            listener.onLongClick(it, bindingAdapterPosition)
            // Returning true consumes the long press, so no plain click follows it.
            true
        }
    }

    fun bindFile(file: DocumentFile) = bind(file.name, file.isDirectory, file.length())

    fun bindFile(file: File) = bind(file.name, file.isDirectory, file.length())

    private fun bind(fileName: String?, isDir: Boolean, length: Long) {
        name.text = fileName
        size.text = if (isDir) "" else StaticResources.sizeFormatted(length)
    }
}
