package io.teldano.hqsdk_core_legacy.utils

import android.arch.persistence.room.Room
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.util.Pair

import io.teldano.hqsdk_core_legacy.models.SWEvent
import io.teldano.hqsdk_core_legacy.room.AppDatabase
import io.teldano.hqsdk_core_legacy.room.SiloDao

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

import org.json.JSONException
import org.json.JSONObject

/**
 * SDK events queue
 *
 * App-wide singleton that stores serialized events in the local DB,
 * keeping them in an in-memory buffer while the DAO is not available yet
 */
internal object Queueable {
    private const val DB_NAME = "hqm_db.db"
    private const val EVENT_BUFFER_CAPACITY = 3000

    internal val eventBuffer = mutableListOf<SWEvent>()

    // ignored entries; currently unused
    private val ignoredEntries = mutableListOf<String>()
    private val _1MB = 1 * 1024 * 1024.toLong() //bytes
    private const val LOW_SPACE = "low_space"

    private lateinit var notifierCoroutine: Job

    @Volatile
    var dao: SiloDao? = null

    /**
     * Double-checked init: the volatile read skips the lock once the DAO exists; the second null
     * check inside the lock stops two threads from each building a database. The buffer is flushed
     * on every call, so events queued before the DAO existed reach the DB on first access.
     */
    fun getInstance(context: Context): SiloDao = (dao ?: synchronized(this) {
        dao ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DB_NAME)
                .fallbackToDestructiveMigration().build().siloDao().also { dao = it }
    }).also { flushBuffer() }


    internal fun queueAllSync(title: String, list: Collection<*>) {
        if (!hasSomeSpace()) {
            // Shares the "queue" key with queueSingleSync, so both paths together record the
            // low_space marker once, and the passed data is dropped.
            doOnce("queue") {
                //low on space: record a single low_space marker instead of the data
                val params = mapOf("api" to Build.VERSION.SDK_INT, "utc" to System.currentTimeMillis())
                val device = gson.toJson(params)
                dao.let { d ->
                    if (d != null)
                        enqueue(d, SWEvent(LOW_SPACE, device))
                    else saveToBuffer {
                        eventBuffer.add(SWEvent(LOW_SPACE, device))
                        true
                    }
                }
            }
        } else {
            val all = list.mapNotNull { orig ->
                val json = gson.toJson(orig)
                // Objects that serialize to an empty string are skipped rather than stored with no
                // payload.
                return@mapNotNull if (json.isNotEmpty()) SWEvent(title, json) else null

            }
            if (all.isNotEmpty()) dao.let { d ->
                if (d != null)
                    enqueue(d, all)
                else saveToBuffer {
                    eventBuffer.addAll(all)
                    true
                }
            }

        }
    }

    internal fun queueAll(title: String, list: Collection<*>): Deferred<Unit> = bg { queueAllSync(title, list) }
    internal fun queueSingle(title: String, obj: Any): Deferred<Unit> = bg { queueSingleSync(title, obj) }

    /**
     * Save an object in the local DB for later handling
     *
     * @param title: String - key associated with that object
     * @param obj: Any - object to save, serialized with gson
     */
    internal fun queueSingleSync(title: String, obj: Any) {

        if (!hasSomeSpace()) {
            doOnce("queue") {
                //low on space: record a single low_space marker instead of the data
                val params = mapOf("api" to Build.VERSION.SDK_INT, "utc" to System.currentTimeMillis())
                val device = gson.toJson(params)
                dao.let { d ->
                    if (d != null)
                        synchronized(d) {
                            enqueue(d, SWEvent(LOW_SPACE, device))
                        }
                    else saveToBuffer {
                        eventBuffer.add(SWEvent(LOW_SPACE, device))
                        true
                    }
                }
            }
        } else {
            val json = gson.toJson(obj)
            if (json.isNotEmpty())
                dao.let { d ->
                    if (d != null) {
                        enqueue(d, SWEvent(title, json))
                    } else saveToBuffer {
                        eventBuffer.add(SWEvent(title, json))
                        true
                    }
                }
        }
    }

    private fun enqueue(dao: SiloDao, swEvent: SWEvent): Long = dao.put(swEvent)
    private fun enqueue(dao: SiloDao, swEventList: List<SWEvent>): LongArray = dao.put(swEventList)

    private fun hasSomeSpace(): Boolean {
        val availableSpace = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            val stat = StatFs(Environment.getDataDirectory().absolutePath)
            stat.availableBytes
        } else {
            @Suppress("DEPRECATION")
            val stat = StatFs(Environment.getDataDirectory().absolutePath)
            // Before API 18 free space is blocks times block size, e.g. 1,000 blocks of 4,096
            // bytes give 4,096,000 bytes.
            stat.availableBlocks.toLong() * stat.blockSize
        }

        // Writes are allowed only while more than 64 MB (67,108,864 bytes) are free on the data
        // partition, which holds the database; at exactly 64 MB the low_space path is taken.
        return availableSpace > 64 * _1MB
    }

    private fun saveToBuffer(function: () -> Boolean) {
        // The size check runs outside the lock, so concurrent callers can each pass it and push
        // the buffer slightly past 3000 entries.
        if (eventBuffer.count() < EVENT_BUFFER_CAPACITY) synchronized(eventBuffer) {
            function.invoke()
        } else error("Maximum buffer size exceeded", "Queueable")
    }

    internal fun logEvent(name: String, vararg params: Pair<String, Any>) {
        logEvent(name, params.toHashMap())
    }

    internal fun logEvent(name: String, vararg params: kotlin.Pair<String, Any>) {
        logEvent(name, hashMapOf(*params))
    }

    internal fun logEvent(name: String, bundle: Bundle) {
        logEvent(name, bundle.toHashMap())
    }

    @Throws(JSONException::class)
    internal fun logEvent(name: String, jsonObject: JSONObject) {
        logEvent(name, jsonObject.toHashMap())
    }

    internal fun logEvent(name: String, params: Map<String, Any>) {
        // Events without a "utc" key get the current time in milliseconds; a caller's own "utc" is
        // kept unchanged.
        if (!params.containsKey("utc")) {
            val tmp = mutableMapOf<String, Any>("utc" to System.currentTimeMillis())
            tmp.putAll(params)
            queueSingle(name, tmp)
        } else queueSingle(name, params)
    }


    /**
     * flushing buffer to DB if not empty
     */
    internal fun flushBuffer() {
        // Returns early when empty; if the DAO is still null the buffer is kept for a later flush.
        if (eventBuffer.isEmpty()) return
        //flush eventBuffer
        debug("flushing eventBuffer; size: ${eventBuffer.count()}", "Queueable")
        dao?.let { d ->
            synchronized(eventBuffer) {
                // Buffer is written and cleared under the buffer's lock, which saveToBuffer also
                // takes, so a concurrent flush cannot insert the same events twice and no event is
                // added meanwhile and lost.
                d.put(eventBuffer)
                eventBuffer.clear()
            }
        }
    }
}
