/*
 * Uploads queued SWEvent records from the Silo DAO to the back end in byte-bounded chunks, and
 * reports any count mismatches. uploadData retries startDataUpload with growing delays and a
 * shrinking chunk size. startDataUpload repeats innerUploadData until the queue drains, then
 * reports what was collected and may log a telemetry event. innerUploadData groups each chunk by
 * event key, sends it, deletes the accepted events and feeds counts to ConsistencyManager and
 * remoteConsistencyMap for checkRemoteConsistency. The object-level vars are shared mutable state,
 * reset at the start of each run and cleared after reporting; checkStats separately reconciles
 * local counts with server stats.
 */
package io.teldano.hqsdk_core_legacy.jobs

import android.os.Build
import io.teldano.hqsdk_core_legacy.HQSdk
import io.teldano.hqsdk_core_legacy.api.impl.HqmNetworkApi
import io.teldano.hqsdk_core_legacy.managers.ConsistencyManager
import io.teldano.hqsdk_core_legacy.models.SWEvent
import io.teldano.hqsdk_core_legacy.models.SiloData
import io.teldano.hqsdk_core_legacy.models.SiloResponse
import io.teldano.hqsdk_core_legacy.room.SiloDao
import io.teldano.hqsdk_core_legacy.utils.Queueable
import io.teldano.hqsdk_core_legacy.utils.debug
import io.teldano.hqsdk_core_legacy.utils.error
import io.teldano.hqsdk_core_legacy.utils.getError
import io.teldano.hqsdk_core_legacy.utils.getId
import io.teldano.hqsdk_core_legacy.utils.guard
import io.teldano.hqsdk_core_legacy.utils.reflectedApplication
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import retrofit2.Response

object Silo {

    /**
     * Upper chunk size in bytes (262144); each upload run starts from this value.
     */
    private const val KB256 = 256 * 1024
    /**
     * 5120 bytes; halving of sizeConstraint stops once it is at or below this.
     */
    private const val KB5 = 5 * 1024
    private const val MAX_ENTITIES = 1_000

    /**
     * Current byte budget that chunkedMb uses per chunk, lowered by uploadData after each failed
     * run.
     */
    private var sizeConstraint = KB256

    private var counter = 0
    /**
     * HTTP status of the most recent silo response, reported in telemetry.
     */
    private var httpCode = 0
    /**
     * Rejected count from the last insertion record with rejections, ignoring app_info; it is
     * overwritten, not summed.
     */
    private var rejectedCounter = 0
    /**
     * Set when a successfully or unsuccessfully sent chunk contained app_info events; gates the
     * telemetry event in startDataUpload.
     */
    private var appInfoSent = false

    /**
     * Per-event counts for the chunk being uploaded only, cleared before each pass and after each
     * consistency check.
     */
    private val remoteConsistencyMap = mutableMapOf<String, Int>()
    /**
     * Accumulates mismatch lines from checkRemoteConsistency until sendRemoteInconsistency reports
     * and clears them.
     */
    private var msgRemote = ""
    private var msgError = ""
    /**
     * Exception messages from failed runs; startDataUpload does not reset it, so messages from
     * earlier thrown runs are included in a later report.
     */
    private var exMessage = ""

    /**
     * Runs startDataUpload up to eight times: seven tries inside the retry loop, then one last try
     * whose exception is swallowed by runCatching.
     */
    internal suspend fun uploadData() {
        if (HQSdk.isInitialized.not()) {
            "HQSdk is not initialized; ignoring upload request".debug("SiloJob")
            return
        }
        "SiloJob is in progress; ignoring upload request".guard("SiloJob") {

            // Reset so each call starts with 256 KB chunks regardless of how far a previous call
            // shrank them.
            sizeConstraint = KB256
            var delayTime = 2000L
            val maxDelay = 8000L
            val timeoutAttempts = 7
            val delayFactor = 1.5

            // Waits after failures are 2000, 3000, 4500, 6750, then 8000 ms (6750 × 1.5 = 10125 is
            // capped), so about 40 seconds over seven failures.
            repeat(timeoutAttempts) {
                try {
                    startDataUpload()
                    // Exit if the operation doesn't throw
                    return@guard
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Halving runs 262144 → 131072 → … → 8192 → 4096; at 4096 the check fails, so
                    // chunks never budget below 4096 bytes.
                    if (sizeConstraint > KB5) {
                        sizeConstraint /= 2
                    }

                    // Wait before retrying
                    withContext(coroutineContext) { delay(delayTime) }

                    // Increase the delay time for the next attempt, up to a maximum of 8 seconds
                    delayTime = (delayTime * delayFactor).toLong().coerceAtMost(maxDelay)
                }
            }
            // Final attempt; its failure is ignored
            runCatching { startDataUpload() }
        }
    }


