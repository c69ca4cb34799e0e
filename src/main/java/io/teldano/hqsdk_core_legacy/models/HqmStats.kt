package io.teldano.hqsdk_core_legacy.models

import android.support.annotation.Keep

/**
 * HQM API statistics of data insertions.
 */
@Keep
data class HqmStats (
    val event: String? = null,
    val history: List<HqmStatsItem>? = null,
)
