/*
 * Pushes local conversation and memory writes to a libSQL database one row at a time, pulls back
 * rows changed after a timestamp, and ranks memories by vector similarity. Callers run
 * ensureSchema first so the tables and indexes exist. Every call takes a TursoClient and a userId,
 * and that userId scopes each read and write. Deletes are soft: they set deleted = 1 and a new
 * updated_at, so later pulls return them as tombstones. Memory vectors come from embed and are
 * sent as bracketed text that vector32 turns into the stored blob.
 */
package com.obdeto.data

import com.obdeto.llm.Http
import org.json.JSONObject

/**
 * 把对话记录与记忆条目同步到 Turso（基于 libSQL 的云 SQLite）。
 *
 * 负责把本地写入逐条推送上云，并把远端变更过的行拉回本地。
 * 对话按 user_id+id、记忆按 user_id+slug 逐条 upsert。
 *
 * 语义检索同样在这个库里完成。向量用 libSQL 原生 `vector32` 列，并按
 * `vector_distance_cos` 余弦距离排序。
 */
object TursoSync {
    /**
     * Sets the fixed width of the F32_BLOB embedding column, so vectors from EMBED_MODEL need this
     * many elements.
     */
    const val EMBED_DIMS = 1536
    const val EMBED_MODEL = "text-embedding-3-small"

    /** 单用户部署时使用的哨兵 user_id。 */
    const val SELF_USER = "self"

    /**
     * The statements run in list order, so each table is created before its index. IF NOT EXISTS
     * makes re-running harmless. The (user_id, updated_at) indexes match the WHERE clauses of the
     * pull queries.
     */
    private val CREATE_SQL = listOf(
        // 对话记录整条作为 JSON 文本存储（messages + history）。
        """
      CREATE TABLE IF NOT EXISTS conversations (
        id          TEXT NOT NULL,
        user_id     TEXT NOT NULL DEFAULT '',
        title       TEXT NOT NULL DEFAULT '',
        created_at  INTEGER NOT NULL,
        updated_at  INTEGER NOT NULL,
        device_id   TEXT NOT NULL DEFAULT '',
        deleted     INTEGER NOT NULL DEFAULT 0,
        -- The rendered messages and the raw LLM turns, stored exactly as the local file
        -- encodes them. Keeping the same JSON shape means one encoder, and no risk of the
        -- cloud copy and the local copy drifting apart in structure.
        messages    TEXT NOT NULL DEFAULT '[]',
        history     TEXT NOT NULL DEFAULT '[]',
        PRIMARY KEY (user_id, id)
      )
    """.trimIndent(),
        "CREATE INDEX IF NOT EXISTS conversations_updated ON conversations(user_id, updated_at)",
        """
      CREATE TABLE IF NOT EXISTS memories (
        slug        TEXT NOT NULL,
        user_id     TEXT NOT NULL DEFAULT '',
        name        TEXT NOT NULL,
        description TEXT NOT NULL DEFAULT '',
        content     TEXT NOT NULL DEFAULT '',
        updated_at  INTEGER NOT NULL,
        deleted     INTEGER NOT NULL DEFAULT 0,
        -- Native libSQL vector column: semantic memory search lives in the same database,
        -- so there is no separate vector service to run or keep in sync.
        embedding   F32_BLOB($EMBED_DIMS),
        PRIMARY KEY (user_id, slug)
      )
    """.trimIndent(),
        "CREATE INDEX IF NOT EXISTS memories_updated ON memories(user_id, updated_at)",
    )

    /**
     * The messages and history arrive as raw JSON strings, unparsed, in the same shape the local
     * file uses.
     */
    class RemoteConversation(
        val id: String,
        val title: String,
        val createdAt: Long,
        val updatedAt: Long,
        val deleted: Boolean,
        val messagesJson: String,
        val historyJson: String,
    )

    /**
     * Carries no embedding, because the pull and search queries never select that column.
     */
    class RemoteMemory(
        val slug: String,
        val name: String,
        val description: String,
        val content: String,
        val updatedAt: Long,
        val deleted: Boolean,
    )

    /** 建表——幂等操作，每次同步都可执行。 */
    suspend fun ensureSchema(client: TursoClient) {
        // Each CREATE statement is paired with an empty argument list and all are sent in a single
        // execute call. A failure here reaches the caller, unlike the vector index below.
        client.execute(*CREATE_SQL.map { it to emptyList<TursoClient.Arg>() }.toTypedArray())
        // best-effort：向量索引只在支持向量的库上能建成，失败时忽略。
        runCatching {
            // runCatching catches every exception from this call, so ensureSchema returns normally
            // whether or not the index was built.
            client.query(
                "CREATE INDEX IF NOT EXISTS memories_vec ON memories(libsql_vector_idx(embedding))",
            )
        }
    }

