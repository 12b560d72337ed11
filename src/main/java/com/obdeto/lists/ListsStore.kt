/*
 * Persists all to-do lists as one JSON document of the form {"lists": [...]} in lists.json under
 * the app's files directory. init must run before loadAll or saveAll, because the lateinit file is
 * set only there. loadAll decodes every list with its items and returns an empty list when the
 * file is missing or unreadable. saveAll rewrites the whole file and then increments version so
 * that Compose readers recompose.
 */
package com.obdeto.lists

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import java.io.File
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lists store. Content is stored in plaintext JSON (app-private dir, sandboxed by Android).
 */
object ListsStore {
    /**
     * Set by init; any use before then throws UninitializedPropertyAccessException.
     */
    private lateinit var file: File

    /** Bumped on every save so observers can refresh. */
    val version: MutableIntState = mutableIntStateOf(0)

    fun init(context: Context) {
        file = File(context.applicationContext.filesDir, "lists.json")
    }

    fun loadAll(): MutableList<TodoList> {
        if (!file.exists()) return mutableListOf()
        return try {
            // A malformed entry or a missing required key throws, which discards the whole load
            // rather than skipping that one list.
            val arr = JSONObject(file.readText()).getJSONArray("lists")
            val out = mutableListOf<TodoList>()
            for (i in 0 until arr.length()) out += decodeList(arr.getJSONObject(i))
            out
        } catch (e: Exception) {
            // An unreadable file is kept beside, so the next save does not destroy the lists in it.
            runCatching { file.copyTo(File(file.path + ".corrupt"), overwrite = true) }
            mutableListOf()
        }
    }

    fun saveAll(lists: List<TodoList>) {
        val arr = JSONArray().apply { lists.forEach { put(encodeList(it)) } }
        // Replaces the whole file each time, so callers must pass every list, not just the one
        // that changed.
        file.writeText(JSONObject().put("lists", arr).toString())
        version.intValue++
    }

    private fun encodeList(l: TodoList): JSONObject {
        // A null reminderMinutes, at list and item level, is written as JSONObject.NULL so that
        // decodeList's isNull check restores null instead of 0.
        val obj = JSONObject()
            .put("id", l.id).put("name", l.name)
            .put("recurringDaily", l.recurringDaily)
            .put("reminderMinutes", l.reminderMinutes ?: JSONObject.NULL)
            .put("lastResetDate", l.lastResetDate)
        val items = JSONArray()
        for (item in l.items) items.put(
            JSONObject()
                .put("id", item.id).put("text", item.text).put("done", item.done)
                .put("reminderMinutes", item.reminderMinutes ?: JSONObject.NULL)
                .put("lastRemindedAt", item.lastRemindedAt)
        )
        obj.put("items", items)
        return obj
    }

    private fun decodeList(o: JSONObject): TodoList {
        val items = mutableListOf<ListItem>()
        // A list without "items" loads with none, so it does not empty the whole load.
        val arr = o.optJSONArray("items") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val item = arr.getJSONObject(i)
            // A missing done reads as false and a missing lastRemindedAt as 0; a missing id or
            // text throws.
            items += ListItem(
                id = item.getString("id"),
                text = item.getString("text"),
                done = item.optBoolean("done", false),
                reminderMinutes = if (item.isNull("reminderMinutes")) null else item.optInt("reminderMinutes"),
                lastRemindedAt = item.optLong("lastRemindedAt", 0L),
            )
        }
        // A missing lastResetDate falls back to today's ISO date, and an absent reminderMinutes
        // key reads as null because isNull is also true for absent keys.
        return TodoList(
            id = o.getString("id"),
            name = o.getString("name"),
            recurringDaily = o.optBoolean("recurringDaily", false),
            reminderMinutes = if (o.isNull("reminderMinutes")) null else o.optInt("reminderMinutes"),
            lastResetDate = o.optString("lastResetDate", LocalDate.now().toString()),
            items = items,
        )
    }
}
