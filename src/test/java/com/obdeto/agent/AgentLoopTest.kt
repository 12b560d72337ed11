/*
 * Drives the agent layer end to end under Robolectric. start() gives each test a fresh TestEnv,
 * Settings and MemoryStore, so the provider, key and sign-in state that one brain sets stay in
 * place while the next brain in the same test runs. The first test sends chat text through
 * TestEnv.agent for every selectable brain, and the sign-in test clicks through SettingsScreen.
 * The remaining tests build AgentLoop or AutoRoutingLlmClient directly around ScriptedModel and
 * Probe, which count their own invocations so replies can be scripted by call number and usage
 * asserted afterwards.
 */
package com.obdeto.agent

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.obdeto.TestEnv
import com.obdeto.Ui
import com.obdeto.data.Provider
import com.obdeto.data.Settings
import com.obdeto.lists.ListsStore
import com.obdeto.llm.AutoRoutingLlmClient
import com.obdeto.llm.ChatGptAuth
import com.obdeto.llm.Http
import com.obdeto.llm.LlmClient
import com.obdeto.llm.LlmReply
import com.obdeto.llm.ToolCall
import com.obdeto.llm.ToolSpec
import com.obdeto.llm.Turn
import com.obdeto.memory.MemoryStore
import com.obdeto.tools.Tool
import com.obdeto.tools.ToolRegistry
import com.obdeto.tools.schema
import com.obdeto.ui.JadeColorScheme
import com.obdeto.ui.SettingsScreen
import java.io.IOException
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ChatGptAuthStub

/** The model layer: every brain through the agent loop and the model stand-in, the sign-in, and the loop's own rules. */
@RunWith(RobolectricTestRunner::class)
class AgentLoopTest {
    private lateinit var ctx: Application
    private lateinit var settings: Settings
    private lateinit var memory: MemoryStore

    @Before
    fun start() {
        TestEnv.start()
        ctx = RuntimeEnvironment.getApplication()
        settings = Settings(ctx)
        memory = MemoryStore(ctx)
    }

    /** A model that answers with [reply] for the n-th call, seeing the prompt and history. */
    private class ScriptedModel(val reply: (Int, String, List<Turn>) -> LlmReply) : LlmClient {
        /**
         * Incremented before reply is called, so the first call sees n = 1 and, after a run, calls
         * is the number of model turns taken.
         */
        var calls = 0
        override suspend fun complete(system: String, history: List<Turn>, tools: List<ToolSpec>) =
            reply(++calls, system, history)
    }

    /** A tool that returns what [result] says for its n-th run. */
    private class Probe(val result: (Int) -> String) : Tool {
        /**
         * Counted like ScriptedModel.calls: the first execute sees 1, and runs equals the number
         * of times the loop really ran the tool.
         */
        var runs = 0
        override val name = "probe"
        override val description = "A probe"
        override val parameters = schema()
        override suspend fun execute(args: JSONObject) = result(++runs)
    }

    /**
     * A reply with empty text and one probe call whose id is "c" plus n (call 3 gets "c3"), so
     * each result in the history can be matched to its call.
     */
    private fun calling(n: Int, args: String = "{}") = LlmReply("", listOf(ToolCall("c$n", "probe", args)), null, "m")

    /** Plays the browser: opens the sign-in page, whose redirect reaches the app's loopback listener. */
    private fun browse(url: String) = thread { Http.client.newCall(Request.Builder().url(url).build()).execute().close() }

    /**
     * Events are appended to the given list so a caller can inspect them after the answer returns;
     * with the default list they are simply dropped.
     */
    private fun send(text: String, onTextDelta: ((String) -> Unit)? = null, events: MutableList<AgentEvent> = mutableListOf()) =
        TestEnv.agent(settings, text, onTextDelta) { events += it }

