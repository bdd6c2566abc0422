/*
 * Maps model objects to and from six SQLite tables. Each reader copies the columns of the cursor's
 * current row into a fresh model by column name, and each writer builds ContentValues from the
 * model's getters. The apps, updates and recent-search writers use CONFLICT_REPLACE, so storing
 * the same key again overwrites the row. Downloads get autoincrement ids, and ordering by those
 * ids gives their queue order. Every query goes through getWritableDatabase(), and
 * abrir()/cerrar() keep a counter so that close() runs only when the count drops back to zero.
 */
package com.velvavik.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.velvavik.models.App;
import com.velvavik.models.Download;
import com.velvavik.models.NpgStableVersion;
import com.velvavik.models.RecentSearch;
import com.velvavik.models.Update;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's SQLite database: installed apps the user excluded, updates, downloads, recent
 * searches, root installations and NPG stable versions. One instance per process; callers bracket
 * their work with abrir()/cerrar(), and the database closes when the last of them is done.
 */
public class DBManager extends SQLiteOpenHelper {

    private static final String DB_NAME = "velvavik.db";
    /**
     * onCreate builds every table when the database file is first created. SQLiteOpenHelper calls
     * onUpgrade only when this number is higher than the version stored in an existing file.
     */
    private static final int DB_VERSION = 1;

    /**
     * Each name is used both in onCreate and in every query on that table, so a constant must
     * match the table that existing databases already have.
     */
    private static final String T_APPS = "apps";
    private static final String T_UPDATES = "updates";
    private static final String T_DOWNLOADS = "downloads";
    private static final String T_RECENT_SEARCHES = "recent_searches";
    private static final String T_ROOT_INSTALLATIONS = "root_installations";
    private static final String T_NPG_STABLE_VERSIONS = "npg_stable_versions";

    /**
     * The shared helper, replaced when a different application context asks for it in getInstance.
     */
    private static DBManager instance;
    /**
     * The application context this helper was built with, compared by reference in getInstance.
     */
    private final Context appContext;
    /**
     * The number of abrir() calls still waiting for their cerrar(). Both methods change it under
     * the instance lock.
     */
    private int openCount;

