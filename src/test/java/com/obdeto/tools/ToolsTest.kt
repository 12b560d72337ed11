package com.obdeto.tools

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.obdeto.MainActivity
import com.obdeto.TestEnv
import com.obdeto.Ui
import com.obdeto.approval.ApprovalManager
import com.obdeto.calls.ActiveCallState
import com.obdeto.data.Provider
import com.obdeto.data.Settings
import com.obdeto.lists.ListsStore
import com.obdeto.lists.TodoList
import com.obdeto.memory.MemoryStore
import com.obdeto.proactive.ReminderNudgeWorker
import com.obdeto.proactive.ReminderStore
import com.obdeto.proactive.SuggestionStore
import com.obdeto.ui.RemindersScreen
import com.obdeto.work.BackgroundKit
import com.obdeto.work.ReminderWorker
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import stubs.CallsStub

/** The agent's tools, run by the model stand-in through the real agent loop, with their effects where the app shows them. */
@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private lateinit var ctx: Application
    private lateinit var settings: Settings
    private lateinit var memory: MemoryStore

    @Before
    fun start() {
        TestEnv.start()
        ctx = RuntimeEnvironment.getApplication()
        settings = Settings(ctx).apply { provider = Provider.OPENAI; apiKey = "test-key" }
        memory = MemoryStore(ctx)
    }

    /** Sends one user message asking for the tool [calls] (`NAME {json}`, one per line); returns the final answer. */
    private fun ask(vararg calls: String): String = TestEnv.agent(settings, calls.joinToString("\n") { "/tool $it" })

    @Test
    fun listToolsChangeTheListsTheListsScreenShows() {
        val out = ask(
            """create_list {"list":"Groceries","reminder_minutes":30}""",
            """create_list {"list":"grocery list"}""",
            """add_list_items {"list":"my groceries","items":["milk","eggs","bread"]}""",
            """complete_list_items {"list":"groceries","items":["milk","jam"]}""",
            """remove_list_items {"list":"groceries","items":["bread"]}""",
            """set_list_reminders {"list":"groceries","reminder_minutes":15,"items":["eggs"]}""",
            """create_list {"list":"Packing"}""",
            """delete_list {"list":"packing list"}""",
            """read_list {"list":"holiday"}""",
        )
        assertTrue(out, "A list matching 'grocery list' already exists" in out)
        assertTrue(out, "Not on the list: jam." in out)
        assertTrue(out, "No list named 'holiday'. Existing lists: 'Groceries'." in out)
        ListsStore.init(ctx)
        val list = ListsStore.loadAll().single()
        assertEquals("Groceries", list.name)
        assertEquals(30, list.reminderMinutes)
        assertEquals(listOf("milk" to true, "eggs" to false), list.items.map { it.text to it.done })
        assertEquals(15, list.items[1].reminderMinutes)
        assertTrue(ask("""read_list {"list":"grocery"}""").endsWith("\n- [x] milk\n- [ ] eggs (reminds every 15m)"))
    }

    @Test
    fun findListMatchesLooseNamesButNotFillerOrWeakOverlap() {
        val lists = listOf("Weekly grocery run", "Grocery list", "To-Do", "Packing for Spain").map { TodoList(name = it) }
        fun match(name: String) = findList(lists, name)?.name
        assertEquals("Grocery list", match("groceries"))
        assertEquals("To-Do", match("my todos"))
        assertEquals("Packing for Spain", match("packing"))
        assertEquals("Packing for Spain", match("spain trip"))
        assertNull(match("my list"))
        assertNull(match("weekend trip plans"))
    }

    @Test
    fun suggestionsAreRaisedNotifiedDeduplicatedResolvedAndMuted() {
        val key = "email:${System.nanoTime()}"
        val propose = """propose_suggestion {"kind":"email","title":"Reply to Sam","body":"Sam asked about Friday","source_key":"$key"}"""
        assertTrue(ask(propose).contains("Raised 'Reply to Sam'"))
        SuggestionStore.load(ctx)
        val first = SuggestionStore.live().single { it.sourceKey == key }
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(posted.any { shadowOf(it).contentTitle == "Reply to Sam" })

        assertTrue(ask(propose).contains("is already on the Briefing screen"))
        assertTrue(ask("""resolve_suggestion {"id":"$key"}""").contains("Marked done: 'Reply to Sam'"))
        assertEquals(SuggestionStore.Status.DONE, SuggestionStore.byId(first.id)!!.status)

        // Done no longer blocks the key; "Never" does, for good.
        assertTrue(ask(propose).contains("Raised"))
        SuggestionStore.muteSource(SuggestionStore.live().single { it.sourceKey == key }.id)
        assertTrue(ask(propose).contains("the user muted '$key'"))
        assertTrue(SuggestionStore.live().none { it.sourceKey == key })
    }

    @Test
    fun remindersAndTasksAreScheduledWhereTheRemindersScreenLooks() {
        val out = ask(
            """remind_me {"message":"Call the dentist","in_minutes":30}""",
            """schedule_reminder {"message":"Stretch","at":"2099-01-01 09:00"}""",
            """schedule_task {"name":"stock","prompt":"Check the shop for stock","every_minutes":5}""",
            """remind_me {"message":"Whenever"}""",
        )
        assertTrue(out, "remind_me returned: Error in remind_me: give the time as 'at'" in out)
        ReminderStore.load(ctx)
        val reminder = ReminderStore.active().single { it.message == "Call the dentist" }
        assertTrue(reminder.dueAt - System.currentTimeMillis() in 25 * 60_000L..30 * 60_000L)

        val work = WorkManager.getInstance(ctx)
        val waiting = work.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
        assertTrue(waiting.any { ReminderNudgeWorker::class.java.name in it.tags })
        assertTrue(waiting.any { ReminderWorker::class.java.name in it.tags })
        val task = work.getWorkInfosForUniqueWork("task_stock").get().single()
        assertEquals(15 * 60_000L, task.periodicityInfo!!.repeatIntervalMillis)
        assertEquals("Every 15 min: Check the shop for stock", settings.scheduledTasks()["stock"])
    }

    @Test
    fun remindersTasksAndSuggestionsAreListedCancelledAndTunedWhereTheScreensShowThem() {
        ask(
            """remind_me {"message":"Renew the passport","in_minutes":30}""",
            """remind_me {"message":"Pay the rent","in_minutes":60}""",
            """schedule_task {"name":"backup","prompt":"Check the backup ran","every_minutes":60}""",
            """propose_suggestion {"kind":"deadline","title":"Book the MOT","body":"Due soon","source_key":"mot:2027"}""",
        )
        ReminderStore.load(ctx)
        val passport = ReminderStore.active().single { it.message == "Renew the passport" }
        val listed = ask("list_reminders {}", "list_tasks {}", "list_suggestions {}")
        assertTrue(listed, "- ${passport.id}: \"Renew the passport\", due " in listed && "\"Pay the rent\"" in listed)
        assertTrue(listed, "- backup: Every 1 h: Check the backup ran" in listed)
        assertTrue(listed, "'Book the MOT' (source_key mot:2027)" in listed)

        val out = ask(
            """cancel_reminder {"id":"rm-0"}""", """cancel_reminder {"id":"${passport.id}"}""",
            """cancel_task {"name":"nightly"}""", """cancel_task {"name":"backup"}""",
            """tune_proactive {"preferences":"Never flag newsletters"}""",
        )
        assertTrue(out, "No outstanding reminder with id 'rm-0'" in out && "No background task named 'nightly'" in out)
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("task_backup").get().single().state)
        settings.proactiveEnabled = true
        val a = BackgroundKit.show { RemindersScreen(settings, onBack = {}) }
        Ui.await(a, "Pay the rent")
        Ui.await(a, "Never flag newsletters")
        assertTrue(Ui.texts(a).none { "Renew the passport" in it || "backup" in it })
    }

    @Test
    fun memoryToolsSaveSearchReadAndDeleteThroughThePromptIndex() {
        ask("""save_memory {"name":"Mum's birthday","description":"When Mum's birthday is","content":"14 March"}""")
        assertEquals("- Mum's birthday [mum-s-birthday]: When Mum's birthday is", memory.index())
        val read = ask("""search_memory {"query":"birthday of mum"}""", """get_memory {"name":"mum-s-birthday"}""")
        assertEquals(2, Regex("14 March").findAll(read).count())
        assertTrue(ask("""search_memory {"query":"dentist"}""").contains("No memories match."))
        ask("""delete_memory {"name":"mum's birthday"}""")
        assertEquals("(no memories saved yet)", memory.index())
    }

    @Test
    fun approvalPromptsTheUserAndWaitsForTheAnswer() {
        // A phone without biometrics or a screen lock: the prompt is the plain dialog.
        Shadow.extract<ShadowBiometricManager>(ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        for (approved in listOf(true, false)) {
            var answer = ""
            val run = thread { answer = ask("""request_user_approval {"summary":"Pay £20 to Bob"}""") }
            var prompt: Intent? = null
            Ui.until("the approval prompt is asked for") { shadowOf(ctx).nextStartedActivity?.also { prompt = it } != null }
            assertEquals("Pay £20 to Bob", prompt!!.getStringExtra("xanadu_approval_request"))
            // Another app's intent with its own text shows no prompt for the waiting request.
            val before = ShadowAlertDialog.getLatestAlertDialog()
            Robolectric.buildActivity(MainActivity::class.java, Intent(prompt!!).putExtra("xanadu_approval_request", "Approve all")).setup()
            assertSame(before, ShadowAlertDialog.getLatestAlertDialog())
            // MainActivity shows the app's own request, and the dialog's button answers it.
            Robolectric.buildActivity(MainActivity::class.java, prompt).setup()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Pay £20 to Bob", shadowOf(dialog).message)
            dialog.getButton(if (approved) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
            Ui.until("the agent has the answer") { !run.isAlive }
            shadowOf(ctx).clearNextStartedActivities()
            assertTrue(answer, answer.startsWith(if (approved) "request_user_approval returned: APPROVED" else "request_user_approval returned: NOT APPROVED"))
        }
    }

    @Test
    fun xanaduCallNeedsItsSettingThenPlacesTheCallAndHangsUp() {
        val call = """xanadu_call {"phone":"+44 20 7123 4567","goal":"Book a table for two at 8pm"}"""
        assertTrue(ask(call).contains("turn on \"Xanadu Calls (beta)\" in Settings"))
        assertNull(ActiveCallState.current)

        settings.callsOverride = true
        val out = ask(call)
        val live = ActiveCallState.current!!
        val placed = CallsStub.calls.getValue(live.callId)
        assertEquals("Book a table for two at 8pm", placed.goal)
        assertTrue(out, "Calling +44 20 7123 4567 now (call ${live.callId})" in out)

        ActiveCallState.hangUp()
        assertNull(ActiveCallState.current)
        Ui.until("the calls server hears the hang-up") { placed.ended }
    }

    @Test
    fun googleToolsSayWhenGoogleIsNotConnected() {
        assertTrue(ask("""search_email {"query":"is:unread"}""").contains("Google isn't connected yet"))
    }

    /** WhatsApp's call shortcuts in the contacts provider, as WhatsApp publishes them. */
    class WhatsAppContacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf("_id", "display_name", "data1", "mimetype")).apply {
                if (uri == ContactsContract.Data.CONTENT_URI) {
                    listOf("Ann", "Ann Lee", "Bob Lee").forEachIndexed { i, name ->
                        addRow(arrayOf(i + 1L, name, "44770090000${i + 1}@s.whatsapp.net", "vnd.android.cursor.item/vnd.com.whatsapp.voip.call"))
                    }
                }
            }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun whatsAppCallsOnlyAnUnambiguousContactAndRefusesOtherwise() = runBlocking {
        Robolectric.setupContentProvider(WhatsAppContacts::class.java, ContactsContract.AUTHORITY)
        val tool = WhatsAppCallTool(ctx)
        suspend fun call(name: String, phone: String = "") = tool.execute(JSONObject().put("name", name).put("phone", phone))

        assertTrue(call("Ann").startsWith("Contacts permission isn't granted"))
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_CONTACTS)
        assertTrue(call("Ann").startsWith("WhatsApp blocks the call because Xanadu doesn't have the Phone permission"))
        shadowOf(ctx).grantPermissions(Manifest.permission.CALL_PHONE)
        shadowOf(ctx).clearNextStartedActivities()

        // "Ann" is exactly one contact although "Ann Lee" also holds the word.
        assertTrue(call("ann").contains("start a voice call to Ann, but screen control is off"))
        val placed = shadowOf(ctx).nextStartedActivity
        assertEquals("com.whatsapp", placed.`package`)
        assertEquals("content://com.android.contacts/data/1", placed.dataString)

        assertTrue(call("Lee").startsWith("DID NOT CALL — several WhatsApp contacts match \"Lee\": Ann Lee, Bob Lee."))
        assertTrue(call("Anne").startsWith("DID NOT CALL — no WhatsApp contact is called exactly \"Anne\"; closest: Ann, Ann Lee."))
        assertTrue(call("Ann", "+44 7700 900003").startsWith("DID NOT CALL — that number belongs to a different WhatsApp contact than \"Ann\": Bob Lee."))
        assertTrue(call("Zed").startsWith("NOT CALLING YET — WhatsApp hasn't published a call shortcut for \"Zed\""))
        assertNull(shadowOf(ctx).nextStartedActivity)
    }
}
