/*
 * Tests the MyDownloads activity under Robolectric, using files written straight into the app's
 * download folder and Download and Update rows stored through DBManager. Helpers create sized
 * files with fixed modification times and open the activity through a kept ActivityController, so
 * tests can pause, resume or destroy it. Every list read idles the main looper and lays out the
 * RecyclerView at 1080x1920, so row views match the latest posted changes. Tests check row names,
 * sizes, progress and visibility, the installer intent and files on disk. tearDown ends the last
 * opened activity before it stops the server and resets the url.
 */
package com.velvavik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.velvavik.R;
import com.velvavik.activities.preferences.SettingsPreferences;
import com.velvavik.core.activities.InstallerActivity;
import com.velvavik.models.Download;
import com.velvavik.models.Update;
import com.velvavik.receivers.DownloadApkReceiver;
import com.velvavik.stub.StubServer;
import com.velvavik.util.Constantes;
import com.velvavik.util.DBManager;
import com.velvavik.util.StaticResources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** My downloads: the files in the download folder, with the server stand-in up. */
@RunWith(RobolectricTestRunner.class)
public class MyDownloadsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * Kept so tests can drive the lifecycle and tearDown can end the activity. It holds only the
     * most recent open(), and stays null when a test opened none.
     */
    private ActivityController<MyDownloads> controller;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0, "stubs/server/data.json");
        Constantes.setUrlDebug(server.url());
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
        Constantes.setUrlDebug("");
    }

    /**
     * Writes `size` zero bytes, then sets the modification time. setLastModified returns false on
     * failure, and the date-sort assertions would then run on the wrong times. The tests use 1e9,
     * 2e9 and 3e9 ms only for their order.
     */
    private File file(String name, int size, long modified) throws Exception {
        File f = new File(StaticResources.getPathDownloads(app), name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[size]); }
        assertTrue(f.setLastModified(modified));
        return f;
    }

    /**
     * Inserts or updates the Download keyed by file name. The package is "org.example." plus the
     * name without ".apk", e.g. Delta.apk gives org.example.Delta. idPrograma is the name's
     * hashCode, and the size is fixed at 1000. An existing row keeps its id, so a second call,
     * such as Delta going from 40 to 100, changes that row instead of adding another.
     */
    private void store(String name, int progress, int incomplete) {
        Download d = new Download();
        d.setName(name);
        d.setPackagename("org.example." + name.replace(".apk", ""));
        d.setVersioncode("3");
        d.setSize(1000);
        d.setIdPrograma(name.hashCode());
        d.setProgress(progress);
        d.setIncomplete(incomplete);
        DBManager db = DBManager.getInstance(app);
        db.abrir();
        Download old = db.getDownload(name);
        if (old != null) { d.setId(old.getId()); db.updateDownload(d); } else db.insertDownload(d);
        db.cerrar();
    }

    private MyDownloads open() {
        controller = Robolectric.buildActivity(MyDownloads.class).setup();
        return controller.get();
    }

    /**
     * Idles the main looper and lays the list out again on every call, so any read through names()
     * or row() first runs pending UI work.
     */
    private static RecyclerView list(MyDownloads a) {
        RecyclerView list = a.findViewById(R.id.rv_my_downloads);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static List<String> names(MyDownloads a) {
        RecyclerView list = list(a);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(text(list.getChildAt(i), R.id.tv_nombre_app));
        return names;
    }

    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /**
     * Goes through list(), so it also idles and re-lays out before reading position i.
     */
    private static View row(MyDownloads a, int i) { return list(a).getChildAt(i); }

    private static void sort(MyDownloads a, int id) {
        ((Toolbar) a.findViewById(R.id.toolbar_my_downloads)).getMenu().performIdentifierAction(id, 0);
    }

    /** The row's options dialog, after a tap on the row. */
    private static View options(MyDownloads a, int i) {
        // The tap opens the row's options dialog; idling lets it show before it is looked up.
        row(a, i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getRootView climbs from the title to the dialog's whole view tree, so callers can find
        // its other options by id.
        return ShadowDialog.getLatestDialog().findViewById(R.id.tv_title_download_options).getRootView();
    }

    private Intent installerStarted(MyDownloads a) {
        // Takes the next started intent off the queue; when nothing was started it is null and the
        // test fails on it.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(InstallerActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void listsNamesAndSizesSortedByNameOrDateBothWays() throws Exception {
        file("Beta.apk", 300, 1_000_000_000L);
        file("alpha.xapk", 100, 3_000_000_000L);
        file("Gamma.apk", 200, 2_000_000_000L);
        MyDownloads a = open();
        // The initial order is by name ascending, ignoring case: alpha, Beta, Gamma, although
        // alpha has the newest time.
        assertEquals(List.of("alpha.xapk", "Beta.apk", "Gamma.apk"), names(a));
        // Row 0 is alpha.xapk, and its size reads as the formatted 100 bytes.
        assertEquals(StaticResources.sizeFormatted(100), text(row(a, 0), R.id.tv_size_download));
        sort(a, R.id.action_sort_name_my_downloads);
        // Choosing name again while already sorted by name reverses the order.
        assertEquals(List.of("Gamma.apk", "Beta.apk", "alpha.xapk"), names(a));
        sort(a, R.id.action_sort_date_my_downloads);
        // The first date choice is oldest first: Beta (1e9), Gamma (2e9), alpha (3e9).
        assertEquals(List.of("Beta.apk", "Gamma.apk", "alpha.xapk"), names(a));
        sort(a, R.id.action_sort_date_my_downloads);
        // The second date choice flips to newest first.
        assertEquals(List.of("alpha.xapk", "Gamma.apk", "Beta.apk"), names(a));
    }

    @Test
    public void runningDownloadShowsProgressIsCancelledAndTurnsIntoAFileWhenFinished() throws Exception {
        File delta = file("Delta.apk", 400, 1_000_000_000L);
        File eps = file("Eps.apk", 0, 2_000_000_000L);
        // Delta is stored as incomplete at 40 %, while its file holds 400 bytes.
        store("Delta.apk", 40, 1);
        // Eps waits in the queue at 0 %, registered as the app registers a download
        Download queued = new Download();
        queued.setName("Eps.apk");
        queued.setPackagename("org.example.eps");
        queued.setVersioncode("3");
        queued.setSize(1000);
        // registerDownload is the app's own path for adding a queued download, and Eps has no
        // progress yet.
        queued.registerDownload(app);
        MyDownloads a = open();
        // An incomplete row shows its percentage in the size field and fills the progress bar to
        // match.
        assertEquals("40%", text(row(a, 0), R.id.tv_size_download));
        assertEquals(40, ((ProgressBar) row(a, 0).findViewById(R.id.progressbar_downloading)).getProgress());
        assertEquals("0%", text(row(a, 1), R.id.tv_size_download));
        // The queued Eps row shows the cancel icon.
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.iv_eliminar_downloading).getVisibility());
        // a row still downloading stays when swiped
        a.getTouchCallback().onSwiped(list(a).findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // The swipe leaves Delta because it is still downloading.
        assertEquals(List.of("Delta.apk", "Eps.apk"), names(a));
        // the worker finishes Delta and posts it
        store("Delta.apk", 100, 0);
        Bundle data = new Bundle();
        // A null Handler delivers the result on this thread, so the activity has reacted before
        // the next line reads the row.
        new DownloadApkReceiver(null).send(202, data);
        // Once finished, the row shows the file's 400 bytes, not the stored size of 1000.
        assertEquals(StaticResources.sizeFormatted(400), text(row(a, 0), R.id.tv_size_download));
        // INVISIBLE rather than GONE, so the row keeps its layout space.
        assertEquals(View.INVISIBLE, row(a, 0).findViewById(R.id.progressbar_downloading).getVisibility());
        assertEquals(View.INVISIBLE, row(a, 0).findViewById(R.id.iv_eliminar_downloading).getVisibility());
        // Eps is cancelled: its file and its record go
        row(a, 1).findViewById(R.id.iv_eliminar_downloading).performClick();
        // Cancelling removes the row, the file and the database record, and leaves the finished
        // Delta alone.
        assertEquals(List.of("Delta.apk"), names(a));
        assertFalse(eps.exists());
        DBManager db = DBManager.getInstance(app);
        db.abrir();
        assertNull(db.getDownload("Eps.apk"));
        db.cerrar();
        assertTrue(delta.exists());
    }

    @Test
    public void tappedFilesGoToTheInstaller() throws Exception {
        // Maps sorts before Zip by name, so it is row 0 and Zip.xapk is row 1.
        File apk = file("Maps.apk", 10, 1_000_000_000L);
        File xapk = file("Zip.xapk", 10, 2_000_000_000L);
        // Maps.apk is the downloaded update of org.example.Maps
        store("Maps.apk", 100, 0);
        Update update = new Update();
        update.setPackagename("org.example.Maps");
        // Links the file name to package org.example.Maps, the same package that store derives
        // from Maps.apk.
        update.setNameApkFile("Maps.apk");
        DBManager db = DBManager.getInstance(app);
        db.abrir();
        db.updateAppUpdate(update);
        db.cerrar();
        MyDownloads a = open();
        options(a, 1).findViewById(R.id.tv_install_download_options).performClick();
        // An xapk goes to the installer the same way, with its file URI as the data.
        assertEquals(Uri.fromFile(xapk), installerStarted(a).getData());
        options(a, 0).findViewById(R.id.tv_install_download_options).performClick();
        Intent started = installerStarted(a);
        assertEquals(Uri.fromFile(apk), started.getData());
        // installed: with "Delete a file once its app is installed" on, the file goes
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, null);
        // Checked with no idling after the result, so the file is deleted while the result is
        // being delivered.
        assertFalse(apk.exists());
    }

    @Test
    public void swipeDeletesUnlessUndoneAndTheOptionsDelete() throws Exception {
        File one = file("One.apk", 10, 1_000_000_000L);
        File two = file("Two.apk", 10, 2_000_000_000L);
        MyDownloads a = open();
        // Swipes One.apk, which is row 0 by both name and date.
        a.getTouchCallback().onSwiped(list(a).findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // Moves the main looper clock on 500 ms so the work posted by the swipe runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of("Two.apk"), names(a));
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(List.of("One.apk", "Two.apk"), names(a));
        // Until the undo window closes, a swipe only hides the row; the file is still on disk.
        assertTrue(one.exists());
        a.getTouchCallback().onSwiped(list(a).findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        controller.pause();
        // Pausing the activity commits a swipe that was not undone, and the file is deleted.
        assertFalse(one.exists());
        // Resumed so that the options dialog can be used.
        controller.resume();
        options(a, 0).findViewById(R.id.tv_delete_download_options).performClick();
        assertFalse(two.exists());
        assertEquals(List.of(), names(a));
    }

    @Test
    public void togglesAreStoredAndAct() throws Exception {
        File apk = file("Maps.apk", 10, 1_000_000_000L);
        file("Zip.xapk", 10, 2_000_000_000L);
        MyDownloads a = open();
        a.findViewById(R.id.tv_options_my_downloads).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_toggles_my_downloads).getVisibility());
        // The three taps flip the xapk, install-on-tap and delete-after-install settings.
        a.findViewById(R.id.cb_show_xapk_my_downloads).performClick();
        a.findViewById(R.id.cb_install_on_tap_my_downloads).performClick();
        a.findViewById(R.id.cb_delete_apk_my_downloads).performClick();
        // delete-apk was on, so the tap turns it off.
        assertFalse(SettingsPreferences.isDeleteApk(app));
        controller.pause().stop().destroy();
        // A fresh activity shows that the toggles were stored, not just kept in memory.
        a = open();
        // With xapk files hidden, only Maps.apk is listed.
        assertEquals(List.of("Maps.apk"), names(a));
        row(a, 0).performClick();
        assertEquals(Uri.fromFile(apk), installerStarted(a).getData());
        // With install on tap, a single tap starts the installer and shows no options dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noDownloadsShowsTheEmptyView() {
        MyDownloads a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_empty_my_downloads).getVisibility());
        a.findViewById(R.id.tv_explore_my_downloads).performClick();
        // With no files, the explore button finishes the activity.
        assertTrue(a.isFinishing());
    }
}
