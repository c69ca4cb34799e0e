/*
 * Response carrying optional data insertions and a uuid, each null when absent.
 */
package io.teldano.hqsdk_core_legacy.models

import android.support.annotation.Keep

@Keep
data class SiloResponse(val data_insertions: List<DataInsertions>? = null,
                        val uuid: String? = null
) : ApiResponse()
