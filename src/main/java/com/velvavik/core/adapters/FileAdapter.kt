/*
 * Feeds a RecyclerView with file entries taken from either a DocumentFile array or a plain File
 * array. Every row is inflated from the same layout and bound by FileViewHolder. Whenever the
 * DocumentFile array is non-null it wins for count, view type and binding, so the File array is
 * shown only while no documents are set. The File array is filled through initPreQ or setDatos,
 * and only setDatos redraws the list.
 */
package com.velvavik.core.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.core.R
import com.velvavik.core.listener.FileClickListener
import com.velvavik.core.utils.XapkUtil
import com.velvavik.core.viewholders.FileViewHolder
import java.io.File

class FileAdapter(
    private var documents: Array<DocumentFile>?, private val listener: FileClickListener
) : RecyclerView.Adapter<FileViewHolder>() {
    /**
     * Second source, read only while documents is null; it starts null, so getItemCount returns 0
     * until one of the arrays is set.
     */
    private var files: Array<File>? = null
    override fun getItemCount(): Int {
        if (documents != null) {
            return documents!!.size
        }
        return if (files != null) {
            files!!.size
        } else 0
    }

    // View types: 0 = apk, 1 = xapk, 2 = directory, 3 = any other file
    override fun getItemViewType(position: Int): Int {
        val name: String?
        val isDir: Boolean
        if (documents != null) {
            // A position past the end of the current array falls back to the adapter's default
            // type instead of indexing out of bounds.
            if (position >= documents!!.size) {
                return super.getItemViewType(position)
            }
            name = documents!![position].name
            isDir = documents!![position].isDirectory
        } else {
            if (files == null || position >= files!!.size) {
                return super.getItemViewType(position)
            }
            name = files!![position].name
            isDir = files!![position].isDirectory
        }
        // Directories are tested first, so a folder named "x.apk" still gets type 2; the ".apk"
        // test is case-sensitive, so "A.APK" goes on to the xapk check.
        return if (isDir) 2 else if (name != null) {
            if (name.endsWith(".apk")) 0 else if (XapkUtil.isXapkValidExtension(
                    name
                )
            ) 1 else 3
        } else 3
    }

    fun initPreQ(files: Array<File>?) {
        this.files = files
    }

    override fun onBindViewHolder(viewHolder: FileViewHolder, position: Int) {
        if (documents != null) {
            viewHolder.bindFile(documents!![position])
        } else {
            viewHolder.bindFile(files!![position])
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): FileViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.file_item, viewGroup, false)
        return FileViewHolder(view, listener)
    }

    fun setDatos(docs: Array<DocumentFile>?) {
        // A null argument keeps the previous array, but the list is still redrawn.
        if (docs != null) documents = docs
        notifyDataSetChanged()
    }

    fun setDatos(docs: Array<File>?) {
        if (docs != null) files = docs
        notifyDataSetChanged()
    }

    companion object
}
