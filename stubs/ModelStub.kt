// Stand-in for the model APIs: Anthropic Messages (api.anthropic.com/v1/messages) and the OpenAI
// chat-completions shape (api.openai.com/v1/chat/completions, and Gemini's OpenAI-compatible
// generativelanguage.googleapis.com/v1beta/openai/chat/completions), each as JSON and as SSE.
// It is a plain stand-in, not a model: it answers the last user text by quoting it; a line
// `/tool NAME {json}` in that text makes it call tool NAME with those arguments (one call per such
// line); a tool result is answered with a text quoting it. Usage is counted from the request size.
package stubs

import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object ModelStub {
    /** `/tool NAME {json}`: the tool form a user text can ask for, documented in the README. */
    private val TOOL_FORM = Regex("""/tool\s+([A-Za-z0-9_-]+)[ \t]*(\{.*\})?""")

    private val ids = AtomicInteger()

    /** What the stand-in decided to answer. */
    private sealed class Answer {
        class Text(val text: String) : Answer()
        class Calls(val calls: List<Pair<String, JSONObject>>) : Answer()
    }

    /** Registers the three model endpoints with [StubServer]. */
    fun install() {
        StubServer.route("api.anthropic.com", "/v1/messages", ::anthropic)
        StubServer.route("api.openai.com", "/v1/chat/completions", ::chatCompletions)
        StubServer.route("generativelanguage.googleapis.com", "/v1beta/openai/chat/completions", ::chatCompletions)
    }

    /**
     * The answer to a conversation. [toolResults] (name to result) is non-null when the last
     * message carries tool results; otherwise [userText] is the last user text and [images] the
     * mime types of the images sent with it. [offered] are the tools the request offers.
     */
    private fun decide(
        userText: String,
        images: List<String>,
        toolResults: List<Pair<String, String>>?,
        offered: Set<String>,
    ): Answer {
        if (toolResults != null) {
            return Answer.Text(toolResults.joinToString("\n") { (name, result) -> "$name returned: $result" })
        }
        val asked = TOOL_FORM.findAll(userText).toList()
        if (asked.isNotEmpty()) {
            val calls = mutableListOf<Pair<String, JSONObject>>()
            for (m in asked) {
                val name = m.groupValues[1]
                if (name !in offered) {
                    return Answer.Text("There is no tool named $name here. Tools offered: ${offered.sorted().joinToString()}")
                }
                val raw = m.groupValues[2].ifBlank { "{}" }
                val args = runCatching { JSONObject(raw) }.getOrNull()
                    ?: return Answer.Text("The arguments for $name are not a JSON object: $raw")
                calls += name to args
            }
            return Answer.Calls(calls)
        }
        val said = if (userText.isBlank()) "You sent no text." else "You said: \"${userText.trim()}\"."
        val seen = if (images.isEmpty()) "" else " You sent ${images.size} image(s): ${images.joinToString()}."
        return Answer.Text(said + seen)
    }

    /** Rough token count: about four characters a token, at least one. */
    private fun tokens(chars: Int) = maxOf(1, chars / 4)

    private fun answerChars(answer: Answer) = when (answer) {
        is Answer.Text -> answer.text.length
        is Answer.Calls -> answer.calls.sumOf { it.first.length + it.second.toString().length }
    }

    /** Splits text into word-sized pieces (spaces kept), so a stream arrives in several deltas. */
    private fun pieces(text: String) = text.split(Regex("(?<=\\s)")).filter { it.isNotEmpty() }

    private fun sse(events: List<Pair<String?, JSONObject>>, done: Boolean = false): MockResponse {
        val body = StringBuilder()
        for ((name, data) in events) {
            if (name != null) body.append("event: ").append(name).append('\n')
            body.append("data: ").append(data).append("\n\n")
        }
        if (done) body.append("data: [DONE]\n\n")
        return MockResponse().setHeader("Content-Type", "text/event-stream").setBody(body.toString())
    }

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    // ── Anthropic Messages ──────────────────────────────────────────────

    private fun anthropicError(code: Int, type: String, message: String) =
        json(code, JSONObject().put("type", "error").put("error", JSONObject().put("type", type).put("message", message)))

    private fun anthropic(request: RecordedRequest): MockResponse {
        // Only the presence of x-api-key is checked, so any non-blank value passes, and neither
        // the anthropic-version header nor max_tokens is looked at. The Anthropic API answers an
        // unknown key with 401 and a request missing either of the others with 400, and it can
        // stop with max_tokens, which this stub never does.
        if (request.getHeader("x-api-key").isNullOrBlank()) {
            return anthropicError(401, "authentication_error", "x-api-key header is required")
        }
        val raw = request.body.readUtf8()
        val body = runCatching { JSONObject(raw) }.getOrNull()
            ?: return anthropicError(400, "invalid_request_error", "body is not JSON")
        val messages = body.optJSONArray("messages") ?: JSONArray()
        if (messages.length() == 0) return anthropicError(400, "invalid_request_error", "messages: at least one message is required")
        // Any model name is echoed back as given, whereas the Anthropic API answers a model it
        // does not know with a 404 not_found_error.
        val model = body.optString("model")
        val offered = names(body.optJSONArray("tools")) { it.optString("name") }

        val last = messages.getJSONObject(messages.length() - 1)
        val blocks = last.optJSONArray("content") ?: JSONArray().put(JSONObject().put("type", "text").put("text", last.optString("content")))
        val text = StringBuilder()
        val images = mutableListOf<String>()
        var results: MutableList<Pair<String, String>>? = null
        for (i in 0 until blocks.length()) {
            val block = blocks.getJSONObject(i)
            when (block.optString("type")) {
                "text" -> text.append(if (text.isEmpty()) "" else "\n").append(block.optString("text"))
                "image" -> images += block.optJSONObject("source")?.optString("media_type").orEmpty()
                "tool_result" -> {
                    val name = anthropicToolName(messages, block.optString("tool_use_id"))
                    val content = block.opt("content")
                    // Content is a string or a list of text blocks.
                    val result = if (content is JSONArray) {
                        (0 until content.length()).joinToString("") { content.getJSONObject(it).optString("text") }
                    } else block.optString("content")
                    results = (results ?: mutableListOf()).apply { add(name to result) }
                }
            }
        }
        val answer = decide(text.toString(), images, results, offered)
        // Usage is a character estimate of the whole raw body, JSON syntax included, not a
        // tokenizer count, so a 400-character request always reports 100 input tokens whatever the
        // provider would count.
        val inputTokens = tokens(raw.length)
        val outputTokens = tokens(answerChars(answer))
        val id = "msg_stub_${ids.incrementAndGet()}"
        val stopReason = if (answer is Answer.Calls) "tool_use" else "end_turn"
        val content = JSONArray()
        when (answer) {
            is Answer.Text -> content.put(JSONObject().put("type", "text").put("text", answer.text))
            is Answer.Calls -> for ((name, args) in answer.calls) {
                content.put(
                    JSONObject().put("type", "tool_use").put("id", "toolu_stub_${ids.incrementAndGet()}")
                        .put("name", name).put("input", args),
                )
            }
        }
        if (!body.optBoolean("stream")) {
            return json(
                200,
                JSONObject().put("id", id).put("type", "message").put("role", "assistant").put("model", model)
                    .put("content", content).put("stop_reason", stopReason).put("stop_sequence", JSONObject.NULL)
                    .put("usage", JSONObject().put("input_tokens", inputTokens).put("output_tokens", outputTokens)),
            )
        }
        // The same reply as events: message_start, one start/delta.../stop run per content block,
        // message_delta with the output count, message_stop.
        val events = mutableListOf<Pair<String?, JSONObject>>()
        // The Anthropic stream also sends ping events, and this stub never emits them.
        events += "message_start" to JSONObject().put("type", "message_start").put(
            "message",
            JSONObject().put("id", id).put("type", "message").put("role", "assistant").put("model", model)
                .put("content", JSONArray())
                .put("usage", JSONObject().put("input_tokens", inputTokens).put("output_tokens", 1)),
        )
        for (index in 0 until content.length()) {
            val block = content.getJSONObject(index)
            val isText = block.optString("type") == "text"
            val start = if (isText) JSONObject().put("type", "text").put("text", "")
            else JSONObject(block.toString()).put("input", JSONObject())
            events += "content_block_start" to JSONObject().put("type", "content_block_start").put("index", index).put("content_block", start)
            val deltas = if (isText) {
                pieces(block.optString("text")).map { JSONObject().put("type", "text_delta").put("text", it) }
            } else {
                val args = block.getJSONObject("input").toString()
                listOf(args.take(args.length / 2), args.drop(args.length / 2))
                    .map { JSONObject().put("type", "input_json_delta").put("partial_json", it) }
            }
            for (delta in deltas) {
                events += "content_block_delta" to JSONObject().put("type", "content_block_delta").put("index", index).put("delta", delta)
            }
            events += "content_block_stop" to JSONObject().put("type", "content_block_stop").put("index", index)
        }
        events += "message_delta" to JSONObject().put("type", "message_delta")
            .put("delta", JSONObject().put("stop_reason", stopReason).put("stop_sequence", JSONObject.NULL))
            .put("usage", JSONObject().put("output_tokens", outputTokens))
        events += "message_stop" to JSONObject().put("type", "message_stop")
        return sse(events)
    }

    /** The name of the tool_use block with [id] in an earlier message, or "tool" if none has it. */
    private fun anthropicToolName(messages: JSONArray, id: String): String {
        for (i in messages.length() - 1 downTo 0) {
            val content = messages.getJSONObject(i).optJSONArray("content") ?: continue
            for (j in 0 until content.length()) {
                val block = content.getJSONObject(j)
                if (block.optString("type") == "tool_use" && block.optString("id") == id) return block.optString("name")
            }
        }
        return "tool"
    }

    private fun names(tools: JSONArray?, name: (JSONObject) -> String): Set<String> =
        (0 until (tools?.length() ?: 0)).map { name(tools!!.getJSONObject(it)) }.toSet()

    // ── OpenAI chat completions (OpenAI, Gemini, ChatGPT sign-in) ───────

    private fun openAiError(code: Int, type: String, message: String) =
        json(code, JSONObject().put("error", JSONObject().put("message", message).put("type", type).put("code", type)))

    private fun chatCompletions(request: RecordedRequest): MockResponse {
        // Any non-blank bearer value passes, whereas OpenAI answers a key it does not know with
        // 401 invalid_api_key.
        val bearer = request.getHeader("Authorization").orEmpty().removePrefix("Bearer").trim()
        if (bearer.isBlank()) return openAiError(401, "invalid_api_key", "You didn't provide an API key.")
        val raw = request.body.readUtf8()
        val body = runCatching { JSONObject(raw) }.getOrNull()
            ?: return openAiError(400, "invalid_request_error", "body is not JSON")
        val messages = body.optJSONArray("messages") ?: JSONArray()
        if (messages.length() == 0) return openAiError(400, "invalid_request_error", "messages must not be empty")
        // Any model name is echoed back, whereas OpenAI answers an unknown model with a 404 error.
        val model = body.optString("model")
        val offered = names(body.optJSONArray("tools")) { it.optJSONObject("function")?.optString("name").orEmpty() }

        // Trailing "tool" messages are the results of the last assistant turn's calls.
        var results: MutableList<Pair<String, String>>? = null
        var i = messages.length() - 1
        while (i >= 0 && messages.getJSONObject(i).optString("role") == "tool") i--
        if (i < messages.length() - 1) {
            val calls = messages.optJSONObject(i)?.optJSONArray("tool_calls") ?: JSONArray()
            results = mutableListOf()
            for (k in i + 1 until messages.length()) {
                val msg = messages.getJSONObject(k)
                val id = msg.optString("tool_call_id")
                val name = (0 until calls.length()).map { calls.getJSONObject(it) }
                    .firstOrNull { it.optString("id") == id }?.optJSONObject("function")?.optString("name") ?: "tool"
                results.add(name to msg.optString("content"))
            }
        }
        // Otherwise the last user message: a string, or text and image_url parts.
        val text = StringBuilder()
        val images = mutableListOf<String>()
        if (results == null) {
            val user = (messages.length() - 1 downTo 0).map { messages.getJSONObject(it) }
                .firstOrNull { it.optString("role") == "user" }
            val content = user?.opt("content")
            if (content is JSONArray) {
                for (k in 0 until content.length()) {
                    val part = content.getJSONObject(k)
                    when (part.optString("type")) {
                        "text" -> text.append(if (text.isEmpty()) "" else "\n").append(part.optString("text"))
                        "image_url" -> images += part.optJSONObject("image_url")?.optString("url").orEmpty()
                            .removePrefix("data:").substringBefore(";")
                    }
                }
            } else if (content is String) text.append(content)
        }
        val answer = decide(text.toString(), images, results, offered)
        // This is the same four-characters-a-token estimate over the raw body as in the Anthropic
        // path, not the provider's tokenizer count.
        val inputTokens = tokens(raw.length)
        val outputTokens = tokens(answerChars(answer))
        val usage = JSONObject().put("prompt_tokens", inputTokens).put("completion_tokens", outputTokens)
            .put("total_tokens", inputTokens + outputTokens)
        val id = "chatcmpl-stub-${ids.incrementAndGet()}"
        val finish = if (answer is Answer.Calls) "tool_calls" else "stop"
        val calls = JSONArray()
        if (answer is Answer.Calls) {
            for ((name, args) in answer.calls) {
                calls.put(
                    JSONObject().put("id", "call_stub_${ids.incrementAndGet()}").put("type", "function")
                        .put("function", JSONObject().put("name", name).put("arguments", args.toString())),
                )
            }
        }
        val replyText = (answer as? Answer.Text)?.text

        if (!body.optBoolean("stream")) {
            val message = JSONObject().put("role", "assistant").put("content", replyText ?: JSONObject.NULL)
            if (calls.length() > 0) message.put("tool_calls", calls)
            return json(
                200,
                JSONObject().put("id", id).put("object", "chat.completion").put("model", model)
                    .put("created", System.currentTimeMillis() / 1000)
                    .put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", message).put("finish_reason", finish)))
                    .put("usage", usage),
            )
        }
        // These chunks have no created field, which OpenAI's chat.completion.chunk objects carry.
        fun chunk(delta: JSONObject, finishReason: String? = null) = null to JSONObject()
            .put("id", id).put("object", "chat.completion.chunk").put("model", model)
            .put(
                "choices",
                JSONArray().put(JSONObject().put("index", 0).put("delta", delta).put("finish_reason", finishReason ?: JSONObject.NULL)),
            )
        val events = mutableListOf<Pair<String?, JSONObject>>()
        events += chunk(JSONObject().put("role", "assistant").put("content", ""))
        if (replyText != null) {
            for (piece in pieces(replyText)) events += chunk(JSONObject().put("content", piece))
        }
        // Each call starts with its id and name, then its arguments follow in two pieces.
        for (index in 0 until calls.length()) {
            val call = calls.getJSONObject(index)
            val fn = call.getJSONObject("function")
            val args = fn.getString("arguments")
            events += chunk(
                JSONObject().put(
                    "tool_calls",
                    JSONArray().put(
                        JSONObject().put("index", index).put("id", call.getString("id")).put("type", "function")
                            .put("function", JSONObject().put("name", fn.getString("name")).put("arguments", "")),
                    ),
                ),
            )
            for (part in listOf(args.take(args.length / 2), args.drop(args.length / 2))) {
                events += chunk(
                    JSONObject().put(
                        "tool_calls",
                        JSONArray().put(JSONObject().put("index", index).put("function", JSONObject().put("arguments", part))),
                    ),
                )
            }
        }
        events += chunk(JSONObject(), finish)
        // Usage comes in a last chunk with no choices, and only when the request asked for it.
        if (body.optJSONObject("stream_options")?.optBoolean("include_usage") == true) {
            events += null to JSONObject().put("id", id).put("object", "chat.completion.chunk").put("model", model)
                .put("choices", JSONArray()).put("usage", usage)
        }
        return sse(events, done = true)
    }
}
