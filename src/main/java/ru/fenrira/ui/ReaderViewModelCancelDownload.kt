/*
 * Cancels the unique WorkManager download job named by DownloadWorker.name for one user and item,
 * then waits for the cancel operation's result.
 */
package ru.fenrira.ui

import androidx.work.Operation
import androidx.work.WorkManager

import ru.fenrira.data.DownloadWorker

internal suspend fun ReaderViewModel.cancelDownload(
    user: Int,
    id: Int,
): Operation.State.SUCCESS =
    WorkManager
        .getInstance(app)
        .cancelUniqueWork(DownloadWorker.name(user, id))
        .result
        .get()
