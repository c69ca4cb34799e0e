/*
 * Collects the SDK's shared helpers: preference files, reflective access to the running
 * Application, coroutine launchers, HMAC and hex conversion, conversions to insertion-ordered
 * maps, logging, permission checks and retry loops. The one-time helpers doOnce and doIfDiffer
 * keep their flags in the hqmSp preferences. Without a Context they reach those preferences
 * through getReflectedApplication, and if that returns null they run the block on every call.
 * guard uses a shared set of running tags, so a second call with the same tag is skipped while the
 * first is still running. retryIOOnException and retryIO use the same back-off, where each delay
 * is multiplied by factor and capped at maxDelay.
 */
package io.teldano.hqsdk_core_legacy.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import com.google.gson.Gson
import io.teldano.hqsdk_core_legacy.HQSdk
import java.io.IOException
import java.lang.reflect.Field
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import okio.Buffer
import org.json.JSONException
import org.json.JSONObject

private const val SHA_TYPE = "HmacSHA1"

fun Context.hqmSp(): SharedPreferences =
    getSharedPreferences("sw_sdk", Context.MODE_PRIVATE)
/**
 * A separate preferences file from hqmSp, so job data and the one-time flags never share keys.
 */
fun Context.hqmJobSp(): SharedPreferences =
    getSharedPreferences("SP_JOB_NAME", Context.MODE_PRIVATE)
/**
 * One Gson instance, created on first use and reused after that.
 */
val gson: Gson by lazy { Gson() }

@SuppressLint("PrivateApi")
private fun getReflectedApplicationFields(): Pair<Field, Any?> {
    // Reads the static current ActivityThread and its mInitialApplication field through
    // reflection. Any lookup failure throws, and getReflectedApplication catches it.
    val activityThread = Class.forName("android.app.ActivityThread")
    val thread = activityThread.getMethod("currentActivityThread").invoke(null)
    val app = activityThread.getDeclaredField("mInitialApplication")
    app.isAccessible = true
    return Pair(app, thread)
}

/**
 * Returns the process Application without needing a Context. On any failure it logs an app_refl_ex
 * event with the exception message and device build details, then returns null.
 */
fun getReflectedApplication(): Application? {
    return try {
        val (app, thread) = getReflectedApplicationFields()
        // The cast also throws inside the try when the field holds null, so that case also ends in
        // the catch branch and returns null.
        app.get(thread) as Application
    } catch (e: Exception) {
        e.printStackTrace()
        "Cannot retrieve application".error("getReflectedApplication")
        HQSdk.logEvent("app_refl_ex", mapOf(
                Pair("exception", e.message),
                Pair("manufacturer", Build.MANUFACTURER),
                Pair("device", Build.DEVICE),
                Pair("brand", Build.BRAND),
                Pair("fingerprint", Build.FINGERPRINT),
                Pair("hardware", Build.HARDWARE),
                Pair("build_id", Build.ID),
                Pair("board", Build.BOARD),
                Pair("model", Build.MODEL),
                Pair("product", Build.PRODUCT),
                Pair("tags", Build.TAGS),
                Pair("host", Build.HOST),
                Pair("user", Build.USER),
                Pair("type", Build.TYPE),
                Pair("api_level", Build.VERSION.SDK_INT),
                Pair("utc", System.currentTimeMillis())
        ))
        return null
    }
}

/**
 * A null body writes nothing, so the result is an empty string. An IOException from writeTo also
 * returns an empty string.
 */
fun bodyToString(request: RequestBody?): String {
    return try {
        val buffer = Buffer()
        request?.writeTo(buffer)
        buffer.readUtf8()
    } catch (e: IOException) {
        ""
    }
}

fun <T> ui(block: suspend CoroutineScope.() -> T): Deferred<T> = GlobalScope.async(Dispatchers.Main, block = block)

fun <T> bg(start: CoroutineStart = CoroutineStart.DEFAULT, block: suspend CoroutineScope.() -> T): Deferred<T> =
    GlobalScope.async(start = start, block = block)

/**
 * Kotlin's toByteArray encodes both strings as UTF-8 before signing, and the raw 20-byte digest is
 * returned without hex or Base64 encoding.
 */
