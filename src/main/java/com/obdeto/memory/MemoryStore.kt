/*
 * Stores memories as a JSON array in one file and rewrites the whole file on every change, with an
 * optional mirror in a cloud database. Every read-modify-write of the file runs under one lock
 * shared by all instances, while cloud calls run outside that lock. save and delete change the
 * local file first and the cloud second. pull merges cloud rows by newest updatedAt and moves a
 * stored cursor forward. search prefers vector ranking and falls back to counting shared words.
 * cloudOn runs before any cloud call, so the schema exists.
 */
package com.obdeto.memory

import android.content.Context
import com.obdeto.data.CloudStore
import com.obdeto.data.Settings
import com.obdeto.data.TursoSync
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Long-term memories: short named notes the agent saves and reads back. Kept in
 * filesDir/memories.json; [index] is the one-line-per-memory list the system prompt shows.
 *
 * When cloud sync is on ([CloudStore.enabled]), saves and deletes are mirrored to the cloud,
 * [pull] brings back changes made on other devices, and [search] ranks by embedding there.
 */
class MemoryStore(context: Context) {

    /** One memory, with the fields the cloud copy (TursoSync.RemoteMemory) carries. */
    data class Memory(
        val slug: String,
        val name: String,
        val description: String,
        val content: String,
        val updatedAt: Long,
    )

    private val app = context.applicationContext
    private val file = File(app.filesDir, "memories.json")
    private val settings by lazy { Settings(app) }
    /**
     * Kept per instance, so each new store checks the schema once. It is set only after
     * ensureSchema returns, so a failed attempt is tried again on the next cloud call.
     */
    private var schemaReady = false

    /**
     * True when cloud sync is on ([CloudStore.enabled]); direct mode's tables are made once before
     * the first cloud call, as the chat does, since a new database has none.
     */
    private suspend fun cloudOn(): Boolean {
        if (!CloudStore.enabled(settings)) return false
        if (!schemaReady) {
            CloudStore.ensureSchema(settings)
            schemaReady = true
        }
        return true
    }

    /** Every memory, newest first. */
    fun all(): List<Memory> = synchronized(LOCK) { read() }.sortedByDescending { it.updatedAt }

    /** The memory list for the system prompt: name, slug and description, one per line. */
    fun index(): String {
        val all = all()
        // The prompt gets this placeholder text instead of an empty string.
        if (all.isEmpty()) return "(no memories saved yet)"
        return all.joinToString("\n") { "- ${it.name} [${it.slug}]: ${it.description}" }
    }

    /** The memory with this slug, else the one with this name (ignoring case). */
    fun get(key: String): Memory? {
        val all = all()
        // Three tries in order: the exact trimmed slug, the name ignoring case, then the slug the
        // key would produce. Example: the key "mum's birthday!" misses the first two tries against
        // the name "Mum's birthday" but finds slug "mum-s-birthday" on the third.
        return all.firstOrNull { it.slug == key.trim() } ?: all.firstOrNull { it.name.equals(key.trim(), true) }
            ?: all.firstOrNull { it.slug == slugOf(key) }
    }

    /** Saves (or, for a name already saved, replaces) a memory, and mirrors it to the cloud. */
    suspend fun save(name: String, description: String, content: String): Memory {
        // The slug comes from the name, so "Mum's birthday" and "mum s birthday" share the slug
        // "mum-s-birthday", and the later save replaces the earlier one. Name and description are
        // trimmed, and content is stored as given.
        val m = Memory(slugOf(name), name.trim(), description.trim(), content, System.currentTimeMillis())
        // Written locally before any cloud work, so the memory stays saved even if a cloud call
        // throws.
        put(m)
        if (cloudOn()) {
            // CloudStore.pushMemory needs a vector, so without the speech key (no embedding) the
            // memory stays local.
            val vector = TursoSync.embed(settings.voiceApiKey(), "${m.name}\n${m.description}\n${m.content}")
            if (vector != null) {
                CloudStore.pushMemory(settings, m.slug, m.name, m.description, m.content, m.updatedAt, vector)
            }
        }
        return m
    }

