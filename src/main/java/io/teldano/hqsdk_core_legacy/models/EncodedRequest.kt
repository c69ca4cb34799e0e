/*
 * Carries an encoded body string and a uuid, written by Gson under fixed JSON keys, with
 * scheme_version defaulting to BuildConfig.SCHEME_VERSION.
 */
package io.teldano.hqsdk_core_legacy.models

import android.support.annotation.Keep
import com.google.gson.annotations.SerializedName
import io.teldano.hqsdk_core_legacy.BuildConfig

@Keep
data class EncodedRequest(
    @SerializedName("body")
    val body: String,

    @SerializedName("scheme_version")
    val scheme_version: Int = BuildConfig.SCHEME_VERSION,

    @SerializedName("uuid")
    val uuid: String
)