    private suspend fun startDataUpload() {
        // Per-run counters are reset so telemetry reflects only this run.
        counter = 0
        httpCode = 0
        rejectedCounter = 0
        appInfoSent = false
        var retryIndex = 0
        try {
            "Starting upload to Silo...".debug("SiloJob")

            val uuid = HQSdk.uuid
            if (uuid == null) {
                "UUID is null".error("SiloJob")
                return
            }
            // These early returns still pass through the finally block, so read-only shutdown
            // happens even when nothing is uploaded.
            val dao = Queueable.dao
            if (dao == null) {
                "Silo dao is null".error("SiloJob")
                return
            }

            var internalDelayTime = 2000L
            val internalMaxDelay = 8000L
            val delayFactor = 1.5

            val attempts = 4
            var hasMore = true
            // Up to four passes while innerUploadData reports that a chunk failed, waiting 2000,
            // 3000, 4500 and 6750 ms after each failed pass.
            for (attempt in 0 until attempts) {
                retryIndex = attempt
                "Uploading to Silo...".debug("SiloJob")
                hasMore = innerUploadData(dao, uuid, HQSdk.userId)
                if (hasMore.not()) {
                    break
                }

                // Wait before retrying
                withContext(coroutineContext) { delay(internalDelayTime) }

                // Increase the delay time for the next attempt, up to a maximum of 8 seconds
                internalDelayTime = (internalDelayTime * delayFactor).toLong().coerceAtMost(internalMaxDelay)
            }
            // Final attempt; its result is ignored
            if (hasMore) {
                // The extra pass is tagged with retry index 5 in telemetry.
                retryIndex = attempts + 1
                "Uploading to Silo...".debug("SiloJob")
                innerUploadData(dao, uuid, HQSdk.userId)
            }

            // Only reached when no exception escaped, so reports are sent after the upload passes
            // have finished.
            sendRemoteInconsistency()

        } catch (e: Exception) {
            // The message is kept for the next report and the exception is rethrown so uploadData
            // counts the run as failed and retries.
            exMessage += (e.message + "; ")
            throw e
        } finally {

            // Runs on every exit path, including exceptions, shutting the SDK down when it is in
            // read-only mode.
            if (HQSdk.isReadOnly) {
                val application = HQSdk.app
                if (application != null) HQSdk.shutdown(application)
            }

        }
        // Logged only if some chunk in this run carried app_info, with the retry index, rejections
        // and last HTTP code.
        if (appInfoSent) {
            Queueable.logEvent(
                "hqm_debug_telemetry",
                mapOf(
                    "event" to "app_info_was_sent",
                    "utc" to System.currentTimeMillis(),
                    "retry" to retryIndex,
                    "rejected" to rejectedCounter,
                    "code" to httpCode,
                    "timeouts" to exMessage
                )
            )
        }
    }

