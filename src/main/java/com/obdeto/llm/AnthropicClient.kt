/*
 * Sends a system prompt, a conversation history and tool definitions to the Anthropic Messages
 * endpoint, and turns the reply into an LlmReply holding text, tool calls and token usage. Both
 * complete variants share buildBody and headers, so the request is the same either way. The plain
 * variant reads one JSON response. The streaming variant adds "stream": true and builds the same
 * result from server-sent events, passing text to a callback as it arrives.
 */
package com.obdeto.llm

import org.json.JSONArray
import org.json.JSONObject

/**
 * Anthropic Messages API with tool use. Tool results are sent back as
 * "tool_result" blocks inside a user message.
 */
class AnthropicClient(private val apiKey: String, private val model: String) : LlmClient {
    /**
     * Both complete variants post to this endpoint.
     */
    private val endpoint = "https://api.anthropic.com/v1/messages"

    /**
     * Each Turn becomes one message in history order. Both UserText and ToolResults become "user"
     * messages, so a tool-result turn looks to the API like a user message made only of
     * tool_result blocks.
     */
    private fun buildBody(system: String, history: List<Turn>, tools: List<ToolSpec>): JSONObject {
        val messages = JSONArray()
        for (turn in history) when (turn) {
            is Turn.UserText -> {
                val content = JSONArray()
                // Image blocks come before the text block.
                for (image in turn.images) {
                    content.put(
                        JSONObject()
                            .put("type", "image")
                            .put(
                                "source",
                                JSONObject()
                                    .put("type", "base64")
                                    .put("media_type", image.mimeType)
                                    .put("data", image.base64),
                            ),
                    )
                }
                content.put(JSONObject().put("type", "text").put("text", turn.text))
                messages.put(JSONObject().put("role", "user").put("content", content))
            }
            is Turn.Assistant -> {
                val content = JSONArray()
                // Blank text is left out, so an assistant turn with no text and no tool calls is
                // sent with an empty content array.
                if (turn.text.isNotBlank()) content.put(JSONObject().put("type", "text").put("text", turn.text))
                for (call in turn.toolCalls) {
                    // Blank argsJson becomes "{}" so the JSONObject constructor has an object to
                    // parse. A non-blank string that is not a JSON object makes the constructor
                    // throw, which aborts the whole request.
                    content.put(
                        JSONObject()
                            .put("type", "tool_use")
                            .put("id", call.id)
                            .put("name", call.name)
                            .put("input", JSONObject(call.argsJson.ifBlank { "{}" })),
                    )
                }
                messages.put(JSONObject().put("role", "assistant").put("content", content))
            }
            is Turn.ToolResults -> {
                val content = JSONArray()
                for (result in turn.results) {
                    // tool_use_id ties each result to the id of a tool_use block sent in an
                    // earlier assistant turn.
                    content.put(
                        JSONObject()
                            .put("type", "tool_result")
                            .put("tool_use_id", result.callId)
                            .put("content", result.result),
                    )
                }
                messages.put(JSONObject().put("role", "user").put("content", content))
            }
        }
        // The system prompt goes in as a plain string, and every request asks for at most 4096
        // output tokens.
        val body = JSONObject()
            .put("model", model)
            .put("max_tokens", 4096)
            .put("system", system)
            .put("messages", messages)
        // With an empty tool list the "tools" key is left out, not sent as an empty array.
        if (tools.isNotEmpty()) {
            val arr = JSONArray()
            for (spec in tools) {
                arr.put(
                    JSONObject()
                        .put("name", spec.name)
                        .put("description", spec.description)
                        .put("input_schema", spec.parameters),
                )
            }
            body.put("tools", arr)
        }
        return body
    }

    private fun headers(): Map<String, String> =
        mapOf("x-api-key" to apiKey, "anthropic-version" to "2023-06-01")

