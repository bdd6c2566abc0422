/*
 * Runs the update check and the APK upload against a StubServer loaded from
 * stubs/server/data.json. setUp points the app at the server's URL, allows tracking and opens the
 * database. tearDown closes the database, drops the tracking receiver, clears the debug URL and
 * stops the server. install() registers packages with a chosen version code in Robolectric's
 * package manager, which the check then compares with the server's versions.
 * startTracking().join() blocks until the check finishes, so each test reads the database straight
 * after it.
 */
package com.velvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.velvavik.activities.preferences.SettingsPreferences;
import com.velvavik.models.App;
import com.velvavik.models.Update;
import com.velvavik.stub.StubServer;
import com.velvavik.util.Constantes;
import com.velvavik.util.DBManager;
import com.velvavik.util.StaticResources;
import com.velvavik.util.http.UploadFile;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update check (startTracking) and the APK upload against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private StubServer server;
    private Context context;
    private DBManager db;

    @Before
    public void setUp() throws Exception {
        // The server's real address comes from url(), so the port is not fixed anywhere in the
        // test.
        server = StubServer.start(0, "stubs/server/data.json");
        Constantes.setUrlDebug(server.url());
        context = RuntimeEnvironment.getApplication();
        SettingsPreferences.setTrackingAllowed(context, true);
        db = DBManager.getInstance(context);
        db.abrir();
    }

    @After
    public void tearDown() {
        db.cerrar();
        // The receiver sits in a shared static, so it is cleared to keep one test's listener from
        // collecting the next test's result codes.
        StaticResources.INSTANCE.setTrackingReceiver(null);
        Constantes.setUrlDebug("");
        server.stop();
    }

    /**
     * Builds an installed package whose ApplicationInfo carries the same package name, with the
     * version code the check compares with the server's.
     */
    private void install(String packagename, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packagename;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packagename;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void trackingStoresTheUpdatesTheServerFinds() throws Exception {
        // Sky Puzzle at 11 has a newer version on the server (17, "2.2.1"). Chat Relay at 13 gets
        // no row, as the assertion on it below shows.
        install("org.example.skypuzzle", 11);
        install("org.example.chatrelay", 13);
        List<Integer> codes = new ArrayList<>();
        StaticResources.INSTANCE.setTrackingReceiver(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                codes.add(resultCode);
            }
        });
        // join() waits for the whole check, including the result codes sent to the receiver,
        // before anything is read.
        UptodownApp.startTracking().join();
        Update update = db.getUpdate("org.example.skypuzzle");
        assertEquals("17", update.getVersionCode());
        assertEquals("2.2.1", update.getVersionName());
        assertTrue(update.getSize() > 0);
        assertNull(db.getUpdate("org.example.chatrelay"));
        // The receiver gets exactly two codes, in this order. Any extra or missing code fails the
        // list comparison.
        assertEquals(Arrays.asList(600, 601), codes);
    }

    @Test
    public void theStoredUpdatesFollowEachCheck() throws Exception {
        install("org.example.skypuzzle", 11);
        install("org.example.photoframelab", 12);
        install("org.example.chatrelay", 10);
        UptodownApp.startTracking().join();
        // Three installed apps, each behind the server's version, give three stored updates.
        assertEquals(3, db.getUpdates().size());
        // Raising Sky Puzzle to the server's 17 means the next check finds it current, so its
        // stored row is removed and two are left. The update counter read from StaticResources
        // agrees with the database.
        install("org.example.skypuzzle", 17);
        UptodownApp.startTracking().join();
        assertNull(db.getUpdate("org.example.skypuzzle"));
        assertEquals(2, db.getUpdates().size());
        assertEquals(2, StaticResources.getNumUpdatesAvailable(context));
    }

    @Test
    public void excludedAppsAreNotCheckedAndIgnoredUpdatesStayIgnored() throws Exception {
        install("org.example.photoframelab", 12);
        App excluded = new App();
        excluded.setPackagename("org.example.photoframelab");
        excluded.setExclude(1);
        // An app the user excluded gets no update row at all after the check.
        db.setExcludedByUser(excluded);
        install("org.example.skypuzzle", 11);
        Update ignored = new Update();
        ignored.setPackagename("org.example.skypuzzle");
        ignored.setVersionCode("17");
        ignored.setIgnoreVersion(1);
        // The ignored update is stored before the check at the same version, 17. Afterwards
        // ignoreVersion is still 1, so the check keeps the user's choice while the server offers
        // that version.
        db.updateAppUpdate(ignored);
        UptodownApp.startTracking().join();
        assertNull(db.getUpdate("org.example.photoframelab"));
        assertEquals(1, db.getUpdate("org.example.skypuzzle").getIgnoreVersion());
    }

    @Test
    public void uploadSucceedsOnlyWhenTheFileMatchesItsHash() throws Exception {
        File apk = new File(context.getCacheDir(), "app.apk");
        byte[] bytes = new byte[20000];
        // Fills 20000 bytes with i % 251, so the file content and its hash are the same on every
        // run.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i % 251);
        Files.write(apk.toPath(), bytes);
        StringBuilder sha256 = new StringBuilder();
        // Hex-encodes the SHA-256 digest, two characters per byte, which gives 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha256.append(String.format("%02x", b));
        App app = new App();
        app.setPackagename("org.example.skypuzzle");
        String url = server.url() + "/eapi/upload";
        // The same file is sent twice. With its true hash the upload returns true; with 64 zeros,
        // a well-formed hash that does not match, it returns false.
        assertTrue(new UploadFile().sendApkPost(context, apk.getPath(), "md5", sha256.toString(), null, url, app));
        assertFalse(new UploadFile().sendApkPost(context, apk.getPath(), "md5", "0".repeat(64), null, url, app));
    }
}