    /**
     * Asks the server for stats on every locally counted event and lowers or raises each local
     * count to the server's latest value, reporting only the cases where the server had fewer.
     */
    internal fun checkStats() {
        val map = ConsistencyManager.getAllMap() ?: return
        val hqm = HQSdk.instance ?: return
        // getStats returns the response directly, so this method does its network call in the
        // caller's context.
        val response = hqm.getStats(ConsistencyManager.toHqmList(map as MutableMap<String, Int>))
        val inconsistencyMsg = buildString {
            if (response?.isSuccessful == true) {
                val body = response.body()
                body?.forEach { stats ->
                    val eventName = stats.event
                    // The entry with the highest request_id_seq is taken as the server's current
                    // count; empty or null histories are skipped.
                    stats.history?.sortedBy { it.request_id_seq }?.takeIf { it.isNotEmpty() }?.let { seq ->
                        seq.last().server_count?.let { remoteCount ->
                            eventName?.let {
                                // Example: local 12, remote 10 records a line and sets the local
                                // count to 10; local 10, remote 12 silently sets it to 12; equal
                                // counts do nothing.
                                if (remoteCount < (map[it] ?: 0)) {
                                    append("\n${it} -> local: ").append(map[it]).append("; remote: ").append(remoteCount)
                                    ConsistencyManager.replace(it, remoteCount)
                                } else if (remoteCount > (map[it] ?: 0)) {
                                    ConsistencyManager.replace(it, remoteCount)
                                } else {
                                    Unit
                                }
                            } ?: run {
                                // Stats without an event name cannot be matched to a local count,
                                // so they are only reported.
                                append("\nstrange event name: ")
                                    .append(stats.event).append("; remote: ")
                                    .append(remoteCount)
                            }
                        }
                    }
                }
            }
        }
        // An empty message means every event matched or the server gave nothing usable, so nothing
        // is sent.
        if (inconsistencyMsg.isNotEmpty()) {
            val msg = buildString {
                append(">Event count mismatch.")
                append("\napiKey: `").append(hqm.hqmSp.getString(HqmNetworkApi.API_KEY, "")).append('`')
                append("\nuuid: `").append(HQSdk.uuid).append("`")
                append("\nversion: `1.2.2-alpha09`")
                append("\nisDebug: `").append(HQSdk.isDebug).append('`')
                append("\ndeviceId: `").append(reflectedApplication?.let { getId(it) }).append('`')
                append("\nmanufacturer: `")
                append(Build.MANUFACTURER).append("`; `") // Manufacturer
                append(Build.DEVICE).append("`; ") // Device
                append('`').append(Build.BRAND).append("`; `") // Brand
                append(Build.FINGERPRINT).append("`; `") // Fingerprint
                append(Build.HARDWARE).append("`; ") // Hardware
                append('`').append(Build.ID).append("`; `") // Build ID
                append(Build.BOARD).append("`; `") // Board
                append(Build.MODEL).append("`; ") // Model
                append('`').append(Build.PRODUCT).append("`; `") // Product
                append(Build.TAGS).append("`; `") // Tags
                append(Build.HOST).append("`; ") // Host
                append('`').append(Build.USER).append("`; `") // User
                append(Build.TYPE).append('`') // Build Type
                append("\n```").append(inconsistencyMsg).append("\n```")
            }
            hqm.sendToSlack(msg)
        }
    }

    /**
     * Sends one report when remote mismatches or upload errors were collected in this run, then
     * clears all three buffers in any case.
     */
    private fun sendRemoteInconsistency() {
        if (msgRemote.isNotEmpty() || msgError.isNotEmpty()) {
            HQSdk.instance?.let { hqm ->
                val msg = buildString {
                    append(
                        when {
                            // Header reflects remote inconsistency first; errors are named only
                            // when there is no mismatch text.
                            msgRemote.isNotEmpty() -> ">Remote inconsistency."
                            msgError.isNotEmpty() -> ">Errors."
                            else -> ">Unknown"
                        }
                    )
                    append("\napiKey: `").append(hqm.hqmSp.getString(HqmNetworkApi.API_KEY, "")).append('`')
                    append("\nuuid: `").append(HQSdk.uuid).append("`")
                    append("\nversion: `1.2.2-alpha09`")
                    append("\nisDebug: `").append(HQSdk.isDebug).append('`')
                    append("\ndeviceId: `").append(reflectedApplication?.let { getId(it) }).append('`')
                    append("\nmanufacturer: `")
                    append(Build.MANUFACTURER).append("`; `") // Manufacturer
                    append(Build.DEVICE).append("`; ") // Device
                    append('`').append(Build.BRAND).append("`; `") // Brand
                    append(Build.FINGERPRINT).append("`; `") // Fingerprint
                    append(Build.HARDWARE).append("`; ") // Hardware
                    append('`').append(Build.ID).append("`; `") // Build ID
                    append(Build.BOARD).append("`; `") // Board
                    append(Build.MODEL).append("`; ") // Model
                    append('`').append(Build.PRODUCT).append("`; `") // Product
                    append(Build.TAGS).append("`; `") // Tags
                    append(Build.HOST).append("`; ") // Host
                    append('`').append(Build.USER).append("`; `") // User
                    append(Build.TYPE).append('`') // Build Type
                    append(exMessage.takeIf { it.isNotEmpty() }?.let { "\nexMessage: `$it`" } ?: "")
                    append(msgRemote.takeIf { it.isNotEmpty() }?.let { "\ninconsistency: \n```$it```\n" } ?: "")
                    append(msgError.takeIf { it.isNotEmpty() }?.let { "\nerrors: \n```$it```" } ?: "")
                }
                hqm.sendToSlack(msg)
            }
        }
        // Cleared even when no report was sent, e.g. when HQSdk.instance is null, so old messages
        // never leak into the next run.
        msgRemote = ""
        msgError = ""
        exMessage = ""
    }

