/*
 * Debug screen that runs the text typed into an input field as a process command and shows the
 * result in a text view. The button's listener wraps this activity, and onExecuteClicked reads the
 * command and runs it on a new thread. runCommand collects the process's stdout and stderr and
 * hands one of them to the UI thread through TestActivityRunnable.
 */
package com.velvavik.activities.debug

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.velvavik.R
import java.io.BufferedReader
import java.io.InputStreamReader

class TestActivity : AppCompatActivity() {

    private lateinit var etInput: EditText
    private lateinit var btExecute: Button
    private lateinit var tvOutput: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.test_activity)

        // First, initialize the views
        try {
            etInput = findViewById(R.id.et_input)
            btExecute = findViewById(R.id.bt_execute)
            tvOutput = findViewById(R.id.tv_output)
            btExecute.setOnClickListener(TestActivityClickListener(this))
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }


    private fun runCommand(command: String) {
        var process: Process? = null
        try {
            // Runtime.exec with a single string splits it on whitespace, and no shell interprets
            // quotes or pipes.
            process = Runtime.getRuntime().exec(command)
            val readerError = BufferedReader(InputStreamReader(process.errorStream))
            val errorOutput = StringBuilder()
            // Stderr is drained on its own thread while this thread reads stdout, so a full error
            // pipe cannot stall the process.
            val errorThread = Thread {
                try {
                    readerError.use { r ->
                        var errLine: String?
                        while ((r.readLine().also { errLine = it }) != null) {
                            errorOutput.append(errLine).append("\n")
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            errorThread.start()
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val output = StringBuilder()
            var line: String?
            reader.use { r ->
                while ((r.readLine().also { line = it }) != null) {
                    output.append(line).append("\n")
                }
            }
            // Waiting here ensures errorOutput is complete before it is checked.
            errorThread.join()
            // Any stderr text takes precedence, and stdout is then only logged, not shown.
            if (errorOutput.toString() != "") {
                Log.d("ADB_COMMAND", "command : $command $output error $errorOutput")
                postOutput(errorOutput.toString())
            } else {
                Log.d("ADB_COMMAND", "command : $command $output")
                postOutput(output.toString())
            }
        } catch (e: Exception) {
            // When exec or a read fails, for example because the command does not exist, the
            // exception message is shown instead.
            postOutput(e.message.toString())
        } finally {
            process?.destroy()
        }
    }

    // Post the output to the UI thread
    private fun postOutput(output: String) {
        runOnUiThread(TestActivityRunnable(this, output))
    }

    companion object {
        @JvmStatic
        fun onExecuteClicked(activity: TestActivity, str: View) {
            val command = activity.etInput.text.toString()
            // runCommand blocks on process I/O, so it runs off the main thread.
            Thread { activity.runCommand(command) }.start()
        }

        // Append the output to the TextView
        @JvmStatic
        fun appendOutput(activity: TestActivity, output: String) {
            // A newline is placed before each result, so earlier runs stay visible above it.
            activity.tvOutput.text = activity.tvOutput.text.toString() + '\n' + output
        }
    }
}
