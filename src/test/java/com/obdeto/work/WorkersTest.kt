package com.obdeto.work

import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import com.obdeto.TestEnv
import com.obdeto.Ui
import com.obdeto.data.Settings
import com.obdeto.proactive.DailyBriefingWorker
import com.obdeto.proactive.Notifier
import com.obdeto.proactive.Proactive
import com.obdeto.proactive.ProactiveScanWorker
import com.obdeto.proactive.ReminderNudgeWorker
import com.obdeto.proactive.ReminderSounds
import com.obdeto.proactive.ReminderStore
import com.obdeto.proactive.SuggestionStore
import com.obdeto.work.BackgroundKit.brain
import com.obdeto.work.BackgroundKit.clockAt
import com.obdeto.work.BackgroundKit.ctx
import com.obdeto.work.BackgroundKit.enqueued
import com.obdeto.work.BackgroundKit.run
import java.time.LocalDate
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 10: the background workers with the model stand-in, the notification buttons, and their rules. */
@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    /**
     * JUnit builds a new instance for each test, before start() runs, so this holds the zone from
     * before clockAt shifted it.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun start() {
        TestEnv.start()
        // The store's items are cleared so that raised() cannot see titles left by an earlier
        // test.
        SuggestionStore.load(ctx)
        SuggestionStore.items.clear()
        ReminderStore.load(ctx)
        // WorkManager is shared across the tests of one run, so work queued earlier would
        // otherwise show up in enqueued() and unique().
        BackgroundKit.noWork()
        // 12:30 local is outside the default quiet hours, as the quiet-hours test shows.
        clockAt(12)
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun propose(title: String) =
        "/tool propose_suggestion {\"kind\":\"digest\",\"title\":\"$title\",\"body\":\"b\",\"source_key\":\"$title\"}"

    private fun raised(title: String) = SuggestionStore.items.any { it.title == title }

    private fun text(n: Notification?) = n!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun proactiveScanProposesWhatTheModelReturnsAndRecordsTheScan() {
        val settings = brain().apply { proactiveTuning = propose("Reply to Ann") }
        // With proactive mode still off, the scan succeeds but raises nothing.
        assertEquals(Result.success(), run<ProactiveScanWorker>())
        assertFalse(raised("Reply to Ann"))

        settings.proactiveEnabled = true
        val before = System.currentTimeMillis()
        assertEquals(Result.success(), run<ProactiveScanWorker>())
        assertTrue(raised("Reply to Ann"))
        assertNotNull(BackgroundKit.titled("Reply to Ann"))
        val scanned = settings.lastProactiveScanAt
        assertTrue(scanned >= before)

        // A failed scan is retried and leaves the window open.
        settings.apiKey = "broken\nkey"
        // The line break in the key makes the model call fail; the scan time must stay at the
        // value from the successful run.
        assertEquals(Result.retry(), run<ProactiveScanWorker>())
        assertEquals(scanned, settings.lastProactiveScanAt)
    }

    @Test
    fun dailyBriefingRunsOnceADayAfterItsHour() {
        val settings = brain().apply { proactiveEnabled = true; briefingHour = 8; proactiveTuning = propose("Today") }
        // The briefing hour is 8, so at 7:30 nothing is raised and at 9:30 it runs.
        clockAt(7)
        run<DailyBriefingWorker>()
        assertFalse(raised("Today"))
        clockAt(9)
        assertEquals(Result.success(), run<DailyBriefingWorker>())
        assertTrue(raised("Today"))
        assertEquals(LocalDate.now().toString(), settings.lastBriefingDate)
        settings.proactiveTuning = propose("Twice")
        // Today's date is already recorded, so this run raises nothing even with new tuning text.
        run<DailyBriefingWorker>()
        assertFalse(raised("Twice"))

        // A failed briefing gives the day back so a retry can deliver it.
        settings.lastBriefingDate = ""
        settings.apiKey = "broken\nkey"
        assertEquals(Result.retry(), run<DailyBriefingWorker>())
        assertEquals("", settings.lastBriefingDate)
    }

    @Test
    fun reminderNudgesEscalateWaitOutQuietHoursAndObeyTheirButtons() {
        val r = ReminderStore.add(ReminderStore.Reminder(ReminderStore.newId(), "Call mum", System.currentTimeMillis()))
        val id = Notifier.notificationId(r.id)
        fun nudge() = run<ReminderNudgeWorker>("reminder_id" to r.id)
        // Each nudge run can queue a delayed nudge that stays ENQUEUED here, so this list grows
        // with each run and is sorted before comparing.
        fun delays() = enqueued(ReminderNudgeWorker::class.java).map { it.initialDelayMillis }.sorted()
        nudge()
        assertEquals("Call mum", text(BackgroundKit.posted(id)))
        assertEquals(listOf(15 * 60_000L), delays())
        nudge()
        assertEquals("Still waiting: Call mum", text(BackgroundKit.posted(id)))
        nudge()
        // Normal intensity stops after three nudges.
        assertEquals(listOf(15 * 60_000L, 45 * 60_000L), delays())
        // The third nudge still counts but queues no further nudge.
        assertEquals(3, ReminderStore.byId(r.id)!!.escalation)

        // A repeat nudge in quiet hours waits for them to end, without counting.
        clockAt(23, 30)
        nudge()
        assertEquals(3, ReminderStore.byId(r.id)!!.escalation)
        // Quiet hours end at 7:00 by default; from 23:30 that is 450 minutes, and the clock's
        // seconds can bring it just under, so 449 to 450.
        assertTrue(delays().any { it in 449 * 60_000L..450 * 60_000L })

        clockAt(12)
        BackgroundKit.tap(BackgroundKit.posted(id)!!, "Done")
        // Waits for the notification to be removed before reading the store, since the button's
        // receiver may not be done when tap() returns.
        Ui.until("the notification is gone") { BackgroundKit.posted(id) == null }
        assertFalse(ReminderStore.byId(r.id)!!.isActive)
        nudge()
        // A nudge for a reminder marked done posts nothing.
        assertNull(BackgroundKit.posted(id))

        val later = ReminderStore.add(ReminderStore.Reminder(ReminderStore.newId(), "Pay bill", System.currentTimeMillis()))
        run<ReminderNudgeWorker>("reminder_id" to later.id)
        BackgroundKit.tap(BackgroundKit.posted(Notifier.notificationId(later.id))!!, "Snooze 1h")
        Ui.until("the notification is gone") { BackgroundKit.posted(Notifier.notificationId(later.id)) == null }
        assertEquals(0, ReminderStore.byId(later.id)!!.escalation)
        // 3_500_000 ms leaves slack below one hour for the time that passes between the snooze and
        // this check.
        assertTrue(ReminderStore.byId(later.id)!!.dueAt > System.currentTimeMillis() + 3_500_000)
        assertTrue(3_600_000L in delays())
        // The nudge queued before the snooze keeps quiet; the one the snooze queued carries on.
        run<ReminderNudgeWorker>("reminder_id" to later.id)
        assertNull(BackgroundKit.posted(Notifier.notificationId(later.id)))
    }

    @Test
    fun scheduledTaskNotifiesOnlyWhenWorthItAndSwitchesOffAfterThreeFailures() {
        val settings = brain()
        BackgroundKit.tool("schedule_task", """{"name":"stock","prompt":"check","every_minutes":60}""")
        // Runs the task worker directly with the task's name and a prompt, not through the
        // schedule set up above.
        fun task(prompt: String) = run<ScheduledTaskWorker>("name" to "stock", "prompt" to prompt)
        task("Is the blue kettle back in stock?")
        assertNotNull(BackgroundKit.titled("Xanadu: stock"))
        // Clears the shadow's notifications so the next check sees only what the next run posts.
        ctx.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // The stand-in answers "read_list returned: No list named 'nothing found'.": nothing to report.
        task("/tool read_list {\"list\":\"nothing found\"}")
        assertTrue(BackgroundKit.notifications().isEmpty())

        // Only failures in a row count.
        settings.apiKey = "broken\nkey"
        task("x"); task("x")
        assertEquals(2, settings.taskFailures("stock"))
        settings.apiKey = "test-key"
        task("/tool read_list {\"list\":\"nothing found\"}")
        // A successful run resets the failure count to 0.
        assertEquals(0, settings.taskFailures("stock"))
        settings.apiKey = "broken\nkey"
        task("x"); task("x")
        assertEquals(WorkInfo.State.ENQUEUED, BackgroundKit.unique("task_stock").single().state)
        // After two more failures the unique work is still enqueued; the third in a row returns
        // success rather than retry, cancels task_stock, removes the task and posts a stopped
        // notice.
        assertEquals(Result.success(), task("x"))
        assertEquals(WorkInfo.State.CANCELLED, BackgroundKit.unique("task_stock").single().state)
        assertTrue(settings.scheduledTasks().isEmpty())
        assertNotNull(BackgroundKit.titled("Xanadu: stopped \"stock\""))
    }

    @Test
    fun reminderWorkerPostsAReminderWhoseButtonsSnoozeIt() {
        run<ReminderWorker>("message" to "Stretch")
        val n = BackgroundKit.titled("Xanadu reminder")!!
        assertEquals(listOf("+5 min", "+30 min", "+1 hr"), n.actions.map { it.title.toString() })
        BackgroundKit.tap(n, "+30 min")
        assertTrue(BackgroundKit.notifications().isEmpty())
        assertEquals(listOf(30 * 60_000L), enqueued(ReminderWorker::class.java).map { it.initialDelayMillis })
    }

    @Test
    fun isWorthNotifyingDropsEmptyResults() {
        for (quiet in listOf("", "  ", "NOTHING", " \"Nothing!\" ", "Nothing to report.", "No new emails today", "Still no reply from Bob")) {
            assertFalse(quiet, ScheduledTaskWorker.isWorthNotifying(quiet))
        }
        // This answer contains "no new colours" but must still be sent, so a "no" inside real news
        // does not drop it.
        val long = "The kettle is back in stock at the high street shop; no new colours, but the blue one is there now."
        for (worth in listOf("The blue kettle is back in stock.", long)) {
            assertTrue(worth, ScheduledTaskWorker.isWorthNotifying(worth))
        }
    }

    @Test
    fun reminderSoundsSpaceNudgesByIntensity() {
        val settings = Settings(ctx)
        // The argument is the escalation count, 0 to 8; each delay is in minutes, and null means
        // no further nudge.
        fun delays() = (0..8).map { ReminderSounds.nextNudgeDelayMs(settings, it)?.div(60_000) }
        settings.reminderIntensity = 0
        assertEquals(List(9) { null }, delays())
        assertNull(ReminderSounds.forReminder(ctx, settings, 0, "r"))
        settings.reminderIntensity = 2
        assertNotNull(ReminderSounds.forReminder(ctx, settings, 0, "r"))
        // At intensity 2 the gaps grow 10, 20, 40, 90 minutes, hold at 180, and stop at escalation
        // 8.
        assertEquals(listOf(10L, 20L, 40L, 90L, 180L, 180L, 180L, 180L, null), delays())
        clockAt(23)
        // At 23:30, inside the default quiet hours, there is no sound even at escalation 5.
        assertNull(ReminderSounds.forReminder(ctx, settings, 5, "r"))
    }

    @Test
    fun quietHoursEndTimeWrapsPastMidnightAndIsAtLeastAMinute() {
        val settings = Settings(ctx)
        assertEquals(0L, Proactive.msUntilQuietEnds(settings))
        clockAt(6, 59)
        // At 6:59 plus the clock's seconds the real wait to 7:00 is under a minute, yet the result
        // is 60_000 ms, the one-minute floor.
        assertEquals(60_000L, Proactive.msUntilQuietEnds(settings))
        settings.quietStartHour = 1
        settings.quietEndHour = 5
        clockAt(3, 0)
        // From 3:00 to 5:00 is 120 minutes, less the current seconds, so 119 to 120 minutes.
        assertTrue(Proactive.msUntilQuietEnds(settings) in 119 * 60_000L..120 * 60_000L)
    }
}
