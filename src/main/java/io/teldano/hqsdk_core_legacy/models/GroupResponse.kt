package io.teldano.hqsdk_core_legacy.models

import android.support.annotation.Keep

/**
 * General wrapper for API endpoint response for groups
 */
@Keep
@Suppress("unused")
data class GroupResponse(
    val segment_id: String,
    val segment_name: String,
)
