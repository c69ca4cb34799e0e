/*
 * Exchanges the SDK's stored uuid between apps over broadcasts and reports inconsistencies. A
 * UID_REQUEST naming a caller package gets a UID_RESPONSE aimed at that package, carrying this
 * app's package name and the uuid from hqmSp. A UID_RESPONSE is saved through HQSdk.saveUuid and
 * recorded in the shared uuidMap, keyed by the sender package. Each response restarts a two-second
 * background job, so checkUuids runs once after responses stop, sending a diagnostic report
 * through sendToSlack when no usable uuid was collected or when the collected uuids disagree.
 */
package io.teldano.hqsdk_core_legacy.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import io.teldano.hqsdk_core_legacy.HQSdk
import io.teldano.hqsdk_core_legacy.api.impl.HqmNetworkApi
import io.teldano.hqsdk_core_legacy.utils.bg
import io.teldano.hqsdk_core_legacy.utils.debug
import io.teldano.hqsdk_core_legacy.utils.getId
import io.teldano.hqsdk_core_legacy.utils.hqmSp
import io.teldano.hqsdk_core_legacy.utils.reflectedApplication
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class UuidReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            debug("onReceive ${intent?.action} in ${context?.packageName}", "UuidReceiver")

            // Appended for every broadcast, even one with no action; missing extras print as
            // "null", and because the field starts as null the first entry is prefixed with
            // "null".
            responseString += "\n`" + intent?.action + "` from `" + intent?.getStringExtra(
                CALLER_PACKAGE_NAME_KEY
            ) + "` with uid: `" + intent?.getStringExtra(
                UID_KEY
            ) + "`" + "\n"

            when (intent?.action) {
                UID_REQUEST -> {
                    // No reply is sent when the context is null or no uuid has been stored yet.
                    context?.hqmSp()?.getString(HQSdk.UUID_KEY, null)?.let { uuid ->
                        Intent(UID_RESPONSE).apply {
                            debug(
                                "$UID_REQUEST arrived; sending $UID_RESPONSE from ${context.packageName} to ${
                                    intent.getStringExtra(
                                        CALLER_PACKAGE_NAME_KEY
                                    )
                                } with uuid: $uuid",
                                "UuidReceiver"
                            )
                            // Addresses the reply only to the package that asked.
                            setPackage(
                                intent.getStringExtra(
                                    CALLER_PACKAGE_NAME_KEY
                                )
                            )
                            // The reply carries this app's package under the caller key, and the
                            // receiving side uses that value as its uuidMap key.
                            putExtra(
                                CALLER_PACKAGE_NAME_KEY,
                                context.packageName
                            )
                            putExtra(
                                UID_KEY,
                                uuid
                            )
                            // FLAG_INCLUDE_STOPPED_PACKAGES lets the reply reach an app that is in
                            // the stopped state.
                            addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                            context.sendBroadcast(this)
                        }
                    }
                }
                UID_RESPONSE -> {
                    val uuid = intent.getStringExtra(UID_KEY)
                    // toString turns a missing extra into the literal key "null" rather than a
                    // null key.
                    val packageName = intent.getStringExtra(CALLER_PACKAGE_NAME_KEY).toString()
                    debug("$UID_RESPONSE arrived from $packageName; uuid: $uuid", "UuidReceiver")
                    context?.let { HQSdk.saveUuid(it, uuid) }
                    // Cancelling the pending check before scheduling a new one debounces it:
                    // responses at 0 ms and 1500 ms lead to a single check at about 3500 ms.
                    uuidCheckerJob?.cancel()
                    synchronized(uuidMap) {
                        uuidMap[packageName] = uuid
                        // Compare the collected uuids once responses have stopped arriving for a while
                        uuidCheckerJob = bg {
                            delay(2000L)
                            checkUuids()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Exceptions are printed and swallowed, so they do not propagate out of onReceive.
            e.printStackTrace()
        }
    }

    /**
     * Does nothing unless an HQSdk instance exists.
     */
    private fun checkUuids() {
        HQSdk.getInstance()?.let { sdk ->
            // A copy taken under the lock that onReceive writes the map under.
            val uuids = synchronized(uuidMap) { uuidMap.toMap() }
            // mutableMapOf keeps insertion order and toMap preserves it, so validUuid is the first
            // non-null value recorded; for {a=null, b=X, c=Y} it is X.
            val validUuid = uuids.takeIf { it.isNotEmpty() }?.values?.firstOrNull { it != null }
            // Fires when the map is empty, when every value is null, or when the first non-null
            // uuid is an empty string.
            if (validUuid.isNullOrEmpty()) {
                sdk.sendToSlack(
                    ">Invalid uuid `$validUuid`." +
                            "\napiKey: `${sdk.hqmSp.getString(HqmNetworkApi.API_KEY, "")}` " +
                            "\nuuid: `${HQSdk.getUuid()}`" +
                            "\nversion: `1.2.2-alpha09`" +
                            "\nisDebug: `${HQSdk.isDebug()}`" +
                            "\ndeviceId: `${reflectedApplication?.getId()}`" +
                            "\nmanufacturer: `${Build.MANUFACTURER}`; `${Build.DEVICE}`; `${Build.BRAND}`; `${Build.FINGERPRINT}`; `${Build.HARDWARE}`; `${Build.ID}`; `${Build.BOARD}`; `${Build.MODEL}`; `${Build.PRODUCT}`; `${Build.TAGS}`; `${Build.HOST}`; `${Build.USER}`; `${Build.TYPE}`" +
                            "\napi: `${Build.VERSION.SDK_INT}`" +
                            "\nisInitialized: `${HQSdk.isInitialized()}`" +
                            "\nrequestString: ${HQSdk.requestString}" +
                            "\nresponseString: $responseString" +
                            "\nuuidMap: ```$uuids```"
                )
            }
            // Any entry not equal to validUuid counts, null entries included; with {a=null, b=X,
            // c=Y} the result is {a=null, c=Y}, so a difference report is sent.
            val differingUuids = uuids.filter {
                it.value != validUuid
            }
            if (differingUuids.isNotEmpty()) {
                sdk.sendToSlack(
                    ">User has different uuids." +
                            "\napiKey: `${sdk.hqmSp.getString(HqmNetworkApi.API_KEY, "")}` " +
                            "\nuuid: `${HQSdk.getUuid()}`" +
                            "\nversion: `1.2.2-alpha09`" +
                            "\nisDebug: `${HQSdk.isDebug()}`" +
                            "\ndeviceId: `${reflectedApplication?.getId()}`" +
                            "\nmanufacturer: `${Build.MANUFACTURER}`; `${Build.DEVICE}`; `${Build.BRAND}`; `${Build.FINGERPRINT}`; `${Build.HARDWARE}`; `${Build.ID}`; `${Build.BOARD}`; `${Build.MODEL}`; `${Build.PRODUCT}`; `${Build.TAGS}`; `${Build.HOST}`; `${Build.USER}`; `${Build.TYPE}`" +
                            "\napi: `${Build.VERSION.SDK_INT}`" +
                            "\nisInitialized: `${HQSdk.isInitialized()}`" +
                            "\nrequestString: ${HQSdk.requestString}" +
                            "\nresponseString: $responseString" +
                            "\nuuidMap: ```$uuids```"
                )
            }
        }
    }

    companion object {
        /**
         * Requests and replies use these action and extra names verbatim, so the sending and
         * receiving apps must agree on them.
         */
        const val UID_REQUEST = "UID_REQUEST"
        const val UID_RESPONSE = "UID_RESPONSE"
        const val UID_KEY = "UID_KEY"
        const val CALLER_PACKAGE_NAME_KEY = "CALLER_PACKAGE_NAME_KEY"

        /**
         * The pending delayed check, replaced each time a response arrives.
         */
        private var uuidCheckerJob: Job? = null

        /**
         * A running log of received broadcasts, copied verbatim into both reports.
         */
        internal var responseString: String? = null

        /**
         * Holds the latest uuid per sender package; a repeated response from the same package
         * overwrites its entry, and access is synchronized on the map itself in both onReceive and
         * checkUuids.
         */
        internal val uuidMap = mutableMapOf<String, String?>()
    }
}
