package io.teldano.hqsdk_core_legacy.models

import android.support.annotation.Keep

/**
 * HQM API statistics of data insertions.
 */
@Keep
data class HqmStatsItem (
    val request_id_seq: Int? = null,
    val server_count: Int? = null,
)