    /**
     * Adds each event's entry count both to the persistent ConsistencyManager totals and to this
     * chunk's remoteConsistencyMap.
     */
    private fun countEvents(chunk: Map<String, List<String>>) {
        chunk.forEach { (eventName, events) ->
            ConsistencyManager.put(eventName, events.size)
            remoteConsistencyMap[eventName] = remoteConsistencyMap.getOrPut(eventName) { 0 } + events.size
        }
    }

    /**
     * Returns true when a chunk was refused, so the caller should retry, and false when the queue
     * is empty or sending could not start.
     */
    private fun innerUploadData(dao: SiloDao, uuid: String, cUuid: String): Boolean {
        remoteConsistencyMap.clear()
        // Reading from offset 0 each time works because accepted chunks are deleted, so the next
        // read yields the following events.
        var data: List<SWEvent> = dao.getAll(0, MAX_ENTITIES)
        while (data.isNotEmpty()) {
                ("Uploading to silo; remaining entries: ${data.size}").debug("SiloJob")
                // chunkedMb returns null only for an empty list, which the while condition already
                // excludes.
                val chunks = data.chunkedMb(sizeConstraint)

                chunks?.forEach {

                    // Builds the payload map from event key to raw data strings; entries keep
                    // their queue order within each key.
                    val chunk = mutableMapOf<String, MutableList<String>>()
                    it.forEach { ev ->
                        chunk.getOrPut(ev.key) { mutableListOf() }.add(ev.data)
                    }
                    // Marked before sending, so it is set even if this chunk is later refused.
                    if (chunk["app_info"] != null) appInfoSent = true

                    val siloData = SiloData(data = chunk, uuid = uuid, c_uuid = cUuid)
                    HQSdk.sendToSilo(siloData)?.let { call ->
                        val resp = call.execute()
                        httpCode = resp.code()
                        // Success needs both a 2xx response and a body status equal to STATUS_OK.
                        if (resp.isSuccessful && resp.body()?.status == HqmNetworkApi.STATUS_OK) {
                            dao.remove(it)
                            // Only events the back end stored are counted.
                            countEvents(chunk)

                            checkRemoteConsistency(resp, chunk)

                        }
                        else {

                            // A 413 response deletes the chunk so the same oversized events are
                            // not resent forever; the pass still returns true.
                            if (resp.code() == 413) {
                                dao.remove(it)
                                "failed; response code: ${resp.code()}; removing malformed data...".error("SiloJob")
                            }

                            // Records chunk size, code, the first 20 events and the body status
                            // and errors for the final report.
                            msgError += "\nchunk size: ${it.size}; code: ${resp.code()}" +
                                    "\n ${it.take(20)} \n" + "${resp.body()?.status}" +
                                    "\n ${resp.body()?.errors}\n\n"

                            // A body with a non-OK status is reported immediately as well,
                            // including the whole chunk map.
                            if (resp.body() != null && resp.body()?.status != HqmNetworkApi.STATUS_OK) {
                                HQSdk.instance?.let { hqm ->
                                    hqm.sendToSlack(
                                        ">/sdk/silo returned error" +
                                                "\nstatus: ${resp.body()?.status}" +
                                                "\nerrors: ${resp.body()?.errors}" +
                                                "\napiKey: `${hqm.hqmSp.getString(HqmNetworkApi.API_KEY, "")}`" +
                                                "\nuuid: `${HQSdk.uuid}`" +
                                                "\nversion: `1.2.2-alpha09`" +
                                                "\nisDebug: `${HQSdk.isDebug}`" +
                                                "\n```$chunk```"
                                    )
                                }
                            }

                            // Stops this pass at the first refused chunk; later chunks stay queued
                            // for the next pass.
                            return true
                        }
                    } ?: run {
                        "Encryption failed or sdk was not initialized.".error("SiloJob")
                        // sendToSilo returned null, which retrying would not change, so false ends
                        // the outer retries as well.
                        return false
                    }

                }
            // Reloads after all chunks, so events queued meanwhile are also uploaded in this pass.
            data = dao.getAll(0, MAX_ENTITIES)
        }
        "Uploading complete".debug("SiloJob")
        return false
    }

