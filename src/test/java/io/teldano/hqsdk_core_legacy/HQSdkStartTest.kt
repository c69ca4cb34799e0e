package io.teldano.hqsdk_core_legacy

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.amplitude.api.Amplitude
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.firebase.dynamiclinks.internal.DynamicLinkData
import com.landalix.ExtendedUnityPlayerActivity
import io.teldano.AppProcess
import io.teldano.hqsdk_core_legacy.jobs.Silo
import io.teldano.hqsdk_core_legacy.jobs.SiloJob
import io.teldano.hqsdk_core_legacy.managers.DelayedStarter
import io.teldano.hqsdk_core_legacy.managers.PermissionManager
import io.teldano.hqsdk_core_legacy.managers.ReferrerManager
import io.teldano.hqsdk_core_legacy.receivers.UuidReceiver
import io.teldano.hqsdk_core_legacy.utils.IdManager
import io.teldano.hqsdk_core_legacy.utils.Queueable
import io.teldano.hqsdk_core_legacy.utils.hqmSp
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * What HQSdk.start begins, the receivers, the ids and the managers, against the back-end stand-in.
 * The app's content providers are created first, as Android does at process start (WorkManager's
 * and Firebase's initialisers). Only one test calls start: what it begins (AppsFlyer's listener
 * watch, the activity callbacks, WorkManager) outlives a test.
 */
@RunWith(RobolectricTestRunner::class)
class HQSdkStartTest : HqSdkTestBase() {
    /**
     * Runs before each test, because every test has a fresh application whose providers must be
     * created again.
     */
    @Before
    fun startTheProcess() = AppProcess.installProviders(context)

    private fun rows(key: String): List<JSONObject> = rows().filter { it.key == key }.map { JSONObject(it.data) }

    /**
     * The no-argument getInstance works only once WorkManager's initialiser has run, which
     * startTheProcess ensures.
     */
    private fun siloJobStates() = WorkManager.getInstance().getWorkInfosByTag(SiloJob.TAG).get().map { it.state }

    /** The Play Store's install referrer service, as a device with the store has it. */
    private fun playStoreWithReferrer(referrer: String) {
        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        // The store's package, so the service query below resolves to it.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = store.packageName; versionCode = 80837300 })
        val bind = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"
        shadowOf(context.packageManager).addServiceIfNotPresent(store)
        shadowOf(context.packageManager).addIntentFilterForService(store, IntentFilter(bind))
        // Binding this intent to the store returns this binder. Every call on it answers with the
        // given referrer under "install_referrer".
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(Intent(bind).setComponent(store), store,
            object : IGetInstallReferrerService.Stub() {
                override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", referrer) }
            })
    }

    /** How often key was queued: its rows in the database and, after an upload, at the stand-in. */
    private fun seen(key: String) = rows(key).size + server.eventCount(key)

