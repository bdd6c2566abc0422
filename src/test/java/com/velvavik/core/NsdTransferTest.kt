/*
 * Runs a file exchange between this app's send screen and a peer simulated by the test on loopback
 * sockets, with Robolectric's NsdManager shadow announcing and resolving the peer. The app opens
 * the text socket to the peer's server and the peer opens the files socket back to the app's
 * server; after that each step is a message on the text socket followed by raw bytes on the files
 * socket: a JSON offer, an OK or KO answer, the file's bytes and a FileReceived acknowledgement.
 * The sections share one connection and run in order, so each relies on the one before leaving
 * both sockets idle.
 */
package com.velvavik.core

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.core.activities.InstallerActivity
import com.velvavik.core.activities.SendFilesActivity
import com.velvavik.core.models.FileTransferInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Two peers on 127.0.0.1: this app on the file-sending screen, and another device speaking the
 * transfer's wire protocol (text socket: writeUTF messages; files socket: raw bytes).
 */
@RunWith(RobolectricTestRunner::class)
class NsdTransferTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Returns the first non-null value of get, idling the main looper before each try so dialogs
     * and callbacks posted from socket threads appear, and fails after 10 seconds. Callers turn a
     * boolean into a value with takeIf, since false would not end the loop.
     */
    private fun <T> waitFor(what: String, get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    /**
     * Clicks the button and runs the handlers it posts, so the answer it sends is on the socket
     * before the next read.
     */
    private fun click(d: AlertDialog, which: Int) {
        d.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Waits for the latest AlertDialog still showing whose message contains text; the shown list
     * keeps earlier dialogs too, such as the first other.apk offer.
     */
    private fun dialogWith(text: String) = waitFor(text) {
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { d ->
            d.isShowing && shadowOf(d).message?.toString()?.contains(text) == true
        }
    }

    @Test
    fun sendsATappedFileAndReceivesAnAcceptedOneButNotARefusedOne() {
        // Releasing first drops any manager left from an earlier test; init then registers the
        // discovery listener that is looked up below.
        UptodownCoreApplication.releaseNsdResources()
        UptodownCoreApplication.initNsdResources(app)
        val ext = Environment.getExternalStorageDirectory()
        val dir = File(ext, "Download").apply { mkdirs() }
        val notes = File(dir, "notes.txt").apply { writeText("hello peer") }
        val screen = Robolectric.buildActivity(SendFilesActivity::class.java,
            Intent(app, SendFilesActivity::class.java).putExtra("path", dir.absolutePath)).setup().get()

        // The other device is found through NSD; this app connects to it and it connects back.
        val peer = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        // The found service carries only name and type; host and port come with the resolve
        // callback below.
        val found = NsdServiceInfo().apply { serviceName = "utd_Peer_1"; serviceType = "_http._tcp." }
        nsd.getDiscoveryListeners("_http._tcp.")!!.last().onServiceFound(found)
        @Suppress("DEPRECATION")
        val resolved = NsdServiceInfo().apply {
            serviceName = "utd_Peer_1"; serviceType = "_http._tcp."
            // The resolved port is the peer's server socket, so the app's text connection arrives
            // there.
            host = InetAddress.getByName("127.0.0.1"); port = peer.localPort
        }
        nsd.getResolveListeners(found)!!.last().onServiceResolved(resolved)
        // A 10 second read timeout makes a missing message fail the test instead of hanging it.
        val text = peer.accept().apply { soTimeout = 10000 }
        val manager = UptodownCoreApplication.nsdConnectionManager!!
        // The peer connects back to the app's own server for the files socket, and the manager
        // reports connected only after accepting it.
        val files = Socket("127.0.0.1", manager.nsdConnectionServer.localPort).apply { soTimeout = 10000 }
        waitFor("the files socket") { manager.isSocketForFilesConnected().takeIf { it } }
        val textIn = DataInputStream(text.getInputStream())
        val textOut = DataOutputStream(text.getOutputStream())

        // Tapping a file sends it once the peer answers OK.
        val list = screen.findViewById<RecyclerView>(R.id.rv_send_files)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // The first row is notes.txt, the only file in the listed folder.
        list.getChildAt(0).performClick()
        // The offer arrives as JSON through writeUTF; the file's bytes follow only after the peer
        // answers OK.
        val offer = FileTransferInfo().apply { fromJsonString(textIn.readUTF()) }
        assertEquals("notes.txt", offer.name)
        textOut.writeUTF("OK")
        // The files socket carries no framing, so the size from the offer is what bounds this
        // read.
        val got = ByteArray(offer.size.toInt()).also { DataInputStream(files.getInputStream()).readFully(it) }
        assertArrayEquals(notes.readBytes(), got)

        // The peer sends an APK: asked, accepted, saved with its hash checked, Install offered.
        val apk = File(ext, "peer/game.apk").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(20000) { (it % 251).toByte() }) }
        textOut.writeUTF(FileTransferInfo().apply { fromFile(apk) }.toJsonString()!!)
        // The app asks before accepting; the positive button sends OK on the text socket.
        click(dialogWith("game.apk. Accept?"), DialogInterface.BUTTON_POSITIVE)
        assertEquals("OK", textIn.readUTF())
        files.getOutputStream().apply { write(apk.readBytes()); flush() }
        // The app saves the bytes under the received folder, checks them against the offer's
        // SHA-256, shows this dialog and acknowledges with FileReceived.
        val install = dialogWith("File received: game.apk")
        val received = File(ext, "Velvavik/received/game.apk")
        assertArrayEquals(apk.readBytes(), received.readBytes())
        assertEquals("FileReceived", textIn.readUTF())
        click(install, DialogInterface.BUTTON_POSITIVE)
        val toInstaller = shadowOf(screen).nextStartedActivity
        assertEquals(InstallerActivity::class.java.name, toInstaller.component!!.className)
        // Install hands the saved file's absolute path to InstallerActivity as realPath.
        assertEquals(received.absolutePath, toInstaller.getStringExtra("realPath"))

        // A refused transfer: the peer gets KO and nothing is written.
        val other = File(ext, "peer/other.apk").apply { writeBytes(byteArrayOf(9, 9, 9)) }
        textOut.writeUTF(FileTransferInfo().apply { fromFile(other) }.toJsonString()!!)
        click(dialogWith("other.apk. Accept?"), DialogInterface.BUTTON_NEGATIVE)
        // Refusing answers KO, and the peer sends no bytes.
        assertEquals("KO", textIn.readUTF())
        assertFalse(File(ext, "Velvavik/received/other.apk").exists())

        // Bytes that don't match the announced SHA-256: the state is shown and no Install offered.
        textOut.writeUTF(FileTransferInfo().apply { fromFile(other); sha256 = "0".repeat(64) }.toJsonString()!!)
        // Accepted again, this time with an offer whose hash differs from the bytes that follow.
        click(dialogWith("other.apk. Accept?"), DialogInterface.BUTTON_POSITIVE)
        assertEquals("OK", textIn.readUTF())
        files.getOutputStream().apply { write(other.readBytes()); flush() }
        val mismatch = dialogWith("File received: other.apk ERROR")
        // On a hash mismatch the dialog's positive button is not Install, so the file cannot be
        // passed to the installer from it.
        assertFalse(mismatch.getButton(DialogInterface.BUTTON_POSITIVE).text.toString() == "Install")

        // A file gone by the time the peer accepts: the failed send resets the connection.
        list.getChildAt(0).performClick()
        // Skips any text messages still queued on the text socket until the next offer, which is
        // JSON and so starts with a brace.
        generateSequence { textIn.readUTF() }.first { it.startsWith("{") }
        // Deleting the file between offer and OK makes the send fail when the app reads the file.
        notes.delete()
        textOut.writeUTF("OK")
        // The failed send replaces the connection manager, so the test waits for a different
        // instance rather than for a flag on the old one.
        waitFor("the reset after a failed send") { UptodownCoreApplication.nsdConnectionManager.takeIf { it !== manager } }
        peer.close()
        // Closes the peer and releases the manager so later tests start without these sockets.
        UptodownCoreApplication.releaseNsdResources()
    }
}
