package com.obdeto.proactive

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.obdeto.data.Settings
import java.time.Duration
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.concurrent.TimeUnit

/**
 * Schedules and cancels the background proactive scan and daily briefing. Both use unique
 * periodic work, so re-scheduling replaces the existing work rather than adding duplicates.
 */
object Proactive {

    fun sync(ctx: Context) {
        val settings = Settings(ctx)
        val wm = WorkManager.getInstance(ctx)
        if (!settings.proactiveEnabled) {
            // These names must match the unique work names enqueued below, or the cancel misses.
            wm.cancelUniqueWork("xanadu_proactive_scan")
            wm.cancelUniqueWork("xanadu_daily_briefing")
            // Scheduled reminders are left in place.
            return
        }

        // UPDATE changes the existing periodic work in place, so a new interval applies without
        // creating duplicates.
        wm.enqueueUniquePeriodicWork(
            "xanadu_proactive_scan", ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<ProactiveScanWorker>(
                settings.proactiveIntervalHours.toLong(), TimeUnit.HOURS
            ).setConstraints(netConstraint).build()
        )

        if (settings.briefingEnabled) {
            // Hourly tick.
            wm.enqueueUniquePeriodicWork(
                "xanadu_daily_briefing", ExistingPeriodicWorkPolicy.UPDATE,
                PeriodicWorkRequestBuilder<DailyBriefingWorker>(1, TimeUnit.HOURS)
                    .setConstraints(netConstraint).build()
            )
        } else {
            // Proactive mode can stay on while the briefing is off.
            wm.cancelUniqueWork("xanadu_daily_briefing")
        }
    }

    /** Enqueue a one-off nudge for the reminder after [delayMs] (negative delays run at once). */
    fun scheduleReminder(ctx: Context, reminderId: String, delayMs: Long) {
        // This is a plain enqueue, not unique work, so scheduling the same reminder twice queues
        // two nudges.
        WorkManager.getInstance(ctx).enqueue(
            OneTimeWorkRequestBuilder<ReminderNudgeWorker>()
                .setInitialDelay(delayMs.coerceAtLeast(0), TimeUnit.MILLISECONDS)
                .setInputData(Data.Builder().putString("reminder_id", reminderId).build())
                .build()
        )
    }

    /**
     * Milliseconds until quiet hours end (at least one minute), or 0 when not in quiet hours.
     */
    fun msUntilQuietEnds(settings: Settings): Long {
        if (!settings.inQuietHours()) return 0
        val now = LocalDateTime.now()
        val end = now.toLocalDate().atTime(LocalTime.of(settings.quietEndHour, 0))
        // With quietEndHour 7 and now 23:00, today's 07:00 has passed, so the target is 07:00
        // tomorrow and the result is 8 h (28,800,000 ms). At 06:59:30 the 30 s gap is raised to
        // 60,000 ms.
        val target = if (end.isAfter(now)) end else end.plusDays(1)
        return Duration.between(now, target).toMillis().coerceAtLeast(60_000)
    }
}