    /** One helper per application (a test host starts a new application for each test). */
    public static synchronized DBManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Comparison is by reference. The same Application object reuses the helper, and any other
        // context builds a new one.
        if (instance == null || instance.appContext != appContext) instance = new DBManager(appContext);
        return instance;
    }

    private DBManager(Context context) {
        // A null cursor factory makes queries return the platform's default cursor type.
        super(context, DB_NAME, null, DB_VERSION);
        appContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table is keyed by packagename, so a later setExcludedByUser for the same package
        // replaces its row. isSystemApp is stored as 0 or 1, and status as the enum constant name
        // that getApp passes back to App.Status.valueOf.
        db.execSQL("CREATE TABLE " + T_APPS + " (packagename TEXT PRIMARY KEY, name TEXT, defaultName TEXT,"
                + " versionCode TEXT, versionName TEXT, md5signature TEXT, md5 TEXT, sha256 TEXT, size INTEGER,"
                + " isSystemApp INTEGER, exclude INTEGER, excludeFromTracking INTEGER, status TEXT,"
                + " installerPackagename TEXT, firstInstallTime INTEGER, lastUpdateTime INTEGER,"
                + " minSdkVersion INTEGER, targetSdkVersion INTEGER, urlFicha TEXT)");
        // The table is keyed by packagename, so each package has at most one stored update and
        // updateAppUpdate overwrites it.
        db.execSQL("CREATE TABLE " + T_UPDATES + " (packagename TEXT PRIMARY KEY, versionCode TEXT,"
                + " versionName TEXT, size INTEGER, nameApkFile TEXT, ignoreVersion INTEGER,"
                + " downloading INTEGER, progress INTEGER)");
        // AUTOINCREMENT never reuses an id, so ordering by id keeps insert order even after rows
        // are deleted. supportedDensities holds the list joined with commas by downloadValues.
        db.execSQL("CREATE TABLE " + T_DOWNLOADS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, idPrograma INTEGER,"
                + " packagename TEXT, name TEXT, versioncode TEXT, fileId TEXT, md5signature TEXT, filehash TEXT,"
                + " size INTEGER, downloadedSize INTEGER, progress INTEGER, incomplete INTEGER, attempts INTEGER,"
                + " downloadAnyway INTEGER, supportedAbis TEXT, minsdk INTEGER, urlIcon TEXT,"
                + " supportedDensities TEXT)");
        // query is the key, so repeating a search replaces its row. timestamp is TEXT and is cast
        // to an integer when getRecentSearches sorts.
        db.execSQL("CREATE TABLE " + T_RECENT_SEARCHES + " (query TEXT PRIMARY KEY, timestamp TEXT)");
        db.execSQL("CREATE TABLE " + T_ROOT_INSTALLATIONS + " (filePath TEXT PRIMARY KEY)");
        // The table has no primary key, so each insert adds a row, and deleteNpgStableVersions
        // empties the whole table.
        db.execSQL("CREATE TABLE " + T_NPG_STABLE_VERSIONS + " (deviceId INTEGER, packagename TEXT,"
                + " fileId TEXT, versioncode TEXT, versionName TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void abrir() {
        // The count is raised before opening. Two callers calling abrir() bring it to 2, and the
        // database stays open until both have called cerrar().
        openCount++;
        // Opens or creates the database, which runs onCreate on first use. getWritableDatabase()
        // also reopens it after a close, and every data method below calls it itself.
        getWritableDatabase();
    }

    public synchronized void cerrar() {
        // A cerrar() with the count already at zero does nothing, so the count never goes below
        // zero. abrir, abrir, cerrar leaves the count at 1 with the database open, and the next
        // cerrar closes it.
        if (openCount > 0 && --openCount == 0) close();
    }

    // ----- apps

    /** Null when the package is null or not stored. */
    public App getApp(String packagename) {
        if (packagename == null) return null;
        App app = null;
        // The primary key means at most one row can match. When none does, moveToFirst is false
        // and app stays null.
        Cursor c = getWritableDatabase().query(T_APPS, null, "packagename=?", new String[]{packagename}, null, null, null);
        if (c.moveToFirst()) {
            app = new App();
            app.setPackagename(c.getString(c.getColumnIndexOrThrow("packagename")));
            app.setName(c.getString(c.getColumnIndexOrThrow("name")));
            app.setDefaultName(c.getString(c.getColumnIndexOrThrow("defaultName")));
            app.setVersionCode(c.getString(c.getColumnIndexOrThrow("versionCode")));
            app.setVersionName(c.getString(c.getColumnIndexOrThrow("versionName")));
            app.setMd5signature(c.getString(c.getColumnIndexOrThrow("md5signature")));
            app.setMd5(c.getString(c.getColumnIndexOrThrow("md5")));
            app.setSha256(c.getString(c.getColumnIndexOrThrow("sha256")));
            app.setSize(c.getLong(c.getColumnIndexOrThrow("size")));
            // setExcludedByUser stores 1 or 0, and any value other than 1 reads as false.
            app.setSystemApp(c.getInt(c.getColumnIndexOrThrow("isSystemApp")) == 1);
            app.setExclude(c.getInt(c.getColumnIndexOrThrow("exclude")));
            app.setExcludeFromTracking(c.getInt(c.getColumnIndexOrThrow("excludeFromTracking")));
            // valueOf throws IllegalArgumentException for a stored name that is not an App.Status
            // constant, and NullPointerException when the column is NULL.
            app.setStatus(App.Status.valueOf(c.getString(c.getColumnIndexOrThrow("status"))));
            app.setInstallerPackagename(c.getString(c.getColumnIndexOrThrow("installerPackagename")));
            app.setFirstInstallTime(c.getLong(c.getColumnIndexOrThrow("firstInstallTime")));
            app.setLastUpdateTime(c.getLong(c.getColumnIndexOrThrow("lastUpdateTime")));
            app.setMinSdkVersion(c.getInt(c.getColumnIndexOrThrow("minSdkVersion")));
            app.setTargetSdkVersion(c.getInt(c.getColumnIndexOrThrow("targetSdkVersion")));
            app.setUrlFicha(c.getString(c.getColumnIndexOrThrow("urlFicha")));
        }
        c.close();
        return app;
    }

    public void borrarApp(String packagename) {
        // A package with no row is left as it is, with nothing deleted.
        getWritableDatabase().delete(T_APPS, "packagename=?", new String[]{packagename});
    }

    /** Stores the app with its exclude flag, replacing any row for the same package. */
    public void setExcludedByUser(App app) {
        ContentValues v = new ContentValues();
        v.put("packagename", app.getPackagename());
        v.put("name", app.getName());
        v.put("defaultName", app.getDefaultName());
        v.put("versionCode", app.getVersionCode());
        v.put("versionName", app.getVersionName());
        v.put("md5signature", app.getMd5signature());
        v.put("md5", app.getMd5());
        v.put("sha256", app.getSha256());
        v.put("size", app.getSize());
        v.put("isSystemApp", app.isSystemApp() ? 1 : 0);
        v.put("exclude", app.getExclude());
        v.put("excludeFromTracking", app.getExcludeFromTracking());
        // getStatus() must not be null, because name() is called on it.
        v.put("status", app.getStatus().name());
        v.put("installerPackagename", app.getInstallerPackagename());
        v.put("firstInstallTime", app.getFirstInstallTime());
        v.put("lastUpdateTime", app.getLastUpdateTime());
        v.put("minSdkVersion", app.getMinSdkVersion());
        v.put("targetSdkVersion", app.getTargetSdkVersion());
        v.put("urlFicha", app.getUrlFicha());
        // CONFLICT_REPLACE deletes any existing row for this packagename and inserts this one.
        // Every column is rewritten from the object, not merged with the old values.
        getWritableDatabase().insertWithOnConflict(T_APPS, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ----- updates

    private static Update readUpdate(Cursor c) {
        // Reads whatever row the cursor is currently on, without moving it, so callers must
        // position the cursor first.
        Update u = new Update();
        u.setPackagename(c.getString(c.getColumnIndexOrThrow("packagename")));
        u.setVersionCode(c.getString(c.getColumnIndexOrThrow("versionCode")));
        u.setVersionName(c.getString(c.getColumnIndexOrThrow("versionName")));
        u.setSize(c.getLong(c.getColumnIndexOrThrow("size")));
        u.setNameApkFile(c.getString(c.getColumnIndexOrThrow("nameApkFile")));
        u.setIgnoreVersion(c.getInt(c.getColumnIndexOrThrow("ignoreVersion")));
        u.setDownloading(c.getInt(c.getColumnIndexOrThrow("downloading")));
        u.setProgress(c.getInt(c.getColumnIndexOrThrow("progress")));
        return u;
    }

    /** Null when the package is null or has no stored update. */
    public Update getUpdate(String packagename) {
        if (packagename == null) return null;
        Update update = null;
        Cursor c = getWritableDatabase().query(T_UPDATES, null, "packagename=?", new String[]{packagename}, null, null, null);
        if (c.moveToFirst()) update = readUpdate(c);
        c.close();
        return update;
    }

    public ArrayList<Update> getUpdates() {
        ArrayList<Update> updates = new ArrayList<>();
        // Ordered by packagename with SQLite's default binary text comparison, so uppercase
        // letters sort before lowercase.
        Cursor c = getWritableDatabase().query(T_UPDATES, null, null, null, null, null, "packagename");
        while (c.moveToNext()) updates.add(readUpdate(c));
        c.close();
        return updates;
    }

    public void borrarUpdate(String packagename) {
        getWritableDatabase().delete(T_UPDATES, "packagename=?", new String[]{packagename});
    }

    /** Stores the update, replacing any row for the same package. */
    public void updateAppUpdate(Update update) {
        ContentValues v = new ContentValues();
        v.put("packagename", update.getPackagename());
        v.put("versionCode", update.getVersionCode());
        v.put("versionName", update.getVersionName());
        v.put("size", update.getSize());
        v.put("nameApkFile", update.getNameApkFile());
        v.put("ignoreVersion", update.getIgnoreVersion());
        v.put("downloading", update.getDownloading());
        v.put("progress", update.getProgress());
        // As with apps, any earlier row for the package is replaced whole.
        getWritableDatabase().insertWithOnConflict(T_UPDATES, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ----- downloads

    private static ContentValues downloadValues(Download d) {
        // id is left out, so inserts get a new id from SQLite and updates keep the row's id.
        ContentValues v = new ContentValues();
        v.put("idPrograma", d.getIdPrograma());
        v.put("packagename", d.getPackagename());
        v.put("name", d.getName());
        v.put("versioncode", d.getVersioncode());
        v.put("fileId", d.getFileId());
        v.put("md5signature", d.getMd5signature());
        v.put("filehash", d.getFilehash());
        v.put("size", d.getSize());
        v.put("downloadedSize", d.getDownloadedSize());
        v.put("progress", d.getProgress());
        v.put("incomplete", d.getIncomplete());
        v.put("attempts", d.getAttempts());
        v.put("downloadAnyway", d.getDownloadAnyway());
        v.put("supportedAbis", d.getSupportedAbis());
        v.put("minsdk", d.getMinsdk());
        v.put("urlIcon", d.getUrlIcon());
        // ["hdpi","xhdpi"] is stored as "hdpi,xhdpi", an empty list as "", and null as NULL.
        // readDownload tells these three apart.
        v.put("supportedDensities", d.getSupportedDensities() == null ? null : TextUtils.join(",", d.getSupportedDensities()));
        return v;
    }

    private static Download readDownload(Cursor c) {
        Download d = new Download();
        d.setId(c.getInt(c.getColumnIndexOrThrow("id")));
        d.setIdPrograma(c.getInt(c.getColumnIndexOrThrow("idPrograma")));
        d.setPackagename(c.getString(c.getColumnIndexOrThrow("packagename")));
        d.setName(c.getString(c.getColumnIndexOrThrow("name")));
        d.setVersioncode(c.getString(c.getColumnIndexOrThrow("versioncode")));
        d.setFileId(c.getString(c.getColumnIndexOrThrow("fileId")));
        d.setMd5signature(c.getString(c.getColumnIndexOrThrow("md5signature")));
        d.setFilehash(c.getString(c.getColumnIndexOrThrow("filehash")));
        d.setSize(c.getLong(c.getColumnIndexOrThrow("size")));
        d.setDownloadedSize(c.getLong(c.getColumnIndexOrThrow("downloadedSize")));
        d.setProgress(c.getInt(c.getColumnIndexOrThrow("progress")));
        d.setIncomplete(c.getInt(c.getColumnIndexOrThrow("incomplete")));
        d.setAttempts(c.getInt(c.getColumnIndexOrThrow("attempts")));
        d.setDownloadAnyway(c.getInt(c.getColumnIndexOrThrow("downloadAnyway")));
        d.setSupportedAbis(c.getString(c.getColumnIndexOrThrow("supportedAbis")));
        d.setMinsdk(c.getInt(c.getColumnIndexOrThrow("minsdk")));
        d.setUrlIcon(c.getString(c.getColumnIndexOrThrow("urlIcon")));
        String densities = c.getString(c.getColumnIndexOrThrow("supportedDensities"));
        // With NULL the field keeps Download's default value.
        if (densities != null) {
            // The empty case is handled separately because "".split(",") gives [""], one empty
            // entry, rather than an empty list.
            d.setSupportedDensities(densities.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(densities.split(","))));
        }
        return d;
    }

    /**
     * Shared by the single-row lookups. A null argument returns null without querying, and when
     * several rows match, ordering by id returns the earliest one inserted.
     */
    private Download findDownload(String selection, String arg) {
        if (arg == null) return null;
        Download download = null;
        Cursor c = getWritableDatabase().query(T_DOWNLOADS, null, selection, new String[]{arg}, null, null, "id");
        if (c.moveToFirst()) download = readDownload(c);
        c.close();
        return download;
    }

    /** Returns the new row id, or -1 on failure. */
    public long insertDownload(Download download) {
        // SQLite assigns the next id, and this method does not set it on the Download object, so
        // callers that need the id use the returned value.
        return getWritableDatabase().insert(T_DOWNLOADS, null, downloadValues(download));
    }

    /** All downloads in the order they were registered, which is the queue order. */
    public ArrayList<Download> getDownloads() {
        ArrayList<Download> downloads = new ArrayList<>();
        Cursor c = getWritableDatabase().query(T_DOWNLOADS, null, null, null, null, null, "id");
        while (c.moveToNext()) downloads.add(readDownload(c));
        c.close();
        return downloads;
    }

    public Download selectDownload(int id) {
        return findDownload("id=?", String.valueOf(id));
    }

    /** The download whose file has this name. */
    public Download getDownload(String name) {
        return findDownload("name=?", name);
    }

    public Download getDownloadByFileId(String fileId) {
        return findDownload("fileId=?", fileId);
    }

    /** The package's first download still waiting in the queue (unfinished). */
    public Download getQueuedDownload(String packagename) {
        // NOCASE applies only to the packagename comparison, so "Com.Example" matches a row stored
        // as "com.example". incomplete=1 limits the lookup to rows still marked unfinished.
        return findDownload("incomplete=1 AND packagename=? COLLATE NOCASE", packagename);
    }

    public void updateDownload(Download download) {
        // Rewrites every stored column from the object, matched by id. An id with no row changes
        // nothing and raises no error.
        getWritableDatabase().update(T_DOWNLOADS, downloadValues(download), "id=?", new String[]{String.valueOf(download.getId())});
    }

    public void deleteDownload(Download download) {
        getWritableDatabase().delete(T_DOWNLOADS, "id=?", new String[]{String.valueOf(download.getId())});
    }

    public void deleteDownloadByApkName(String name) {
        if (name == null) return;
        // Deletes every row with this file name, not only the first one.
        getWritableDatabase().delete(T_DOWNLOADS, "name=?", new String[]{name});
    }

    // ----- root installations

    public void deleteRootInstallationsByFilePath(String filePath) {
        getWritableDatabase().delete(T_ROOT_INSTALLATIONS, "filePath=?", new String[]{filePath});
    }

    // ----- recent searches

    /** Newest first. */
    public ArrayList<RecentSearch> getRecentSearches() {
        ArrayList<RecentSearch> searches = new ArrayList<>();
        Cursor c = getWritableDatabase().query(T_RECENT_SEARCHES, null, null, null, null, null,
                "CAST(timestamp AS INTEGER) DESC");
        while (c.moveToNext()) {
            RecentSearch r = new RecentSearch();
            r.setQuery(c.getString(c.getColumnIndexOrThrow("query")));
            r.setTimestamp(c.getString(c.getColumnIndexOrThrow("timestamp")));
            searches.add(r);
        }
        c.close();
        return searches;
    }

    /** A query searched again only gets the new timestamp. */
    public void insertRecentSearch(RecentSearch recentSearch) {
        ContentValues v = new ContentValues();
        v.put("query", recentSearch.getQuery());
        v.put("timestamp", recentSearch.getTimestamp());
        getWritableDatabase().insertWithOnConflict(T_RECENT_SEARCHES, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Returns how many rows were deleted. */
    public int deleteRecentSearches(String query) {
        // The match is exact and case-sensitive under SQLite's default collation, and the result
        // is 0 when the query is not stored.
        return getWritableDatabase().delete(T_RECENT_SEARCHES, "query=?", new String[]{query});
    }

    // ----- NPG stable versions

    public void deleteNpgStableVersions() {
        // A null where clause deletes every row in the table.
        getWritableDatabase().delete(T_NPG_STABLE_VERSIONS, null, null);
    }

    public void insertNpgStableVersion(int deviceId, NpgStableVersion version) {
        ContentValues v = new ContentValues();
        v.put("deviceId", deviceId);
        v.put("packagename", version.getPackagename());
        v.put("fileId", version.getFileId());
        v.put("versioncode", version.getVersioncode());
        v.put("versionName", version.getVersionname());
        // Appends one row tagged with deviceId. With no key on the table, inserting the same
        // version twice stores it twice.
        getWritableDatabase().insert(T_NPG_STABLE_VERSIONS, null, v);
    }
}
