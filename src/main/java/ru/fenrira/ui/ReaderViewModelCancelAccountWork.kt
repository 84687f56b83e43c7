/*
 * Cancels every WorkManager job tagged for one account (user 7 gives tag "account-7") and waits
 * for the cancel operation's result.
 */
package ru.fenrira.ui

import androidx.work.Operation
import androidx.work.WorkManager

internal suspend fun ReaderViewModel.cancelAccountWork(user: Int): Operation.State.SUCCESS =
    WorkManager
        .getInstance(app)
        .cancelAllWorkByTag("account-$user")
        .result
        .get()
