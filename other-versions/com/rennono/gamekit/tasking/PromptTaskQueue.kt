/*
 * Runs prompt tasks one at a time, letting higher-priority ones jump ahead. executeAsyncTask wraps
 * a promise-returning task in a PromptTask, and addAsyncTask files it in blockQueue or
 * executingQueue by comparing its level with the current task. execute() then starts work through
 * matchExecuteTask, which runs the head of executingQueue or else moves the head of blockQueue
 * over. When a task's promise settles, its ensure step calls next(), which drops the head of
 * executingQueue and picks again.
 */
package com.rennono.gamekit.tasking

import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface

/**
 * 優先提示隊列
 */
class PromptTaskQueue {
    /**
     * `<` on these values compares declaration order, so FORCED ranks ahead of INTERACTION.
     */
    enum class TaskLevel(val weight: Int) {
        FORCED(0),    // 強制提示
        INTERACTION(1),           // 互動提示
    }

    enum class TaskStatus(val value: String) {
        EXECUTING("executing"),
        PENDING("pending"),
        FAILED("failed")
    }

    class PromptTask(
        var level: TaskLevel,
        var run: () -> Unit
    ) {
        /**
         * doTask only runs PENDING tasks. An EXECUTING task is left alone, and any other status is
         * skipped through next().
         */
        var status: TaskStatus = TaskStatus.PENDING

        fun reset() {
            this.status = TaskStatus.PENDING
        }
    }

    /**
     * This is set when a FORCED task arrives while a lower-priority one runs, so that execute()
     * can bypass its isExecuting guard once.
     */
    private var isForceDone: Boolean = false

    private val queue: ArrayList<PromptTask> = arrayListOf()
    private val blockQueue: ArrayList<PromptTask> = arrayListOf()
    private val executingQueue: ArrayList<PromptTask> = arrayListOf()

    private var currentTask: PromptTask? = null
    /**
     * 是否執行中
     */
    private var isExecuting: Boolean = false

    /**
     * 執行同步性質任務
     */
    fun <T> executeSyncTask(task: () -> T): T {
        // The task runs at once on the caller's thread, with no queueing.
        return task()
    }


    fun <T> executeAsyncTask(
        level: TaskLevel,
        task: () -> PromiseInterface<T>
    ): PromiseInterface<T> {

        // 加入隊列，並將結果委派給回傳的 promise
        val promise = Promise<T>()
        // The task must be filed before execute() so that matchExecuteTask can find it.
        addAsyncTask(level, task).takeDelegation(promise)
        execute()

        return promise
    }

    private fun <T> addAsyncTask(
        level: TaskLevel,
        task: () -> PromiseInterface<T>
    ): PromiseInterface<T> {
        val promise: Promise<T> = Promise()

        // When the task's promise settles, ensure calls next(), and the queue advances whether the
        // task succeeded or failed.
        val nextTask: () -> Unit = {
            try {
                task()
                    .done {
                        promise.resolver.fulfill(it)
                    }
                    .ensure {
                        next()
                    }
                    .catch {
                        promise.resolver.reject(it)
                    }
            } catch (e: Throwable) {
                promise.resolver.reject(e)
                // The task never started, so the queue moves on to the next one.
                next()
            }
        }

        val newTask = PromptTask(level, nextTask)

        if (currentTask != null) {
            when {
                // Example: with an INTERACTION task running, a new FORCED task goes to index 0 of
                // executingQueue and runs next, while the interrupted task stays in the list
                // marked EXECUTING.
                newTask.level < currentTask!!.level -> {
                    executingQueue.add(0, newTask)
                    isForceDone = true
                }
                // A new task that outranks the head of blockQueue goes to the end of
                // executingQueue, ahead of all blocked tasks. Otherwise it waits at the end of
                // blockQueue.
                blockQueue.isNotEmpty() -> {
                    val task = blockQueue.first()

                    when {
                        newTask.level < task.level -> executingQueue.add(newTask)
                        else -> blockQueue.add(newTask)
                    }
                }
                else -> {
                    blockQueue.add(newTask)
                }
            }
        } else {
            blockQueue.add(newTask)
        }

        return promise
    }

    /**
     * 同時只會執行一個提示，然後根據level執行把進來的提示
     */
    private fun execute() {
        // Returns while a task is running, unless a forced task was just inserted.
        if (isExecuting && !isForceDone) return

        isForceDone = false
        isExecuting = true
        matchExecuteTask()

        return
    }

    internal fun next() {
        // Assumes the finished task sits at the head of executingQueue. ArrayList.removeAt(0)
        // throws if the list is empty.
        executingQueue.removeAt(0)
        currentTask = null

        matchExecuteTask()
    }

    private fun matchExecuteTask() {
        when {
            // 正在執行的佇列內有任務
            executingQueue.isNotEmpty() -> doTask(executingQueue.first())
            blockQueue.isNotEmpty() -> {
                val task = blockQueue.first()
                // Moved into executingQueue before running, so that next() removes it from there.
                executingQueue.add(task)
                blockQueue.removeAt(0)
                doTask(task)
            }
            else -> {
                // With nothing left, the queue goes idle so the next execute() starts immediately.
                currentTask = null
                isExecuting = false
            }
        }
    }

    private fun doTask(task: PromptTask) {
        currentTask = task
        when (task.status) {
            // An already running task, such as one interrupted by a forced prompt, is not invoked
            // again.
            TaskStatus.EXECUTING -> return
            TaskStatus.PENDING -> {
                try {
                    currentTask?.status = TaskStatus.EXECUTING
                    currentTask?.run?.invoke()
                } catch (e: Throwable) {
                    // If run throws synchronously, the queue moves on to the next task.
                    next()
                }
            }
            else -> next()
        }
    }
}
