/*
 * Each query change starts a thread that asks the server for matches. Back on the main thread it
 * replaces the single result row, but only if the query is still lastQuery. A click on an AppInfo
 * card fetches that program's full record on another thread before opening its detail. The
 * recognizer is made in onCreate and again in onResume, and torn down in onPause; listen() feeds
 * its top hypothesis back as a submitted query.
 */
package com.velvavik.tv.ui.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import com.velvavik.R
import com.velvavik.models.AppInfo
import com.velvavik.tv.presenter.TvCardPresenter
import com.velvavik.util.WSHelper
import org.json.JSONObject

/**
 * TV search: a leanback search fragment whose results come from the server's search; a result opens
 * its TV detail. Voice goes through this screen's recognizer where the device has one.
 */
class TvSearchActivity: TvBaseActivity(), SearchSupportFragment.SearchResultProvider {
   /**
    * Null when the device has no recognition service, and between onPause and the next onResume.
    */
   private var speechRecognizer: SpeechRecognizer? = null
   private lateinit var searchFragment: SearchSupportFragment
   /**
    * The fragment's rows; search clears it before adding, so it holds at most one ListRow.
    */
   private val resultsAdapter = ArrayObjectAdapter(ListRowPresenter())
   /** The query whose results are shown; answers to older queries are dropped. */
   private var lastQuery: String? = null

   public override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.tv_search_activity)

      if (SpeechRecognizer.isRecognitionAvailable(this)) {
         speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)
      }
      // The layout must place a SearchSupportFragment under this id, or the cast throws.
      searchFragment = supportFragmentManager.findFragmentById(R.id.tv_search_fragment) as SearchSupportFragment
      searchFragment.setSearchResultProvider(this)
      searchFragment.setOnItemViewClickedListener { holder, item, _, _ -> if (item is AppInfo) openDetail(item, holder) }
      // With this callback set, leanback sends the search orb to listen() instead of running its
      // own recognition.
      @Suppress("DEPRECATION")
      searchFragment.setSpeechRecognitionCallback { listen() }
   }

   override fun getResultsAdapter(): ObjectAdapter = resultsAdapter

   /**
    * Typing and submitting run the same search, so every keystroke sends a request; true marks the
    * event handled.
    */
   override fun onQueryTextChange(newQuery: String): Boolean {
      search(newQuery)
      return true
   }

   override fun onQueryTextSubmit(query: String): Boolean {
      search(query)
      return true
   }

   /** The first page of the server's apps whose name holds the query, as one row of cards. */
   private fun search(query: String) {
      // Set before the blank check so clearing also outdates replies still in flight. For example,
      // type "ab", then erase to "": the late "ab" reply fails the check in the callback and the
      // list stays empty.
      lastQuery = query
      if (query.isBlank()) {
         resultsAdapter.clear()
         return
      }
      Thread {
         val apps = ArrayList<AppInfo>()
         try {
            val response = WSHelper(this).search(query, 30, 0)
            val json = response.json
            if (!response.error && json != null) {
               val reply = JSONObject(json)
               val results = reply.optJSONObject("data")?.optJSONArray("results")
               if (reply.optInt("success") == 1 && results != null) {
                  for (i in 0 until results.length()) apps.add(AppInfo.fromJSONObject(results.getJSONObject(i)))
               }
            }
         } catch (e: Exception) {
            e.printStackTrace()
         }
         runOnUiThread {
            // Stale replies are dropped: if the reply for "an" arrives after "and" was typed,
            // lastQuery is "and" and nothing changes.
            if (query == lastQuery) {
               resultsAdapter.clear()
               // No results leaves the list empty rather than showing an empty row.
               if (apps.isNotEmpty()) {
                  val cards = ArrayObjectAdapter(TvCardPresenter())
                  cards.addAll(0, apps)
                  resultsAdapter.add(ListRow(HeaderItem(getString(R.string.tv_search_results)), cards))
               }
            }
         }
      }.start()
   }

   /** Completes the result with the app's full record, then opens its detail (with what it has if that fails). */
   private fun openDetail(appInfo: AppInfo, holder: Presenter.ViewHolder?) {
      Thread {
         try {
            // The result is filled in place from the record's data object; on any error it opens
            // with the fields the search returned.
            val response = WSHelper(this).getProgram(appInfo.idPrograma)
            val json = response.json
            if (!response.error && json != null) JSONObject(json).optJSONObject("data")?.let { appInfo.addDataFromJSONObject(it) }
         } catch (e: Exception) {
            e.printStackTrace()
         }
         runOnUiThread { startTvAppDetail(appInfo, holder) }
      }.start()
   }

   /** The search orb: listens with this screen's recognizer, if any, and submits what it heard. */
   private fun listen() {
      val recognizer = speechRecognizer ?: return
      if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
         // Only asks for the permission; this press starts no listening, so the orb must be used
         // again after granting.
         requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 0)
         return
      }
      recognizer.setRecognitionListener(object : RecognitionListener {
         override fun onResults(results: Bundle?) {
            // Only the first hypothesis is used, and submitting it runs onQueryTextSubmit and so
            // starts a new search.
            results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let { searchFragment.setSearchQuery(it, true) }
         }
         override fun onPartialResults(partialResults: Bundle?) {}
         override fun onReadyForSpeech(params: Bundle?) {}
         override fun onBeginningOfSpeech() {}
         override fun onRmsChanged(rmsdB: Float) {}
         override fun onBufferReceived(buffer: ByteArray?) {}
         override fun onEndOfSpeech() {}
         override fun onError(error: Int) {}
         override fun onEvent(eventType: Int, params: Bundle?) {}
      })
      recognizer.startListening(searchFragment.recognizerIntent)
   }

   override fun onResume() {
      super.onResume()
      if (speechRecognizer == null && SpeechRecognizer.isRecognitionAvailable(this)) {
         speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)
      }
   }

   /**
    * The recognizer is released and nulled here, and onResume creates it again.
    */
   override fun onPause() {
      if (speechRecognizer != null && SpeechRecognizer.isRecognitionAvailable(this)) {
         // Stop, cancel and destroy end the session, drop pending results and release the service
         // before the reference is cleared.
         speechRecognizer!!.stopListening()
         speechRecognizer!!.cancel()
         speechRecognizer!!.destroy()
      }
      speechRecognizer = null
      super.onPause()
   }
}
