package com.obdeto.proactive

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import com.obdeto.agent.AgentLoop
import com.obdeto.data.Settings
import com.obdeto.llm.LlmFactory
import com.obdeto.llm.Turn
import com.obdeto.memory.MemoryStore
import com.obdeto.tools.defaultToolRegistry

/** One full agent run in the background; agent events are ignored. */
internal suspend fun runAgent(ctx: Context, brief: String): String {
    val settings = Settings(ctx)
    val memory = MemoryStore(ctx)
    // A new model client and tool registry are built for every run from the current settings.
    val loop = AgentLoop(LlmFactory.fromSettings(settings),
        defaultToolRegistry(ctx, memory, settings), memory, settings)
    // Fresh history holding only the brief, not the interactive conversation.
    return loop.run(mutableListOf(Turn.UserText(brief))) { }
}

/**
 * Both periodic workers wait for a connected network, since each run calls the model.
 */
internal val netConstraint = Constraints.Builder()
    .setRequiredNetworkType(NetworkType.CONNECTED)
    .build()

private const val PROACTIVE_WORK = "xanadu_proactive_scan"
private const val BRIEFING_WORK = "xanadu_daily_briefing"
