package com.obdeto.work

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.obdeto.agent.AgentLoop
import com.obdeto.data.Settings
import com.obdeto.llm.LlmFactory
import com.obdeto.llm.Turn
import com.obdeto.memory.MemoryStore
import com.obdeto.tools.defaultToolRegistry
import java.util.concurrent.CancellationException

/**
 * Runs a stored task prompt through the agent as a background job and
 * notifies only when the reply is worth interrupting the user for.
 *
 * Every recurring task is told to answer with the single token NOTHING
 * when there is nothing to report, and this worker declines to post a
 * notification in that case (or for similar "nothing found" replies).
 */
class ScheduledTaskWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val prompt = inputData.getString("prompt") ?: return Result.success()
        val name = inputData.getString("name") ?: "task"
        val app = applicationContext
        val settings = Settings(app)
        if (!settings.isConfigured) return Result.success()

        return try {
            val memory = MemoryStore(app)
            val loop = AgentLoop(LlmFactory.fromSettings(settings),
                defaultToolRegistry(app, memory, settings), memory, settings)
            val result = loop.run(mutableListOf(
                Turn.UserText(
                    "You are running as a scheduled background task named '$name'. No user is " +
                    "watching, and anything you write becomes a phone notification.\n\n" +
                    "Do the task, then decide whether it is worth interrupting the user for:\n" +
                    "- Something changed, something needs them, or you found what they were waiting for -> reply with a SHORT summary (one or two lines).\n" +
                    "- Nothing to report — no new mail, nothing in stock, no change since last time -> reply with EXACTLY the single word NOTHING and no other text.\n\n" +
                    "This matters: a recurring task that reports \"nothing found\" every time trains the user to ignore the notifications entirely, and they keep arriving long after they have stopped being useful. Silence is the correct output most of the time.\n\n" +
                    "Task: $prompt"
                )
            )) {}
            // A successful run resets the counter, so only consecutive failures count toward
            // giving up.
            settings.clearTaskFailures(name)
            if (isWorthNotifying(result)) {
                notify(app, "Xanadu: $name", result, "task_ok_$name")
            } else {
                Log.i("XanaduWork", "task '$name' had nothing to report — staying quiet")
            }
            Result.success()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("XanaduWork", "scheduled task '$name' failed: ${e.message}")
            val failures = settings.bumpTaskFailures(name)
            // With the limit at 3, the third failure in a row switches the task off.
            if (failures >= FAILURES_BEFORE_GIVING_UP) {
                // After several consecutive failures the task is cancelled,
                // removed, and the user is told so.
                WorkManager.getInstance(app).cancelUniqueWork("task_$name")
                settings.removeScheduledTask(name)
                notify(app, "Xanadu: stopped \"$name\"",
                    "This background task failed $failures times in a row, so I've switched it off rather than keep retrying. Last error: ${e.message ?: "unknown error"}. Ask me to set it up again if you still want it.",
                    "task_dead_$name")
            }
            // Failures also return success so WorkManager does not retry. The failure counter
            // alone decides when to give up.
            Result.success()
        }
    }

    companion object {
        /** Consecutive failures before a task is switched off for good. */
        private const val FAILURES_BEFORE_GIVING_UP = 3

        /**
         * The NOTHING decision, made here instead of trusted to the model.
         *
         * Besides the exact token, short replies that phrase an empty result
         * in other words (e.g. "No new emails") are also treated as nothing
         * to report.
         */
        fun isWorthNotifying(result: String): Boolean {
            val trimmed = result.trim()
            // An empty or whitespace-only reply never notifies.
            if (trimmed.isBlank()) return false
            // Example: ` "NOTHING!" ` trims to `"NOTHING!"`, lowercases, then loses the quotes and
            // "!" to become "nothing".
            val normalized = trimmed.lowercase().trim('.', '!', ' ', '"')
            if (normalized == "nothing" || normalized == "nothing to report") return false

            // Only short replies are screened for empty-result phrasings, so a
            // longer answer that happens to contain one still gets through.
            if (trimmed.length <= 90) {
                val emptyMarkers = listOf(
                    "no new", "nothing new", "nothing to report", "no change",
                    "unchanged", "no emails", "no email found", "no messages",
                    "not found", "no results", "still no", "nothing found",
                    "no update"
                )
                // This is a substring match. "No new emails today" (19 chars) contains "no new"
                // and is suppressed.
                if (emptyMarkers.any { it in normalized }) return false
            }
            return true
        }
    }
}
