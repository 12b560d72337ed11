package com.obdeto.tools

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.obdeto.data.Settings
import com.obdeto.proactive.Notifier
import com.obdeto.proactive.Proactive
import com.obdeto.proactive.ReminderStore
import com.obdeto.proactive.netConstraint
import com.obdeto.work.ReminderWorker
import com.obdeto.work.ScheduledTaskWorker
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import org.json.JSONObject

// ---------------- Reminders and background tasks ----------------

/** Local times in and out, the same "yyyy-MM-dd HH:mm" form the calendar tools use. */
private val LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/** The two ways a reminder's time can be given. */
private val WHEN_PROPS = arrayOf(
    Prop("at", "string", "Local time 'yyyy-MM-dd HH:mm' (use this or in_minutes)"),
    Prop("in_minutes", "integer", "Minutes from now (use this or at)"),
)

/** Epoch ms the reminder is due, from `at` or `in_minutes`. */
private fun dueAt(args: JSONObject): Long {
    val at = args.optString("at")
    if (at.isNotBlank()) {
        return LocalDateTime.parse(at.trim(), LOCAL).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }
    if (args.has("in_minutes")) return System.currentTimeMillis() + args.getLong("in_minutes") * 60_000L
    throw IllegalArgumentException("give the time as 'at' (yyyy-MM-dd HH:mm) or 'in_minutes'")
}

private fun local(ms: Long): String =
    LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(LOCAL)

/** `remind_me`: a stored reminder that nudges until marked done. */
class RemindMeTool(private val ctx: Context) : Tool {
    override val name = "remind_me"
    override val description =
        "A reminder that KEEPS NUDGING (escalating, quiet hours respected) until the user marks it " +
        "done. Use it for anything that actually matters; it shows on the Reminders screen."
    override val parameters = schema(
        props = arrayOf(Prop("message", "string", "What to remind the user of"), *WHEN_PROPS),
        required = listOf("message"),
    )

    override suspend fun execute(args: JSONObject): String {
        val due = dueAt(args)
        ReminderStore.load(ctx)
        val r = ReminderStore.add(
            ReminderStore.Reminder(id = ReminderStore.newId(), message = args.getString("message"), dueAt = due),
        )
        // The first nudge; ReminderNudgeWorker schedules the following ones itself.
        Proactive.scheduleReminder(ctx, r.id, due - System.currentTimeMillis())
        return "Reminder set for ${local(due)}: \"${r.message}\". It will keep nudging until marked done."
    }
}

/** `schedule_reminder`: one plain notification through ReminderWorker. */
class ScheduleReminderTool(private val ctx: Context) : Tool {
    override val name = "schedule_reminder"
    override val description =
        "One plain notification at a time, with snooze buttons. For low-stakes things; use " +
        "remind_me for anything that must not be missed."
    override val parameters = schema(
        props = arrayOf(Prop("message", "string", "The notification text"), *WHEN_PROPS),
        required = listOf("message"),
    )

    override suspend fun execute(args: JSONObject): String {
        val due = dueAt(args)
        val message = args.getString("message")
        WorkManager.getInstance(ctx).enqueue(
            OneTimeWorkRequestBuilder<ReminderWorker>()
                .setInitialDelay((due - System.currentTimeMillis()).coerceAtLeast(0), TimeUnit.MILLISECONDS)
                .setInputData(Data.Builder().putString("message", message).build())
                .build(),
        )
        return "Notification scheduled for ${local(due)}: \"$message\"."
    }
}

/** `schedule_task`: a recurring ScheduledTaskWorker job, listed on the Reminders screen. */
class ScheduleTaskTool(private val ctx: Context, private val settings: Settings) : Tool {
    override val name = "schedule_task"
    override val description =
        "Run a task in the background on a repeating schedule (e.g. check a page for stock every " +
        "6 hours). Each run you do the task and the user is only notified when there is something " +
        "to report. Scheduling the same name again replaces it."
    override val parameters = schema(
        Prop("name", "string", "Short name of the task, shown on the Reminders screen"),
        Prop("prompt", "string", "The full instruction to carry out on each run"),
        Prop("every_minutes", "integer", "How often to run, in minutes (at least 15)"),
        required = listOf("name", "prompt", "every_minutes"),
    )

