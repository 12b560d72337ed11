/*
 * Builds a settings screen that lists outstanding reminders and scheduled background tasks with
 * per-item actions, then edits reminder intensity, quiet hours and proactive behaviour. Each
 * action that changes the reminder store or task list bumps a local tick counter, which is the key
 * of the remembered lists, so they are re-read after the change. Setting controls hold a local
 * Compose copy of each value and write the same value to Settings in the callback. Toggles and the
 * briefing hour then call Proactive.sync so background scheduling follows the new values. Small
 * private composables supply the snooze menu, hour picker, switch rows, section headings and
 * due-time formatting.
 */
package com.obdeto.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.work.WorkManager
import com.obdeto.data.Settings
import com.obdeto.proactive.Notifier
import com.obdeto.proactive.Proactive
import com.obdeto.proactive.ReminderStore
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The list position is what gets stored: picking an entry saves its index (0, 1 or 2) into
 * settings.reminderIntensity, and the description below the buttons is looked up by that same
 * index, so reordering entries changes what saved values mean.
 */
private val INTENSITIES = listOf(
    "Gentle" to "One quiet notification. It won't chase you.",
    "Normal" to "Makes a sound, and checks back a couple of times if you haven't dealt with it.",
    "Persistent" to "Varied tones that escalate, and it keeps nudging — with widening gaps — until you mark it done.",
)

/**
 * Control surface for everything deadline-shaped: what's currently waiting
 * on you, and how the assistant nudges — intensity, quiet hours, and the
 * unprompted-initiative tuning that the agent also edits in plain language.
 */
