/*
 * Connects the SDK to its HTTP back end through Retrofit endpoints that are built lazily on one
 * OkHttp client per instance. That client's interceptor signs each request body with HMAC-SHA1 and
 * inspects failed responses. Registration sends the uuid and package id and stores the returned
 * secret in the SDK's prefs. Later requests are signed with that secret, so register must succeed
 * before calls are signed. A 403 with an invalid-signature error clears the secret and the cipher
 * and starts reregistration in the background. Calls come in callback, lambda and blocking forms
 * that share one Basic authorization, and failure reports are batched into Slack webhook bursts.
 */
package io.teldano.hqsdk_core_legacy.api.impl

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import com.google.gson.reflect.TypeToken
import io.teldano.hqsdk_core_legacy.HQSdk
import io.teldano.hqsdk_core_legacy.api.interfaces.EndPointsApi
import io.teldano.hqsdk_core_legacy.api.interfaces.HqmCallback
import io.teldano.hqsdk_core_legacy.models.AgePrediction
import io.teldano.hqsdk_core_legacy.models.ApiKey
import io.teldano.hqsdk_core_legacy.models.ApiResponse
import io.teldano.hqsdk_core_legacy.models.EncodedRequest
import io.teldano.hqsdk_core_legacy.models.GroupResponse
import io.teldano.hqsdk_core_legacy.models.HqmStatRequest
import io.teldano.hqsdk_core_legacy.models.HqmStatRequestItem
import io.teldano.hqsdk_core_legacy.models.HqmStats
import io.teldano.hqsdk_core_legacy.models.SiloData
import io.teldano.hqsdk_core_legacy.models.SiloResponse
import io.teldano.hqsdk_core_legacy.models.UserGroupsRequestBody
import io.teldano.hqsdk_core_legacy.utils.Queueable
import io.teldano.hqsdk_core_legacy.utils.bg
import io.teldano.hqsdk_core_legacy.utils.bodyToString
import io.teldano.hqsdk_core_legacy.utils.debug
import io.teldano.hqsdk_core_legacy.utils.error
import io.teldano.hqsdk_core_legacy.utils.getDebug
import io.teldano.hqsdk_core_legacy.utils.getError
import io.teldano.hqsdk_core_legacy.utils.getGson
import io.teldano.hqsdk_core_legacy.utils.getId
import io.teldano.hqsdk_core_legacy.utils.hmacSha1
import io.teldano.hqsdk_core_legacy.utils.hqmSp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import java.io.IOException
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The context supplies the SDK prefs, the manifest meta-data and the package name. Every lazy
 * member below is built once per instance on first use.
 */
class HqmNetworkApi(val context: Context) {
    companion object {
        private const val BASE_URL = "https://api.vendor.example/"
        const val API_KEY = "API_KEY"
        private const val API_SECRET = "API_SECRET"
        private const val SIGNATURE = "Signature"
        private const val PACKAGE_ID = "PackageId"
        const val STATUS_OK = "ok"
        private const val FAIL = "fail"
        private const val REGISTER_SEGMENT = "register"
        private const val INVALID_SIGNATURE = "access denied: invalid signature"
        private const val REGISTRATION_FAILED = "fail to create user token"
        private const val SLACK_PATH = "/services/SLACK_WEBHOOK_PATH"
        const val IS_SLACK_ALLOWED = "IS_SLACK_ALLOWED"
        /** Setting in the SDK's prefs: the back end's base URL, BASE_URL when unset. */
        const val BASE_URL_SETTING = "BASE_URL"
        /** Meta-data in the app's manifest: the back end's account, sent as Basic authorization. */
        const val USER_SETTING = "io.teldano.hqsdk.USER"
        const val PASSWORD_SETTING = "io.teldano.hqsdk.PASSWORD"
        private const val FEATURES_ARG = "features"
        private const val UUID_ARG = "uuid"
        private const val AGE_VALUE = "age"
        /**
         * This is the number of bytes the interceptor asks the failed response's source to buffer
         * before reading it for logging and parsing.
         */
        private const val MAX_REQUEST_BYTES: Long = 2048
    }

