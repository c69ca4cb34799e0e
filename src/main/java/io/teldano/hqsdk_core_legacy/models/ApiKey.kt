package io.teldano.hqsdk_core_legacy.models

import android.support.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Registration body: the uuid to register and the package it is registered for.
 */
@Keep
data class ApiKey(
    @SerializedName("uuid") val uuid: String,
    @SerializedName("package_id") val packageId: String
)
