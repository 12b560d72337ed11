package com.obdeto.llm

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * JSON over HTTPS for every server the app talks to, through one shared OkHttp client.
 * A non-2xx answer throws an [IOException] reading "HTTP <code>: <body>", so callers can look
 * for the status code in the message.
 */
object Http {
    /**
     * The shared client. The read timeout is long because a model can think for a minute
     * before its first byte arrives.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** GET [url] and parse the answer as a JSON object. */
    suspend fun getJson(url: String, headers: Map<String, String> = emptyMap()): JSONObject =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.get().build()
            client.newCall(request).execute().use { JSONObject(bodyOrThrow(it)) }
        }

    /** POST [body] as JSON to [url] and parse the answer as a JSON object. */
    suspend fun postJson(url: String, headers: Map<String, String>, body: JSONObject): JSONObject =
        withContext(Dispatchers.IO) {
            client.newCall(jsonPost(url, headers, body)).execute().use { JSONObject(bodyOrThrow(it)) }
        }

    /**
     * POST [body] as JSON to [url] and read the answer as server-sent events, handing the data
     * of each event to [onEvent] as it arrives (multi-line data joined with newlines).
     * Cancelling the calling coroutine stops the read at the next line.
     */
    suspend fun postSse(
        url: String,
        headers: Map<String, String>,
        body: JSONObject,
        onEvent: (String) -> Unit,
    ) = withContext(Dispatchers.IO) {
        val request = jsonPost(url, headers + ("Accept" to "text/event-stream"), body)
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) bodyOrThrow(resp)
            val source = resp.body?.source() ?: return@use
            val data = StringBuilder()
            var hasData = false
            while (true) {
                ensureActive()
                val line = source.readUtf8Line() ?: break
                when {
                    // A blank line ends the event.
                    line.isEmpty() -> {
                        if (hasData) onEvent(data.toString())
                        data.setLength(0)
                        hasData = false
                    }
                    line.startsWith("data:") -> {
                        if (hasData) data.append('\n')
                        data.append(line.removePrefix("data:").removePrefix(" "))
                        hasData = true
                    }
                    // "event:", "id:", "retry:" and ":" comments carry nothing the callers read.
                }
            }
            // A stream that ends without the closing blank line still delivers its last event.
            if (hasData) onEvent(data.toString())
        }
    }

    private fun jsonPost(url: String, headers: Map<String, String>, body: JSONObject): Request =
        Request.Builder()
            .url(url)
            .apply { headers.forEach { (k, v) -> header(k, v) } }
            .post(body.toString().toRequestBody(JSON))
            .build()

    /** The body text of a 2xx answer; anything else throws with the status code and body. */
    private fun bodyOrThrow(resp: Response): String {
        val text = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}: ${text.take(1000)}")
        return text
    }
}
