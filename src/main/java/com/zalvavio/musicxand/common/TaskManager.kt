/*
 * Keeps an in-memory map of tasks keyed by ID and passes incoming JSON task and progress events on
 * to registered listeners. processTaskEvent adds a Task on Start and removes it on End,
 * processProgressEvent updates or creates a Task on Info, and initWithTaskArray loads a whole list
 * of tasks at once. Each listener picks events by its taskId: a concrete ID, TASKID_ALL for every
 * task, or TASKID_NEW, which binds to the next task ID that arrives. Listeners bound to one task
 * are dropped after its End event, while TASKID_ALL listeners stay until unregistered.
 */
package com.zalvavio.musicxand.common

import android.util.SparseArray
import com.zalvavio.musicxand.WLog
import org.json.JSONArray
import org.json.JSONObject

object TaskManager {
    /**
     * These are listener IDs only; events with an ID at or below 0 are ignored, so they never
     * clash with a real task.
     */
    const val TASKID_NEW = -2
    const val TASKID_ALL = -1

    private val taskListeners = ArrayList<TaskListener>()
    private val progressListeners = ArrayList<ProgressListener>()
    private val taskMap = SparseArray<Task>()

    /**
     * taskId is a var because a TASKID_NEW listener is rewritten to the ID of the first task event
     * it receives.
     */
    abstract class TaskListener(var taskId: Int) {
        abstract fun onTaskStarted(task: Task)
        abstract fun onTaskEnded(task: Task, jsonObj: JSONObject? = null)
    }

    abstract class ProgressListener(var taskId: Int) {
        abstract fun onProgress(task: Task)
        abstract fun onProgressEnded(task: Task, jsonObj: JSONObject? = null)
    }

    fun processTaskEvent(jsonObj: JSONObject) {
        val taskId = jsonObj.optInt("TaskID", -1)
        // A missing TaskID defaults to -1 and, like 0, is dropped here.
        if (taskId > 0) {
            val cmd1 = jsonObj.optString("Cmd1")

            when (cmd1) {
                "Start" -> {
                    //Start a new task
                    val desc = jsonObj.optString("Desc")
                    val name = jsonObj.optString("Name")
                    val task = Task(taskId, desc, name)
                    taskMap.put(taskId, task)

                    taskListeners.forEach {
                        //update task listeners for new tasks
                        when (it.taskId) {
                            // Example: a listener registered with TASKID_NEW receives Start for
                            // task 5 and becomes a task-5 listener. It is later notified and
                            // removed on End for task 5.
                            TASKID_NEW -> {
                                it.taskId = taskId
                                it.onTaskStarted(task)
                            }
                            TASKID_ALL, taskId -> it.onTaskStarted(task)
                        }
                    }

                    WLog.e(">>> TASK $taskId STARTED")
                }
                "End" -> {
                    //Finished
                    val task = taskMap[taskId]
                    if (task != null) {
                        val removingListeners = ArrayList<TaskListener>()

                        // Iterates a copy so a listener that unregisters itself in onTaskEnded
                        // does not break the loop; finished listeners are removed only after it.
                        taskListeners.toList().forEach {
                            when (it.taskId) {
                                TASKID_NEW -> {
                                    it.taskId = taskId
                                    it.onTaskEnded(task, jsonObj)
                                    removingListeners.add(it)
                                }
                                // TASKID_ALL listeners hear every End but stay registered.
                                TASKID_ALL -> it.onTaskEnded(task, jsonObj)
                                taskId -> {
                                    it.onTaskEnded(task, jsonObj)
                                    removingListeners.add(it)
                                }
                            }
                        }

                        //remove listener
                        taskListeners.removeAll(removingListeners)
                    }

                    //Finish a task
                    taskMap.remove(taskId)

                    WLog.e("<<< TASK $taskId FINISHED")
                }
            }
        }
    }

