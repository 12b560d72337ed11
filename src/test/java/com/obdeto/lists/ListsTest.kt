/*
 * Tests the lists feature on a single store, ListsStore, kept in lists.json in the app's files
 * directory. The Lists screen and the list tools both read and write that store, and
 * ListReminderWorker resets daily lists and posts nag notifications from it. Each test starts from
 * TestEnv.start, clears queued work with BackgroundKit.noWork and re-initialises the store. The
 * default time zone is saved and put back after each test.
 */
package com.obdeto.lists

import android.app.NotificationManager
import androidx.work.WorkInfo
import com.obdeto.MainActivity
import com.obdeto.TestEnv
import com.obdeto.Ui
import com.obdeto.ui.ListsScreen
import com.obdeto.work.BackgroundKit
import com.obdeto.work.BackgroundKit.clockAt
import com.obdeto.work.BackgroundKit.ctx
import com.obdeto.work.ListReminderWorker
import java.io.File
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 6: the Lists screen and the list tools on one store; list resets and nags (ListReminderWorker). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h860dp-xhdpi")
class ListsTest {
    private val zone = TimeZone.getDefault()

    @Before
    fun start() {
        TestEnv.start()
        BackgroundKit.noWork()
        ListsStore.init(ctx)
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * Reads the store rather than the screen, so each check sees what was saved. first throws if
     * no list has that name.
     */
    private fun stored(name: String) = ListsStore.loadAll().first { it.name == name }

    @Test
    fun listsScreenEditsTheListsTheToolsSee() {
        val a = BackgroundKit.show { ListsScreen(onBack = {}) }
        Ui.await(a, "No lists yet")
        // The padded name is stored trimmed, which is why the next click finds 'Groceries'.
        Ui.type(a, "New list…", "  Groceries ")
        Ui.click(a, "Add")
        Ui.click(a, "Groceries")
        Ui.type(a, "Add an item…", "milk")
        Ui.click(a, "Add")
        // The first switch on the screen is the single item's done toggle.
        BackgroundKit.switch(a, 0)
        assertTrue(stored("Groceries").items.single().done)
        // A tick restarts the item's nag clock.
        Thread.sleep(5)
        val unticked = System.currentTimeMillis()
        BackgroundKit.switch(a, 0)
        assertFalse(stored("Groceries").items.single().done)
        assertTrue(stored("Groceries").items.single().lastRemindedAt >= unticked)
        Ui.click(a, "Remove")
        Ui.await(a, "Nothing on this list")
        assertTrue(stored("Groceries").items.isEmpty())
        // Choosing every 3 hours stores 180 minutes, which list_lists later shows as 'reminds
        // every 180m'.
        Ui.click(a, "No nagging")
        BackgroundKit.menu("Every 3 hours")
        Ui.await(a, "Nagging every 3 hours")

        // The tools work on the same store, and the open screen follows what they do.
        BackgroundKit.tool("add_list_items", """{"list":"groceries","items":["bread"]}""")
        Ui.await(a, "bread")
        // Only bread is left, not done: 1 pending of 1 total. The removed milk no longer counts.
        assertEquals("Groceries: 1 pending / 1 total · reminds every 180m", BackgroundKit.tool("list_lists", "{}"))

        Ui.click(a, "Delete list")
        Ui.await(a, "No lists yet")
        assertEquals("No lists yet.", BackgroundKit.tool("list_lists", "{}"))
    }

    @Test
    fun aListWithoutItemsLoadsAndAnUnreadableFileIsKept() {
        val file = File(ctx.filesDir, "lists.json")
        // A list without an items key loads as empty, giving 0 pending / 0 total. An item without
        // a done field counts as pending.
        file.writeText("""{"lists":[{"id":"a","name":"Chores"},{"id":"b","name":"Ideas","items":[{"id":"c","text":"novel"}]}]}""")
        assertEquals("Chores: 0 pending / 0 total\nIdeas: 1 pending / 1 total", BackgroundKit.tool("list_lists", "{}"))
        // A half-written file reads as no lists; the save after it leaves the old text in a copy.
        file.writeText("""{"lists":[{"id":"a","name":"Cho""")
        // create_list saves the store. The unreadable text is copied to lists.json.corrupt, and
        // the new file holds only Packing.
        BackgroundKit.tool("create_list", """{"list":"Packing"}""")
        assertEquals("Packing", ListsStore.loadAll().single().name)
        assertEquals("""{"lists":[{"id":"a","name":"Cho""", File(ctx.filesDir, "lists.json.corrupt").readText())
    }

    @Test
    fun theAppStartSchedulesListRemindersOnTheirChannel() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Starting the activity enqueues unique work named list_reminders. single fails if it was
        // queued twice.
        assertEquals(WorkInfo.State.ENQUEUED, BackgroundKit.unique("list_reminders").single().state)
        assertNotNull(ctx.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("obdeto"))
        BackgroundKit.noWork()
    }