fun hmacSha1(value: String, key: String): ByteArray {
    val keyBytes = key.toByteArray()
    val signingKey = SecretKeySpec(keyBytes, SHA_TYPE)
    val mac = Mac.getInstance(SHA_TYPE)
    mac.init(signingKey)
    return mac.doFinal(value.toByteArray())
}

/**
 * Entries with a null key or null value are dropped, and the LinkedHashMap keeps the bundle's key
 * order.
 */
fun Bundle.toHashMap(): Map<String, Any> {
    return keySet().mapNotNull { key ->
        key?.let {
            get(it)?.let { value ->
                Pair(key, value)
            }
        }
    }.toMap(LinkedHashMap())
}

@Throws(JSONException::class)
fun JSONObject.toHashMap(): Map<String, Any> {
    // A JSON null is stored as the JSONObject.NULL sentinel rather than Kotlin null, so it is kept
    // in the map and not dropped.
    return keys().asSequence().mapNotNull { key ->
        key?.let {
            get(it)?.let { value ->
                Pair(key, value)
            }
        }
    }.toMap(LinkedHashMap())
}

fun Array<out android.util.Pair<String, Any>>.toHashMap(): Map<String, Any> {
    // When keys repeat, toMap keeps the last value for each key.
    return map {
        it.first to it.second
    }.toMap(LinkedHashMap())
}

fun String.fromHex(): ByteArray {
    var message = this
    // An odd length gets a leading zero, so "abc" becomes "0abc" and decodes to 0x0a, 0xbc.
    // Non-hex characters make parseInt throw NumberFormatException.
    if (message.length % 2 != 0) message = "0$message"

    val bout = ByteArray(message.length / 2)

    for (i in bout.indices) {
        val hexVal = message.substring(i * 2, i * 2 + 2)
        // Values 128 to 255 wrap to negative bytes, for example "bc" = 188 becomes -68.
        bout[i] = Integer.parseInt(hexVal, 16).toByte()
    }
    return bout
}

/**
 * Logs only in debug mode and returns the receiver, so the call can wrap an expression.
 */
fun String.getDebug(): String {
    if (HQSdk.isDebug()) Log.d("HQM", this)
    return this
}

fun String.debug(tag: String): String {
    if (HQSdk.isDebug()) Log.d("HQM_$tag", this)
    return this
}

/**
 * Error logging ignores the debug flag and always writes.
 */
fun String.getError(): String {
    Log.e("HQM", this)
    return this
}

fun String.error(tag: String): String {
    Log.e("HQM_$tag", this)
    return this
}

inline fun Any?.ifNull(function: () -> Unit) {
    if (this == null) {
        function()
    }
}

@SuppressLint("HardwareIds")
fun Context.getId(): String? {
    var id = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
    if (id == null) {
        // Looks up the same ANDROID_ID key in the system settings table when the secure table
        // returns null.
        id = Settings.System.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
    }
    return id
}

/**
 * Returns true only when every permission is already granted. Otherwise it starts the system
 * request and returns false, and the answer comes later in the Activity's permission callback.
 */
fun Array<out String>.requestPermission(ctx: Activity, requestCode: Int): Boolean {
    return if (!isGranted(ctx)) {
        ActivityCompat.requestPermissions(ctx, this, requestCode)
        false
    } else {
        true
    }
}

/**
 * An empty array counts as granted.
 */
fun Array<out String>.isGranted(ctx: Context): Boolean {
    forEach {
        if (ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED) return false
    }
    return true
}

fun Context.hasPermissions(vararg permissions: String): Boolean =
    permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

/**
 * Below API 16 the check is skipped and the result is true.
 */
