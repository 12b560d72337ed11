package com.obdeto.agent

/** What [AgentLoop.run] reports to its caller while it works. */
sealed class AgentEvent {
    /** Text the model said, shown to the user as it comes (narration or the final answer). */
    data class AssistantText(val text: String) : AgentEvent()

    /**
     * A tool that ran. AgentLoop passes a 160-character preview of the tool's result as
     * [resultPreview], so the chat can show what came back without the full output.
     */
    data class ToolUse(val name: String, val resultPreview: String) : AgentEvent()
}
