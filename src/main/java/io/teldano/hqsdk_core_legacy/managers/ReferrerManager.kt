/*
 * Collects install and deep-link referrer data from three sources and queues it through HQSdk.
 * AppsFlyer attribution is read by wrapping whatever conversion listener AppsFlyerLib holds, found
 * by reflection, in a forwarding listener that is re-registered for about ten seconds whenever the
 * held listener changes. The Play install referrer is read once per connection, and Firebase
 * Dynamic Links are read from the intent of each created activity. AppsFlyer's link field, the
 * Play referrer string and the dynamic link all go through parseReferrer, which splits query-style
 * pairs and stamps them with a counter-adjusted time.
 */
package io.teldano.hqsdk_core_legacy.managers

import android.app.Activity
import android.app.Application
import android.app.Application.ActivityLifecycleCallbacks
import android.os.Bundle
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import io.teldano.hqsdk_core_legacy.HQSdk
import io.teldano.hqsdk_core_legacy.utils.IdManager
import io.teldano.hqsdk_core_legacy.utils.bg
import io.teldano.hqsdk_core_legacy.utils.debug
import io.teldano.hqsdk_core_legacy.utils.doIfDiffer
import io.teldano.hqsdk_core_legacy.utils.doOnce
import io.teldano.hqsdk_core_legacy.utils.error
import io.teldano.hqsdk_core_legacy.utils.getDebug
import io.teldano.hqsdk_core_legacy.utils.getError
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import java.lang.reflect.Field

@Suppress("SameParameterValue")
internal object ReferrerManager {
    /**
     * The listener the wrapper forwards to; it is read at each callback, so a replacement stored
     * by the waiter takes effect at once.
     */
    private var oldAFListener: AppsFlyerConversionListener? = null
    /**
     * The AppsFlyerLib field found on the first scan, reused by later reflectAFListener calls.
     */
    private var cachedAfConversionListenerField: Field? = null
    /**
     * Stays true for the life of the process, so activity callbacks are added at most once however
     * often tracking is enabled.
     */
    private var isReferrerLifecycleCallbackRegistered = false
    /**
     * Added to each queued utc and bumped per parseReferrer call; two parses in the same
     * millisecond t get t and t+1.
     */
    private var counter: Int = 0

    private const val AF_CONVERSION_LISTENER_CLASS = "com.appsflyer.AppsFlyerConversionListener"

    private const val HQM_DL_REFERRER = "HQM_DL_REFERRER"
    private const val HQM_DL_REFERRER_EXCEPTION = "HQM_DL_REFERRER_EXCEPTION"
    private const val DATA = "data"
    private const val UUID = "uuid"
    private const val UTC = "utc"
    private const val GOOGLE_REF_DEVELOPER_ERROR = "GOOGLE_REF_DEVELOPER_ERROR"

    /**
     * The AppsFlyer step runs only when the library is on the classpath, and its exceptions are
     * logged and queued as hqm_error, so a reflection failure there still lets the Google and
     * Firebase steps run.
     */
    fun enableReferrerTracking(application: Application) {
        // Resetting here restarts the utc offset at zero for each enable call.
        counter = 0
        if (IdManager.hasAppsFlyerOnClasspath()) {
            try {
                setupAFReferrerReceiver(application)
            } catch (e: Exception) {
                e.printStackTrace()
                error("error: ${e.localizedMessage}", "AFListener")
                HQSdk.queue("hqm_error", mapOf("error" to "Exception in enableReferrerTracking: ${e.localizedMessage}\n${e.stackTrace?.contentDeepToString()}", "utc" to System.currentTimeMillis()))
            }
        }
        setupGoogleRef(application)
        setupFirebaseDynamicLinks(application)
    }

