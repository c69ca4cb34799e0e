/*
 * Holds an optional map from String keys to Double values, named age.
 */
package io.teldano.hqsdk_core_legacy.models

import android.support.annotation.Keep

@Keep
data class AgePrediction (
    val age: Map<String, Double>? = null,
)
