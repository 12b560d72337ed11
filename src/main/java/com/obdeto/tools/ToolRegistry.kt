package com.obdeto.tools

import android.content.Context
import com.obdeto.data.Settings
import com.obdeto.llm.ToolCall
import com.obdeto.llm.ToolSpec
import com.obdeto.memory.MemoryStore
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject

/** The tools one agent run may call, looked up by name. */
class ToolRegistry(private val tools: List<Tool>) {
    private val byName = tools.associateBy { it.name }

    /** The tool definitions handed to the model, in registration order. */
    fun specs(): List<ToolSpec> = tools.map { ToolSpec(it.name, it.description, it.parameters) }

    /**
     * Runs one tool call. A failing tool returns its error as the result text, so the model sees
     * what went wrong and can tell the user; only cancellation propagates.
     */
    suspend fun execute(call: ToolCall): String {
        val tool = byName[call.name] ?: return "Unknown tool '${call.name}'."
        return try {
            // Tools without arguments may arrive with an empty argument string.
            tool.execute(if (call.argsJson.isBlank()) JSONObject() else JSONObject(call.argsJson))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "Error in ${call.name}: ${e.message ?: e.javaClass.simpleName}"
        }
    }
}

/** Every tool of the app, for the chat and the background workers. */
fun defaultToolRegistry(ctx: Context, memory: MemoryStore, settings: Settings): ToolRegistry {
    // Tools outlive no activity, so they hold the application context.
    val app = ctx.applicationContext
    return ToolRegistry(
        listOf(
            // Lists
            ListListsTool(app), CreateListTool(app), ReadListTool(app), AddListItemsTool(app),
            CompleteListItemsTool(app), RemoveListItemsTool(app), DeleteListTool(app),
            SetListRemindersTool(app),
            // Initiative
            ProposeSuggestionTool(app), ResolveSuggestionTool(app), ListSuggestionsTool(app),
            TuneProactiveTool(settings),
            // Reminders and background tasks
            RemindMeTool(app), ScheduleReminderTool(app), ScheduleTaskTool(app, settings),
            ListRemindersTool(app), CancelReminderTool(app), ListTasksTool(settings), CancelTaskTool(app, settings),
            // Memory
            SaveMemoryTool(memory), GetMemoryTool(memory), SearchMemoryTool(memory),
            DeleteMemoryTool(memory),
            // Gmail and Calendar
            SearchEmailTool(app, settings), ReadEmailTool(app, settings), SendEmailNowTool(app, settings),
            ListCalendarEventsTool(app, settings), AddCalendarEventTool(app, settings),
            // Approval, calls and apps
            RequestUserApprovalTool(app), XanaduCallTool(settings), WhatsAppCallTool(app), MapsTool(app),
            MakeSpotifyPlaylistTool(settings),
        ),
    )
}
