/*
 * Holds one event name with the count the client reports.
 */
package io.teldano.hqsdk_core_legacy.models

import android.support.annotation.Keep

@Keep
data class HqmStatRequestItem(
    val name: String,
    val client_count: Int
)
