package com.velvavik.activities

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.velvavik.R
import com.velvavik.activities.preferences.SettingsPreferences
import com.velvavik.adapters.DownloadsAdapter
import com.velvavik.core.UptodownCore
import com.velvavik.core.utils.Const
import com.velvavik.listener.DownloadClickListener
import com.velvavik.util.DBManager
import com.velvavik.util.StaticResources
import com.velvavik.workers.DownloadApkWorker
import java.io.File

/**
 * The downloaded .apk and .xapk files: sorted from the menu, tapped to install, swiped or deleted
 * from the row's options, running downloads shown with their progress and cancellable.
 */
class MyDownloads : BaseActivity(), DownloadClickListener {
    private var files = ArrayList<File>()
    private var adapter: DownloadsAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var emptyView: View? = null
    private var togglesView: View? = null
    private var optionsDialog: Dialog? = null
    /** Swiped away and waiting for its Snackbar to go without Undo before it is deleted. */
    internal var pendingDelete: File? = null
    private var pendingPosition = 0
    internal var sortByDate = false
    internal var ascending = true
    var touchCallback: ItemTouchHelper.SimpleCallback? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.my_downloads_activity)
        val prefs = prefs(this)
        sortByDate = prefs.getBoolean(KEY_SORT_BY_DATE, false)
        ascending = prefs.getBoolean(KEY_ASCENDING, true)

        val toolbar = findViewById<Toolbar>(R.id.toolbar_my_downloads)
        toolbar.setTitle(R.string.my_downloads_title)
        toolbar.setNavigationIcon(R.drawable.vector_back_search)
        toolbar.setNavigationOnClickListener(MyDownloadsToolbarBackClickListener(this))
        toolbar.inflateMenu(R.menu.menu_my_downloads)
        toolbar.setOnMenuItemClickListener(MyDownloadsMenuItemClickListener(this))

        togglesView = findViewById(R.id.ll_toggles_my_downloads)
        findViewById<View>(R.id.tv_options_my_downloads).setOnClickListener(MyDownloadsOptionListener(this))
        bindToggle(R.id.cb_show_xapk_my_downloads, prefs.getBoolean(KEY_SHOW_XAPK, true), MyDownloadsFilterCheckedChangeListener(this))
        bindToggle(R.id.cb_install_on_tap_my_downloads, prefs.getBoolean(KEY_INSTALL_ON_TAP, false), MyDownloadsSelectionCheckedChangeListener(this))
        bindToggle(R.id.cb_delete_apk_my_downloads, SettingsPreferences.isDeleteApk(this), MyDownloadsAutoDeleteCheckedChangeListener(this))

        emptyView = findViewById(R.id.ll_empty_my_downloads)
        emptyView!!.setOnClickListener(MyDownloadsEmptyViewClickListener.INSTANCE)
        findViewById<View>(R.id.tv_empty_my_downloads).setOnClickListener(MyDownloadsClickListener(this))
        findViewById<View>(R.id.tv_explore_my_downloads).setOnClickListener(MyDownloadsBackListener.instance)
        findViewById<View>(R.id.rl_loading_my_downloads).setOnClickListener(MyDownloadsOverlayClickListener.INSTANCE)

        recyclerView = findViewById(R.id.rv_my_downloads)
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        adapter = DownloadsAdapter(files, this, this)
        recyclerView!!.adapter = adapter
        val simpleItemTouchCallback = MyDownloadsItemTouchCallback(this)
        touchCallback = simpleItemTouchCallback
        ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(recyclerView)
    }

    private fun bindToggle(id: Int, checked: Boolean, listener: CompoundButton.OnCheckedChangeListener) {
        val cb = findViewById<CheckBox>(id)
        cb.isChecked = checked
        cb.setOnCheckedChangeListener(listener)
    }

    override fun onResume() {
        super.onResume()
        loadFiles()
    }

    override fun onPause() {
        deletePending()
        super.onPause()
    }

    /** Lists the download folder, drops what the toggles filter out and sorts as the menu says. */
    fun loadFiles() {
        findViewById<View>(R.id.rl_loading_my_downloads).visibility = View.VISIBLE
        val showXapk = prefs(this).getBoolean(KEY_SHOW_XAPK, true)
        val list = StaticResources.getArrayAppFilesFromDownloads(this)
            .filter { it != pendingDelete && (showXapk || !it.name.endsWith(".xapk")) }
        val order: Comparator<in File> = if (sortByDate) FileDateComparator(this) else MyDownloadsFileComparator(this)
        files = ArrayList(list.sortedWith(order))
        adapter?.setDatos(files)
        findViewById<View>(R.id.rl_loading_my_downloads).visibility = View.GONE
        emptyView?.visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun downloadOf(file: File) = DBManager.getInstance(this).let {
        it.abrir()
        val d = it.getDownload(file.name)
        it.cerrar()
        d
    }

    /** A file whose download has not finished is not installed or deleted from its row. */
    private fun isUnfinished(file: File): Boolean {
        val d = downloadOf(file)
        return d != null && (d.incomplete == 1 || d.progress in 1..99)
    }

    override fun onRowClicked(position: Int) {
        val file = files.getOrNull(position) ?: return
        if (isUnfinished(file)) return
        if (prefs(this).getBoolean(KEY_INSTALL_ON_TAP, false)) {
            install(file)
        } else {
            showOptions(file)
        }
    }

    /** Marks the file's package as My apps does, so the install's result (BaseActivity) cleans up after it. */
    private fun install(file: File) {
        packageNameToDeleteFromDataBase = downloadOf(file)?.packagename
        UptodownCore(this).launchInstallation(file)
    }

    /** Stops the download if it is running (the worker then posts 207), and drops its file and record. */
    override fun onCancelDownload(position: Int) {
        val file = files.getOrNull(position) ?: return
        val download = downloadOf(file) ?: return
        DownloadApkWorker.cancelIfDownloading(download.idPrograma)
        deleteFile(this, file)
        loadFiles()
    }

    private fun showOptions(file: File) {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_download_options, null)
        view.findViewById<TextView>(R.id.tv_title_download_options).text = file.name
        val dialog = AlertDialog.Builder(this).setView(view).create()
        for (id in intArrayOf(R.id.tv_install_download_options, R.id.tv_delete_download_options)) view.findViewById<View>(id).tag = file
        view.findViewById<View>(R.id.tv_install_download_options).setOnClickListener(MyDownloadsOpenListener(this))
        view.findViewById<View>(R.id.tv_delete_download_options).setOnClickListener(MyDownloadsDeleteListener(this))
        view.findViewById<View>(R.id.tv_cancel_download_options).let {
            it.tag = dialog
            it.setOnClickListener(MyDownloadsOptionsCancelClickListener.INSTANCE)
        }
        optionsDialog = dialog
        dialog.show()
    }

    private fun dismissOptions() {
        optionsDialog?.dismiss()
        optionsDialog = null
    }

    /** Takes the swiped row out of the list and offers Undo; the file goes when the Snackbar does. */
    fun onSwiped(position: Int) {
        val file = files.getOrNull(position) ?: return
        if (isUnfinished(file)) {
            adapter?.notifyItemChanged(position)
            return
        }
        deletePending()
        pendingDelete = file
        pendingPosition = position
        files.removeAt(position)
        adapter?.notifyItemRemoved(position)
        emptyView?.visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
        Snackbar.make(recyclerView!!, getString(R.string.msg_file_deleted_my_downloads, file.name), Snackbar.LENGTH_LONG)
            .setAction(R.string.undo_my_downloads, MyDownloadsItemTouchClickListener(this))
            .addCallback(object : Snackbar.Callback() {
                override fun onDismissed(bar: Snackbar?, event: Int) {
                    if (event != DISMISS_EVENT_ACTION && pendingDelete == file) deletePending()
                }
            }).show()
    }

    /** Undo: the swiped file was not deleted, it comes back to its row. */
    fun undoDelete() {
        val file = pendingDelete ?: return
        pendingDelete = null
        val position = pendingPosition.coerceAtMost(files.size)
        files.add(position, file)
        adapter?.notifyItemInserted(position)
        emptyView?.visibility = View.GONE
    }

    private fun deletePending() {
        pendingDelete?.let { deleteFile(this, it) }
        pendingDelete = null
    }

    /** Results of the download worker (codes 199-207): the list follows the files. */
    inner class UpdateAdapter(val resultCode: Int) : Runnable {
        override fun run() {
            if (resultCode == DownloadApkWorker.RC_DOWNLOAD_PROGRESS_UPDATE) adapter?.notifyDataSetChanged() else loadFiles()
        }
    }

    /** A root install started or ended: the rows show "installing" or their files again. */
    inner class UpdateRootInstalling(val resultCode: Int) : Runnable {
        override fun run() {
            loadFiles()
        }
    }

    companion object {
        private const val KEY_SORT_BY_DATE = "my_downloads_sort_by_date"
        private const val KEY_ASCENDING = "my_downloads_ascending"
        private const val KEY_SHOW_XAPK = "my_downloads_show_xapk"
        private const val KEY_INSTALL_ON_TAP = "my_downloads_install_on_tap"

        private fun prefs(context: Context) = context.getSharedPreferences(Const.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

        /** The file and its download record. */
        private fun deleteFile(context: Context, file: File) {
            val db = DBManager.getInstance(context)
            db.abrir()
            db.deleteDownloadByApkName(file.name)
            db.cerrar()
            file.delete()
        }

        @JvmStatic
        fun compareFiles(d: MyDownloads, a: File, b: File): Int {
            val c = a.name.compareTo(b.name, ignoreCase = true)
            return if (d.ascending) c else -c
        }

        @JvmStatic
        fun compareFilesByDate(d: MyDownloads, a: File, b: File): Int {
            val c = a.lastModified().compareTo(b.lastModified())
            return if (d.ascending) c else -c
        }

        /** Sort by name or by date; choosing the current order again reverses it. */
        @JvmStatic
        fun onMenuItemSelected(d: MyDownloads, item: MenuItem): Boolean {
            val byDate = when (item.itemId) {
                R.id.action_sort_name_my_downloads -> false
                R.id.action_sort_date_my_downloads -> true
                else -> return false
            }
            d.ascending = if (byDate == d.sortByDate) !d.ascending else true
            d.sortByDate = byDate
            prefs(d).edit().putBoolean(KEY_SORT_BY_DATE, byDate).putBoolean(KEY_ASCENDING, d.ascending).apply()
            d.loadFiles()
            return true
        }

        /** Shows or hides the .xapk files. */
        @JvmStatic
        fun onFilterChanged(d: MyDownloads, button: CompoundButton, isChecked: Boolean) {
            prefs(d).edit().putBoolean(KEY_SHOW_XAPK, isChecked).apply()
            d.loadFiles()
        }

        /** A tap on a row installs at once, or opens the row's options. */
        @JvmStatic
        fun onSelectionChanged(d: MyDownloads, button: CompoundButton, isChecked: Boolean) {
            prefs(d).edit().putBoolean(KEY_INSTALL_ON_TAP, isChecked).apply()
        }

        /** Delete a downloaded file once its app is installed. */
        @JvmStatic
        fun onAutoDeleteChanged(d: MyDownloads, button: CompoundButton, isChecked: Boolean) {
            SettingsPreferences.setDeleteApk(d, isChecked)
        }

        @JvmStatic
        fun onOptionClick(d: MyDownloads, v: View) {
            d.togglesView?.let { it.visibility = if (it.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
        }

        @JvmStatic
        fun onToolbarBackClick(d: MyDownloads, v: View) {
            d.finish()
        }

        /** Tap on "no downloads": look again. */
        @JvmStatic
        fun onDownloadsClick(d: MyDownloads, v: View) {
            d.loadFiles()
        }

        /** The installer for the file in the view's tag. */
        @JvmStatic
        fun onOpenClick(v: View) {
            (v.tag as? File)?.let { UptodownCore(v.context).launchInstallation(it) }
        }

        @JvmStatic
        fun onOpenClick(d: MyDownloads, v: View) {
            d.dismissOptions()
            (v.tag as? File)?.let { d.install(it) }
        }

        /** Deletes the file in the view's tag and its download record. */
        @JvmStatic
        fun onDeleteClick(v: View) {
            (v.tag as? File)?.let { deleteFile(v.context, it) }
        }

        @JvmStatic
        fun onDeleteClick(d: MyDownloads, v: View) {
            d.dismissOptions()
            onDeleteClick(v)
            d.loadFiles()
        }

        /** Cancel in the row's options: closes the dialog kept in the view's tag. */
        @JvmStatic
        fun onCancelClick(v: View) {
            (v.tag as? Dialog)?.dismiss()
        }

        /** The empty view's button: back to the store. */
        @JvmStatic
        fun onBackClick(v: View) {
            (v.context as? Activity)?.finish()
        }

        /** A tap on a row's view: as the row's own click. */
        @JvmStatic
        fun onTapClick(d: MyDownloads, v: View) {
            d.recyclerView?.getChildAdapterPosition(v)?.let { if (it != RecyclerView.NO_POSITION) d.onRowClicked(it) }
        }

        @JvmStatic
        fun onViewClick(d: MyDownloads, v: View) {
            d.loadFiles()
        }

        /** This screen makes no backups: the tap stops here. */
        @JvmStatic
        fun onBackupClick(v: View) {}

        /** Taps on the empty view and on the loading overlay stop there. */
        @JvmStatic
        fun onEmptyViewClick(v: View) {}

        @JvmStatic
        fun onOverlayClick(v: View) {}
    }
}
