package io.teldano

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.landalix.ExtendedUnityPlayerActivity
import com.unity3d.player.UnityPlayer
import io.teldano.hq_core.IHqmUuid
import io.teldano.hq_core.services.HqmUuidService
import io.teldano.hq_unity.HqmUnity
import io.teldano.hqsdk_core_legacy.HQSdk
import io.teldano.hqsdk_core_legacy.api.impl.HqmNetworkApi
import io.teldano.hqsdk_core_legacy.jobs.Silo
import io.teldano.hqsdk_core_legacy.poll
import io.teldano.hqsdk_core_legacy.jobs.SiloJob
import io.teldano.hqsdk_core_legacy.utils.Queueable
import io.teldano.hqserver.HqBackEnd
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs
import kotlin.concurrent.thread

/**
 * The app's run, under Robolectric: what Android and the game's scripts do, against the HQ back-end
 * stand-in. Run alone: mvn -B test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        // The same token registers the app at the server and initialises HqmUnity.
        val token = "landalix-app-token"
        val server = HqBackEnd.start(token)
        val app = RuntimeEnvironment.getApplication()
        // Runs before init, as at process start, so WorkManager and Firebase are set up when the
        // SDK first uses them.
        AppProcess.installProviders(app)
        // The host's settings for the SDK: its back end is the stand-in, and no Slack reports.
        app.getSharedPreferences("sw_sdk", Context.MODE_PRIVATE).edit()
            .putString(HqmNetworkApi.BASE_URL_SETTING, server.baseUrl())
            .putBoolean(HqmNetworkApi.IS_SLACK_ALLOWED, false).commit()
        // The data partition's free space (Robolectric reports none; the SDK stores events above 64 MB).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 shl 20, 1 shl 20, 1 shl 20)

        // The game's scripts.
        HqmUnity.init(app, token, false)
        // Init finishes after the call returns, so the flag is polled.
        poll("init") { HQSdk.isInitialized() }
        // The registration's answer is queued (Room keeps off the main thread).
        thread { poll("hqm_secrets") { Queueable.dao!!.getAll(100).any { it.key == "hqm_secrets" } } }.join()
        println("HqmUnity.init: " + ShadowLog.getLogsForTag("HQMonitor").map { it.msg })
        HqmUnity.start(app)
        // The scheduled SiloJob's first run starts at once: it uploads the queue and checks the
        // statistics. The job's state is RUNNING before its work begins, so ENQUEUED after the
        // statistics request means that run has finished.
        val siloJob = { WorkManager.getInstance(app).getWorkInfosByTag(SiloJob.TAG).get() }
        poll("the job's first run") { server.requestCount("sdk/raw_event_statistics") == 1 && siloJob().single().state == WorkInfo.State.ENQUEUED }
        println("HqmUnity.start scheduled, first run done: " + siloJob().map { it.tags.sorted() to it.state })
        HqmUnity.logEvent("level_start", "1")
        HqmUnity.logEvent("purchase", mapOf("item" to "sword", "price" to "100"))

        // The scheduled upload's next run, as its worker runs it (Room keeps off the main thread).
        thread {
            // Both rows must be queued first, or the upload would send fewer than the two events.
            poll("the events' rows") { Queueable.dao!!.getAll(100).count { it.key in setOf("level_start", "purchase") } == 2 }
            runBlocking { Silo.uploadData() }
        }.join()

        println("HqmUnity.getGroupIdList: " + HqmUnity.getGroupIdList(app).toList())
        println("HqmUnity.getGroupNameList: " + HqmUnity.getGroupNameList(app).toList())
        println("HqmUnity.getUuid: " + HqmUnity.getUuid())

        // Android opens the game with a deep link.
        Robolectric.buildActivity(ExtendedUnityPlayerActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("landalix://level/3"))).setup()
        println("Unity was sent: " + UnityPlayer.sentMessages.map { it.toList() })

        // Another app binds the uuid service.
        val binder = Robolectric.buildService(HqmUuidService::class.java).create().get().onBind(Intent())
        println("HqmUuidService.getUuid: " + IHqmUuid.Stub.asInterface(binder).uuid)

        println("The stand-in holds: " + server.eventCounts() + "; requests: " +
            listOf("sdk/register", "sdk/silo", "sdk/raw_event_statistics", "sdk/user_groups").associateWith { server.requestCount(it) })
        server.stop()
    }
}
