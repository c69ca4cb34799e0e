/*
 * Holds version, scheme version, uuid and lists of strings keyed by name, and turns them into an
 * encrypted Base64 string. encode builds the JSON text by hand with getJsonFromMap, runs it
 * through the caller's Cipher and Base64-encodes the bytes. It logs through error and returns null
 * on any failure. encode writes the current time as utc rather than the inherited utc field.
 */
package io.teldano.hqsdk_core_legacy.models

import android.util.Base64
import com.google.gson.annotations.SerializedName
import io.teldano.hqsdk_core_legacy.BuildConfig
import io.teldano.hqsdk_core_legacy.utils.error
import java.nio.charset.Charset
import javax.crypto.Cipher

data class SiloData(@SerializedName("version") val version: String = "1.2.2-alpha09",
               @SerializedName("scheme_version") val scheme_version: Int = BuildConfig.SCHEME_VERSION,
               @SerializedName("uuid") val uuid: String,
               @SerializedName("c_uuid") val c_uuid: String? = null,
               @SerializedName("data") val data: Map<String, List<String>> = emptyMap()) : WithUtc() {

    /**
     * Returns null when cipher is null or when any step throws, such as a cipher not yet
     * initialized for encryption.
     */
    fun encode(cipher: Cipher?) : String? {
        var result: String? = null
        try {
            if(cipher == null){ error("SiloData encode: cipher is null", "SiloData"); return result}
            // c_uuid is left out entirely when null, and uuid and version are placed inside quotes
            // exactly as they are.
            val json = """{"version":"$version","scheme_version":"$scheme_version","""+
                    """"uuid":"$uuid",${c_uuid?.let { """"c_uuid":"$it",""" } ?: ""}"utc":"${System.currentTimeMillis()}","data":${getJsonFromMap(data)}}"""
            val bytesToEncrypt = json.toByteArray(Charset.defaultCharset())
            var bytes: ByteArray
            // The lock keeps concurrent encodes that share one Cipher from interleaving their
            // doFinal calls on its state.
            synchronized(cipher) {
                bytes = cipher.doFinal(bytesToEncrypt)
            }

            // NO_WRAP keeps the Base64 output on one line with no line breaks.
            result = Base64.encodeToString(bytes, Base64.NO_WRAP)

        } catch (e: Exception) {
            e.printStackTrace()
            error("SiloData encode: ${e.localizedMessage}", "SiloData")
        }

        return result

    }

    /**
     * For example, {"a": ["1","2"], "b": []} gives {"a":[1,2],"b":[]}, and an empty map gives {}
     * because the last character is then the opening brace.
     */
    private fun getJsonFromMap(map: Map<String, List<String>>): String {
        val result = StringBuilder()
        result.append("{")

        for (item in map) {
            result.append("\"" + item.key + "\":[")

            for (value in item.value) {
                // Values are written without quotes, so each must already be valid JSON text such
                // as a number or an object.
                result.append("$value,")
            }

            // drop the trailing comma only if something was appended
            if (result[result.length - 1] == ',') result.deleteCharAt(result.length - 1)
            result.append("],")
        }

        // Removes the comma after the last entry's closing bracket.
        if (result[result.length - 1] == ',') result.deleteCharAt(result.length - 1)

        result.append("}")

        return result.toString()
    }

}
