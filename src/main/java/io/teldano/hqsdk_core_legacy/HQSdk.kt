package io.teldano.hqsdk_core_legacy

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.teldano.hq_core.models.UserGroup
import io.teldano.hqsdk_core_legacy.api.impl.HqmApi
import io.teldano.hqsdk_core_legacy.api.impl.HqmNetworkApi
import io.teldano.hqsdk_core_legacy.api.interfaces.HqmCallback
import io.teldano.hqsdk_core_legacy.jobs.SiloJob
import io.teldano.hqsdk_core_legacy.managers.ConsistencyManager
import io.teldano.hqsdk_core_legacy.managers.ReferrerManager
import io.teldano.hqsdk_core_legacy.models.AgePrediction
import io.teldano.hqsdk_core_legacy.models.GroupResponse
import io.teldano.hqsdk_core_legacy.models.SiloData
import io.teldano.hqsdk_core_legacy.models.SiloResponse
import io.teldano.hqsdk_core_legacy.receivers.UuidReceiver
import io.teldano.hqsdk_core_legacy.utils.IdManager
import io.teldano.hqsdk_core_legacy.utils.JobSchedulerUtils
import io.teldano.hqsdk_core_legacy.utils.Queueable
import io.teldano.hqsdk_core_legacy.utils.bg
import io.teldano.hqsdk_core_legacy.utils.getId
import io.teldano.hqsdk_core_legacy.utils.hqmJobSp
import io.teldano.hqsdk_core_legacy.utils.hqmSp
import org.json.JSONObject
import retrofit2.Call
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The SDK's entry, for Kotlin callers (properties) and Java callers (static methods) alike. Where
 * the SDK's files use a member in both forms, the property's JVM getter is renamed.
 */
object HQSdk {
    /**
     * Changing this key loses the stored uuid: init would then create and register a fresh random
     * one.
     */
    internal const val UUID_KEY = "SWSDK_UUID"

    /**
     * The running SDK's back end; null before init.
     */
    @get:JvmName("getInstanceProp")
    @Volatile
    var instance: HqmApi? = null
        private set

    /**
     * True once init's registration has succeeded.
     */
    @get:JvmName("isInitializedProp")
    @Volatile
    var isInitialized = false
        private set

    @get:JvmName("isDebugProp")
    var isDebug = false
        private set

    /**
     * The uuid kept in the SDK's prefs under SWSDK_UUID; null before init.
     */
    @get:JvmName("getUuidProp")
    @Volatile
    var uuid: String? = null
        private set

    /**
     * Sent with every upload as c_uuid: the device's id, or the uuid where the device has none.
     */
    var userId = ""
        /**
         * Stays "" until init sets it.
         */
        private set

    /**
     * In read-only mode Silo shuts the SDK down after every upload.
     */
    var isReadOnly = false

    /**
     * Set by init only when the application context is an Application, otherwise null; start sets
     * it or throws.
     */
    var app: Application? = null
        private set

    /**
     * Log of the UID_REQUEST broadcasts sent, for the uuid reports.
     */
    internal var requestString: String? = null

    /**
     * Added to the utc of job events, so events of one millisecond stay apart.
     */
    internal var jobEventCounter = 0

    @JvmStatic
    fun getInstance() = instance

    @JvmStatic
    fun isInitialized() = isInitialized

    @JvmStatic
    fun isDebug() = isDebug

    @JvmStatic
    fun getUuid() = uuid

    /**
     * Keeps appToken as the API key, creates the uuid on first run and asks the other apps of the
     * SDK for theirs, opens the event database and registers; the registration yields the secret
     * and the cipher. The callback hears the outcome off the calling thread.
     */
    @JvmStatic
    @SuppressLint("ApplySharedPref")
    fun init(context: Context, appToken: String, debug: Boolean, callback: HqmCallback<Void?>) {
        val appContext = context.applicationContext
        isDebug = debug
        // Reset first, so a second init reads as uninitialized until its own registration
        // succeeds.
        isInitialized = false
        app = appContext as? Application
        val prefs = appContext.hqmSp()
        // Stored before the network client exists: it reads the key once, lazily.
        prefs.edit().putString(HqmNetworkApi.API_KEY, appToken).commit()
        // A stored uuid is kept across runs; only the first run, or cleared prefs, makes a new
        // one.
        val id = prefs.getString(UUID_KEY, null) ?: UUID.randomUUID().toString()
        saveUuid(appContext, id)
        // Answers come later through UuidReceiver and may replace uuid, but the registration below
        // still uses id.
        requestUuids(appContext, id)
        // A null id from getId falls back to the uuid.
        userId = appContext.getId() ?: id
        ConsistencyManager.init(appContext)
        // Not a test device, so Slack reports depend on IS_SLACK_ALLOWED.
        val api = HqmApi(appContext).apply { network.isTestDevice = false }
        // Published before registering, so instance is non-null while isInitialized is still
        // false.
        instance = api
        bg {
            Queueable.getInstance(appContext)
            api.register(id)
            // Reached only when register returns without throwing; a thrown error skips it and
            // goes to onError.
            isInitialized = true
        }.invokeOnCompletion { e -> if (e == null) callback.onSuccess(null) else callback.onError(e) }
    }

    /**
     * Keeps uuid (one that another app of the device answered with, or this SDK's own) as the
     * SDK's uuid; a null uuid is ignored.
     */
    @JvmStatic
    @SuppressLint("ApplySharedPref")
    fun saveUuid(context: Context, uuid: String?) {
        if (uuid == null) return
        // commit writes before returning; fetchUuid reads this same key.
        context.hqmSp().edit().putString(UUID_KEY, uuid).commit()
        this.uuid = uuid
    }

