/*
 * Shows the progress of a TaskManager task and lets the user skip, stop or background it through
 * JSON commands posted over HTTP. The last init block registers a progress listener and a task
 * listener built from the task id. Each progress update refreshes the title, bar, text and time
 * labels, and shows or hides buttons according to the task's skip, stop and back flags. When the
 * task ends, or its progress ends while it is not in the background, the dialog closes and the
 * result listener gets the JSON. onStop unregisters both listeners.
 */
package com.zalvavio.musicxand.dialog

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.Global
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.HttpRequestPostJson.HHttpRequestPostJsonListener
import com.zalvavio.musicxand.common.Task
import com.zalvavio.musicxand.common.TaskManager
import com.zalvavio.musicxand.common.Util
import org.json.JSONObject

class ProgressDialog(
    context: Context,
    private val resultListener: ProgressDialogResultListener?,
    tId: Int = -2,
    private val requestQuitOnSetBackground: Boolean = true
) : BaseDialog(
    context,
    R.layout.dialog_progress,
    context.getString(R.string.Progress),
    false,
    ViewGroup.LayoutParams.MATCH_PARENT,
    ViewGroup.LayoutParams.WRAP_CONTENT
) {
    /**
     * The value -2 means no id was given. setProgress then adopts the id of the first task it
     * receives, and requests are sent only once the id is non-negative.
     */
    private var taskId = tId
    private var progressBar: ProgressBar = findViewById(R.id.progressBar)
    private var progressText: TextView = findViewById(R.id.progressText)

    init {
        applyBtn.visibility = View.GONE
        cancelBtn.visibility = View.GONE
    }

    /**
     * These hold the last task flags seen. setProgress compares against them so the buttons are
     * reconfigured only when a flag changes.
     */
    private var skippable = false
    private var stoppable = false
    private var background = false

    /**
     * The listener receives taskId's value at construction, so it keeps the constructor's id even
     * after setProgress later replaces taskId.
     */
    private val progressListener = object : TaskManager.ProgressListener(taskId) {

        override fun onProgress(task: Task) {
            setProgress(task)
        }

        override fun onProgressEnded(task: Task, jsonObject: JSONObject?) {
            // A task running in the background does not close the dialog when its progress ends.
            if (!task.back) {
                dismiss()
                resultListener?.onComplete(jsonObject)
            }
        }
    }

    private val taskListener = object : TaskManager.TaskListener(taskId) {

        override fun onTaskStarted(task: Task) {
        }

        override fun onTaskEnded(task: Task, jsonObject: JSONObject?) {
            dismiss()
            resultListener?.onComplete(jsonObject)
        }
    }

    /**
     * Gives minutes:seconds, with an hour prefix once past 3600 seconds. For example, 125 gives
     * "02:05" and 3725 gives "1:02:05". Exactly 3600 gives "60:00", because the hour branch needs
     * more than 3600.
     */
    private fun formatHrMinSec(secsToFormat: Int): String {
        var secs:Int = secsToFormat
        val builder = StringBuilder()
        if (secs > 3600) {
            builder.append(secs / 3600).append(':')
            secs %= 3600
        }
        return builder.append(String.format("%02d:", secs / 60)).append(String.format("%02d", secs%60)).toString()
    }


    fun setProgress(task: Task) {
        findViewById<TextView>(R.id.progressTitle).text = task.title
        progressBar.max = task.total
        progressBar.progress = task.count

        progressText.text = task.disp
        // A non-positive time leaves the label empty rather than showing 00:00.
        if (task.currSec > 0) {
            findViewById<TextView>(R.id.currTime).text = formatHrMinSec(task.currSec)
        } else {
            findViewById<TextView>(R.id.currTime).text = ""
        }

        if (task.totalSec > 0) {
            findViewById<TextView>(R.id.totalTime).text = formatHrMinSec(task.totalSec)
        } else {
            findViewById<TextView>(R.id.totalTime).text = ""
        }

        // The cancel button serves as Stop. On the apply button, Background takes precedence over
        // Skip, and the button is hidden when neither flag is set.
        if ((task.skip != skippable) || (task.stop != stoppable) || (task.back != background)) {
            if ((task.stop)) {
                cancelBtn.visibility = View.VISIBLE
                cancelBtn.text = context.getString(R.string.Stop)
            } else {
                cancelBtn.visibility = View.GONE
            }
            if ((task.back)) {
                applyBtn.visibility = View.VISIBLE
                applyBtn.text = context.getString(R.string.Background)
            } else if ((task.skip)) {
                applyBtn.visibility = View.VISIBLE
                applyBtn.text = context.getString(R.string.Skip)
            } else {
                applyBtn.visibility = View.GONE
            }
            skippable = task.skip
            stoppable = task.stop
            background = task.back
        }
        if (taskId == -2)
            taskId = task.taskID
    }

    /**
     * When the task is in the background and requestQuitOnSetBackground is false, Apply only hides
     * the dialog. Otherwise it posts a Task command, Skip if skippable and Quit if not, and does
     * nothing while taskId is negative.
     */
    override fun onApplyBtnClicked() {
        if (background && !requestQuitOnSetBackground) {
            dismiss()
        } else {
            if (taskId >= 0) {
                val json = JSONObject()
                json.put("EventID", Global.getEventId(context.applicationContext))
                json.put("TaskID", taskId)
                json.put("Cmd0", "Task")
                if ((skippable)) {
                    json.put("Cmd1", "Skip")
                } else {
                    json.put("Cmd1", "Quit")
                }
                // The server address comes from the "url" preference and is asserted non-null, so
                // a missing value throws here.
                HttpRequestPostJson(Util.loadSharedPreferences(context.applicationContext, "url")!!,
                    0,
                    json,
                    object : HHttpRequestPostJsonListener {

                        override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                            // Any response other than success="true" shows a toast but still
                            // closes the dialog.
                            if (parsingJsonObj.optString("success") == "true") {
                                dismiss()
                            } else {
                                Util.toast(context.applicationContext, "Background/Skip failed", Toast.LENGTH_LONG)
                                dismiss()
                            }
                        }

                        override fun httpRequestError() {
                            Util.toast(
                                context.applicationContext,
                                context.resources.getString(R.string.Request_Error_Msg),
                                Toast.LENGTH_LONG
                            )
                            dismiss()
                        }
                    })
            }
        }
    }

    /**
     * Posts a Stop command for the task. Only a successful response also removes the task from
     * TaskManager, while failure or error just toasts and closes.
     */
    override fun onCancelBtnClicked() {
        if (taskId >= 0) {
            val json = JSONObject()
            json.put("EventID", Global.getEventId(context.applicationContext))
            json.put("TaskID", taskId)
            json.put("Cmd0", "Task")
            json.put("Cmd1", "Stop")
            HttpRequestPostJson(Util.loadSharedPreferences(context.applicationContext, "url")!!, 0, json,
                object : HHttpRequestPostJsonListener {

                    override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                        if (parsingJsonObj.optString("success") == "true") {
                            dismiss()
                            TaskManager.removeTask(taskId)
                        } else {
                            Util.toast(context.applicationContext, "Stop failed", Toast.LENGTH_LONG)
                            dismiss()
                        }
                    }

                    override fun httpRequestError() {
                        Util.toast(
                            context.applicationContext,
                            context.resources.getString(R.string.Request_Error_Msg),
                            Toast.LENGTH_LONG
                        )
                        dismiss()
                    }
                })
        }
    }

    /**
     * This pairs with the registration in init, so a stopped dialog receives no further progress
     * or task callbacks.
     */
    override fun onStop() {
        super.onStop()
        TaskManager.unregisterProgressListener(progressListener)
        TaskManager.unregisterTaskListener(taskListener)
    }


    /**
     * This block is placed after the listener properties so that both are initialised before they
     * are registered.
     */
    init {

        TaskManager.registerProgressListener(progressListener)
        TaskManager.registerTaskListener(taskListener)
    }
}
