/*
 * Checks the data layer under Robolectric against a sample getProgram reply. It covers AppInfo
 * parsing, merging and the Parcel round trip, related posts parsing, and the download, update and
 * recent search tables through DBManager. Each database test opens the DBManager instance, acts on
 * it and closes it.
 */
package com.velvavik

import android.content.Context
import android.os.Parcel
import com.velvavik.models.AppInfo
import com.velvavik.models.Download
import com.velvavik.models.RecentSearch
import com.velvavik.models.Update
import com.velvavik.util.DBManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies Android classes such as Parcel, JSONObject and the application Context on
 * the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private lateinit var context: Context

    /** A getProgram reply as the server sends it. */
    private val programReply = """{"success":1,"data":{"id_programa":7,"nombre":"Notes","descripcioncorta":"Take notes",
        "descripcion":"Long text","version":"2.1","autor":"Dev","tamano":"1048576","descargas":1200,"rating":45,
        "rating_count":10,"rating_count5":6,"packagename":"org.example.notes","md5signature":"ab12","sha256":"ff00",
        "id_fichero":991,"last_versioncode":"21","minsdk":"21","supported_abis":["arm64-v8a","x86_64"],
        "icono":"http://127.0.0.1/i/7.png","isComingSoon":false,"cached":1}}"""

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
    }

    @Test
    fun appInfoParsedFromProgramReply() {
        val appInfo = AppInfo.fromJSONObject(JSONObject(programReply).getJSONObject("data"))
        assertEquals(7, appInfo.idPrograma)
        assertEquals("org.example.notes", appInfo.packagename)
        assertEquals(991, appInfo.idFichero)
        assertEquals(45, appInfo.rating)
        assertEquals(listOf("arm64-v8a", "x86_64"), appInfo.supportedAbis)
        // The icon URL is expected with :webp appended.
        assertEquals("http://127.0.0.1/i/7.png:webp", appInfo.iconoWithParams)
        assertTrue(appInfo.isDownloadAllowed)
        // A list entry merged with the details keeps what the details lack.
        val listed = AppInfo.fromJSONObject(JSONObject("""{"id_programa":7,"feature":"f.png"}"""))
        // feature comes only from the list entry and nombre only from the details, so both must
        // survive the merge.
        listed.addDataFromJSONObject(JSONObject(programReply).getJSONObject("data"))
        assertEquals("f.png", listed.feature)
        assertEquals("Notes", listed.nombre)
        // It travels in Intents: every field comes back from a Parcel.
        val parcel = Parcel.obtain()
        appInfo.writeToParcel(parcel, 0)
        // The parcel must be rewound to the start before reading back what was just written.
        parcel.setDataPosition(0)
        val copy = AppInfo.CREATOR.createFromParcel(parcel)
        assertEquals("21", copy.last_versioncode)
        assertEquals(appInfo.supportedAbis, copy.supportedAbis)
        assertEquals(1, copy.cached)
    }

    @Test
    fun relatedPostsReadOnlyFromSuccessfulReply() {
        val reply = """{"success":1,"data":[{"link":"http://127.0.0.1/p/1","imagen":"a.png","date":"2026-01-02 10:00:00",
            "title":"First","badge":"b.png"},{"link":"http://127.0.0.1/p/2","title":"Second"}]}"""
        val posts = AppInfo().relatedPostsFromJson(reply)
        assertEquals(listOf("First", "Second"), posts.map { it.title })
        assertEquals("a.png", posts[0].imageUrl)
        // The same reply with success 0 yields no posts. Text that is not JSON yields an empty
        // list instead of an exception.
        assertTrue(AppInfo().relatedPostsFromJson(reply.replace("\"success\":1", "\"success\":0")).isEmpty())
        assertTrue(AppInfo().relatedPostsFromJson("<html>").isEmpty())
    }

    @Test
    fun downloadRegisteredFoundByFileIdAndDeleted() {
        val appInfo = AppInfo.fromJSONObject(JSONObject(programReply).getJSONObject("data"))
        val download = Download()
        download.completeFromAppInfo(appInfo, context)
        val id = download.registerDownload(context)
        assertTrue(id >= 0)
        // registerDownload both returns the new row id and stores it on the Download.
        assertEquals(id, download.id)

        val db = DBManager.getInstance(context)
        db.abrir()
        // id_fichero 991 is looked up as the string "991".
        val stored = db.getDownloadByFileId("991")!!
        assertEquals("org.example.notes", stored.packagename)
        assertEquals("21", stored.versioncode)
        // supported_abis is stored joined with commas.
        assertEquals("arm64-v8a,x86_64", stored.supportedAbis)
        // The worker names the file and records progress on the same row.
        stored.setName(stored.packagename!!, stored.fileId!!, "apk")
        stored.progress = 40
        db.updateDownload(stored)
        assertEquals(40, db.selectDownload(id)!!.progress)
        // The name set above, from package, file id and extension, is org.example.notes_991.apk,
        // and it finds the same row.
        assertEquals(id, db.getDownload("org.example.notes_991.apk")!!.id)
        // Updating the row did not add another one.
        assertEquals(1, db.downloads.size)

        db.deleteDownload(stored)
        assertNull(db.getDownloadByFileId("991"))
        db.cerrar()
    }

    @Test
    fun updateStoredIgnoredAndListed() {
        val db = DBManager.getInstance(context)
        db.abrir()
        // updateAppUpdate inserts an update whose package is not stored yet and rewrites it
        // otherwise, so the three calls here leave two rows.
        db.updateAppUpdate(Update().apply { packagename = "org.example.notes"; versionCode = "22"; nameApkFile = "n.apk" })
        db.updateAppUpdate(Update().apply { packagename = "org.example.maps"; versionCode = "3" })
        val update = db.getUpdate("org.example.notes")!!
        update.ignoreVersion = 1
        db.updateAppUpdate(update)

        val updates = db.getUpdates()
        assertEquals(2, updates.size)
        val notes = updates.first { it.packagename == "org.example.notes" }
        assertEquals(1, notes.ignoreVersion)
        assertEquals("22", notes.versionCode)
        // An update stored without ignoreVersion reads back as 0.
        assertEquals(0, updates.first { it.packagename == "org.example.maps" }.ignoreVersion)

        db.borrarUpdate("org.example.notes")
        assertNull(db.getUpdate("org.example.notes"))
        // Cards of apps the server sent without a package ask too.
        assertNull(db.getUpdate(null))
        db.cerrar()
    }

    @Test
    fun recentSearchesSavedListedNewestFirstAndDeleted() {
        val db = DBManager.getInstance(context)
        db.abrir()
        db.insertRecentSearch(RecentSearch().apply { query = "maps"; timestamp = "1000" })
        db.insertRecentSearch(RecentSearch().apply { query = "notes"; timestamp = "2000" })
        // Searching the same words again moves them to the top instead of adding a row.
        db.insertRecentSearch(RecentSearch().apply { query = "maps"; timestamp = "3000" })
        // maps at 3000 comes before notes at 2000.
        assertEquals(listOf("maps", "notes"), db.getRecentSearches().map { it.query })

        // deleteRecentSearches returns the number of rows removed: 1 the first time, and 0 once
        // the query is gone.
        assertEquals(1, db.deleteRecentSearches("maps"))
        assertEquals(0, db.deleteRecentSearches("maps"))
        assertEquals(listOf("notes"), db.getRecentSearches().map { it.query })
        db.cerrar()
    }
}
