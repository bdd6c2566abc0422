package com.velvavik.activities.debug

import android.view.View
import android.widget.EditText
import com.velvavik.activities.BaseActivity
import com.velvavik.models.AppInfo
import com.velvavik.models.RelatedPost
import com.velvavik.receivers.DebugReceiver
import com.velvavik.util.Constantes
import com.velvavik.util.WSHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ApiChecker : BaseActivity() {
	
	private var urlInput: EditText? = null
	var debugReceiver: DebugReceiver = DebugReceiver(null)
	
	
    // -------------------------------------------------
    // FUNCIÓN (recent)
    // -------------------------------------------------
    private suspend fun checkRecentFields() {
        // The request runs on the IO dispatcher so the network call stays off the main thread.
        withContext(Dispatchers.IO) {
            val response = WSHelper(this@ApiChecker, debugReceiver)
                .getRecent(3, 0)

            if (!response.error && response.json != null) {
                val jsonObject = JSONObject(response.json!!)
                // A missing "success" key counts as 0, so the response is treated as a failure and
                // nothing is printed.
                val success = if (jsonObject.has("success")) jsonObject.getInt("success") else 0
                val dataS = if (jsonObject.has("data")) jsonObject.getJSONArray("data") else null

                if (success == 1 && dataS != null) {
                    // The blank line separates this report from whatever was printed before it.
                    callback("")
                    callback("Fields check result:")
                    callback("-------------------")

                    for (i in 0 until dataS.length()) {
                        // The index marker is printed before and after each app's check so each
                        // result can be told apart in the output.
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
        withContext(Dispatchers.IO) {
            val response = WSHelper(this@ApiChecker, debugReceiver)
                .relatedPosts(appId, 1, 0)

            val data = response

            // A response with no error flag but a null body falls through both branches and prints
            // nothing.
            if (!data.error && data.json != null) {
                val jsonObject = JSONObject(data.json!!)
                val success = if (jsonObject.has("success")) jsonObject.getInt("success") else 0
                val dataS = if (jsonObject.has("data")) jsonObject.getJSONArray("data") else null
				
                val dataSObject = if (dataS!!.length() > 0) { dataS.getJSONObject(0) } else { null }

                if (success == 1) {
                    val relatedPost = RelatedPost()
					val retorno = relatedPost.checkRelatedPostInfo(dataSObject!!)
					
					// The result is shown from the main dispatcher, while the request itself stays
					// on IO.
					withContext(Dispatchers.Main) {
						ShowMessageText(this@ApiChecker, retorno)
					}
                }
            } else if (data.error) {
                // A 404 produces no output. Any other failure prints the error flag.
                if (data.statusCode != 404) {
                    callback(data.error.toString())
                }
            }
        }
    }

    // ---------- [ REPLIES ] ----------
    private suspend fun checkReplies(appId: Int) {
        withContext(Dispatchers.IO) {
            val response = WSHelper(this@ApiChecker, debugReceiver)
                .getReplies(appId, 3, 0)

            if (!response.error && response.json != null) {
                val jsonObject = JSONObject(response.json!!)
                val success = if (jsonObject.has("success")) jsonObject.getInt("success") else 0
                val dataS = if (jsonObject.has("data")) jsonObject.getJSONArray("data") else null

                if (success == 1 && dataS != null) {
					// Switches to the main dispatcher for the replies check, after parsing on IO.
					withContext(Dispatchers.Main) {
						CheckRepliesInfo(dataS, this@ApiChecker)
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
        withContext(Dispatchers.IO) {
            val response = WSHelper(this@ApiChecker, debugReceiver).getReviews(appId, 3, 0)

            if (!response.error && response.json != null) {
                val jsonObject = JSONObject(response.json!!)
                val success = if (jsonObject.has("success")) jsonObject.getInt("success") else 0
                val dataS = if (jsonObject.has("data")) jsonObject.getJSONArray("data") else null

                if (success == 1 && dataS != null) {
					withContext(Dispatchers.Main) {
						ReviewCheckJob(dataS, this@ApiChecker)
					}
                }
            } else if (response.error) {
                if (response.statusCode != 404) {
                    callback(response.error.toString())
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun handleCheckClick(checker: ApiChecker, v: View) {
            onCheckClicked(checker, v)
        }

        @JvmStatic
        fun handleSaveUrlClick(checker: ApiChecker, v: View) {
            onSaveUrlClicked(checker, v)
        }

        private fun saveUrlAndRunRecentFields(checker: ApiChecker, v: View) {
            // The URL is stored before the coroutine launches, so it is already set when the check
            // starts.
            Constantes.setUrlDebug(checker.urlInput!!.text.toString())
            // The returned Job is not kept, so the check cannot be cancelled or awaited from here.
            CoroutineScope(Dispatchers.IO).launch { checker.checkRecentFields() }
        }

        private fun saveUrlAndRunApiCheck(checker: ApiChecker, v: View) {
            Constantes.setUrlDebug(checker.urlInput!!.text.toString())
			CoroutineScope(Dispatchers.IO).launch { checker.runApiCheck() }
        }

        @JvmStatic
        fun handleSaveUrlAndCheckClick(checker: ApiChecker, v: View) {
            onSaveUrlAndCheckClicked(checker, v)
        }

        private fun saveUrlAndRunTopFeatured(checker: ApiChecker, v: View) {
            Constantes.setUrlDebug(checker.urlInput!!.text.toString())
            CoroutineScope(Dispatchers.IO).launch { checker.checkTopFeatured() }
        }
    }
}
