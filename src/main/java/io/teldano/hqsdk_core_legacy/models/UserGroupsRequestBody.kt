/*
 * Request body carrying only a uuid, serialized under the JSON name uuid.
 */
package io.teldano.hqsdk_core_legacy.models

import android.support.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class UserGroupsRequestBody(@SerializedName("uuid") val uuid: String)
