/*
 * Receives the four notification action broadcasts, reads the id extra and applies the change to
 * SuggestionStore or ReminderStore on a background thread. Each branch loads its store from the
 * application context before changing it, then cancels the notification for the same id. goAsync
 * keeps the broadcast alive until the worker thread calls finish, which the finally block does on
 * every exit, including early returns and exceptions.
 */
package com.obdeto.proactive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Handles actions from suggestion notifications: Snooze / Never-from-that, and
 * reminder Snooze-1h / Done. Delivered via [onReceive], so we use [goAsync] to
 * touch the stores off the main thread.
 */
class SuggestionActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val appCtx = context.applicationContext
        // A missing action returns before goAsync, so no pending result is left unfinished.
        val action = intent.action ?: return
        val pendingResult = goAsync()
        Thread {
            try {
                when (action) {
                    ACTION_SNOOZE, ACTION_NEVER -> {
                        // A missing id ends the thread through return@Thread, and the finally
                        // block still finishes the pending result.
                        val id = intent.getStringExtra("suggestion_id") ?: return@Thread
                        SuggestionStore.load(appCtx)
                        if (action == ACTION_SNOOZE) {
                            // The snooze deadline is absolute: now plus 21,600,000 ms, which is 6
                            // hours.
                            SuggestionStore.snooze(id, System.currentTimeMillis() + SNOOZE_MS)
                        } else {
                            SuggestionStore.muteSource(id)
                        }
                        Notifier.cancel(appCtx, id)
                    }
                    ACTION_REMINDER_SNOOZE, ACTION_REMINDER_DONE -> {
                        // Prefer the "suggestion_id" extra; fall back to "reminder_id".
                        val rid = intent.getStringExtra("suggestion_id")
                            ?: intent.getStringExtra("reminder_id") ?: return@Thread
                        ReminderStore.load(appCtx)
                        if (action == ACTION_REMINDER_DONE) {
                            // The reminder is marked done before its linked suggestion id is read,
                            // and a null or blank id skips the suggestion update.
                            ReminderStore.markDone(rid)
                            // Mark the linked suggestion done too.
                            ReminderStore.byId(rid)?.suggestionId?.takeIf { it.isNotBlank() }?.let { sid ->
                                SuggestionStore.load(appCtx)
                                SuggestionStore.markDone(sid)
                            }
                        } else {
                            // The store gets an absolute due time, while scheduleReminder takes
                            // the relative 3,600,000 ms delay.
                            val due = System.currentTimeMillis() + REMINDER_SNOOZE_MS
                            ReminderStore.reschedule(rid, due)
                            Proactive.scheduleReminder(appCtx, rid, REMINDER_SNOOZE_MS)
                        }
                        Notifier.cancel(appCtx, rid)
                    }
                }
            } catch (e: Exception) {
                // Any exception is only logged, so the pending result is still finished.
                Log.w("XanaduProactive", "notification action failed: ${e.message}")
            } finally {
                pendingResult.finish()
            }
        }.start()
    }

    companion object {
        const val ACTION_SNOOZE = "com.obdeto.SUGGESTION_SNOOZE"
        const val ACTION_NEVER = "com.obdeto.SUGGESTION_NEVER"
        const val ACTION_REMINDER_SNOOZE = "com.obdeto.REMINDER_SNOOZE"
        const val ACTION_REMINDER_DONE = "com.obdeto.REMINDER_DONE"
        private const val SNOOZE_MS = 6L * 60 * 60 * 1000   // 6 h
        private const val REMINDER_SNOOZE_MS = 60L * 60 * 1000  // 1 h
    }
}