@Composable
fun RemindersScreen(settings: Settings, onBack: () -> Unit) {
    val ctx = ctx(settings)
    // Incremented after every resolve, snooze, dismiss or unschedule, which invalidates the
    // remember(tick) blocks and forces a fresh read of the reminder store and scheduled tasks.
    var tick by remember { mutableIntStateOf(0) }
    BackHandler { onBack() }

    // Read once per tick value, not on every recomposition, so changes made to the store outside
    // this screen appear only after one of the screen's own actions bumps tick.
    val active = remember(tick) { ReminderStore.active() }
    // These four are seeded from Settings once, when the screen first composes; afterwards the UI
    // reads the local copies, and every change writes to both the copy and Settings.
    var proactive by remember { mutableStateOf(settings.proactiveEnabled) }
    var briefing by remember { mutableStateOf(settings.briefingEnabled) }
    var intensity by remember { mutableIntStateOf(settings.reminderIntensity) }
    var tuning by remember { mutableStateOf(settings.proactiveTuning) }

    Column(
        Modifier.fillMaxSize().systemBarsPadding().imePadding().padding(horizontal = 16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("Reminders & initiative", color = Jade.bone, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            TextButton(onClick = onBack) { Text("Done", color = Jade.warning) }
        }

        // --- What's outstanding --------------------------------------------
        SectionTitle("Waiting on you")
        if (active.isEmpty()) {
            Text("Nothing outstanding.", color = Jade.smoke, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
        } else {
            active.forEach { r ->
                Column(
                    Modifier.fillMaxWidth().padding(bottom = 8.dp)
                        .background(Jade.surface, RoundedCornerShape(14.dp)).padding(12.dp)
                ) {
                    Text(r.message, color = Jade.bone, fontSize = 14.sp)
                    Text(
                        buildString {
                            // The due time is shown in the device's current time zone by fmtWhen.
                            append("due ${fmtWhen(r.dueAt)}")
                            // The escalation count is appended only when at least one nudge has
                            // already fired, e.g. escalation 2 reads "due … · nudged 2x".
                            if (r.escalation > 0) append(" · nudged ${r.escalation}x")
                        },
                        color = Jade.smoke, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp),
                    )
                    Row {
                        // Marking done and cancelling the visible notification are separate steps,
                        // so a resolved reminder does not leave a stale notification behind.
                        TextButton(onClick = {
                            ReminderStore.markDone(r.id)
                            Notifier.cancel(ctx, r.id)
                            tick++
                        }) { Text("Resolve", color = Jade.xanHi) }
                        // Snoozing moves the due time to now plus the chosen delay, queues the
                        // reminder to fire after that same delay, and clears the current
                        // notification; choosing "1 hour" passes 3_600_000 ms.
                        SnoozeMenu { ms ->
                            ReminderStore.reschedule(r.id, System.currentTimeMillis() + ms)
                            Proactive.scheduleReminder(ctx, r.id, ms)
                            Notifier.cancel(ctx, r.id)
                            tick++
                        }
                        TextButton(onClick = {
                            ReminderStore.cancel(r.id)
                            Notifier.cancel(ctx, r.id)
                            tick++
                        }) { Text("Dismiss", color = Jade.smoke) }
                    }
                }
            }
        }

        // --- Scheduled background work, with controls ----------------------
        val scheduled = remember(tick) { settings.scheduledTasks() }
        // The whole section, heading included, is omitted when no tasks are scheduled.
        if (scheduled.isNotEmpty()) {
            SectionTitle("Running in the background")
            // Each scheduled entry is a pair destructured into the task name and a human-readable
            // schedule text.
            scheduled.forEach { (name, schedule) ->
                Column(
                    Modifier.fillMaxWidth().padding(bottom = 8.dp)
                        .background(Jade.surface, RoundedCornerShape(14.dp)).padding(12.dp)
                ) {
                    Text(name, color = Jade.bone, fontSize = 14.sp)
                    Text(schedule, color = Jade.smoke, fontSize = 12.sp, maxLines = 3, modifier = Modifier.padding(top = 2.dp))
                    // Unlike the task list, the failure count is not keyed by tick and is re-read
                    // on every recomposition.
                    val failures = settings.taskFailures(name)
                    if (failures > 0) {
                        Text(
                            "Failed $failures time${if (failures == 1) "" else "s"} in a row — it'll switch itself off if this keeps up.",
                            color = Jade.warning, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                    // The unique work name is "task_" plus the task name (for "digest" it is
                    // "task_digest"), so it must match the name used when the task was enqueued or
                    // the cancel finds nothing. The settings entry is removed afterwards and tick
                    // is bumped so the card disappears.
                    TextButton(onClick = {
                        WorkManager.getInstance(ctx).cancelUniqueWork("task_$name")
                        settings.removeScheduledTask(name)
                        tick++
                    }) { Text("Unschedule", color = Jade.warning) }
                }
            }
        }

        // --- How insistent ---------------------------------------------------
        SectionTitle("How insistent")
        Row(Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
            // The button's index is both the highlight test and the value persisted to Settings.
            INTENSITIES.forEachIndexed { i, (label, _) ->
                TextButton(onClick = { intensity = i; settings.reminderIntensity = i }) {
                    Text(
                        label,
                        color = if (i == intensity) Jade.xanHi else Jade.smoke,
                        fontWeight = if (i == intensity) FontWeight.SemiBold else FontWeight.Normal,
                        fontSize = 13.sp,
                    )
                }
            }
        }
        // Shows the explanation for whichever intensity index is currently selected.
        Text(INTENSITIES[intensity].second, color = Jade.smoke, fontSize = 12.sp)

        // --- Quiet hours -------------------------------------------------------
        SectionTitle("Quiet hours")
        Text(
            "Nudges stay silent between these hours — they still arrive, they just won't make a sound, and repeat nudges wait until morning.",
            color = Jade.smoke, fontSize = 12.sp,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both hours are written straight to Settings; unlike the briefing hour, no
            // Proactive.sync follows.
            HourPicker("From", settings.quietStartHour) { settings.quietStartHour = it }
            HourPicker("until", settings.quietEndHour) { settings.quietEndHour = it }
        }

        // --- Acting on its own ------------------------------------------------
        SectionTitle("Acting on its own")
        ToggleRow(
            "Look for things unprompted",
            proactive,
            "Checks your email, calendar and upcoming trips in the background and raises anything that genuinely " +
                "needs you. Everything it finds lands in Briefing.",
        ) {
            // The setting is written before Proactive.sync is called, so the sync sees the new
            // value.
            proactive = it; settings.proactiveEnabled = it; Proactive.sync(ctx)
        }
        // Briefing and tuning controls are hidden while proactive mode is off, but their stored
        // values are left untouched and return when it is switched back on.
        if (proactive) {
            ToggleRow(
                "Morning briefing",
                briefing,
                "One summary each morning: what's on today, what's still outstanding.",
            ) { briefing = it; settings.briefingEnabled = it; Proactive.sync(ctx) }
            // Changing the briefing hour re-syncs scheduling, since the daily briefing time
            // depends on it.
            HourPicker("Briefing at", settings.briefingHour) { settings.briefingHour = it; Proactive.sync(ctx) }

            SectionTitle("What to surface")
            Text(
                "Plain English, and it sticks — every background check follows this. You can also just tell " +
                    "Xanadu in conversation and it'll update this itself.",
                color = Jade.smoke, fontSize = 12.sp,
            )
            // Every keystroke is persisted immediately to settings.proactiveTuning; there is no
            // separate save step.
            OutlinedTextField(
                value = tuning,
                onValueChange = { tuning = it; settings.proactiveTuning = it },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 24.dp),
                placeholder = { Text("e.g. only surface urgent mail; ignore newsletters; always tell me about anything from the school") },
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Jade.bone, unfocusedTextColor = Jade.bone,
                    focusedBorderColor = Jade.xan, unfocusedBorderColor = Jade.line,
                ),
            )
        }
    }
}

/**
 * Offers fixed snooze delays and hands the chosen delay, in milliseconds, to onPick; the menu
 * closes before the callback runs.
 */
@Composable
private fun SnoozeMenu(onPick: (Long) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Column {
        TextButton(onClick = { open = true }) { Text("Snooze", color = Jade.warning) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The delays are 1, 3, 6 and 24 hours from now; "This evening" is a fixed 21_600_000
            // ms, six hours ahead, not a clock time.
            listOf("1 hour" to 3_600_000L, "3 hours" to 10_800_000L, "This evening" to 21_600_000L, "Tomorrow" to 86_400_000L)
                .forEach { (label, ms) ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = { open = false; onPick(ms) },
                    )
                }
        }
    }
}

