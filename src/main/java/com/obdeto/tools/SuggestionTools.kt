package com.obdeto.tools

import android.content.Context
import com.obdeto.data.Settings
import com.obdeto.proactive.Notifier
import com.obdeto.proactive.SuggestionStore
import org.json.JSONObject

// ---------------- Initiative: raise and close suggestions ----------------

/** `propose_suggestion`: a suggestion on the Briefing screen plus its notification. */
class ProposeSuggestionTool(private val ctx: Context) : Tool {
    override val name = "propose_suggestion"
    override val description =
        "Raise something with the user: it lands on their Briefing screen and notifies them with " +
        "Handle it / Later / Never. Only for things with a concrete next action. Give a stable " +
        "source_key for the underlying thing (e.g. 'email:<threadid>', 'flight:BA123:2026-09-14') " +
        "so it is never raised twice."
    override val parameters = schema(
        Prop("kind", "string", "What sort of thing: email, calendar, trip, deadline, promise, digest, ..."),
        Prop("title", "string", "Short headline"),
        Prop("body", "string", "One or two lines: what it is and the next action"),
        Prop("detail", "string", "Optional longer detail"),
        Prop("source_key", "string", "Stable key of the underlying thing"),
        Prop("action_label", "string", "Optional label of the act button, e.g. 'Check in'"),
        required = listOf("kind", "title", "body", "source_key"),
    )

    override suspend fun execute(args: JSONObject): String {
        SuggestionStore.load(ctx)
        // The briefing worker's prompt spells the key "sourceKey", so that spelling is read too.
        val key = args.optString("source_key").ifBlank { args.optString("sourceKey") }
        // Checked first so the model learns the user said "never" rather than "already raised".
        if (SuggestionStore.isMuted(key)) {
            return "Not raised: the user muted '$key' (tapped Never on it). Don't raise it again."
        }
        val s = SuggestionStore.add(
            SuggestionStore.Suggestion(
                id = SuggestionStore.newId(),
                kind = args.getString("kind"),
                title = args.getString("title"),
                body = args.getString("body"),
                detail = args.optString("detail"),
                sourceKey = key,
                actionLabel = args.optString("action_label"),
            ),
        ) ?: return "Not raised: '$key' is already on the Briefing screen (pending or snoozed)."
        Notifier.notifySuggestion(ctx, s)
        return "Raised '${s.title}' (id ${s.id}): it's on the Briefing screen and the user was notified."
    }
}

/** `resolve_suggestion`: marks a suggestion done, by id or source key. */
class ResolveSuggestionTool(private val ctx: Context) : Tool {
    override val name = "resolve_suggestion"
    override val description =
        "Mark a suggestion you raised as done, once it has actually been dealt with."
    override val parameters = schema(
        Prop("id", "string", "The suggestion's id, or its source_key (the 'reference' you were given)"),
        required = listOf("id"),
    )

    override suspend fun execute(args: JSONObject): String {
        SuggestionStore.load(ctx)
        val key = args.getString("id")
        // The chat's "handle this" prompt gives the source key as its reference, not the id.
        val s = SuggestionStore.byId(key)
            ?: SuggestionStore.items.lastOrNull {
                it.sourceKey == key && it.status != SuggestionStore.Status.DONE &&
                    it.status != SuggestionStore.Status.DISMISSED
            }
            ?: return "No open suggestion with id or source_key '$key'."
        SuggestionStore.markDone(s.id)
        Notifier.cancel(ctx, s.id)
        return "Marked done: '${s.title}'."
    }
}

/** `list_suggestions`: the live suggestions, as the Briefing screen shows them. */
class ListSuggestionsTool(private val ctx: Context) : Tool {
    override val name = "list_suggestions"
    override val description =
        "List what you've already raised and is still live (id, title, source_key), so you never " +
        "say the same thing twice."
    override val parameters = schema()

    override suspend fun execute(args: JSONObject): String {
        SuggestionStore.load(ctx)
        val live = SuggestionStore.live()
        if (live.isEmpty()) return "Nothing raised is live."
        return live.joinToString("\n") { "- ${it.id}: '${it.title}' (source_key ${it.sourceKey})" }
    }
}

/** `tune_proactive`: the user's standing instructions for what to surface. */
class TuneProactiveTool(private val settings: Settings) : Tool {
    override val name = "tune_proactive"
    override val description =
        "When the user reacts to something you surfaced (\"don't show me these\", \"always flag " +
        "those\", \"shorter briefings\"), store the full rewritten preferences for what to surface. " +
        "They replace the current ones, and every background run follows them."
    override val parameters = schema(
        Prop("preferences", "string", "The full rewritten preferences, in plain English"),
        required = listOf("preferences"),
    )

    override suspend fun execute(args: JSONObject): String {
        settings.proactiveTuning = args.getString("preferences").trim()
        return "Saved. Background checks now follow: ${settings.proactiveTuning}"
    }
}
