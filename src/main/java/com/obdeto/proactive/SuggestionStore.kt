package com.obdeto.proactive

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * SuggestionStore — the inbox of proactive suggestions.
 *
 * The store enforces the discipline, not the callers:
 *  • De-dupe by `sourceKey`: while a pending or snoozed row shares a
 *    sourceKey, no new row with that key is added.
 *  • Muting: a muted source key is never re-added.
 *
 * Synchronized singleton, JSON file under filesDir/proactive,
 * Compose-observable [items].
 */
object SuggestionStore {

    enum class Status { PENDING, SNOOZED, DONE, DISMISSED }

    data class Suggestion(
        val id: String,
        val kind: String,
        val title: String,
        val body: String,
        val detail: String = "",
        val sourceKey: String = "",
        val createdAt: Long = System.currentTimeMillis(),
        /** Primary inline button label. */
        val actionLabel: String = "",
        /** Kind-specific JSON. */
        val payload: String = "{}",
        var status: Status = Status.PENDING,
        var snoozeUntil: Long = 0L,
        var notifiedAt: Long = 0L,
    ) {
        /** Live = pending, or snoozed with the snooze time reached. */
        fun isLive(): Boolean = status == Status.PENDING ||
            (status == Status.SNOOZED && System.currentTimeMillis() >= snoozeUntil)
    }

    /** Observable list for Compose (inbox). */
    val items = mutableStateListOf<Suggestion>()

    private val muted = mutableSetOf<String>()
    private lateinit var file: File
    private lateinit var mutedFile: File
    private var loaded = false

    @Synchronized
    fun load(context: Context) {
        // Repeat calls do nothing, so the first context's files are used for the life of the
        // process.
        if (loaded) return
        val app = context.applicationContext
        val dir = File(app.filesDir, "proactive").apply { mkdirs() }
        file = File(dir, "suggestions.json")
        mutedFile = File(dir, "muted.json")
        try {
            if (file.exists()) {
                val arr = JSONArray(file.readText())
                items.clear()
                for (i in 0 until arr.length()) items.add(decode(arr.getJSONObject(i)))
            }
        } catch (_: Throwable) { /* fresh start */ }
        try {
            if (mutedFile.exists()) {
                val arr = JSONArray(mutedFile.readText())
                for (i in 0 until arr.length()) muted.add(arr.getString(i))
            }
        } catch (_: Throwable) {}
        // This is set even when a file failed to parse, so the next write replaces that file with
        // the in-memory state.
        loaded = true
    }

    /** Inbox items to show, newest first: live only (DONE/DISMISSED are history). */
    fun live(): List<Suggestion> =
        items.filter { it.isLive() }.sortedByDescending { it.createdAt }

    fun liveCount(): Int = items.count { it.isLive() }

    fun byId(id: String): Suggestion? = items.firstOrNull { it.id == id }

    fun isMuted(sourceKey: String): Boolean =
        sourceKey.isNotBlank() && sourceKey in muted

    /**
     * Add a suggestion. Returns it, or null if suppressed (muted source, or a
     * pending/snoozed row already shares the sourceKey).
     */
    @Synchronized
    fun add(s: Suggestion): Suggestion? {
        // Blank keys are never muted and never de-duplicated.
        if (isMuted(s.sourceKey)) return null
        // This checks status, not isLive, so a snoozed row blocks its key even after its snooze
        // time has passed. DONE and DISMISSED rows never block.
        if (s.sourceKey.isNotBlank() && items.any {
                it.sourceKey == s.sourceKey &&
                    it.status != Status.DONE && it.status != Status.DISMISSED
            }) return null
        items.add(s)
        // Bound growth: drop the oldest non-live rows once over MAX_KEPT.
        if (items.size > MAX_KEPT) {
            // Only non-live rows can be dropped, so if every row is live the list stays above
            // MAX_KEPT. Example: with 201 rows, 5 of them history, only the oldest history row
            // goes.
            val history = items.filter { !it.isLive() }.sortedBy { it.createdAt }
            val drop = history.take(items.size - MAX_KEPT)
            drop.forEach { items.remove(it) }
        }
        persist()
        return s
    }

    @Synchronized
    fun snooze(id: String, untilMs: Long) = update(id) {
        it.status = Status.SNOOZED
        // Nothing has to flip the status back later. isLive turns true once the clock reaches
        // untilMs, and a zero or past value makes the row live at once.
        it.snoozeUntil = untilMs
    }

    @Synchronized
    fun markDone(id: String) = update(id) { it.status = Status.DONE }

    @Synchronized
    fun dismiss(id: String) = update(id) { it.status = Status.DISMISSED }

    /** Mutes the suggestion's source and dismisses the suggestion. */
    @Synchronized
    fun muteSource(id: String) {
        val s = byId(id) ?: return
        if (s.sourceKey.isNotBlank()) {
            muted.add(s.sourceKey)
            // Muted keys live in their own file. The row itself is saved by the update call below.
            try { mutedFile.writeText(JSONArray(muted.toList()).toString()) } catch (_: Throwable) {}
        }
        update(id) { it.status = Status.DISMISSED }
    }

    @Synchronized
    fun markNotified(id: String) = update(id) { it.notifiedAt = System.currentTimeMillis() }

    private inline fun update(id: String, mutate: (Suggestion) -> Unit) {
        val idx = items.indexOfFirst { it.id == id }
        // Unknown ids are ignored, so no status method ever creates a row.
        if (idx < 0) return
        // Copy → mutate → replace so the snapshot observes the change.
        val updated = items[idx].copy().also(mutate)
        items[idx] = updated
        persist()
    }

    private fun persist() {
        // Before load the lateinit file is unset, so changes made then stay in memory only.
        if (!loaded) return
        try {
            val arr = JSONArray(items.map { it.encode() })
            file.writeText(arr.toString())
        } catch (_: Throwable) {}
    }

    private fun Suggestion.encode(): JSONObject = JSONObject()
        .put("id", id).put("kind", kind).put("title", title).put("body", body)
        .put("detail", detail).put("sourceKey", sourceKey).put("createdAt", createdAt)
        .put("actionLabel", actionLabel).put("payload", payload)
        .put("status", status.name).put("snoozeUntil", snoozeUntil)
        .put("notifiedAt", notifiedAt)

    private fun decode(o: JSONObject): Suggestion = Suggestion(
        id = o.optString("id"), kind = o.optString("kind"), title = o.optString("title"),
        body = o.optString("body"), detail = o.optString("detail"),
        sourceKey = o.optString("sourceKey"), createdAt = o.optLong("createdAt"),
        actionLabel = o.optString("actionLabel"), payload = o.optString("payload", "{}"),
        status = runCatching { Status.valueOf(o.optString("status")) }.getOrDefault(Status.PENDING),
        snoozeUntil = o.optLong("snoozeUntil"), notifiedAt = o.optLong("notifiedAt"),
    )

    fun newId(): String = "sg-${System.currentTimeMillis()}-${(1000..9999).random()}"

    private const val MAX_KEPT = 200
}
