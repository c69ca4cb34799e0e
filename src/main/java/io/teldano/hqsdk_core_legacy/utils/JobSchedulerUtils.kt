/*
 * Schedules and cancels periodic WorkManager jobs, each keyed by one string tag that serves as
 * both the work tag and the unique work name. schedule records the tag in a SharedPreferences
 * string set under SCHEDULED_JOBS, then hands off to performIfNotScheduled. That method asks
 * WorkManager for the tag's work and enqueues a fresh request only when none exists or some ended
 * cancelled or failed. cancelAll and cancel cancel tagged work and write false under each tag's
 * key.
 */
package io.teldano.hqsdk_core_legacy.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.common.util.concurrent.ListenableFuture
import io.teldano.hqsdk_core_legacy.HQSdk
import java.util.concurrent.TimeUnit

internal object JobSchedulerUtils {

    /**
     * T is reified so T::class.java can name the worker class at each call site, which is why the
     * scheduling methods are inline.
     */
    inline fun <reified T : CoroutineWorker> schedule(
        context: Context,
        interval: Long,
        units: TimeUnit,
        tag: String,
        networkConstraint: NetworkType? = null,
    ) {

        if (HQSdk.isDebug()) Log.d("JobSchedulerUtils", "Attempting to schedule $tag.")

        val hqmJobSp = context.hqmJobSp()
        // Copy the stored set: the instance returned by SharedPreferences must not be modified.
        val scheduledJobs = LinkedHashSet<String>(hqmJobSp.getStringSet("SCHEDULED_JOBS", mutableSetOf()))
        scheduledJobs.add(tag)
        // commit writes synchronously and runs before the try, so the tag stays recorded even if a
        // WorkManager call below throws.
        hqmJobSp.edit().putStringSet("SCHEDULED_JOBS", scheduledJobs).commit()

        try {
            val workManager = WorkManager.getInstance()


            // The block does not run inline here; it runs once the tag query's future completes.
            performIfNotScheduled(workManager, tag) {
                // Clears every entry still carrying the tag, such as the cancelled or failed ones
                // that let this block run, before the replacement is enqueued.
                workManager.cancelAllWorkByTag(tag)

                val request = PeriodicWorkRequest.Builder(T::class.java, interval, units).addTag(tag)

                if (networkConstraint != null) {
                    val constraints = Constraints.Builder().setRequiredNetworkType(networkConstraint).build()
                    request.setConstraints(constraints)
                }

                // The tag doubles as the unique work name; with KEEP, WorkManager keeps an
                // existing unfinished unique work of that name rather than replacing it.
                workManager.enqueueUniquePeriodicWork(
                    tag,
                    ExistingPeriodicWorkPolicy.KEEP,
                    request.build()
                )

                if (HQSdk.isDebug()) Log.d("JobSchedulerUtils", "$tag is scheduled.")

                // utc adds the post-incremented counter to the clock: at 1000 ms with counter 3 it
                // logs 1003 and leaves the counter at 4, so two events in one millisecond still
                // differ.
                HQSdk.logEvent(
                    "job_events",
                    mapOf("event" to "schedule", "job" to tag, "utc" to System.currentTimeMillis() + (HQSdk.jobEventCounter++))
                )

            }

        } catch (e: Exception) {
            e.printStackTrace()
            // e.message.toString() gives the text "null" when the exception has no message.
            HQSdk.logEvent(
                "job_events",
                mapOf("event" to "exception", "api" to Build.VERSION.SDK_INT.toString(), "message" to e.message.toString(), "job" to tag, "utc" to System.currentTimeMillis() + (HQSdk.jobEventCounter++))
            )
        }
    }


    fun performIfNotScheduled(workManager: WorkManager, tag: String, runnable: Runnable) {

        try {
            val infos: ListenableFuture<List<WorkInfo>> = workManager.getWorkInfosByTag(tag)

            // Runs only if no work has this tag yet or some of it was cancelled or failed
            infos.addListener({
                val statuses = infos.get()
                // Example: states [ENQUEUED, FAILED] turn runIt true at FAILED and the runnable
                // runs, while [RUNNING] alone leaves it false and nothing is scheduled.
                var runIt = statuses.isEmpty()
                for (status in statuses) {
                    runIt = runIt || status.state == WorkInfo.State.CANCELLED || status.state == WorkInfo.State.FAILED
                }
                if (runIt) runnable.run()
            }, { it.run() }) //executor

        } catch (e: Exception) {
            // This catch covers the query and listener registration, not the later run of the
            // runnable.
            e.printStackTrace()
        }


    }


