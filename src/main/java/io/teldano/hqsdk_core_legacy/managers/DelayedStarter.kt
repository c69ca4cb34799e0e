/*
 * Debounces work per tag: suppressSpam schedules the function to run after delay milliseconds, and
 * a later call for the same tag may cancel that pending job and start a new wait. Entries live in
 * a map guarded by synchronizing on it, and every call also starts a background sweep that, at
 * most once per ten minutes, drops finished, idle entries.
 */
package io.teldano.hqsdk_core_legacy.managers

import io.teldano.hqsdk_core_legacy.utils.bg
import io.teldano.hqsdk_core_legacy.utils.debug
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

object DelayedStarter {

    private val delayedTasksMap = mutableMapOf<String, JobStruct>()

    private const val CLEAR_INTERVAL = 10 * 60 * 1000L

    /**
     * Starts at the interval itself, so the first sweep's time check passes at any real clock
     * time.
     */
    private var lastClearTime = CLEAR_INTERVAL

    data class JobStruct(var job: Deferred<Unit>, var lastExecTime: Long = 0)

    fun suppressSpam(tag: String, delay: Long, function: () -> Unit) {

        synchronized(delayedTasksMap) {

            if (delayedTasksMap[tag] != null) {
                // With delay 2000, a call 500 ms after the last reschedule is ignored and the
                // pending job still fires, while one 1600 ms after cancels it and starts a new
                // wait; a new entry has lastExecTime 0, so its second call always reschedules.
                if (System.currentTimeMillis() - delayedTasksMap[tag]!!.lastExecTime > delay - 500) {
                    delayedTasksMap[tag]!!.lastExecTime = System.currentTimeMillis()
                    delayedTasksMap[tag]?.job?.cancel()
                    delayedTasksMap[tag]!!.job = createJob(delay, function)
                }
            }

            if (delayedTasksMap[tag] == null) {
                delayedTasksMap[tag] = JobStruct(createJob(delay, function))
            }


        }
        clearJobs()
    }

    private fun createJob(delay: Long, function: () -> Unit) =
        bg {
            delay(delay)
            function.invoke()
        }

    private fun clearJobs() =
        bg {
            if (System.currentTimeMillis() - lastClearTime > CLEAR_INTERVAL) {
                lastClearTime = System.currentTimeMillis()
                synchronized(delayedTasksMap) {
                    val iterator = delayedTasksMap.entries.iterator()
                    while (iterator.hasNext()) {
                        val entry = iterator.next()
                        // Entries idle for over ten minutes are dropped once their job is done (a
                        // new entry's lastExecTime is 0); a dropped tag is treated as new on its next call.
                        if (entry.value.job.isCompleted && System.currentTimeMillis() - entry.value.lastExecTime > CLEAR_INTERVAL) {
                            iterator.remove()
                            debug("Deleting job '${entry.key}'", "DelayedStarter")
                        }
                    }
                }
            }
        }


}
