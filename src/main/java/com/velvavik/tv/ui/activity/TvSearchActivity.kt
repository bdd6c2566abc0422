package com.velvavik.tv.ui.activity

import android.os.Bundle
import android.speech.SpeechRecognizer
import com.velvavik.R

class TvSearchActivity: TvBaseActivity() {
   /**
    * Stays null when the device has no speech recognition.
    */
   private var speechRecognizer: SpeechRecognizer? = null

   public override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.tv_search_activity)

      if (SpeechRecognizer.isRecognitionAvailable(this)) {
         speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)
      }
   }

   /**
    * The recognizer is released and nulled here, and only onCreate creates it, so after a pause it
    * stays null.
    */
   override fun onPause() {
      if (speechRecognizer != null && SpeechRecognizer.isRecognitionAvailable(this)) {
         speechRecognizer!!.stopListening()
         speechRecognizer!!.cancel()
         speechRecognizer!!.destroy()
      }
      speechRecognizer = null
      super.onPause()
   }
}