    /**
     * Same request path as schedule, but SCHEDULED_JOBS is left untouched and networkConstraint
     * has no default, so cancelAll will not find tags scheduled only through here.
     */
    inline fun <reified T : CoroutineWorker> innerSchedule(
        context: Context,
        interval: Long,
        units: TimeUnit,
        tag: String,
        networkConstraint: NetworkType?,
    ) {
        try {
            val workManager = WorkManager.getInstance()

            performIfNotScheduled(workManager, tag) {
                workManager.cancelAllWorkByTag(tag)

                val request = PeriodicWorkRequest.Builder(T::class.java, interval, units).addTag(tag)
                if (networkConstraint != null) {
                    val constraints = Constraints.Builder().setRequiredNetworkType(networkConstraint).build()
                    request.setConstraints(constraints)
                }

                workManager.enqueueUniquePeriodicWork(
                    tag,
                    ExistingPeriodicWorkPolicy.KEEP,
                    request.build()
                )

                if (HQSdk.isDebug()) Log.d("JobSchedulerUtils", "$tag is scheduled.")
                HQSdk.logEvent(
                    "job_events",
                    mapOf("event" to "schedule", "job" to tag, "utc" to System.currentTimeMillis() + (HQSdk.jobEventCounter++))
                )
            }

        } catch (e: Exception) {
            e.printStackTrace()
            HQSdk.logEvent(
                "job_events",
                mapOf("event" to "exception", "api" to Build.VERSION.SDK_INT.toString(), "message" to e.message.toString(), "job" to tag, "utc" to System.currentTimeMillis() + (HQSdk.jobEventCounter++))
            )
        }
    }


    /**
     * Has no try, so WorkManager exceptions reach the caller; it also skips the state check and
     * always cancels and re-enqueues.
     */
    inline fun <reified T : CoroutineWorker> performSchedule(
        workManager: WorkManager,
        interval: Long,
        units: TimeUnit,
        tag: String,
        networkConstraint: NetworkType?,
    ) {
        workManager.cancelAllWorkByTag(tag)
        val builder = PeriodicWorkRequest.Builder(T::class.java, interval, units).addTag(tag)
        networkConstraint?.let { networkType ->
            val constraints = Constraints.Builder().setRequiredNetworkType(networkType).build()
            builder.setConstraints(constraints)
        }
        workManager.enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.KEEP, builder.build())

        if (HQSdk.isDebug()) Log.d("JobSchedulerUtils", "$tag is scheduled.")
        HQSdk.logEvent(
            "job_events",
            mapOf("event" to "schedule", "job" to tag, "utc" to System.currentTimeMillis() + (HQSdk.jobEventCounter++))
        )
    }

    /**
     * The lint suppression allows commit, which writes the flags synchronously instead of in the
     * background like apply.
     */
    @SuppressLint("ApplySharedPref")
    fun cancelAll(context: Context, hqmJobSp: SharedPreferences) {
        try{
            val workManager = WorkManager.getInstance()
            val spEditor = hqmJobSp.edit()
            // orEmpty covers a null result, so a missing set skips the loop and commits an empty
            // edit.
            val scheduledJobs = hqmJobSp.getStringSet("SCHEDULED_JOBS", emptySet()).orEmpty()

            for (scheduled in scheduledJobs) {
                debug("Cancelling job $scheduled due to shutdown...", "JobSchedulerUtils")
                workManager.cancelAllWorkByTag(scheduled)
                // Each tag stays in the set that schedule keeps and is marked false, so it is still
                // listed on the next cancelAll.
                spEditor.putBoolean(scheduled, false)
            }
            spEditor.commit()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * cancel leaves the tag in SCHEDULED_JOBS and only writes false under the tag's own key, the
     * same marker cancelAll writes.
     */
    @SuppressLint("ApplySharedPref")
    fun cancel(context: Context, tag: String, hqmJobSp: SharedPreferences) {
        try{
            val workManager = WorkManager.getInstance()
            val spEditor = hqmJobSp.edit()
            debug("Cancelling job $tag...", "JobSchedulerUtils")
            workManager.cancelAllWorkByTag(tag)
            spEditor.putBoolean(tag, false)

            spEditor.commit()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
