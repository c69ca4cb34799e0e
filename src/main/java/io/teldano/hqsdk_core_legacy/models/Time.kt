/*
 * Wraps one time value under the JSON name time, plus the inherited utc stamp.
 */
package io.teldano.hqsdk_core_legacy.models

import com.google.gson.annotations.SerializedName

data class Time(@SerializedName("time") val time: Long) : WithUtc()
