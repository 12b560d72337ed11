/*
 * Defines the contract every model backend implements and the value types that cross it. A reply
 * carries text, tool calls, optional usage, and the name of the model that answered. The
 * four-argument complete is a default built on the three-argument one, so a backend overrides it
 * only if it can really stream.
 */
package com.obdeto.llm

/**
 * One language-model backend. [AgentLoop][com.obdeto.agent.AgentLoop] sends the whole history on
 * every call and gets back text and/or tool calls.
 */
interface LlmClient {
    /** Sends one request and returns the complete reply. */
    suspend fun complete(system: String, history: List<Turn>, tools: List<ToolSpec>): LlmReply

    /**
     * Like the three-argument form, but streams reply text into [onTextDelta] as it arrives. A
     * client that cannot stream (for example [AutoRoutingLlmClient], which only routes) keeps
     * this default: it makes the plain request and hands the whole text over as one delta, so a
     * caller that builds the reply from deltas still sees it.
     */
    suspend fun complete(
        system: String,
        history: List<Turn>,
        tools: List<ToolSpec>,
        onTextDelta: ((String) -> Unit)?,
    ): LlmReply {
        val reply = complete(system, history, tools)
        // The whole text arrives as one delta. A reply with empty text, such as one that only
        // calls tools, sends no delta at all.
        if (onTextDelta != null && reply.text.isNotEmpty()) onTextDelta(reply.text)
        return reply
    }
}

/**
 * A model's answer: its text, the tools it asked for, token usage when the API reported it, and
 * the model that actually answered (usage is booked under that name).
 */
data class LlmReply(
    val text: String,
    val toolCalls: List<ToolCall>,
    val usage: TokenUsage?,
    val modelUsed: String,
)

/** A tool the model asked to run; [argsJson] is the arguments object as JSON text. */
data class ToolCall(val id: String, val name: String, val argsJson: String)

/** Tokens one model call consumed, as the API counted them. */
data class TokenUsage(val inputTokens: Int, val outputTokens: Int)

/** An image sent with a user message, already base64-encoded (no line breaks). */
data class ImageAttachment(val mimeType: String, val base64: String)