    /**
     * This method loads listener from reflection & wraps it with hqsdk listener.
     * It will check every 500ms for AFListener change - if detected, it will wrap
     * the user's listener with hqsdk listener
     */
    private fun setupAFReferrerReceiver(application: Application) {
        debug("starting...", "AFListener")
        //load existing listener if exists
        oldAFListener = reflectAFListener()
        debug("old detected: ${oldAFListener.hashCode()}", "AFListener")
        //create hqsdk listener that will run on callbacks
        //proceed with normal execution of original function before processing AFSDK Data here
        val newAFListener = object : AppsFlyerConversionListener {
            override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
                oldAFListener?.onAppOpenAttribution(attributionData)
                debug("old: ${oldAFListener.hashCode()}; onAppOpenAttribution: $attributionData", "AFListener")
                // Open attribution is parsed on every call, unlike install conversion data below.
                parseAFReferrer(attributionData)
            }

            override fun onAttributionFailure(errorMessage: String?) {
                oldAFListener?.onAttributionFailure(errorMessage)
                debug("old: ${oldAFListener.hashCode()}; onAttributionFailure: $errorMessage", "AFListener")
            }

            override fun onInstallConversionDataLoaded(conversionData: MutableMap<String, String>?) {
                oldAFListener?.onInstallConversionDataLoaded(conversionData)
                debug("old: ${oldAFListener.hashCode()}; onInstallConversionDataLoaded: $conversionData", "AFListener")
                // Guarded by doOnce under the key hqm_af.
                doOnce("hqm_af"){
                    parseAFReferrer(conversionData)
                }
            }

            override fun onInstallConversionFailure(errorMessage: String?) {
                oldAFListener?.onInstallConversionFailure(errorMessage)
                debug("old: ${oldAFListener.hashCode()}; onInstallConversionFailure: $errorMessage", "AFListener")
            }
        }
        debug("registering listener; hqm: ${newAFListener.hashCode()} user: ${oldAFListener.hashCode()}", "AFListener")
        registerAFConversionListener(application, newAFListener)
        debug("registered listener; hqm: ${newAFListener.hashCode()} user: ${oldAFListener.hashCode()}", "AFListener")
        waitForUserConversionListener(application, newAFListener)
    }

    internal fun registerAFConversionListener(application: Application, listener: AppsFlyerConversionListener) =
        AppsFlyerLib.getInstance().registerConversionListener(application, listener)

    /**
     * Polls 20 times with 500 ms pauses, about ten seconds in all, then stops watching.
     */
    private fun waitForUserConversionListener(application: Application, newAFListener: AppsFlyerConversionListener): Deferred<String> =
        bg {
            debug("starting AF listener waiter; hqm: ${newAFListener.hashCode()} user: ${oldAFListener.hashCode()}", "AFListener")
            //validate listener every 500ms and check if listener has changed
            for (i in 0..19) {
                val curAFListener = reflectAFListener() //load current listener

                debug("waiting for AF listener $i...", "AFListener")
                // Compared by identity, so any other listener, including null when the field is
                // empty, is taken as the new target and the wrapper is registered again over it.
                if (curAFListener !== newAFListener) {
                    oldAFListener = curAFListener
                    debug("AFListener has changed! user: ${oldAFListener.hashCode()} hqm: ${newAFListener.hashCode()}", "AFListener")
                    //register listener again to replace original handler
                    registerAFConversionListener(application, newAFListener)
                    //wrapper will now proxy all the calls between our listener and the newly set one
                    debug("replaced; user: ${oldAFListener.hashCode()} with hqm: ${newAFListener.hashCode()}", "AFListener")
                }
                delay(500)
            }
            debug("stopping AF listener waiter; hqm: ${newAFListener.hashCode()} user: ${oldAFListener.hashCode()}", "AFListener")//do not wait more than 10s for listener to change
        }

    /*
     * Detect AFConversionListener
     * This function will load the listener using reflection
     * and will cache the Reflect.Field for subsequent calls.
     * It will go through all available fields in AppsFlyerLib
     * to find the field that implements AppsFlyerConversionListener
     * that field will be cached for future calls
     */
    internal fun reflectAFListener(): AppsFlyerConversionListener? {
        // On a cache hit the result returns at once, skipping the detection log below.
        val afInstance = AppsFlyerLib.getInstance()

        var listener: AppsFlyerConversionListener? = null
        if (cachedAfConversionListenerField != null) {
            val afConversionListenerField = cachedAfConversionListenerField!!
            return getAfConversionListener(afConversionListenerField, afInstance)

        } else {
            // Fields are matched by the exact type name of the listener interface, so a field
            // typed as a subclass or implementation is not found.
            val fields: Array<out Field> = afInstance::class.java.declaredFields
            loop@ for (field in fields) {
                val fType = field.type
                when (fType.name) {
                    AF_CONVERSION_LISTENER_CLASS -> {
                        // Each matching field is cached even when its value is null, so if none
                        // holds a listener the last matching field stays cached for later calls.
                        cachedAfConversionListenerField = field
                        debug("af listener field cached", "AFListener")
                        //load listener directly after caching the Field
                        listener = getAfConversionListener(field, afInstance)
                        if (listener != null) {
                            break@loop //listener found; its field is cached in cachedAfConversionListenerField
                        }
                    }
                }
            }
        }
        if (listener != null) {
            debug("returning detected af listener", "AFListener")
        } else {
            debug("af listener not detected", "AFListener")
        }
        return listener
    }

    private fun getAfConversionListener(afListenerField: Field, afInstance: AppsFlyerLib): AppsFlyerConversionListener? {
        // Needed to read a private field; as? yields null when the value is not a listener.
        afListenerField.isAccessible = true
        return afListenerField.get(afInstance) as? AppsFlyerConversionListener
    }

    internal fun parseAFReferrer(params: Map<String, String>?) {
        params?.let {
            // The map is used as mutable from here on so a Long timestamp can be stored beside the
            // string values.
            params as HashMap<String, Any>

            params["utc"] = System.currentTimeMillis()
            HQSdk.queue(HQM_DL_REFERRER, params)

            // Only the presence of the key is checked, so any value, even false, enters this
            // branch.
            if (params["is_first_launch"] != null) {
                // An empty link is treated as absent.
                val link = params["link"]?.let { if (it.isNotEmpty()) it else null }
                link?.let { dat ->
                    parseReferrer(dat.substring(dat.indexOf('=')+1..dat.length-1), "_af_link")
                }

                // HashMap.toString gives {a=1, b=2}; replacing ", " with & and dropping the braces
                // yields a=1&b=2, which parseReferrer can split; the utc added above is part of
                // this string too.
                try {
                    parseReferrer(
                        params.toString().replace(", ", "&")
                            .drop(1).dropLast(1), //drops { & } to avoid garbage at first / last KV pair
                        "_af"
                    )
                } catch (e: Exception) {}
            }
        }
    }

    private fun setupGoogleRef(application: Application) {
        // A new client is built on each call, and endConnection below closes it after whatever
        // response code arrives.
        val referrerClient: InstallReferrerClient =
            InstallReferrerClient.newBuilder(application).build()
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {

                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED -> {
                        try { getDebug("InstallReferrerClient: SERVICE_DISCONNECTED") } catch (e: Exception) {}
                    }
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        // Connection established
                        try {
                            // The raw Play referrer, such as utm_source=x&utm_medium=y, is passed
                            // as is with the _google_lib suffix.
                            val response: ReferrerDetails = referrerClient.installReferrer
                            response.installReferrer?.let {
                                parseReferrer(it, "_google_lib")
                            }
                        } catch (e: Exception) {}
                    }
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        // API not available on the current Play Store app
                        try { getDebug("InstallReferrerClient: FEATURE_NOT_SUPPORTED") } catch (e: Exception) {}
                    }
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        // Connection couldn't be established
                        try { getDebug("InstallReferrerClient: SERVICE_UNAVAILABLE") } catch (e: Exception) {}
                    }
                    // Only this code is also queued to HQSdk; the others are only logged.
                    InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> {
                        // API was called incorrectly
                        try {
                            getError("InstallReferrerClient: DEVELOPER_ERROR")
                            HQSdk.queue(GOOGLE_REF_DEVELOPER_ERROR, mapOf("utc" to System.currentTimeMillis()))
                        } catch (e: Exception) {}
                    }
                }
                // The connection is ended whatever the answer.
                referrerClient.endConnection()
            }

            override fun onInstallReferrerServiceDisconnected() {}
        })
    }

    /**
     * The flag check means repeated calls register no further callbacks, while the AppsFlyer and
     * Google steps still run each time.
     */
    private fun setupFirebaseDynamicLinks(application: Application) {
        debug("registering", "ReferrerManager")
        if (isReferrerLifecycleCallbackRegistered) {
            debug("already registered, aborting", "ReferrerManager")
            return
        } else {
            isReferrerLifecycleCallbackRegistered = true
        }
        application.registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
                // Runs for every created activity, so a link in any activity's intent can be
                // picked up, not just the launcher's.
                ReferrerManager.setupFDL(activity)
            }

            override fun onActivityStarted(activity: Activity?) {}
            override fun onActivityResumed(activity: Activity?) {}
            override fun onActivityPaused(activity: Activity?) {}
            override fun onActivityStopped(activity: Activity?) {}
            override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {}
            override fun onActivityDestroyed(activity: Activity?) {}
        })
        debug("successfully registered", "ReferrerManager")
    }

    internal fun setupFDL(act: Activity?) {
        act?.let {
            // Listeners bound to the activity are dropped by the Tasks API once it stops, so a
            // result after that is ignored.
            FirebaseDynamicLinks.getInstance().getDynamicLink(act.intent)
                .addOnSuccessListener(act) { pendingDynamicLinkData ->
                    if (pendingDynamicLinkData != null) {
                        // Only the text after the first = is kept; with no = the index is -1, so
                        // the whole link string is parsed.
                        pendingDynamicLinkData.link?.let { dat ->
                            val link =
                                dat.toString().let { if (it.isNotEmpty()) it else null }
                            link?.let { dat ->
                                parseReferrer(dat.substring(dat.indexOf('=')+1..dat.length-1), "_ddl")
                            }
                        }
                    }
                }
                .addOnFailureListener(act) {
                    error("FirebaseDynamicLinks failed.", "ReferrerManager")
                }
        }
    }

    /**
     * Splits on & and then =, keeping only pieces with exactly one =; for a=1&b=2=3&c only a→1 is
     * collected.
     */
    internal fun parseReferrer(referrer: String, suffix: String) {
        debug("parsing referrer: $referrer$suffix", "parseReferrer")
        //collect key=value pairs from the referrer
        val assocParams = hashMapOf<String, String>()
        referrer.split("&").forEach { item ->
            item.split("=").let {
                if (it.size == 2) {
                    assocParams[it[0]] = it[1]
                }
            }
        }

        // The pairs are spread last, so a pair named utc or referrer replaces the values set just
        // above it.
        val params = mapOf(
            "utc" to (System.currentTimeMillis() + counter++), //add counter to avoid duplicate utc
            "referrer" to referrer,
            *assocParams.toList().toTypedArray()
        )

        //queue only if referrer has changed
        doIfDiffer("referrer$suffix", referrer) { HQSdk.queue("referrer$suffix", params) }
    }
}
