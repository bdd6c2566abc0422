/*
 * Holds the views of one download row, styles its text once, and wires row taps and the delete
 * icon to the listener; the fields are left public and are not filled here.
 */
package com.velvavik.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.listener.DownloadClickListener

class DownloadViewHolder(
    itemView: View,
    private val listener: DownloadClickListener?
) : RecyclerView.ViewHolder(itemView) {
    var tvName: TextView = itemView.findViewById(R.id.tv_nombre_app)
    var tvSize: TextView = itemView.findViewById(R.id.tv_size_download)
    var tvDatetime: TextView = itemView.findViewById(R.id.tv_date_download)
    var pb: ProgressBar = itemView.findViewById(R.id.progressbar_downloading)
    var ivEliminar: ImageView = itemView.findViewById(R.id.iv_eliminar_downloading)
    var ivIcon: ImageView = itemView.findViewById(R.id.iv_icono_downloading)
    var tvInfoInstalled: TextView = itemView.findViewById(R.id.tv_info_download)

    init {
        // Positions are read at click time, not bind time, so the listeners set once here stay
        // correct after the row is recycled or moved; NO_POSITION taps are dropped.
        itemView.setOnClickListener(View.OnClickListener { v ->
            if (listener != null) {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) listener.onRowClicked(position)
            }
        })
        tvName.typeface = UptodownApp.tfRobotoBold
        tvSize.typeface = UptodownApp.tfRobotoRegular
        tvDatetime.typeface = UptodownApp.tfRobotoRegular
        tvInfoInstalled.typeface = UptodownApp.tfRobotoRegular
        // Cancel uses the same position check and does nothing when listener is null.
        ivEliminar.setOnClickListener(View.OnClickListener { v ->
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) listener?.onCancelDownload(position)
        })
    }
}
