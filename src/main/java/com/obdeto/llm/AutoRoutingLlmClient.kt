package com.obdeto.llm

/**
 * Fast-first routing client. Starts on [fast] and switches to [capable] for
 * all later calls once the model requests a tool outside [CLERICAL_TOOLS].
 */
class AutoRoutingLlmClient(
    private val fast: LlmClient,
    private val capable: LlmClient,
) : LlmClient {

    /** Latches true once a non-clerical tool has been requested; from then on [capable] is used. */
    private var escalated = false

    override suspend fun complete(
        system: String,
        history: List<Turn>,
        tools: List<ToolSpec>,
    ): LlmReply {
        val client = if (escalated) capable else fast
        val reply = client.complete(system, history, tools)
        // The reply that triggers escalation still comes from fast and is returned as is. Only
        // later calls go to capable, and the flag is never reset.
        if (!escalated &&
            reply.toolCalls.any { it.name !in CLERICAL_TOOLS }
        ) {
            escalated = true
        }
        return reply
    }

    private companion object {
        /**
         * Any tool name not in this set, including unknown ones, triggers escalation.
         */
        val CLERICAL_TOOLS: Set<String> = setOf(
            "list_lists", "read_list", "add_list_items", "complete_list_items",
            "remove_list_items", "create_list", "delete_list", "set_list_reminders",
            "get_memory", "search_memory", "save_memory", "delete_memory",
            "set_alarm", "schedule_reminder", "remind_me", "list_reminders", "cancel_reminder",
            "list_tasks", "cancel_task",
            "read_recent_messages", "list_suggestions", "find_contact",
            "list_calendar_events", "list_connected_apps",
        )
    }
}
