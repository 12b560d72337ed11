/*
 * A conversation is a closed set of three message kinds, so a `when` over Turn can cover every
 * case.
 */
package com.obdeto.llm

/** One message in the conversation, provider-neutral. */
sealed class Turn {
    data class UserText(val text: String, val images: List<ImageAttachment> = emptyList()) : Turn()
    data class Assistant(val text: String, val toolCalls: List<ToolCall>) : Turn()
    data class ToolResults(val results: List<ToolResultItem>) : Turn()
}
