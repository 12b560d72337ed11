package com.obdeto.proactive

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.obdeto.data.Settings

/**
 * Fires for one reminder. If it's still active: post a nudge and schedule the
 * next one with escalating delays, until the cap for the chosen intensity is
 * reached or the user marks it done/snoozed/cancelled.
 */
class ReminderNudgeWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext
        // Without an id there is nothing to nudge; returning success stops WorkManager from
        // retrying a job that can never act.
        val id = inputData.getString("reminder_id") ?: return Result.success()

        // Load does nothing after its first call, but the worker may be running in a fresh
        // process.
        ReminderStore.load(app)
        val settings = Settings(app)

        val reminder = ReminderStore.byId(id) ?: return Result.success()
        // Done / snoozed / cancelled while we were asleep? Stop the loop. A snooze keeps the reminder
        // active but moves dueAt past this run; the nudge it scheduled carries the loop on.
        if (!reminder.isActive || reminder.dueAt > System.currentTimeMillis()) return Result.success()

        // Repeat nudges that land in quiet hours wait until quiet hours end.
        if (reminder.escalation > 0 && settings.inQuietHours()) {
            // No nudge is recorded here, so escalation stays the same and this same step runs
            // again once quiet hours end.
            Proactive.scheduleReminder(app, id, Proactive.msUntilQuietEnds(settings))
            return Result.success()
        }

        Notifier.notifyReminder(app, id, reminder.message, reminder.escalation)
        // The reminder read above keeps its pre-nudge escalation, because the store swaps in a
        // copy. The delay below uses that older count.
        ReminderStore.recordNudge(id)

        // The delay depends on the user's chosen intensity and grows with each
        // nudge; null means no further nudge is scheduled.
        ReminderSounds.nextNudgeDelayMs(settings, reminder.escalation)?.let { delay ->
            Proactive.scheduleReminder(app, id, delay)
        }
        return Result.success()
    }
}
