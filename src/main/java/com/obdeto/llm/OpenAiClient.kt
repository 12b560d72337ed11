/*
 * Translates the app's Turn history into a chat-completions message list and parses the answer
 * back into an LlmReply. The answer comes either from one JSON response or from streamed chunks
 * assembled in order. Both paths share buildBody. The streaming path only adds the stream flags,
 * then folds each event into a text buffer, a per-index tool-call table and usage counters. After
 * the stream ends, it turns these into the reply. headers() calls the token supplier again for
 * every request.
 */
package com.obdeto.llm

import org.json.JSONArray
import org.json.JSONObject

/**
 * OpenAI chat-completions API with tool calling. The same request shape serves every brain
 * except Anthropic: OpenAI itself, Gemini through its OpenAI-compatible [endpoint], and the
 * ChatGPT sign-in brain. [token] is asked for on every request, so a signed-in token that was
 * refreshed meanwhile is picked up. Tool results go back as one "tool" message per call.
 */
class OpenAiClient(
    private val endpoint: String,
    private val model: String,
    private val token: suspend () -> String,
) : LlmClient {

    /**
     * The system prompt is the first message. Images go after the text of their user turn as
     * data URLs, the form every endpoint of this shape accepts.
     */
    private fun buildBody(system: String, history: List<Turn>, tools: List<ToolSpec>): JSONObject {
        val messages = JSONArray()
        // The system message always comes first, even when it is empty, because everything after
        // it is appended.
        messages.put(JSONObject().put("role", "system").put("content", system))
        // Turns are written in the order the history holds them. A ToolResults turn expands into
        // one message per result.
        for (turn in history) when (turn) {
            is Turn.UserText -> {
                // A turn without images stays a plain string, the simplest form for every endpoint.
                if (turn.images.isEmpty()) {
                    messages.put(JSONObject().put("role", "user").put("content", turn.text))
                } else {
                    val content = JSONArray()
                    // The text part comes first even when it is empty, followed by one part per
                    // image.
                    content.put(JSONObject().put("type", "text").put("text", turn.text))
                    for (image in turn.images) {
                        content.put(
                            JSONObject()
                                .put("type", "image_url")
                                .put(
                                    "image_url",
                                    JSONObject().put("url", "data:${image.mimeType};base64,${image.base64}"),
                                ),
                        )
                    }
                    messages.put(JSONObject().put("role", "user").put("content", content))
                }
            }
            is Turn.Assistant -> {
                // content is the turn's text even when that text is empty and the turn only called
                // tools.
                val message = JSONObject().put("role", "assistant").put("content", turn.text)
                // An empty tool_calls array is rejected by the API, so the key is only sent when
                // the turn called tools.
                if (turn.toolCalls.isNotEmpty()) {
                    val calls = JSONArray()
                    // Stored arguments that are blank are sent as "{}", the same value complete
                    // stores for a call with no arguments.
                    for (call in turn.toolCalls) {
                        calls.put(
                            JSONObject()
                                .put("id", call.id)
                                .put("type", "function")
                                .put(
                                    "function",
                                    JSONObject()
                                        .put("name", call.name)
                                        .put("arguments", call.argsJson.ifBlank { "{}" }),
                                ),
                        )
                    }
                    message.put("tool_calls", calls)
                }
                messages.put(message)
            }
            is Turn.ToolResults -> {
                // A ToolResults turn with an empty results list adds no message.
                for (result in turn.results) {
                    messages.put(
                        JSONObject()
                            .put("role", "tool")
                            .put("tool_call_id", result.callId)
                            .put("content", result.result),
                    )
                }
            }
        }
        // Both paths send this same object, and streaming adds its own keys to it.
        val body = JSONObject()
            .put("model", model)
            .put("messages", messages)
        // The "tools" key is left out entirely when no tools are offered.
        if (tools.isNotEmpty()) {
            val arr = JSONArray()
            for (spec in tools) {
                arr.put(
                    JSONObject()
                        .put("type", "function")
                        .put(
                            "function",
                            JSONObject()
                                .put("name", spec.name)
                                .put("description", spec.description)
                                .put("parameters", spec.parameters),
                        ),
                )
            }
            body.put("tools", arr)
        }
        return body
    }

    /**
     * token() runs each time headers are built. If it suspends, the request waits; if it throws,
     * no request is sent.
     */
    private suspend fun headers(): Map<String, String> = mapOf("Authorization" to "Bearer ${token()}")

    override suspend fun complete(
        system: String,
        history: List<Turn>,
        tools: List<ToolSpec>,
    ): LlmReply {
        val resp = Http.postJson(endpoint, headers(), buildBody(system, history, tools))
        // A response without choices, or with a first choice that has no message, yields an empty
        // object. The reply then has empty text and no tool calls instead of throwing.
        val message = resp.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message") ?: JSONObject()
        // content is JSON null when the reply only calls tools; optString would turn that into
        // the text "null".
        val text = if (message.isNull("content")) "" else message.optString("content")
        val toolCalls = mutableListOf<ToolCall>()
        // A missing tool_calls array is handled as an empty one.
        val calls = message.optJSONArray("tool_calls") ?: JSONArray()
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            val fn = call.optJSONObject("function") ?: JSONObject()
            // Example: a call with no id at position 1 becomes "call_1", and blank arguments
            // become "{}".
            toolCalls += ToolCall(
                id = call.optString("id").ifBlank { "call_$i" },
                name = fn.optString("name"),
                argsJson = fn.optString("arguments").ifBlank { "{}" },
            )
        }
        // Usage is null when the response has no usage object, as in AnthropicClient.
        val usage = resp.optJSONObject("usage")?.let {
            TokenUsage(it.optInt("prompt_tokens"), it.optInt("completion_tokens"))
        }
        // Returns this client's configured model, not any model name the API echoed back.
        return LlmReply(text, toolCalls, usage, model)
    }

    override suspend fun complete(
        system: String,
        history: List<Turn>,
        tools: List<ToolSpec>,
        onTextDelta: ((String) -> Unit)?,
    ): LlmReply {
        // Without a callback this makes a plain non-streaming request.
        if (onTextDelta == null) return complete(system, history, tools)
        // Usage is only reported in a stream when asked for; it arrives in a last chunk with no
        // choices.
        val body = buildBody(system, history, tools)
            .put("stream", true)
            .put("stream_options", JSONObject().put("include_usage", true))
        val text = StringBuilder()
        // tool call index -> (id, name, accumulated arguments)
        val toolsByIndex = sortedMapOf<Int, Triple<StringBuilder, StringBuilder, StringBuilder>>()
        // Each usage object overwrites these counters rather than adding to them. If no usage
        // chunk arrives, both stay 0.
        var inputTokens = 0
        var outputTokens = 0
        // The lambda runs once per event, in arrival order, on the IO dispatcher inside
        // Http.execute. It changes the locals above, which are only read after postSse returns.
        Http.postSse(endpoint, headers(), body) { payload ->
            // The closing "[DONE]" is not JSON and is skipped here.
            val chunk = runCatching { JSONObject(payload) }.getOrNull() ?: return@postSse
            chunk.optJSONObject("usage")?.let {
                inputTokens = it.optInt("prompt_tokens")
                outputTokens = it.optInt("completion_tokens")
            }
            // A chunk without choices, such as the final usage chunk, stops here after its usage
            // is read.
            val delta = chunk.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("delta")
                ?: return@postSse
            // A JSON null content is skipped, so the text "null" is never appended.
            if (!delta.isNull("content")) {
                val piece = delta.optString("content")
                // Empty chunks are never passed to the callback.
                if (piece.isNotEmpty()) {
                    text.append(piece)
                    onTextDelta(piece)
                }
            }
            val calls = delta.optJSONArray("tool_calls") ?: return@postSse
            for (i in 0 until calls.length()) {
                val call = calls.getJSONObject(i)
                // OpenAI sends one call per chunk with its index; Gemini may send whole calls
                // without one, so their position in the array stands in.
                val entry = toolsByIndex.getOrPut(call.optInt("index", i)) {
                    Triple(StringBuilder(), StringBuilder(), StringBuilder())
                }
                // id and name come once, in the call's first chunk; arguments come in pieces.
                if (!call.isNull("id")) entry.first.append(call.optString("id"))
                // An entry whose chunk has no function object keeps only its id for now, and still
                // yields a ToolCall with an empty name unless a later chunk supplies one.
                val fn = call.optJSONObject("function") ?: continue
                if (!fn.isNull("name")) entry.second.append(fn.optString("name"))
                // Example: the argument pieces {"q": and "x"} arriving in two chunks build
                // {"q":"x"}.
                if (!fn.isNull("arguments")) entry.third.append(fn.optString("arguments"))
            }
        }
        // Arguments are the pieces joined in order; a call with none gets "{}". A call without an
        // id gets one made from its index, since each tool result must name the call it answers.
        val toolCalls = toolsByIndex.map { (index, parts) ->
            ToolCall(
                parts.first.toString().ifBlank { "call_$index" },
                parts.second.toString(),
                parts.third.toString().ifBlank { "{}" },
            )
        }
        // As in AnthropicClient's streaming path, usage is never null here and falls back to zeros.
        return LlmReply(text.toString(), toolCalls, TokenUsage(inputTokens, outputTokens), model)
    }
}
