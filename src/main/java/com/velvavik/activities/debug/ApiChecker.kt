package com.velvavik.activities.debug

import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import com.velvavik.activities.BaseActivity
import com.velvavik.receivers.DebugReceiver
import com.velvavik.util.Constantes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Click handlers for the API check buttons: each one saves the entered URL and starts its check
// on the IO dispatcher.
class ApiChecker : BaseActivity() {

    private var debugReceiver: DebugReceiver = DebugReceiver(null)
    private var urlInput: EditText? = null
    private var consoleDetails: TextView? = null
    private var consoleScroll: ScrollView? = null

    /**
     * urlInput must be set before any of these handlers runs, otherwise the !! throws a
     * NullPointerException. Every handler stores the entered URL the same way.
     */
    private fun saveUrlAndRunCheck(view: View) {
        Constantes.setUrlDebug(urlInput!!.text.toString())
        // The URL is written before launch, so Constantes.urlDebug already holds it when the check
        // starts. Each tap creates a new scope on the IO dispatcher, so repeated taps can run
        // checks at the same time.
        CoroutineScope(Dispatchers.IO).launch { checkTopFeaturedByCategory() }
    }

    private fun saveUrlAndRunPackageCheck(view: View) {
        Constantes.setUrlDebug(urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch { loadCategories() }
    }

    private fun saveUrlAndRunChildrenCheck(view: View) {
        Constantes.setUrlDebug(urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch { getChildrenCategoriesSuspend() }
    }

    private fun saveUrlAndRunFloatingCategoriesCheck(view: View) {
        Constantes.setUrlDebug(urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch { loadFloatingCategories() }
    }

    private fun saveUrlAndRunWhatsappCheck(view: View) {
        Constantes.setUrlDebug(urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch { fetchByStringKey("com.whatsapp") }
    }

    private fun saveUrlAndRunIdProgramCheck(view: View) {
        Constantes.setUrlDebug(urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch { loadIdProgram("com.whatsapp", "556c6019249bbc0cab70495178d3a9d1") }
    }

    private fun saveUrlAndRunPackageMd5Check(view: View) {
        Constantes.setUrlDebug(urlInput!!.text.toString())
        // Passes the same two arguments as the idProgram check above.
        CoroutineScope(Dispatchers.IO).launch { fetchUrlByPackageMd5("com.whatsapp", "556c6019249bbc0cab70495178d3a9d1") }
    }

    private fun saveUrlAndRunClashCheck(view: View) {
        Constantes.setUrlDebug(urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch {
            checkSearch("Clash")
        }
    }

    private fun saveUrlAndRunAppIdCheck(view: View) {
        Constantes.setUrlDebug(urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch {
            checkByAppId(16786)
        }
    }

    private fun saveUrlAndRunSimilarsCheck(view: View) {
        Constantes.setUrlDebug(urlInput!!.text.toString())
        CoroutineScope(Dispatchers.IO).launch {
            // Uses the same app id, 16786, as the app id check.
            checkSimilars(16786)
        }
    }
}
