package com.obdeto.proactive

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device store for local reminders — the things the user promised to do.
 * Survives restarts so the escalation loop keeps going until a reminder is
 * actually done/snoozed/cancelled, never forgotten silently.
 */
object ReminderStore {

    /**
     * Snoozing keeps a reminder PENDING. Only DONE and CANCELLED end the nudge loop.
     */
    enum class Status { PENDING, DONE, CANCELLED }

    data class Reminder(
        val id: String,
        val message: String,
        /** Epoch ms the reminder first nudges. */
        var dueAt: Long,
        val createdAt: Long = System.currentTimeMillis(),
        /** Number of times it has already nudged; drives escalation. */
        var escalation: Int = 0,
        var status: Status = Status.PENDING,
        /** Epoch ms of the last nudge, or 0 if it hasn't nudged yet. */
        var lastNudgeAt: Long = 0L,
        val suggestionId: String = "",
    ) {
        val isActive: Boolean get() = status == Status.PENDING
    }

    private lateinit var file: File
    private var loaded = false
    private const val MAX_KEPT = 100

    /** All known reminders, observable by the UI. */
    val items: SnapshotStateList<Reminder> = mutableStateListOf()

    @Synchronized
    fun load(context: Context) {
        if (loaded) return
        val dir = File(context.applicationContext.filesDir, "proactive").apply { mkdirs() }
        file = File(dir, "reminders.json")
        // A missing or unreadable file leaves memory as it is. Loaded is still set, so the next
        // persist rewrites the file from memory.
        runCatching {
            if (file.exists()) {
                val arr = JSONArray(file.readText())
                // If decoding fails partway, the entries read before the failing one stay in the
                // list.
                items.clear()
                for (i in 0 until arr.length()) items.add(decode(arr.getJSONObject(i)))
            }
        }
        loaded = true
    }

    fun active(): List<Reminder> = items.filter { it.isActive }.sortedBy { it.dueAt }

    fun byId(id: String): Reminder? = items.firstOrNull { it.id == id }

    @Synchronized
    fun add(r: Reminder): Reminder {
        items.add(r)
        // Drop oldest *inactive* entries once over the cap, never active ones.
        if (items.size > MAX_KEPT) {
            // The number to drop is fixed before removing. If too few are inactive, the list stays
            // over the cap. E.g. 103 entries with one inactive: that one goes and 102 remain.
            items.filter { !it.isActive }.sortedBy { it.createdAt }
                .take(items.size - MAX_KEPT).forEach { items.remove(it) }
        }
        persist()
        return r
    }

    @Synchronized
    fun markDone(id: String) = update(id) { it.status = Status.DONE }

    @Synchronized
    fun cancel(id: String) = update(id) { it.status = Status.CANCELLED }

    /** Snooze: push the next nudge out to a new time and reset escalation. */
    @Synchronized
    fun reschedule(id: String, dueAt: Long) = update(id) { it.dueAt = dueAt; it.escalation = 0 }

    /** Record that a nudge fired, bumping escalation. */
    @Synchronized
    fun recordNudge(id: String) = update(id) { it.lastNudgeAt = System.currentTimeMillis(); it.escalation++ }

    private fun update(id: String, block: (Reminder) -> Unit) {
        val idx = items.indexOfFirst { it.id == id }
        // An unknown id changes nothing and writes nothing.
        if (idx < 0) return
        // Copy → mutate → replace so the snapshot state list notifies observers.
        val copy = items[idx].copy()
        block(copy)
        items[idx] = copy
        persist()
    }

    private fun persist() {
        // Before load the file is not set, so changes stay in memory only.
        if (!loaded) return
        runCatching { file.writeText(JSONArray(items.map { encode(it) }).toString()) }
    }

    private fun encode(r: Reminder): JSONObject = JSONObject()
        .put("id", r.id).put("message", r.message).put("dueAt", r.dueAt)
        .put("createdAt", r.createdAt).put("escalation", r.escalation)
        .put("status", r.status.name).put("lastNudgeAt", r.lastNudgeAt)
        .put("suggestionId", r.suggestionId)

    /**
     * Missing fields decode as empty strings or 0. An unknown status becomes PENDING, so the
     * reminder counts as active.
     */
    private fun decode(o: JSONObject) = Reminder(
        id = o.optString("id"),
        message = o.optString("message"),
        dueAt = o.optLong("dueAt"),
        createdAt = o.optLong("createdAt"),
        escalation = o.optInt("escalation"),
        status = runCatching { Status.valueOf(o.optString("status")) }.getOrDefault(Status.PENDING),
        lastNudgeAt = o.optLong("lastNudgeAt"),
        suggestionId = o.optString("suggestionId"),
    )

    /**
     * Ids made in the same millisecond can repeat, and byId then returns the first match.
     */
    fun newId(): String = "rm-" + System.currentTimeMillis() + "-" + (1000..9999).random()
}
