/*
 * Exercises ChatViewModel directly, without a screen, with the ANTHROPIC brain and a key set in
 * start(): a send while a tool waits, a cancel, and a run that fails. stored() reads back the
 * single saved conversation so each test can check the turns that run wrote.
 */
package com.obdeto.chat

import com.obdeto.TestEnv
import com.obdeto.Ui
import com.obdeto.data.Provider
import com.obdeto.data.Settings
import com.obdeto.llm.Turn
import com.obdeto.ui.ChatSession
import com.obdeto.ui.ChatSession.Role
import com.obdeto.ui.ChatViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under the chat: ChatViewModel's send-while-busy, cancel and failure. */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        TestEnv.start()
        Settings(app).apply {
            provider = Provider.ANTHROPIC
            apiKey = "sk-chat-test"
        }
    }

    /**
     * Expects exactly one saved conversation; single() and !! fail the test otherwise.
     */
    private fun stored(): ChatSession = ChatSession.load(app, ChatSession.summaries(app).single().id)!!

    @Test
    fun aSendWhileBusyStopsTheReplyFirstThenAnswersTheNewMessage() {
        val vm = ChatViewModel(app)
        vm.send("/tool request_user_approval {\"summary\":\"Book the table\"}")
        Ui.until("the approval prompt is asked for") { approvalAsked() }
        vm.send("never mind")
        // Just after the second send the view model is still busy, stopping the first run before
        // the new message goes in.
        assertTrue(vm.busy)
        Ui.until("the new message is answered") { !vm.busy }

        assertEquals(
            listOf(Role.USER, Role.USER, Role.ASSISTANT) to "You said: \"never mind\".",
            vm.messages.map { it.role } to vm.messages.last().text,
        )
        // The stopped run closed its tool call before the new message went in.
        val history = stored().history
        // Five turns: the first user text, the assistant's tool call, its closing results, the new
        // user text and the reply to it.
        assertEquals(5, history.size)
        assertTrue((history[2] as Turn.ToolResults).results.single().result.startsWith("Not run"))
        assertEquals(Turn.UserText("never mind"), history[3])
    }

    @Test
    fun cancelEndsTheRunWithAToolResultForEveryCall() {
        val vm = ChatViewModel(app)
        vm.send("/tool request_user_approval {\"summary\":\"Delete the photos\"}")
        Ui.until("the approval prompt is asked for") { approvalAsked() }
        vm.cancel()
        // Three turns: the user text, the assistant's call, and the results written when the run
        // was cancelled.
        Ui.until("the stopped run is stored") { !vm.busy && stored().history.size == 3 }
        val history = stored().history
        assertEquals(
            (history[1] as Turn.Assistant).toolCalls.map { it.id },
            (history[2] as Turn.ToolResults).results.map { it.callId },
        )
    }

    @Test
    fun aFailedRunEndsWithAMessageTheUserCanReadAndABlankSendIsIgnored() {
        Settings(app).apiKey = ""
        val vm = ChatViewModel(app)
        // A message of only spaces adds nothing and starts no run.
        vm.send("  ")
        assertTrue(vm.messages.isEmpty())
        assertFalse(vm.busy)

        vm.send("hello")
        Ui.until("the run has ended") { !vm.busy }
        assertEquals(
            "There's no API key yet. Open Settings, pick a brain and paste its key.",
            vm.messages.last().text,
        )
    }
}
