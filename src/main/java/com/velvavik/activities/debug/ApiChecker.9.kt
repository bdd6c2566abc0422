package com.velvavik.activities.debug

import android.view.View
import com.velvavik.activities.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// Companion helpers: one runs the full sequence of API checks on the main dispatcher,
// the other forwards a click to saveUrlAndRunPackageCheck.
// Members used here that are declared elsewhere in the class:
//   fun callback(s2: String)
//   suspend fun loadAppInfo(g: Int)
//   suspend fun loadProgramOfTheDay(): Unit
//   suspend fun fetchByStringKey(g: String)
//   suspend fun loadIdProgram(g: String, h: String)
//   suspend fun fetchUrlByPackageMd5(g: String, h: String)
//   suspend fun loadRelatedPost(g: Int)
//   suspend fun loadPermissions(g: Int)
//   suspend fun fetchAppLanguages(g: Int)
//   suspend fun loadAppAbis(g: Int)
//   suspend fun loadScreenShots(g: Int)
//   suspend fun loadYoutubeVideo(g: Int)
//   suspend fun checkSearch(g: String)
//   suspend fun checkTop()
//   suspend fun checkTopFeatured()
//   suspend fun loadRecent()
//   suspend fun loadRecentFeatured()
//   suspend fun checkTopByCategory()
//   suspend fun checkTopByFloatingCategory()
//   suspend fun checkTopByChildCategory()
//   suspend fun loadRecentByCategory()
//   suspend fun checkTopFeaturedByCategory()
//   suspend fun checkSimilars(g: Int)
//   suspend fun loadOldVersions(g: Int)
//   suspend fun loadCategories()
//   suspend fun getChildrenCategoriesSuspend()
//   suspend fun loadFloatingCategories()
//   suspend fun loadReviews(g: Int)
//   suspend fun loadReplies(g: Int)
//   suspend fun loginAndLoadUser(g: String, h: String)
//   suspend fun checkSignup()
//   suspend fun checkRecoverPassword(g: String, h: String)
//   suspend fun loadVirusReport(g: Int)
//   suspend fun getUrlByFileIdSuspend(g: String)
//   suspend fun checkUrlByFileId(g: String)
//   suspend fun loadPositivesList(g: String)
//   suspend fun fetchNpgDevices()
//   suspend fun fetchNpgStableVersions()
//   suspend fun checkRequestInEea()
//   fun saveUrlAndRunPackageCheck(checker: ApiChecker, view: View)
class ApiChecker : BaseActivity() {

