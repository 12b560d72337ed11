/*
 * Gmail REST calls for the signed-in user: searching messages, reading one as plain text, and
 * sending plain-text mail. search lists message IDs, then fetches metadata for each one. read
 * fetches the full payload and walks its MIME tree through extractBody. send builds a raw message
 * and base64url-encodes it. search and read share the header lookup and the bearer-token map.
 */
package com.obdeto.google

import android.util.Base64
import com.obdeto.llm.Http
import java.net.URLEncoder
import org.json.JSONObject

/** Gmail REST API. */
object GmailApi {
    private fun auth(t: String) = mapOf("Authorization" to "Bearer $t")
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    data class EmailSummary(val id: String, val from: String, val subject: String,
                            val date: String, val snippet: String)

    /**
     * Any decode failure yields "", so a malformed part counts as blank and extractBody keeps
     * looking.
     */
    private fun decodeB64Url(data: String): String = try {
        String(Base64.decode(data, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8)
    } catch (e: Exception) { "" }

    /**
     * Searches depth-first. A text/plain part with data returns at once. Otherwise the first child
     * giving non-blank text wins, and the part's own data is used last, with tags replaced by
     * spaces. Part order therefore matters: if an HTML child comes before the plain one, the
     * stripped HTML is returned.
     */
    private fun extractBody(payload: JSONObject): String {
        val mime = payload.optString("mimeType")
        val body = payload.optJSONObject("body")
        val data = body?.optString("data", "") ?: ""
        if (mime == "text/plain" && data.isNotBlank()) return decodeB64Url(data)
        payload.optJSONArray("parts")?.let { parts ->
            for (i in 0 until parts.length()) {
                val p = parts.getJSONObject(i)
                val t = extractBody(p)
                if (t.isNotBlank()) return t
            }
        }
        if (data.isNotBlank()) return decodeB64Url(data).replace(Regex("<[^>]+>"), " ")
        return ""
    }

    /**
     * Matches the name case-insensitively and returns the first match, or "" if the header is
     * absent.
     */
    private fun header(payload: JSONObject, name: String): String {
        val arr = payload.optJSONArray("headers") ?: return ""
        for (i in 0 until arr.length()) {
            val h = arr.getJSONObject(i)
            if (h.optString("name").equals(name, true)) return h.optString("value")
        }
        return ""
    }

    suspend fun search(token: String, query: String, max: Int = 10): List<EmailSummary> {
        val list = Http.getJson(
            "https://gmail.googleapis.com/gmail/v1/users/me/messages?maxResults=$max&q=${enc(query)}",
            auth(token)).optJSONArray("messages") ?: return emptyList()
        val out = mutableListOf<EmailSummary>()
        // Sends one metadata request per listed ID, one after another, so ten results cost eleven
        // requests.
        for (i in 0 until list.length()) {
            val id = list.getJSONObject(i).getString("id")
            val meta = Http.getJson(
                "https://gmail.googleapis.com/gmail/v1/users/me/messages/$id" +
                        "?format=metadata&metadataHeaders=From&metadataHeaders=Subject&metadataHeaders=Date",
                auth(token))
            val payload = meta.optJSONObject("payload") ?: JSONObject()
            out.add(EmailSummary(id, header(payload, "From"), header(payload, "Subject"),
                header(payload, "Date"), meta.optString("snippet")))
        }
        return out
    }

    suspend fun read(token: String, id: String): String {
        val msg = Http.getJson(
            "https://gmail.googleapis.com/gmail/v1/users/me/messages/$id?format=full", auth(token))
        val payload = msg.optJSONObject("payload") ?: JSONObject()
        // The body is capped at 8000 characters; the headers are added after the cap.
        val body = extractBody(payload).take(8000)
        return "From: ${header(payload, "From")}\nSubject: ${header(payload, "Subject")}\n" +
                "Date: ${header(payload, "Date")}\n\n$body"
    }

    suspend fun send(token: String, to: String, subject: String, body: String): String {
        // Line breaks in header values would let callers add extra headers
        val safeTo = to.replace(Regex("[\r\n]+"), " ")
        val safeSubject = subject.replace(Regex("[\r\n]+"), " ")
        // The body is left as is; the blank CRLF line separates it from the headers.
        val raw = "To: $safeTo\r\nSubject: $safeSubject\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n$body"
        // Gmail's raw field takes base64url, so URL_SAFE is combined with no padding and no line
        // wrapping.
        val encoded = Base64.encodeToString(raw.toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val headers = auth(token) + ("Content-Type" to "application/json")
        val resp = Http.postJson(
            "https://gmail.googleapis.com/gmail/v1/users/me/messages/send",
            headers, JSONObject().put("raw", encoded))
        return "Sent (message id ${resp.optString("id")})."
    }
}
