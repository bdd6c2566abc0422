/*
 * Drives the launcher activity MainActivityScrollable under Robolectric against a StubServer
 * loaded from a JSON data file, covering the splash, first-run tutorial, drawer links, tabs,
 * connection errors, badges, self-update and deep links. Before each test, setUp points the debug
 * URL at the server, registers the Picasso provider and marks the tutorial and GDPR prompt as
 * done; tests that want the tutorial reset those flags before launching. After each launch, click,
 * tab change or configuration change, settle() lets background work and posted callbacks finish.
 * Row counts are read only after list() forces a layout, and every database write goes through
 * store().
 */
package com.velvavik.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.*;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.tabs.TabLayout;
import com.velvavik.*;
import com.velvavik.activities.preferences.SettingsPreferences;
import com.velvavik.fragments.*;
import com.velvavik.models.*;
import com.velvavik.stub.StubServer;
import com.velvavik.util.*;
import java.nio.file.*;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** The main screen, launched as the manifest's launcher, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Created once in startServer for the whole class; setUp reads its url() before every test.
     */
    private static StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass public static void startServer() throws Exception { server = StubServer.start(0, "stubs/server/data.json"); }
    @AfterClass public static void stopServer() { server.stop(); }

    @Before public void setUp() {
        // Set before any activity is built, so loads started during launch go to the server's
        // address.
        Constantes.setUrlDebug(server.url());
        // Sets up Picasso's provider under the authority this app's package gives it, so image
        // loads in list rows have a context to work with.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.velvavik.com.squareup.picasso");
        // With both flags true the launch skips the first-run tutorial and the GDPR prompt; the
        // tutorial tests turn them back off before starting.
        SettingsPreferences.setTutorialDone(app, true);
        SettingsPreferences.setGdprRequested(app, true);
    }

    /**
     * Night mode is static, process-wide state in AppCompatDelegate; the drawer test sets
     * MODE_NIGHT_YES, and without this reset later tests would start in dark mode.
     */
    @After public void tearDown() { AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM); }

    private static void settle() throws Exception {
        // Each of the 30 rounds sleeps 60 ms of real time so background threads such as HTTP calls
        // can progress, then advances the paused main looper 150 ms to run what they posted. That
        // is about 1.8 s of wall time and 4.5 s of looper time per call; a load taking longer than
        // that is not seen by the next assertion.
        for (int i = 0; i < 30; i++) { Thread.sleep(60); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); }
    }

    private static ActivityController<MainActivityScrollable> launch(Intent intent) throws Exception {
        // setup() runs create, start, postCreate, resume and visible; settle then waits for the
        // loads those callbacks began.
        ActivityController<MainActivityScrollable> c = Robolectric.buildActivity(MainActivityScrollable.class, intent).setup();
        settle();
        return c;
    }

    /**
     * A null intent makes Robolectric build the activity with its default launch intent.
     */
    private static MainActivityScrollable start() throws Exception { return launch(null).get(); }

    /**
     * Settles after the click because handlers may start loads or post fragment transactions.
     */
    private static void click(View root, int id) throws Exception { root.findViewById(id).performClick(); settle(); }

    private static int shown(Activity a, int id) { return a.findViewById(id).getVisibility(); }

    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    private static <T extends Fragment> T fragment(MainActivityScrollable a, Class<T> type) {
        // Only top-level fragments of the activity's manager are searched, and the first added
        // match wins; null means none is currently added.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        return null;
    }

    /** The fragment's list, laid out so its rows exist. */
    private static RecyclerView list(Fragment f, int id) {
        // A RecyclerView creates no child rows until it is measured and laid out, so a fixed 1080
        // by 6000 pixel pass is forced here before callers use getChildAt.
        RecyclerView rv = f.requireView().findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        return rv;
    }

    /**
     * Counts the adapter's items, not laid-out children, so it includes rows that fall outside the
     * 6000-pixel window.
     */
    private static int rows(Fragment f, int id) { return list(f, id).getAdapter().getItemCount(); }

    private static String next(MainActivityScrollable a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Explicit intents compare by class name; implicit ones by action and data, giving strings
        // like "android.intent.action.VIEW" followed by a space and the URL.
        return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getDataString();
    }

    private void store(java.util.function.Consumer<DBManager> write) {
        // abrir has to come before the write and cerrar after it; the same singleton is used by
        // the app under test.
        DBManager db = DBManager.getInstance(app);
        db.abrir();
        write.accept(db);
        db.cerrar();
    }

    private void storeUpdate(String packagename, String apk) {
        Update u = new Update();
        u.setPackagename(packagename);
        // The version name "9.9" is the one the self-update test expects to see in its banner.
        u.setVersionCode("999");
        u.setVersionName("9.9");
        u.setNameApkFile(apk);
        store(db -> db.updateAppUpdate(u));
    }

    @Test
    public void startShowsSplashUntilHomeHasLoaded() throws Exception {
        // Checked before start: the home loads from then on, and may end before setup() returns.
        ActivityController<MainActivityScrollable> c = Robolectric.buildActivity(MainActivityScrollable.class).create();
        MainActivityScrollable a = c.get();
        // The Application is the app's own class, and it has loaded its fonts into a static field
        // before any activity exists.
        assertTrue(app instanceof UptodownApp);
        assertNotNull("fonts loaded by the Application", UptodownApp.tfRobotoRegular);
        // After create alone the splash is visible; the rest of the lifecycle is driven by hand so
        // its disappearance can be seen.
        assertEquals(View.VISIBLE, shown(a, R.id.rl_splash));
        c.start().postCreate(null).resume().visible();
        settle();
        assertTrue(rows(fragment(a, HomeFragment.class), R.id.recycler_view) > 0);
        assertEquals(View.GONE, shown(a, R.id.rl_splash));
    }

    @Test
    public void firstRunTutorialStoresAnswersThenAsksStorage() throws Exception {
        // Resetting both flags brings back the tutorial and the EEA check.
        SettingsPreferences.setTutorialDone(app, false);
        SettingsPreferences.setGdprRequested(app, false);
        MainActivityScrollable a = start();
        // Both the checked flag and a true EEA answer are stored by the launch itself, before any
        // slide is touched.
        assertTrue("EEA answer stored", SettingsPreferences.isInEeaChecked(app) && SettingsPreferences.isInEea(app));
        View slides = a.findViewById(R.id.rl_contenedor_slide), moving = a.findViewById(R.id.rl_contenedor_movible);
        assertEquals(View.VISIBLE, slides.getVisibility());
        assertEquals(View.GONE, shown(a, R.id.drawer_layout));
        click(slides, R.id.tv_next_slide_buttons);  // welcome
        click(moving, R.id.tv_answer_2_slide_n);  // notifications: yes
        click(moving, R.id.tv_answer_2_slide_n);  // weekly
        click(moving, R.id.tv_answer_1_slide_n);  // best weekly free app: no
        // With the EEA answer true, the GDPR message follows the three answers; in the non-EEA
        // test question_4 comes at this point instead.
        assertEquals(a.getString(R.string.gdpr_msg), text(moving, R.id.tv_question_slide_n));
        click(slides, R.id.tv_next_slide_buttons);  // GDPR: accept all
        click(slides, R.id.tv_skip_slide_buttons);  // finish
        assertTrue(SettingsPreferences.isNotificationsActive(app));
        // Answer 2 on the frequency slide stores the value "3".
        assertEquals("3", SettingsPreferences.getNofiticationsFrecuency(app));
        assertFalse(SettingsPreferences.isBestWeeklyFreeApp(app));
        assertTrue(SettingsPreferences.isGdprRequested(app) && SettingsPreferences.isAnalyticsAllowed(app) && SettingsPreferences.isTrackingAllowed(app));
        assertEquals(View.GONE, slides.getVisibility());
        assertEquals(View.VISIBLE, shown(a, R.id.drawer_layout));
        // Finishing the tutorial asks only for WRITE_EXTERNAL_STORAGE, with request code 831.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(831, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);

        // A second launch in the same test sees the tutorial-done flag stored by the finish and
        // keeps the slides hidden.
        MainActivityScrollable later = start();  // tutorial done
        assertNotEquals(View.VISIBLE, shown(later, R.id.rl_contenedor_slide));
    }

    @Test
    public void outsideTheEeaTheTutorialsFinishLeavesTrackingOff() throws Exception {
        SettingsPreferences.setTutorialDone(app, false);
        // Marking the EEA check as already answered with false leaves the GDPR slide out of the
        // sequence.
        SettingsPreferences.setInEeaChecked(app, true);
        SettingsPreferences.setInEea(app, false);
        MainActivityScrollable a = start();
        View slides = a.findViewById(R.id.rl_contenedor_slide), moving = a.findViewById(R.id.rl_contenedor_movible);
        click(slides, R.id.tv_next_slide_buttons);
        click(moving, R.id.tv_answer_2_slide_n);
        click(moving, R.id.tv_answer_2_slide_n);
        click(moving, R.id.tv_answer_1_slide_n);
        assertEquals(a.getString(R.string.question_4), text(moving, R.id.tv_question_slide_n));
        click(slides, R.id.tv_skip_slide_buttons);  // finish, the closing slide's index being 4 here
        // Neither tracking nor analytics is turned on, because the GDPR slide never ran.
        assertFalse(SettingsPreferences.isTrackingAllowed(app) || SettingsPreferences.isAnalyticsAllowed(app));
    }

    @Test
    public void drawerOpensLoginRowsLinksAndAppliesNightMode() throws Exception {
        MainActivityScrollable a = start();
        View d = a.getWindow().getDecorView();
        // Intents started during launch are dropped so that each next() returns the intent from
        // the click just made.
        shadowOf(a).clearNextStartedActivities();
        click(d, R.id.rl_container_user_menu_left);
        assertEquals(LoginActivity.class.getName(), next(a));
        click(d, R.id.rl_contenedor_menu_item_downloads);
        assertEquals(MyDownloads.class.getName(), next(a));
        click(d, R.id.rl_contenedor_menu_item_updates);
        assertEquals(Updates.class.getName(), next(a));
        click(d, R.id.rl_contenedor_menu_item_web);
        // The web row opens the url resource with "/android" appended; the blog row opens url_blog
        // unchanged.
        assertEquals(Intent.ACTION_VIEW + " " + a.getString(R.string.url) + "/android", next(a));
        click(d, R.id.rl_contenedor_menu_item_blog);
        assertEquals(Intent.ACTION_VIEW + " " + a.getString(R.string.url_blog), next(a));
        click(d, R.id.rl_container_menu_item_nigth_mode);
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rb_enabled)).setChecked(true);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("yes", SettingsPreferences.getDarkMode(app));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tabsFillFromServerAndCategoriesDrillDown() throws Exception {
        MainActivityScrollable a = start();
        HomeFragment home = fragment(a, HomeFragment.class);
        assertTrue(rows(home, R.id.recycler_view) > 0);
        SwipeRefreshLayout swipe = home.requireView().findViewById(R.id.swipeRefreshLayout);
        swipe.setRefreshing(true);
        // SwipeRefreshLayout only calls its listener after a drag gesture, so the listener is read
        // from the private mListener field and called directly; refreshing is set true first so
        // the assertion shows that the reload cleared it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        settle();
        assertFalse("the pull reloaded the home", swipe.isRefreshing());

        TabLayout tabs = a.findViewById(R.id.tabs);
        // Tab 1 shows the top-games title over a ParentCategoryFragment, tab 2 a
        // TopByCategoryFragment, and tab 3 the categories list.
        tabs.getTabAt(1).select();
        settle();
        assertEquals(a.getString(R.string.top_games_title), text(tabs.getRootView(), R.id.tv_title_main));
        assertTrue(rows(fragment(a, ParentCategoryFragment.class), R.id.recycler_view) > 0);
        tabs.getTabAt(2).select();
        settle();
        assertTrue(rows(fragment(a, TopByCategoryFragment.class), R.id.recyclerview_top_cat) > 0);

        tabs.getTabAt(3).select();
        settle();
        // The first category row is a TextView whose text becomes the screen title once it is
        // clicked.
        TextView category = (TextView) list(fragment(a, CategoriesFragment.class), R.id.recyclerview_categories).getChildAt(0);
        category.performClick();
        settle();
        // The category click puts a ParentCategoryFragment into fl_parent_fragments.
        Fragment parent = a.getSupportFragmentManager().findFragmentById(R.id.fl_parent_fragments);
        assertTrue(parent instanceof ParentCategoryFragment);
        assertEquals(category.getText().toString(), text(tabs.getRootView(), R.id.tv_title_main));
        RecyclerView parentRows = list(parent, R.id.recycler_view);
        View seeMore = null;
        // Scans the laid-out rows in order until one holds a "see more" title header, since the
        // first rows can be of other kinds.
        for (int i = 0; seeMore == null; i++) seeMore = parentRows.getChildAt(i).findViewById(R.id.rl_title_home_top_horizontal);
        seeMore.performClick();
        settle();
        // Clicking that header replaces the content with a TopByCategoryFragment for the category.
        Fragment top = a.getSupportFragmentManager().findFragmentById(R.id.fl_parent_fragments);
        assertTrue(top instanceof TopByCategoryFragment);
        assertTrue(rows(top, R.id.recyclerview_top_cat) > 0);
    }

    @Test
    public void noConnectionViewThenRefreshReloads() throws Exception {
        // The launch's home load fails against this address, so the no-connection view is shown
        // instead of the lists.
        Constantes.setUrlDebug("http://127.0.0.1:1");
        MainActivityScrollable a = start();
        assertEquals(View.VISIBLE, shown(a, R.id.rl_container_error_no_connection));
        // The address is restored before the retry click so that the reload reaches the server.
        Constantes.setUrlDebug(server.url());
        click(a.findViewById(R.id.rl_container_error_no_connection), R.id.tv_refresh_enc);
        assertEquals(View.GONE, shown(a, R.id.rl_container_error_no_connection));
        assertTrue(rows(fragment(a, HomeFragment.class), R.id.recycler_view) > 0);
    }

    @Test
    public void badgesCountPendingUpdatesAndDownloads() throws Exception {
        // Three pending updates with no APK file attached.
        for (String p : new String[]{"org.example.chatrelay", "org.example.skypuzzle", "org.example.zipbox"}) storeUpdate(p, null);
        Download d = new Download();
        d.setVersioncode("20");
        d.setSize(1000);
        d.setMd5signature("5f0e");
        d.setIncomplete(1);
        d.setDownloadAnyway(1);
        // The same Download object is reused, with only its package changed before each insert.
        for (String p : new String[]{"org.example.mailbird", "org.example.notekeeper"}) { d.setPackagename(p); store(db -> db.insertDownload(d)); }
        MainActivityScrollable a = start();
        View v = a.getWindow().getDecorView();
        // The left menu counts updates and downloads separately, and the toolbar notifier shows
        // their sum: 3 + 2 = 5.
        assertEquals("3", text(v, R.id.tv_actualizaciones_disponibles_menu_left));
        assertEquals("2", text(v, R.id.tv_descargas_disponibles_menu_left));
        assertEquals("5", text(v, R.id.tv_actualizaciones_disponibles));
        assertEquals(View.VISIBLE, shown(a, R.id.rl_contenedor_notificador));
        // the floating queue: the first unfinished download is current, the second is queued
        assertEquals(View.VISIBLE, shown(a, R.id.rl_floating_queue));
        assertEquals(View.VISIBLE, shown(a, R.id.rl_queue_first_floating));
        assertEquals("org.example.notekeeper", ((Download) a.findViewById(R.id.rl_queue_first_floating).getTag()).getPackagename());
        assertEquals(View.GONE, shown(a, R.id.rl_queue_second_floating));
    }

    @Test
    public void newerOwnApkInUpdatesFolderOffersAutoUpdate() throws Exception {
        // The app's own packaged manifest is the downloaded APK; the installed copy is older.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(1);
        // The copy lands in the updates folder under the name that the stored update then points
        // to.
        Files.copy(Paths.get("target/android/resources.ap_"), Paths.get(StaticResources.getPathUpdatesDownloaded(app) + "self.apk"));
        ActivityController<MainActivityScrollable> c = launch(null);
        // Stored after the start's update check (the stand-in doesn't serve this app); found on resume.
        storeUpdate(app.getPackageName(), "self.apk");
        // Pause followed by resume re-runs the update check that now finds the stored entry.
        c.pause().resume();
        settle();
        MainActivityScrollable a = c.get();
        assertNotNull("auto-update layout shown", a.findViewById(R.id.rl_update));
        // The banner formats the stored version name "9.9" into autoupdate_update_version.
        assertEquals(a.getString(R.string.autoupdate_update_version, "9.9"), text(a.getWindow().getDecorView(), R.id.tv_update_version_auto_update));
    }

    @Test
    public void packageLinkOpensDetailAndRotationKeepsTab() throws Exception {
        // The package named by the link's id parameter opens an AppDetailsFragment in
        // rl_main_scrollable and adds exactly one back stack entry.
        ActivityController<MainActivityScrollable> link = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/?id=org.example.skypuzzle")));
        MainActivityScrollable a = link.get();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.rl_main_scrollable) instanceof AppDetailsFragment);
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        Configuration turned = new Configuration(a.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The activity is read again from the controller after the change, since the controller
        // may now hold a recreated instance.
        link.configurationChange(turned);
        settle();
        Fragment detail = link.get().getSupportFragmentManager().findFragmentById(R.id.rl_main_scrollable);
        // The detail after rotation still shows the package from the link.
        assertEquals("org.example.skypuzzle", ((AppDetailsFragment) detail).getAppInfo().getPackagename());

        // A separate launch with no intent, used to check that the selected tab survives rotation.
        ActivityController<MainActivityScrollable> c = launch(null);
        ((TabLayout) c.get().findViewById(R.id.tabs)).getTabAt(2).select();
        settle();
        Configuration land = new Configuration(c.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(land);
        settle();
        // Both the selected tab index and its title, top_downloads_title, carry over the
        // configuration change.
        assertEquals(2, ((TabLayout) c.get().findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals(a.getString(R.string.top_downloads_title), text(c.get().getWindow().getDecorView(), R.id.tv_title_main));
    }
}