fun Context.canReadStorage(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED

@SuppressLint("ApplySharedPref")
inline fun doOnce(tag: String, function: () -> Unit) {
    var sp: SharedPreferences? = null
    getReflectedApplication()?.let {
        sp = it.hqmSp()
        val k = "doOnce_$tag"
        sp?.let { prefs ->
            val done = prefs.getBoolean(k, false)
            if (!done) {
                // commit writes the flag synchronously before the block runs, so a block that
                // throws is still marked done and never retried.
                prefs.edit().putBoolean(k, true).commit()
                function.invoke()
            }
        }
    }
    // sp stays null only when the Application could not be found, and then the block runs every
    // time.
    if (sp == null) function.invoke()
}

@SuppressLint("ApplySharedPref")
inline fun doOnce(context: Context, tag: String, function: () -> Unit) {
    val sp = context.hqmSp()
    val k = "doOnce_$tag"
    sp.let { prefs ->
        val done = prefs.getBoolean(k, false)
        if (!done) {
            prefs.edit().putBoolean(k, true).commit()
            function.invoke()
        }
    }
}

@SuppressLint("ApplySharedPref")
inline fun doIfDiffer(tag: String, str: String, function: () -> Unit) {
    var sp: SharedPreferences? = null
    getReflectedApplication()?.let {
        sp = it.hqmSp()
        // The value is stored before the block runs. Since a missing entry reads back as "", a
        // first call with an empty str does not run the block.
        val k = "doINE_$tag"
        sp?.let { sp ->
            val stored = sp.getString(k, "")
            if (stored != str) {
                sp.edit().putString(k, str).commit()
                function.invoke()
            }
        }
    }
    if (sp == null) function.invoke()
}

private val guardStateSet = mutableSetOf<String>()
/**
 * While a call for a tag is running, further calls with that tag only log debugMessage under that
 * tag and return without running.
 */
suspend fun guard(debugMessage: String, tag: String, function: suspend () -> Unit) {
    if (guardStateSet.contains(tag)) {
        debugMessage.debug(tag)
    } else {
        guardStateSet.add(tag)
        // Removed even when the function throws or is cancelled, so later calls with the tag run.
        try {
            function.invoke()
        } finally {
            guardStateSet.remove(tag)
        }
    }
}

/**
 * Retry IO operation on exception
 *
 * @param block The operation to run; it is retried while it throws
 */
suspend inline fun retryIOOnException(
    times: Int = Int.MAX_VALUE,
    initialDelay: Long = 2000, // 2 seconds
    maxDelay: Long = 8000,    // 8 seconds
    factor: Double = 1.5,
    onFailure: () -> Unit = {},
    block: (currentTimes: Int) -> Unit
) {
    var currentDelay = initialDelay
    // Runs times - 1 attempts with indices 0 to times - 2, and the non-local return ends the whole
    // function on the first success. With the defaults the waits are 2000, 3000, 4500, 6750, then
    // 8000 ms from there on.
    repeat(times - 1) { currentTime ->
        try {
            block.invoke(currentTime)
            return
        } catch (e: Exception) {
            e.printStackTrace()
            onFailure.invoke()
        }
        // withContext on the current context just suspends for the delay, so cancelling the
        // coroutine stops the retries here.
        withContext(coroutineContext) { delay(currentDelay) }
        currentDelay = (currentDelay * factor).toLong().coerceAtMost(maxDelay)
    }
    // The last attempt's failure also calls onFailure, and its exception reaches the caller.
    runCatching { block.invoke(times) }.onFailure { onFailure.invoke() }.getOrThrow()
}

/**
 * Retry the operation if the block return true, and wait for the next operation to start
 *
 * @param block: The block to check, if block return true, retry the operation
 */
suspend inline fun retryIO(
    times: Int = Int.MAX_VALUE,
    initialDelay: Long = 2000, // 2 seconds
    maxDelay: Long = 8000,    // 8 seconds
    factor: Double = 1.5,
    block: (currentTimes: Int) -> Boolean
): Boolean {
    var currentDelay = initialDelay
    // A false result returns false at once. Only true leads to another attempt, after the same
    // growing delay as retryIOOnException.
    repeat(times - 1) { currentTime ->
        val result = block.invoke(currentTime)
        if (!result) {
            return result //false
        }
        withContext(coroutineContext) { delay(currentDelay) }
        currentDelay = (currentDelay * factor).toLong().coerceAtMost(maxDelay)
    }
    // The final attempt gets times as its index and its result is returned as is. With times = 1
    // this is the only attempt.
    return block.invoke(times)
}
