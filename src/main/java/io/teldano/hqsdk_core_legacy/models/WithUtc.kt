/*
 * Gives subclasses a utc field that defaults to the creation time in milliseconds.
 */
package io.teldano.hqsdk_core_legacy.models

import com.google.gson.annotations.SerializedName

open class WithUtc(@SerializedName("utc") val utc: Long = System.currentTimeMillis())
