/*
 * Wraps one shared OkHttp client in three suspending calls. getJson and postJson parse the whole
 * answer as a JSON object, and postSse reads the answer line by line as server-sent events. All
 * three go through execute, which runs the blocking call on the IO dispatcher, closes the response
 * once the reader returns, and ties the call's life to the caller's coroutine. bodyOrThrow is the
 * one place where a non-2xx status becomes an IOException. jsonPost builds the POST request that
 * both posting calls send.
 */
package com.obdeto.llm

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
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

    /**
     * Media type of every POST body. The body is always the JSON object's toString, sent as UTF-8.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** GET [url] and parse the answer as a JSON object. */
    suspend fun getJson(url: String, headers: Map<String, String> = emptyMap()): JSONObject {
        // Headers are set one by one with header(), which replaces any earlier value of the same
        // name, so each name ends up with its map value.
        val request = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.get().build()
        // bodyOrThrow runs inside execute's reader, so the body is read before the response is
        // closed.
        return execute(client.newCall(request)) { JSONObject(bodyOrThrow(it)) }
    }

    /** POST [body] as JSON to [url] and parse the answer as a JSON object. */
    suspend fun postJson(url: String, headers: Map<String, String>, body: JSONObject): JSONObject =
        execute(client.newCall(jsonPost(url, headers, body))) { JSONObject(bodyOrThrow(it)) }

    /**
     * POST [body] as JSON to [url] and read the answer as server-sent events, handing the data
     * of each event to [onEvent] as it arrives (multi-line data joined with newlines).
     * Cancelling the calling coroutine cancels the call.
     */
    suspend fun postSse(
        url: String,
        headers: Map<String, String>,
        body: JSONObject,
        onEvent: (String) -> Unit,
    ) {
        // The plus operator returns a new map, and the right-hand pair wins, so a caller's own
        // Accept entry is replaced by text/event-stream.
        val request = jsonPost(url, headers + ("Accept" to "text/event-stream"), body)
        // The reader lambda reads the whole stream, and the response stays open until it returns.
        execute(client.newCall(request)) { resp ->
            if (!resp.isSuccessful) bodyOrThrow(resp)
            // An answer with no body delivers no events, and the function returns without calling
            // onEvent.
            val source = resp.body?.source() ?: return@execute
            val data = StringBuilder()
            var hasData = false
            while (true) {
                // Checked once per line, so a cancellation this coroutine has seen ends the loop
                // before the next blocking read.
                ensureActive()
                // readUtf8Line returns null at end of stream and strips the line ending, so CRLF
                // lines arrive without it too.
                val line = source.readUtf8Line() ?: break
                when {
                    // A blank line ends the event.
                    line.isEmpty() -> {
                        if (hasData) onEvent(data.toString())
                        data.setLength(0)
                        hasData = false
                    }
                    line.startsWith("data:") -> {
                        // Example: the lines "data: a" and "data: b" followed by a blank line
                        // deliver "a\nb".
                        if (hasData) data.append('\n')
                        // Only one space after the colon is dropped, so "data:  x" keeps one
                        // leading space.
                        data.append(line.removePrefix("data:").removePrefix(" "))
                        // hasData, not the builder's length, marks an event as started, so a bare
                        // "data:" line still delivers an empty string.
                        hasData = true
                    }
                    // "event:", "id:", "retry:" and ":" comments carry nothing the callers read.
                }
            }
            // A stream that ends without the closing blank line still delivers its last event.
            if (hasData) onEvent(data.toString())
        }
    }

    /**
     * Runs [call] on the IO pool and hands its answer to [read], closing it after. Cancelling the
     * calling coroutine cancels the call, so a silent server can't hold the caller until the read
     * timeout.
     */
    private suspend fun <T> execute(call: Call, read: CoroutineScope.(Response) -> T): T = coroutineScope {
        // Unconfined: the cancel runs on the cancelling thread, even while the caller's is busy.
        val canceller = launch(Dispatchers.Unconfined) {
            // awaitCancellation never returns normally. The finally runs whether the caller was
            // cancelled or the finally below ended the canceller, so cancel is called on every
            // path, after a normal finish too.
            try { awaitCancellation() } finally { call.cancel() }
        }
        try {
            // use closes the response even when read throws, and whatever read returns becomes
            // execute's result.
            withContext(Dispatchers.IO) { call.execute().use { read(it) } }
        } catch (e: IOException) {
            // A call cancelled with its caller ends the caller's way, not with the call's error.
            ensureActive()
            // Reached only while the scope is still active, so the caller gets the call's own
            // IOException.
            throw e
        } finally {
            // Ends the canceller on every path. Without it, coroutineScope would wait forever for
            // its launched child.
            canceller.cancel()
        }
    }

    /**
     * Shared by postJson and postSse. The JSON object is serialized once, with toString.
     */
    private fun jsonPost(url: String, headers: Map<String, String>, body: JSONObject): Request =
        Request.Builder()
            .url(url)
            .apply { headers.forEach { (k, v) -> header(k, v) } }
            .post(body.toString().toRequestBody(JSON))
            .build()

    /** The body text of a 2xx answer; anything else throws with the status code and body. */
    private fun bodyOrThrow(resp: Response): String {
        // The body is read in full even for an error, so its text can go into the message. A
        // missing body reads as empty.
        val text = resp.body?.string().orEmpty()
        // Only the first 1000 characters go into the message. For example, a 5000-character error
        // page is cut to 1000.
        if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}: ${text.take(1000)}")
        return text
    }
}
