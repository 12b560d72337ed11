/*
 * Prepares the process for app tests. Start brings up the test servers, sets Robolectric's frame
 * clock and gives WorkManager a fresh default configuration; it is meant to run before each test,
 * as StartTest does in its @Before. Agent runs one user message through a new AgentLoop, built the
 * way the chat's view model builds it, and returns the answer while blocking the test thread.
 */
package com.obdeto

import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.obdeto.agent.AgentEvent
import com.obdeto.agent.AgentLoop
import com.obdeto.data.Settings
import com.obdeto.llm.LlmFactory
import com.obdeto.llm.Turn
import com.obdeto.memory.MemoryStore
import com.obdeto.tools.defaultToolRegistry
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import stubs.StubServer

/**
 * What the device gives the app before it starts: the servers (the stand-ins of stubs/) and
 * WorkManager, which on a device the merged manifest's start-up provider initialises.
 */
object TestEnv {
    fun start() {
        StubServer.start()
        // Frames at a display's pace, so screens with endless animations still settle.
        ShadowChoreographer.setPostFrameCallbackDelay(16)
        // That call also pauses the Choreographer; paused, screens composed after the JVM's first
        // test never recomposed after a tap or a state change. Unpaused, frames keep that pace.
        ShadowChoreographer.setPaused(false)
        // Drops any WorkManager instance an earlier test in the same JVM left, so initialize can
        // set up a new one for this application.
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(
            RuntimeEnvironment.getApplication(),
            Configuration.Builder().build(),
        )
    }

    /** Sends [text] as one user message through the agent loop, with [settings]' brain and the app's tools; returns the answer. */
    fun agent(settings: Settings, text: String, onTextDelta: ((String) -> Unit)? = null, onEvent: (AgentEvent) -> Unit = {}): String =
        runBlocking {
            // A new MemoryStore per call over the same app context, as the view model creates one
            // per instance.
            val memory = MemoryStore(settings.appContext)
            // The history is a fresh mutable list holding only this message, since the loop
            // appends the reply turns to it.
            AgentLoop(LlmFactory.fromSettings(settings), defaultToolRegistry(settings.appContext, memory, settings), memory, settings)
                .run(mutableListOf(Turn.UserText(text)), onTextDelta, onEvent)
        }
}