    override suspend fun complete(
        system: String,
        history: List<Turn>,
        tools: List<ToolSpec>,
    ): LlmReply {
        // A response with no "content" array is treated as having no blocks, which gives empty
        // text and no tool calls.
        val resp = Http.postJson(endpoint, headers(), buildBody(system, history, tools))
        val text = StringBuilder()
        val toolCalls = mutableListOf<ToolCall>()
        val blocks = resp.optJSONArray("content") ?: JSONArray()
        for (i in 0 until blocks.length()) {
            val block = blocks.getJSONObject(i)
            // Text blocks are joined in order with no separator. Each tool_use input object is
            // serialized again as argsJson. Other block types are ignored.
            when (block.optString("type")) {
                "text" -> text.append(block.optString("text"))
                "tool_use" -> toolCalls += ToolCall(
                    id = block.optString("id"),
                    name = block.optString("name"),
                    argsJson = block.optJSONObject("input")?.toString() ?: "{}",
                )
            }
        }
        // Usage is null when the response has no "usage" object.
        val usage = resp.optJSONObject("usage")?.let { TokenUsage(it.optInt("input_tokens"), it.optInt("output_tokens")) }
        return LlmReply(text.toString(), toolCalls, usage, model)
    }

    override suspend fun complete(
        system: String,
        history: List<Turn>,
        tools: List<ToolSpec>,
        onTextDelta: ((String) -> Unit)?,
    ): LlmReply {
        // With no callback there is nothing to stream to, so the non-streaming path is used.
        if (onTextDelta == null) return complete(system, history, tools)
        val body = buildBody(system, history, tools).put("stream", true)
        val text = StringBuilder()
        // content block index -> (id, name, accumulated input_json)
        val toolsById = sortedMapOf<Int, Triple<String, String, StringBuilder>>()
        var inputTokens = 0
        var outputTokens = 0
        Http.postSse(endpoint, headers(), body) { payload ->
            val event = runCatching { JSONObject(payload) }.getOrNull() ?: return@postSse
            // Input tokens are taken from message_start and output tokens from message_delta. A
            // later event overwrites an earlier value. Other event types are ignored.
            when (event.optString("type")) {
                "content_block_start" -> {
                    val block = event.optJSONObject("content_block") ?: return@postSse
                    if (block.optString("type") == "tool_use") {
                        // Only tool_use blocks are registered. Text blocks receive deltas but need
                        // no entry here.
                        toolsById[event.optInt("index")] = Triple(
                            block.optString("id"),
                            block.optString("name"),
                            StringBuilder(),
                        )
                    }
                }
                "content_block_delta" -> {
                    val delta = event.optJSONObject("delta") ?: return@postSse
                    // An input_json_delta for an unregistered index is dropped. Fragments are
                    // joined as raw text, so `{"a":` followed by `1}` becomes `{"a":1}`, and the
                    // result is never parsed here.
                    when (delta.optString("type")) {
                        "text_delta" -> {
                            val chunk = delta.optString("text")
                            if (chunk.isNotEmpty()) {
                                text.append(chunk)
                                // The callback gets each non-empty chunk in arrival order, and the
                                // same chunk is also kept for the final reply text.
                                onTextDelta(chunk)
                            }
                        }
                        "input_json_delta" ->
                            toolsById[event.optInt("index")]?.third
                                ?.append(delta.optString("partial_json"))
                    }
                }
                "message_start" ->
                    event.optJSONObject("message")?.optJSONObject("usage")
                        ?.optInt("input_tokens")?.let { inputTokens = it }
                "message_delta" ->
                    event.optJSONObject("usage")?.optInt("output_tokens")?.let { outputTokens = it }
            }
        }
        // A tool whose input fragments are empty or blank gets "{}" as its arguments.
        val toolCalls = toolsById.values.map { (id, name, args) ->
            ToolCall(id, name, args.toString().ifBlank { "{}" })
        }
        // Unlike the non-streaming path, usage is always set here and reads 0 for any count no
        // event supplied.
        return LlmReply(text.toString(), toolCalls, TokenUsage(inputTokens, outputTokens), model)
    }
}
