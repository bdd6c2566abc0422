/*
 * Runs a debug screen that calls the web-service endpoints wrapped by WSHelper and writes
 * field-check reports into an on-screen console. Each button reaches a companion entry point. The
 * entry point first copies the URL typed in urlInput into Constantes.setUrlDebug, then launches a
 * coroutine on Dispatchers.IO that runs one private suspend check. A check builds a fresh WSHelper
 * with debugReceiver, parses the returned JSON and requires success == 1. It passes the payload to
 * a model's check method and sends the resulting text to callback, which appends it to
 * consoleDetails on the UI thread. onRunAllChecksClicked runs a long fixed list of these checks
 * one after another, separated by header lines, and everything depends on onCreate having set the
 * view fields first.
 */
package com.velvavik.activities.debug

import android.app.ActionBar
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.velvavik.R
import com.velvavik.activities.BaseActivity
import com.velvavik.models.AppInfo
import com.velvavik.models.FileInDownload
import com.velvavik.models.OldVersion
import com.velvavik.models.Permission
import com.velvavik.models.RelatedPost
import com.velvavik.models.ReportVT
import com.velvavik.models.ScreenShot
import com.velvavik.models.User
import com.velvavik.models.VideoYouTube
import com.velvavik.receivers.DebugReceiver
import com.velvavik.util.Constantes
import com.velvavik.util.WSHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity's fields hold the views that the companion handlers read. They are found in
 * onCreate and stay null until then, and the handlers and runnables reach them with !! or ?., so a
 * handler that runs before onCreate finishes its wiring will not find them.
 */
class ApiChecker : BaseActivity() {
    /**
     * One DebugReceiver, built with a null argument, is shared by each WSHelper created in this
     * class. Every check passes it together with this activity.
     */
    var debugReceiver: DebugReceiver = DebugReceiver(null)
    /**
     * Holds the API URL typed by the user. onCreate prefills it, and each click handler reads it
     * at click time to set the debug URL.
     */
    private var urlInput: EditText? = null
    /**
     * The console text view. callback, MyRunnable, RunnableClean, clearConsole and
     * checkPermissions write to it, and each of them does so on the UI thread.
     */
    private var consoleDetails: TextView? = null
    /**
     * The scroll container around the console, which the go-up and go-down console buttons move.
     */
    private var consoleScroll: ScrollView? = null


