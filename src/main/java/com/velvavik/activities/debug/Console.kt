package com.velvavik.activities.debug

import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.velvavik.R

/**
 * Debug console: a log that DebugReceiver feeds (code 137 appends a line, code 136 clears it).
 */
class Console : AppCompatActivity() {
    private var consoleText: TextView? = null
    private var consoleScroll: ScrollView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.console)
        consoleText = findViewById(R.id.tv_console)
        consoleScroll = findViewById(R.id.sv_console)
    }

    inner class MyRunnable(private val message: String) : Runnable {
        override fun run() {
            consoleText?.append("\n$message")
            consoleScroll?.post { consoleScroll?.fullScroll(View.FOCUS_DOWN) }
        }
    }

    inner class RunnableClean : Runnable {
        override fun run() {
            consoleText?.text = ""
        }
    }
}
