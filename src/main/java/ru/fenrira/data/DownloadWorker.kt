/*
 * Downloads a whole book for offline reading as a WorkManager job bound to one account. enqueue
 * schedules it under a unique name per user and book, so a second request for the same pair is
 * ignored while one is pending. doWork checks that the signed-in user still matches, then
 * downloadBook walks the chapters, collecting image URLs from each available chapter's HTML and
 * reporting progress. After the chapters it stores the image list, fetches the images and records
 * whether the download was complete or partial.
 */
package ru.fenrira.data

import android.content.Context
import android.os.StatFs
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import org.json.JSONArray
import ru.fenrira.ReaderApp
import ru.fenrira.domain.ReaderException
import ru.fenrira.domain.TextProcessing

class DownloadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repository = (applicationContext as ReaderApp).repository
        val expectedUser = inputData.getInt("user", -1)
        val work = inputData.getInt("work", -1)
        val session = repository.sessions.read()
        // A different or missing session means the account changed since enqueueing, so nothing is
        // written into another user's cache.
        if (session?.userId != expectedUser || work < 0) return Result.failure()

        return try {
            downloadBook(repository, expectedUser, work)
        } catch (error: CancellationException) {
            // Rethrown so that stopping the worker cancels it instead of being turned into a retry
            // or failure.
            throw error
        } catch (error: Exception) {
            // Non-server errors fail at once; everything fails after the fourth attempt.
            val permanent = error is ReaderException && !error.code.startsWith("HTTP_5") || runAttemptCount >= 4
            if (permanent) Result.failure(Data.Builder().putString("error", error.message ?: "Не удалось скачать книгу").build())
            else Result.retry()
        }
    }

    private suspend fun downloadBook(repository: ReaderStore, expectedUser: Int, work: Int): Result {
        val metadata = repository.work(work)
        // The linked set keeps the cover first and drops repeated URLs across the gallery and
        // chapters.
        val images = linkedSetOf(metadata.cover).apply { addAll(metadata.gallery.map { it.url }) }
        val chapters = repository.chapters(work)
        var done = 0
        var unavailable = 0
        chapters.forEach { chapter ->
            if (repository.sessions.read()?.userId != expectedUser) return Result.failure()
            if (isStopped) return Result.retry()
            val free = StatFs(applicationContext.filesDir.absolutePath).availableBytes
            // Needs the larger of 4,000,000 bytes and four times the chapter length: length
            // 2,000,000 requires 8,000,000 free.
            if (free < maxOf(4_000_000L, chapter.length * 4L)) throw ReaderException("NoSpace", "На устройстве недостаточно места для следующей главы")
            if (chapter.available) {
                images.addAll(repository.html(work, chapter).let(TextProcessing::blocks).mapNotNull { it.image })
                done += 1
            } else unavailable += 1
            // Sent for every chapter, so done plus unavailable reaches total.
            setProgress(Data.Builder().putInt("done", done).putInt("total", chapters.size).putInt("unavailable", unavailable).build())
        }
        val imageUrls = JSONArray(images.filter(String::isNotBlank)).toString()
        repository.dao.put(CacheEntry(expectedUser, "images:$work", imageUrls))
        images.filter(String::isNotBlank).forEach { OfflineImages.download(applicationContext, expectedUser, it) }
        // Checked again because the image downloads may outlast the session.
        if (repository.sessions.read()?.userId != expectedUser) return Result.failure()
        repository.dao.put(CacheEntry(expectedUser, "download:$work", if (unavailable == 0) "complete" else "partial"))
        return Result.success(Data.Builder().putInt("done", done).putInt("unavailable", unavailable).build())
    }

    companion object {
        fun name(user: Int, work: Int) = "download-$user-$work"

        fun enqueue(context: Context, user: Int, work: Int) {
            val input = Data.Builder().putInt("user", user).putInt("work", work).build()
            val request = OneTimeWorkRequest.Builder(DownloadWorker::class.java)
                .setInputData(input)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .addTag("account-$user")
                .build()
            // KEEP leaves an existing job with the same name in place rather than replacing it.
            WorkManager.getInstance(context).enqueueUniqueWork(name(user, work), ExistingWorkPolicy.KEEP, request)
        }
    }
}
