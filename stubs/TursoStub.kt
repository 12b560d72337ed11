// Stand-in for a Turso database (libSQL's Hrana-over-HTTP `/v2/pipeline`, at the URL the user sets,
// here https://turso.example). Each bearer token gets its own in-memory SQLite database (through
// sqlite-jdbc) on which the pipeline's statements really run. libSQL's vector functions are
// provided as SQLite functions so TursoSync's SQL runs unchanged: `vector32(text)` packs a
// "[0.5,-1.0]" array into a little-endian float32 blob, `vector_distance_cos(a, b)` is 1 - cosine
// similarity, and `libsql_vector_idx(x)` returns its argument so the vector index can be created.
package stubs

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.SQLException
import java.sql.Types
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.sqlite.Function

object TursoStub {
    const val HOST = "turso.example"

    /** One database per token, as Turso issues a token per database. */
    private val databases = ConcurrentHashMap<String, Connection>()

    fun install() {
        StubServer.route(HOST, "/v2/pipeline") { pipeline(it) }
    }

    /** The database behind [token], created on first use; tests query it directly. */
    fun database(token: String): Connection = databases.computeIfAbsent(token) {
        DriverManager.getConnection("jdbc:sqlite::memory:").also { registerVectorFunctions(it) }
    }

    private fun json(code: Int, body: JSONObject) = MockResponse()
        .setResponseCode(code)
        .addHeader("Content-Type", "application/json")
        .setBody(body.toString())

    private fun pipeline(req: RecordedRequest): MockResponse {
        if (req.method != "POST") return json(405, JSONObject().put("error", "pipeline takes POST"))
        val token = req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        // Any non-empty token is accepted and gets a fresh empty database, whereas Turso verifies
        // the token and refuses an unknown one.
        if (token.isEmpty()) return json(401, JSONObject().put("error", "Unauthorized: missing bearer token"))
        val body = runCatching { JSONObject(req.body.readUtf8()) }.getOrNull()
            ?: return json(400, JSONObject().put("error", "body must be JSON"))
        val requests = body.optJSONArray("requests")
            ?: return json(400, JSONObject().put("error", "requests missing"))
        val db = database(token)
        val results = JSONArray()
        // Statements of one pipeline run in order on one connection; a failing one is reported in
        // its slot and the rest still run, as Hrana does.
        synchronized(db) {
            for (i in 0 until requests.length()) {
                val r = requests.getJSONObject(i)
                results.put(
                    when (val type = r.optString("type")) {
                        "execute" -> try {
                            ok(JSONObject().put("type", "execute").put("result", execute(db, r.getJSONObject("stmt"))))
                        } catch (e: SQLException) {
                            // Every SQL failure is reported with the code SQLITE_ERROR, while
                            // libSQL passes on the specific SQLite code, such as a constraint
                            // error.
                            error(e.message ?: "SQL error", "SQLITE_ERROR")
                        }
                        "close" -> ok(JSONObject().put("type", "close"))
                        else -> error("unsupported request type '$type'", "UNSUPPORTED")
                    },
                )
            }
        }
        // The baton is always null, so the client is never given a stream to continue, whereas
        // Hrana returns one while the stream is open. Here the per-token connection itself
        // persists between requests.
        return json(200, JSONObject().put("baton", JSONObject.NULL).put("base_url", JSONObject.NULL).put("results", results))
    }

    private fun ok(response: JSONObject) = JSONObject().put("type", "ok").put("response", response)

    private fun error(message: String, code: String) =
        JSONObject().put("type", "error").put("error", JSONObject().put("message", message).put("code", code))

    /** Run one statement; the result has Hrana's shape (cols, rows of typed cells, counts). */
    private fun execute(db: Connection, stmt: JSONObject): JSONObject {
        val sql = stmt.getString("sql")
        db.prepareStatement(sql).use { ps ->
            val args = stmt.optJSONArray("args") ?: JSONArray()
            for (i in 0 until args.length()) bind(ps, i + 1, args.getJSONObject(i))
            val cols = JSONArray()
            val rows = JSONArray()
            var affected = 0
            if (ps.execute()) {
                ps.resultSet.use { rs ->
                    val meta = rs.metaData
                    for (c in 1..meta.columnCount) {
                        cols.put(JSONObject().put("name", meta.getColumnName(c)).put("decltype", meta.getColumnTypeName(c)))
                    }
                    while (rs.next()) {
                        rows.put(JSONArray().apply { for (c in 1..meta.columnCount) put(cell(rs.getObject(c))) })
                    }
                }
            } else {
                affected = ps.updateCount.coerceAtLeast(0)
            }
            val lastRowId = db.createStatement().use { s ->
                s.executeQuery("SELECT last_insert_rowid()").use { if (it.next()) it.getLong(1) else 0L }
            }
            return JSONObject()
                .put("cols", cols)
                .put("rows", rows)
                .put("affected_row_count", affected)
                .put("last_insert_rowid", lastRowId.toString())
        }
    }

