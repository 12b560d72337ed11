/*
 * Gives the agent five Gmail and Calendar tools that share one token helper. Each execute first
 * gets a token through googleToken and returns notConnectedMessage when there is none. It then
 * passes its arguments to GmailApi or CalendarApi and returns their text. Sending mail is the only
 * step gated by an approval prompt; searching, reading, listing and adding events run without one.
 */
package com.obdeto.tools

import android.content.Context
import com.obdeto.approval.ApprovalManager
import com.obdeto.data.Settings
import com.obdeto.google.CalendarApi
import com.obdeto.google.GmailApi
import com.obdeto.google.GoogleAuth
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONObject

// ---------------- Gmail and Calendar ----------------

/**
 * A Google access token, or null when Google isn't connected. The setting is checked before
 * asking for a token, so an unconnected user gets guidance rather than an auth failure.
 */
private suspend fun googleToken(ctx: Context, settings: Settings): String? =
    if (settings.isGoogleConnected) GoogleAuth.accessTokenOrNull(ctx) else null

/** `search_email`: Gmail search. */
class SearchEmailTool(private val ctx: Context, private val settings: Settings) : Tool {
    override val name = "search_email"
    override val description =
        "Search the user's Gmail with Gmail search syntax (e.g. 'from:amazon newer_than:7d', " +
        "'is:unread'). Returns id, date, sender, subject and a snippet of each message."
    override val parameters = schema(
        Prop("query", "string", "Gmail search query"),
        Prop("max", "integer", "Most messages to return (default 10)"),
        required = listOf("query"),
    )

    override suspend fun execute(args: JSONObject): String {
        // Returns before touching Gmail, so the agent gets the connection hint instead of an API
        // error.
        val token = googleToken(ctx, settings) ?: return notConnectedMessage("Google")
        // A missing max becomes 10; otherwise the value is passed to GmailApi as given.
        val found = GmailApi.search(token, args.getString("query"), args.optInt("max", 10))
        if (found.isEmpty()) return "No emails match."
        // Each message takes two lines: id, date, sender and subject first, then the snippet
        // indented by two spaces. The bracketed id is what read_email takes.
        return found.joinToString("\n") { "- [${it.id}] ${it.date} — ${it.from} — ${it.subject}\n  ${it.snippet}" }
    }
}

/** `read_email`: one Gmail message in full. */
class ReadEmailTool(private val ctx: Context, private val settings: Settings) : Tool {
    override val name = "read_email"
    override val description = "Read one email in full, by the id search_email gave."
    override val parameters = schema(
        Prop("id", "string", "The message id"),
        required = listOf("id"),
    )

    override suspend fun execute(args: JSONObject): String {
        val token = googleToken(ctx, settings) ?: return notConnectedMessage("Google")
        // GmailApi's text is returned unchanged.
        return GmailApi.read(token, args.getString("id"))
    }
}

/** `send_email_now`: sends through Gmail once the user approves. */
class SendEmailNowTool(private val ctx: Context, private val settings: Settings) : Tool {
    override val name = "send_email_now"
    override val description =
        "Send an email from the user's Gmail. Show the draft in chat first. The user must approve " +
        "the send on an approval prompt; nothing goes out otherwise."
    override val parameters = schema(
        Prop("to", "string", "Recipient email address"),
        Prop("subject", "string", "Subject line"),
        Prop("body", "string", "Plain-text body"),
        required = listOf("to", "subject", "body"),
    )

    override suspend fun execute(args: JSONObject): String {
        val token = googleToken(ctx, settings) ?: return notConnectedMessage("Google")
        // All three fields are read before the prompt, so a missing one throws without the user
        // ever being asked.
        val to = args.getString("to")
        val subject = args.getString("subject")
        val body = args.getString("body")
        // The send is the irreversible step, so it waits for the user's yes on the phone.
        if (!ApprovalManager.request(ctx, "Send email to $to\nSubject: $subject\n\n$body")) {
            return "NOT SENT — the user didn't approve sending the email."
        }
        // Reached only after approval, and sends the same recipient, subject and body the user saw
        // on the prompt.
        return GmailApi.send(token, to, subject, body)
    }
}

/** `list_calendar_events`: upcoming Google Calendar events. */
class ListCalendarEventsTool(private val ctx: Context, private val settings: Settings) : Tool {
    override val name = "list_calendar_events"
    override val description = "List the user's upcoming Google Calendar events, soonest first."
    override val parameters = schema(
        Prop("max", "integer", "Most events to return (default 15)"),
    )

    override suspend fun execute(args: JSONObject): String {
        val token = googleToken(ctx, settings) ?: return notConnectedMessage("Google")
        // A missing max becomes 15.
        return CalendarApi.listUpcoming(token, args.optInt("max", 15))
    }
}

/** `add_calendar_event`: a new Google Calendar event. */
class AddCalendarEventTool(private val ctx: Context, private val settings: Settings) : Tool {
    override val name = "add_calendar_event"
    override val description = "Put an event on the user's Google Calendar."
    override val parameters = schema(
        Prop("title", "string", "Event title"),
        Prop("start", "string", "Local start time 'yyyy-MM-dd HH:mm'"),
        Prop("end", "string", "Local end time 'yyyy-MM-dd HH:mm' (default: one hour after start)"),
        Prop("description", "string", "Optional notes"),
        Prop("location", "string", "Optional place"),
        required = listOf("title", "start"),
    )

    override suspend fun execute(args: JSONObject): String {
        val token = googleToken(ctx, settings) ?: return notConnectedMessage("Google")
        val start = args.getString("start").trim()
        // A missing end is set to one hour after start, so 23:30 ends at 00:30 on the next day. In
        // that case start must match 'yyyy-MM-dd HH:mm' exactly or parse throws; when end is
        // given, start goes to CalendarApi unparsed.
        val end = args.optString("end").trim().ifBlank {
            val f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            LocalDateTime.parse(start, f).plusHours(1).format(f)
        }
        // Description and location arrive as empty strings when the arguments are absent.
        return CalendarApi.createEvent(
            token, args.getString("title"), start, end,
            args.optString("description"), args.optString("location"),
        )
    }
}
