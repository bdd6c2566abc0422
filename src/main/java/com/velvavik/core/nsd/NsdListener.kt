/*
 * Callbacks through which discovery, registration and the file-transfer exchange report each step.
 * These cover finding and resolving peers, connecting, sending and receiving transfer info and
 * file data with progress, OK and KO replies, and failures.
 */
package com.velvavik.core.nsd

import com.velvavik.core.models.FileTransferInfo
import java.io.File

interface NsdListener {

    fun onDiscoveryStarted()
    fun onServiceFound()
    fun onServiceResolved()
    fun onResolveFailed()

    /**
     * Has an empty default body, so implementers may skip it, while every other callback must be
     * implemented.
     */
    fun onSendingFileStart(file: File) {}

    fun onReceivingProgressUpdate(progress: Int)
    fun onSendingProgressUpdate(progress: Int)
    fun onServiceConnected(hostAddress: String)
    fun onKOReceived()
    fun onReadResponseFailed()
    fun onFileTransferInfoReceived(fileTransferInfo: FileTransferInfo)
    fun onOkReceived(fileTransferInfo: FileTransferInfo?)
    fun onFileTransferInfoSent(fileTransferInfo: FileTransferInfo)
    fun onFileSent(file: File)
    fun onFileSentConfirmed()
    fun onClientConnected()
    fun onConnectionToServerFailed()
    fun onFileReceived(receivedSha256: String, error: String?)
    fun onFileReceivedSent()
    fun onOkReceived()
    fun onOkSent()
    fun onKOSent()
    fun onReceivingFileError(errorMessage: String?)
    fun onServiceRegistered()
    fun onDiscoveryServiceLost()
    fun onRegistrationFailed()
    fun onSendingFileTransferInfoFailed(exceptionMessage: String?)
    fun onSendingProgressIndeterminate(indeterminate: Boolean)
}
