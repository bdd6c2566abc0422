/*
 * Shows the older releases of one app in a two-column TV grid and lets the user download or
 * install a chosen release. onCreate reads an installed App and/or an AppInfo from the activity
 * intent and builds the adapter. Each onResume runs LoadOldVersionsTask on the serial executor.
 * That task resolves AppInfo through the web service when only the installed app is known, fetches
 * a page of old versions, prunes stale download rows, and then refills the grid. A click installs
 * an already finished APK, re-enqueues an unfinished download or registers a new one. Installing
 * an older version than the installed one first asks the user to uninstall, and onActivityResult
 * installs the pending APK afterwards.
 */
package com.velvavik.tv.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.velvavik.R;
import com.velvavik.UptodownApp;
import com.velvavik.activities.preferences.SettingsPreferences;
import com.velvavik.core.UptodownCore;
import com.velvavik.core.utils.Const;
import com.velvavik.models.App;
import com.velvavik.models.AppInfo;
import com.velvavik.models.Download;
import com.velvavik.models.OldVersion;
import com.velvavik.models.RespuestaJson;
import com.velvavik.tv.presenter.TvOldVersionsPresenter;
import com.velvavik.tv.ui.activity.TvOldVersionsActivity;
import com.velvavik.util.DBManager;
import com.velvavik.util.StaticResources;
import com.velvavik.util.WSHelper;
import com.velvavik.workers.DownloadApkWorker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class TvOldVersionsFragment extends VerticalGridSupportFragment {

    /**
     * Installed copy of the app, taken from the intent or reloaded from the device; it is volatile
     * because the background task rewrites it. It stays null when only appInfo was passed and the
     * package is not installed.
     */
    private volatile App app;
    /**
     * Store data for the app, either from the intent or built by the task from the web service;
     * its old versions list is what the grid shows.
     */
    private volatile AppInfo appInfo;
    private VersionsAdapter adapter;
    private AlertDialog dialog;

    /**
     * True from onCreate until the first load task reaches onPostExecute, and it is passed as
     * includeOldVersions, so only loads started while it is still true fetch a page of old
     * versions.
     */
    private boolean loading;

    /**
     * File name of the clicked version's existing download; after an uninstall, onActivityResult
     * installs this file, falling back to a saved preference when it is null.
     */
    private String pendingApkName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loading = true;

        // Both extras are optional, so either field may remain null after this block.
        Activity activity = getActivity();
        if (activity != null) {
            Intent i = activity.getIntent();
            Bundle extras = i.getExtras();
            if (extras != null) {
                if (extras.containsKey("app")) {
                    app = extras.getParcelable("app");
                }
                if (extras.containsKey("appInfo")) {
                    appInfo = extras.getParcelable("appInfo");
                }
            }
        }

        // The installed app's package name wins; with neither extra present this stays null.
        String packagename = null;
        if (app != null) {
            packagename = app.getPackagename();
        } else if (appInfo != null) {
            packagename = appInfo.getPackagename();
        }

        // The presenter gets the installed App when there is one, otherwise only the package name.
        if (app != null) {
            adapter = new VersionsAdapter(new TvOldVersionsPresenter(app));
        } else {
            adapter = new VersionsAdapter(new TvOldVersionsPresenter(packagename));
        }
        setAdapter(adapter);

        setTitle(getString(R.string.rollback_title));

        if (savedInstanceState == null) {
            prepareEntranceTransition();
        }

        setupGrid();
    }

    private void setupGrid() {
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(2);
        setGridPresenter(gridPresenter);

        // Posted to a Handler on the current thread's looper, so the transition starts 500 ms
        // after creation whether or not the list has loaded yet.
        new Handler().postDelayed(this::startEntranceTransition, 500);
        setOnItemViewClickedListener(new ItemClickListener());
    }

    /**
     * Decides per click whether to install, resume or start a download, based on the download row
     * stored for the version's file id.
     */
    private final class ItemClickListener implements OnItemViewClickedListener {

        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {

            // Clicks on anything other than an OldVersion are ignored.
            if (item instanceof OldVersion) {
                OldVersion oldVersion = (OldVersion) item;

                // Skip the version that is already installed (or one without a version code)
                if (app != null && (oldVersion.getVersionCode() == null || oldVersion.getVersionCode().equalsIgnoreCase(app.getVersionCode()))) {
                    return;
                }

                // Cleared first so a name from an earlier click cannot be installed after a later
                // uninstall.
                pendingApkName = null;

                DBManager controlador = DBManager.getInstance(getContext());
                controlador.abrir();

                // The database is opened only around this single lookup and closed right after.
                Download download = controlador.getDownloadByFileId(oldVersion.getFileId());

                controlador.cerrar();

                // Progress 100 installs the file. Progress from 1 to 99 counts as still running,
                // so the partial APK is deleted and nothing is enqueued. Any other value, such as
                // 0, re-enqueues the existing row.
                if (download != null) {
                    boolean downloading = download.getProgress() > 0 && download.getProgress() < 100;
                    if (!downloading) {
                        pendingApkName = download.getName();
                        if (download.getProgress() == 100) {
                            // The stored version code of the download, not the clicked item, is
                            // what the downgrade check compares.
                            installApk(appInfo.getPackagename(), download.getVersioncode(), download.getName());
                        } else {
                            enqueueDownload(download);
                        }
                    } else if (download.getName() != null) {
                        StaticResources.deleteApk(getContext(), download.getName());
                    }
                } else {
                    // With no stored row, only the file id and version code are set here; the rest
                    // is filled from appInfo in enqueueDownload.
                    download = new Download();
                    download.setFileId(oldVersion.getFileId());
                    download.setVersioncode(oldVersion.getVersionCode());

                    enqueueDownload(download);
                }
            }
        }
    }

    /**
     * A downgrade only opens the warning dialog and installs nothing. Otherwise the path is the
     * downloads directory concatenated with the file name, and the activity is told which package
     * to remove from its database before installation starts.
     */
    private void installApk(String packagename, String versionCode, String name) {
        boolean downgrade = isOlderThanInstalled(packagename, versionCode);
        if (downgrade) {
            showWarningDialog(packagename);
        } else {
            String savedPath = StaticResources.getPathDownloads(getContext()) + name;
            File apkFile = new File(savedPath);
            if (getActivity() != null) {
                ((TvOldVersionsActivity) getActivity()).setPackageNameToDeleteFromDataBase(packagename);
            }
            UptodownCore uptodownCore = new UptodownCore(getContext());
            uptodownCore.launchInstallation(apkFile);
        }
    }

    /**
     * Compares the numeric version code with the installed versionCode. For example, "105" against
     * an installed 110 returns true. It returns false when there is no activity, the code is null
     * or the package is not installed.
     */
    private boolean isOlderThanInstalled(String packagename, String versionCode) {
        if (getActivity() != null) {
            PackageManager packageManager = getActivity().getPackageManager();
            try {
                PackageInfo foundedPackage = packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
                if (versionCode != null && Integer.parseInt(versionCode) < foundedPackage.versionCode) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void showWarningDialog(final String packagename) {

        // Any earlier dialog is dismissed so that only one warning is ever shown.
        if (dialog != null) {
            dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(getString(R.string.warning_title));
        builder.setMessage(R.string.msg_warning_old_versions);
        // The dialog is not cancelable, so it closes only through OK or Cancel.
        builder.setCancelable(false);

        // The lambda's dialog parameter is the clicked DialogInterface, not the field of the same
        // name.
        builder.setPositiveButton(android.R.string.ok, (dialog, id) -> confirmUninstall(packagename, dialog, id));

        builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> dismissDialog(dialog, id));

        dialog = builder.create();
        dialog.show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void confirmUninstall(String packagename, DialogInterface dialog, int which) {
        dialog.dismiss();
        uninstallPackage(packagename);
    }

    /**
     * Starts uninstalling the installed package. The REQUEST_CODE_DELETE_APP branch of
     * onActivityResult then installs the pending older APK.
     */
    private void uninstallPackage(String packagename) {
        if (getActivity() != null) {
            UptodownCore uptodownCore = new UptodownCore(getActivity());
            uptodownCore.launchUninstall(packagename);
            ((TvOldVersionsActivity) getActivity()).setPackageNameToDeleteFromDataBase(packagename);
        }
    }

    /**
     * Fills the row from appInfo and registers it. A negative id means registration failed.
     */
    private void enqueueDownload(Download download) {
        download.completeFromAppInfo(appInfo, getContext());

        long idInserted = download.registerDownload(getContext());
        if (idInserted >= 0) {
            // Only one download worker exists at a time, identified by its tag. If one is already
            // running or queued, only the registered row is added and a toast reports the
            // queueing.
            if (!UptodownApp.isWorkRunningOrEnqueued("downloadApkWorker")) {
                Data.Builder data = new Data.Builder();
                // The worker receives the id the Download reports after registration.
                data.putInt("downloadId", download.getId());

                OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(DownloadApkWorker.class);
                requestBuilder.addTag("downloadApkWorker")
                        .setInputData(data.build());

                WorkManager.getInstance(getContext()).enqueue(requestBuilder.build());

            } else {
                Toast.makeText(getContext(), String.format(getString(R.string.msg_added_to_downlads_queue), appInfo.getNombre()), Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(getContext(), getString(R.string.error_cant_enqueue_download) + " (41)", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // After a confirmed removal, installs the pending download from the downloads directory.
        // Otherwise it uses the rollback APK name stored in preferences exactly as stored.
        if (requestCode == Const.REQUEST_CODE_DELETE_APP) {
            if (resultCode == Activity.RESULT_OK) {
                String fileName = null;
                if (pendingApkName != null) {
                    fileName = StaticResources.getPathDownloads(getContext()) + pendingApkName;
                } else if (getContext() != null) {
                    fileName = SettingsPreferences.Companion.getApkNameToRollback(getContext());
                }
                if (fileName != null && getActivity() != null) {
                    File apkFile = new File(fileName);
                    UptodownCore uptodownCore = new UptodownCore(getActivity());
                    uptodownCore.launchInstallation(apkFile);
                }
            }
        } else if (requestCode == Const.REQUEST_CODE_INSTALL_APK && resultCode == Activity.RESULT_OK) {
            app = StaticResources.loadAppInstalled(getContext(), appInfo.getPackagename());
            new LoadOldVersionsTask(this, false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The serial executor runs these loads one after another, in the order they are started.
        new LoadOldVersionsTask(this, loading).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Holds the fragment weakly so a finished or destroyed fragment is not kept alive; when the
     * reference is cleared, both phases do nothing.
     */
    private static class LoadOldVersionsTask extends AsyncTask<Void, Void, Void> {

        private final boolean includeOldVersions;
        /**
         * Holds the last "success" value read from a response; only the program fetch checks it,
         * for the value 1.
         */
        private int resultCode;
        private final WeakReference<TvOldVersionsFragment> fragmentRef;

        private LoadOldVersionsTask(TvOldVersionsFragment tvOldVersionsFragment, boolean oldVersions) {
            resultCode = 0;
            includeOldVersions = oldVersions;
            fragmentRef = new WeakReference<>(tvOldVersionsFragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                TvOldVersionsFragment tvOldVersionsFragment = fragmentRef.get();
                if (tvOldVersionsFragment != null) {
                    // Number of versions already held, used as the paging offset for the next
                    // request.
                    int prevSize = 0;

                    // The installed app is reloaded on every load whenever the package name is
                    // known.
                    if (tvOldVersionsFragment.appInfo != null) {
                        tvOldVersionsFragment.app = StaticResources.loadAppInstalled(tvOldVersionsFragment.getContext(), tvOldVersionsFragment.appInfo.getPackagename());
                    }

                    WSHelper wsHelper = new WSHelper(tvOldVersionsFragment.getContext());

                    int idPrograma = 0;
                    // Without AppInfo, the program id is looked up from the package name and
                    // signature, and AppInfo is built only when the full fetch reports success 1
                    // and returns data.
                    if (tvOldVersionsFragment.appInfo == null) {
                        //Coger el id del programa desde el webservice
                        RespuestaJson respuestaJson = wsHelper.getIdProgram(tvOldVersionsFragment.app.getPackagename(), tvOldVersionsFragment.app.getMd5signature());
                        if (!respuestaJson.getError()) {
                            if (respuestaJson.getJson() != null) {
                                JSONObject json = new JSONObject(respuestaJson.getJson());

                                if (json.has("success")) {
                                    resultCode = json.getInt("success");
                                }

                                if (json.has("data")) {
                                    JSONObject data = json.getJSONObject("data");
                                    // A null id leaves idPrograma at 0, which skips the second
                                    // request.
                                    if (!data.isNull("id")) {
                                        idPrograma = data.getInt("id");
                                    }
                                }
                            }
                        }
                        if (idPrograma > 0) {
                            //Enviar la request al WS para coger el resto de datos
                            respuestaJson = wsHelper.getProgram(idPrograma);
                            if (!respuestaJson.getError()) {
                                if (respuestaJson.getJson() != null) {

                                    JSONObject json = new JSONObject(respuestaJson.getJson());

                                    if (json.has("success")) {
                                        resultCode = json.getInt("success");
                                    }

                                    JSONObject data = null;
                                    if (json.has("data")) {
                                        data = json.getJSONObject("data");
                                    }

                                    if (resultCode == 1) {
                                        if (data != null) {
                                            tvOldVersionsFragment.appInfo = AppInfo.Companion.fromJSONObject(data);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // For example, if appInfo already holds 12 versions, up to 20 more are
                    // requested from offset 12 and appended after them. If it holds none, the
                    // fetched page replaces the list.
                    if (tvOldVersionsFragment.appInfo != null && includeOldVersions) {
                        //Cargar más versiones
                        if (tvOldVersionsFragment.appInfo.getOldVersions() != null && tvOldVersionsFragment.appInfo.getOldVersions().size() != 0) {
                            prevSize = tvOldVersionsFragment.appInfo.getOldVersions().size();
                        }

                        RespuestaJson respuestaJson = wsHelper.oldVersions(tvOldVersionsFragment.appInfo.getIdPrograma(), 20, prevSize);
                        if (!respuestaJson.getError() && respuestaJson.getJson() != null && respuestaJson.getJson().length() > 0) {
                            JSONObject jsonResponse = new JSONObject(respuestaJson.getJson());
                            if (jsonResponse.has("success")) {
                                resultCode = jsonResponse.getInt("success");
                            }

                            ArrayList<OldVersion> oldVersions = OldVersion.Companion.oldVersionsFromJson(respuestaJson.getJson());
                            if (oldVersions != null && oldVersions.size() > 0) {
                                // Only the new page is sorted; a merged list keeps the earlier
                                // entries first and is not re-sorted as a whole.
                                Collections.sort(oldVersions, TvOldVersionsFragment.LoadOldVersionsTask::compareVersionCodes);
                                if (prevSize == 0) {
                                    tvOldVersionsFragment.appInfo.setOldVersions(oldVersions);
                                } else {
                                    ArrayList<OldVersion> merged = new ArrayList<>(tvOldVersionsFragment.appInfo.getOldVersions());
                                    merged.addAll(oldVersions);
                                    tvOldVersionsFragment.appInfo.setOldVersions(merged);
                                }
                            }
                        }
                    }

                    // Deletes each download row whose name matches no file in the downloads
                    // folder, comparing names case-insensitively.
                    DBManager controlador = DBManager.getInstance(tvOldVersionsFragment.getContext());
                    controlador.abrir();

                    ArrayList<Download> arrayDownloads = controlador.getDownloads();
                    if (arrayDownloads != null && arrayDownloads.size() > 0) {
                        ArrayList<File> arrayFiles = StaticResources.getArrayAppFilesFromDownloads(tvOldVersionsFragment.getContext());
                        for (Download download : arrayDownloads) {
                            boolean found = false;
                            for (File file : arrayFiles) {
                                if (file.getName().equalsIgnoreCase(download.getName())) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                controlador.deleteDownload(download);
                            }
                        }
                    }

                    controlador.cerrar();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Orders versions newest first by subtracting the first code from the second. For "120"
         * against "98" it gives 98 - 120 = -22, so "120" sorts ahead. Nulls compare as equal.
         */
        private static int compareVersionCodes(OldVersion version, OldVersion version2) {
            if (version != null && version.getVersionCode() != null && version2 != null && version2.getVersionCode() != null) {
                int versionCodeNumber = Integer.parseInt(version.getVersionCode());
                int versionCode2Number = Integer.parseInt(version2.getVersionCode());

                return versionCode2Number - versionCodeNumber;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            TvOldVersionsFragment tvOldVersionsFragment = fragmentRef.get();
            if (tvOldVersionsFragment != null) {
                try {
                    if (tvOldVersionsFragment.appInfo != null) {
                        if (tvOldVersionsFragment.appInfo.getOldVersions() != null) {
                            tvOldVersionsFragment.updateVersionList(tvOldVersionsFragment.appInfo.getOldVersions());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    tvOldVersionsFragment.loading = false;
                }
            }
        }
    }

    /**
     * Rebuilds the adapter contents, so the grid keeps the list's order.
     */
    private void updateVersionList(ArrayList<OldVersion> versions) {
        adapter.clear();
        for (int i = 0; i < versions.size(); i++) {
            adapter.add(versions.get(i));
        }
    }

    /**
     * Codes 201, 202 and 203 each mark every item as changed so the presenter rebinds them; other
     * codes and the download argument have no effect.
     */
    public void updateUI(int active, Download download) {
        if (active == 201) {
            adapter.notifyArrayItemRangeChanged(0, adapter.size());
        } else if (active == 202 || active == 203) {
            adapter.notifyArrayItemRangeChanged(0, adapter.size());
        }
    }

    /**
     * Plain ArrayObjectAdapter bound to the old-versions presenter passed in from onCreate.
     */
    private static class VersionsAdapter extends ArrayObjectAdapter {

        private VersionsAdapter(TvOldVersionsPresenter presenter) {
            super(presenter);
        }
    }
}
