/*
 * Drives the SDK's public calls and its Unity bridge end to end against an HqBackEnd started for
 * each test, then checks both the local queue through rows() and what the server recorded. Most
 * tests start with init(), which returns only once the registration row hqm_secrets is queued, so
 * that row rides along in every upload and counts. Events are logged, awaited as database rows,
 * then pushed by upload(). Server controls such as answerNext, rotateSecret and stop set up each
 * failure path before upload runs.
 */
package io.teldano.hqsdk_core_legacy

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import io.teldano.hq_core.IHqmUuid
import io.teldano.hq_core.services.HqmUuidService
import io.teldano.hq_unity.HqmUnity
import io.teldano.hqsdk_core_legacy.api.impl.HqmApi
import io.teldano.hqsdk_core_legacy.api.impl.HqmNetworkApi
import io.teldano.hqsdk_core_legacy.jobs.Silo
import io.teldano.hqsdk_core_legacy.managers.ConsistencyManager
import io.teldano.hqsdk_core_legacy.models.AgePrediction
import io.teldano.hqsdk_core_legacy.models.GroupResponse
import io.teldano.hqsdk_core_legacy.models.SWEvent
import io.teldano.hqsdk_core_legacy.utils.Queueable
import io.teldano.hqsdk_core_legacy.utils.hqmSp
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import okhttp3.Credentials
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.IOException
import java.util.concurrent.CompletableFuture