    @Test
    fun listReminderWorkerResetsDailyListsAndNagsWithADoneButton() {
        // Noon is an hour at which the worker nags. 23:00, used later, is one at which it does
        // not.
        clockAt(12)
        val now = System.currentTimeMillis()
        // Last reset yesterday, so this run must reset it. The done item goes back to pending and
        // its nag clock restarts, so it does not nag at once.
        val routine = TodoList(name = "Morning", recurringDaily = true, reminderMinutes = 30,
            lastResetDate = LocalDate.now().minusDays(1).toString(),
            items = mutableListOf(ListItem(text = "pills", done = true, lastRemindedAt = 0)))
        // Each bins item was last reminded 31 minutes ago, past the list's 30-minute interval, so
        // both nag and are listed separately.
        val chores = TodoList(name = "Chores", reminderMinutes = 30, items = mutableListOf(
            ListItem(text = "bins", lastRemindedAt = now - 31 * 60_000),
            ListItem(text = "bins", lastRemindedAt = now - 31 * 60_000),
            // Its own interval wins over the list's.
            ListItem(text = "oven", reminderMinutes = 120, lastRemindedAt = now - 60 * 60_000),
            ListItem(text = "dishes", done = true, lastRemindedAt = 0),
        ))
        // Ideas sets no reminder interval, so its item never nags even though lastRemindedAt is 0.
        val quiet = TodoList(name = "Ideas", items = mutableListOf(ListItem(text = "novel", lastRemindedAt = 0)))
        ListsStore.saveAll(listOf(routine, chores, quiet))

        BackgroundKit.run<ListReminderWorker>()
        val reset = stored("Morning")
        assertFalse(reset.items.single().done)
        assertEquals(LocalDate.now().toString(), reset.lastResetDate)
        assertTrue(reset.items.single().lastRemindedAt >= now)
        assertNull(BackgroundKit.titled("Morning — still pending"))
        assertNull(BackgroundKit.titled("Ideas — still pending"))
        // The text joins due items with ', '. oven is only 60 of its 120 minutes in and dishes is
        // done, which leaves 'bins, bins'.
        val nag = BackgroundKit.titled("Chores — still pending")!!
        assertEquals("bins, bins", nag.extras.getCharSequence("android.text").toString())

        // Done ticks the nagged items off and takes the notification away.
        BackgroundKit.tap(nag, "Done ✓")
        // Only the two nagged bins items are ticked. oven stays pending, and dishes was already
        // done.
        assertEquals(listOf(true, true, false, true), stored("Chores").items.map { it.done })
        assertNull(BackgroundKit.titled("Chores — still pending"))

        // Nothing nags again before its interval, nor at night.
        BackgroundKit.run<ListReminderWorker>()
        // The bins items are done and oven is still inside its 120 minutes, so nothing is due.
        assertNull(BackgroundKit.titled("Chores — still pending"))
        // Every item is made pending with lastRemindedAt 0, so all four are due and only the hour
        // can hold the nag back.
        ListsStore.saveAll(ListsStore.loadAll().onEach { l -> l.items.forEach { it.done = false; it.lastRemindedAt = 0 } })
        clockAt(23)
        BackgroundKit.run<ListReminderWorker>()
        // At 23:00 nothing is posted even though every item is due.
        assertNull(BackgroundKit.titled("Chores — still pending"))
        clockAt(12)
        BackgroundKit.run<ListReminderWorker>()
        // Back at noon, all four nag in list order. oven is included now that 120 minutes have
        // long passed since 0.
        assertEquals("bins, bins, oven, dishes",
            BackgroundKit.titled("Chores — still pending")!!.extras.getCharSequence("android.text").toString())
    }
}
