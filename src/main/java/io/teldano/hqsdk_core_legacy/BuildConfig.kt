package io.teldano.hqsdk_core_legacy

/**
 * What the Android build would generate for this module: the version of the silo payload's scheme.
 */
object BuildConfig {
    /**
     * A const, so callers read at compile time get the value inlined.
     */
    const val SCHEME_VERSION = 1
}