    private fun testChunker() {
        repeat(10) { tIndex ->
            var byteSize: Int
            var chunkedByteSize: Int
            val list: MutableList<SWEvent> = mutableListOf()
            var iterations: Int
            var chunkSize: Int
            var chunkedSize: Int

            chunkedSize = 0
            byteSize = 0
            chunkSize = (1..2000).random()
            iterations = 0
            chunkedByteSize = 0
            val byteConstraint = (1..256).random()

            repeat(chunkSize) {
                val data = "data_$it"
                val length = data.length
                byteSize += length
                list.add(SWEvent("key_$it", data, length))
            }
            val chunked = list.chunkedMb(byteConstraint)
            chunked?.forEach {
                iterations++
                chunkedSize += it.size
                it.forEach { data ->
                    chunkedByteSize += data.size
                }
            }

            getError(
                "=== chunker test $tIndex:\n" +
                "   initial size: ${list.size};\n" +
                "   data size: $byteSize;\n" +
                "   chunked size: $chunkedSize;\n" +
                "   chunked data size: $chunkedByteSize\n" +
                "   iterations: $iterations\n" +
                "=========== ${list.size == chunkedSize} ${byteSize == chunkedByteSize}\n"
            )
        }
    }

    /**
     * Compares the server's per-event inserted plus rejected counts with the counts sent in this
     * chunk, and subtracts rejections from the local totals.
     */
    private fun checkRemoteConsistency(resp: Response<SiloResponse>, chunk: Map<String, List<String>>) {
        resp.body()?.data_insertions?.forEach { dataInsertions ->
            if (dataInsertions.event != null && (dataInsertions.rejected ?: -1) > 0) {
                // The negative count offsets what countEvents added, so ConsistencyManager tracks
                // only events the server kept.
                ConsistencyManager.put(dataInsertions.event, -(dataInsertions.rejected ?: 0))
            }
            // Check remote consistency.
            // Check inserted + rejected
            when (((dataInsertions.inserted ?: -1) + (dataInsertions.rejected ?: -1)) !=
                    remoteConsistencyMap[dataInsertions.event]) {
                // Example: 10 click events sent, server says inserted 8 rejected 2 → 10, no line;
                // inserted 8 with rejected null → 8 + (-1) = 7 ≠ 10, so the first 20 entries are
                // recorded.
                true -> msgRemote += "silo: ${remoteConsistencyMap[dataInsertions.event]} ${dataInsertions.event} => inserted: " +
                        "${dataInsertions.inserted} rejected: ${dataInsertions.rejected}\n" +
                        "${chunk[dataInsertions.event]?.take(20)}" + "\n\n"
                else -> {}
            }
            if (dataInsertions.event != "app_info" && (dataInsertions.rejected ?: -1) > 0) {
                // Only events other than app_info with rejections update the telemetry counter.
                rejectedCounter = dataInsertions.rejected ?: 0
            }
        }

        // Cleared so the next chunk's comparison starts from zero.
        remoteConsistencyMap.clear()
    }

    /**
     * Splits greedily: a chunk closes once its total size reaches maxByteSize, so it may overshoot
     * by one event. Example with limit 100 and sizes 60, 50, 30: [60, 50] (110) then [30].
     */
    private fun List<SWEvent>.chunkedMb(maxByteSize: Int = sizeConstraint): List<List<SWEvent>>? {
        val result = mutableListOf<List<SWEvent>>()
        if (isEmpty()) {
            return null
        }
        val list = mutableListOf<SWEvent>()
        var size = 0
        for (swEvent in this) {
            if (size >= maxByteSize) {
                // Copies the list before clearing it, because the same buffer is reused for the
                // next chunk.
                result.add(list.slice(0 until list.size))
                list.clear()
                size = 0
            }

            list.add(swEvent)
            size += swEvent.size
        }
        result.add(list)
        return result
    }

}