    //region COMPANION OBJECT
    companion object {

        /**
         * Runs every API check one after another in a single coroutine. Each call is suspended
         * until it returns, so a check never starts before the previous one finishes. An exception
         * thrown by any check ends the coroutine, and every check after it is skipped.
         */
        private fun runAllChecks(checker: ApiChecker, v: View) {
            // The main dispatcher means each callback and every non-suspending part of a check
            // runs on the UI thread. GlobalScope ties the job to no lifecycle, so it keeps running
            // and holds checker until the last check returns, even after the activity is
            // destroyed.
            GlobalScope.launch(Dispatchers.Main) {
                // Each header is written before its call, so whatever that check reports through
                // callback follows the header naming it.
                checker.callback("-------------getAppInfoSuspend-------------")
                checker.loadAppInfo(16786)
                checker.callback("-------------getProgramOfTheDaySuspend-------------")
                checker.loadProgramOfTheDay()
                checker.callback("-------------getIdProgramSuspend-------------")
                checker.fetchByStringKey("com.whatsapp")
                checker.callback("-------------getIdProgramMd5Suspend-------------")
                // This call and the next take the same package name and hash, so their two results
                // describe the same app.
                checker.loadIdProgram("com.whatsapp", "556c6019249bbc0cab70495178d3a9d1")
                checker.callback("---------getUrlByPackagenameMd5signatureSuspend---------")
                checker.fetchUrlByPackageMd5("com.whatsapp", "556c6019249bbc0cab70495178d3a9d1")
                checker.callback("-------------getRelatedPostSuspend-------------")
                checker.loadRelatedPost(16786)
                checker.callback("-------------getPermissionsSuspend-------------")
                checker.loadPermissions(16786)
                checker.callback("-------------getLanguagesSuspend-------------")
                checker.fetchAppLanguages(16786)
                checker.callback("-------------getAppAbisSuspend-------------")
                checker.loadAppAbis(846570)
                checker.callback("-------------getAppScreenshotsSuspend-------------")
                checker.loadScreenShots(723451)
                checker.callback("-------------getAppYoutubeVideosSuspend-------------")
                checker.loadYoutubeVideo(723451)
                checker.callback("-------------searchSuspend-------------")
                checker.checkSearch("Clash")
                checker.callback("-------------getTopSuspend-------------")
                checker.checkTop()
                checker.callback("-------------getTopFeaturedSuspend-------------")
                checker.checkTopFeatured()
                checker.callback("-------------getRecentSuspend-------------")
                checker.loadRecent()
                checker.callback("-------------getRecentFeaturedSuspend-------------")
                checker.loadRecentFeatured()
                checker.callback("-------------getTopByCategorySuspend-------------")
                checker.checkTopByCategory()
                checker.callback("-------------getTopByFloatingCategorySuspend-------------")
                checker.checkTopByFloatingCategory()
                checker.callback("-------------getTopByChildCategorySuspend-------------")
                checker.checkTopByChildCategory()
                checker.callback("-------------getRecentByCategorySuspend-------------")
                checker.loadRecentByCategory()
                checker.callback("-------------getTopFeaturedByCategorySuspend-------------")
                checker.checkTopFeaturedByCategory()
                checker.callback("-------------getSimilarAppsSuspend-------------")
                checker.checkSimilars(16786)
                checker.callback("-------------getAppOldVersionsSuspend-------------")
                checker.loadOldVersions(16786)
                checker.callback("-------------getCategoriesSuspend-------------")
                checker.loadCategories()
                checker.callback("-------------getChildrenCategoriesSuspend-------------")
                checker.getChildrenCategoriesSuspend()
                checker.callback("-------------getFloatingCategoriesSuspend-------------")
                checker.loadFloatingCategories()
                checker.callback("-------------getReviewsSuspend-------------")
                checker.loadReviews(16786)
                checker.callback("-------------getRepliesSuspend-------------")
                checker.loadReplies(13211)
                checker.callback("-------------loginSuspend-------------")
                checker.loginAndLoadUser("testApiChecker0", "PASSWORD_PLACEHOLDER")
                checker.callback("-------------signUpSuspend-------------")
                checker.checkSignup()
                checker.callback("-------------recoverPasswordSuspend-------------")
                checker.checkRecoverPassword("tester@mail.example", "tester@mail.example")
                checker.callback("-------------getFileVirusReportSuspend-------------")
                checker.loadVirusReport(4177593)
                checker.callback("-------------getUrlByFileIdSuspend-------------")
                // This call and the next take the same file id, so their outputs can be compared
                // side by side.
                checker.getUrlByFileIdSuspend("4179255")
                checker.callback("-------------getUrlByFileIdResumedSuspend-------------")
                checker.checkUrlByFileId("4179255") // getUrlByFileIdResumed
                checker.callback("-------------getPositivesListSuspend-------------")
                checker.loadPositivesList("970107d9be347119")
                checker.callback("-------------getNpgDevicesSuspend-------------")
                checker.fetchNpgDevices()
                checker.callback("-------------getNpgStableVersionsSuspend-------------")
                checker.fetchNpgStableVersions()
                checker.callback("-------------isInEeaOrUnknownSuspend-------------")
                // This is the final check; the coroutine completes when it returns. Any new check
                // must go above this line to run inside the same sequence.
                checker.checkRequestInEea()
            }
        }

        /**
         * Forwards the click unchanged, passing rootView as the view.
         */
        fun onCheckButtonClick2(checker: ApiChecker, rootView: View) {
            saveUrlAndRunPackageCheck(checker, rootView)
        }
    }
    //endregion
}
