package io.teldano.hqsdk_core_legacy.api.impl

import android.content.Context
import android.content.SharedPreferences
import io.teldano.hqsdk_core_legacy.HQSdk
import io.teldano.hqsdk_core_legacy.models.HqmStatRequestItem
import io.teldano.hqsdk_core_legacy.models.HqmStats
import io.teldano.hqsdk_core_legacy.utils.fromHex
import io.teldano.hqsdk_core_legacy.utils.hqmSp
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The running SDK's hold on its back end (HQSdk.instance): the SDK's prefs and its network client.
 * The companion keeps the one cipher that silo uploads are encrypted with.
 */
class HqmApi internal constructor(context: Context) {
    val hqmSp: SharedPreferences = hqmSp(context)
    val network = HqmNetworkApi(context)

    internal fun getStats(events: List<HqmStatRequestItem>): retrofit2.Response<List<HqmStats>>? =
        network.getStats(HQSdk.uuid, events)

    /**
     * Reports go out only while Slack reporting is allowed (IS_SLACK_ALLOWED, no test device).
     */
    fun sendToSlack(text: String) {
        if (network.allowSlackDebug) network.sendSlackMessage(text)
    }

    /**
     * Registers uuid; on success the cipher is rebuilt from the new secret. A refused signature
     * may clear that secret meanwhile (and register again): then there is no cipher until it does.
     */
    internal fun register(uuid: String) = network.register(uuid) {
        // A null or empty secret gives a null cipher. An empty key would make SecretKeySpec throw
        // IllegalArgumentException.
        setCipherInstance(network.apiSecret?.takeIf { it.isNotEmpty() }?.let { cipherOf(it) })
    }

    companion object {
        /**
         * Volatile, so a cipher set on the registration's thread is seen by other threads.
         */
        @Volatile
        internal var cipher: Cipher? = null
            private set

        fun setCipherInstance(cipher: Cipher?) {
            this.cipher = cipher
        }

        /**
         * AES/ECB/PKCS5Padding keyed by the hex secret's bytes: SiloData.encode sends only the
         * result of doFinal, so the mode must need no IV.
         */
        internal fun cipherOf(secret: String): Cipher = Cipher.getInstance("AES/ECB/PKCS5Padding").apply {
            // AES takes 16, 24 or 32 key bytes, i.e. 32, 48 or 64 hex characters; other lengths
            // make init throw InvalidKeyException.
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(secret.fromHex(), "AES"))
        }
    }
}
