package com.obdeto.data

import com.obdeto.llm.Http
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hosted mode of [CloudStore]: the same conversation and memory sync as [TursoSync], kept on the
 * product's own cloud and addressed with the license token instead of a database of the user's.
 * The server keeps one space per license, so no user id is sent.
 */
object CloudSync {
    const val CLOUD_API_BASE = "https://cloud.xanadu.example/api/sync"

    private fun auth(token: String) = mapOf(
        "Authorization" to "Bearer $token",
        "Content-Type" to "application/json",
    )

    /** Vectors travel as JSON number arrays. */
    private fun vector(embedding: FloatArray) = JSONArray().apply { embedding.forEach { put(it.toDouble()) } }

    /** Same last-writer-wins rule as the Turso branch: an older updatedAt than stored is ignored. */
    suspend fun pushConversation(
        token: String, id: String, title: String, createdAt: Long, updatedAt: Long,
        deviceId: String, messagesJson: String, historyJson: String,
    ) {
        Http.postJson(
            "$CLOUD_API_BASE/conversations",
            auth(token),
            JSONObject()
                .put("id", id).put("title", title)
                .put("created_at", createdAt).put("updated_at", updatedAt)
                .put("device_id", deviceId)
                .put("messages", messagesJson).put("history", historyJson),
        )
    }

    /** Soft delete: the row stays, stamped [at], so other devices pull the deletion. */
    suspend fun markConversationDeleted(token: String, id: String, at: Long) {
        Http.postJson(
            "$CLOUD_API_BASE/conversations/delete",
            auth(token),
            JSONObject().put("id", id).put("at", at),
        )
    }

    /** Conversations changed after [since] (exclusive), oldest change first. */
    suspend fun pullConversations(token: String, since: Long): List<TursoSync.RemoteConversation> {
        val items = Http.getJson("$CLOUD_API_BASE/conversations?since=$since", auth(token))
            .optJSONArray("conversations") ?: JSONArray()
        return (0 until items.length()).map { i ->
            val o = items.getJSONObject(i)
            TursoSync.RemoteConversation(
                id = o.optString("id"),
                title = o.optString("title"),
                createdAt = o.optLong("created_at"),
                updatedAt = o.optLong("updated_at"),
                deleted = o.optBoolean("deleted"),
                messagesJson = o.optString("messages", "[]"),
                historyJson = o.optString("history", "[]"),
            )
        }.filter { it.id.isNotBlank() }
    }

    suspend fun pushMemory(
        token: String, slug: String, name: String, description: String, content: String,
        updatedAt: Long, embedding: FloatArray,
    ) {
        Http.postJson(
            "$CLOUD_API_BASE/memories",
            auth(token),
            JSONObject()
                .put("slug", slug).put("name", name).put("description", description)
                .put("content", content).put("updated_at", updatedAt)
                .put("embedding", vector(embedding)),
        )
    }

    suspend fun markMemoryDeleted(token: String, slug: String, at: Long) {
        Http.postJson(
            "$CLOUD_API_BASE/memories/delete",
            auth(token),
            JSONObject().put("slug", slug).put("at", at),
        )
    }

    suspend fun pullMemories(token: String, since: Long): List<TursoSync.RemoteMemory> =
        memories(Http.getJson("$CLOUD_API_BASE/memories?since=$since", auth(token)))

    /** Nearest memories by cosine distance, closest first; deleted ones are never returned. */
    suspend fun searchMemoriesByVector(
        token: String, embedding: FloatArray, limit: Int = 8,
    ): List<TursoSync.RemoteMemory> =
        memories(
            Http.postJson(
                "$CLOUD_API_BASE/memories/search",
                auth(token),
                JSONObject().put("embedding", vector(embedding)).put("limit", limit),
            ),
        )

    private fun memories(resp: JSONObject): List<TursoSync.RemoteMemory> {
        val items = resp.optJSONArray("memories") ?: JSONArray()
        return (0 until items.length()).map { i ->
            val o = items.getJSONObject(i)
            TursoSync.RemoteMemory(
                slug = o.optString("slug"),
                name = o.optString("name"),
                description = o.optString("description"),
                content = o.optString("content"),
                updatedAt = o.optLong("updated_at"),
                deleted = o.optBoolean("deleted"),
            )
        }.filter { it.slug.isNotBlank() }
    }
}
