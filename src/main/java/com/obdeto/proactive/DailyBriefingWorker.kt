package com.obdeto.proactive

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.obdeto.data.Settings
import java.time.LocalDate
import java.time.LocalTime

/**
 * The morning briefing. Runs at most once a day, not before the user's chosen
 * hour, and has the agent write a single "today" digest card.
 *
 * [Settings.lastBriefingDate] is set before the agent runs, so a duplicate
 * run on the same day is skipped; it is cleared again if the run fails.
 */
class DailyBriefingWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext
        val settings = Settings(app)
        // Disabled or unconfigured runs report success, so WorkManager does not retry them.
        if (!settings.proactiveEnabled || !settings.briefingEnabled || !settings.isConfigured) {
            return Result.success()
        }

        // ISO yyyy-MM-dd in the device's time zone, compared as plain text with the stored date.
        val today = LocalDate.now().toString()
        if (settings.lastBriefingDate == today) return Result.success()

        // Not before the hour the user asked for.
        if (LocalTime.now().hour < settings.briefingHour) return Result.success()

        SuggestionStore.load(app)
        settings.lastBriefingDate = today

        try {
            val task = buildString {
                append("Write today's MORNING BRIEFING for the user and deliver it with ")
                append("propose_suggestion (kind \"digest\", sourceKey \"briefing:")
                // Putting the date in sourceKey gives each day's briefing its own key.
                append(today).append("\").\n\n")
                append("Pull together: today's calendar, anything time-sensitive in recent ")
                append("email, outstanding items on their lists, and anything you flagged earlier ")
                append("that's still unresolved.\n\n")
                append("Write it the way a good assistant would say it out loud over coffee: ")
                append("what matters today, in a few short lines. Lead with anything time-critical. ")
                append("If the day is genuinely clear, say so in one line rather than padding it. ")
                append("Put the short version in the body and the full rundown in detail.\n\n")
                append("The user's standing preferences: ")
                // A blank preference string is replaced so the prompt never ends on an empty
                // value.
                append(settings.proactiveTuning.ifBlank { "(none yet)" })
            }
            runAgent(app, task)
        } catch (e: Exception) {
            // Release the date so a retry can still deliver today's briefing.
            settings.lastBriefingDate = ""
            Log.w("XanaduProactive", "briefing failed: ${e.message}")
            // CancellationException is also an Exception, so a cancelled run also clears the date
            // and asks for a retry.
            return Result.retry()
        }
        return Result.success()
    }
}
