package io.teldano.hqsdk_core_legacy.models

import android.support.annotation.Keep

/**
 * HQM API statistics of data insertions.
 */
@Keep
data class DataInsertions (
    val event: String? = null,
    val rejected: Int? = null,
    val inserted: Int? = null,
)
