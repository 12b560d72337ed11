/*
 * Sends SQL statements to a libSQL database in one batched HTTP POST and turns the JSON reply into
 * rows. The constructor turns the raw database URL into a pipeline endpoint. execute sends one
 * "execute" request per statement followed by a "close" request, then parses each result's column
 * names and cells into Row objects. query and ping are thin wrappers over execute, and an HTTP
 * failure or any statement error is raised as an IOException.
 */
package com.obdeto.data

import com.obdeto.llm.Http
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal libSQL HTTP client for Turso's **batch** endpoint:
 * `POST <db-url>/v2/pipeline` with `Authorization: Bearer <token>`.
 */
class TursoClient(rawUrl: String, private val token: String) {

    private val endpoint: String = run {
        val u = rawUrl.trim().removeSuffix("/")
            .replaceFirst("libsql://", "https://")
            .replaceFirst("wss://", "https://")
        (if (u.startsWith("http")) u else "https://$u") + "/v2/pipeline"
    }

    val configured: Boolean get() = token.isNotBlank() && endpoint.startsWith("https://")

    sealed class Arg {
        data class Text(val v: String) : Arg()
        data class Int64(val v: Long) : Arg()
        data class Real(val v: Double) : Arg()
        object Null : Arg()
    }

    /**
     * Cells are found by column name. An unknown name gives index -1, which getOrNull turns into
     * null, so str returns null and long returns 0; long also returns 0 for text that is not a
     * whole number.
     */
    class Row(private val cols: List<String>, private val values: List<Any?>) {
        fun str(name: String): String? = values.getOrNull(cols.indexOf(name))?.toString()
        fun long(name: String): Long = values.getOrNull(cols.indexOf(name))?.toString()?.toLongOrNull() ?: 0L
    }

    /**
     * Integers are sent as decimal strings, while floats go as JSON numbers.
     */
    private fun argJson(a: Arg): JSONObject = when (a) {
        is Arg.Text -> JSONObject().put("type", "text").put("value", a.v)
        is Arg.Int64 -> JSONObject().put("type", "integer").put("value", a.v.toString())
        is Arg.Real -> JSONObject().put("type", "float").put("value", a.v)
        Arg.Null -> JSONObject().put("type", "null")
    }

    /**
     * Execute one or more SQL statements in a single round-trip. Returns one
     * `List<Row>` per statement that produced a result.
     */
    suspend fun execute(vararg statements: Pair<String, List<Arg>>): List<List<Row>> =
        withContext(Dispatchers.IO) {
            // This check runs on the IO dispatcher before any request body is built.
            if (!configured) throw IOException("Turso is not configured (missing URL or token)")
            val reqs = JSONArray()
            statements.forEach { (sql, args) ->
                reqs.put(
                    JSONObject()
                        .put("type", "execute")
                        .put("stmt", JSONObject().put("sql", sql).put("args", JSONArray().apply { args.forEach { put(argJson(it)) } }))
                )
            }
            // The close request ends the batch after all statements.
            reqs.put(JSONObject().put("type", "close"))
            val body = JSONObject().put("requests", reqs)

            val req = Request.Builder()
                .url(endpoint)
                .header("Authorization", "Bearer $token")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()

            Http.client.newCall(req).execute().use { resp ->
                val txt = resp.body?.string().orEmpty()
                // The error body is cut to 400 characters to keep the message short.
                if (!resp.isSuccessful) throw IOException("Turso HTTP ${resp.code}: ${txt.take(400)}")
                val results = JSONObject(txt).optJSONArray("results") ?: JSONArray()
                val out = mutableListOf<List<Row>>()
                for (i in 0 until results.length()) {
                    val r = results.getJSONObject(i)
                    // The first error result aborts the whole call, and rows already parsed are
                    // discarded.
                    if (r.optString("type") == "error") {
                        val err = r.optJSONObject("error")?.optString("message") ?: "unknown error"
                        throw IOException("Turso SQL error: $err")
                    }
                    // Results without response.result, such as the close reply, are skipped. The
                    // returned list can therefore be shorter than the statement count.
                    val resultObj = r.optJSONObject("response")?.optJSONObject("result") ?: continue
                    val cols = resultObj.optJSONArray("cols")?.let { arr ->
                        (0 until arr.length()).map { arr.getJSONObject(it).optString("name") }
                    } ?: emptyList()
                    val rows = resultObj.optJSONArray("rows") ?: JSONArray()
                    out += (0 until rows.length()).map { ri ->
                        val row = rows.getJSONArray(ri)
                        Row(cols, (0 until row.length()).map { ci ->
                            val cell = row.getJSONObject(ci)
                            // Cells typed "null" become Kotlin null, and others keep their raw
                            // JSON value, which Row reads through toString.
                            if (cell.optString("type") == "null") null else cell.opt("value")
                        })
                    }
                }
                out
            }
        }

    /** Single-statement convenience wrapper. */
    suspend fun query(sql: String, args: List<Arg> = emptyList()): List<Row> =
        execute(sql to args).firstOrNull() ?: emptyList()

    /** Cheap connectivity check. */
    suspend fun ping(): Result<Unit> = runCatching { query("SELECT 1") }.map { }

    companion object {
        fun from(settings: Settings): TursoClient =
            TursoClient(settings.tursoUrl, settings.tursoToken)
    }
}
