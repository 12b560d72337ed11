// Stand-in for the Google APIs that GmailApi and CalendarApi call: Gmail (gmail.googleapis.com
// /gmail/v1/users/me/messages: search, get in metadata or full format, send) and Calendar
// (www.googleapis.com/calendar/v3/calendars/primary/events: list upcoming, insert). Every bearer
// token is one account with its own mailbox and calendar, started with a few messages and events
// dated relative to now; searches run over what the account holds, and sent mail and added events
// are stored in it. Google sign-in itself is Play Services' and is not stood in for: any
// non-blank token is accepted.
package stubs

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object GoogleStub {
    private const val GMAIL = "/gmail/v1/users/me/messages"
    private const val EVENTS = "/calendar/v3/calendars/primary/events"

    class Message(
        val id: String, val from: String, val to: String, val subject: String, val date: Instant,
        val text: String, val html: String?, val labels: MutableSet<String>,
    )

    /** An event: timed ones have [start]/[end]; all-day ones have only [allDay]. */
    class Event(
        val id: String, val summary: String, val description: String, val location: String,
        val start: OffsetDateTime?, val end: OffsetDateTime?, val allDay: LocalDate?,
    )

    /** One Google account: its address, mailbox (newest last) and calendar. */
    class Account(val address: String) {
        val mailbox = mutableListOf<Message>()
        val calendar = mutableListOf<Event>()
    }

    private val ids = AtomicLong(0x18c0000000L)
    private fun nextId() = java.lang.Long.toHexString(ids.incrementAndGet())

    private val accounts = ConcurrentHashMap<String, Account>()

    /** The account behind [token], created with its starting mail and events; tests read it. */
    fun account(token: String): Account = accounts.computeIfAbsent(token) { seed(Account("me@example.com")) }

    fun install() {
        StubServer.route("gmail.googleapis.com", GMAIL) { gmail(it) }
        StubServer.route("www.googleapis.com", EVENTS) { calendar(it) }
    }

    private fun seed(a: Account): Account {
        val now = Instant.now()
        fun mail(hoursAgo: Long, from: String, subject: String, text: String, html: Boolean, vararg labels: String) {
            a.mailbox += Message(
                nextId(), from, a.address, subject, now.minus(hoursAgo, ChronoUnit.HOURS), text,
                if (html) "<html><body><p>${text.replace("\n", "<br>")}</p></body></html>" else null,
                labels.toMutableSet(),
            )
        }
        mail(
            240, "Dr Patel's Surgery <appointments@patelsurgery.example>", "Your appointment is confirmed",
            "Hello,\nyour check-up is booked for next Tuesday at 09:30.\nReply to this email to rearrange.", false, "INBOX",
        )
        mail(
            30, "Amazon <shipment-tracking@amazon.example>", "Your parcel has shipped",
            "Your order of a kettle has shipped and will arrive tomorrow.", true, "INBOX",
        )
        mail(
            5, "Maya Chen <maya@example.org>", "Dinner on Friday?",
            "Are we still on for dinner on Friday at 7? I can book the Thai place.", false, "INBOX", "UNREAD",
        )
        mail(
            2, "City Council <noreply@council.example>", "Bin collection moved",
            "Because of the bank holiday, your bin collection moves to Thursday.", true, "INBOX", "UNREAD",
        )
        val zone = ZoneId.systemDefault()
        val tomorrow = LocalDate.now(zone).plusDays(1)
        a.calendar += Event(
            nextId(), "Team stand-up", "Daily sync", "Office",
            tomorrow.atTime(10, 0).atZone(zone).toOffsetDateTime(), tomorrow.atTime(10, 15).atZone(zone).toOffsetDateTime(), null,
        )
        a.calendar += Event(nextId(), "Mum's birthday", "", "", null, null, LocalDate.now(zone).plusDays(3))
        return a
    }

    private fun json(code: Int, body: JSONObject) = MockResponse()
        .setResponseCode(code)
        .addHeader("Content-Type", "application/json")
        .setBody(body.toString())

    /** Google's error shape. */
    private fun fail(code: Int, status: String, message: String) = json(
        code,
        JSONObject().put("error", JSONObject().put("code", code).put("message", message).put("status", status)),
    )

    private fun tokenOf(req: RecordedRequest): String? =
        req.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
            ?.takeIf { it.isNotEmpty() }

    // ---------- Gmail ----------

    private fun gmail(req: RecordedRequest): MockResponse {
        val token = tokenOf(req) ?: return fail(401, "UNAUTHENTICATED", "Request is missing required authentication credential.")
        val url = req.requestUrl ?: return fail(400, "INVALID_ARGUMENT", "no URL")
        val rest = url.encodedPath.removePrefix(GMAIL).trim('/')
        val account = account(token)
        return synchronized(account) {
            when {
                req.method == "GET" && rest.isEmpty() -> {
                    // Gmail caps maxResults at 500 and returns a nextPageToken when more matches
                    // remain; here any maximum is taken as given and the list is cut there with no
                    // page token.
                    val max = url.queryParameter("maxResults")?.toIntOrNull() ?: 100
                    val found = account.mailbox.filter { matches(it, url.queryParameter("q").orEmpty()) }
                        .sortedByDescending { it.date }
                    val body = JSONObject().put("resultSizeEstimate", found.size)
                    // Like Gmail, an empty result has no "messages" field at all.
                    if (found.isNotEmpty()) {
                        // Each message is its own thread here, so threadId always equals id,
                        // whereas Gmail groups replies into one thread.
                        body.put("messages", JSONArray(found.take(max).map { JSONObject().put("id", it.id).put("threadId", it.id) }))
                    }
                    json(200, body)
                }
                req.method == "POST" && rest == "send" -> send(account, req)
                req.method == "GET" && !rest.contains('/') -> {
                    val msg = account.mailbox.firstOrNull { it.id == rest }
                        ?: return@synchronized fail(404, "NOT_FOUND", "Requested entity was not found.")
                    json(200, render(msg, url.queryParameter("format") ?: "full", url.queryParameterValues("metadataHeaders").filterNotNull()))
                }
                else -> fail(404, "NOT_FOUND", "Unknown Gmail method ${req.method} ${url.encodedPath}")
            }
        }
    }

    private val RFC_2822 = DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss Z", java.util.Locale.US)

    private fun headersOf(m: Message) = listOf(
        "From" to m.from, "To" to m.to, "Subject" to m.subject,
        "Date" to RFC_2822.format(m.date.atZone(ZoneOffset.UTC)),
    )

    private fun b64Url(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray(Charsets.UTF_8))

    private fun part(mime: String, text: String) = JSONObject().put("mimeType", mime)
        .put("body", JSONObject().put("size", text.toByteArray().size).put("data", b64Url(text)))

    /** A message as Gmail's `users.messages.get` returns it in the asked format. */
    private fun render(m: Message, format: String, wanted: List<String>): JSONObject {
        val headers = headersOf(m).filter { format != "metadata" || wanted.isEmpty() || wanted.any { w -> w.equals(it.first, true) } }
        val headerJson = JSONArray(headers.map { (n, v) -> JSONObject().put("name", n).put("value", v) })
        val out = JSONObject().put("id", m.id).put("threadId", m.id)
            .put("labelIds", JSONArray(m.labels.toList()))
            .put("snippet", m.text.replace("\n", " ").take(100))
            .put("internalDate", m.date.toEpochMilli().toString())
        // Formats other than metadata, raw and minimal included, get the full payload here; Gmail
        // instead returns a raw field for raw and no payload for minimal.
        val payload = when {
            format == "metadata" -> JSONObject().put("mimeType", if (m.html != null) "multipart/alternative" else "text/plain")
            m.html != null -> JSONObject().put("mimeType", "multipart/alternative")
                .put("body", JSONObject().put("size", 0))
                .put("parts", JSONArray(listOf(part("text/plain", m.text), part("text/html", m.html))))
            else -> part("text/plain", m.text)
        }
        out.put("payload", payload.put("headers", headerJson))
        return out
    }

    /** `users.messages.send`: the raw RFC 822 message is parsed and kept as sent mail. */
    private fun send(account: Account, req: RecordedRequest): MockResponse {
        val raw = runCatching { JSONObject(req.body.readUtf8()).getString("raw") }.getOrNull()
            ?: return fail(400, "INVALID_ARGUMENT", "'raw' RFC822 payload message string is required.")
        val text = runCatching { String(Base64.getUrlDecoder().decode(raw), Charsets.UTF_8) }.getOrNull()
            ?: return fail(400, "INVALID_ARGUMENT", "Invalid value for ByteString: raw")
        val split = text.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: text.length
        // Unlike Gmail, folded header lines are not joined and the body after the blank line is
        // kept as undecoded text, so a multipart or base64-encoded body is stored as its MIME
        // source.
        val headers = text.substring(0, split).split("\r\n").mapNotNull { line ->
            line.indexOf(':').takeIf { it > 0 }?.let { line.substring(0, it).trim().lowercase() to line.substring(it + 1).trim() }
        }.toMap()
        val to = headers["to"].orEmpty()
        if (!to.contains("@")) return fail(400, "INVALID_ARGUMENT", "Invalid To header")
        val msg = Message(
            nextId(), account.address, to, headers["subject"].orEmpty(), Instant.now(),
            text.substring((split + 4).coerceAtMost(text.length)), null, mutableSetOf("SENT"),
        )
        account.mailbox += msg
        return json(200, JSONObject().put("id", msg.id).put("threadId", msg.id).put("labelIds", JSONArray(listOf("SENT"))))
    }

    /**
     * Gmail search: terms are ANDed, `a OR b` takes either; `from:`, `to:`, `subject:`, `is:`,
     * `in:`, `label:`, `newer_than:`/`older_than:` (d, m, y) filter; other words and quoted
     * phrases match anywhere in the headers or text, ignoring case.
     */
    private fun matches(m: Message, q: String): Boolean {
        val terms = Regex("\"([^\"]*)\"|(\\S+)").findAll(q).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
        val clauses = mutableListOf<MutableList<String>>()
        var orNext = false
        for (t in terms) {
            when {
                t == "OR" -> orNext = clauses.isNotEmpty()
                orNext -> { clauses.last() += t; orNext = false }
                else -> clauses += mutableListOf(t)
            }
        }
        return clauses.all { alternatives -> alternatives.any { term(m, it) } }
    }

    private fun term(m: Message, t: String): Boolean {
        val colon = t.indexOf(':')
        val op = if (colon > 0) t.substring(0, colon).lowercase() else ""
        val v = t.substring(colon + 1).lowercase()
        return when (op) {
            "from" -> m.from.lowercase().contains(v)
            "to" -> m.to.lowercase().contains(v)
            "subject" -> m.subject.lowercase().contains(v)
            "is" -> when (v) {
                "unread" -> "UNREAD" in m.labels
                "read" -> "UNREAD" !in m.labels
                else -> v.uppercase() in m.labels
            }
            "in", "label" -> if (v == "anywhere") true else v.uppercase() in m.labels
            "newer_than", "older_than" -> {
                val n = v.dropLast(1).toLongOrNull() ?: return false
                val unit = when (v.last()) { 'd' -> ChronoUnit.DAYS; 'm' -> ChronoUnit.MONTHS; 'y' -> ChronoUnit.YEARS; else -> return false }
                val cutoff = ZonedDateTime.now(ZoneOffset.UTC).minus(n, unit).toInstant()
                if (op == "newer_than") m.date.isAfter(cutoff) else m.date.isBefore(cutoff)
            }
            else -> listOf(m.from, m.to, m.subject, m.text).any { it.lowercase().contains(t.lowercase()) }
        }
    }

    // ---------- Calendar ----------

    private fun calendar(req: RecordedRequest): MockResponse {
        val token = tokenOf(req) ?: return fail(401, "UNAUTHENTICATED", "Request is missing required authentication credential.")
        val url = req.requestUrl ?: return fail(400, "INVALID_ARGUMENT", "no URL")
        val account = account(token)
        return synchronized(account) {
            // Only timeMin and maxResults are read; timeMax, q, orderBy and page tokens are
            // ignored, and items always come sorted by start, whereas Google Calendar honours
            // those parameters and pages long results.
            when (req.method) {
                "GET" -> list(account, url.queryParameter("timeMin"), url.queryParameter("maxResults")?.toIntOrNull() ?: 250)
                "POST" -> insert(account, req)
                else -> fail(405, "METHOD_NOT_ALLOWED", "${req.method} is not supported")
            }
        }
    }

    private fun startOf(e: Event) = e.start ?: e.allDay!!.atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime()
    private fun endOf(e: Event) = e.end ?: e.allDay!!.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime()

    /** Events ending after timeMin, by start time, as `events.list` with singleEvents and orderBy=startTime. */
    private fun list(account: Account, timeMin: String?, max: Int): MockResponse {
        val from = timeMin?.let {
            runCatching { OffsetDateTime.parse(it) }.getOrNull() ?: return fail(400, "INVALID_ARGUMENT", "Bad Request: timeMin")
        }
        val items = account.calendar.filter { from == null || endOf(it).isAfter(from) }
            .sortedBy { startOf(it) }.take(max)
        return json(
            200,
            JSONObject().put("kind", "calendar#events").put("summary", account.address)
                .put("items", JSONArray(items.map { render(it) })),
        )
    }

    private fun render(e: Event): JSONObject {
        fun time(t: OffsetDateTime?, d: LocalDate?) =
            if (t != null) JSONObject().put("dateTime", t.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
            else JSONObject().put("date", d.toString())
        return JSONObject().put("kind", "calendar#event").put("id", e.id).put("status", "confirmed")
            .put("summary", e.summary).put("description", e.description).put("location", e.location)
            .put("start", time(e.start, e.allDay)).put("end", time(e.end, e.allDay?.plusDays(1)))
    }

    /** `events.insert` of a timed event; the end must come after the start, as Google requires. */
    private fun insert(account: Account, req: RecordedRequest): MockResponse {
        val body = runCatching { JSONObject(req.body.readUtf8()) }.getOrNull()
            ?: return fail(400, "INVALID_ARGUMENT", "body must be JSON")
        // Only a dateTime with an offset is read, so an all-day event sent with date, or a
        // dateTime without offset beside a timeZone, is rejected here though Google Calendar
        // accepts both.
        fun at(key: String) = body.optJSONObject(key)?.optString("dateTime")
            ?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
        val start = at("start") ?: return fail(400, "INVALID_ARGUMENT", "Missing or invalid start time.")
        val end = at("end") ?: return fail(400, "INVALID_ARGUMENT", "Missing or invalid end time.")
        if (!end.isAfter(start)) return fail(400, "INVALID_ARGUMENT", "The specified time range is empty.")
        val e = Event(
            nextId(), body.optString("summary", "(no title)"), body.optString("description"),
            body.optString("location"), start, end, null,
        )
        account.calendar += e
        return json(200, render(e))
    }
}
