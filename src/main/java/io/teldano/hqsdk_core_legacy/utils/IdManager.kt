/*
 * Collects identifiers from Firebase Analytics, Amplitude and the Google advertising-ID service
 * and reports each as an HQSdk event; Firebase and Amplitude ids also go to that library's own
 * event log. saveUserId is the one entry point. The Firebase and Amplitude branches first check by
 * reflection that their library is loadable, so apps without it skip that branch. Their ids are
 * stored in the hqmSp preferences and are sent again only when the stored value differs, so
 * repeated calls do not log duplicates.
 */
package io.teldano.hqsdk_core_legacy.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle

import com.amplitude.api.Amplitude
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.analytics.FirebaseAnalytics

import io.teldano.hqsdk_core_legacy.HQSdk

import kotlinx.coroutines.delay

import org.json.JSONObject

import java.lang.reflect.Field

/**
 * Keeps no state of its own: every value it holds between calls lives in the hqmSp preferences.
 */
internal object IdManager {                 //TODO: rework this mess

    private const val FB_SWSDK_USER_ID    = "FB_SWSDK_USER_ID"
    private const val AMP_SWSDK_USER_ID   = "AMP_SWSDK_USER_ID"
    private const val FB_ID_SAVED         = "FB_ID_SAVED_STR"
    private const val AMP_ID_SAVED        = "AMP_ID_SAVED_STR"
    private const val AID_SAVED           = "AID_SAVED_STR"

    private const val FIREBASE_CLASSPATH   = "com.google.firebase.analytics.FirebaseAnalytics"
    private const val APPSFLYER_CLASSPATH  = "com.appsflyer.AppsFlyerLib"
    private const val AMPLITUDE_CLASSPATH  = "com.amplitude.api.AmplitudeClient"
    
    /**
     * HQM_AID is both the key handed to doIfDiffer and the event name for the advertising id.
     */
    private const val HQM_AID = "HQM_AID"

    /**
     * Firebase and Amplitude report later from callbacks, but the advertising-id lookup runs on
     * the calling thread, so this call blocks until that lookup ends.
     */
    fun saveUserId(context: Context) {

        sendIdToFirebase(context)

        sendIdToAmplitude(context)

        saveAdvertisingId(context)

    }

