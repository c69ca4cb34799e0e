/*
 * Handles an install broadcast by logging the installed package from the intent's data URI. When
 * the extras carry a referrer, it queues that referrer once under the referrer key, together with
 * the current epoch milliseconds, through Queueable.queueSingle.
 */
package io.teldano.hqsdk_core_legacy.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.teldano.hqsdk_core_legacy.utils.Queueable
import io.teldano.hqsdk_core_legacy.utils.debug

class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        debug("starting", TAG)
        // A null intent, or one without extras, is ignored without any error.
        intent?.let {
            debug("packageName: ${it.data?.encodedSchemeSpecificPart}", TAG)
            intent.extras?.let {
                // Bundle.get returns the raw extra as Any?, so the referrer is queued with
                // whatever type the sender stored; when it is absent nothing is queued.
                val referralString = it.get(REFERRER)
                referralString?.let { referrer ->
                    Queueable.queueSingle(
                        REFERRER,
                        mapOf(
                            REFERRER to referralString,
                            "utc" to System.currentTimeMillis()
                        )
                    )
                }
                referralString?.let { val referrer = mutableMapOf<String, String>().apply {
                    val referrers = it.toString().split("&")
                    referrers.forEach {
                        val value = it.split("=")
                        if (value.size == 2) put(value[0], value[1])
                    }
                } }
            }
        }
    }

    companion object {
        private const val TAG = "InstallReceiver"
        private const val REFERRER = "referrer"
    }
}
