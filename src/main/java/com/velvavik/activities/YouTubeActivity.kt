/*
 * Reads a video id from the launching intent and closes at once if there is none; otherwise it
 * initializes the player view with itself as listener. The base class handles initialization
 * failures. On success the video is cued, and a state listener starts playback once the video
 * loads and closes the activity when it ends or errors.
 */
package com.velvavik.activities

import android.os.Bundle
import android.widget.Toast
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView
import com.velvavik.R

// Plays the YouTube video whose id is passed in the intent extras.
class YouTubeActivity : YouTubeFailureRecoveryActivity() {
    private var videoId: String? = null
    private var player: YouTubePlayer? = null

    companion object {
        private const val EXTRA_ID_KEY = "id_youtube"
        /**
         * Exposes the private extra key so callers can put the id under the same name.
         */
        val ID_YOUTUBE get() = EXTRA_ID_KEY
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_youtube)
        intent?.extras?.let {
            if (it.containsKey(EXTRA_ID_KEY)) {
                videoId = it.getString(EXTRA_ID_KEY)
            }
        }
        if (videoId != null) {
            val mYouTubeView: YouTubePlayerView = findViewById(R.id.youtube_view)
            // Initialization is asynchronous, and the result arrives in onInitializationSuccess or
            // the base class's onInitializationFailure.
            mYouTubeView.initialize("YOUR_YOUTUBE_API_KEY", this)
        }
        else {
            finish()
        }
    }

    override fun onInitializationSuccess(provider: YouTubePlayer.Provider, mYouTubePlayer: YouTubePlayer, wasRestored: Boolean) {
        player = mYouTubePlayer
        // A restored player keeps its earlier video and state, so cueing and the listener are set
        // up only on a fresh start.
        if (!wasRestored) {
            mYouTubePlayer.cueVideo(videoId)
            player!!.setPlayerStateChangeListener(
                    object :  YouTubePlayer.PlayerStateChangeListener {

                        override fun onLoading() {}

                        override fun onLoaded(s: String) {
                            // cueVideo only loads the video, so playback starts here once loading
                            // completes.
                            player!!.play()
                        }

                        override fun onAdStarted() {

                        }

                        override fun onVideoStarted() {
                        }

                        override fun onVideoEnded() {
                            finish()
                        }

                        override fun onError(reason: YouTubePlayer.ErrorReason?) {
                            finish()
                            reason?.let {
                                Toast.makeText(this@YouTubeActivity, it.toString(), Toast.LENGTH_SHORT).show()
                            }
                        }

                    }
            )
        }
    }

    override val youTubePlayerProvider: YouTubePlayer.Provider
        get() = findViewById<YouTubePlayerView>(R.id.youtube_view)
}
