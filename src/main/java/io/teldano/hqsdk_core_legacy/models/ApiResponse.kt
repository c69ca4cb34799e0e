package io.teldano.hqsdk_core_legacy.models

import android.support.annotation.Keep

/**
 * General wrapper for API endpoint response
 */
@Keep
@Suppress("unused")
open class ApiResponse(
    val status: String? = null,
    val message: String? = null,
    val secret: String? = null,
    val errors: List<String>? = null,
)
