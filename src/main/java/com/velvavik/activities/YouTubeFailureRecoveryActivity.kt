/*
 * Handles failed player initialization for YouTube activities. A recoverable error shows the
 * library's dialog under a fixed request code. When that dialog returns, initialization is re-run
 * through the provider that the subclass supplies. Other errors show a long toast.
 */
package com.velvavik.activities

import android.content.Intent
import android.widget.Toast
import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer

abstract class YouTubeFailureRecoveryActivity : YouTubeBaseActivity(), YouTubePlayer.OnInitializedListener {

    companion object {
        private const val recoveryRequestCode = 1
    }

    protected abstract val youTubePlayerProvider: YouTubePlayer.Provider

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == recoveryRequestCode) {
            // This retries whatever the resultCode, with this activity as listener, so another
            // failure comes back to onInitializationFailure.
            youTubePlayerProvider.initialize("YOUR_YOUTUBE_API_KEY", this)
        }
    }

    override fun onInitializationFailure(provider: YouTubePlayer.Provider, errorReason: YouTubeInitializationResult) {
        if (errorReason.isUserRecoverableError) {
            errorReason.getErrorDialog(this, recoveryRequestCode).show()
        }
        else {
            Toast.makeText(this, errorReason.toString(), Toast.LENGTH_LONG).show()
        }
    }
}