    /**
     * Assigning true sets hqmPackageName to a name made unique by the current millis, and
     * assigning false restores the real package name. Until this is assigned, hqmPackageName stays
     * empty, and that empty value is what register and the PackageId header send.
     */
    internal var isTestDevice: Boolean = false
        set(value) {
            field = value
            hqmPackageName = if (value) "packageName.that.should.never.exist.${System.currentTimeMillis()}" else context.packageName
        }

    /**
     * The key is read from prefs only once per instance, so a key stored after first use is not
     * seen by this instance.
     */
    private val apiKey by lazy { hqmSp(context.applicationContext).getString(API_KEY, "") }

    /**
     * The secret is read from prefs on every access, so it reflects saveSecret and
     * clearSecretAndCipher at once. When it is empty it is logged but still returned, and callers
     * test it with isNullOrEmpty.
     */
    val apiSecret: String?
        get() {
            val secret = hqmSp(context.applicationContext).getString(API_SECRET, "")
            if (secret.isNullOrEmpty()) {
                error("Secret is empty!", "HqmNetworkApi")
            }

            return secret
        }

    /** The Authorization of every request but Slack's, from the app manifest's meta-data. */
    private val auth by lazy {
        // When either meta-data key is missing, an empty string goes into the Basic credentials.
        val settings = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        Credentials.basic(settings.getString(USER_SETTING, ""), settings.getString(PASSWORD_SETTING, ""))
    }

    /**
     * This holds the secret removed after a refused signature until the next saveSecret, which
     * uses it to report a changed secret and then resets it.
     */
    private var oldSecret: String? = null
    private var hqmPackageName = ""

    enum class ServiceType(val type: String) {
        VK("VK"),
        YOUTUBE("YOUTUBE")
    }

    /**
     * Adapts the two lambdas to an HqmCallback and delegates to the callback form.
     */
    fun getAge(uid: String, onSuccess: (AgePrediction) -> Unit, onError: (Throwable) -> Unit) {
        getAge(uid, object : HqmCallback<AgePrediction> {
            override fun onSuccess(data: AgePrediction) = onSuccess(data)
            override fun onError(exception: Throwable) = onError(exception)
        })
    }

