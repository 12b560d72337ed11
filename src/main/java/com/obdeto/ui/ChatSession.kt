package com.obdeto.ui

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.obdeto.llm.ImageAttachment
import com.obdeto.llm.ToolCall
import com.obdeto.llm.ToolResultItem
import com.obdeto.llm.Turn
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * One conversation: what the chat shows ([messages]) and what the model is sent ([history]).
 *
 * It is stored as one JSON file in `filesDir/conversations`, with the messages and the history
 * kept as two JSON texts; those texts are exactly what the cloud copy holds (see
 * `TursoSync`'s conversations table), so a pulled conversation is written back unchanged.
 */
class ChatSession(
    val id: String,
    var title: String,
    val createdAt: Long,
    var updatedAt: Long,
) {
    /** Who a chat line belongs to. */
    enum class Role { USER, ASSISTANT, TOOL }

    /** One line of the chat: its author, text and, for the user's, the photos sent with it. */
    data class Message(
        val role: Role,
        val text: String,
        val images: List<ImageAttachment> = emptyList(),
    )

    /** A past conversation as the History screen lists it. */
    data class Summary(val id: String, val title: String, val updatedAt: Long)

    /** The chat lines; observable, so the screen follows a streamed reply. */
    val messages: SnapshotStateList<Message> = mutableStateListOf()

    /** The model's view of the conversation, handed to the agent loop as it is. */
    val history: MutableList<Turn> = mutableListOf()

    /** Set when the conversation is deleted while open, so a late save does not bring it back. */
    var deleted = false

    /** The messages as the JSON text stored locally and in the cloud. */
    fun messagesJson(): String = JSONArray().apply {
        messages.forEach { m ->
            put(JSONObject().put("role", m.role.name).put("text", m.text).put("images", imagesJson(m.images)))
        }
    }.toString()

    /** The model history as the JSON text stored locally and in the cloud. */
    fun historyJson(): String = JSONArray().apply {
        history.forEach { t ->
            put(
                when (t) {
                    is Turn.UserText -> JSONObject().put("type", "user").put("text", t.text)
                        .put("images", imagesJson(t.images))
                    is Turn.Assistant -> JSONObject().put("type", "assistant").put("text", t.text)
                        .put("toolCalls", JSONArray().apply {
                            t.toolCalls.forEach { put(JSONObject().put("id", it.id).put("name", it.name).put("argsJson", it.argsJson)) }
                        })
                    is Turn.ToolResults -> JSONObject().put("type", "tool_results")
                        .put("results", JSONArray().apply {
                            t.results.forEach { put(JSONObject().put("callId", it.callId).put("name", it.name).put("result", it.result)) }
                        })
                },
            )
        }
    }.toString()

    /** The whole conversation as its file holds it. */
    fun toJson(): JSONObject = fileJson(id, title, createdAt, updatedAt, messagesJson(), historyJson())

    companion object {
        /** A new, empty conversation. */
        fun create(): ChatSession {
            val now = System.currentTimeMillis()
            return ChatSession(UUID.randomUUID().toString(), "", now, now)
        }

        /** A title from the first user message: its first line, cut to 60 characters. */
        fun titleFrom(text: String): String {
            val line = text.trim().lineSequence().firstOrNull().orEmpty()
            return if (line.length <= 60) line else line.take(59) + "…"
        }

        /** The file's JSON for a conversation whose messages and history are already JSON texts. */
        fun fileJson(
            id: String, title: String, createdAt: Long, updatedAt: Long,
            messagesJson: String, historyJson: String,
        ): JSONObject = JSONObject()
            .put("id", id)
            .put("title", title)
            .put("createdAt", createdAt)
            .put("updatedAt", updatedAt)
            .put("messages", messagesJson)
            .put("history", historyJson)

        /** Rebuilds a conversation from its parts; the two texts are those of [messagesJson] and [historyJson]. */
        fun fromParts(
            id: String, title: String, createdAt: Long, updatedAt: Long,
            messagesJson: String, historyJson: String,
        ): ChatSession {
            val s = ChatSession(id, title, createdAt, updatedAt)
            val msgs = JSONArray(messagesJson)
            for (i in 0 until msgs.length()) {
                val o = msgs.getJSONObject(i)
                s.messages += Message(Role.valueOf(o.getString("role")), o.optString("text"), images(o.optJSONArray("images")))
            }
            val turns = JSONArray(historyJson)
            for (i in 0 until turns.length()) {
                val o = turns.getJSONObject(i)
                s.history += when (o.getString("type")) {
                    "user" -> Turn.UserText(o.optString("text"), images(o.optJSONArray("images")))
                    "assistant" -> Turn.Assistant(
                        o.optString("text"),
                        o.optJSONArray("toolCalls").objects().map { ToolCall(it.getString("id"), it.getString("name"), it.optString("argsJson", "{}")) },
                    )
                    else -> Turn.ToolResults(
                        o.optJSONArray("results").objects().map { ToolResultItem(it.getString("callId"), it.getString("name"), it.optString("result")) },
                    )
                }
            }
            return s
        }

        /** A conversation from the JSON its file holds. */
        fun fromJson(o: JSONObject): ChatSession = fromParts(
            o.getString("id"), o.optString("title"), o.optLong("createdAt"), o.optLong("updatedAt"),
            o.optString("messages", "[]"), o.optString("history", "[]"),
        )

        /** The folder holding one JSON file per conversation. */
        fun dir(context: Context): File = File(context.filesDir, "conversations").apply { mkdirs() }

        private fun file(context: Context, id: String) = File(dir(context), "$id.json")

        /** Writes [json] (from [toJson] or a pulled copy) as the file of conversation [id]. */
        fun write(context: Context, id: String, json: JSONObject) {
            file(context, id).writeText(json.toString())
        }

        /** The stored conversation [id], or null when there is none. */
        fun load(context: Context, id: String): ChatSession? {
            val f = file(context, id)
            if (!f.exists()) return null
            return fromJson(JSONObject(f.readText()))
        }

        /** Last-updated time of the stored conversation [id], or null when there is none. */
        fun storedUpdatedAt(context: Context, id: String): Long? {
            val f = file(context, id)
            if (!f.exists()) return null
            return JSONObject(f.readText()).optLong("updatedAt")
        }

        /** Removes the file of conversation [id]. */
        fun delete(context: Context, id: String) {
            file(context, id).delete()
        }

        /** Every stored conversation, newest first. */
        fun summaries(context: Context): List<Summary> =
            dir(context).listFiles { f -> f.name.endsWith(".json") }.orEmpty().map { f ->
                val o = JSONObject(f.readText())
                Summary(o.getString("id"), o.optString("title"), o.optLong("updatedAt"))
            }.sortedByDescending { it.updatedAt }

        private fun imagesJson(images: List<ImageAttachment>) = JSONArray().apply {
            images.forEach { put(JSONObject().put("mimeType", it.mimeType).put("base64", it.base64)) }
        }

        private fun images(a: JSONArray?): List<ImageAttachment> =
            a.objects().map { ImageAttachment(it.getString("mimeType"), it.getString("base64")) }

        private fun JSONArray?.objects(): List<JSONObject> =
            if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
    }
}
