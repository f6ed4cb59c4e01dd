/*
 * Shows a closable list of the running background tasks, one row per task, kept live while the
 * dialog is visible. onStart asks the server to join all task events, adds a row for each task
 * TaskManager already knows and registers taskListener; onStop quits, unregisters and removes
 * every row. Each TaskViewHolder adds its row to tasksLayout, registers its own progress listener
 * and, on removal, unregisters it and drops itself from taskViewHolders, so that list matches the
 * rows shown. When the last row is removed by a task ending, the dialog dismisses itself.
 */
package com.zalvavio.musicxand.dialog

import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.zalvavio.musicxand.R
import com.zalvavio.musicxand.common.HttpRequestPostJson
import com.zalvavio.musicxand.common.Task
import com.zalvavio.musicxand.common.TaskManager
import com.zalvavio.musicxand.common.Util
import org.json.JSONObject

class BackgroundTasksDialog(context: Context) :
    BaseDialog(
        context,
        R.layout.dialog_background_tasks,
        context.getString(R.string.Background_Tasks), height = WindowManager.LayoutParams.WRAP_CONTENT
    ) {

    private val tasksLayout: LinearLayout

    init {
        tasksLayout = findViewById(R.id.tasks_layout)

        // Only the Close button is shown; both button handlers simply dismiss.
        applyBtn.visibility = View.GONE
        cancelBtn.text = context.getString(R.string.Close)
    }

    override fun onApplyBtnClicked() {
        dismiss()
    }

    override fun onCancelBtnClicked() {
        dismiss()
    }

    /**
     * Reacts to task start and end events from TaskManager, but only while registered between
     * onStart and onStop.
     */
    val taskListener: TaskManager.TaskListener = object :
        TaskManager.TaskListener(-1) {
        override fun onTaskEnded(task: Task, jsonObject: JSONObject?) {
            // Matches the row by task id; a task without a row is skipped by the safe call, and
            // removeView also shrinks taskViewHolders before the size check below.
            taskViewHolders.findLast { it.taskId == task.taskID }?.removeView()

            // With one row left, its task ending brings the size to 0 and closes the dialog.
            if (taskViewHolders.size == 0)
                dismiss()
        }

        override fun onTaskStarted(task: Task) {
            // A newly started task needs its own join request before its row is added.
            requestJoin(task.taskID, true)
            addTaskView(task)
        }
    }

    override fun onStart() {
        super.onStart()

        // request to MusicX for join all task event...
        requestJoin(null, true)

        // show current task list
        for (task in TaskManager.getAllTask())
            addTaskView(task)

        // listen task event
        TaskManager.registerTaskListener(taskListener)
    }

    override fun onStop() {
        requestJoin(null, false)

        TaskManager.unregisterTaskListener(taskListener)

        // removeView removes the holder from taskViewHolders, so iterating that list directly
        // would throw ConcurrentModificationException; a copy is iterated instead.
        val temp = ArrayList(taskViewHolders)
        for (e in temp)
            e.removeView()
    }

    private fun addTaskView(task: Task) {
        // Inflated unattached; the holder's init adds it to tasksLayout.
        val rootLayout = layoutInflater.inflate(R.layout.row_task, tasksLayout, false) as LinearLayout

        val viewHolder = TaskViewHolder(rootLayout, task)

        taskViewHolders.add(viewHolder)
    }

    private val taskViewHolders = ArrayList<TaskViewHolder>()

    /**
     * Owns one task row and its progress listener; creating it shows the row, and removeView
     * undoes all of it.
     */
    inner class TaskViewHolder(private val rootLayout: LinearLayout, task: Task) {
        val taskId: Int = task.taskID

        private val nameView: TextView = rootLayout.findViewById(R.id.text_task_name)
        private val descView: TextView = rootLayout.findViewById(R.id.text_task_desc)
        private val progressView: ProgressBar = rootLayout.findViewById(R.id.progress_task)

        // Listens only to this task's id; the end of progress is ignored because the row is
        // removed through taskListener.onTaskEnded.
        private val progressListener: TaskManager.ProgressListener = object :
            TaskManager.ProgressListener(task.taskID) {
            override fun onProgress(task: Task) {
                updateView(task)
            }

            override fun onProgressEnded(task: Task, jsonObject: JSONObject?) {}
        }

        init {
            tasksLayout.addView(rootLayout)

            updateView(task)

            // listen task progress
            TaskManager.registerProgressListener(progressListener)

            // Tapping a row opens a ProgressDialog for the same task id.
            rootLayout.setOnClickListener { ProgressDialog(context, null, taskId, false).show() }
        }

        fun updateView(task: Task) {
            nameView.text = task.name
            descView.text = task.desc

            // The bar changes only when a total is known: total 10, count 4 shows 4 of 10, while
            // total 0 leaves the bar as it was.
            if (task.total > 0) {
                progressView.max = task.total
                progressView.progress = task.count
            }
        }

        fun removeView() {
            TaskManager.unregisterProgressListener(progressListener)
            tasksLayout.removeView(rootLayout)
            taskViewHolders.remove(this)
        }
    }

    /**
     * Sends "Join" or "Quit" for one task, or with "All" set when taskId is null. A reply without
     * a true "success" shows its "msg" (or "unknown error") as a long toast, and a failed request
     * shows the generic error toast.
     */
    private fun requestJoin(taskId: Int?, bJoin: Boolean) {
        val cmd = if (bJoin) "Join" else "Quit"

        val req = HttpRequestPostJson.buildJsonObjectCmd1(context, "Task", cmd)

        if (taskId == null)
            req.put("All", true)
        else
            req.put("TaskID", taskId)

        HttpRequestPostJson.buildDefault(context, req, object : HttpRequestPostJson.HHttpRequestPostJsonListener {
            override fun httpRequestComplete(parsingJsonObj: JSONObject) {
                if (!parsingJsonObj.optBoolean("success")) {
                    val errMsg = parsingJsonObj.optString("msg", "unknown error")
                    Util.toast(context, errMsg, Toast.LENGTH_LONG)
                }
            }

            override fun httpRequestError() {
                val errMsg = context.getString(R.string.Request_Error_Msg)
                Util.toast(context, errMsg, Toast.LENGTH_LONG)
            }
        })
    }
}
