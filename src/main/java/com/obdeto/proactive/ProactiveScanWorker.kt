package com.obdeto.proactive

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.obdeto.data.Settings
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * The proactive loop. Periodically asks the model to look at the things it can already see
 * (email, calendar, trips, promises) and decide whether anything is worth raising.
 *
 * The prompt tells the model that finishing without proposing anything is a good outcome,
 * and that the only way to reach the user is `propose_suggestion`.
 * Skips when proactive mode is off or the app isn't configured; retries on failure.
 */
class ProactiveScanWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext
        val settings = Settings(app)
        // Returns success rather than retry, so a disabled or unconfigured app does not keep
        // getting retried.
        if (!settings.proactiveEnabled || !settings.isConfigured) return Result.success()

        // Stores are loaded first so the outstanding list below is current.
        SuggestionStore.load(app)
        ReminderStore.load(app)

        // 0 means no scan has finished yet, and then the prompt asks for "the last day".
        val since = settings.lastProactiveScanAt
            .takeIf { it != 0L }
            ?.let { "since " + LocalDateTime.ofInstant(
                Instant.ofEpochMilli(it), ZoneId.systemDefault()) }
            ?: "the last day"

        // Live suggestions go into the prompt so the model can skip what was already raised.
        val outstanding = SuggestionStore.live()
            .joinToString("\n") { "- [${it.kind}] ${it.title} (source: ${it.sourceKey})" }
            .ifBlank { "(nothing outstanding)" }

        val tuning = settings.proactiveTuning.ifBlank { "(none yet)" }

        val brief = buildString {
            appendLine("You are running a BACKGROUND SWEEP. No one is watching, and nothing you " +
                "write here reaches the user — the ONLY way to reach them is the " +
                "propose_suggestion tool. Finish silently if there's nothing worth raising.")
            appendLine()
            append("Look over what's changed $since and raise anything that genuinely needs ")
            appendLine("Xanadu's user. Concretely, check:")
            appendLine("1. Email (search_email) — anything actually needing a reply or an action. Newsletters, promotions, receipts and automated noise are NOT worth raising.")
            appendLine("2. Calendar (list_calendar_events) — anything in the next week needing preparation, booking, travel time or a decision.")
            appendLine("3. Trips and bookings — a flight, train, hotel or appointment where check-in, seat/meal selection or confirmation opens soon or is open now.")
            appendLine("4. Deadlines and renewals you can see coming, and promises the user made that look unkept.")
            appendLine()
            appendLine("ALREADY RAISED — do not raise these again:")
            appendLine(outstanding)
            appendLine()
            appendLine("The user's standing preferences about what to surface: $tuning")
            appendLine()
            append("Rules: be strict. Two genuinely useful items beat ten plausible ones — every ")
            append("weak suggestion makes the next one easier to ignore. Never raise something you ")
            append("cannot state a concrete next action for. Use a stable sourceKey so the same ")
            append("thing is never raised twice.")
        }

        // The timestamp advances only after a successful run. After a failure the next scan still
        // covers the missed window.
        return try {
            runAgent(app, brief)
            settings.lastProactiveScanAt = System.currentTimeMillis()
            Result.success()
        } catch (e: Exception) {
            Log.w("XanaduProactive", "scan failed: ${e.message}")
            // Retry timing follows WorkManager's backoff policy.
            Result.retry()
        }
    }
}
