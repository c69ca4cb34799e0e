package io.teldano.hqsdk_core_legacy

import android.os.Environment
import android.os.Looper
import io.teldano.hqsdk_core_legacy.api.impl.HqmNetworkApi
import io.teldano.hqsdk_core_legacy.api.interfaces.HqmCallback
import io.teldano.hqsdk_core_legacy.models.SWEvent
import io.teldano.hqsdk_core_legacy.utils.Queueable
import io.teldano.hqsdk_core_legacy.utils.hqmSp
import io.teldano.hqserver.HqBackEnd
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Waits for condition. Retrofit hands async answers, and WorkManager its scheduled work, to the main
 * looper, so on the main thread its messages run meanwhile, as Android does.
 */
fun poll(what: String, condition: () -> Boolean) {
    // Real time, not virtual: after 20 s the test fails and names what it waited for.
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Only the main thread may idle the main looper. Other threads just sleep while it runs
        // elsewhere.
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * The HQ SDK tests' app: the back-end stand-in on 127.0.0.1 in the SDK's settings, free space, and
 * a fresh database. Room refuses the main thread, so database work runs on a worker.
 */
abstract class HqSdkTestBase {
    protected val appKey = "app-key-1"
    protected val context get() = RuntimeEnvironment.getApplication()
    protected val worker = Executors.newSingleThreadExecutor()
    protected lateinit var server: HqBackEnd

    @Before
    fun setUpApp() {
        server = HqBackEnd.start(appKey)
        context.hqmSp().edit().putString(HqmNetworkApi.BASE_URL_SETTING, server.baseUrl())
            .putBoolean(HqmNetworkApi.IS_SLACK_ALLOWED, false).commit()
        // Below 64 MB free on the data partition the queue keeps only a low_space marker; the
        // read-only system partition is full, as on a device.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 shl 20, 1 shl 20, 1 shl 20)
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 1 shl 20, 0, 0)
        // Each test's application gets its own database.
        Queueable.dao = null
        // The buffer is static, so events an earlier test buffered would otherwise flush into this
        // one.
        Queueable.eventBuffer.clear()
        // Static state: the user-data deletion test leaves it true.
        HQSdk.isReadOnly = false
    }

    @After
    fun tearDownApp() {
        server.stop()
        worker.shutdownNow()
    }

    /**
     * Exceptions thrown by block come back wrapped in an ExecutionException. A block running over
     * 60 s throws a TimeoutException.
     */
    protected fun <T> onWorker(block: () -> T): T = worker.submit(Callable(block)).get(60, TimeUnit.SECONDS)

    protected fun <T> await(future: CompletableFuture<T>): T {
        poll("an answer") { future.isDone }
        return future.get()
    }

    protected fun <T> callback(future: CompletableFuture<T>) = object : HqmCallback<T> {
        override fun onSuccess(data: T) {
            future.complete(data)
        }

        override fun onError(exception: Throwable) {
            future.completeExceptionally(exception)
        }
    }

    /** init's outcome: null on success; the registration's logged answer is in the queue then. */
    protected fun init(token: String = appKey): Throwable? {
        val outcome = CompletableFuture<Void?>()
        HQSdk.init(context, token, false, callback(outcome))
        // get() wraps onError's Throwable in an ExecutionException, so the cause is what init
        // reported.
        val error = runCatching { await(outcome) }.exceptionOrNull()
        // Even a failed registration logs this row; waiting for it keeps later row counts stable.
        poll("hqm_secrets") { rows().any { it.key == "hqm_secrets" } }
        return error?.cause
    }

    /**
     * 10_000 is above any test's row count, so this reads the whole queue.
     */
    protected fun rows(): List<SWEvent> = onWorker { Queueable.dao!!.getAll(10_000) }
}