    /** Hrana values: integers travel as decimal strings, blobs as base64. */
    private fun bind(ps: PreparedStatement, index: Int, arg: JSONObject) {
        when (arg.optString("type")) {
            "integer" -> ps.setLong(index, arg.get("value").toString().toLong())
            "float" -> ps.setDouble(index, arg.getDouble("value"))
            "text" -> ps.setString(index, arg.getString("value"))
            "blob" -> ps.setBytes(index, Base64.getDecoder().decode(arg.getString("base64")))
            "null" -> ps.setNull(index, Types.NULL)
            else -> throw SQLException("unknown value type '${arg.optString("type")}'")
        }
    }

    private fun cell(v: Any?): JSONObject = when (v) {
        null -> JSONObject().put("type", "null")
        is Int, is Long -> JSONObject().put("type", "integer").put("value", v.toString())
        is Float, is Double -> JSONObject().put("type", "float").put("value", (v as Number).toDouble())
        is ByteArray -> JSONObject().put("type", "blob").put("base64", Base64.getEncoder().encodeToString(v))
        else -> JSONObject().put("type", "text").put("value", v.toString())
    }

    // ---------- libSQL vector functions ----------

    private fun registerVectorFunctions(db: Connection) {
        Function.create(db, "vector32", object : Function() {
            override fun xFunc() {
                when (value_type(0)) {
                    SQLITE_NULL -> result()
                    SQLITE_BLOB -> result(value_blob(0))
                    else -> result(pack(parse(value_text(0))))
                }
            }
        }, 1, Function.FLAG_DETERMINISTIC)
        Function.create(db, "vector_distance_cos", object : Function() {
            override fun xFunc() {
                if (value_type(0) == SQLITE_NULL || value_type(1) == SQLITE_NULL) return result()
                val a = vectorArg(0)
                val b = vectorArg(1)
                if (a.size != b.size) return error("vector_distance_cos: vectors of different dimensions (${a.size} and ${b.size})")
                var dot = 0.0
                var na = 0.0
                var nb = 0.0
                for (i in a.indices) {
                    dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i]
                }
                // A zero vector has no direction; it counts as unrelated to everything.
                result(if (na == 0.0 || nb == 0.0) 1.0 else 1.0 - dot / (sqrt(na) * sqrt(nb)))
            }

            private fun vectorArg(i: Int): FloatArray =
                if (value_type(i) == SQLITE_BLOB) unpack(value_blob(i)) else parse(value_text(i))
        }, 2, Function.FLAG_DETERMINISTIC)
        // The index marker takes optional settings after the column (e.g. 'metric=cosine').
        Function.create(db, "libsql_vector_idx", object : Function() {
            override fun xFunc() {
                when (value_type(0)) {
                    SQLITE_NULL -> result()
                    SQLITE_BLOB -> result(value_blob(0))
                    else -> result(value_text(0))
                }
            }
        }, -1, Function.FLAG_DETERMINISTIC)
    }

    private const val SQLITE_BLOB = 4
    private const val SQLITE_NULL = 5

    /** "[0.5,-1.0]" to floats; anything else is an SQL error, as in libSQL. */
    private fun parse(text: String): FloatArray {
        val inner = text.trim().removePrefix("[").removeSuffix("]").trim()
        if (inner.isEmpty()) return FloatArray(0)
        return inner.split(",").map {
            it.trim().toFloatOrNull() ?: throw SQLException("vector32: invalid number '${it.trim()}'")
        }.toFloatArray()
    }

    private fun pack(v: FloatArray): ByteArray =
        ByteBuffer.allocate(v.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { v.forEach { putFloat(it) } }.array()

    private fun unpack(b: ByteArray): FloatArray {
        val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        return FloatArray(b.size / 4) { buf.getFloat() }
    }
}
