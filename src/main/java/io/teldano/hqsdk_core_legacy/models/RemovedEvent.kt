/*
 * Carries a removed event's name under JSON key "name" and extends WithUtc.
 */
package io.teldano.hqsdk_core_legacy.models

import com.google.gson.annotations.SerializedName

data class RemovedEvent (
    @SerializedName("name")
    val name: String = ""
) : WithUtc()