    override suspend fun execute(args: JSONObject): String {
        val name = args.getString("name").trim()
        val prompt = args.getString("prompt")
        // WorkManager runs periodic work at most every 15 minutes.
        val minutes = args.getLong("every_minutes").coerceAtLeast(15)
        // UPDATE keeps one job per name, so re-scheduling a task changes it instead of doubling it.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "task_$name", ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<ScheduledTaskWorker>(minutes, TimeUnit.MINUTES)
                .setConstraints(netConstraint)
                .setInputData(Data.Builder().putString("prompt", prompt).putString("name", name).build())
                .build(),
        )
        val every = if (minutes % 60 == 0L) "${minutes / 60} h" else "$minutes min"
        // Recorded so the Reminders screen lists it and can unschedule it.
        settings.addScheduledTask(name, "Every $every: $prompt")
        return "Scheduled '$name' to run every $every in the background. It shows on the Reminders screen."
    }
}

/** `list_reminders`: the active reminders, as the Reminders screen lists them. */
class ListRemindersTool(private val ctx: Context) : Tool {
    override val name = "list_reminders"
    override val description =
        "List the outstanding reminders (id, text, due time). Check it before adding a duplicate."
    override val parameters = schema()

    override suspend fun execute(args: JSONObject): String {
        ReminderStore.load(ctx)
        val active = ReminderStore.active()
        if (active.isEmpty()) return "No reminders outstanding."
        return active.joinToString("\n") { "- ${it.id}: \"${it.message}\", due ${local(it.dueAt)}" }
    }
}

/** `cancel_reminder`: clears a reminder as the Reminders screen's Dismiss does. */
class CancelReminderTool(private val ctx: Context) : Tool {
    override val name = "cancel_reminder"
    override val description =
        "Cancel an outstanding reminder by its id (from list_reminders), e.g. once it's clearly handled."
    override val parameters = schema(
        Prop("id", "string", "The reminder's id"),
        required = listOf("id"),
    )

    override suspend fun execute(args: JSONObject): String {
        ReminderStore.load(ctx)
        val id = args.getString("id").trim()
        val r = ReminderStore.byId(id)?.takeIf { it.isActive }
            ?: return "No outstanding reminder with id '$id'. Use list_reminders to see them."
        ReminderStore.cancel(r.id)
        Notifier.cancel(ctx, r.id)
        return "Cancelled the reminder \"${r.message}\"."
    }
}

/** `list_tasks`: the recurring background tasks, as the Reminders screen lists them. */
class ListTasksTool(private val settings: Settings) : Tool {
    override val name = "list_tasks"
    override val description = "List the recurring background tasks (made by schedule_task): name, schedule and prompt."
    override val parameters = schema()

    override suspend fun execute(args: JSONObject): String {
        val tasks = settings.scheduledTasks()
        if (tasks.isEmpty()) return "No background tasks scheduled."
        return tasks.entries.joinToString("\n") { (name, schedule) -> "- $name: $schedule" }
    }
}

/** `cancel_task`: unschedules a task as the Reminders screen's Unschedule does. */
class CancelTaskTool(private val ctx: Context, private val settings: Settings) : Tool {
    override val name = "cancel_task"
    override val description = "Stop a recurring background task, by its name (from list_tasks)."
    override val parameters = schema(
        Prop("name", "string", "The task's name"),
        required = listOf("name"),
    )

    override suspend fun execute(args: JSONObject): String {
        val name = args.getString("name").trim()
        if (name !in settings.scheduledTasks()) {
            return "No background task named '$name'. Use list_tasks to see them."
        }
        // The same unique-work name that schedule_task enqueued it under.
        WorkManager.getInstance(ctx).cancelUniqueWork("task_$name")
        settings.removeScheduledTask(name)
        return "Unscheduled '$name'."
    }
}