    // ---------- conversations ----------

    /**
     * 插入或更新一条对话记录。按 user_id+id upsert;仅当推送的版本不旧于远端现有版本时才应用
     * (谓词 where excluded.updated_at >= conversations.updated_at)。
     */
    suspend fun pushConversation(
        client: TursoClient, userId: String, id: String, title: String,
        createdAt: Long, updatedAt: Long, deviceId: String,
        messagesJson: String, historyJson: String,
    ) {
        // The guard applies only on conflict. With a remote updated_at of 200, a push at 150
        // leaves the row untouched, while a push at 200 wins because ties count. created_at is
        // never updated, so the first creation time stays. deleted = 0 means a newer push revives
        // a tombstoned row.
        client.query(
            """
        INSERT INTO conversations (id, user_id, title, created_at, updated_at, device_id, messages, history, deleted)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0)
        ON CONFLICT(user_id, id) DO UPDATE SET
          title = excluded.title,
          updated_at = excluded.updated_at,
          device_id = excluded.device_id,
          messages = excluded.messages,
          history = excluded.history,
          deleted = 0
        WHERE excluded.updated_at >= conversations.updated_at
      """.trimIndent(),
            listOf(
                TursoClient.Arg.Text(id), TursoClient.Arg.Text(userId), TursoClient.Arg.Text(title),
                TursoClient.Arg.Int64(createdAt), TursoClient.Arg.Int64(updatedAt),
                TursoClient.Arg.Text(deviceId), TursoClient.Arg.Text(messagesJson),
                TursoClient.Arg.Text(historyJson),
            ),
        )
    }

    /**
     * There is no timestamp guard, and if no row matches, nothing is written, so no tombstone
     * exists for a conversation that was never pushed.
     */
    suspend fun markConversationDeleted(client: TursoClient, userId: String, id: String, at: Long) {
        client.query(
            "UPDATE conversations SET deleted = 1, updated_at = ? WHERE user_id = ? AND id = ?",
            listOf(TursoClient.Arg.Int64(at), TursoClient.Arg.Text(userId), TursoClient.Arg.Text(id)),
        )
    }

    /** 拉取 [since] 时间戳（exclusive）之后发生变更的全部对话记录。 */
    suspend fun pullConversations(client: TursoClient, userId: String, since: Long): List<RemoteConversation> {
        // since is exclusive: with since = 100, rows at 100 and 101 return only 101. Ascending
        // order puts the largest updated_at last.
        val rows = client.query(
            "SELECT id, title, created_at, updated_at, deleted, messages, history FROM conversations " +
                "WHERE user_id = ? AND updated_at > ? ORDER BY updated_at",
            listOf(TursoClient.Arg.Text(userId), TursoClient.Arg.Int64(since)),
        )
        // Null text columns fall back to empty strings or "[]", and rows whose id is blank are
        // dropped.
        return rows.map {
            RemoteConversation(
                id = it.str("id") ?: "",
                title = it.str("title") ?: "",
                createdAt = it.long("created_at"),
                updatedAt = it.long("updated_at"),
                deleted = it.long("deleted") != 0L,
                messagesJson = it.str("messages") ?: "[]",
                historyJson = it.str("history") ?: "[]",
            )
        }.filter { it.id.isNotBlank() }
    }

    // ---------- memories ----------

    suspend fun pushMemory(
        client: TursoClient, userId: String, slug: String, name: String, description: String,
        content: String, updatedAt: Long, embedding: FloatArray?,
    ) {
        // The ? placeholder is added only when a vector exists, so the SQL has 6 or 7 placeholders
        // to match the 6 or 7 args.
        val vecExpr = if (embedding != null) "vector32(?)" else "NULL"
        val args = mutableListOf<TursoClient.Arg>(
            TursoClient.Arg.Text(slug), TursoClient.Arg.Text(userId), TursoClient.Arg.Text(name),
            TursoClient.Arg.Text(description), TursoClient.Arg.Text(content),
            TursoClient.Arg.Int64(updatedAt),
        )
        // For example, [0.1f, 0.2f] becomes the text "[0.1,0.2]".
        if (embedding != null) {
            // libSQL vector32() takes the JSON-ish text form of the vector array.
            args += TursoClient.Arg.Text(embedding.joinToString(",", prefix = "[", postfix = "]"))
        }
        // Unlike pushConversation, there is no updated_at guard, so the last push wins whatever
        // its timestamp. A push with a null embedding also clears any stored vector, because
        // embedding takes excluded.embedding.
        client.query(
            """
              INSERT INTO memories (slug, user_id, name, description, content, updated_at, deleted, embedding)
              VALUES (?, ?, ?, ?, ?, ?, 0, $vecExpr)
              ON CONFLICT(user_id, slug) DO UPDATE SET
                name = excluded.name,
                description = excluded.description,
                content = excluded.content,
                updated_at = excluded.updated_at,
                embedding = excluded.embedding,
                deleted = 0
            """.trimIndent(),
            args,
        )
    }