    @Test
    fun startTracksReferrersAndRunsTheScheduledUploadUntilShutdown() {
        val userListener = mutableListOf<Map<String, String>>()
        // Registered before init, so the SDK's listener wraps this one.
        AppsFlyerLib.getInstance().registerConversionListener(context, object : AppsFlyerConversionListener {
            override fun onInstallConversionDataLoaded(data: MutableMap<String, String>?) {
                // Copied, because the SDK adds "utc" to the same map after this listener returns.
                userListener += HashMap(data!!)
            }
            override fun onInstallConversionFailure(error: String?) {}
            override fun onAppOpenAttribution(data: MutableMap<String, String>?) {}
            override fun onAttributionFailure(error: String?) {}
        })
        playStoreWithReferrer("utm_source=google-play&utm_medium=organic")
        assertNull(init())
        HQSdk.logEvent("level_start", "n" to 1)
        // The row appears only after logEvent returns, so it is polled.
        poll("level_start's row") { rows("level_start").size == 1 }

        HQSdk.start(context)
        // The scheduled SiloJob runs at once: it uploads the queue and asks for the statistics.
        poll("the scheduled upload") { server.eventCount("level_start") == 1 && rows("level_start").isEmpty() }
        poll("the statistics check") { server.requestCount("sdk/raw_event_statistics") == 1 }

        // AppsFlyer hands its conversion data to the listener it holds: the SDK's, wrapping the user's.
        poll("the SDK's listener") { ReferrerManager.reflectAFListener()?.javaClass?.name?.startsWith("io.teldano") == true }
        // Calls the listener AppsFlyer holds, as AppsFlyer would with new conversion data.
        ReferrerManager.reflectAFListener()!!.onInstallConversionDataLoaded(
            hashMapOf("is_first_launch" to "true", "media_source" to "news", "link" to "https://landalix.example/?ref=utm_source=news"))
        // The user's listener ran first: the SDK adds "utc" to the same map afterwards.
        assertEquals(listOf(mapOf("is_first_launch" to "true", "media_source" to "news", "link" to "https://landalix.example/?ref=utm_source=news")), userListener)
        poll("the AppsFlyer referrers") { seen("HQM_DL_REFERRER") == 1 && seen("referrer_af") == 1 && seen("referrer_af_link") == 1 }
        // The link's ref value "utm_source=news" is read as a query, giving utm_source "news".
        assertEquals("news", rows("referrer_af_link").single().getString("utm_source"))
        poll("the Play Store's referrer") { seen("referrer_google_lib") == 1 }

        // A Firebase dynamic link that opens the game's activity.
        val open = Intent(Intent.ACTION_VIEW, Uri.parse("landalix://open"))
        // Firebase reads the dynamic link from this extra. The link's ref
        // "utm_source=mail&utm_campaign=spring" gives utm_campaign "spring".
        SafeParcelableSerializer.serializeToIntentExtra(
            DynamicLinkData(null, "https://landalix.example/play?ref=utm_source=mail&utm_campaign=spring", 0, 0, null, null),
            open, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA")
        Robolectric.buildActivity(ExtendedUnityPlayerActivity::class.java, open).setup()
        poll("the dynamic link's referrer") { seen("referrer_ddl") == 1 }
        assertEquals("spring", rows("referrer_ddl").single().getString("utm_campaign"))

        // After deleteUserData the upload shuts the SDK down: the scheduled job is cancelled.
        HQSdk.deleteUserData()
        poll("the deletion's row") { rows("hqm_delete_user_data").size == 1 }
        // The upload runs off the main thread, as its worker runs it. It sends the deletion row
        // and then cancels the job.
        onWorker { runBlocking { Silo.uploadData() } }
        assertEquals(1, server.eventCount("hqm_delete_user_data"))
        assertEquals(listOf(WorkInfo.State.CANCELLED), siloJobStates())

        // A new start schedules it again; the unchanged Play Store referrer is not queued again.
        HQSdk.isReadOnly = false
        HQSdk.start(context)
        // The cancelled job stays listed under the tag, so the new one is the one not finished.
        poll("the job again") { siloJobStates().any { !it.isFinished } }
        // seen counts uploaded rows too, so 1 means the referrer was not queued a second time.
        assertEquals(1, seen("referrer_google_lib"))
    }

    @Test
    fun receiversQueueTheInstallReferrerAndExchangeUuidsWithOtherApps() {
        // Another game with the SDK on the device.
        val other = ComponentName("com.other.game", UuidReceiver::class.java.name)
        // Another package with a receiver for UID_REQUEST gives the SDK's request at init a
        // target.
        shadowOf(context.packageManager).addReceiverIfNotPresent(other)
        shadowOf(context.packageManager).addIntentFilterForReceiver(other, IntentFilter(UuidReceiver.UID_REQUEST))
        assertNull(init())
        // The request is addressed to that package and names this app as the caller.
        val request = shadowOf(context).broadcastIntents.single { it.action == UuidReceiver.UID_REQUEST }
        assertEquals("com.other.game", request.`package`)
        assertEquals(context.packageName, request.getStringExtra(UuidReceiver.CALLER_PACKAGE_NAME_KEY))
        assertTrue(HQSdk.requestString!!.contains("`UID_REQUEST` to `com.other.game` with uid: `${HQSdk.uuid}`"))

        // Its receiver's answer: this app's uuid, to the asking package.
        context.sendBroadcast(Intent(UuidReceiver.UID_REQUEST).setPackage(context.packageName)
            .putExtra(UuidReceiver.CALLER_PACKAGE_NAME_KEY, "com.other.game"))
        shadowOf(Looper.getMainLooper()).idle()
        // (Robolectric hands every broadcast to this app's receivers too, whatever its package.)
        val response = shadowOf(context).broadcastIntents.single { it.action == UuidReceiver.UID_RESPONSE && it.`package` == "com.other.game" }
        assertEquals(HQSdk.uuid, response.getStringExtra(UuidReceiver.UID_KEY))

        // An answer without a uuid: the check of the collected uuids, 2 s later, still completes.
        UuidReceiver.uuidMap.clear()
        context.sendBroadcast(Intent(UuidReceiver.UID_RESPONSE).setPackage(context.packageName)
            .putExtra(UuidReceiver.CALLER_PACKAGE_NAME_KEY, "com.third.game"))
        shadowOf(Looper.getMainLooper()).idle()
        // The private static job of the uuid check. Awaiting it lets its 2 s run finish before the
        // next answer arrives.
        val check = UuidReceiver::class.java.getDeclaredField("uuidCheckerJob").apply { isAccessible = true }.get(null)
        runBlocking { (check as Deferred<*>).await() }

        // The other game's answer: its uuid is adopted and kept beside the others collected.
        context.sendBroadcast(Intent(UuidReceiver.UID_RESPONSE).setPackage(context.packageName)
            .putExtra(UuidReceiver.CALLER_PACKAGE_NAME_KEY, "com.other.game").putExtra(UuidReceiver.UID_KEY, "uuid-of-other-game"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("uuid-of-other-game", HQSdk.uuid)
        assertEquals("uuid-of-other-game", context.hqmSp().getString("SWSDK_UUID", null))
        assertEquals("uuid-of-other-game", UuidReceiver.uuidMap["com.other.game"])

        // The store's install broadcast; the queued row keeps the referrer string as sent.
        context.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.packageName)
            .putExtra("referrer", "utm_source=store&utm_medium=banner"))
        shadowOf(Looper.getMainLooper()).idle()
        poll("the install referrer") { rows("referrer").size == 1 }
        assertEquals("utm_source=store&utm_medium=banner", rows("referrer").single().getString("referrer"))
    }

    @Test
    fun idsAreLoggedWhenTheirServicesAnswerAndAgainOnlyWhenTheyChange() {
        // The host's Amplitude (offline: nothing leaves the machine), with a user and a session.
        val amplitude = Amplitude.getInstance().initialize(context, "amplitude-key").setOffline(true)
        amplitude.setUserId("player-7")
        amplitude.logEvent("app_open")
        // Amplitude sets its ids after these calls return, and sessionId stays -1 until a session
        // is open.
        poll("Amplitude's ids") { amplitude.deviceId != null && amplitude.userId == "player-7" && amplitude.sessionId != -1L }
        assertNull(init())
        // Off the main thread, as start runs it: the advertising id refuses the main thread.
        val saveIds = { onWorker { IdManager.saveUserId(context) } }

        saveIds()
        poll("Amplitude's ids") { rows("AMP_SWSDK_USER_ID").size == 1 }
        val ids = rows("AMP_SWSDK_USER_ID").single()
        assertEquals(listOf(amplitude.deviceId, "player-7", HQSdk.uuid),
            listOf(ids.getString("deviceId"), ids.getString("ampUserId"), ids.getString("sdkuuid")))
        // No Google Play services: no advertising id; Firebase Analytics, which the app never started, gives none.
        assertEquals(0, rows("HQM_AID").size + rows("FB_SWSDK_USER_ID").size)

        saveIds()
        // A row that never comes cannot be polled for, so a fixed wait comes before checking that
        // the unchanged ids queued nothing.
        Thread.sleep(500)
        assertEquals(1, rows("AMP_SWSDK_USER_ID").size)
        amplitude.setUserId("player-8")
        poll("the new user") { amplitude.userId == "player-8" }
        saveIds()
        // A changed user id queues a second row.
        poll("the changed ids") { rows("AMP_SWSDK_USER_ID").size == 2 }
    }

    @Test
    fun thePermissionDialogAsksForThePermissionsOnlyOnItsPositiveButton() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ask = {
            PermissionManager.requestPermission(activity, 7, arrayOf(Manifest.permission.CAMERA), "Camera", "To scan codes", "Allow", "Not now")
            ShadowAlertDialog.getLatestAlertDialog()
        }
        val dialog = ask()
        assertEquals(listOf("Camera", "To scan codes"), listOf(shadowOf(dialog).title, shadowOf(dialog).message).map { it.toString() })
        // The negative button closes the dialog without asking, so no permission request is
        // recorded.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).lastRequestedPermission)

        // ask() shows a new dialog each time. Its positive button requests the permissions with
        // the given request code 7.
        ask().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(7, asked.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
    }

    @Test
    fun suppressSpamRunsOneCallOfABurst() {
        val ran = mutableListOf<Int>()
        // The list is locked because the block may run on a thread other than the loop's.
        repeat(5) { call ->
            DelayedStarter.suppressSpam("burst", 1_000) { synchronized(ran) { ran += call } }
            Thread.sleep(50)
        }
        // Five calls span about 250 ms, inside the 1000 ms window. Waiting 2 s lets the delayed
        // run happen before the count is checked.
        Thread.sleep(2_000)
        assertEquals(1, ran.size)
    }
}
