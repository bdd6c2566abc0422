/*
 * Shows the device's installed apps in a five-column TV grid and offers per-app actions from a
 * popup dialog. Each resume, and each call to fin, starts LoadAppsTask. It reads the installed
 * apps on a background thread, filters and orders them, and hands the list to showApps, which
 * refills gridAdapter. Clicking a tile either opens the old-versions screen (rollback mode) or
 * builds the options dialog, whose rows call the private action methods. Those methods read and
 * write update and exclusion records through DBManager, always opening with abrir and closing with
 * cerrar. Most of them dismiss the shared dialog field, which holds the most recently created
 * dialog.
 */
package com.velvavik.tv.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.velvavik.R;
import com.velvavik.UptodownApp;
import com.velvavik.activities.debug.InfoApp;
import com.velvavik.activities.preferences.SettingsPreferences;
import com.velvavik.asyncTasks.AsyncTaskShareApp;
import com.velvavik.core.UptodownCore;
import com.velvavik.listener.BackupListener;
import com.velvavik.models.App;
import com.velvavik.models.AppInfo;
import com.velvavik.models.RespuestaJson;
import com.velvavik.models.Update;
import com.velvavik.tv.presenter.TvMyAppsPresenter;
import com.velvavik.tv.ui.activity.TvBaseActivity;
import com.velvavik.tv.ui.activity.TvOldVersionsActivity;
import com.velvavik.util.BackupAppUtil;
import com.velvavik.util.DBManager;
import com.velvavik.util.StaticResources;
import com.velvavik.util.WSHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class TvMyAppsFragment extends VerticalGridSupportFragment {

    /**
     * Backs the grid; showApps clears and refills it on the main thread after every load.
     */
    private ArrayObjectAdapter gridAdapter;
    /**
     * Set from the "updates" intent extra in onCreate; when true, the load keeps only apps whose
     * status is OUTDATED and the title becomes the updates string.
     */
    private boolean showUpdatesOnly = false;
    /**
     * Set from the "rollback" intent extra; when true, a tile click goes straight to the
     * old-versions screen instead of the options dialog.
     */
    private boolean showRollback = false;
    /**
     * Last dialog created by showAppOptionsDialog or showVersionDetailsDialog; the action handlers
     * dismiss whatever this points to at the time of the click.
     */
    private AlertDialog dialog;

    /**
     * Loads, filters and orders installed apps off the main thread, then pushes the result into
     * the grid; holding the fragment weakly lets it be collected while the task is still running.
     */
    private static class LoadAppsTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<TvMyAppsFragment> fragmentRef;
        /**
         * Written only in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background work has finished.
         */
        private ArrayList<App> apps;

        private LoadAppsTask(final TvMyAppsFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                TvMyAppsFragment fragment = fragmentRef.get();
                // A fragment that was collected or detached yields no context, so the load is
                // skipped and apps stays unassigned.
                if (fragment != null && fragment.getContext() != null) {
                    Context context = fragment.getContext();
                    ArrayList<App> installedApps = StaticResources.loadAppsInstalled(context);
                    // First ordering by name, with names compared ignoring case and null names
                    // last; the fallback branch below keeps this order as its final order.
                    Collections.sort(installedApps, (p1, p2) -> compareAppsByName(p1, p2));

                    DBManager dbManager = DBManager.getInstance(context);
                    dbManager.abrir();
                    // The stored record for package "android" supplies the signature used below to
                    // drop every app signed with that same signature.
                    App velvavikApp = dbManager.getApp("android");
                    dbManager.cerrar();

                    if (velvavikApp != null && velvavikApp.getMd5signature() != null) {

                        ArrayList<App> mApps = new ArrayList<>();
                        ArrayList<App> systemApps = new ArrayList<>();
                        // User preference that decides whether system apps may appear at all.
                        boolean showSystemApps = SettingsPreferences.Companion.isShowSystemAppsChecked(context);

                        for (App app : installedApps) {
                            // The running app's own package is always kept, before any system,
                            // disabled or signature check can drop it.
                            if (context.getPackageName().equalsIgnoreCase(app.getPackagename())) {
                                mApps.add(app);
                            } else if (showSystemApps || !app.isSystemApp()) {
                                // Disabled apps and apps sharing the signature of the "android"
                                // record are skipped; the others are split so user apps come first
                                // and system apps are appended after them.
                                if (!StaticResources.isAppDisabled(context, app.getPackagename()) && !velvavikApp.getMd5signature().equalsIgnoreCase(app.getMd5signature())) {
                                    if (app.isSystemApp()) {
                                        systemApps.add(app);
                                    } else {
                                        mApps.add(app);
                                    }
                                }
                            }
                        }

                        apps = mApps;
                        apps.addAll(systemApps);
                        // sortApps re-sorts the combined list by name, marks apps with a newer
                        // stored update as OUTDATED, groups them by status and may move the own
                        // package to the front.
                        apps = fragment.sortApps(apps);

                    } else {
                        // Fallback when there is no "android" record or it has no signature: only
                        // non-system, enabled apps plus the own package, with no signature filter
                        // and no call to sortApps.
                        ArrayList<App> mApps = new ArrayList<>();
                        for (App app : installedApps) {
                            if (context.getPackageName().equalsIgnoreCase(app.getPackagename())) {
                                mApps.add(app);
                            } else if (!app.isSystemApp() && !StaticResources.isAppDisabled(context, app.getPackagename())) {
                                mApps.add(app);
                            }
                        }
                        apps = mApps;
                    }

                    // Updates-only mode filters after ordering, so the order chosen above is
                    // preserved among the apps that remain.
                    if (fragment.showUpdatesOnly) {
                        ArrayList<App> mApps = new ArrayList<>();
                        for (App app : apps) {
                            if (app.getStatus().equals(App.Status.OUTDATED)) {
                                mApps.add(app);
                            }
                        }
                        apps = mApps;
                    }
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            TvMyAppsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                try {
                    // Runs on the main thread, as the grid adapter must be changed there.
                    fragment.showApps(apps);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Orders by name ignoring case, putting null names after all named apps. For example, "b",
         * null and "A" come out as "A", "b", null.
         */
        private static int compareAppsByName(App lhs, App rhs) {
            if (lhs.getName() == null) {
                return rhs.getName() == null ? 0 : 1;
            } else if (rhs.getName() == null) {
                return -1;
            }
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }

    /**
     * Runs backupApp on a pool thread so the copy of the package files does not block the UI;
     * nothing is reported back when it ends.
     */
    private static class BackupAppTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<TvMyAppsFragment> fragmentRef;
        private final App app;

        private BackupAppTask(final TvMyAppsFragment fragment, final App app) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.app = app;
        }

        @Override
        protected Void doInBackground(Void... params) {

            TvMyAppsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.backupApp(app);
            }

            return null;
        }
    }

    /**
     * Turns an installed app into catalogue details with two requests: one resolves a program id
     * from the package name and signature, the second fetches that program, and a success opens
     * the detail screen.
     */
    private static class FetchAppInfoTask extends AsyncTask<Void, Void, Void>{

        private final App app;
        private final WeakReference<TvMyAppsFragment> fragmentRef;
        private final Presenter.ViewHolder holder;

        /**
         * Taken from the most recent response that carried a "success" key, so the second
         * request's value replaces the first.
         */
        private int successCode;
        /**
         * Stays 0 unless the first response holds a non-null data.id; 0 or below skips the second
         * request and leaves appInfo null.
         */
        private int programId;
        private AppInfo appInfo;

        private FetchAppInfoTask(final App app, final TvMyAppsFragment fragment, final Presenter.ViewHolder holder) {
            super();
            this.app = app;
            this.fragmentRef = new WeakReference<>(fragment);
            this.holder = holder;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                TvMyAppsFragment fragment = fragmentRef.get();
                if (fragment != null) {

                    WSHelper client = new WSHelper(fragment.getContext());
                    RespuestaJson respuestaJson = client.getIdProgram(app.getPackagename(), app.getMd5signature());
                    JSONObject jsonObject;
                    JSONObject jData;

                    // Any response that is null, flagged as an error or without a JSON body leaves
                    // successCode and programId untouched.
                    if (respuestaJson != null && !respuestaJson.getError() && respuestaJson.getJson() != null) {
                        jsonObject = new JSONObject(respuestaJson.getJson());

                        if (jsonObject.has("success")) {
                            successCode = jsonObject.getInt("success");
                        }

                        if (jsonObject.has("data")) {
                            jData = jsonObject.getJSONObject("data");
                            if (jData != null && !jData.isNull("id")) {
                                programId = jData.getInt("id");
                            }
                        }
                    }

                    if (programId > 0) {
                        respuestaJson = client.getProgram(programId);
                        if (respuestaJson != null && !respuestaJson.getError() && respuestaJson.getJson() != null) {
                            jsonObject = new JSONObject(respuestaJson.getJson());

                            if (jsonObject.has("success")) {
                                successCode = jsonObject.getInt("success");
                            }

                            if (jsonObject.has("data")) {
                                jData = jsonObject.getJSONObject("data");
                            } else {
                                jData = null;
                            }

                            // Details are built only when the second response reports success 1
                            // and carries a data object; any other outcome leaves appInfo null, so
                            // onPostExecute opens nothing.
                            if (successCode == 1 && jData != null) {
                                appInfo = AppInfo.Companion.fromJSONObject(jData);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            TvMyAppsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                try {
                    // The cast needs the hosting activity to be a TvBaseActivity; a
                    // ClassCastException here is caught and printed like any other failure.
                    if (appInfo != null && fragment.getActivity() != null) {
                        ((TvBaseActivity) fragment.getActivity()).startTvAppDetail(appInfo, holder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static class AppsAdapter extends ArrayObjectAdapter {

        public AppsAdapter(TvMyAppsPresenter presenter) {
            super(presenter);
        }
    }

    /**
     * Inner, non-static class so it can read showRollback and call the fragment's navigation and
     * dialog methods; clicks on anything other than an App are ignored.
     */
    private final class ItemClickListener implements OnItemViewClickedListener {

        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof App) {

                if (showRollback) {
                    Intent intent = new Intent(getContext(), TvOldVersionsActivity.class);
                    intent.putExtra("app", (App) item);
                    startActivity(intent);
                    if (getActivity() != null) {
                        // Starts the enter and exit animations for the activity just launched;
                        // skipped when the fragment is no longer attached.
                        getActivity().overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out);
                    }
                } else {
                    showAppOptionsDialog((App) item, itemViewHolder);
                }

            }
        }
    }

    // region Methods

    private void backupApp(App app) {

        // Called from BackupAppTask on a background thread; every listener callback is empty, so
        // progress, success, failure and low space are all silently ignored.
        try {

            Context context = getContext();

            // Without a context, such as after detaching, no backup is attempted.
            if (context != null) {
                BackupAppUtil backupAppUtil = new BackupAppUtil(new BackupListener() {
                    @Override
                    public void backupStarted() {

                    }

                    @Override
                    public void zipping() {

                    }

                    @Override
                    public void updateProgress(int progress) {

                    }

                    @Override
                    public void backupFinished(@NonNull String zipPath) {

                    }

                    @Override
                    public void backupFailed(@Nullable String appName) {

                    }

                    @Override
                    public void notEnoughSpace() {

                    }
                });

                // From Lollipop on, the utility's backupApp path is used; older versions copy only
                // the APK.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    backupAppUtil.backupApp(context, app);
                } else {
                    // The target file is the backup directory plus package name, an underscore,
                    // the version code and ".apk", for example com.example.app_42.apk for version
                    // code 42.
                    String s_origen = StaticResources.getPathBackup(context) + app.getPackagename() + "_" + app.getVersionCode() + ".apk";
                    backupAppUtil.backupApk(context, app, s_origen);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the per-app options dialog by showing or hiding rows and their separators according
     * to what the app supports, and shows it only when hasOptions was set by at least one row.
     */
    private void showAppOptionsDialog(final App app, Presenter.ViewHolder holder) {
        // Skipped when the fragment manager is gone or destroyed, as happens while the screen is
        // being torn down, or when no app was given.
        if (getFragmentManager() != null && !getFragmentManager().isDestroyed() && app != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            View dialoglayout = getLayoutInflater().inflate(R.layout.dialogo_app_selected, null, false);

            TextView tv_title_das = dialoglayout.findViewById(R.id.tv_title_das);
            tv_title_das.setTypeface(UptodownApp.tfRobotoBold);
            tv_title_das.setText(app.getName());

            // Only the detail, launch, debug info, share, update and backup rows set this; the
            // exclude and old-versions rows do not count toward showing the dialog.
            boolean hasOptions = false;

            // Ver app
            TextView tv_ver_ficha = dialoglayout.findViewById(R.id.tv_ver_ficha);
            // The detail lookup needs both package name and signature, since FetchAppInfoTask
            // sends both.
            if (app.getPackagename() != null && app.getMd5signature() != null) {
                hasOptions = true;
                tv_ver_ficha.setTypeface(UptodownApp.tfRobotoLight);
                tv_ver_ficha.setOnClickListener(v -> openAppDetail(app, holder, v));
            } else {
                tv_ver_ficha.setVisibility(View.GONE);
                dialoglayout.findViewById(R.id.separador2).setVisibility(View.GONE);
            }

            // Ejecutar - Desinstalar
            TextView tv_ejecutar = dialoglayout.findViewById(R.id.tv_ejecutar);
            TextView tv_desinstalar = dialoglayout.findViewById(R.id.tv_desinstalar);
            // Launch and uninstall are hidden for the running app itself, and also when no context
            // is available to compare package names.
            if (getContext() == null || getContext().getPackageName().equalsIgnoreCase(app.getPackagename())) {
                tv_ejecutar.setVisibility(View.GONE);
                dialoglayout.findViewById(R.id.separador1).setVisibility(View.GONE);
                tv_desinstalar.setVisibility(View.GONE);
                dialoglayout.findViewById(R.id.separador3).setVisibility(View.GONE);
            } else {
                hasOptions = true;
                tv_ejecutar.setTypeface(UptodownApp.tfRobotoLight);
                tv_ejecutar.setOnClickListener(v -> launchApp(app, v));

                // System apps are offered launch but never uninstall.
                if (!app.isSystemApp()) {
                    tv_desinstalar.setTypeface(UptodownApp.tfRobotoLight);
                    tv_desinstalar.setOnClickListener(v -> uninstallApp(app, v));
                } else {
                    tv_desinstalar.setVisibility(View.GONE);
                }
            }

            // Info activity
            if (StaticResources.isDebugMode()) {
                hasOptions = true;
                tv_ejecutar.setText("--Info App--");
                tv_ejecutar.setOnClickListener(v -> openAppInfo(app, v));
                tv_ejecutar.setVisibility(View.VISIBLE);
                dialoglayout.findViewById(R.id.separador1).setVisibility(View.VISIBLE);
            }

            // Compartir
            TextView tv_share = dialoglayout.findViewById(R.id.tv_share);
            // Sharing is offered only when the app has a catalogue page URL.
            if (app.getUrlFicha() != null) {
                hasOptions = true;
                tv_share.setTypeface(UptodownApp.tfRobotoLight);
                tv_share.setOnClickListener(v -> shareApp(app, v));
            } else {
                tv_share.setVisibility(View.GONE);
                dialoglayout.findViewById(R.id.separador4).setVisibility(View.GONE);
            }

            // Versiones anteriores
            TextView tv_old_versions = dialoglayout.findViewById(R.id.tv_old_versions);
            if (getContext() == null || getContext().getPackageName().equalsIgnoreCase(app.getPackagename())) {
                tv_old_versions.setVisibility(View.GONE);
                dialoglayout.findViewById(R.id.separador5).setVisibility(View.GONE);
            } else {
                tv_old_versions.setTypeface(UptodownApp.tfRobotoLight);
                tv_old_versions.setOnClickListener(v -> openOldVersions(app, v));
            }

            // Excluir actualizaciones
            TextView tv_excluir = dialoglayout.findViewById(R.id.tv_excluir);
            // Label tracks the current flag: 0 offers to exclude the app from updates, any other
            // value offers to include it again.
            if (app.getExclude() == 0) {
                tv_excluir.setText(getString(R.string.exclude));
            } else {
                tv_excluir.setText(getString(R.string.include));
            }
            tv_excluir.setTypeface(UptodownApp.tfRobotoLight);
            tv_excluir.setOnClickListener(v -> toggleExclude(app, v));

            // Actualizar
            TextView tv_comprobar = dialoglayout.findViewById(R.id.tv_comprobar);
            TextView tv_version_details = dialoglayout.findViewById(R.id.tv_version_details);
            // The update-related rows appear only for OUTDATED apps; for other apps they and their
            // separators are hidden.
            if (app.getStatus().equals(App.Status.OUTDATED)) {

                hasOptions = true;

                DBManager dbManager;
                Update update;
                tv_comprobar.setTypeface(UptodownApp.tfRobotoLight);
                // Despite its label id, this row runs cancelDownload, which clears the stored
                // download state and deletes the downloaded update file.
                tv_comprobar.setOnClickListener(v -> cancelDownload(app, v));

                tv_version_details.setTypeface(UptodownApp.tfRobotoLight);
                tv_version_details.setOnClickListener(v -> showUpdateDetails(app, v));
                dialoglayout.findViewById(R.id.separador8).setVisibility(View.VISIBLE);
                TextView tv_ignorar_version = dialoglayout.findViewById(R.id.tv_ignore_version);
                tv_ignorar_version.setVisibility(View.VISIBLE);
                tv_ignorar_version.setTypeface(UptodownApp.tfRobotoLight);
                dbManager = DBManager.getInstance(getContext());
                dbManager.abrir();
                // Reads the stored update record only to choose the ignore-row label;
                // getIgnoreVersion 1 means this version is currently ignored.
                update = dbManager.getUpdate(app.getPackagename());
                dbManager.cerrar();
                if (update.getIgnoreVersion() == 1) {
                    tv_ignorar_version.setText(R.string.update_ignored);
                } else {
                    tv_ignorar_version.setText(R.string.ignore_this_update);
                }
                tv_ignorar_version.setOnClickListener(v -> toggleIgnoreVersion(app, v));

            } else {
                tv_comprobar.setVisibility(View.GONE);
                dialoglayout.findViewById(R.id.separador6).setVisibility(View.GONE);
                tv_version_details.setVisibility(View.GONE);
                dialoglayout.findViewById(R.id.separador7).setVisibility(View.GONE);
            }

            // Backup
            if (app.getPackagename() != null) {
                hasOptions = true;
                TextView tv_backup = dialoglayout.findViewById(R.id.tv_backup);
                tv_backup.setVisibility(View.VISIBLE);
                tv_backup.setTypeface(UptodownApp.tfRobotoLight);
                tv_backup.setOnClickListener(v -> startBackup(app, v));
            }

            //Show dialog
            if (hasOptions) {
                alertDialogBuilder.setView(dialoglayout);
                // Stored in the field so that the row click handlers can dismiss it.
                dialog = alertDialogBuilder.create();
                dialog.show();
            }
        }
    }

    /**
     * Shows installed and available versions side by side, plus package name, download size and
     * APK file name; it replaces the dialog field, so later dismiss calls close this dialog.
     */
    private void showVersionDetailsDialog(App app, Update update) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        View dialogLayout = getLayoutInflater().inflate(R.layout.version_details_v2, null, false);

        TextView tv_title = dialogLayout.findViewById(R.id.tv_title_vd);
        tv_title.setTypeface(UptodownApp.tfRobotoLight);

        TextView tv_label_app_name = dialogLayout.findViewById(R.id.tv_label_app_name_vd);
        tv_label_app_name.setTypeface(UptodownApp.tfRobotoLight);
        TextView tv_value_app_name = dialogLayout.findViewById(R.id.tv_app_name_vd);
        tv_value_app_name.setTypeface(UptodownApp.tfRobotoLight);
        tv_value_app_name.setText(app.getName());

        TextView tv_label_installed_version = dialogLayout.findViewById(R.id.tv_label_installed_version_vd);
        tv_label_installed_version.setTypeface(UptodownApp.tfRobotoLight);
        TextView tv_version_name = dialogLayout.findViewById(R.id.tv_installed_version_vd);
        tv_version_name.setTypeface(UptodownApp.tfRobotoLight);
        // Version shown as name followed by code in parentheses, for example 1.2.0(120).
        tv_version_name.setText(String.format("%s(%s)", app.getVersionName(), app.getVersionCode()));

        TextView tv_label_update_version = dialogLayout.findViewById(R.id.tv_label_update_version_vd);
        tv_label_update_version.setTypeface(UptodownApp.tfRobotoLight);
        TextView tv_version_name_update = dialogLayout.findViewById(R.id.tv_update_version_vd);
        tv_version_name_update.setTypeface(UptodownApp.tfRobotoLight);
        tv_version_name_update.setText(String.format("%s(%s)", update.getVersionName(),update.getVersionCode()));

        TextView tv_label_packagename = dialogLayout.findViewById(R.id.tv_label_packagename_vd);
        tv_label_packagename.setTypeface(UptodownApp.tfRobotoLight);
        TextView tv_packagename = dialogLayout.findViewById(R.id.tv_packagename_vd);
        tv_packagename.setTypeface(UptodownApp.tfRobotoLight);
        tv_packagename.setText(app.getPackagename());

        TextView tv_label_size = dialogLayout.findViewById(R.id.tv_label_size_vd);
        tv_label_size.setTypeface(UptodownApp.tfRobotoLight);
        TextView tv_size = dialogLayout.findViewById(R.id.tv_size_vd);
        tv_size.setTypeface(UptodownApp.tfRobotoLight);
        // The byte count from the update record is turned into readable text by
        // StaticResources.sizeFormatted.
        tv_size.setText(StaticResources.sizeFormatted(update.getSize()));

        TextView tv_label_filename = dialogLayout.findViewById(R.id.tv_label_filename_vd);
        tv_label_filename.setTypeface(UptodownApp.tfRobotoLight);

        TextView tv_filename = dialogLayout.findViewById(R.id.tv_filename_vd);
        tv_filename.setTypeface(UptodownApp.tfRobotoLight);
        tv_filename.setText(update.getNameApkFile());

        alertDialogBuilder.setView(dialogLayout);
        dialog = alertDialogBuilder.create();
        dialog.show();
    }

    private void trackStart() {
        UptodownApp.startTracking();
    }

    /**
     * Used as the OK button handler of createAlertDialogMsg.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Resets the stored update's downloading flag and progress to 0 and deletes its downloaded
     * APK, then calls startTracking before closing the options dialog.
     */
    private void cancelDownload(App app, View view) {
        try {
            DBManager dbManager;
            Update update;
            dbManager = DBManager.getInstance(getContext());
            dbManager.abrir();
            update = dbManager.getUpdate(app.getPackagename());
            update.setDownloading(0);
            update.setProgress(0);
            // The record must be written back before cerrar, because changes on the Update object
            // alone are not stored.
            dbManager.updateAppUpdate(update);
            dbManager.cerrar();
            StaticResources.deleteApkUpdate(getContext(), update.getNameApkFile());
            trackStart();
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the options dialog first, then resets the stored download state the same way
     * cancelDownload does, except that no file is deleted, and opens the version details.
     */
    private void showUpdateDetails(App app, View view) {
        try {
            dialog.dismiss();
            DBManager dbManager;
            Update update;
            dbManager = DBManager.getInstance(getContext());
            dbManager.abrir();
            update = dbManager.getUpdate(app.getPackagename());
            update.setDownloading(0);
            update.setProgress(0);
            dbManager.updateAppUpdate(update);
            dbManager.cerrar();
            showVersionDetailsDialog(app, update);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips the stored ignore flag between 0 and 1, saves it and deletes any downloaded APK for
     * that update, whichever way the flag moved.
     */
    private void toggleIgnoreVersion(App app, View view) {
        try {
            dialog.dismiss();
            DBManager dbManager;
            Update update;
            dbManager = DBManager.getInstance(getContext());
            dbManager.abrir();
            update = dbManager.getUpdate(app.getPackagename());
            if (update.getIgnoreVersion() == 1) {
                update.setIgnoreVersion(0);
            } else {
                update.setIgnoreVersion(1);
            }
            dbManager.updateAppUpdate(update);
            dbManager.cerrar();
            StaticResources.deleteApkUpdate(getContext(), update.getNameApkFile());
            trackStart();
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the backup to BackupAppTask on the thread pool so the dialog can close at once.
     */
    private void startBackup(App app, View view) {
        try {
            dialog.dismiss();
            new BackupAppTask(this, app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the two-step catalogue lookup; the detail screen opens later from
     * FetchAppInfoTask.onPostExecute, and only if the lookup succeeds.
     */
    private void openAppDetail(App app, Presenter.ViewHolder holder, View view) {
        try {
            FetchAppInfoTask fetchAppInfoTask = new FetchAppInfoTask(app, this, holder);
            fetchAppInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void launchApp(final App app, View view) {
        try {
            if (app.getPackagename() != null) {
                Intent intent = null;
                // On Lollipop and later, a TV launcher entry is preferred; when the package has
                // none, the normal launcher intent is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent = getContext().getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackagename());
                }
                if (intent == null) {
                    intent = getContext().getPackageManager().getLaunchIntentForPackage(app.getPackagename());
                }
                startActivity(intent);
            }
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the package name to UptodownCore.launchUninstall and closes the options dialog; apps
     * without a package name only close the dialog.
     */
    private void uninstallApp(final App app, View view) {
        try {
            if (app.getPackagename() != null) {
                UptodownCore uptodownCore = new UptodownCore(getContext());
                uptodownCore.launchUninstall(app.getPackagename());
            }
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the debug info screen with the package name under the "AppIndex" extra; no exception
     * handler wraps this method.
     */
    private void openAppInfo(App app, View view) {
        if (app.getPackagename() != null) {
            Intent intent = new Intent(getContext(), InfoApp.class);
            intent.putExtra("AppIndex", app.getPackagename());
            startActivity(intent);
            Activity activity = getActivity();
            if (activity != null) {
                activity.overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out);
            }
        }
        dialog.dismiss();
    }

    /**
     * Sharing runs as AsyncTaskShareApp on the thread pool with the hosting activity; the dialog
     * closes right away.
     */
    private void shareApp(final App app, View view) {
        try {
            AsyncTaskShareApp asyncTaskShareApp = new AsyncTaskShareApp(getActivity(), app);
            asyncTaskShareApp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same navigation as a tile click in rollback mode, started from the options dialog.
     */
    private void openOldVersions(App app, View view) {
        Intent intent = new Intent(getContext(), TvOldVersionsActivity.class);
        intent.putExtra("app", app);
        startActivity(intent);
        Activity activity = getActivity();
        if (activity != null) {
            activity.overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out);
        }
        dialog.dismiss();
    }

    /**
     * Excluding sets the flag, marks the app UPDATED, deletes its update record and clears the
     * updates directory; including only clears the flag. Either way the flag is saved through
     * setExcludedByUser, and the grid shows the change on the next load.
     */
    private void toggleExclude(App app, View view) {
        DBManager dbManager;
        dialog.dismiss();
        dbManager = DBManager.getInstance(getContext());
        dbManager.abrir();
        if (app.getExclude() == 0) {
            app.setExclude(1);
            app.setStatus(App.Status.UPDATED);
            dbManager.borrarUpdate(app.getPackagename());
            StaticResources.limpiarDirUpdates(getContext());
        } else {
            app.setExclude(0);
        }
        dbManager.setExcludedByUser(app);
        dbManager.cerrar();
    }

    /**
     * Same ordering as LoadAppsTask.compareAppsByName: ignoring case, null names last.
     */
    private static int compareByName(App app1, App app2) {
        if (app1.getName() == null) {
            return app2.getName() == null ? 0 : 1;
        } else if (app2.getName() == null) {
            return -1;
        }
        return app1.getName().compareToIgnoreCase(app2.getName());
    }

    /**
     * Orders by the declaration order of App.Status; because Collections.sort is stable, apps with
     * equal status keep their earlier name order.
     */
    private static int compareByStatus(App app1, App app2) {
        return app1.getStatus().compareTo(app2.getStatus());
    }

    /**
     * Replaces the grid contents with the given list; an empty result shows the no-data message
     * instead of leaving a blank grid.
     */
    private void showApps(ArrayList<App> apps) {
        gridAdapter.clear();
        for (int i = 0; i < apps.size(); i++) {
            gridAdapter.add(apps.get(i));
        }
        if (gridAdapter.size() == 0) {
            createAlertDialogMsg(getString(R.string.no_data_available));
        }
    }

    /**
     * Orders the list in place and returns it. Steps: sort by name, mark apps OUTDATED when a
     * stored update has a higher version code, stable-sort by status, then move the running app to
     * index 0 if it is OUTDATED.
     */
    private ArrayList<App> sortApps(ArrayList<App> apps) {

        try {
            Collections.sort(apps, (app1, app2) -> compareByName(app1, app2));

            DBManager dbManager = DBManager.getInstance(getContext());
            dbManager.abrir();
            ArrayList<Update> updates = dbManager.getUpdates();
            dbManager.cerrar();

            // Package names match ignoring case. For example, an update with code "120" and an
            // installed code "115" gives 120 > 115, so the app becomes OUTDATED; equal or lower
            // codes leave the status as it was.
            if (updates != null) {
                for (Update update : updates) {
                    for (int i = 0; i < apps.size(); i++) {
                        if (update.getPackagename() != null && update.getPackagename().equalsIgnoreCase(apps.get(i).getPackagename())) {
                            if (update.getVersionCode() != null) {
                                // Version codes are parsed as integers; a non-numeric code throws,
                                // the catch below prints it, and the list is returned with the
                                // steps that had finished.
                                if (apps.get(i).getVersionCode() != null && Integer.parseInt(update.getVersionCode()) > Integer.parseInt(apps.get(i).getVersionCode())) {
                                    apps.get(i).setStatus(App.Status.OUTDATED);
                                }
                            }
                        }
                    }
                }
            }

            // Must come after the marking loop so the new OUTDATED statuses decide the grouping;
            // names stay ordered within each group.
            Collections.sort(apps, (app1, app2) -> compareByStatus(app1, app2));

            Context context = getContext();

            if (context != null) {

                String packageName = context.getPackageName();

                int i = 0;

                // Searches for the running app's own package, and only while it is OUTDATED; if it
                // is found, it is removed and put first so it leads the list.
                while (i < apps.size() && !(packageName.equalsIgnoreCase(apps.get(i).getPackagename()) && apps.get(i).getStatus().equals(App.Status.OUTDATED))) {
                    i++;
                }

                if (i < apps.size()) {
                    apps.add(0, apps.remove(i));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return apps;
    }

    // endregion

    // region Overrides

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter must exist before the first load, because showApps writes into it.
        gridAdapter = new AppsAdapter(new TvMyAppsPresenter());
        setAdapter(gridAdapter);

        Activity activity = getActivity();

        if (activity != null) {
            Bundle bundle = activity.getIntent().getExtras();
            if (bundle != null) {
                // Each extra is read only if present, so a missing key keeps the false default.
                if (bundle.containsKey("updates")) {
                    showUpdatesOnly = bundle.getBoolean("updates");
                }
                if (bundle.containsKey("rollback")) {
                    showRollback = bundle.getBoolean("rollback");
                }
            }
        }

        // Updates-only takes priority over rollback when both extras are true.
        if (showUpdatesOnly) {
            setTitle(getString(R.string.updates));
        } else if (showRollback) {
            setTitle(getString(R.string.rollback_title));
        } else {
            setTitle(getString(R.string.mis_apps_title));
        }

        // The entrance animation is prepared only on first creation, not when the fragment is
        // restored from saved state.
        if (savedInstanceState == null) {
            prepareEntranceTransition();
        }

        setupGrid();
    }

    @Override
    public void onResume() {
        // Reloads on every resume so apps installed, removed or updated while the screen was away
        // appear in the grid.
        super.onResume();

        LoadAppsTask loadAppsTask = new LoadAppsTask(this);
        loadAppsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    // endregion

    // region TV

    private void setupGrid() {
        VerticalGridPresenter presenter = new VerticalGridPresenter();
        // Fixed five-column grid on the TV screen.
        presenter.setNumberOfColumns(5);
        setGridPresenter(presenter);

        // Starts the entrance transition prepared in onCreate after 500 ms; the Handler is made on
        // the thread running setupGrid, the main thread during onCreate.
        new Handler().postDelayed(this::startEntranceTransition, 500);
        setOnItemViewClickedListener(new TvMyAppsFragment.ItemClickListener());
    }

    // endregion

    public void createAlertDialogMsg(String msg) {
        Activity activity = getActivity();
        // No message is shown when the fragment is detached or its activity is finishing.
        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(msg);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dismissDialog(dialog, which));
            builder.setCancelable(true);
            AlertDialog mAlertDialog = builder.create();
            mAlertDialog.show();
        }
    }

    /**
     * This method reloads installed Apps
     */

    public void fin() {
        // Starts the same background reload as onResume, so callers elsewhere can refresh the grid
        // on demand.
        LoadAppsTask loadAppsTask = new LoadAppsTask(this);
        loadAppsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