/**
 * selected is seeded from value on first composition only and then tracks picks made here, so the
 * button shows the last choice without waiting for the caller to recompose. Hours are formatted as
 * two digits, e.g. 7 shows as "07:00".
 */
@Composable
private fun HourPicker(label: String, value: Int, onPick: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    var selected by remember { mutableIntStateOf(value) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Jade.smoke, fontSize = 13.sp)
        Column {
            TextButton(onClick = { open = true }) { Text("%02d:00".format(selected)) }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // Offers every whole hour from 0 to 23; minutes are not selectable.
                for (h in 0..23) {
                    DropdownMenuItem(text = { Text("%02d:00".format(h)) }, onClick = { open = false; selected = h; onPick(h) })
                }
            }
        }
    }
}

/**
 * Stateless: the caller owns checked and must update it in onChange, or the switch will snap back.
 */
@Composable
private fun ToggleRow(title: String, checked: Boolean, body: String, onChange: (Boolean) -> Unit) {
    Column(Modifier.padding(top = 6.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(title, color = Jade.bone, fontSize = 14.sp)
            Switch(
                checked = checked, onCheckedChange = onChange,
                colors = SwitchDefaults.colors(checkedThumbColor = Jade.onJade, checkedTrackColor = Jade.xan),
            )
        }
        Text(body, color = Jade.smoke, fontSize = 12.sp)
    }
}

/**
 * Gives every heading the same style, with 20 dp above and 6 dp below to separate sections.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text, color = Jade.bone, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 20.dp, bottom = 6.dp),
    )
}

/**
 * Converts epoch milliseconds to local date-time in the system default zone and formats it as
 * abbreviated weekday, day, abbreviated month and 24-hour time.
 */
private fun fmtWhen(ts: Long): String =
    LocalDateTime.ofInstant(
        Instant.ofEpochMilli(ts), ZoneId.systemDefault(),
    ).format(DateTimeFormatter.ofPattern("EEE d MMM, HH:mm"))

/** The application context held by Settings, needed by the proactive and work APIs. */
private fun ctx(settings: Settings): Context = settings.appContext
