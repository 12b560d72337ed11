/*
 * Wraps two Google Calendar v3 calls on the primary calendar: listing upcoming events as text
 * lines and creating a timed event. Local "yyyy-MM-dd HH:mm" input is converted to an RFC 3339
 * timestamp with the device's default zone offset before it is sent. Each call takes a bearer
 * token through auth. Both methods return human-readable strings rather than JSON.
 */
package com.obdeto.google

import com.obdeto.llm.Http
import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/** Google Calendar with "yyyy-MM-dd HH:mm" local times in. */
object CalendarApi {
    private val INPUT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    private fun auth(t: String) = mapOf("Authorization" to "Bearer $t")
    /**
     * Parsing is strict, so input not matching the pattern throws and createEvent fails before any
     * request is made; for example 09:30 in a +02:00 zone becomes ...T09:30:00+02:00.
     */
    private fun toRfc3339(local: String): String =
        LocalDateTime.parse(local, INPUT).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    suspend fun listUpcoming(token: String, maxResults: Int = 15): String {
        val now = LocalDateTime.now().atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        // The timestamp is URL-encoded because its "+" offset would otherwise be read as a space
        // in the query.
        val url = "https://www.googleapis.com/calendar/v3/calendars/primary/events" +
                "?maxResults=$maxResults&singleEvents=true&orderBy=startTime&timeMin=" +
                URLEncoder.encode(now, "UTF-8")
        val items = Http.getJson(url, auth(token)).optJSONArray("items") ?: return "No upcoming events."
        if (items.length() == 0) return "No upcoming events."
        return (0 until items.length()).joinToString("\n") { i ->
            val e = items.getJSONObject(i)
            // All-day events carry only start.date, so dateTime falls back to date; "?" is used
            // when start is absent.
            val start = e.optJSONObject("start")?.let { it.optString("dateTime", it.optString("date")) } ?: "?"
            val summary = e.optString("summary", "(no title)")
            val loc = e.optString("location").let { if (it.isNotBlank()) " @ $it" else "" }
            "- $start: $summary$loc"
        }
    }

    suspend fun createEvent(
        token: String, title: String, start: String, end: String,
        description: String, location: String
    ): String {
        val body = JSONObject()
            .put("summary", title)
            .put("description", description)
            .put("location", location)
            .put("start", JSONObject().put("dateTime", toRfc3339(start)))
            .put("end", JSONObject().put("dateTime", toRfc3339(end)))
        val headers = auth(token) + ("Content-Type" to "application/json")
        val created = Http.postJson(
            "https://www.googleapis.com/calendar/v3/calendars/primary/events", headers, body
        )
        // Reports the caller's start text, not the time the server stored.
        return "Event '${created.optString("summary")}' created for $start."
    }
}
