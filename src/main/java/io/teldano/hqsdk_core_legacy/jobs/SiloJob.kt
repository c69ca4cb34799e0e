package io.teldano.hqsdk_core_legacy.jobs

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * The periodic upload that HQSdk.start schedules: sends the queued events to the silo, then
 * compares the event counts with the back end's.
 */
class SiloJob(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        Silo.uploadData()
        Silo.checkStats()
        // Success whenever both calls return; an exception from either fails the run instead.
        return Result.success()
    }

    companion object {
        const val TAG = "SiloJob"
    }
}