    /**
     * The saveUrlAndRun* methods share one pattern: store the typed URL first, then launch on a
     * new IO scope so the network request does not run on the UI thread. The scope is created per
     * click and not kept, so nothing in this class cancels the job if the activity goes away.
     */
    private fun saveUrlAndRunTopFeaturedByCategoryCheck(view: View) {
        Constantes.setUrlDebug(urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch { checkTopFeaturedByCategory() }
    }

    /**
     * Runs loadCategories. It is reached through onCategoriesCheckClicked and
     * onCategoriesButtonClick.
     */
    private fun saveUrlAndRunCategoriesCheck(view: View) {
        Constantes.setUrlDebug(urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch { loadCategories() }
    }

    /**
     * Runs the children listing of the fixed category 523 through loadCategoryChildren.
     */
    private fun saveUrlAndRunChildrenCheck(view: View) {
        Constantes.setUrlDebug(urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch { loadCategoryChildren() }
    }

    /**
     * Runs the floating-category listing, whose array is handed to checkCategories on the main
     * thread.
     */
    private fun saveUrlAndRunFloatingCategoriesCheck(view: View) {
        Constantes.setUrlDebug(urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch { loadFloatingCategories() }
    }

    /**
     * Runs fetchByStringKey with a fixed package-name string, which awaits checkIdProgram for that
     * key.
     */
    private fun saveUrlAndRunWhatsappCheck(view: View) {
        Constantes.setUrlDebug(urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch { fetchByStringKey("com.whatsapp") }
    }

    /**
     * Passes the same fixed package string plus a fixed hex string to loadIdProgram. The pair is
     * forwarded unchanged to WSHelper.getIdProgram.
     */
    private fun saveUrlAndRunIdProgramCheck(view: View) {
        Constantes.setUrlDebug(urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch { loadIdProgram("com.whatsapp", "556c6019249bbc0cab70495178d3a9d1") }
    }

    /**
     * Uses the same fixed pair as the program-id check, sent to the URL lookup by package name and
     * signature.
     */
    private fun saveUrlAndRunPackageMd5Check(view: View) {
        Constantes.setUrlDebug(urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch { fetchUrlByPackageMd5("com.whatsapp", "556c6019249bbc0cab70495178d3a9d1") }
    }

    /**
     * Runs the search check with a fixed query string. The results print without numbered markers.
     */
    private fun saveUrlAndRunClashCheck(view: View) {
        Constantes.setUrlDebug(urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch {
            checkSearch("Clash")
        }
    }

    /**
     * Builds AppInfoFetchTask with this activity and the fixed id 16786, and executes it from
     * inside the IO coroutine.
     */
    private fun saveUrlAndRunAppIdCheck(view: View) {
        Constantes.setUrlDebug(urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch {
            AppInfoFetchTask(this@ApiChecker, 16786).execute()
        }
    }

    /**
     * Runs the similar-apps check for the same fixed app id 16786.
     */
    private fun saveUrlAndRunSimilarsCheck(view: View) {
        Constantes.setUrlDebug(urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch {
            checkSimilars(16786)
        }
    }


    /**
     * Instance forwarder into the companion's reviews handler. It also stores the typed URL and
     * then runs checkReviews(16786).
     */
    fun onUrlButtonClick(checker: ApiChecker, view: View) {
        onReviewsCheckClicked(checker, view)
    }

    /**
     * Sends g and h to exchangeChecksum and prints User's field report for the returned data
     * object. loginAndLoadUser calls it with the logged-in user's id and checksum.
     */
    private suspend fun checkExchangeChecksum(g: String, h: String) {
        withContext(Dispatchers.IO) {
            val checker = this@ApiChecker
            // Each check builds its own WSHelper around this activity and the shared
            // debugReceiver. The result it gets back carries error, json and statusCode, and every
            // check branches on those three values.
            val json = WSHelper(checker, debugReceiver).exchangeChecksum(g, h)

            if (!json.error && json.json != null) {
                // The !! is covered by the null test on json just above.
                val json1 = json.json!!
                val obj = JSONObject(json1)
                // success defaults to 0, so a response without the key, or with any value other
                // than 1, prints nothing.
                var success = 0
                if (obj.has("success")) {
                    success = obj.getInt("success")
                }
                var data: JSONObject? = null
                if (obj.has("data")) {
                    data = obj.getJSONObject("data")
                }

                // Both conditions must hold. For example, success 1 with no data key also prints
                // nothing.
                if (success == 1 && data != null) {
                    val s = User().checkExchangeChecksumFieldsInfo(data)
                    withContext(Dispatchers.Main) {
                        checker.callback(s)
                    }
                }
            } else if (json.error && json.statusCode != 404) {
                // The error branch calls callback straight from the IO thread. callback hands the
                // message to the UI thread itself, so no withContext is needed. A 404 is skipped
                // silently. Since error is a Boolean that is true here, the printed line reads
                // true.
                checker.callback(json.error.toString())
            }
        }
    }

    // Runs the work in a global async job and waits for it to finish
    private suspend fun runAsyncAbis(g: Int) {
        GlobalScope.async {
            withContext(Dispatchers.IO) {
                loadAppAbis(g)
            }
        }.await()
    }

    /**
     * Reads the first entry of data.abis and prints AppInfo.checkFieldAppLanguagesAndAbis for it.
     * fetchAppLanguages uses the same AppInfo method on the languages array.
     */
    private suspend fun loadAppAbis(g: Int) {
        withContext(Dispatchers.IO) {
            val checker = this@ApiChecker
            val appAbis = WSHelper(checker, debugReceiver).getAppAbis(g)

            if (!appAbis.error && appAbis.json != null) {
                val json = appAbis.json!!
                val obj = JSONObject(json)

                val success = if (obj.has("success")) obj.getInt("success") else 0

                // JSONObject.isNull is true both when the key is absent and when it holds JSON
                // null. Either case leaves data null instead of throwing.
                val data: JSONObject? = if (obj.isNull("data")) null else obj.getJSONObject("data")
                var abis: JSONArray? = null
                // abis is read only when success is 1. A missing or null abis key leaves it null.
                if (success == 1 && data != null && !data.isNull("abis")) abis = data.getJSONArray(
                    "abis"
                )

                var first: JSONObject? = null
                // Only index 0 is checked. An empty array leaves first null, and nothing prints.
                if (abis != null && abis.length() > 0) first = abis.getJSONObject(0)

                if (success == 1 && first != null) {
                    val info = AppInfo()
                    val s = info.checkFieldAppLanguagesAndAbis(first)
                    withContext(Dispatchers.Main) {
                        checker.callback(s)
                    }
                }
            } else if (appAbis.error && appAbis.statusCode != 404) {
                checker.callback(appAbis.error.toString())
            }
        }
    }


    /**
     * Requests old versions of appId with the arguments 3 and 0, and prints one block per returned
     * entry. Each block is framed by its index, so two entries give ------0------ report
     * ------0------ followed by ------1------ report ------1------.
     */
    private suspend fun loadOldVersions(appId: Int) = withContext(Dispatchers.IO) {
        val process =
            WSHelper(this@ApiChecker, debugReceiver).oldVersions(appId, 3, 0)
        if (!process.error && process.json != null) {
            val json = JSONObject(process.json!!)
            val success =
                if (json.has("success")) json.getInt("success") else 0
            val data = if (json.has("data")) json.getJSONArray("data") else null
            // callback is used straight from IO here. Each call queues one console line, so the
            // header, the separators and the reports appear in call order.
            if (success == 1 && data != null) {
                callback("")
                callback("Fields check result:")
                callback("-------------------")
                for (i in 0 until data.length()) {
                    callback("------$i------")
                    callback(
                        OldVersion().checkFieldsOldVersions(
                            data.getJSONObject(i)
                        )
                    )
                    callback("------$i------")
                }
            }
        } else {
            // The error test sits inside the else. A result without error but with null json also
            // lands here and prints nothing.
            if (process.error && process.statusCode != 404)
                callback(process.error.toString())
        }
    }


    /**
     * Checks only the first screenshot entry of data through ScreenShot.checkFieldAppScreenshots,
     * then prints it from the main thread.
     */
    private suspend fun loadScreenShots(appId: Int) = withContext(Dispatchers.IO) {
        val process = WSHelper(this@ApiChecker, debugReceiver).getScreenShots(appId)
        if (!process.error && process.json != null) {
            val json = JSONObject(process.json!!)
            val success =
                if (json.has("success")) json.getInt("success") else 0
            val data = if (json.has("data")) json.getJSONArray("data") else null
            // An empty or absent data array leaves appData null and skips the check.
            val appData = if (data != null && data.length() > 0) data.getJSONObject(0) else null
            if (success == 1 && appData != null) {
                val sc = ScreenShot()
                val d = sc.checkFieldAppScreenshots(appData)
                withContext(Dispatchers.Main) {
                    callback(d)
                }
            }
        } else if (process.error && process.statusCode != 404)
            callback(process.error.toString())
    }


    /**
     * Uses the imported IO alias, which is Dispatchers.IO. It reads the video data object for
     * appId and prints VideoYouTube.checkFieldAppYoutubeVideos for it.
     */
    private suspend fun loadYoutubeVideo(appId: Int) = withContext(IO) {
        val process = WSHelper(this@ApiChecker, debugReceiver)
            .getVideoYoutube(appId)
        if (!process.error && process.json != null) {
            val json = JSONObject(process.json!!)
            val success = if (json.has("success")) json.getInt("success") else 0
            val data = if (json.has("data")) json.getJSONObject("data") else null
            // Only success gates this check, and data is then taken with !!. A success response
            // therefore has to carry a data object for the report to print.
            if (success == 1) {
                val v = VideoYouTube()
                val d = v.checkFieldAppYoutubeVideos(data!!)
                withContext(Dispatchers.Main) {
                    callback(d)
                }
            }
        } else if (process.error && process.statusCode != 404)
            callback(process.error.toString())
    }


    /**
     * withContext(IO, {...}) passes the block as an ordinary argument and runs the same as the
     * trailing-lambda form. The data array is not field-checked: its raw JSON text is printed as
     * one console entry.
     */
    private suspend fun loadCategories() = withContext(IO, {
        val process = WSHelper(this@ApiChecker, debugReceiver).getCategories()
        if (!process.error && process.json != null) {
            val json = JSONObject(process.json!!)
            val success = if (json.has("success")) json.getInt("success") else 0
            val data = if (json.has("data")) json.getJSONArray("data") else null
            if (success == 1 && data != null) {
                withContext(Dispatchers.Main) {
                    callback(data.toString())
                }
            }
        } else if (process.error && process.statusCode != 404) {
            callback(process.error.toString())
        }
    })


    /**
     * Lists the children of the fixed category 523. The array is handed, together with this
     * activity, to CategoryListChecker, which is started on the main thread.
     */
    private suspend fun loadCategoryChildren() {
        withContext(Dispatchers.IO) {
            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            val wsResultChildren = wsHelper.getCategoryChildren(523)
            if (!wsResultChildren.error && wsResultChildren.json != null) {
                var success = 0
                val jsonObjectResponse = JSONObject(wsResultChildren.json!!)
                if (jsonObjectResponse.has("success")) {
                    success = jsonObjectResponse.getInt("success")
                }
                val categories: JSONArray? = if (jsonObjectResponse.has("data"))
                    jsonObjectResponse.getJSONArray("data") else null
                if (success == 1 && categories != null) {
                    withContext(Dispatchers.Main) {
                        CategoryListChecker(categories, this@ApiChecker).execute()
                    }
                }
            } else if (wsResultChildren.error && wsResultChildren.statusCode != 404) {
                    callback(wsResultChildren.error.toString())
                }
        }
    }

    /**
     * Fetches the virus report for appId and passes ReportVT.checkFieldsVirusReport's result to
     * logFieldsResult on the main thread.
     */
    private suspend fun loadVirusReport(appId: Int) {
        withContext(Dispatchers.IO) {
            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            val wsResultVirusReport = wsHelper.getVirusReport(appId)
            if (!wsResultVirusReport.error && wsResultVirusReport.json != null) {
                var success = 0
                val jsonObjectResponse = JSONObject(wsResultVirusReport.json!!)
                if (jsonObjectResponse.has("success")) {
                    success = jsonObjectResponse.getInt("success")
                }
                // dataMoment starts as the data object. When data holds a report object, it is
                // narrowed to that nested object, so both response shapes reach the same ReportVT
                // check.
                var dataMoment = if (jsonObjectResponse.has("data")) {
                    jsonObjectResponse.getJSONObject("data") } else { null }
                if (dataMoment!!.has("report")) {
                    dataMoment = dataMoment.getJSONObject("report") }
                // success is tested only after the report narrowing above, so the shape of data is
                // settled before the success flag is consulted.
                if (success == 1) {
                    val reportVT = ReportVT()
                    val precisionEntries = reportVT.checkFieldsVirusReport(dataMoment!!)
                    withContext(Dispatchers.Main) {
                        logFieldsResult(precisionEntries)
                    }
                }
            } else if (wsResultVirusReport.error && wsResultVirusReport.statusCode != 404) {
                callback(wsResultVirusReport.error.toString())
            }

        }
    }

    /**
     * The floating-category array goes whole to checkCategories on the main thread.
     */
    private suspend fun loadFloatingCategories() {
        withContext(Dispatchers.IO) {
            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            val wsResultFC = wsHelper.getFloatingCategories()
            if (!wsResultFC.error && wsResultFC.json != null) {
                var success = 0
                val jsonObjectResponse = JSONObject(wsResultFC.json!!)
                if (jsonObjectResponse.has("success")) {
                    success = jsonObjectResponse.getInt("success")
                }
                val categories: JSONArray? = if (jsonObjectResponse.has("data")) {
                    jsonObjectResponse.getJSONArray("data")
                } else { null }
                if (success == 1 && categories != null) {
                    withContext(Dispatchers.Main) {
                        checkCategories(categories)
                    }
                }
            } else if (wsResultFC.error && wsResultFC.statusCode != 404) {
                callback(wsResultFC.error.toString())
            }
        }
    }

    /**
     * Looks up a program id from lookupKey and lookupExtra. The entries from
     * AppInfo.checkFieldIdProgram are printed through logPlainFieldsResult on the main thread.
     */
    private suspend fun loadIdProgram(lookupKey: String, lookupExtra: String) {
        withContext(Dispatchers.IO) {
            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            val wsResultId = wsHelper.getIdProgram(lookupKey, lookupExtra)
            if (!wsResultId.error && wsResultId.json != null) {
                var success = 0
                val jsonObjectResponse = JSONObject(wsResultId.json!!)
                if (jsonObjectResponse.has("success")) {
                    success = jsonObjectResponse.getInt("success")
                }
                val dataObjectId: JSONObject? = if (jsonObjectResponse.has("data")) {
                    jsonObjectResponse.getJSONObject("data")
                } else { null }
                if (success == 1 && dataObjectId != null) {
                    val appInfo = AppInfo()
                    val idProgramEntries = appInfo.checkFieldIdProgram(dataObjectId)
                    withContext(Dispatchers.Main) {
                        logPlainFieldsResult(idProgramEntries)
                    }
                }
            } else if (wsResultId.error && wsResultId.statusCode != 404) {
                callback(wsResultId.error.toString())
            }
        }
    }


    // Runs the check for the given key on the IO dispatcher and waits for it to finish
    private suspend fun fetchByStringKey(key: String) {
        // The async job lives in GlobalScope, so it is not a child of the caller's coroutine.
        // await still suspends the caller until the job ends, and it rethrows the job's failure in
        // the caller.
        GlobalScope.async {
            withContext(Dispatchers.IO) {
                checkIdProgram(key)
            }
        }.await()
    }

    /**
     * Follows the same shape as loadAppAbis, but reads data.languages and hands the first entry's
     * report to reportFieldsAlt on the main thread.
     */
    private suspend fun fetchAppLanguages(ID: Int) {
        withContext(Dispatchers.IO) {
            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            val fileJsonResponse = wsHelper.getAppLanguages(ID)

            if (!fileJsonResponse.error && fileJsonResponse.json != null) {
                val jsonResponse = JSONObject(fileJsonResponse.json!!)
                var success = 0
                var jsonData: JSONObject? = null
                var jsonArray: JSONArray? = null

                var JObjeto: JSONObject? = null

                if (jsonResponse.has("success")) {
                    success = jsonResponse.getInt("success")
                }

                if (!jsonResponse.isNull("data")) {
                    jsonData = jsonResponse.getJSONObject("data")
                }

                // languages is read only when success is 1 and data exists. A null or missing
                // languages key leaves jsonArray null.
                if (success == 1 && jsonData != null && !jsonData.isNull("languages")) {
                    jsonArray = jsonData.getJSONArray("languages")
                }

                if (jsonArray != null && jsonArray.length() > 0) {
                    JObjeto = jsonArray.getJSONObject(0)
                }

                // Requires success 1 and a non-empty languages array. Index 0 is the only entry
                // checked.
                if (success == 1 && JObjeto != null)  {
                    val item = AppInfo()

                    val s2 = item.checkFieldAppLanguagesAndAbis(JObjeto)

                    withContext(Dispatchers.Main) {
                        reportFieldsAlt(s2)
                    }
                }
            } else {
                // Ignorar o erro 404
                if (fileJsonResponse.error && fileJsonResponse.statusCode != 404) {
                    callback(fileJsonResponse.error.toString())
                }
            }
        }
    }

    /**
     * This body is parsed as a top-level JSON array with no success wrapper. The device array goes
     * to CheckNpgStableAppsFields, invoked on the main thread. A body that is not a JSON array
     * makes the JSONArray constructor throw.
     */
    private suspend fun fetchNpgDevices() {
        withContext(Dispatchers.IO) {
            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            val fileJsonResponse = wsHelper.getNpgDevices()

            if (!fileJsonResponse.error && fileJsonResponse.json != null) {
                val allDevices = JSONArray(fileJsonResponse.json!!)
                withContext(Dispatchers.Main) {
                    CheckNpgStableAppsFields(this@ApiChecker, allDevices)()
                }
            } else {
                // Ignorar o erro 404 somente para a requisição de devices
                if (fileJsonResponse.error && fileJsonResponse.statusCode != 404) {
                    callback(fileJsonResponse.error.toString())
                }
            }
        }
    }

    /**
     * Works like fetchNpgDevices, but the top-level array of versions is handed to
     * CheckNpgVersionsFields on the main thread.
     */
    private suspend fun fetchNpgStableVersions() {
        withContext(Dispatchers.IO) {
            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            val fileJsonResponse = wsHelper.getNpgStableVersions()

            if (!fileJsonResponse.error && fileJsonResponse.json != null) {
                val allVersions = JSONArray(fileJsonResponse.json!!)
                withContext(Dispatchers.Main) {
                    CheckNpgVersionsFields(this@ApiChecker, allVersions)()
                }
            } else {
                // Ignorar o erro 404 somente para a requisição de versões
                if (fileJsonResponse.error && fileJsonResponse.statusCode != 404) {
                    callback(fileJsonResponse.error.toString())
                }
            }
        }
    }


    /**
     * Reads the first entry of data.permissions_concern and appends
     * Permission.checkAppPermissions's text straight to consoleDetails on Main. The ?. skips the
     * append when the view is not set.
     */
    private suspend fun checkPermissions(requestId: Int) {
        withContext(Dispatchers.IO) {
            val global = this@ApiChecker
            val permissions = WSHelper(global, debugReceiver).getPermissions(
                requestId
            )
            if (!permissions.error && permissions.json != null) {
                val json = JSONObject(permissions.json!!)
                val success = if (json.has("success")) json.getInt("success") else 0
                // isNull covers both an absent and a JSON-null data value, leaving data null in
                // either case.
                val data = if (!json.isNull("data")) json.getJSONObject("data") else null
                val appBeans =
                    if (success == 1 && (data != null) && !data.isNull("permissions_concern")
                    ) data.getJSONArray(
                        "permissions_concern"
                    ) else null
                val appInfo =
                    if (appBeans != null && appBeans.length() > 0) appBeans.getJSONObject(0) else null
                if (success == 1 && appInfo != null) {

                    val permission = Permission()
                    val textFound = permission.checkAppPermissions(appInfo)

                    withContext(Dispatchers.Main) {
                        global.consoleDetails?.append("\n$textFound")
                    }
                }

            } else if (permissions.error && permissions.statusCode != 404) {
                callback(permissions.error.toString())
            }
        }
    }

    /**
     * Only the success flag is read. On success a single header line is printed, and the data
     * itself is not inspected.
     */
    private suspend fun checkPositivesList(positivesId: String) {
        withContext(Dispatchers.IO) {
            val global = this@ApiChecker
            val positives = WSHelper(global, debugReceiver)
                .getPositivesList(positivesId)

            if (!positives.error && positives.json != null) {
                val json = JSONObject(positives.json!!)
                val success = if (json.has("success")) json.getInt("success") else 0
                if (success == 1) {
                    withContext(Dispatchers.Main) {
                        global.callback("Positives list check result:")
                    }
                }
            } else if (positives.error && positives.statusCode != 404) {
                callback(positives.error.toString())
            }
        }
    }

    private suspend fun runProgramDayCheck() {
        GlobalScope.async {
            withContext(Dispatchers.IO) {
                this@ApiChecker.callback("Program of the day check result:")
            }
        }.await()
    }

    /**
     * Requests recent apps for category 521 with the arguments 3 and 0. Each entry gets
     * AppInfo.checkFieldsAppInList inside numbered markers. There is no error branch, so a failed
     * request prints nothing.
     */
    private suspend fun checkRecentByCategory() {
        withContext(Dispatchers.IO) {
            val global = this@ApiChecker
            val apps = WSHelper(global, debugReceiver).getRecentByCategory(521, 3, 0)

            if (!apps.error && apps.json != null) {
                val json = JSONObject(apps.json!!)
                val success = if (json.has("success")) json.getInt("success") else 0
                val data = if (json.has("data")) json.getJSONArray("data") else null

                if (success == 1 && (data != null)) {
                    callback("")
                    callback("Fields check result:")
                    callback("-------------------")
                    // 0..<n is the same half-open range as 0 until n, so index n itself is never
                    // read.
                    for (i in 0..<data.length()) {
                        callback("------$i------")
                        val appInfo = AppInfo()
                        val fieldsFilteredFound = appInfo.checkFieldsAppInList(
                            data.getJSONObject(i)
                        )
                        callback(fieldsFilteredFound)
                        callback("------$i------")
                    }
                }
            }
        }
    }

    /**
     * Works like checkRecentByCategory but without a category id. It is also silent when the
     * request fails.
     */
    private suspend fun checkRecentFeatured() {
        withContext(Dispatchers.IO) {
            val global = this@ApiChecker
            val apps = WSHelper(global, debugReceiver).getRecentFeatured(3, 0)

            if (!apps.error && apps.json != null) {
                val json = JSONObject(apps.json!!)
                val success = if (json.has("success")) json.getInt("success") else 0
                val data = if (json.has("data")) json.getJSONArray("data") else null

                if (success == 1 && (data != null)) {
                    callback("")
                    callback("Fields check result:")
                    callback("-------------------")
                    for (i in 0..<data.length()) {
                        callback("------$i------")
                        val appInfo = AppInfo()
                        val fieldsFilteredFound = appInfo.checkFieldsAppInList(
                            data.getJSONObject(i)
                        )
                        callback(fieldsFilteredFound)
                        callback("------$i------")
                    }
                }
            }
        }
    }


    /**
     * Callable from any thread. The message is wrapped in MyRunnable and given to runOnUiThread,
     * which runs it at once when already on the UI thread and otherwise queues it. Lines sent from
     * one thread therefore appear in call order.
     */
    internal fun callback(message: String) {
        val r = MyRunnable(message)
        this.runOnUiThread(r)
    }


    // -------------------------------------------------
    // FUNCIÓN (recent)
    // -------------------------------------------------
    private suspend fun checkRecentFields() {
        // Checks the plain recent list with the arguments 3 and 0, and prints each entry inside
        // numbered markers. Failures print nothing because there is no error branch.
        withContext(Dispatchers.IO) {
            val response = WSHelper(this@ApiChecker, debugReceiver)
                .getRecent(3, 0)

            if (!response.error && response.json != null) {
                val jsonObject = JSONObject(response.json!!)
                val success = if (jsonObject.has("success")) jsonObject.getInt("success") else 0
                val dataS = if (jsonObject.has("data")) jsonObject.getJSONArray("data") else null

                if (success == 1 && dataS != null) {
                    callback("")
                    callback("Fields check result:")
                    callback("-------------------")

                    for (i in 0 until dataS.length()) {
                        callback("------$i------")
                        val appData = dataS.getJSONObject(i)
                        callback(AppInfo().checkFieldsAppInList(appData))
                        callback("------$i------")
                    }
                }
            }
        }
    }
	
	
    // -------------------------------------------------
    // FUNCIÓN (related posts)
    // -------------------------------------------------
    private suspend fun checkRelatedPost(appId: Int) {
        // Requests related posts for appId with the arguments 1 and 0 and checks only the first
        // entry. The report is shown through ShowMessageText, built with this activity and the
        // report and invoked on the main thread.
        withContext(Dispatchers.IO) {
            val response = WSHelper(this@ApiChecker, debugReceiver)
                .relatedPosts(appId, 1, 0)

            // data is a second name for response, and both refer to the same result object.
            val data = response

            if (!data.error && data.json != null) {
                val jsonObject = JSONObject(data.json!!)
                val success = if (jsonObject.has("success")) jsonObject.getInt("success") else 0
                val dataS = if (jsonObject.has("data")) jsonObject.getJSONArray("data") else null
				
                val dataSObject = if (dataS != null && dataS.length() > 0) { dataS.getJSONObject(0) } else { null }

                if (success == 1 && dataSObject != null) {
                    val relatedPost = RelatedPost()
					val retorno = relatedPost.checkRelatedPostInfo(dataSObject)
					
					withContext(Dispatchers.Main) {
						ShowMessageText(this@ApiChecker, retorno)()
					}
                }
            } else if (data.error) {
                // Same rule in nested form: only errors whose status is not 404 are printed.
                if (data.statusCode != 404) {
                    callback(data.error.toString())
                }
            }
        }
    }

    // ---------- [ REPLIES ] ----------
    private suspend fun checkReplies(appId: Int) {
        // Requests replies for appId with the arguments 3 and 0; the handlers pass 13211. The
        // whole array goes to CheckRepliesInfo on the main thread.
        withContext(Dispatchers.IO) {
            val response = WSHelper(this@ApiChecker, debugReceiver)
                .getReplies(appId, 3, 0)

            if (!response.error && response.json != null) {
                val jsonObject = JSONObject(response.json!!)
                val success = if (jsonObject.has("success")) jsonObject.getInt("success") else 0
                val dataS = if (jsonObject.has("data")) jsonObject.getJSONArray("data") else null

                if (success == 1 && dataS != null) {
					withContext(Dispatchers.Main) {
						CheckRepliesInfo(dataS, this@ApiChecker)()
					}
                }
            } else if (response.error) {
                if (response.statusCode != 404) {
                    callback(response.error.toString())
                }
            }
        }
    }
	
    // ---------- [ REVIEW ] ----------
    private suspend fun checkReviews(appId: Int) {
        // Requests reviews for appId with the arguments 3 and 0. The array goes, with this
        // activity, to ReviewCheckJob's ReviewCheckJob method on the main thread.
        withContext(Dispatchers.IO) {
            val response = WSHelper(this@ApiChecker, debugReceiver).getReviews(appId, 3, 0)

            if (!response.error && response.json != null) {
                val jsonObject = JSONObject(response.json!!)
                val success = if (jsonObject.has("success")) jsonObject.getInt("success") else 0
                val dataS = if (jsonObject.has("data")) jsonObject.getJSONArray("data") else null

                if (success == 1 && dataS != null) {
					withContext(Dispatchers.Main) {
						ReviewCheckJob().ReviewCheckJob(this@ApiChecker, dataS)
					}
                }
            } else if (response.error) {
                if (response.statusCode != 404) {
                    callback(response.error.toString())
                }
            }
        }
    }


    // === FIELDS ===

    private fun setupRunAllButton() {
        // Attaches the run-all listener. onCreate calls it among the other button bindings, so it
        // depends on the layout already being set.
        findViewById<Button>(R.id.bt_run_all).setOnClickListener(ApiCheckerRunAllChecksClickListener(this))
    }

    /**
     * Requests top apps for category 523 with the arguments 3 and 0. There is no error branch, so
     * a failed request prints nothing.
     */
    private suspend fun checkTopByCategory() {

        withContext(Dispatchers.IO) {

            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            val respuesta = wsHelper.getTopByCategory(523, 3, 0)

            if (!respuesta.error && respuesta.json != null) {
                val json = JSONObject(respuesta.json!!)

                var result = 0
                var data: JSONArray? = null

                if (json.has("success")) {
                    result = json.getInt("success")
                }

                if (json.has("data")) {
                    data = json.getJSONArray("data")
                }

                if (result == 1 && data != null) {

                    callback("")
                    callback("Fields check result:")
                    callback("-------------------")

                    for (i in 0 until data.length()) {

                        /// check App fields
                        callback("------$i------")
                        callback(AppInfo().checkFieldsAppInList(data.getJSONObject(i)))
                        callback("------$i------")
                    }
                }
            }
        }
    }

    private suspend fun checkTopByChildCategory() {

        withContext(Dispatchers.IO) {

            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            // childCategoryId stays -1 when the children request fails or has no data key. The
            // second request below is still made, then with -1.
            var childCategoryId = -1
            var respuesta = wsHelper.getCategoryChildren(523)

            if (!respuesta.error && respuesta.json != null) {
                val json = JSONObject(respuesta.json!!)

                if (json.has("data")) {
                    val data = json.getJSONArray("data")
                    // Takes the id of the first child only. For example, data
                    // [{"id":530},{"id":531}] gives 530.
                    childCategoryId = data.getJSONObject(0).getInt("id")
                }
            }

            // respuesta is reused for the second request, so the first result is no longer
            // reachable after this line.
            respuesta = wsHelper.getTopByChildCategory(childCategoryId, 3, 0)

            if (!respuesta.error && respuesta.json != null) {
                val json = JSONObject(respuesta.json!!)

                var result = 0
                var data: JSONArray? = null

                if (json.has("success")) {
                    result = json.getInt("success")
                }

                if (json.has("data")) {
                    data = json.getJSONArray("data")
                }

                if (result == 1 && data != null) {

                    callback("")
                    callback("Fields check result:")
                    callback("-------------------")

                    for (i in 0 until data.length()) {

                        /// check App fields
                        callback("------$i------")
                        callback(AppInfo().checkFieldsAppInList(data.getJSONObject(i)))
                        callback("------$i------")
                    }
                }
            }
        }
    }

    /**
     * Uses the same two-step lookup as checkTopByChildCategory, but the id comes from the first
     * floating category. It is then passed to getTopByFloatingCategory with 3 and 0.
     */
    private suspend fun checkTopByFloatingCategory() {

        withContext(Dispatchers.IO) {

            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            var childCategoryId = -1
            var respuesta = wsHelper.getFloatingCategories()

            if (!respuesta.error && respuesta.json != null) {
                val json = JSONObject(respuesta.json!!)

                if (json.has("data")) {
                    val data = json.getJSONArray("data")
                    // childCategoryId holds a floating-category id in this method. The -1 fallback
                    // applies the same way as in checkTopByChildCategory.
                    childCategoryId = data.getJSONObject(0).getInt("id")
                }
            }

            respuesta = wsHelper.getTopByFloatingCategory(childCategoryId, 3, 0)

            if (!respuesta.error && respuesta.json != null) {
                val json = JSONObject(respuesta.json!!)

                var result = 0
                var data: JSONArray? = null

                if (json.has("success")) {
                    result = json.getInt("success")
                }

                if (json.has("data")) {
                    data = json.getJSONArray("data")
                }

                if (result == 1 && data != null) {

                    callback("")
                    callback("Fields check result:")
                    callback("-------------------")

                    for (i in 0 until data.length()) {

                        /// check App fields
                        callback("------$i------")
                        callback(AppInfo().checkFieldsAppInList(data.getJSONObject(i)))
                        callback("------$i------")
                    }
                }
            }
        }
    }

    /**
     * Each similar-app entry is checked with AppInfo.checkFieldsSimilars rather than
     * checkFieldsAppInList. There is no error branch.
     */
    private suspend fun checkSimilars(appId: Int) {

        withContext(Dispatchers.IO) {

            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            val respuesta = wsHelper.similars(appId, 3, 0)

            if (!respuesta.error && respuesta.json != null) {
                val json = JSONObject(respuesta.json!!)

                var result = 0
                var data: JSONArray? = null

                if (json.has("success")) {
                    result = json.getInt("success")
                }

                if (json.has("data")) {
                    data = json.getJSONArray("data")
                }

                if (result == 1 && data != null) {

                    callback("")
                    callback("Fields check result:")
                    callback("-------------------")

                    for (i in 0 until data.length()) {

                        /// check App fields
                        callback("------$i------")
                        callback(AppInfo().checkFieldsSimilars(data.getJSONObject(i)))
                        callback("------$i------")
                    }
                }
            }
        }
    }

    /**
     * Sends a password-recovery mail request. On success it invokes ShowSuccessCount with this
     * activity and result on the main thread.
     */
    private suspend fun checkRecoverPassword(username: String, email: String) {

        withContext(Dispatchers.IO) {

            // result is declared outside the branches, and by the time ShowSuccessCount receives
            // it, it can only be 1.
            var result = 0
            val wsHelper = WSHelper(this@ApiChecker, debugReceiver)
            val respuesta = wsHelper.recoverPasswordMail(username, email)

            if (!respuesta.error && respuesta.json != null) {
                val json = JSONObject(respuesta.json!!)

                if (json.has("success")) {
                    result = json.getInt("success")
                }

                if (result == 1) {

                    withContext(Dispatchers.Main) {
                        ShowSuccessCount(this@ApiChecker, result)()
                    }
                }

            } else if (respuesta.error && respuesta.statusCode != 404) {
                callback(respuesta.error.toString())
            }
        }
    }




    /**
     * Search results sit under data.results, not directly in data. Each result is checked with
     * checkFieldsAppInList and printed without the numbered markers the list checks use. The loop
     * runs on the main thread, so the per-result checking happens there too.
     */
    private suspend fun checkSearch(query: String): Unit = withContext(Dispatchers.IO)
    {
        val helper = WSHelper(this@ApiChecker, debugReceiver)
        val respuesta = helper.search(query, 3, 0)
        // Here error alone picks the branch. An error response prints unless it is a 404, and a
        // non-error response with null json prints nothing.
        if (!respuesta.error)
        {
            if (respuesta.json != null)
            {
                val json = JSONObject(respuesta.json!!)
                val success = if (json.has("success")) json.getInt("success") else 0
                val data = if (json.has("data")) json.getJSONObject("data") else null
                val results = if (data!!.has("results")) data.getJSONArray("results") else null
                if (success == 1)
                {
                    withContext(Dispatchers.Main)
                    {
                        if (results != null)
                        {
                            for (i in 0 until results.length())
                            {
                                callback(AppInfo().checkFieldsAppInList(results.getJSONObject(i)))
                            }
                        }
                    }
                }
            }
        }
        else
        {
            if (respuesta.statusCode != 404)
            {
                callback(respuesta.error.toString())
            }
        }
    }

    /**
     * Checks the resumed file-URL response. data goes to
     * FileInDownload.checkFieldsDownloadUrlByFileId, the same check fetchUrlByFileId uses, and the
     * text prints from the main thread.
     */
    private suspend fun checkUrlByFileId(file_id: String): Unit = withContext(Dispatchers.IO)
    {
        val helper = WSHelper(this@ApiChecker, debugReceiver)
        val respuesta = helper.getUrlByFileIdResume(file_id)
        if (!respuesta.error)
        {
            if (respuesta.json != null)
            {
                val json = JSONObject(respuesta.json!!)
                val success = if (json.has("success")) json.getInt("success") else 0
                val data = if (json.has("data")) json.getJSONObject("data") else null
                if (success == 1)
                {
                    val file = FileInDownload()
                    val dataFields = file.checkFieldsDownloadUrlByFileId(data!!)
                    withContext(Dispatchers.Main)
                    {
                        callback(dataFields)
                    }
                }
            }
        }
        else
        {
            if (respuesta.statusCode != 404)
            {
                callback(respuesta.error.toString())
            }
        }
    }

    /**
     * Requests the top list with the arguments 3 and 0. Because error and json are tested
     * together, a non-error result with null json reaches the else, and its own error test then
     * prints nothing.
     */
    private suspend fun checkTop(): Unit = withContext(Dispatchers.IO)
    {
        val wrh = WSHelper(this@ApiChecker, debugReceiver)
        val payload = wrh.getTop(3, 0)
        if (!payload.error && payload.json != null)
        {
            val json = JSONObject(payload.json!!)
            val success = if (json.has("success")) json.getInt("success") else 0
            val data = if (json.has("data")) json.getJSONArray("data") else null
            if (success == 1)
            {
                if (data != null)
                {
                    callback("")
                    callback("Fields check result:")
                    callback("-------------------")
                    for (i in 0 until data.length())
                    {
                        callback("------$i------")
                        val ai = AppInfo()
                        val dataStr = data.getJSONObject(i)
                        val fields = ai.checkFieldsAppInList(dataStr)
                        callback(fields)
                        callback("------$i------")
                    }
                }
            }
        }
        else
        {
            if (payload.error && payload.statusCode != 404)
            {
                callback(payload.error.toString())
            }
        }
    }

    /**
     * Works like checkTop but against getTopFeatured, with the same 3 and 0 arguments and the same
     * marker layout.
     */
    private suspend fun checkTopFeatured(): Unit = withContext(Dispatchers.IO)
    {
        val wrh = WSHelper(this@ApiChecker, debugReceiver)
        val payload = wrh.getTopFeatured(3, 0)
        if (!payload.error && payload.json != null)
        {
            val json = JSONObject(payload.json!!)
            val success = if (json.has("success")) json.getInt("success") else 0
            val data = if (json.has("data")) json.getJSONArray("data") else null
            if (success == 1)
            {
                if (data != null)
                {
                    callback("")
                    callback("Fields check result:")
                    callback("-------------------")
                    for (i in 0 until data.length())
                    {
                        callback("------$i------")
                        val ai = AppInfo()
                        val dataStr = data.getJSONObject(i)
                        val fields = ai.checkFieldsAppInList(dataStr)
                        callback(fields)
                        callback("------$i------")
                    }
                }
            }
        }
        else
        {
            if (payload.error && payload.statusCode != 404)
            {
                callback(payload.error.toString())
            }
        }
    }

    /**
     * Requests featured top apps for category 525. Unlike checkTop, there is no error branch, so
     * failures print nothing.
     */
    private suspend fun checkTopFeaturedByCategory(): Unit = withContext(Dispatchers.IO)
    {
        val wrh = WSHelper(this@ApiChecker, debugReceiver)
        val respuesta = wrh.getTopFeaturedByCategory(525, 3, 0)
        if (!respuesta.error)
        {
            if (respuesta.json != null)
            {
                val json = JSONObject(respuesta.json!!)
                val success = if (json.has("success")) json.getInt("success") else 0
                val data = if (json.has("data")) json.getJSONArray("data") else null
                if (success == 1)
                {
                    if (data != null)
                    {
                        callback("")
                        callback("Fields check result:")
                        callback("-------------------")
                        for (i in 0 until data.length())
                        {
                            callback("------$i------")
                            val ai = AppInfo()
                            val dataStr = data.getJSONObject(i)
                            val fields = ai.checkFieldsAppInList(dataStr)
                            callback(fields)
                            callback("------$i------")
                        }
                    }
                }
            }
        }
    }

    /**
     * Signs up a new test user on each run and prints User.checkFieldsUserInfo for data.udata from
     * the main thread.
     */
    private suspend fun checkSignup(): Unit = withContext(Dispatchers.IO)
    {
        val time = System.currentTimeMillis().toString()
        // The tag is the last six digits of the millisecond clock text. A clock value ending in
        // 654321 gives tag 654321 and username devtest654321, and the same tag recurs every
        // 1,000,000 ms.
        val tag = time.substring(time.length - 6)
        val username = "devtest$tag"
        val email = "devtest$tag@mail.example"
        val password = "devtest$tag"
        val helper = WSHelper(this@ApiChecker, debugReceiver)
        val respuesta = helper.signup(username, password, email)
        if (!respuesta.error)
        {
            if (respuesta.json != null)
            {
                val json = JSONObject(respuesta.json!!)
                val success = if (json.has("success")) json.getInt("success") else 0
                val data = if (json.has("data")) json.getJSONObject("data") else null
                // udata is null when data is missing or has no udata key. Either way the user
                // report is skipped.
                val udata = if (data != null)
                {
                    if (data.has("udata")) data.getJSONObject("udata") else null
                }
                else
                {
                    null
                }
                if (success == 1)
                {
                    if (udata != null)
                    {
                        val user = User().checkFieldsUserInfo(udata)
                        withContext(Dispatchers.Main)
                        {
                            callback(user)
                        }
                    }
                }
            }
        }
        else
        {
            if (respuesta.statusCode != 404)
            {
                callback(respuesta.error.toString())
            }
        }
    }




    // region fetchUrlByFileId : GetUrlByFileId
    private suspend fun fetchUrlByFileId(fileId:String) {

        // Fetches the full download URL for fileId and prints FileInDownload's field check on the
        // main thread.
        withContext(Dispatchers.IO) {
            val responseWSHelper = WSHelper(this@ApiChecker, debugReceiver).getUrlByFileId(fileId)

            if (!responseWSHelper.error && responseWSHelper.json != null){
                var json: JSONObject
                var success = 0
                var jsonData: JSONObject? = null

                json = JSONObject(responseWSHelper.json!!)
                if(json.has("success")){
                   success = json.getInt("success")
                }
                if(json.has("data")){
                    jsonData = json.getJSONObject("data")
                }

                if(success == 1){
                    // Uses the same FileInDownload check as checkUrlByFileId, so both file-URL
                    // endpoints are compared against one set of fields.
                    val fileInDownload = FileInDownload().checkFieldsDownloadUrlByFileId(jsonData!!)
                    withContext(Dispatchers.Main) {
                        // Esto es seguro: vuelves al hilo principal de UI
                        callback(fileInDownload)
                    }
                }
            } else if (responseWSHelper.error && responseWSHelper.statusCode != 404) {
                // Prints the error as a template string, which gives the same text as
                // error.toString().
                callback("${responseWSHelper.error}")
            }

        }

    }
    // endregion fetchUrlByFileId

    // region checkRequestInEea : isInEeaOrUnknown
    private suspend fun checkRequestInEea() {
        // This endpoint has no success wrapper. The boolean is_request_in_eea_or_unknown is
        // printed, and a missing key prints false because isInEea starts as false.
        withContext(Dispatchers.IO) {
            val responseWSHelper = WSHelper(this@ApiChecker, debugReceiver).isInEeaOrUnknown()

            if (!responseWSHelper.error && responseWSHelper.json != null){
                var json: JSONObject
                var isInEea = false

                json = JSONObject(responseWSHelper.json!!)
                if(json.has("is_request_in_eea_or_unknown")){
                    isInEea = json.getBoolean("is_request_in_eea_or_unknown")
                }

                withContext(Dispatchers.Main) {
                    callback(isInEea.toString())
                }

            } else if (responseWSHelper.error && responseWSHelper.statusCode != 404) {
                callback("${responseWSHelper.error}")
            }

        }

    }
    // endregion

    // region loginAndLoadUser : WSHelper.login
    private suspend fun loginAndLoadUser(userMail:String,pass:String) {

        // Logs in with userMail and pass. When udata holds both id and checksum, it runs
        // checkExchangeChecksum with them, then prints User.checkFieldsUserInfo for udata.
        withContext(Dispatchers.IO) {
            val responseWSHelper = WSHelper(this@ApiChecker, debugReceiver).login(userMail, pass)

            if (!responseWSHelper.error && responseWSHelper.json != null){
                var json: JSONObject
                var success = 0
                var jsonData: JSONObject? = null

                json = JSONObject(responseWSHelper.json!!)
                if(json.has("success")){
                    success = json.getInt("success")
                }
                if(json.has("data")){
                    jsonData = json.getJSONObject("data")
                }
                var jsonUdata: JSONObject? = null
                if (jsonData != null && jsonData.has("udata")){
                    jsonUdata = jsonData.getJSONObject("udata")
                }

                // JSONObject.getString coerces a numeric value to text, so a numeric id still
                // yields a String here.
                val userIdLogin = jsonUdata?.let { objUdata ->
                    if (objUdata.has("id")) objUdata.getString("id") else null
                }
                val checksumLogin = jsonUdata?.let { objUdata ->
                    if (objUdata.has("checksum")) objUdata.getString("checksum") else null
                }
                // checkExchangeChecksum suspends until it finishes, so its output comes before the
                // login field report. It runs whether or not success is 1.
                if (userIdLogin != null && checksumLogin != null) {
                    checkExchangeChecksum(userIdLogin, checksumLogin)
                }
                if(success == 1 && jsonUdata != null){
                    val loginFields = User().checkFieldsUserInfo(jsonUdata)
                    withContext(Dispatchers.Main) {
                        callback(loginFields)
                    }
                }
            } else if (responseWSHelper.error && responseWSHelper.statusCode != 404) {
                callback("${responseWSHelper.error}")
            }

        }

    }
    // endregion loginAndLoadUser

    // region fetchUrlByPackageMd5 : GetUrlByPackageNameMd5Signature
    private suspend fun fetchUrlByPackageMd5(packageName:String, md5:String) {

        // Looks up an app URL by package name and signature string and prints
        // AppInfo.checkFieldUrlByPackageNameMd5 for the resulting object.
        withContext(Dispatchers.IO) {
            val responseWSHelper = WSHelper(this@ApiChecker, debugReceiver).getUrlByPackagenameMd5signature(packageName, md5)

            if (!responseWSHelper.error && responseWSHelper.json != null){
                var json: JSONObject
                var success = 0
                var jsonData: JSONObject? = null

                json = JSONObject(responseWSHelper.json!!)
                if(json.has("success")){
                    success = json.getInt("success")
                }
                if(json.has("data")){
                    jsonData = json.getJSONObject("data")
                }

                if(json.has("app_url")){
                    // When the response has an app_url key, jsonData becomes data's app_url
                    // object. The ?. leaves jsonData null if data was missing, and the success
                    // test below then skips the check.
                    jsonData = jsonData?.getJSONObject("app_url")
                }

                if(success == 1 && jsonData != null){
                    val appUrlFields = AppInfo().checkFieldUrlByPackageNameMd5(jsonData)
                    withContext(Dispatchers.Main) {
                        callback(appUrlFields)
                    }
                }
            } else if (responseWSHelper.error){
                // Only errors whose status is not 404 are printed.
                if(responseWSHelper.statusCode != 404 ){
                    callback("${responseWSHelper.error}")
                }
            }

        }

    }
    // endregion fetchUrlByPackageMd5


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// The layout must be set before any findViewById below, or every lookup returns null.
		setContentView(R.layout.api_checker)

		// All wiring sits in one try. An exception in any step is printed and skips every later
		// step, which can leave urlInput, consoleDetails or consoleScroll unset for the handlers
		// that read them.
		try {
			// Skipped when the activity has no action bar. Otherwise it switches to the custom
			// action-bar view and hides its left menu icon.
			if (actionBar != null) {
				actionBar!!.setHomeButtonEnabled(true)
				actionBar!!.setDisplayShowTitleEnabled(false)
				actionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
				actionBar!!.setCustomView(R.layout.actionbar_custom)
				(actionBar!!.customView.findViewById<View>(R.id.iv_ico_menu_left) as ImageView).visibility =
					View.INVISIBLE //No queremos el menú
			}

			//Application
			(findViewById<View>(R.id.bt_app) as Button).setOnClickListener(ApiCheckerAppInfoCheckClickListener(this))

			//Program
			(findViewById<View>(R.id.bt_program_day) as Button).setOnClickListener(
				ApiCheckerProgramDayCheckClickListener(this)
			)
			(findViewById<View>(R.id.bt_similars) as Button).setOnClickListener(
				ApiCheckerSimilarsCheckClickListener(
					this
				)
			)
			(findViewById<View>(R.id.bt_old_versions) as Button).setOnClickListener(
				ApiCheckerOldVersionsCheckClickListener(
					this
				)
			)

			//Programs
			(findViewById<View>(R.id.bt_top) as Button).setOnClickListener(
				ApiCheckerTopCheckClickListener(
					this
				)
			)
			(findViewById<View>(R.id.bt_top_featured) as Button).setOnClickListener(
				ApiCheckerTopFeaturedCheckClickListener(
					this
				)
			)
			(findViewById<View>(R.id.bt_recent) as Button).setOnClickListener(
				ApiCheckerRecentCheckClickListener(
					this
				)
			)
			(findViewById<View>(R.id.bt_recent_featured) as Button).setOnClickListener(
				ApiCheckerRecentFeaturedCheckClickListener(
					this
				)
			)
			(findViewById<View>(R.id.bt_top_by_category) as Button).setOnClickListener(
				ApiCheckerTopByCategoryCheckClickListener(
					this
				)
			)
			(findViewById<View>(R.id.bt_top_by_floating_category) as Button).setOnClickListener(
				ApiCheckerTopByFloatingCategoryCheckClickListener(this)
			)
			(findViewById<View>(R.id.bt_top_by_child_category) as Button).setOnClickListener(
				ApiCheckerTopByChildCategoryCheckClickListener(this)
			)
			(findViewById<View>(R.id.bt_recent_by_category) as Button).setOnClickListener(
				ApiCheckerRecentByCategoryCheckClickListener(
					this
				)
			)
			(findViewById<View>(R.id.bt_top_featured_by_category) as Button).setOnClickListener(
				ApiCheckerTopFeaturedByCategoryCheckClickListener(
					this
				)
			)

			//Categories
			(findViewById<View>(R.id.bt_categories) as Button).setOnClickListener(
				ApiCheckerCategoriesCheckClickListener(
					this
				)
			)
			(findViewById<View>(R.id.bt_children_categories) as Button).setOnClickListener(
				ApiCheckerChildrenCategoriesCheckClickListener(this)
			)
			(findViewById<View>(R.id.bt_floating_categories) as Button).setOnClickListener(
				ApiCheckerFloatingCategoriesCheckClickListener(this)
			)

			//Programs search
			(findViewById<View>(R.id.bt_program_id) as Button).setOnClickListener(
				ApiCheckerProgramIdCheckClickListener(this)
			)
			(findViewById<View>(R.id.bt_program_id_md5) as Button).setOnClickListener(
				ApiCheckerProgramIdMd5CheckClickListener(this)
			)
			(findViewById<View>(R.id.bt_url_by_package_name_md5) as Button).setOnClickListener(
				ApiCheckerUrlByPackageNameMd5CheckClickListener(this)
			)
			(findViewById<View>(R.id.bt_search) as Button).setOnClickListener(
				ApiCheckerSearchCheckClickListener(
					this
				)
			)

			//Reviews
			(findViewById<View>(R.id.bt_get_reviews) as Button).setOnClickListener(
				ApiCheckerReviewsCheckClickListener(this)
			)
			(findViewById<View>(R.id.bt_get_replies) as Button).setOnClickListener(
				ApiCheckerRepliesCheckClickListener(this)
			)

			//Users
			(findViewById<View>(R.id.bt_login) as Button).setOnClickListener(
				ApiCheckerLoginCheckClickListener(this)
			)
			(findViewById<View>(R.id.bt_signup) as Button).setOnClickListener(
				ApiCheckerSignupCheckClickListener(this)
			)
			(findViewById<View>(R.id.bt_recover_password) as Button).setOnClickListener(
				ApiCheckerRecoverPasswordCheckClickListener(this)
			)

			//Others
			(findViewById<View>(R.id.bt_is_eea) as Button).setOnClickListener(
				ApiCheckerIsEeaCheckClickListener(this)
			)
			(findViewById<View>(R.id.bt_related_posts) as Button).setOnClickListener(
				ApiCheckerRelatedPostsCheckClickListener(this)
			)
			(findViewById<View>(R.id.bt_permissions) as Button).setOnClickListener(
				ApiCheckerPermissionsCheckClickListener(this)
			)
			(findViewById<View>(R.id.bt_languages) as Button).setOnClickListener(
				ApiCheckerLanguagesCheckClickListener(this)
			)
			(findViewById<View>(R.id.bt_abis) as Button).setOnClickListener(
				ApiCheckerAbisCheckClickListener(this)
			)
			(findViewById<View>(R.id.bt_youtube_video) as Button).setOnClickListener(
				ApiCheckerYoutubeVideoCheckClickListener(this)
			)
			(findViewById<View>(R.id.bt_screenshot) as Button).setOnClickListener(
				ApiCheckerScreenshotsCheckClickListener(this)
			)
			(findViewById<View>(R.id.bt_virus_report) as Button).setOnClickListener(
				ApiCheckerVirusReportCheckClickListener(this)
			)

			//Downloads
			(findViewById<View>(R.id.bt_url_by_file_id) as Button).setOnClickListener(
				ApiCheckerUrlByFileIdCheckClickListener(this)
			)
			(findViewById<View>(R.id.bt_url_by_file_id_resume) as Button).setOnClickListener(
				ApiCheckerUrlByFileIdResumeCheckClickListener(this)
			)

			//NPG
			(findViewById<View>(R.id.bt_positives_list) as Button).setOnClickListener(
				ApiCheckerPositivesListCheckClickListener(this)
			)
			(findViewById<View>(R.id.bt_npg_devices) as Button).setOnClickListener(
				ApiCheckerNpgDevicesCheckClickListener(this)
			)
			(findViewById<View>(R.id.bt_npg_versions) as Button).setOnClickListener(
				ApiCheckerNpgStableVersionsCheckClickListener(
					this
				)
			)

			//Todas
			setupRunAllButton()
			(findViewById<View>(R.id.console_clear_bt) as Button).setOnClickListener(
				{ view -> clearConsole(this, view) }
			)
			//urlInput
			urlInput = findViewById<View>(R.id.et_url_api) as EditText
			// Prefills the URL field with Constantes.webDomainPuerto. The handlers copy whatever
			// the field holds at click time, so edits take effect on the next click.
			urlInput!!.setText(Constantes.webDomainPuerto)
			//Consola
			consoleDetails = findViewById<View>(R.id.console_detalles_tv) as TextView
			// Setting consoleScroll lets the go-up and go-down buttons, wired just below, scroll
			// the console.
			consoleScroll = findViewById<View>(R.id.scrollView) as ScrollView
			(findViewById<View>(R.id.console_go_up) as Button).setOnClickListener(
				{ view -> scrollConsoleToTop(this, view) }
			)
			(findViewById<View>(R.id.console_go_down) as Button).setOnClickListener(
				{ view -> scrollConsoleToBottom(this, view) }
			)
		} catch (e: Exception) {
			// Any wiring failure is only printed, and the activity stays open with whatever was
			// bound before the failure.
			e.printStackTrace()
		}
	}

	// Stores the URL typed in the field as debug URL and continues in the background
	private fun applyDebugUrl(view: View) {
		// Runs checkRecentByCategory. It is reached from onRecentByCategoryCheckClicked and
		// onCheckUrlButtonClick.
		Constantes.setUrlDebug(urlInput!!.text.toString())
		CoroutineScope(Dispatchers.IO).launch { checkRecentByCategory() }
	}

	/**
	 * A runnable that empties the console. Like MyRunnable, it has to run on the UI thread with
	 * consoleDetails already set.
	 */
	inner class RunnableClean : Runnable {
		override fun run() {
			consoleDetails!!.text = ""
		}
	}

	/**
	 * Appends one message on a new line. Because of the leading newline, the first message after
	 * clearing shows below an empty line.
	 */
	inner class MyRunnable internal constructor(private val message: String) : Runnable {
		override fun run() {
			consoleDetails!!.append("\n$message")
		}
	}
    /**
     * The companion holds the static-style entry points for the click listeners. Each takes the
     * activity as a parameter and can reach its private members, because the companion is nested
     * inside ApiChecker.
     */
    companion object {
        // Click entry points of the ApiChecker*ClickListener classes for the buttons whose handler
        // is an instance method.
        @JvmStatic
        fun onAppInfoCheckClicked(checker: ApiChecker, view: View) = checker.saveUrlAndRunAppIdCheck(view)

        @JvmStatic
        fun onSimilarsCheckClicked(checker: ApiChecker, view: View) = checker.saveUrlAndRunSimilarsCheck(view)

        /**
         * Maps the recent-by-category button to applyDebugUrl, which runs checkRecentByCategory.
         */
        @JvmStatic
        fun onRecentByCategoryCheckClicked(checker: ApiChecker, view: View) = checker.applyDebugUrl(view)

        @JvmStatic
        fun onTopFeaturedByCategoryCheckClicked(checker: ApiChecker, view: View) = checker.saveUrlAndRunTopFeaturedByCategoryCheck(view)

        @JvmStatic
        fun onCategoriesCheckClicked(checker: ApiChecker, view: View) = checker.saveUrlAndRunCategoriesCheck(view)

        @JvmStatic
        fun onChildrenCategoriesCheckClicked(checker: ApiChecker, view: View) = checker.saveUrlAndRunChildrenCheck(view)

        @JvmStatic
        fun onFloatingCategoriesCheckClicked(checker: ApiChecker, view: View) = checker.saveUrlAndRunFloatingCategoriesCheck(view)

        /**
         * The program-id button goes through fetchByStringKey. The md5 variant below goes to
         * loadIdProgram with the extra hex string.
         */
        @JvmStatic
        fun onProgramIdCheckClicked(checker: ApiChecker, view: View) = checker.saveUrlAndRunWhatsappCheck(view)

        @JvmStatic
        fun onProgramIdMd5CheckClicked(checker: ApiChecker, view: View) = checker.saveUrlAndRunIdProgramCheck(view)

        @JvmStatic
        fun onUrlByPackageNameMd5CheckClicked(checker: ApiChecker, view: View) = checker.saveUrlAndRunPackageMd5Check(view)

        @JvmStatic
        fun onSearchCheckClicked(checker: ApiChecker, view: View) = checker.saveUrlAndRunClashCheck(view)

        /**
         * Forwards to onScreenshotsCheckClicked, which stores the URL and checks the screenshots
         * of app 723451.
         */
        @JvmStatic
        fun onScreenshotsClick(checker: ApiChecker, view: View) = onScreenshotsCheckClicked(checker, view)

        /**
         * Forwards to onTopByChildCategoryCheckClicked, defined further down in this companion.
         */
        @JvmStatic
        fun onTopByChildCategoryClick(checker: ApiChecker, view: View) = onTopByChildCategoryCheckClicked(checker, view)

        @JvmStatic
        fun onOldVersionsCheckClicked(checker: ApiChecker, view: View) {
            // Copy the typed URL into the shared Constantes.urlDebug before launching, so the
            // request started next uses the value typed at click time. The !! requires urlInput
            // to be set by then.
            Constantes.setUrlDebug(checker.urlInput!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch { checker.loadOldVersions(16786) }
        }

        @JvmStatic
        fun onYoutubeVideoCheckClicked(checker: ApiChecker, view: View) {
            // The video and screenshot checks use app id 723451 rather than 16786.
            Constantes.setUrlDebug(checker.urlInput!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch { checker.loadYoutubeVideo(723451) }
        }

        @JvmStatic
        fun onScreenshotsCheckClicked(checker: ApiChecker, view: View) {
            Constantes.setUrlDebug(checker.urlInput!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch { checker.loadScreenShots(723451) }
        }

        @JvmStatic
        fun onVirusReportCheckClicked(checker: ApiChecker, view: View) {
            // Stores the URL, then requests the virus report for id 4177593.
            Constantes.setUrlDebug(checker.urlInput!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch { checker.loadVirusReport(4177593) }
        }

        @JvmStatic
        fun onUrlByFileIdResumeCheckClicked(f: ApiChecker, view: View) {
            // The same file id 4179255 feeds both the resumed and the full URL checks.
            Constantes.setUrlDebug(f.urlInput!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch {
                f.checkUrlByFileId("4179255")
            }
        }

        @JvmStatic
        fun onUrlByFileIdCheckClicked(f: ApiChecker, view: View) {
            Constantes.setUrlDebug(f.urlInput!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch {
                f.fetchUrlByFileId("4179255")
            }
        }

        fun onAbisClick(checker: ApiChecker, view: View) {
            onAbisCheckClicked(checker, view)
        }

        fun onNpgDevicesClick(checker: ApiChecker, view: View) {
            onNpgDevicesCheckClicked(checker, view)
        }


        @JvmStatic
        fun onPositivesListCheckClicked(f: ApiChecker, view: View) {
            Constantes.setUrlDebug(f.urlInput!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch {
                // Passes a fixed id string unchanged to getPositivesList. Only a header line
                // prints on success.
                f.checkPositivesList("970107d9be347119")
            }
        }

        @JvmStatic
        fun onNpgDevicesCheckClicked(checker: ApiChecker, view: View) {
            // Stores the URL, then fetches the device array handed to CheckNpgStableAppsFields.
            Constantes.setUrlDebug(checker.urlInput!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch {
                checker.fetchNpgDevices()
            }
        }

        // Entry points used by the click listeners.


        @JvmStatic
        fun onSaveUrlAndRunCheckClick(f: ApiChecker, view: View) {
            // Runs the featured-by-category check for category 525.
            f.saveUrlAndRunTopFeaturedByCategoryCheck(view)
        }


        @JvmStatic
        fun onProgramDayCheckClicked(f: ApiChecker, view: View) {
            Constantes.setUrlDebug(f.urlInput!!.text.toString())
            // job names a CoroutineScope, not a Job. The coroutine it launches invokes
            // CheckProgramDay(f) on IO.
            val job = CoroutineScope(Dispatchers.IO)
            job.launch {
                CheckProgramDay(f)()
            }
        }

        @JvmStatic
        fun onNpgStableVersionsCheckClicked(f: ApiChecker, view: View) {
            // Stores the URL, then fetches the version array handed to CheckNpgVersionsFields.
            Constantes.setUrlDebug(f.urlInput!!.text.toString())
            val job = CoroutineScope(Dispatchers.IO)
            job.launch {
                f.fetchNpgStableVersions()
            }
        }

        @JvmStatic
        private fun clearConsole(f: ApiChecker, view: View) {
            // Clears the text directly, since a click runs on the UI thread. The !! requires
            // consoleDetails to be set.
            f.consoleDetails!!.text = ""
        }

        @JvmStatic
        private fun scrollConsoleToTop(f: ApiChecker, view: View) {
            // fullScroll(FOCUS_UP) jumps to the top. The ?. makes it a no-op while consoleScroll
            // is unset.
            f.consoleScroll?.fullScroll(View.FOCUS_UP)
        }

        @JvmStatic
        private fun scrollConsoleToBottom(f: ApiChecker, view: View) {
            // fullScroll(FOCUS_DOWN) jumps to the newest console lines at the bottom.
            f.consoleScroll?.fullScroll(View.FOCUS_DOWN)
        }


        @JvmStatic
        fun onRecentCheckClicked(checker: ApiChecker, v: View) {
            // Stores the URL, then runs the plain recent list check.
            Constantes.setUrlDebug(checker.urlInput!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch { checker.checkRecentFields() }
        }

        @JvmStatic
        fun onTopCheckClicked(checker: ApiChecker, v: View) {
            // Stores the URL, then runs the top list check.
            Constantes.setUrlDebug(checker.urlInput!!.text.toString())
			CoroutineScope(Dispatchers.IO).launch { checker.checkTop() }
        }


        @JvmStatic
        fun onTopFeaturedCheckClicked(checker: ApiChecker, v: View) {
            // Stores the URL, then runs the featured top list check.
            Constantes.setUrlDebug(checker.urlInput!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch { checker.checkTopFeatured() }
        }
        // === CLICK LISTENERS ===
        @JvmStatic
        fun onTopByFloatingCategoryCheckClicked(checker: ApiChecker, v: View?) {
            with(checker) {
                // Throws if urlInput was never assigned. The value is stored before the
                // coroutine starts, so it is set before this check builds its WSHelper.
                Constantes.setUrlDebug(urlInput!!.text.toString())

                CoroutineScope(Dispatchers.IO).launch {
                    checkTopByFloatingCategory()
                }
            }
        }


        @JvmStatic
        fun onTopByCategoryCheckClicked(checker: ApiChecker, v: View?) {
            with(checker) {
                // Inside with(checker), urlInput and checkTopByCategory resolve on the activity
                // passed in.
                Constantes.setUrlDebug(urlInput!!.text.toString())

                CoroutineScope(Dispatchers.IO).launch {
                    checkTopByCategory()
                }
            }
        }


        /**
         * Forwards to the positives-list check (onPositivesListCheckClicked).
         */
        fun onPositivesListClick(checker: ApiChecker, v: View) {
            // Forwarder without @JvmStatic into onPositivesListCheckClicked.
            onPositivesListCheckClicked(checker, v)
        }

        @JvmStatic
        fun onRunAllChecksClicked(checker: ApiChecker, v: View) {
            // The URL is stored once, before the sequence starts, so every check in the run uses
            // the same URL even if the field is edited during it.
            Constantes.setUrlDebug(checker.urlInput!!.text.toString())
            // Runs on Main, so each header callback executes at once. Each check switches to IO
            // inside itself and is awaited in turn, so its output lines are queued before the next
            // header. An exception from any check ends the sequence, and the remaining checks do
            // not run.
            GlobalScope.launch(Dispatchers.Main) {
                checker.callback("-------------getAppInfoSuspend-------------")
                // AppInfoFetchTask and CheckProgramDay are started directly rather than through a
                // suspend check, so they are wrapped in withContext(IO) here.
                withContext(Dispatchers.IO) { AppInfoFetchTask(checker, 16786).execute() }
                checker.callback("-------------getProgramOfTheDaySuspend-------------")
                withContext(Dispatchers.IO) { CheckProgramDay(checker)() }
                checker.callback("-------------getIdProgramSuspend-------------")
                // fetchByStringKey awaits its GlobalScope job, so the program-id output also
                // finishes before the next header.
                checker.fetchByStringKey("com.whatsapp")
                checker.callback("-------------getIdProgramMd5Suspend-------------")
                checker.loadIdProgram("com.whatsapp", "556c6019249bbc0cab70495178d3a9d1")
                checker.callback("---------getUrlByPackagenameMd5signatureSuspend---------")
                checker.fetchUrlByPackageMd5("com.whatsapp", "556c6019249bbc0cab70495178d3a9d1")
                checker.callback("-------------getRelatedPostSuspend-------------")
                checker.checkRelatedPost(16786)
                checker.callback("-------------getPermissionsSuspend-------------")
                checker.checkPermissions(16786)
                checker.callback("-------------getLanguagesSuspend-------------")
                checker.fetchAppLanguages(16786)
                checker.callback("-------------getAppAbisSuspend-------------")
                // The ABI check uses app id 846570, a different id from the language check.
                checker.loadAppAbis(846570)
                checker.callback("-------------getAppScreenshotsSuspend-------------")
                checker.loadScreenShots(723451)
                checker.callback("-------------getAppYoutubeVideosSuspend-------------")
                checker.loadYoutubeVideo(723451)
                checker.callback("-------------searchSuspend-------------")
                // Search results print without numbered markers, so they appear directly under
                // this header.
                checker.checkSearch("Clash")
                checker.callback("-------------getTopSuspend-------------")
                checker.checkTop()
                checker.callback("-------------getTopFeaturedSuspend-------------")
                checker.checkTopFeatured()
                checker.callback("-------------getRecentSuspend-------------")
                checker.checkRecentFields()
                checker.callback("-------------getRecentFeaturedSuspend-------------")
                checker.checkRecentFeatured()
                checker.callback("-------------getTopByCategorySuspend-------------")
                checker.checkTopByCategory()
                checker.callback("-------------getTopByFloatingCategorySuspend-------------")
                checker.checkTopByFloatingCategory()
                checker.callback("-------------getTopByChildCategorySuspend-------------")
                // Child-category lookup runs two requests in a row; its output appears only if the
                // second request succeeds with data.
                checker.checkTopByChildCategory()
                checker.callback("-------------getRecentByCategorySuspend-------------")
                checker.checkRecentByCategory()
                checker.callback("-------------getTopFeaturedByCategorySuspend-------------")
                checker.checkTopFeaturedByCategory()
                checker.callback("-------------getSimilarAppsSuspend-------------")
                checker.checkSimilars(16786)
                checker.callback("-------------getAppOldVersionsSuspend-------------")
                checker.loadOldVersions(16786)
                checker.callback("-------------getCategoriesSuspend-------------")
                checker.loadCategories()
                checker.callback("-------------getChildrenCategoriesSuspend-------------")
                checker.loadCategoryChildren()
                checker.callback("-------------getFloatingCategoriesSuspend-------------")
                checker.loadFloatingCategories()
                checker.callback("-------------getReviewsSuspend-------------")
                checker.checkReviews(16786)
                checker.callback("-------------getRepliesSuspend-------------")
                checker.checkReplies(13211)
                checker.callback("-------------loginSuspend-------------")
                // The login check runs checkExchangeChecksum within itself, so that output also
                // appears under this header.
                checker.loginAndLoadUser("testApiChecker0", "PASSWORD_PLACEHOLDER")
                checker.callback("-------------signUpSuspend-------------")
                // Each run signs up a new user name derived from the clock.
                checker.checkSignup()
                checker.callback("-------------recoverPasswordSuspend-------------")
                checker.checkRecoverPassword("tester@mail.example", "tester@mail.example")
                checker.callback("-------------getFileVirusReportSuspend-------------")
                // The virus-report id 4177593 differs from the file id used in the two URL checks
                // that follow.
                checker.loadVirusReport(4177593)
                checker.callback("-------------getUrlByFileIdSuspend-------------")
                checker.fetchUrlByFileId("4179255")
                checker.callback("-------------getUrlByFileIdResumedSuspend-------------")
                checker.checkUrlByFileId("4179255") // getUrlByFileIdResumed
                checker.callback("-------------getPositivesListSuspend-------------")
                checker.checkPositivesList("970107d9be347119")
                checker.callback("-------------getNpgDevicesSuspend-------------")
                checker.fetchNpgDevices()
                checker.callback("-------------getNpgStableVersionsSuspend-------------")
                checker.fetchNpgStableVersions()
                checker.callback("-------------isInEeaOrUnknownSuspend-------------")
                // The last check prints only the boolean read from the EEA response.
                checker.checkRequestInEea()
            }
        }

        fun onCategoriesButtonClick(checker: ApiChecker, rootView: View) {
            // Forwarder without @JvmStatic into saveUrlAndRunCategoriesCheck.
            checker.saveUrlAndRunCategoriesCheck(rootView)
        }


        // region onRunAllButtonClick (1) -> run all checks
        @JvmStatic
        fun onRunAllButtonClick(checker: ApiChecker, view: View) {
            // Alias of onRunAllChecksClicked.
            onRunAllChecksClicked(checker, view)
        }
        // endregion

        // region onUrlByFileIdResumeClick (3) -> URL by file id (resume) check
        @JvmStatic
        fun onUrlByFileIdResumeClick(checker: ApiChecker, view: View) {
            // Alias of onUrlByFileIdResumeCheckClicked.
            onUrlByFileIdResumeCheckClicked(checker, view)
        }
        // endregion

        // region onCheckUrlButtonClick (4) -> applyDebugUrl
        @JvmStatic
        fun onCheckUrlButtonClick(checker: ApiChecker, view: View) {
            // Runs applyDebugUrl, which stores the URL and runs checkRecentByCategory.
            checker.applyDebugUrl(view)
        }
        // endregion

        // region onTopByFloatingCategoryClick (6) -> top by floating category check
        @JvmStatic
        fun onTopByFloatingCategoryClick(checker: ApiChecker, view: View) {
            // Alias of onTopByFloatingCategoryCheckClicked.
            onTopByFloatingCategoryCheckClicked(checker, view)
        }
        // endregion

        // region onPermissionsCheckClicked (8) -> permissions check
        @JvmStatic
        fun onPermissionsCheckClicked(checker: ApiChecker, view: View) {
            // Stores the URL, then runs the permissions check for app 16786, whose report is
            // appended directly to the console.
            Constantes.setUrlDebug(checker.urlInput!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch {
                checker.checkPermissions(16786)
            }
        }
        // endregion

        // region onRecentFeaturedCheckClicked (9) -> recent featured check
        @JvmStatic
        fun onRecentFeaturedCheckClicked(checker: ApiChecker, view: View) {
            // Stores the URL, then runs the recent featured check, which prints nothing when the
            // request fails.
            Constantes.setUrlDebug(checker.urlInput!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch {
                checker.checkRecentFeatured()
            }
        }
        // endregion

        // region onTopByChildCategoryCheckClicked (10) -> top by child category check
        @JvmStatic
        fun onTopByChildCategoryCheckClicked(checker: ApiChecker, view: View) {
            // Stores the URL, then runs the two-request child-category check.
            Constantes.setUrlDebug(checker.urlInput!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch {
                checker.checkTopByChildCategory()
            }
        }
        // endregion


    @JvmStatic
    fun onLoginCheckClicked(f: ApiChecker, view: View) {
        // Runs the login check with a fixed test account. loginAndLoadUser also runs the checksum
        // exchange when the response carries both id and checksum.
        Constantes.setUrlDebug(f.urlInput!!.text.toString())
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            f.loginAndLoadUser("testApiChecker0", "testApiChecker0")
        }
    }

    @JvmStatic
    fun onSignupCheckClicked(f: ApiChecker, view: View) {
        // Stores the URL, then signs up a clock-derived test user.
        Constantes.setUrlDebug(f.urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch {
            f.checkSignup()
        }
    }

    @JvmStatic
    fun onRecoverPasswordCheckClicked(f: ApiChecker, view: View) {
        // Passes one fixed value as both the username and the email to recoverPasswordMail.
        Constantes.setUrlDebug(f.urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch {
            f.checkRecoverPassword("tester@mail.example", "tester@mail.example")
        }
    }

    @JvmStatic
    fun onIsEeaCheckClicked(f: ApiChecker, view: View) {
        // Stores the URL, then prints the EEA boolean from the response.
        Constantes.setUrlDebug(f.urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch {
            f.checkRequestInEea()
        }
    }

    @JvmStatic
    fun onRepliesCheckClicked(f: ApiChecker, view: View) {
        // Replies are checked for id 13211, not the 16786 used for reviews.
        Constantes.setUrlDebug(f.urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch {
            f.checkReplies(13211)
        }
    }

    // Click handlers apply the URL typed in the debug field before running their check.
    @JvmStatic
    fun onReviewsCheckClicked(activity: ApiChecker, view: View) {
        Constantes.setUrlDebug(activity.urlInput!!.text.toString())
        // IO here is the imported alias of Dispatchers.IO.
        val scope = CoroutineScope(IO)
        scope.launch {
            activity.checkReviews(16786)
        }
    }

    @JvmStatic
    fun onRelatedPostsCheckClicked(activity: ApiChecker, view: View) {
        // Stores the URL, then shows the first related post of app 16786 through ShowMessageText.
        Constantes.setUrlDebug(activity.urlInput!!.text.toString())
        CoroutineScope(IO).launch {
            activity.checkRelatedPost(16786)
        }
    }

    @JvmStatic
    fun onLanguagesCheckClicked(activity: ApiChecker, view: View) {
        // Stores the URL, then runs the language check for app 16786.
        Constantes.setUrlDebug(activity.urlInput!!.text.toString())
        val scope = CoroutineScope(IO)
        scope.launch {
            activity.fetchAppLanguages(16786)
        }
    }

    @JvmStatic
    fun onAbisCheckClicked(activity: ApiChecker, view: View) {
        // Stores the URL, then runs the ABI check for app 846570, the same id the run-all sequence
        // uses.
        Constantes.setUrlDebug(activity.urlInput!!.text.toString())
        val scope = CoroutineScope(IO)
        scope.launch {
            activity.loadAppAbis(846570)
        }
    }
    }
}
