package com.obdeto.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Posts a reminder notification with the message passed in the input data.
 */
class ReminderWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        // A missing message still reports success, because a retry could never post anything.
        val message = inputData.getString("message") ?: return Result.success()
        notifyReminder(applicationContext, message)
        return Result.success()
    }
}
