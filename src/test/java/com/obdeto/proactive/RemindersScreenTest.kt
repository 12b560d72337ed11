/*
 * Drives RemindersScreen over ReminderStore, Settings and WorkManager. Reminders come from the
 * remind_me tool and each gets a notification, and a recurring task comes from schedule_task. The
 * screen's buttons, switches and menus are then judged by what they leave in the store, the queued
 * work and the saved settings. The store is reloaded and emptied, and queued work cleared, before
 * the test.
 */
package com.obdeto.proactive

import androidx.work.WorkInfo
import com.obdeto.TestEnv
import com.obdeto.Ui
import com.obdeto.data.Settings
import com.obdeto.ui.RemindersScreen
import com.obdeto.work.BackgroundKit
import com.obdeto.work.BackgroundKit.ctx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 7: the Reminders screen acts on reminders, their notifications, background tasks and settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp-xhdpi")
class RemindersScreenTest {
    @Before
    fun start() {
        TestEnv.start()
        ReminderStore.load(ctx)
        ReminderStore.items.clear()
        BackgroundKit.noWork()
    }

    private fun reminder(message: String) = ReminderStore.items.first { it.message == message }

    @Test
    fun remindersScreenActsOnRemindersTasksAndSettings() {
        for ((message, minutes) in listOf("Call the dentist" to 10, "Water plants" to 20, "Pay rent" to 30)) {
            BackgroundKit.tool("remind_me", """{"message":"$message","in_minutes":$minutes}""")
            // Each reminder gets a posted notification, so the test can check that resolving,
            // dismissing or snoozing takes it away.
            Notifier.notifyReminder(ctx, reminder(message).id, message, 0)
        }
        BackgroundKit.tool("schedule_task", """{"name":"stock","prompt":"check the shop","every_minutes":60}""")
        val settings = Settings(ctx)
        // One recorded failure makes the task card read 'Failed 1 time in a row'.
        settings.bumpTaskFailures("stock")
        val a = BackgroundKit.show { RemindersScreen(settings, onBack = {}) }
        Ui.await(a, "Call the dentist")
        Ui.await(a, "Failed 1 time in a row")

        // The buttons of the last card (Pay rent), then the one before it (Water plants), then the first.
        Ui.click(a, "Resolve")
        assertEquals(ReminderStore.Status.DONE, reminder("Pay rent").status)
        // With Pay rent resolved its card is gone, so this Dismiss lands on Water plants, which
        // becomes CANCELLED rather than DONE.
        Ui.click(a, "Dismiss")
        assertEquals(ReminderStore.Status.CANCELLED, reminder("Water plants").status)
        Ui.click(a, "Snooze")
        BackgroundKit.menu("3 hours")
        val snoozed = reminder("Call the dentist")
        // 3 hours is 10,800,000 ms. The bound of 10,700,000 leaves 100 s for the test's own run
        // time.
        assertTrue(snoozed.isActive && snoozed.dueAt > System.currentTimeMillis() + 10_700_000)
        // Snoozing also queues a ReminderNudgeWorker delayed by exactly those 3 hours.
        assertTrue(BackgroundKit.enqueued(ReminderNudgeWorker::class.java).any { it.initialDelayMillis == 10_800_000L })
        assertFalse(Ui.texts(a).any { "Pay rent" in it || "Water plants" in it })
        // Resolve, dismiss and snooze each removed their reminder's notification.
        assertTrue(BackgroundKit.notifications().isEmpty())

        Ui.click(a, "Unschedule")
        // Unschedule cancels the unique work task_stock and removes the task from settings.
        assertEquals(WorkInfo.State.CANCELLED, BackgroundKit.unique("task_stock").single().state)
        assertTrue(settings.scheduledTasks().isEmpty())

        // Persistent sets reminderIntensity, read back as 2 below.
        Ui.click(a, "Persistent")
        // The buttons show the current hours. Choosing 23:00 and 06:00 stores 23 as quietStartHour
        // and 6 as briefingHour.
        Ui.click(a, "22:00")
        BackgroundKit.menu("23:00")
        // Switch 0 turns proactive scanning on, which queues both the scan and the daily briefing.
        // Switch 1 then turns the briefing off and cancels only its work.
        BackgroundKit.switch(a, 0)
        Ui.click(a, "08:00")
        BackgroundKit.menu("06:00")
        assertEquals(WorkInfo.State.ENQUEUED, BackgroundKit.unique("xanadu_proactive_scan").single().state)
        assertEquals(WorkInfo.State.ENQUEUED, BackgroundKit.unique("xanadu_daily_briefing").single().state)
        BackgroundKit.switch(a, 1)
        assertEquals(WorkInfo.State.CANCELLED, BackgroundKit.unique("xanadu_daily_briefing").single().state)
        Ui.type(a, "e.g. only surface urgent mail", "Only mail from school")

        // A second Settings on the same context shows that the screen's changes were stored.
        val saved = Settings(ctx)
        assertEquals(2, saved.reminderIntensity)
        assertEquals(23, saved.quietStartHour)
        assertEquals(6, saved.briefingHour)
        assertTrue(saved.proactiveEnabled)
        assertFalse(saved.briefingEnabled)
        assertEquals("Only mail from school", saved.proactiveTuning)
        // Turning proactive off again cancels the scan work.
        BackgroundKit.switch(a, 0)
        assertEquals(WorkInfo.State.CANCELLED, BackgroundKit.unique("xanadu_proactive_scan").single().state)
    }
}