    @Test
    fun everySelectableBrainRepliesStreamsRunsAToolAndBooksUsage() = runBlocking {
        // Settings persist across iterations, so each brain starts by clearing apiKey before the
        // refusal check.
        for (brain in Provider.selectable()) {
            settings.provider = brain
            settings.apiKey = ""
            // No key (or not signed in): the API refuses and the error reaches the chat.
            val refused = runCatching { send("hello") }.exceptionOrNull()
            // The failure must be an IOException whose message holds "HTTP 401"; any other
            // exception, or none, fails with the brain and the exception in the message.
            assertTrue("$brain: $refused", refused is IOException && "HTTP 401" in refused.message!!)

            if (brain.usesSignIn) {
                // The callback acts only on the OpenBrowser step; runOAuthFlow returns its final
                // step, which must be Done carrying the account email.
                val end = ChatGptAuth.runOAuthFlow(ctx, Http.client) { if (it is ChatGptAuth.Step.OpenBrowser) browse(it.url) }
                assertEquals(ChatGptAuth.Step.Done(ChatGptAuthStub.DEFAULT_EMAIL), end)
            } else {
                settings.apiKey = "test-key"
            }
            assertEquals("You said: \"hello there\".", send("hello there"))

            val deltas = StringBuilder()
            val events = mutableListOf<AgentEvent>()
            val answer = send("/tool add_list_items {\"list\":\"$brain\",\"items\":[\"milk\"]}", { deltas.append(it) }, events)
            assertTrue("$brain: $answer", answer.startsWith("add_list_items returned: Added 1 item(s) to '$brain'"))
            // The chunks streamed through onTextDelta, joined in order, must equal the returned
            // answer, so none was lost or sent twice.
            assertEquals(answer, deltas.toString())
            assertTrue(events.any { it is AgentEvent.ToolUse && it.name == "add_list_items" })

            // The ANTHROPIC brain books its usage under a fixed model name instead of its
            // defaultModel, so its expected row is built differently.
            val model = if (brain == Provider.ANTHROPIC) "claude-3-5-haiku-20241022" else brain.defaultModel
            // Usage rows are keyed by the label cut before " (" and the model, joined with " · ";
            // single() also fails if that brain booked two rows.
            val usage = settings.usageSummary().single { it.providerModel == "${brain.label.substringBefore(" (")} · $model" }
            assertTrue(usage.inputTokens > 0 && usage.outputTokens > 0)
        }
        ListsStore.init(ctx)
        // Each brain added milk to a list named after itself, so the stored list names must be
        // exactly the selectable brains' names.
        assertEquals(Provider.selectable().map { it.name }.toSet(), ListsStore.loadAll().map { it.name }.toSet())
    }

    @Test
    fun chatGptSignInFromSettingsShowsTheAccountAndSignOutClearsIt() {
        settings.provider = Provider.CHATGPT
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { MaterialTheme(colorScheme = JadeColorScheme) { SettingsScreen(settings, onDone = {}) } }
        Ui.settle()
        // The browser, on its own thread: it opens the sign-in page the screen hands it.
        thread {
            var url: String? = null
            // Polls every 20 ms, up to 1000 times (about 20 seconds), for the intent the screen
            // starts; once a URL is found the remaining repeats do nothing.
            repeat(1000) { if (url == null) { Thread.sleep(20); url = shadowOf(activity).nextStartedActivity?.dataString } }
            browse(url!!)
        }
        Ui.click(activity, "Sign in with ChatGPT")
        Ui.await(activity, "Signed in as ${ChatGptAuthStub.DEFAULT_EMAIL}")
        assertTrue(ChatGptAuth.isSignedIn(ctx))

        Ui.click(activity, "Sign out")
        Ui.await(activity, "Sign in with ChatGPT")
        assertFalse(ChatGptAuth.isSignedIn(ctx))
        // Signing out empties the stored email as well as the signed-in flag.
        assertEquals("", ChatGptAuth.email(ctx))
    }

    @Test
    fun loopGuardWarnsThenStopsARepeatedCallAndForcesAReport() = runBlocking {
        // Results that change are progress: ten calls, no warning.
        val seen = mutableListOf<String>()
        // Each run returns a different text ("page 1", "page 2", ...), which the loop treats as
        // progress.
        var probe = Probe { "page $it" }
        var model = ScriptedModel { n, _, history ->
            (history.last() as? Turn.ToolResults)?.let { seen += it.results.single().result }
            // Calls 1 to 10 each ask for the probe and call 11 answers, so the run ends with the
            // model's own text after ten tool results.
            if (n <= 10) calling(n) else LlmReply("Read ten pages.", emptyList(), null, "m")
        }
        assertEquals("Read ten pages.", AgentLoop(model, ToolRegistry(listOf(probe)), memory, settings).run(mutableListOf(Turn.UserText("go"))) {})
        assertTrue(seen.none { "LOOP" in it })

        // The same call with the same result: warned from the 3rd, stopped at the 8th, then refused.
        seen.clear()
        probe = Probe { "same" }
        model = ScriptedModel { n, _, history ->
            (history.last() as? Turn.ToolResults)?.let { seen += it.results.single().result }
            calling(n)
        }
        val end = AgentLoop(model, ToolRegistry(listOf(probe)), memory, settings).run(mutableListOf(Turn.UserText("go"))) {}
        // The probe ran exactly REPEAT_ABORT times: once the guard fired, later calls were
        // answered without running the tool.
        assertEquals(AgentLoop.REPEAT_ABORT, probe.runs)
        // The model is still asked three more times after the probe's last run; every reply is
        // another call, so the run ends with the loop's fallback text rather than a model answer.
        assertEquals(AgentLoop.REPEAT_ABORT + 3, model.calls)
        // seen[i] holds the result of the (i+1)-th call, so index 1 is the second identical result
        // (no warning) and index 2 the third (warning, no guard yet).
        assertFalse("LOOP WARNING" in seen[1])
        assertTrue("LOOP WARNING" in seen[2] && "LOOP GUARD" !in seen[2])
        // Index REPEAT_ABORT - 1 is the result of the last run that took place, the one that
        // carries the guard notice.
        assertTrue("LOOP GUARD" in seen[AgentLoop.REPEAT_ABORT - 1])
        assertTrue(seen[AgentLoop.REPEAT_ABORT].startsWith("Tool use is over for this task"))
        assertTrue(end, end.startsWith("I finished working but couldn't compose a final report"))
    }

    @Test
    fun olderToolResultsAreTrimmedAndThePromptCarriesMemoryWithoutScreenControl() = runBlocking {
        memory.save("Coffee", "How the user takes coffee", "Black, no sugar")
        var prompt = ""
        val model = ScriptedModel { n, system, _ ->
            prompt = system
            // Each call carries its own args ({"n":1}, {"n":2}, ...) and gets a different result,
            // so the loop guard does not interfere with the five runs.
            if (n <= 5) calling(n, "{\"n\":$n}") else LlmReply("Done.", emptyList(), null, "m")
        }
        val history = mutableListOf<Turn>(Turn.UserText("go"))
        // Every result is "result n " plus 500 x's, so a trimmed result is told apart by length
        // alone.
        AgentLoop(model, ToolRegistry(listOf(Probe { "result $it " + "x".repeat(500) })), memory, settings).run(history) {}

        val batches = history.filterIsInstance<Turn.ToolResults>().map { it.results.single() }
        assertEquals((1..5).map { "c$it" }, batches.map { it.callId })
        for (old in batches.take(2)) {
            // The two oldest of five results must be stored as their first COMPACTED_RESULT_CHARS
            // characters followed by a notice naming the tool; comparing the stored text with its
            // own prefix holds only for exactly that shape.
            assertEquals(old.result.take(AgentLoop.COMPACTED_RESULT_CHARS) + "\n…[earlier probe output trimmed to save room; re-run it if you need it again]", old.result)
        }
        // The three newest results keep their full length of over 500 characters.
        assertTrue(batches.drop(2).all { it.result.length > 500 })

        assertTrue("- Coffee [coffee]: How the user takes coffee" in prompt)
        // The prompt must state that screen control is unavailable, and must not mention the
        // read_screen tool at all.
        assertTrue("Capabilities and habits:\n- THIS VERSION OF Xanadu CANNOT OPERATE OTHER APPS' SCREENS" in prompt)
        assertFalse("read_screen" in prompt)
    }

    @Test
    fun routingMovesToTheCapableModelAfterTheFirstNonClericalTool() = runBlocking {
        val asked = ArrayDeque(listOf("read_list", "xanadu_call", "save_memory"))
        val fast = ScriptedModel { _, _, _ -> LlmReply("", listOf(ToolCall("c", asked.removeFirst(), "{}")), null, "fast") }
        val capable = ScriptedModel { _, _, _ -> LlmReply("", listOf(ToolCall("c", "read_list", "{}")), null, "capable") }
        val router = AutoRoutingLlmClient(fast, capable)
        // The fast model answers call 1 with read_list and call 2 with xanadu_call; that
        // non-clerical tool moves calls 3 and 4 to capable, and capable's read_list replies do not
        // move them back. The third queued name is never used.
        val used = (1..4).map { router.complete("", emptyList(), emptyList(), null).modelUsed }
        assertEquals(listOf("fast", "fast", "capable", "capable"), used)
    }
}
