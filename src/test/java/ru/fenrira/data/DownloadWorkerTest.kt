/*
 * Runs DownloadWorker inside GatewayApp, whose gateway double answers table-of-contents calls, and
 * checks the Result it returns and the rows it stores. Free space is faked with ShadowStatFs on
 * filesDir, and the signed-in account comes from app.vault, so each test sets both before calling
 * run.
 */
package ru.fenrira.data

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import ru.fenrira.domain.ReaderException
import ru.fenrira.domain.Session

@RunWith(RobolectricTestRunner::class)
@Config(application = GatewayApp::class)
class DownloadWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<GatewayApp>()
    private val dao = app.database.dao()

    /** Runs the worker through its own constructor, as WorkManager would; progress updates are accepted at once. */
    private fun run(user: Int = 101, attempt: Int = 0): Result {
        // Running every callback on the calling thread keeps the worker's steps synchronous inside
        // runBlocking.
        val direct = Executor { it.run() }
        // Progress and foreground updates get already-completed futures, so the worker never waits
        // on them.
        val done = { CallbackToFutureAdapter.getFuture<Void?> { it.set(null) } }
        val params = WorkerParameters(
            UUID.randomUUID(), Data.Builder().putInt("user", user).putInt("work", 5).build(), emptyList(),
            WorkerParameters.RuntimeExtras(), attempt, 0, direct, Dispatchers.Unconfined, WorkManagerTaskExecutor(direct),
            object : WorkerFactory() { override fun createWorker(c: Context, n: String, p: WorkerParameters): ListenableWorker? = null }, { _, _, _ -> done() }, { _, _, _ -> done() },
        )
        return runBlocking { DownloadWorker(app, params).doWork() }
    }

    /**
     * Total, free and available counts are set equal; 100 blocks is too little for the next
     * chapter, while 100_000 is enough.
     */
    private fun space(blocks: Int) = ShadowStatFs.registerStats(app.filesDir, blocks, blocks, blocks)

    @Test fun successStoresReadableChaptersAndMarksPartialDownload() = runBlocking {
        app.vault.write(Session("token", 101)); space(100_000)
        val result = run()
        // The double's default contents have chapter 1 readable and chapter 2 not. That gives done
        // 1 and unavailable 1, and "partial" is stored under "download:5".
        assertEquals(Result.success(Data.Builder().putInt("done", 1).putInt("unavailable", 1).build()), result)
        assertEquals(setOf(1), app.repository.cachedChapters(5))
        assertEquals("partial", dao.get(101, "download:5")?.value)
    }

    @Test fun serverErrorsRetryOtherErrorsFail() {
        space(100_000)
        // A job queued under another account does nothing for the one signed in now.
        app.vault.write(Session("token", 102))
        assertEquals(Result.failure(), run(user = 101))
        app.vault.write(Session("token", 101))
        app.gateway.toc = { throw ReaderException("HTTP_503", "Сервис недоступен") }
        assertEquals(Result.retry(), run())
        // With runAttemptCount 4 the same 503 no longer retries and fails carrying the service's
        // message.
        assertEquals(failure("Сервис недоступен"), run(attempt = 4))
        app.gateway.toc = { throw IOException("нет сети") }
        assertEquals(Result.retry(), run())
        app.gateway.toc = { throw ReaderException("Forbidden", "Нет доступа") }
        // A network IOException retries like a server error, but a Forbidden code fails at once.
        assertEquals(failure("Нет доступа"), run())
        app.gateway.toc = { listOf(GatewayDouble.chapter(1)) }
        space(100)
        assertEquals(failure("На устройстве недостаточно места для следующей главы"), run())
        // A failed download stores no "download:5" mark.
        assertEquals(null, runBlocking { dao.get(101, "download:5") })
    }

    private fun failure(error: String) = Result.failure(Data.Builder().putString("error", error).build())
}
