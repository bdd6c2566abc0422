package com.velvavik.core.activities

import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvavik.core.R
import com.velvavik.core.UptodownCoreApplication
import com.velvavik.core.adapters.FileAdapter
import com.velvavik.core.listener.FileClickListener
import java.io.File

/**
 * Device-to-device transfer: browses the device's storage (from extra "path", else the storage
 * root); a tapped folder is opened, a tapped file is sent to the peer found through NSD. While this
 * screen is in front, NsdActivity shows the other side's requests and the transfer's progress.
 */
class SendFilesActivity : NsdActivity(), FileClickListener {
    private lateinit var adapter: FileAdapter
    private lateinit var pathView: TextView
    private var startDir: File = Environment.getExternalStorageDirectory()
    private var dir: File = startDir
    private var files: Array<File> = emptyArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_files)
        pathView = findViewById(R.id.tv_path_send_files)
        adapter = FileAdapter(null, this)
        val list = findViewById<RecyclerView>(R.id.rv_send_files)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        intent.getStringExtra("path")?.let { startDir = File(it) }
        showDir(startDir)
    }

    override fun onResume() {
        super.onResume()
        // Looks for the other device; once resolved, the core connects to it.
        if (!UptodownCoreApplication.nsdServiceConnected) UptodownCoreApplication.mNsdHelper?.discoverServices()
    }

    private fun showDir(d: File) {
        dir = d
        pathView.text = d.absolutePath
        val found = d.listFiles()
        // An unreadable folder: storage access is asked for, and the list is shown once granted.
        if (found == null && !hasPermissionWriteInternalStorage()) requestPermissionWriteInternalStorage()
        files = (found ?: emptyArray()).sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() })).toTypedArray()
        adapter.setDatos(files)
    }

    override fun onClick(view: View?, position: Int) {
        val file = files.getOrNull(position) ?: return
        if (file.isDirectory) {
            showDir(file)
        } else if (UptodownCoreApplication.nsdConnectionManager?.isConnected() == true) {
            UptodownCoreApplication.sendFile(file)
        } else {
            Toast.makeText(this, R.string.send_files_not_connected, Toast.LENGTH_LONG).show()
        }
    }

    override fun onLongClick(view: View?, position: Int) {}

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val parent = dir.parentFile
        if (dir != startDir && parent != null) {
            showDir(parent)
        } else {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    override fun onStoragePermissionGranted() = showDir(dir)
    override fun onStoragePermissionDenied() {}
    override fun onSDCardStoragePermissionGranted() {}
    override fun onSDCardStoragePermissionGrantedWrongPath() {}
    override fun onSDCardStoragePermissionDenied() {}
}
