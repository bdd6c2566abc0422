/*
 * Holds the views of one row in an old-versions list and sets their typefaces. Taps on the action
 * area and on the report icon go to the listener as the row's current adapter position. The public
 * view fields are left for other code to fill with text and progress state.
 */
package com.velvavik.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.listener.OldVersionClickListener

class OldVersionViewHolder(itemView: View, private val listener: OldVersionClickListener?) : RecyclerView.ViewHolder(itemView) {
    var tvVersion: TextView
    var tvDate: TextView
    var tvAction: TextView
    var pb: ProgressBar
    var rlAction: RelativeLayout
    var ivReport: ImageView

    private fun handleActionClick(v: View) {
        if (listener != null) {
            // The position is read at tap time, so after insertions or removals the listener gets
            // the row's current index. A tap while the position is NO_POSITION is dropped.
            val positionOld = adapterPosition
            if (positionOld != RecyclerView.NO_POSITION) {
                listener.onActionClicked(positionOld)
            }
        }
    }

    private fun handleVirusTotalClick(v: View) {
        if (listener != null) {
            // Like the action tap, this is ignored when the listener is null or the row has no
            // adapter position.
            val positionOld = adapterPosition
            if (positionOld != RecyclerView.NO_POSITION) {
                listener.onVirusTotalReportClicked(positionOld)
            }
        }
    }

    init {
        tvVersion = itemView.findViewById(R.id.tv_version_old_version_item)
        tvDate = itemView.findViewById(R.id.tv_date_old_version_item)
        tvAction = itemView.findViewById(R.id.tv_download_old_version_item)
        pb = itemView.findViewById(R.id.progressbar_downloading_old_version_item)
        rlAction = itemView.findViewById(R.id.rl_download_old_version_item)
        ivReport = itemView.findViewById(R.id.iv_virustotal_report)
        // The tap target is rlAction, the container, rather than the tvAction text inside it.
        rlAction.setOnClickListener { v: View -> handleActionClick(v) }
        ivReport.setOnClickListener { v: View -> handleVirusTotalClick(v) }
        tvVersion.typeface = UptodownApp.tfRobotoBold
        tvDate.typeface = UptodownApp.tfRobotoLight
        tvAction.typeface = UptodownApp.tfRobotoRegular
    }
}