    /** Deletes the memory [key] names (slug or name); null when there was none. */
    suspend fun delete(key: String): Memory? {
        val m = get(key) ?: return null
        // Reads the file again under the lock and drops only this slug, so other changes made
        // since get ran are kept.
        synchronized(LOCK) { write(read().filter { it.slug != m.slug }) }
        // The deletion is stamped with the current time. In pull, a remote change loses only to a
        // local copy with a strictly later updatedAt.
        if (cloudOn()) CloudStore.markMemoryDeleted(settings, m.slug, System.currentTimeMillis())
        return m
    }

    /** Applies memories changed in the cloud since the last pull (saves and deletes). */
    suspend fun pull() {
        if (!cloudOn()) return
        // memoriesPulledAt holds the largest updatedAt the last pull applied, and pullMemories
        // starts from it.
        val changed = CloudStore.pullMemories(settings, settings.memoriesPulledAt)
        if (changed.isEmpty()) return
        synchronized(LOCK) {
            val bySlug = read().associateBy { it.slug }.toMutableMap()
            for (r in changed) {
                // A local copy saved after the remote change is newer, so it stays.
                val local = bySlug[r.slug]
                // Equal timestamps let the remote row win, since only a strictly newer local copy
                // is kept.
                if (local != null && local.updatedAt > r.updatedAt) continue
                if (r.deleted) bySlug.remove(r.slug)
                else bySlug[r.slug] = Memory(r.slug, r.name, r.description, r.content, r.updatedAt)
            }
            // Written once, after every row is applied. File order follows the map, and all()
            // sorts on read in any case.
            write(bySlug.values.toList())
        }
        // Rows come back in updated_at order, so the last one is the new cursor.
        settings.memoriesPulledAt = changed.maxOf { it.updatedAt }
    }

    /**
     * Memories matching [query], best first: by embedding in the cloud when sync is on and the
     * query could be embedded, else by the words they share with the query.
     */
    suspend fun search(query: String, limit: Int = 8): List<Memory> {
        if (cloudOn()) {
            val vector = TursoSync.embed(settings.voiceApiKey(), query)
            if (vector != null) {
                // Vector results come straight from the cloud, in the order searchMemoriesByVector
                // returns them, without touching the local file.
                return CloudStore.searchMemoriesByVector(settings, vector, limit)
                    .map { Memory(it.slug, it.name, it.description, it.content, it.updatedAt) }
            }
        }
        // If the query has no word of three or more characters, every score is 0 and the result is
        // empty.
        val words = words(query)
        // The score is how many distinct query words appear among the memory's words. Example:
        // "dentist appointment tuesday" against a memory mentioning a dentist on Tuesday scores 2.
        // The sort is stable, so ties keep the newest-first order of all().
        return all().map { m -> m to words.count { it in words("${m.name} ${m.description} ${m.content}") } }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(limit)
            .map { it.first }
    }

    /**
     * Replaces by slug: any memory with the same slug is dropped and the new one is appended.
     */
    private fun put(m: Memory) = synchronized(LOCK) { write(read().filter { it.slug != m.slug } + m) }

    private fun read(): List<Memory> {
        // A missing file is an empty store, and the first write creates it.
        if (!file.exists()) return emptyList()
        // An unreadable file reads as empty rather than breaking every prompt.
        return runCatching {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // slug is read with getString, so one record without it makes runCatching return
                // an empty list for the whole file.
                Memory(o.getString("slug"), o.optString("name"), o.optString("description"),
                    o.optString("content"), o.optLong("updatedAt"))
            }
        }.getOrDefault(emptyList())
    }

    private fun write(all: List<Memory>) {
        val arr = JSONArray()
        all.forEach {
            arr.put(JSONObject().put("slug", it.slug).put("name", it.name).put("description", it.description)
                .put("content", it.content).put("updatedAt", it.updatedAt))
        }
        // Overwrites the whole file with the full list each time.
        file.writeText(arr.toString())
    }

    /**
     * slugOf lower-cases the name and keeps only a-z and 0-9, so "Café" becomes "caf" and "!!!"
     * becomes "memory". words, by contrast, keeps letters and digits of any script.
     */
    private companion object {
        /** Shared by every instance: the chat and the background workers each make their own store. */
        val LOCK = Any()

        /** "Mum's birthday!" -> "mum-s-birthday", the stable key of a memory. */
        fun slugOf(name: String): String =
            name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "memory" }

        /** Lower-case words of three or more letters, for the local search. */
        fun words(s: String): Set<String> =
            s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 3 }.toSet()
    }
}