    /**
     * Like the conversation delete, this is unguarded and touches only an existing row.
     */
    suspend fun markMemoryDeleted(client: TursoClient, userId: String, slug: String, at: Long) {
        client.query(
            "UPDATE memories SET deleted = 1, updated_at = ? WHERE user_id = ? AND slug = ?",
            listOf(TursoClient.Arg.Int64(at), TursoClient.Arg.Text(userId), TursoClient.Arg.Text(slug)),
        )
    }

    /**
     * Uses the same exclusive since cursor and ascending order as pullConversations.
     */
    suspend fun pullMemories(client: TursoClient, userId: String, since: Long): List<RemoteMemory> {
        val rows = client.query(
            "SELECT slug, name, description, content, updated_at, deleted FROM memories " +
                "WHERE user_id = ? AND updated_at > ? ORDER BY updated_at",
            listOf(TursoClient.Arg.Text(userId), TursoClient.Arg.Int64(since)),
        )
        // Missing text columns become empty strings, and rows with a blank slug are dropped.
        return rows.map {
            RemoteMemory(
                slug = it.str("slug") ?: "",
                name = it.str("name") ?: "",
                description = it.str("description") ?: "",
                content = it.str("content") ?: "",
                updatedAt = it.long("updated_at"),
                deleted = it.long("deleted") != 0L,
            )
        }.filter { it.slug.isNotBlank() }
    }

    /**
     * 语义搜索——按 libSQL 向量余弦距离排序，按 `user_id` 限定，跳过已删除和无向量的记忆。
     */
    suspend fun searchMemoriesByVector(
        client: TursoClient, userId: String, embedding: FloatArray, limit: Int = 8,
    ): List<RemoteMemory> {
        // Cosine distance is smaller for closer vectors, so ascending order returns the nearest
        // memories first, at most limit of them (default 8). The query vector uses the same
        // bracketed text form as pushMemory.
        val rows = client.query(
            """
        SELECT slug, name, description, content, updated_at, deleted
        FROM memories
        WHERE user_id = ? AND deleted = 0 AND embedding IS NOT NULL
        ORDER BY vector_distance_cos(embedding, vector32(?))
        LIMIT ?
      """.trimIndent(),
            listOf(
                TursoClient.Arg.Text(userId),
                TursoClient.Arg.Text(embedding.joinToString(",", prefix = "[", postfix = "]")),
                TursoClient.Arg.Int64(limit.toLong()),
            ),
        )
        // deleted is set to false directly because the WHERE clause already excludes deleted rows.
        // Unlike the pulls, blank slugs are not filtered here.
        return rows.map {
            RemoteMemory(
                slug = it.str("slug") ?: "",
                name = it.str("name") ?: "",
                description = it.str("description") ?: "",
                content = it.str("content") ?: "",
                updatedAt = it.long("updated_at"),
                deleted = false,
            )
        }
    }

    /** 用 EMBED_MODEL 给一段文本向量化（返回嵌入向量，
     * 或在失败/空输入时返回 null）。 */
    suspend fun embed(apiKey: String, text: String): FloatArray? {
        // A blank key or blank text returns null with no network request.
        if (apiKey.isBlank() || text.isBlank()) return null
        // Any failure, whether the HTTP call or a missing or malformed JSON field, becomes null
        // through getOrNull.
        return runCatching {
            val resp = Http.postJson(
                "https://api.openai.com/v1/embeddings",
                mapOf("Authorization" to "Bearer $apiKey"),
                JSONObject().put("model", EMBED_MODEL).put("input", text.take(8000)),
            )
            // A single input string is sent, so only the first entry of data is read.
            val arr = resp.getJSONArray("data").getJSONObject(0).getJSONArray("embedding")
            // JSON numbers are read as doubles and narrowed to Float, one element per array entry.
            FloatArray(arr.length()) { i -> arr.getDouble(i).toFloat() }
        }.getOrNull()
    }
}