    @SuppressLint("ApplySharedPref")
    private fun saveAdvertisingId(context: Context) {
        try {
            val idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            // A null info result still yields a value here, because Kotlin's toString on null
            // gives the text "null".
            val advertisingId: String = idInfo?.id.toString()
            doIfDiffer(HQM_AID, advertisingId) {
                HQSdk.logEvent(HQM_AID, "aid" to advertisingId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    @SuppressLint("MissingPermission", "ApplySharedPref")
    private fun sendIdToFirebase(context: Context) {
        if (hasFirebaseOnClasspath()) {
            try {
                val firebaseAnalytics = getFirebaseAnalyticsInstance()
                firebaseAnalytics?.let {
                    debug("FirebaseAnalytics is initialized", "IdManager")
                    // appInstanceId is a Task, so this listener runs later and only on success.
                    // Exceptions thrown inside it escape the surrounding try, which guards only
                    // the registration.
                    it.appInstanceId.addOnSuccessListener { fbAppInstanceId ->
                        if (context.hqmSp().getString(FB_ID_SAVED, "") != fbAppInstanceId) {
                            // Storing before logging means a later callback with the same id fails
                            // the comparison above and sends nothing.
                            context.hqmSp().edit().putString(FB_ID_SAVED, fbAppInstanceId).commit() //commit to block
                            debug("Firebase.appInstanceId successful!", "IdManager")
                            Bundle().apply {
                                putString("fbaid", fbAppInstanceId.toString())  //TODO: what to insert into fbiid? why?
                                putString("fbiid", "")
                                putString("sdkuuid", HQSdk.uuid.toString())
                            }.let { bundle ->
                                it.logEvent(FB_SWSDK_USER_ID, bundle)
                                HQSdk.logEvent(FB_SWSDK_USER_ID, bundle)
                            }
                        }
                    }
                } ?: debug("FirebaseAnalytics is not initialized", "IdManager")

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun getFirebaseAnalyticsInstance(): FirebaseAnalytics? {
        try {
            val firebaseClass = Class.forName(FIREBASE_CLASSPATH)
            val fields = firebaseClass.declaredFields
            var instanceField: Field? = null
            // Takes the first declared field typed FirebaseAnalytics; if none matches, the method
            // returns null.
            for (it in fields) {
                if (it?.type == FirebaseAnalytics::class.java) {
                    instanceField = it
                    break
                }
            }

            instanceField?.isAccessible = true
            // Field.get ignores its argument for a static field. If that field is still null, as?
            // gives null and the caller logs that Firebase is not initialized. Any reflection
            // exception is printed and also ends in null.
            return instanceField?.get(firebaseClass) as? FirebaseAnalytics

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    @SuppressLint("MissingPermission", "ApplySharedPref")
    private fun sendIdToAmplitude(context: Context) {
        if (hasAmplitudeOnClasspath()) {
            val amplitude = Amplitude.getInstance()
            debug("Amplitude.getInstance successful!", "IdManager")
            // Polls sessionId up to 10 times, 500 ms apart (about 5 s at most), while it is -1.
            // The reporting below runs afterwards even if sessionId is still -1.
            bg {                                                        //TODO: rework in future
                var i = 0
                while (amplitude.sessionId == -1L && i < 10) {  //TODO: sessionId needed or something else???
                    debug("Amplitude is detected but sessionId = -1; waiting for sessionId... [$i]", "IdManager")
                    delay(500)
                    i++
                }
            }.invokeOnCompletion {
                // The plain concatenation of the two ids is the change key, so a change in either
                // makes the stored string differ and the event is sent again.
                val ampIds = (amplitude.deviceId +  amplitude.userId)
                if (context.hqmSp().getString(AMP_ID_SAVED, "") != ampIds) {
                    context.hqmSp().edit().putString(AMP_ID_SAVED, ampIds).commit()    //commit to block here
                    JSONObject().apply {
                        put("deviceId", amplitude.deviceId)
                        put("ampUserId", amplitude.userId)
                        put("sessionId", amplitude.sessionId)
                        put("sdkuuid", HQSdk.uuid.toString())
                    }.let {
                        amplitude.logEvent(AMP_SWSDK_USER_ID, it)
                        HQSdk.logEvent(AMP_SWSDK_USER_ID, it)
                    }
                }
            }
        }
    }

    /**
     * Only ClassNotFoundException maps to false; any other error from loading the class propagates
     * to the caller.
     */
    private fun hasFirebaseOnClasspath() : Boolean {
        return try {
            Class.forName(FIREBASE_CLASSPATH)
            debug("Firebase is detected", "IdManager")
            true
        } catch (e: ClassNotFoundException) {
            error("Firebase ClassNotFoundException", "IdManager")
            e.printStackTrace()
            error("Firebase not detected", "IdManager")
            false
        }
    }

    private fun hasAmplitudeOnClasspath() : Boolean {
        return try {
            Class.forName(AMPLITUDE_CLASSPATH)
            debug("Amplitude is detected", "IdManager")
            true
        } catch (e: ClassNotFoundException) {
            error("Amplitude ClassNotFoundException", "IdManager")
            e.printStackTrace()
            error("Amplitude not detected", "IdManager")
            false
        }
    }

    /**
     * Unlike the two checks above, this one is not private and is not called within this object,
     * so it serves other code in the module.
     */
    fun hasAppsFlyerOnClasspath() : Boolean {
        return try {
            Class.forName(APPSFLYER_CLASSPATH)
            debug("AppsFlyer is detected", "IdManager")
            true
        } catch (e: ClassNotFoundException) {
            error("AppsFlyer ClassNotFoundException", "IdManager")
            e.printStackTrace()
            error("AppsFlyer not detected", "IdManager")
            false
        }
    }

}
