/*
 * Drives the dialogs and toasts shown while a file moves between devices over a network service
 * connection. Transfer callbacks, which may arrive off the UI thread, post their work to the UI
 * thread. The user first accepts or refuses an incoming file, then one shared progress dialog is
 * built and its views are cached in the fields below. Progress and finish updates only touch those
 * cached views, so they do nothing before the first dialog is built. When a transfer ends, the
 * dialog is dismissed and its field reset to null so the next transfer builds a fresh one.
 */
package com.velvavik.core.activities

import android.app.AlertDialog
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.velvavik.core.R
import com.velvavik.core.UptodownCore
import com.velvavik.core.UptodownCoreApplication
import com.velvavik.core.models.FileTransferInfo
import com.velvavik.core.utils.Helper
import java.io.File

abstract class NsdActivity: CoreBaseActivity() {
    /**
     * The single transfer dialog; null means none is open, and only then does
     * updateDialogTransfering inflate a new one.
     */
    private var transferDialog: AlertDialog? = null
    private var titleText: TextView? = null
    private var messageText: TextView? = null
    private var percentageText: TextView? = null
    private var progressBar: ProgressBar? = null
    private var okButton: TextView? = null
    private var cancelButton: TextView? = null

    fun createAlertDialogReceiveFile(fileTransferInfo: FileTransferInfo) {
        val act = this
        runOnUiThread {
            val builder = AlertDialog.Builder(act)
            // The format string gets the sender's device name first and the file name second.
            builder.setMessage(String.format(getString(R.string.msg_confirm_receive_file), fileTransferInfo.senderDeviceName, fileTransferInfo.name))
                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                        // The progress dialog is built before the answer goes out, so later
                        // progress callbacks find views to update.
                        updateDialogTransfering(fileTransferInfo.name, getString(R.string.msg_receiving))
                        // Passes true on accept; the cancel button passes false, so the connection
                        // manager learns the user's choice either way.
                        UptodownCoreApplication.nsdConnectionManager!!.startSendOkThread(true)
                    }
                    .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                        dialog.dismiss()
                        UptodownCoreApplication.nsdConnectionManager!!.startSendOkThread(false)
                    }
            // Not cancelable, so back or an outside tap cannot close it; the user must press one
            // of the two buttons.
            builder.setCancelable(false)
            val dialog = builder.create()
            // Showing a dialog on a finishing activity can fail with a window token error, so it
            // is skipped.
            if (!act.isFinishing) {
                dialog.show()
            }
        }
    }

    fun fileReceived(filename: String, sender: String?){
        val act = this
        runOnUiThread {
            if (transferDialog != null && transferDialog!!.isShowing) {
                transferDialog!!.dismiss()
            }
            // Cleared even if it was not showing, so the next transfer inflates a new dialog.
            transferDialog = null
            // sender holds the reception state. Only an APK/XAPK whose hash matched offers
            // installation; others just show an info dialog with that state.
            if (Helper().hasSupportedExtension(filename) && sender?.startsWith("ERROR") != true) {
                showInstallDialog(filename)
            } else {
                act.createAlertDialogInfo(act.getString(R.string.msg_file_received) + filename + " " + sender)
            }
        }
    }

    private fun showInstallDialog(filename: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.msg_file_received) + filename)
        val act = this
        builder.setPositiveButton(R.string.option_button_install) { dialog, _ ->
            val helper = Helper()
            // The installer gets the received-files directory of this context joined with the bare
            // file name.
            val filePath = helper.getPathReceivedFiles(act) + filename
            val uptodownCore = UptodownCore(act)
            uptodownCore.launchInstallation(filePath)
            dialog.dismiss()
        }
        builder.setNeutralButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
        builder.setCancelable(false)
        val dialog = builder.create()
        if (!this.isFinishing) {
            dialog.show()
        }
    }

    fun fileSent(file: File) {
        val act = this
        runOnUiThread {
            if (transferDialog != null && transferDialog!!.isShowing) {
                transferDialog!!.dismiss()
            }
            transferDialog = null
            act.createAlertDialogInfo(act.getString(R.string.msg_file_sent) + file.name)
        }
        // Runs on the calling thread right away, not inside the posted block, so it may run before
        // the info dialog appears.
        UptodownCoreApplication.cleanTmpDir()
    }

    /**
     * Shows a toast with the friendly name of the connected service.
     */
    fun onServiceConnected(sName: String) {
        val act = this
        runOnUiThread{
            val friendlyName = getFriendlyName(sName)
            val toast = Toast.makeText(act, getString(R.string.msg_connected_to_service) + friendlyName, Toast.LENGTH_LONG)
            toast.show()
        }
    }

    fun getFriendlyName(name: String): String {
        // Returns the text between the first and last underscore: "abc_Phone_1" gives start 4 and
        // end 9, so "Phone". The name needs at least two underscores; otherwise start exceeds end
        // and substring throws.
        return name.substring(name.indexOf("_") + 1, name.lastIndexOf("_"))
    }

    fun updateDialogIndeterminate(isIndeterminate: Boolean){
        runOnUiThread {
            // With a dialog open, only the percentage is blanked. Otherwise, a dialog with empty
            // texts is built so the progress bar exists before its mode is set.
            if (transferDialog != null) {
                percentageText?.text = ""
            } else {
                updateDialogTransfering("","")
            }
            progressBar?.isIndeterminate = isIndeterminate
        }
    }

    fun updateDialogStartSendingFile(infoFileTransfer: String?){
        runOnUiThread {
            updateDialogTransfering(infoFileTransfer, getString(R.string.msg_sending))
            progressBar?.isIndeterminate = false
        }
    }

    /**
     * Callers must be on the UI thread; every caller here runs inside runOnUiThread or a dialog
     * click handler.
     */
    private fun updateDialogTransfering(title: String?, message: String){
        val act = this
        if (transferDialog == null) {
            val view = layoutInflater.inflate(R.layout.dialog_transfering_file, null, false)
            titleText = view.findViewById(R.id.tv_title_dialog_transfering)
            titleText?.text = title
            messageText = view.findViewById(R.id.tv_msg_dialog_transfering)
            messageText?.text = message
            percentageText = view.findViewById(R.id.tv_percentage_dialog_transfering)
            progressBar = view.findViewById(R.id.progressbar_dialog_transfering)
            cancelButton = view.findViewById(R.id.tv_cancel_dialog_transfering)
            // Cancel closes the dialog and also resets the connection state through resetNsd.
            cancelButton?.setOnClickListener {
                transferDialog?.dismiss()
                transferDialog = null
                UptodownCoreApplication.resetNsd(act)
            }
            okButton = view.findViewById(R.id.tv_ok_dialog_transfering)
            // OK only closes the dialog; it is shown after updateDialogTransferingFinished.
            okButton?.setOnClickListener {
                transferDialog?.dismiss()
                transferDialog = null
            }
            val builder = AlertDialog.Builder(act)
            builder.setView(view)
            builder.setCancelable(false)
            transferDialog = builder.create()
            transferDialog?.show()
        } else {
            // An open dialog is reused and only retitled, so its progress and button state carry
            // over.
            titleText?.text = title
            messageText?.text = message
        }
    }

    fun updateDialogTransfering(percentage: Int){
        runOnUiThread {
            progressBar?.progress = percentage
            // For example, 42 sets the bar to 42 and shows "42%".
            percentageText?.text = "$percentage%"
        }
    }

    fun updateDialogTransferingFinished(message: String?){
        runOnUiThread {
            messageText?.text = message
            // Swaps Cancel for OK and hides the bar, leaving the dialog open until the user
            // presses OK.
            cancelButton?.visibility = View.GONE
            okButton?.visibility = View.VISIBLE
            progressBar?.progress = 0
            progressBar?.visibility = View.GONE
        }
    }
}
