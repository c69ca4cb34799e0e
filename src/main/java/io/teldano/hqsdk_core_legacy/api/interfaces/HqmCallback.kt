/*
 * Receives asynchronous results, and the contravariant T lets supertype callbacks accept subtype
 * results.
 */
package io.teldano.hqsdk_core_legacy.api.interfaces

interface HqmCallback<in T> {
    fun onSuccess(data: T)
    fun onError(exception: Throwable)
}
