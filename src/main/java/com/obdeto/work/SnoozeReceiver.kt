package com.obdeto.work

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Handles "Snooze" taps on reminder notifications.
 *
 * Cancels the current notification and enqueues the ReminderWorker with a
 * WorkManager delay (5 minutes by default, configurable from the action
 * extra).
 */
class SnoozeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Without a message the tap does nothing: the notification stays and nothing is
        // rescheduled.
        val message = intent.getStringExtra(EXTRA_MESSAGE) ?: return
        // A missing extra falls back to 5 minutes. The Int is widened to Long for setInitialDelay.
        val delayMinutes = intent.getIntExtra(EXTRA_MINUTES, 5).toLong()
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)

        // Dismiss the current notification so it does not just sit there.
        if (notificationId != -1) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(notificationId)
        }

        // Reschedule the reminder via WorkManager after the snooze delay.
        val request = OneTimeWorkRequest.Builder(ReminderWorker::class.java)
            .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
            .setInputData(
                Data.Builder()
                    .putString("message", message)
                    .build()
            )
            .build()

        // Plain enqueue, so each tap schedules its own independent one-time reminder.
        WorkManager.getInstance(context).enqueue(request)
    }

    companion object {
        /**
         * These keys must match the extras set on the snooze action's intent.
         */
        const val EXTRA_MESSAGE    = "message"
        const val EXTRA_MINUTES    = "minutes"
        const val EXTRA_NOTIFICATION_ID = "notification_id"
    }
}