    /**
     * Sends UID_REQUEST to each other app whose UuidReceiver takes it; their UID_RESPONSE brings
     * their uuid to this app's UuidReceiver. Each request is logged in requestString.
     */
    private fun requestUuids(context: Context, uuid: String) {
        val request = Intent(UuidReceiver.UID_REQUEST)
        // Packages with several matching receivers get one request, and this app is left out. Each
        // request names its package because since Android 8 implicit broadcasts do not reach
        // manifest receivers. FLAG_INCLUDE_STOPPED_PACKAGES lets it reach apps that are stopped or
        // not yet launched.
        context.packageManager.queryBroadcastReceivers(request, 0).map { it.activityInfo.packageName }
            .distinct().filter { it != context.packageName }.forEach { packageName ->
                context.sendBroadcast(Intent(request).setPackage(packageName)
                    .putExtra(UuidReceiver.CALLER_PACKAGE_NAME_KEY, context.packageName)
                    .putExtra(UuidReceiver.UID_KEY, uuid)
                    .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES))
                requestString = requestString.orEmpty() + "\n`${UuidReceiver.UID_REQUEST}` to `$packageName` with uid: `$uuid`\n"
            }
    }

    /**
     * Registers the uuid again, after the server refused the secret. Blocks; throws IOException.
     */
    internal fun reregister() {
        // Without a uuid or an instance nothing is sent.
        val id = uuid ?: return
        instance?.register(id)
    }

    /**
     * Cancels the SDK's scheduled jobs.
     */
    @JvmStatic
    fun shutdown(application: Application) = JobSchedulerUtils.cancelAll(application, application.hqmJobSp())

    /**
     * A call that uploads siloData encrypted with the current cipher, not yet executed; null when
     * the SDK is not initialized or encryption fails.
     */
    internal fun sendToSilo(siloData: SiloData): Call<SiloResponse>? =
        instance?.network?.sendToSilo(HqmApi.cipher, siloData)

    /**
     * Stores map as one event as it is; its callers put "utc" in themselves.
     */
    internal fun queue(name: String, map: Map<String, Any>) {
        Queueable.queueSingle(name, map)
    }

    @JvmStatic
    fun logEvent(name: String, vararg params: Pair<String, Any>) = Queueable.logEvent(name, *params)

    @JvmStatic
    fun logEvent(name: String, bundle: Bundle) = Queueable.logEvent(name, bundle)

    @JvmStatic
    fun logEvent(name: String, jsonObject: JSONObject) = Queueable.logEvent(name, jsonObject)

    /**
     * One event whose single entry, "value", is value.
     */
    @JvmStatic
    fun logEvent(name: String, value: String) = logEvent(name, "value" to value)

    /**
     * Entries whose value is null are left out.
     */
    @JvmStatic
    fun logEvent(name: String, params: Map<String, Any?>) =
        Queueable.logEvent(name, params.mapNotNull { (key, value) -> value?.let { key to it } }.toMap())

    /**
     * Throws IllegalStateException before init. The getUserGroups and getAge forms below then
     * throw, while getUserGroupsSync(context) returns null.
     */
    private val network get() = checkNotNull(instance) { "HQSdk is not initialized" }.network

    @JvmStatic
    fun getUserGroups(callback: HqmCallback<List<GroupResponse>>) = network.getUserGroups(uuid.orEmpty(), callback)

    @JvmStatic
    fun getUserGroupsSync(): List<GroupResponse>? = network.getUserGroupsSync(uuid.orEmpty())

    /**
     * getUserGroupsSync() for the Java side: the groups as its models; null before init or when
     * the back end gives none. Blocks.
     */
    @JvmStatic
    fun getUserGroupsSync(context: Context): List<UserGroup>? =
        instance?.network?.getUserGroupsSync(uuid.orEmpty())?.map { group ->
            UserGroup().apply { segment_id = group.segment_id; segment_name = group.segment_name }
        }

    @JvmStatic
    fun getAge(): AgePrediction? = network.getAge(uuid.orEmpty())

    @JvmStatic
    fun getAge(callback: HqmCallback<AgePrediction>) = network.getAge(uuid.orEmpty(), callback)

    @JvmStatic
    fun getAge(onSuccess: (AgePrediction) -> Unit, onError: (Throwable) -> Unit) =
        network.getAge(uuid.orEmpty(), onSuccess, onError)

    /**
     * The back end has no endpoint for it: the request travels as an event with the next upload.
     */
    @JvmStatic
    fun requestUserData(email: String) = logEvent("hqm_request_user_data", "email" to email)

    /**
     * Travels as an event with the next upload; from here on the SDK is read-only, so Silo shuts
     * it down after that upload.
     */
    @JvmStatic
    fun deleteUserData() {
        // Called with no pairs, so the event carries no entries of its own.
        logEvent("hqm_delete_user_data")
        isReadOnly = true
    }

    /**
     * The uuid kept in the SDK's prefs, so it is known before init (for HqmUuidService).
     */
    @JvmStatic
    fun fetchUuid(context: Context): String? = context.hqmSp().getString(UUID_KEY, null)

    /**
     * Starts what runs beside the app: referrer tracking, the ids of the analytics services (off
     * the calling thread: the advertising id refuses the main thread) and the periodic upload.
     */
    @JvmStatic
    fun start(context: Context) {
        // Throws ClassCastException when applicationContext is not an Application, where init just
        // leaves app null.
        val application = context.applicationContext as Application
        app = application
        ReferrerManager.enableReferrerTracking(application)
        bg { IdManager.saveUserId(application) }
        // SiloJob is a WorkManager worker, and WorkManager runs periodic work at most once every
        // 15 minutes.
        JobSchedulerUtils.schedule<SiloJob>(application, 15, TimeUnit.MINUTES, SiloJob.TAG)
    }
}
