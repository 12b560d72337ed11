// Stand-in for the product's hosted cloud sync (cloud.xanadu.example/api/sync, CloudSync's server).
// It keeps, per licence token, the conversations and memories it is sent in memory, with the same
// rules as the Turso branch (conversations last-writer-wins by updated_at, soft deletes), answers
// pulls of rows changed after a cursor, and ranks memories for a vector search by cosine distance.
// It does not check the licence itself: whether hosted mode is on is decided by the app's gate.
package stubs

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object CloudSyncStub {
    const val HOST = "cloud.xanadu.example"
    private const val BASE = "/api/sync"

    /** A stored memory; [embedding] is null when none was sent. */
    class Memory(
        val slug: String, var name: String, var description: String, var content: String,
        var updatedAt: Long, var deleted: Boolean, var embedding: FloatArray?,
    )

    /** Everything one licence token has synced. */
    class Space {
        /** Conversations by id, as the JSON rows pulls return. */
        val conversations = LinkedHashMap<String, JSONObject>()
        val memories = LinkedHashMap<String, Memory>()
    }

    private val spaces = ConcurrentHashMap<String, Space>()

    /** The data stored for [token]; tests read it. */
    fun space(token: String): Space = spaces.computeIfAbsent(token) { Space() }

    fun install() {
        StubServer.route(HOST, BASE) { handle(it) }
    }

    private fun json(code: Int, body: JSONObject) = MockResponse()
        .setResponseCode(code)
        .addHeader("Content-Type", "application/json")
        .setBody(body.toString())

    private fun fail(code: Int, message: String) = json(code, JSONObject().put("error", message))

    private fun handle(req: RecordedRequest): MockResponse {
        val token = req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        if (token.isEmpty()) return fail(401, "license token required")
        val url = req.requestUrl ?: return fail(400, "no URL")
        val path = url.encodedPath.removePrefix(BASE)
        val body = if (req.method == "POST") {
            runCatching { JSONObject(req.body.readUtf8()) }.getOrNull() ?: return fail(400, "body must be JSON")
        } else {
            JSONObject()
        }
        val since = url.queryParameter("since")?.toLongOrNull() ?: 0L
        val space = space(token)
        return synchronized(space) {
            when ("${req.method} $path") {
                "POST /conversations" -> pushConversation(space, body)
                "POST /conversations/delete" -> deleteConversation(space, body)
                "GET /conversations" -> json(
                    200,
                    JSONObject().put(
                        "conversations",
                        JSONArray(space.conversations.values.filter { it.getLong("updated_at") > since }
                            .sortedBy { it.getLong("updated_at") }),
                    ),
                )
                "POST /memories" -> pushMemory(space, body)
                "POST /memories/delete" -> deleteMemory(space, body)
                "GET /memories" -> memories(space.memories.values.filter { it.updatedAt > since }.sortedBy { it.updatedAt })
                "POST /memories/search" -> search(space, body)
                else -> fail(404, "no such endpoint: ${req.method} ${url.encodedPath}")
            }
        }
    }

    private fun pushConversation(space: Space, body: JSONObject): MockResponse {
        val id = body.optString("id")
        if (id.isBlank()) return fail(400, "id is required")
        val stored = space.conversations[id]
        val updatedAt = body.optLong("updated_at")
        // An older copy than the stored one is ignored; created_at stays from the first push.
        if (stored == null || updatedAt >= stored.getLong("updated_at")) {
            space.conversations[id] = JSONObject()
                .put("id", id)
                .put("title", body.optString("title"))
                .put("created_at", stored?.getLong("created_at") ?: body.optLong("created_at"))
                .put("updated_at", updatedAt)
                .put("device_id", body.optString("device_id"))
                .put("deleted", false)
                .put("messages", body.optString("messages", "[]"))
                .put("history", body.optString("history", "[]"))
        }
        return json(200, JSONObject().put("conversation", space.conversations.getValue(id)))
    }

    private fun deleteConversation(space: Space, body: JSONObject): MockResponse {
        val row = space.conversations[body.optString("id")]
            ?: return json(200, JSONObject().put("deleted", 0))
        row.put("deleted", true).put("updated_at", body.optLong("at"))
        return json(200, JSONObject().put("deleted", 1))
    }

    private fun pushMemory(space: Space, body: JSONObject): MockResponse {
        val slug = body.optString("slug")
        if (slug.isBlank()) return fail(400, "slug is required")
        val embedding = body.optJSONArray("embedding")?.let { arr ->
            FloatArray(arr.length()) { arr.getDouble(it).toFloat() }
        }
        // Unlike conversations, every memory push overwrites the stored one.
        space.memories[slug] = Memory(
            slug, body.optString("name"), body.optString("description"), body.optString("content"),
            body.optLong("updated_at"), false, embedding,
        )
        return memories(listOf(space.memories.getValue(slug)))
    }

    private fun deleteMemory(space: Space, body: JSONObject): MockResponse {
        val m = space.memories[body.optString("slug")] ?: return json(200, JSONObject().put("deleted", 0))
        m.deleted = true
        m.updatedAt = body.optLong("at")
        return json(200, JSONObject().put("deleted", 1))
    }

    private fun search(space: Space, body: JSONObject): MockResponse {
        val arr = body.optJSONArray("embedding") ?: return fail(400, "embedding is required")
        val query = FloatArray(arr.length()) { arr.getDouble(it).toFloat() }
        val limit = body.optInt("limit", 8)
        val ranked = space.memories.values
            .filter { !it.deleted && it.embedding?.size == query.size }
            .sortedBy { cosineDistance(it.embedding!!, query) }
            .take(limit)
        return memories(ranked)
    }

    private fun cosineDistance(a: FloatArray, b: FloatArray): Double {
        var dot = 0.0
        var na = 0.0
        var nb = 0.0
        for (i in a.indices) {
            dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i]
        }
        return if (na == 0.0 || nb == 0.0) 1.0 else 1.0 - dot / (sqrt(na) * sqrt(nb))
    }

    private fun memories(list: List<Memory>) = json(
        200,
        JSONObject().put(
            "memories",
            JSONArray(
                list.map {
                    JSONObject().put("slug", it.slug).put("name", it.name).put("description", it.description)
                        .put("content", it.content).put("updated_at", it.updatedAt).put("deleted", it.deleted)
                },
            ),
        ),
    )
}