    /**
     * Success needs both a 2xx code and a non-null body. Any other response becomes an Exception
     * carrying the code and the error body text, and a transport failure passes its Throwable
     * through unchanged.
     */
    fun getAge(uid: String, callback: HqmCallback<AgePrediction>) {
        api.getAge(mapOf(FEATURES_ARG to AGE_VALUE, UUID_ARG to uid), auth).enqueue(object : Callback<AgePrediction> {
            override fun onResponse(call: Call<AgePrediction>, response: retrofit2.Response<AgePrediction>) {
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    callback.onSuccess(body)
                } else {
                    callback.onError(Exception("${response.code()} ${response.errorBody()?.string()}"))
                }
            }

            override fun onFailure(call: Call<AgePrediction>, t: Throwable) {
                callback.onError(t)
            }
        })
    }

    /**
     * Blocking: an IOException from execute propagates to the caller. A non-2xx response is logged
     * and yields null, and so can a 2xx with an empty body. Android rejects network calls made on
     * the main thread.
     */
    @Throws(IOException::class)
    fun getAge(uid: String): AgePrediction? {
        val response = api.getAge(
            mapOf(
                FEATURES_ARG to AGE_VALUE,
                UUID_ARG to uid
            ), auth
        ).execute()

        return if (response.isSuccessful) {
            response.body()
        } else {
            getError("HQM getAge(): ${response.code()} ${response.errorBody()}")
            null
        }
    }

    /**
     * onSuccess runs only for a 2xx whose status equals STATUS_OK, and onError only on a transport
     * failure. When encoding yields null, neither callback runs and the failure is only logged.
     */
    fun sendToSilo(cipher: Cipher?, siloData: SiloData, onSuccess: () -> Unit, onError: () -> Unit) {
        val call = sendToSilo(cipher, siloData)

        if (call != null) {
            call.enqueue(object : Callback<SiloResponse> {
                override fun onFailure(call: Call<SiloResponse>, t: Throwable) {
                    onError()
                }

                override fun onResponse(
                    call: Call<SiloResponse>,
                    response: retrofit2.Response<SiloResponse>
                ) {
                    if (response.isSuccessful) {
                        val body = response.body()

                        if (body?.status == STATUS_OK) {
                            onSuccess()
                        }
                    }
                }
            })
        } else {
            error("Silo data saving failed.", "HQM-Silo")
        }
    }

    /**
     * Returns an unstarted call so the caller chooses execute or enqueue. It returns null when
     * SiloData.encode gives null.
     */
    internal fun sendToSilo(cipher: Cipher?, siloData: SiloData): Call<SiloResponse>? {
        val encodedData = siloData.encode(cipher)

        return if (encodedData != null) {
            api.sendToSilo(EncodedRequest(encodedData, uuid = siloData.uuid), auth)
        } else {
            null
        }
    }

    /**
     * There are three outcomes: a 2xx with a body succeeds, a 2xx with no body gives an "empty"
     * error, and a non-2xx gives an error with the code and the error body text.
     */
    fun getUserGroups(uuid: String, callback: HqmCallback<List<GroupResponse>>) {
        api.getUserGroups(UserGroupsRequestBody(uuid), auth).enqueue(object : Callback<List<GroupResponse>> {
            override fun onResponse(
                call: Call<List<GroupResponse>>,
                response: retrofit2.Response<List<GroupResponse>>
            ) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        callback.onSuccess(body)
                    } else {
                        callback.onError(Exception("${response.code()} Response body is empty"))
                    }
                } else {
                    callback.onError(Exception("${response.code()} ${response.errorBody()?.string()}"))
                    getDebug("getUserGroups: ${response.code()} ${response.errorBody()}")
                }
            }

            override fun onFailure(call: Call<List<GroupResponse>>, t: Throwable) {
                callback.onError(t)
            }
        })
    }

    /**
     * Returns null for a non-2xx response and for any exception, so a null result cannot tell a
     * network error from a rejected request.
     */
    fun getUserGroupsSync(uuid: String): List<GroupResponse>? {
        return try {
            val response = api.getUserGroups(UserGroupsRequestBody(uuid), auth).execute()
            if (response.isSuccessful) {
                response.body()
            } else {
                null
            }
        } catch (e: Exception) {
            getError("getUserGroupsSync: ${e.localizedMessage}")
            e.printStackTrace()
            null
        }
    }

    /**
     * No call is made for a null or empty uuid. The raw Response is returned so the caller checks
     * the code and body itself.
     */
    internal fun getStats(uuid: String?, events: List<HqmStatRequestItem>): retrofit2.Response<List<HqmStats>>? {
        if (uuid.isNullOrEmpty()) return null

        return try {
            api.getStats(HqmStatRequest(uuid, events), auth).execute()
        } catch (e: Exception) {
            getError("getStats: ${e.localizedMessage}")
            e.printStackTrace()

            null
        }
    }

    /**
     * The set drops duplicates and keeps insertion order, so identical reports queued in one
     * window are sent once, in arrival order.
     */
    private val slackMessages = LinkedHashSet<String>()
    private var slackCoroutine: Job? = null

    /**
     * Debounces the reports, because each call cancels the pending job and restarts the 5-second
     * delay. For example, calls at 0 s, 2 s and 4 s yield one flush at about 9 s that holds all
     * three texts. The webhook's responses are ignored.
     */
    internal fun sendSlackMessage(text: String) {
        synchronized(slackMessages) {
            slackMessages.add(text)
        }

        slackCoroutine?.cancel()
        slackCoroutine = bg {
            delay(5000)

            synchronized(slackMessages) {
                slackMessages.forEach {
                    // Each text is enqueued as its own request with a single "text" entry. The
                    // requests pass through signatureInjector, whose SLACK_PATH branch skips the
                    // failure handling.
                    api.slack(mapOf("text" to it)).enqueue(object : Callback<Unit> {
                        override fun onResponse(call: Call<Unit>, response: retrofit2.Response<Unit>) {

                        }

                        override fun onFailure(call: Call<Unit>, t: Throwable) {
                        }
                    })
                }

                // The set is cleared inside the same lock, after all texts are enqueued, so a text
                // added meanwhile waits for the next flush.
                slackMessages.clear()
            }
        }
    }

    /**
     * The first access builds retrofit and, through it, the OkHttp client.
     */
    private val api: EndPointsApi by lazy {
        retrofit.create(EndPointsApi::class.java)
    }

    /**
     * Counts 500 responses carrying the registration-failed message. When it reaches 4,
     * signatureInjector stops parsing failures, and a successful register resets it to 0.
     */
    private var registrationFailedCounter = 0

    private val signatureInjector = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()

            // Registration is signed with the API key, every other request with the stored secret
            val segments = request.url().pathSegments()
            // The request counts as registration only when the last path segment is "register" and
            // a key is stored. Otherwise even the register call falls back to the secret.
            val isRegister = segments.last() == REGISTER_SEGMENT && this@HqmNetworkApi.apiKey.length > 0
            // Requests are signed only when a key (for register) or a secret is present. Otherwise
            // they go out with neither the Signature nor the PackageId header. The secret is read
            // once: a refused signature may clear it meanwhile, and an empty key cannot sign.
            val signingKey = if (isRegister) this@HqmNetworkApi.apiKey else apiSecret
            val response = if (!signingKey.isNullOrEmpty()) {
                val body = bodyToString(request.body())
                val signature = Base64.encodeToString(
                    hmacSha1(
                        body,
                        signingKey
                    ),
                    Base64.NO_WRAP
                )

                // The Signature and PackageId headers are added while the method and the same body
                // are kept, so the body matches what was signed.
                request = request.newBuilder()
                    .addHeader(SIGNATURE, signature)
                    .addHeader(PACKAGE_ID, hqmPackageName)
                    .method(request.method(), request.body())
                    .build()

                chain.proceed(request)
            } else {
                chain.proceed(request)
            }

            // This matches on the path of the request that produced the response, not on the one
            // first built.
            when (response.request().url().encodedPath()) {
                "/sdk/register" -> {
                    // Every register attempt, successful or not, is logged as an event with the
                    // time and status code. register() handles its own errors, so the failure
                    // parsing below is skipped.
                    Queueable.logEvent(
                        "hqm_secrets", mapOf(
                            "utc" to System.currentTimeMillis(),
                            "code" to response.code().toString()
                        )
                    )
                }

                // Webhook responses are ignored here. Otherwise a failing webhook would queue yet
                // another report through the else branch.
                SLACK_PATH -> {

                }

                else -> {
                    if (!response.isSuccessful && registrationFailedCounter < 4) {
                        val source = response.body()?.source()
                        if (source != null) {
                            try {
                                // A read error is ignored. The snapshot then holds whatever was
                                // buffered, which may be less than MAX_REQUEST_BYTES or nothing.
                                source.request(MAX_REQUEST_BYTES)
                            } catch (e: IOException) {
                            }

                            // snapshot copies the buffer without consuming it, so Retrofit can
                            // still read the full body from the returned response.
                            val body = source.buffer().snapshot().utf8()
                            if (allowSlackDebug) {
                                sendSlackMessage(
                                    "" +
                                            "`${response.code()}` in `${response.request().url().encodedPath()}`; \n" +
                                            "apiKey set: `${!apiKey.isNullOrEmpty()}`\n" +
                                            "uuid: `${HQSdk.uuid}`\n" +
                                            "counter: `$registrationFailedCounter`\n" +
                                            "secret set: `${!apiSecret.isNullOrEmpty()}`\n" +
                                            "\n" +
                                            "version: `1.2.2-alpha09`\n" +
                                            "isTestDevice: `$isTestDevice`\n" +
                                            "hqmPackageName: `$hqmPackageName`\n" +
                                            "isDebug: `${HQSdk.isDebug}`\n" +
                                            "```${body.take(2048)}```"
                                )
                            }

                            // When the body is not valid ApiResponse JSON, the parse error is
                            // logged, resp is null and no status-specific handling runs.
                            val resp = try {
                                getGson().fromJson<ApiResponse>(
                                    body,
                                    object : TypeToken<ApiResponse>() {}.type
                                )
                            } catch (e: Exception) {
                                error("Exception occurred in interceptor: ${e.localizedMessage}\n$e", "Secret")
                                e.printStackTrace()
                                null
                            }
                            if (resp != null) {
                                error("Request failed\nstatus:${resp.status}\nmessage:${resp.message}\nerrors:${resp.errors}", "Secret")

                                // Only 403 and 500 are acted on, and every other failing code is
                                // just logged above.
                                when (response.code()) {
                                    403 -> parse403(resp)
                                    500 -> parse500(resp)
                                }
                            }
                        }
                    }
                }
            }

            return response
        }
    }

    /**
     * Runs only when status equals FAIL. Each error equal to INVALID_SIGNATURE clears the secret
     * and cipher and launches reregistration in the background. An exception from reregistration
     * is only logged by the completion handler.
     */
    private fun parse403(resp: ApiResponse) {
        if (resp.status == FAIL) {
            resp.errors?.forEach {
                when (it) {
                    INVALID_SIGNATURE -> {
                        clearSecretAndCipher()
                        bg { HQSdk.reregister() }.invokeOnCompletion { e ->
                            if (e != null) {
                                error(e.toString(), "Secret")
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a FAIL status whose message equals REGISTRATION_FAILED advances the counter, and other
     * 500s are left alone.
     */
    private fun parse500(resp: ApiResponse) {
        if (resp.status == FAIL) {
            // The post-increment compares the old value. The counter goes 0,1,2,3 without
            // throwing, and the fifth matching 500 (old value 4) throws. The check in signatureInjector
            // stops calls once the counter reaches 4, so this throw can only fire when the counter
            // was already 4 on entry.
            if (resp.message == REGISTRATION_FAILED && registrationFailedCounter++ > 3) {
                throw IllegalStateException("HQM registration failed. Please submit issue to support@vendor.example")
            }
        }
    }

    /**
     * This is true when the pref is unset, and it is always false on a test device.
     */
    internal val allowSlackDebug: Boolean
        get() = hqmSp(context.applicationContext).getBoolean(IS_SLACK_ALLOWED, true) && !isTestDevice

    private val ipv4Dns by lazy { DnsSelector(DnsSelector.Mode.IPV4_FIRST) }

    /**
     * signatureInjector is added before the logging interceptor, so the body logging seen in debug
     * builds includes the Signature and PackageId headers. The read and write timeouts are 20
     * seconds, and the connect timeout keeps OkHttp's default.
     */
    private val okHttp by lazy {
        OkHttpClient.Builder().apply {
            dns(ipv4Dns)
            addInterceptor(signatureInjector)

            if (HQSdk.isDebug) {
                val loggingInterceptor = HttpLoggingInterceptor()
                loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
                addInterceptor(loggingInterceptor)
            }

            readTimeout(20, TimeUnit.SECONDS)
            writeTimeout(20, TimeUnit.SECONDS)
        }.build()
    }

    private val retrofit by lazy {
        // The base URL is read from prefs once, when retrofit is first built. Retrofit rejects a
        // base URL that does not end in "/".
        Retrofit.Builder().baseUrl(hqmSp(context.applicationContext).getString(BASE_URL_SETTING, null) ?: BASE_URL)
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create(getGson()))
            .build()
    }

    @SuppressLint("ApplySharedPref")
    @Throws(IOException::class)
    fun register(uuid: String, function: () -> Unit) {
        debug("registering uuid: $uuid", "Registration")
        val registerResponse = api.register(ApiKey(uuid = uuid, packageId = hqmPackageName), auth).execute()
        if (!registerResponse.isSuccessful) {
            val errorBody = registerResponse.errorBody()?.string()
            error("isSuccessful: ${registerResponse.isSuccessful}; body: $errorBody; code: ${registerResponse.code()}", "Registration")
            throw IOException(
                "Registration failed: isSuccessful: ${registerResponse.isSuccessful}; " +
                        "body: $errorBody; " +
                        "code: ${registerResponse.code()}"
            )
        }

        val body = registerResponse.body()
        if (body == null || body.secret == null) {
            throw IOException(
                "Registration failed: isSuccessful: ${registerResponse.isSuccessful} secret is null; " +
                        "message: ${registerResponse.body()?.message}; " +
                        "code: ${registerResponse.code()}"
            ).also { error("isSuccessful: ${registerResponse.isSuccessful} secret is null; message: ${registerResponse.body()?.message}; code: ${registerResponse.code()}", "Registration") }
        } else {
            saveSecret(body.secret)
            function()
            registrationFailedCounter = 0
        }
    }

    @SuppressLint("ApplySharedPref")
    private fun saveSecret(secret: String) {
        val prefs = hqmSp(context.applicationContext)

        if (!oldSecret.isNullOrEmpty() && allowSlackDebug) {
            sendSlackMessage(
                ">Secret has changed! \n" +
                        "apiKey set: `${!apiKey.isNullOrEmpty()}` \n" +
                        "uuid: `${HQSdk.uuid}`\n" +
                        "secret differs: `${oldSecret != secret}`\n" +
                        "version: `1.2.2-alpha09`\n" +
                        "isDebug: `${HQSdk.isDebug}`\n" +
                        "deviceId: `${context.getId()}`\n" +
                        "manufacturer: `${Build.MANUFACTURER}`; `${Build.DEVICE}`; `${Build.BRAND}`; `${Build.FINGERPRINT}`; `${Build.HARDWARE}`; `${Build.ID}`; `${Build.BOARD}`; `${Build.MODEL}`; `${Build.PRODUCT}`; `${Build.TAGS}`; `${Build.HOST}`; `${Build.USER}`; `${Build.TYPE}`\n" +
                        "api: `${Build.VERSION.SDK_INT}`"
            )
        }
        oldSecret = null

        prefs.edit().putString(API_SECRET, secret).commit()
        val savedSecret = apiSecret
        if (savedSecret.isNullOrEmpty()) {
            error("Could not save secret!", "HqmNetworkApi")

            if (allowSlackDebug) {
                sendSlackMessage(
                    ">Cannot save secret! \n" +
                            "apiKey set: `${!apiKey.isNullOrEmpty()}` \n" +
                            "uuid: `${HQSdk.uuid}`\n" +
                            "secret set: `${secret.isNotEmpty()}`\n" +
                            "apiSecret set: `${!apiSecret.isNullOrEmpty()}`\n" +
                            "version: `1.2.2-alpha09`\n" +
                            "isDebug: `${HQSdk.isDebug}`\n" +
                            "deviceId: `${context.getId()}`\n" +
                            "manufacturer: `${Build.MANUFACTURER}`; `${Build.DEVICE}`; `${Build.BRAND}`; `${Build.FINGERPRINT}`; `${Build.HARDWARE}`; `${Build.ID}`; `${Build.BOARD}`; `${Build.MODEL}`; `${Build.PRODUCT}`; `${Build.TAGS}`; `${Build.HOST}`; `${Build.USER}`; `${Build.TYPE}`\n" +
                            "api: `${Build.VERSION.SDK_INT}`"
                )
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    private fun clearSecretAndCipher() {
        oldSecret = apiSecret
        hqmSp(context.applicationContext).edit().putString(API_SECRET, null).commit()
        HqmApi.setCipherInstance(null)
    }
}