/**
 * The SDK as an app calls it, against the back-end stand-in on 127.0.0.1. Uploads run on the
 * worker under a coroutine test scheduler, whose virtual clock takes the back-off delays and tells
 * how long they were.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class HQSdkTest : HqSdkTestBase() {
    /**
     * Polls from the test thread until exactly count rows carry the key; with count 0 it waits for
     * the key to leave the queue, as after a successful upload.
     */
    private fun awaitRows(key: String, count: Int) = poll("$count $key rows") { rows().count { it.key == key } == count }

    private fun logEvents(key: String, count: Int = 1) {
        // Each event gets the pair n to its index 0..count-1, and the helper returns only when all
        // count rows are stored, so a following upload sees every one.
        repeat(count) { HQSdk.logEvent(key, "n" to it) }
        awaitRows(key, count)
    }

    /** Runs Silo.uploadData; returns the time its back-off waited, in virtual milliseconds. */
    private fun upload(): Long {
        var waited = 0L
        // Each fresh runTest scheduler starts at virtual time 0 and advances only through delays,
        // so currentTime after uploadData is the sum of all pauses; 0 means the first try
        // succeeded.
        onWorker { runTest { Silo.uploadData(); waited = testScheduler.currentTime } }
        return waited
    }

    @Test
    fun initRegistersWithTheAppTokenAndKeepsTheUuid() {
        // The wrong token is refused, yet a uuid is already generated and stored locally while the
        // server holds no secret for it.
        assertTrue(init("not the app key") is IOException)
        val uuid = context.hqmSp().getString("SWSDK_UUID", null)
        assertNotNull(uuid)
        assertNull(server.secretOf(uuid))

        // The back end's account is the app's own setting: its manifest's meta-data.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo
            .metaData.putString(HqmNetworkApi.USER_SETTING, "game-7")
        // The same stored uuid now registers, sending Basic credentials built from the meta-data
        // account, and the SDK keeps exactly the secret the server issued.
        assertNull(init())
        assertEquals(Credentials.basic("game-7", "HQM_PWD"), server.lastAuthorization())
        assertTrue(HQSdk.isInitialized)
        assertEquals(uuid, HQSdk.uuid)
        assertEquals(server.secretOf(uuid), context.hqmSp().getString("API_SECRET", null))
        assertNotNull(HqmApi.cipher)
    }

    @Test
    fun logEventQueuesEachFormAndFlushesWhatCameBeforeTheDatabase() {
        // Queueable.dao was reset to null, so with no database yet this event waits in
        // eventBuffer; the key set below proves it is written after init.
        HQSdk.logEvent("early", "form" to "pair")
        poll("the buffer") { Queueable.eventBuffer.size == 1 }
        assertNull(init())
        HQSdk.logEvent("bundle", Bundle().apply { putString("form", "bundle") })
        HQSdk.logEvent("json", JSONObject().put("form", "json"))
        HQSdk.logEvent("map", mapOf("form" to "map"))
        awaitRows("map", 1)
        awaitRows("json", 1)
        awaitRows("bundle", 1)

        // hqm_secrets is the registration's own row, not a logged event, so it is left out of the
        // comparison.
        val events = rows().filter { it.key != "hqm_secrets" }.associate { it.key to JSONObject(it.data) }
        assertEquals(setOf("early", "bundle", "json", "map"), events.keys)
        events.forEach { (key, data) ->
            assertEquals(if (key == "early") "pair" else key, data.getString("form"))
            assertTrue(data.has("utc"))
        }
    }

    @Test
    fun uploadSendsTheQueuedRowsAndEmptiesTheQueue() {
        assertNull(init())
        logEvents("level_up", 3)

        // Zero back-off and an empty queue, hqm_secrets included, show that one try sent
        // everything.
        assertEquals(0L, upload())
        assertEquals(3, server.eventCount("level_up"))
        assertEquals(emptyList<SWEvent>(), rows())
    }

    @Test
    fun uploadSendsChunksThatCloseOnceTheyReach256KB() {
        assertNull(init())
        // 150 KB rows: two reach the limit together, so three rows (and the small one) take two chunks.
        repeat(3) { HQSdk.logEvent("big", "text" to "x".repeat(150 * 1024)) }
        awaitRows("big", 3)

        upload()
        // requestCount covers only silo posts, so 2 means exactly two chunks and no retry.
        assertEquals(2, server.requestCount("sdk/silo"))
        assertEquals(3, server.eventCount("big"))
    }

    @Test
    fun a413DropsTheChunk() {
        assertNull(init())
        logEvents("too_large")
        // The forced 413 answers the only chunk; its rows are deleted without a retry, so the
        // server never stores too_large.
        server.answerNext("sdk/silo", 413)

        upload()
        assertEquals(0, server.eventCount("too_large"))
        assertEquals(emptyList<SWEvent>(), rows())
    }

    @Test
    fun failuresAreRetriedAfterGrowingPauses() {
        assertNull(init())
        logEvents("retried")
        server.answerNext("sdk/silo", 500)
        // One 500 costs a single 2 000 ms pause before the second try succeeds.
        assertEquals(2_000L, upload())
        assertEquals(1, server.eventCount("retried"))

        // With the back end gone each try throws: eight tries, 2 s apart at first, 1.5 times longer
        // each time up to 8 s; the rows stay for the next run.
        server.stop()
        logEvents("kept")
        // An upload cancelled while it waits (its job stopped) leaves the next one free to run.
        onWorker { runTest { launch { Silo.uploadData() }.apply { advanceTimeBy(1_000); cancel() } } }
        // Worked sum: pauses 2000, 3000, 4500, 6750, then 10125 capped to 8000 three times, seven
        // pauses between eight tries, 40250 ms in all.
        assertEquals(2_000L + 3_000 + 4_500 + 6_750 + 8_000 * 3, upload())
        assertEquals(listOf("kept"), rows().map { it.key })
    }

    @Test
    fun anInvalidSignatureClearsTheSecretAndReregisters() {
        assertNull(init())
        val uuid = HQSdk.uuid!!
        // The server now holds a secret the SDK lacks, so the next signed silo request gets a 403
        // with the invalid-signature message.
        server.rotateSecret(uuid)
        logEvents("after_rotation")

        upload()
        // The failed upload triggers a re-registration that runs asynchronously; register keeps an
        // existing secret, so the SDK receives the rotated one.
        poll("a new secret and cipher") {
            context.hqmSp().getString("API_SECRET", null) == server.secretOf(uuid) && HqmApi.cipher != null
        }
        // Only this second upload, signed with the new secret, stores the event and empties it
        // from the queue.
        upload()
        assertEquals(1, server.eventCount("after_rotation"))
        awaitRows("after_rotation", 0)
    }

    @Test
    fun groupsAndAgeAnswerFromTheBackEnd() {
        assertNull(init())
        logEvents("purchase")
        upload()

        // The server makes one group per uploaded event name, so sending purchase yields
        // event:purchase; the callback form must return the same list.
        val groups = HQSdk.getUserGroupsSync()!!
        assertTrue(GroupResponse("event:purchase", "sent purchase") in groups)
        val asyncGroups = CompletableFuture<List<GroupResponse>>()
        HQSdk.getUserGroups(callback(asyncGroups))
        assertEquals(groups, await(asyncGroups))

        // The age comes from a fixed per-uuid value on the server, so the synchronous, callback
        // and lambda forms must all agree.
        val age = HQSdk.getAge()!!
        assertNotNull(age.age!!["age"])
        val byCallback = CompletableFuture<AgePrediction>()
        HQSdk.getAge(callback(byCallback))
        assertEquals(age, await(byCallback))
        val byLambdas = CompletableFuture<AgePrediction>()
        HQSdk.getAge({ byLambdas.complete(it) }, { byLambdas.completeExceptionally(it) })
        assertEquals(age, await(byLambdas))
    }

    @Test
    fun checkStatsTakesTheServersCountWhereTheyDiffer() {
        assertNull(init())
        logEvents("tap", 2)
        upload()
        assertEquals(2, ConsistencyManager.getAllMap()!!["tap"])

        // A local count of 3 now differs from the server's running total of 2, and checkStats
        // takes the server's figure.
        ConsistencyManager.put("tap", 3)
        Silo.checkStats()
        assertEquals(2, ConsistencyManager.getAllMap()!!["tap"])
    }

    // The Unity bridge (HqmUnity) as the game's scripts call it, and the uuid service as another app binds it.

    private fun unityLogged(message: String) = ShadowLog.getLogsForTag("HQMonitor").any { it.msg.startsWith(message) }

    @Test
    fun unityInitLogsARefusedTokenAndThenSuccess() {
        HqmUnity.init(context, "not the app key", false)
        // Unity init reports only through the HQMonitor log, so the test polls for the message
        // prefix.
        poll("init's failure") { unityLogged("HQM init failed: Registration failed") }
        HqmUnity.init(context, appKey, false)
        poll("init's success") { unityLogged("HQM init successful") }
        assertEquals(context.hqmSp().getString("SWSDK_UUID", null), HqmUnity.getUuid())
    }

    @Test
    fun unityEventsReachTheBackEndAndComeBackAsGroups() {
        assertNull(init())
        HqmUnity.logEvent("level", "5")
        HqmUnity.logEvent("shop", mapOf("item" to "sword"))
        awaitRows("level", 1)
        awaitRows("shop", 1)
        // A plain string value is stored under the field value.
        assertEquals("5", JSONObject(rows().single { it.key == "level" }.data).getString("value"))

        upload()
        // eventCounts is a TreeMap, and the group lists come back in the same sorted order, the
        // registration's hqm_secrets included.
        assertEquals(mapOf("hqm_secrets" to 1, "level" to 1, "shop" to 1), server.eventCounts())
        assertArrayEquals(arrayOf("event:hqm_secrets", "event:level", "event:shop"), HqmUnity.getGroupIdList(context))
        assertArrayEquals(arrayOf("sent hqm_secrets", "sent level", "sent shop"), HqmUnity.getGroupNameList(context))
    }

    @Test
    fun unityGroupListsHoldOneEmptyStringWhenTheBackEndCannotBeReached() {
        assertNull(init())
        server.stop()
        // With the server stopped, each list holds one empty string rather than being empty.
        assertArrayEquals(arrayOf(""), HqmUnity.getGroupIdList(context))
        assertArrayEquals(arrayOf(""), HqmUnity.getGroupNameList(context))
    }

    @Test
    fun userDataRequestsTravelAsEventsAndDeletionLeavesTheSdkReadOnly() {
        assertNull(init())
        HqmUnity.requestUserData("player@example.com")
        HqmUnity.deleteUserData()
        // deleteUserData sets read-only at once, yet both request rows are still queued and
        // uploaded below.
        assertTrue(HQSdk.isReadOnly)
        awaitRows("hqm_request_user_data", 1)
        awaitRows("hqm_delete_user_data", 1)
        assertEquals("player@example.com", JSONObject(rows().single { it.key == "hqm_request_user_data" }.data).getString("email"))

        upload()
        assertEquals(1, server.eventCount("hqm_request_user_data"))
        assertEquals(1, server.eventCount("hqm_delete_user_data"))
    }

    @Test
    fun aBoundClientOfTheUuidServiceGetsTheStoredUuidEvenBeforeInit() {
        // The service must be exported so that another app can bind it.
        assertTrue(context.packageManager.getServiceInfo(ComponentName(context, HqmUuidService::class.java), 0).exported)
        // No init has run; commit writes synchronously so the service can read the value.
        context.hqmSp().edit().putString("SWSDK_UUID", "stored-uuid").commit()
        val binder = Robolectric.buildService(HqmUuidService::class.java).create().get().onBind(Intent())
        assertEquals("stored-uuid", IHqmUuid.Stub.asInterface(binder).uuid)
    }
}
