/*
 * Runs a two-socket TCP link between peers found over network service discovery, used to exchange
 * file descriptions, short replies and raw file bytes. Constructing the manager builds the server
 * part, which binds a free port and accepts connections on a background thread. connect() dials
 * the chosen discovered service, and both paths hand each new socket to setSocket, so the first
 * connected socket becomes the text channel and later ones become the file channel. The server
 * part reads length-prefixed strings and receives files, while the client part writes strings and
 * streams files, both through the manager's shared sockets. Each blocking step runs on its own
 * thread and reports back only through the listener.
 */
package com.velvavik.core.nsd

import android.content.Context
import android.net.nsd.NsdServiceInfo
import android.util.Log
import com.velvavik.core.UptodownCoreApplication
import com.velvavik.core.models.FileTransferInfo
import com.velvavik.core.utils.Crypto
import com.velvavik.core.utils.Helper
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import java.net.UnknownHostException

class NsdConnectionManager(
    private val nsdListener: NsdListener,
    context: Context
) {
    val nsdConnectionServer: NsdConnectionServer
    /**
     * Created on first use by startSendOkThread and startSendingFileTransferInfoThread; it holds
     * no socket of its own and writes through the manager's socket fields.
     */
    var nsdConnectionClient: NsdConnectionClient? = null
    /**
     * Text channel carrying writeUTF messages, set by setSocket from either an accepted or a
     * dialed connection. tearDown closes it but does not clear it, so isConnected then reports
     * false.
     */
    private var socket: Socket? = null
    /**
     * File channel for raw bytes, filled by setSocketForFiles when a socket arrives while the text
     * channel is already connected.
     */
    private var socketForFiles: Socket? = null
    /**
     * Description of the outgoing file. It is set by startReadTextThread(messenger) or the
     * client's startSendingFileTransferInfoThread, then read when sending the JSON, when an OK
     * arrives and by startSendFileThread(). It is separate from the server's field of the same
     * name.
     */
    private var fileTransferInfo: FileTransferInfo? = null
    var file: File? = null

    inner class NsdConnectionServer(private val context: Context) {

        private var serverThread: Thread? = null
        private var readTextThread: Thread? = null
        var file: File? = null
        /**
         * Description of the incoming file, filled when the reader gets a JSON message;
         * receiveFileAndSave reads its name, size and hash from here, so that message must arrive
         * before the receive thread starts.
         */
        private var fileTransferInfo: FileTransferInfo? = null

        /**
         * Stays -1 if binding the server socket fails; otherwise holds the port the system picked.
         */
        var localPort = -1

        private var mServerSocket: ServerSocket? = null

        init {
            startServerThread()
        }

        /**
         * Writes the file channel's stream into the received-files directory under the announced
         * name, reading no more than the announced size, then hashes the written file and reports
         * through onFileReceived. Any exception, including a missing description, ends in
         * onReceivingFileError with the exception message; a null name returns with no callback.
         */
        private fun receiveFileAndSave() {

            var fos: FileOutputStream? = null
            try {

                Log.d(TAG, "receiveFileAndSave starts")

                val pathReceivedFiles = Helper().getPathReceivedFiles(context)
                val dir = File(pathReceivedFiles)
                if (!dir.exists())
                    dir.mkdirs()

                if (fileTransferInfo!!.name == null) return

                val name = fileTransferInfo!!.name!!

                val file = File(dir, name)
                // Rejects names that resolve outside the directory: with dir /r, the name ../x
                // becomes /x, which lacks the /r/ prefix. The added separator also blocks a
                // sibling such as /r2 and a name that resolves to dir itself.
                if (!file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                    Log.d(TAG, "ERROR: invalid file name")
                    nsdListener.onReceivingFileError("ERROR: invalid file name")
                    return
                }
                val inputStream = socketForFiles!!.getInputStream()
                if (inputStream == null) {
                    Log.d(TAG, "ERROR: cant create output file")
                    nsdListener.onReceivingFileError("ERROR: cant create output file")
                    return
                }

                val buf = ByteArray(8192)

                fos = FileOutputStream(file)
                var read = 0
                var received = 0
                val filesize = fileTransferInfo!!.size

                var lastPorcentage = 0L
                var lastSavedPorcentage = 0
                // Stops at the announced size or when read returns -1 at end of stream; with a
                // size of 0 the loop never runs and an empty file is left. A stream that ends
                // early still reports 100 percent, and the hash comparison then decides the
                // outcome.
                while (received < filesize && inputStream.read(buf, 0, buf.size).also { read = it } > 0) {
                    fos.write(buf, 0, read)
                    received += read

                    if (filesize > 0) {
                        // Example: 4096 of 16384 bytes gives 25.
                        val currentPorcentage = (received.toDouble() * 100 / filesize).toInt()
                        // Throttles progress: report when the percentage rose by more than 5 since
                        // the last report, or when over a second has passed and it rose at all.
                        // lastPorcentage is a timestamp starting at 0, so the first rise reports
                        // at once. After reporting 10, a jump to 16 reports immediately while 14
                        // waits for the second to pass.
                        if (
                            currentPorcentage > (lastSavedPorcentage + 5) ||
                            (System.currentTimeMillis() > (lastPorcentage + 1000) &&
                                    currentPorcentage > lastSavedPorcentage)
                        ) {
                            lastPorcentage = System.currentTimeMillis()
                            lastSavedPorcentage = currentPorcentage
                            nsdListener.onReceivingProgressUpdate(currentPorcentage)
                        }
                    }
                }
                nsdListener.onReceivingProgressUpdate(100)

                // Closed before hashing so that every written byte is on disk when the file is
                // read back.
                fos.close()

                Log.d(TAG, "receiveFileAndSave fos.close")

                val hashReceived = Crypto.getSha256FromFile(file.absolutePath)

                Log.d(TAG, "receiveFileAndSave hashReceived:$hashReceived")
                val receptionState: String
                // Case is ignored so upper- and lower-case hex digests match, and a null hash
                // counts as a mismatch. In both cases the listener gets onFileReceived with the
                // state text, not an error callback.
                if(hashReceived != null && hashReceived.equals(fileTransferInfo!!.sha256, ignoreCase = true)){
                    receptionState = "File Transfer is correct!"
                }else{
                    receptionState = "ERROR: File hashes do not macth!"
                }
                nsdListener.onFileReceived(fileTransferInfo!!.name!!, receptionState)

            } catch (e: Exception) {
                e.printStackTrace()
                nsdListener.onReceivingFileError(e.message)
            }finally {
                Log.d(TAG, "receiveFileAndSave finished")
                // This second close covers the early returns and exceptions; closing an already
                // closed FileOutputStream does nothing.
                try { fos?.close() } catch (e: IOException) { e.printStackTrace() }
            }
        }

        private fun startServerThread() {
            // Bound here, before the thread starts, so localPort is set when initNsdResources
            // reads it to register the service.
            try {
                // Port 0 asks the system for any free port.
                mServerSocket = ServerSocket(0)
                localPort = mServerSocket!!.localPort
            } catch (e: IOException) {
                Log.e(TAG, "Error creating ServerSocket: $e")
            }
            serverThread = Thread(ServerThread())
            serverThread!!.start()
        }

        /**
         * Stores the outgoing description before the alive check, so even if a reader is already
         * running, it passes the new description to onOkReceived on the next OK.
         */
        fun startReadTextThread(messenger: FileTransferInfo?) {
            this@NsdConnectionManager.fileTransferInfo = messenger
            startReadTextThread()
        }

        /**
         * Allows one reader at a time: if the previous thread is still alive, this returns without
         * starting another.
         */
        fun startReadTextThread() {

            Log.d(TAG, "startReadTextThread")

            if(readTextThread != null && readTextThread!!.isAlive){
                Log.d(TAG, "startReadTextThread thread IS alive")
                return
            }else{
                Log.d(TAG, "startReadTextThread thread NOT alive")
            }

            readTextThread = Thread(ReadTextThread())
            readTextThread!!.start()
        }

        fun startReceiveFileAndSaveThread() {
            Thread(ReceiveFileAndSaveThread()).start()
        }

        /**
         * Interrupting does not wake a thread blocked in accept; closing the server socket makes
         * accept throw, which ends ServerThread's loop.
         */
        fun stopServerThreadAndCloseServerSocket() {
            serverThread!!.interrupt()
            try {
                if (mServerSocket != null) {
                    mServerSocket!!.close()
                    Log.d(TAG, "mServerSocket.close()")
                }
                mServerSocket = null
            } catch (ex: IOException) {
                Log.e(TAG, "Error when closing server socket.")
            }
        }

        /**
         * Only interrupts; the reader's loop itself ends when a read throws, for example after its
         * socket is closed.
         */
        fun stopReadTextThread() {
            if(readTextThread == null){
                return
            }
            if(readTextThread!!.isAlive){
                readTextThread!!.interrupt()
            }
        }

        inner class ServerThread : Runnable {
            override fun run() {
                try {
                    // Each accepted connection goes through setSocket, so the first becomes the
                    // text channel and the next the file channel; onClientConnected fires for
                    // both.
                    while (!serverThread!!.isInterrupted) {
                        Log.d(TAG, "ServerSocket Created, awaiting connection")
                        setSocket(mServerSocket!!.accept())
                        Log.d(TAG, "Connected.")

                        nsdListener.onClientConnected()

                    }
                } catch (e: IOException) {
                    // Reached when accept throws after the server socket is closed.
                    Log.e(TAG, "Error creating ServerSocket: $e")
                    e.printStackTrace()
                }catch (e: Exception){
                    e.printStackTrace()
                }
            }
        }

        private inner class ReadTextThread : Runnable {

            private val tag= "NsdConnectionServer"

            override fun run() {

                try {

                    Log.d(tag, "ReadTextThread: starts")

                    // Checked once before looping; a socket closed later shows up as an
                    // IOException from readUTF.
                    if (socket == null) {
                        Log.d(tag, "ReadTextThread: mSocket is null, wtf?")
                        nsdListener.onReadResponseFailed()
                        return
                    }else if (socket!!.isClosed) {
                        Log.d(tag, "ReadTextThread: mSocket is closed")
                        nsdListener.onReadResponseFailed()
                        return
                    }

                    // Runs until readUTF throws; end of stream arrives as EOFException, an
                    // IOException, which reports onReadResponseFailed and ends the thread.
                    while(true){

                        val dataInputStream = DataInputStream(socket!!.getInputStream())
                        // Reads a two-byte length followed by modified UTF-8, the framing writeUTF
                        // produces in sendText.
                        val text = dataInputStream.readUTF()
                        if (text != null) {
                            Log.d(tag, "ReadTextThread, Read from " + socket!!.inetAddress + ": " + text)

                            // OK, KO and FileReceived are matched ignoring case; any other text is
                            // parsed as a FileTransferInfo JSON string.
                            if(text.equals("OK", true)){

                                if(this@NsdConnectionManager.fileTransferInfo != null){
                                    // Passes the manager's outgoing description when one is set.
                                    nsdListener.onOkReceived(this@NsdConnectionManager.fileTransferInfo)
                                }else{
                                    nsdListener.onOkReceived()
                                }

                            }else if(text.equals("KO", true)){

                                nsdListener.onKOReceived()

                            }else if(text.equals("FileReceived", true)){

                                nsdListener.onFileSentConfirmed()

                            }else{

                                // This name resolves to the server's own field, not the manager's,
                                // so the parsed description is the one receiveFileAndSave reads.
                                fileTransferInfo = FileTransferInfo()
                                fileTransferInfo!!.fromJsonString(text)

                                nsdListener.onFileTransferInfoReceived(fileTransferInfo!!)

                            }

                        } else {
                            Log.d(tag, "ReadTextThread text is null")
                            nsdListener.onReadResponseFailed()
                        }
                    }

                } catch (e: IOException) {
                    Log.d(tag, "ReadTextThread IOException: ", e)
                    nsdListener.onReadResponseFailed()
                    return
                } finally {
                    Log.d(tag, "ReadTextThread finished")
                }
            }

        }

        inner class ReceiveFileAndSaveThread : Runnable {
            override fun run() {
                receiveFileAndSave()
            }
        }
    }

    inner class NsdConnectionClient {

        private val tag = "NsdConnectionClient"

        private fun sendFileTransferInfo() {

            // If toJsonString returns null, nothing is sent and no callback fires;
            // onFileTransferInfoSent fires only after a successful write.
            if(sendText(fileTransferInfo!!.toJsonString() ?: return)){
                nsdListener.onFileTransferInfoSent(fileTransferInfo!!)
            }
        }

        /**
         * Sends one message on the text channel and returns true only after the flush succeeds.
         * Every failure, whatever message was being sent, goes to onSendingFileTransferInfoFailed
         * with a short label. Text that encodes to more than 65535 bytes makes writeUTF throw
         * UTFDataFormatException, which is reported as I/O Exception.
         */
        private fun sendText(text: String): Boolean {

            var res = false

            try {

                Log.d(tag, "sendText starts: $text")

                if (socket == null) {
                    Log.d(tag, "sendText: socketToWrite is null, wtf?")
                    nsdListener.onSendingFileTransferInfoFailed("Socket is closed")
                    return res
                } else if (socket!!.isClosed) {
                    Log.d(tag, "sendText: socketToWrite is closed")
                    nsdListener.onSendingFileTransferInfoFailed("Socket is closed")
                    return res
                }


                val outToServer = socket!!.getOutputStream()

                val dataOutputStream = DataOutputStream(outToServer)
                dataOutputStream.writeUTF(text)
                dataOutputStream.flush()

                Log.d(tag, "sendText to " + socket!!.inetAddress + ": " + text)

                res = true
            }catch (uhe: UnknownHostException){
                Log.d(tag, "sendText: Unknown Host: ",uhe)
                nsdListener.onSendingFileTransferInfoFailed("Unknown Host")
            } catch (ioe: IOException) {
                Log.d(tag, "sendText: I/O Exception: ", ioe)
                nsdListener.onSendingFileTransferInfoFailed("I/O Exception")
            } catch (e: Exception) {
                Log.d(tag, "sendText: Error3: ", e)
                nsdListener.onSendingFileTransferInfoFailed("Error3")
            }

            return res
        }

        /**
         * Sets the manager-level description that sendFileTransferInfo and startSendFileThread()
         * read.
         */
        fun startSendingFileTransferInfoThread(fileTransferInfo: FileTransferInfo?) {
            this@NsdConnectionManager.fileTransferInfo = fileTransferInfo
            Thread(FileTransferInfoSendThread()).start()
        }

        fun startSendFileThread(file: File?) {
            Log.d(tag, "startSendFileThread file: ${file?.name ?: "null"}")
            Thread(SendFileThread(file)).start()
        }

        /**
         * Needs a description set earlier by startSendingFileTransferInfoThread or
         * startReadTextThread(messenger); its file field is what gets sent.
         */
        fun startSendFileThread() {
            Log.d(tag, "startSendFileThread fti: ${fileTransferInfo?.name ?: "null"}")
            Thread(SendFileThread(fileTransferInfo!!.file)).start()
        }

        fun startSendFileReceived() {
            Thread(SendFileReceivedThread()).start()
        }

        private fun sendFileReceivedConfirmation() {
            if(sendText("FileReceived")){
                nsdListener.onFileReceivedSent()
            }
        }

        private inner class SendFileReceivedThread : Runnable {
            override fun run() {
                sendFileReceivedConfirmation()
            }
        }

        fun startSendOkThread(ok: Boolean) {
            Thread(SendOkThread(ok)).start()
        }

        inner class SendOkThread(private val ok: Boolean) : Runnable {
            override fun run() {
                sendOk(ok)
            }
        }

        /**
         * Sends OK or KO and fires the matching sent callback only when the write succeeded.
         */
        private fun sendOk(ok: Boolean) {
            Log.d(tag, "sendOK starts: ")
            val msg: String
            msg = if(ok){
                "OK"
            }else{
                "KO"
            }
            if(sendText(msg)){

                Log.d(tag, "sendOK sent: $msg")

                if(ok)
                    nsdListener.onOkSent()
                else
                    nsdListener.onKOSent()
            }
        }

        private inner class FileTransferInfoSendThread : Runnable {
            override fun run() {
                sendFileTransferInfo()
            }
        }

        /**
         * Streams the file's bytes over the file channel with no framing; the receiver knows where
         * to stop only from the size announced in the description. A null file returns with no
         * callback, and failures after onSendingFileStart go to onSendingFileTransferInfoFailed.
         */
        private inner class SendFileThread(private val file: File?) : Runnable {
            override fun run() {

                try {

                    Log.d(tag, "SendFileThread starts")

                    if (file == null) {
                        return
                    }else {
                        nsdListener.onSendingFileStart(file)
                    }

                    Log.d(tag, "SendFileThread filename:" + file.name)


                    val buf = ByteArray(8192)

                    var fis: FileInputStream? = null
                    try {
                        fis = FileInputStream(file)
                        val outToServer = socketForFiles!!.getOutputStream()

                        var read = 0
                        var sent = 0
                        // available() gives the bytes readable from the freshly opened file and
                        // serves as the total for percentages; 0 skips every update except the
                        // final 100.
                        val filesize = fis.available()
                        var lastPorcentage = 0L
                        var lastSavedPorcentage = 0
                        while (fis.read(buf, 0, buf.size)
                                .also { read = it } > 0
                        ) {

                            outToServer.write(buf, 0, read)
                            sent += read

                            if (filesize > 0) {
                                val currentPorcentage = (sent.toDouble() * 100 / filesize).toInt()

                                // Same throttling as the receiver: more than 5 points since the
                                // last report, or any rise after more than a second.
                                if (
                                    currentPorcentage > (lastSavedPorcentage + 5)
                                    || (System.currentTimeMillis() > (lastPorcentage + 1000)
                                            && (currentPorcentage > lastSavedPorcentage))
                                ) {

                                    lastPorcentage = System.currentTimeMillis()
                                    lastSavedPorcentage = currentPorcentage
                                    nsdListener.onSendingProgressUpdate(currentPorcentage)

                                }
                            }

                        }
                        nsdListener.onSendingProgressUpdate(100)
                        fis.close()

                        // The file socket is flushed but not closed here.
                        outToServer.flush()
                        Log.d(tag, "File sent to: " + socketForFiles!!.inetAddress.toString() + ", mSocket.isClosed=" + socketForFiles!!.isClosed)
                        nsdListener.onFileSent(file)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        nsdListener.onSendingFileTransferInfoFailed(e.message)
                    } finally {
                        fis?.close()
                    }

                } catch (e: Exception) {
                    Log.d(tag, "sendFile: ", e)
                } finally {
                    Log.d(tag, "SendFileThread finished")
                }
            }
        }
    }

    /**
     * Closes and clears the file channel; if close throws, the field stays set.
     */
    private fun closeSocketForFiles(){
        try {
            if(socketForFiles != null){
                socketForFiles!!.close()
                Log.d(TAG, "socketForFiles.close()")
            }
            socketForFiles = null
        } catch (ex: IOException) {
            Log.d(TAG, "Error when closing socketForFiles.", ex)
        }
    }

    /**
     * Opens a blocking connection on the caller's thread and routes it through setSocket, so a
     * first successful call sets the text channel and a later one the file channel. The
     * application-wide nsdServiceConnected flag follows the outcome, and ConnectException, being
     * an IOException, takes the same failure path.
     */
    private fun connectToServer(serviceInfo: NsdServiceInfo) {
        Log.d(TAG, "connectToServer " + serviceInfo.host + " port: " + serviceInfo.port)
        try {

            setSocket(Socket(serviceInfo.host, serviceInfo.port))

            Log.d(TAG, "Client-side socket initialized.")
            nsdListener.onServiceConnected(serviceInfo.serviceName)
            UptodownCoreApplication.nsdServiceConnected = true

        }catch (e: ConnectException) {
            e.printStackTrace()
            nsdListener.onConnectionToServerFailed()
            UptodownCoreApplication.nsdServiceConnected = false
        } catch (e: IOException) {
            e.printStackTrace()
            nsdListener.onConnectionToServerFailed()
            UptodownCoreApplication.nsdServiceConnected = false
        }
    }

    /**
     * Synchronized because the accept thread and connect() can both hand in sockets.
     * Socket.isConnected stays true after close, so once a text channel has connected, every later
     * socket goes to the file slot even if the text socket was closed.
     */
    @Synchronized
    private fun setSocket(socket: Socket?) {

        Log.d(TAG, "setSocket: called.")
        // With the text socket already connected, the new socket is used for file data
        if(this.socket != null && this.socket!!.isConnected){
            Log.d(TAG, "setSocket: old mSocket connected: ${this.socket!!.isConnected}, closed: ${this.socket!!.isClosed}, ${this.socket}")
            setSocketForFiles(socket)
        }else {
            if (socket == null) {
                Log.d(TAG, "setSocket: socket setted null")
            } else {
                Log.d(TAG, "setSocket: socket connected: " + socket.isConnected + ", closed: " + socket.isClosed + ", " + socket)
            }
            this.socket = socket
        }
    }

    /**
     * Closes a previous connected file socket before replacing it; a failed close is printed and
     * the new socket is stored anyway.
     */
    @Synchronized
    private fun setSocketForFiles(socket: Socket?) {

        Log.d(TAG, "setSocketForFiles: called.")
        if(this.socketForFiles != null){
            Log.d(TAG, "setSocketForFiles: old socketForFiles connected: ${this.socketForFiles!!.isConnected}, closed: ${this.socketForFiles!!.isClosed}, ${this.socketForFiles}")
            if(this.socketForFiles!!.isConnected){
                Log.d(TAG, "setSocketForFiles: old socketForFiles is connected")
                try {
                    this.socketForFiles!!.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }else{
                Log.d(TAG, "setSocketForFiles: old socketForFiles NOT connected")
            }
        }

        if (socket == null) {
            Log.d(TAG, "setSocketForFiles: socket setted null")
        } else {
            Log.d(TAG, "setSocketForFiles: socket connected: " + socket.isConnected + ", closed: " + socket.isClosed + ", " + socket)
        }
        this.socketForFiles = socket
    }

    companion object {
        private const val TAG = "Nsd_ConnectionManager"
    }

    /**
     * Runs after the property initializers, so the server binds its port and starts accepting as
     * soon as the manager is constructed.
     */
    init {
        nsdConnectionServer = NsdConnectionServer(context)
    }

    /**
     * Dials the service the application's discovery helper has chosen. With no helper, no chosen
     * service or no resolved host, it only returns or logs, with no listener callback.
     */
    fun connect() {

        val mNsdHelper = UptodownCoreApplication.mNsdHelper

        if (mNsdHelper == null) {
            return
        }

        val serviceInfo = mNsdHelper.chosenServiceInfo

        if (serviceInfo == null) {
            Log.d(TAG, "No service to connect to!")
        } else if (serviceInfo.host == null) {
            Log.d(TAG, "Service host is null")
        }else{
            Log.d(TAG, "Connecting.")
            connectToServer(serviceInfo)
        }
    }

    /**
     * Stops accepting first so no new socket is routed during shutdown, then closes the file
     * channel and the text channel.
     */
    fun tearDown() {
        nsdConnectionServer.stopServerThreadAndCloseServerSocket()
        closeSocketForFiles()
        try { socket?.close() } catch (e: IOException) { Log.d(TAG, "Error when closing socket.", e) }
    }

    fun isConnected(): Boolean {

        return !(socket == null || socket!!.isClosed)

    }

    fun isSocketForFilesConnected(): Boolean {

        return !(socketForFiles == null || socketForFiles!!.isClosed)

    }

    /**
     * Checks only that a text socket exists; a closed one is caught in sendText, which reports
     * onSendingFileTransferInfoFailed.
     */
    fun startSendOkThread(isOK: Boolean){
        if(socket != null){
            if(nsdConnectionClient == null)
                nsdConnectionClient = NsdConnectionClient()
            nsdConnectionClient!!.startSendOkThread(isOK)
        }else{
            Log.d(TAG, "startSendOkThread: socket is null")
        }
    }

    /**
     * Fails fast through the listener when the text channel is missing or closed, before any
     * thread starts.
     */
    fun startSendingFileTransferInfoThread(fileTransferInfo: FileTransferInfo?) {
        if(socket == null || socket!!.isClosed){
            Log.d(TAG, "startSendingFileTransferInfoThread: socketToWrite is null or closed")
            nsdListener.onSendingFileTransferInfoFailed("startSendingFileTransferInfoThread: socketToWrite is null or closed")
            return
        }
        if(nsdConnectionClient == null)
            nsdConnectionClient = NsdConnectionClient()
        nsdConnectionClient!!.startSendingFileTransferInfoThread(fileTransferInfo)
    }
}
