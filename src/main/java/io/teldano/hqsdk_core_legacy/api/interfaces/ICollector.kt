/*
 * The default start only logs "starting..." with the implementing class's simple name.
 */
package io.teldano.hqsdk_core_legacy.api.interfaces

import android.content.Context
import io.teldano.hqsdk_core_legacy.utils.debug

internal interface ICollector {
    fun start(context: Context) {
        debug("starting...", this::class.java.simpleName)
    }
}