    /**
     * Loads tasks without notifying any listener; an entry replaces a stored task with the same
     * ID, and getJSONObject throws if an element is not an object.
     */
    fun initWithTaskArray(jsonArray: JSONArray) {
        for (i in 0 until jsonArray.length()) {
            val jsonObj = jsonArray.getJSONObject(i)

            val taskId = jsonObj.optInt("TaskID", -1)
            val desc = jsonObj.optString("Desc")
            val name = jsonObj.optString("Name")

            // Besides name and desc, copies the counters; absent keys read as 0.
            val task = Task(taskId, desc, name).also {
                it.name = jsonObj.optString("Name")
                it.desc = jsonObj.optString("Desc")
                it.count = jsonObj.optInt("Count")
                it.total = jsonObj.optInt("Total")
                it.currSec = jsonObj.optInt("CurrSec")
                it.totalSec = jsonObj.optInt("TotalSec")
            }

            taskMap.put(taskId, task)
        }
    }

    fun processProgressEvent(jsonObj: JSONObject) {
        val taskId = jsonObj.optInt("TaskID", -1)
        if (taskId > 0) {
            val cmd1 = jsonObj.optString("Cmd1")

            when (cmd1) {
                "Info" -> {
                    // An Info for an unknown ID creates a placeholder Task with empty desc and
                    // name, so its progress is still tracked and reported.
                    val task = if (taskMap[taskId] != null) taskMap[taskId] else {
                        Task(taskId, "", "").also {
                            taskMap.put(taskId, it)
                        }
                    }

                    task.progress(jsonObj)

                    progressListeners.forEach {
                        //update progress listeners for new tasks
                        when (it.taskId) {
                            TASKID_NEW -> {
                                it.taskId = taskId
                                it.onProgress(task)
                            }
                            TASKID_ALL, taskId -> it.onProgress(task)
                        }
                    }

                    WLog.e("<<< PROGRESS $taskId UPDATED")
                }
                "End" -> {
                    //Finished
                    val task = taskMap[taskId]
                    // Unlike the task End event, this keeps the Task in taskMap and only releases
                    // listeners.
                    if (task != null) {
                        val removingListeners = ArrayList<ProgressListener>()

                        progressListeners.toList().forEach {
                            when (it.taskId) {
                                TASKID_NEW -> {
                                    it.taskId = taskId
                                    it.onProgressEnded(task, jsonObj)
                                    removingListeners.add(it)
                                }
                                TASKID_ALL -> it.onProgressEnded(task, jsonObj)
                                taskId -> {
                                    it.onProgressEnded(task, jsonObj)
                                    removingListeners.add(it)
                                }
                            }
                        }

                        //remove listener
                        progressListeners.removeAll(removingListeners)
                    }

                    WLog.e("<<< PROGRESS $taskId FINISHED")
                }
            }
        }
    }

    /**
     * Builds a fresh list on each call, in ascending task ID order, because SparseArray keeps its
     * keys sorted.
     */
    fun getAllTask(): ArrayList<Task> {
        val tasks = ArrayList<Task>()

        for (i in 0 until taskMap.size()) {
            tasks.add(taskMap.valueAt(i))
        }

        return tasks
    }

    fun getTaskCount(): Int = taskMap.size()

    /**
     * Drops the task without telling any listener; listeners bound to it stay registered.
     */
    fun removeTask(taskId: Int) {
        taskMap.remove(taskId)
    }

    /**
     * Duplicates are allowed, so a listener added twice is notified twice.
     */
    fun registerTaskListener(listener: TaskListener) {
        taskListeners.add(listener)
    }

    fun unregisterTaskListener(listener: TaskListener) {
        taskListeners.remove(listener)
    }

    fun registerProgressListener(listener: ProgressListener) {
        progressListeners.add(listener)
    }

    fun unregisterProgressListener(listener: ProgressListener) {
        progressListeners.remove(listener)
    }
}
