package com.obdeto.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.obdeto.lists.ListsStore
import java.time.LocalDate
import java.time.LocalTime

/**
 * Resets daily recurring lists and nags about checklist items that still
 * carry a per-list or per-item reminder interval.
 *
 * Each run does a reset check for recurring daily lists and, between 8:00
 * and 22:00, a reminder scan where each item's own (or inherited) interval
 * is checked against that item's own last-reminded time.
 */
class ListReminderWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        ListsStore.init(context)
        val lists = ListsStore.loadAll()
        // With no lists there is nothing to reset or nag about, and the store is not rewritten.
        if (lists.isEmpty()) return Result.success()

        val today = LocalDate.now()
        val now = System.currentTimeMillis()
        var changed = false

        for (list in lists) {
            // ── Daily reset ────────────────────────────────────────────
            if (list.recurringDaily && list.lastResetDate != today.toString()) {
                list.items.forEach {
                    it.done = false
                    // Mark all items as just-reminded so nothing fires immediately.
                    it.lastRemindedAt = now
                }
                list.lastResetDate = today.toString()
                changed = true
                // A list reset today skips this run's reminder scan. Because every item was
                // stamped with now, the first nag comes a full interval later.
                continue
            }

            // ── Time-of-day guard ──────────────────────────────────────
            val hour = LocalTime.now().hour
            // The hour is read per list, so reminders go out from 8:00 through 21:59 local time.
            if (hour < 8 || hour >= 22) continue

            // ── Per-item reminder check ────────────────────────────────
            val overdue = mutableListOf<String>()
            for (item in list.items) {
                if (item.done) continue
                // The item's interval overrides the list's. With neither set, the item is never
                // nagged.
                val interval = item.reminderMinutes ?: list.reminderMinutes ?: continue
                val elapsedMs = now - item.lastRemindedAt
                // The Long literal keeps the product in Long. For example, 30 minutes gives
                // 1,800,000 ms.
                if (elapsedMs >= interval * 60_000L) {
                    overdue.add(item.text)
                    item.lastRemindedAt = now
                    changed = true
                }
            }

            if (overdue.isNotEmpty()) {
                notifyListNag(context, list.id, list.name, overdue)
            }
        }

        // Only persist if something actually changed.
        if (changed) ListsStore.saveAll(lists)

        return Result.success()
    }
}
