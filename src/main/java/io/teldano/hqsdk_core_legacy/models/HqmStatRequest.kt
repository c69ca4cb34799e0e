/*
 * Pairs one uuid with a list of per-event client counts.
 */
package io.teldano.hqsdk_core_legacy.models

import android.support.annotation.Keep

@Keep
data class HqmStatRequest(
    val uuid: String,
    val events: List<HqmStatRequestItem>
)
