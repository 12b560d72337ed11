/*
 * Four tools over MemoryStore let the agent save, read, search and delete long-term memories,
 * keyed by name or slug. The read and search tools call pull before looking, so they work on the
 * store's latest synced state. Save and delete act on the store directly, without pulling first.
 */
package com.obdeto.tools

import com.obdeto.memory.MemoryStore
import org.json.JSONObject

// ---------------- Long-term memory ----------------

/** `save_memory`: saves or rewrites a memory. */
class SaveMemoryTool(private val memory: MemoryStore) : Tool {
    override val name = "save_memory"
    override val description =
        "Save a durable fact to long-term memory (birthday, preference, recipe, where something " +
        "is). Saving under a name that already exists rewrites that memory."
    override val parameters = schema(
        Prop("name", "string", "Short name, e.g. 'Lemon cake recipe'"),
        Prop("description", "string", "One line shown in the memory index"),
        Prop("content", "string", "The full memory"),
        required = listOf("name", "description", "content"),
    )

    override suspend fun execute(args: JSONObject): String {
        // The reply echoes the stored name and slug, and get_memory and delete_memory accept
        // either later.
        val m = memory.save(args.getString("name"), args.getString("description"), args.getString("content"))
        return "Saved memory '${m.name}' [${m.slug}]."
    }
}

/** `get_memory`: one memory in full. */
class GetMemoryTool(private val memory: MemoryStore) : Tool {
    override val name = "get_memory"
    override val description = "Read one memory in full, by its name or the slug shown in the index."
    override val parameters = schema(
        Prop("name", "string", "The memory's name or slug"),
        required = listOf("name"),
    )

    override suspend fun execute(args: JSONObject): String {
        // Another device may have changed it since this one last looked.
        memory.pull()
        val key = args.getString("name")
        // On a miss, the reply points the agent to search_memory instead of just ending the
        // lookup.
        val m = memory.get(key) ?: return "No memory named '$key'. Try search_memory."
        return "${m.name} [${m.slug}]: ${m.description}\n\n${m.content}"
    }
}

/** `search_memory`: memories related to a query. */
class SearchMemoryTool(private val memory: MemoryStore) : Tool {
    override val name = "search_memory"
    override val description = "Search long-term memory for anything related to the query."
    override val parameters = schema(
        Prop("query", "string", "What to look for, e.g. 'food preferences'"),
        required = listOf("query"),
    )

    override suspend fun execute(args: JSONObject): String {
        memory.pull()
        val found = memory.search(args.getString("query"))
        if (found.isEmpty()) return "No memories match."
        // Each hit is shown in full, with a blank line between hits, so no follow-up get_memory is
        // needed.
        return found.joinToString("\n\n") { "${it.name} [${it.slug}]: ${it.description}\n${it.content}" }
    }
}

/** `delete_memory`: removes a memory. */
class DeleteMemoryTool(private val memory: MemoryStore) : Tool {
    override val name = "delete_memory"
    override val description = "Delete a memory that is wrong or no longer wanted."
    override val parameters = schema(
        Prop("name", "string", "The memory's name or slug"),
        required = listOf("name"),
    )

    override suspend fun execute(args: JSONObject): String {
        val key = args.getString("name")
        // delete returns the removed memory, or null when nothing matched the key; in that case
        // the reply says nothing was deleted.
        val m = memory.delete(key) ?: return "No memory named '$key'."
        return "Deleted memory '${m.name}'."
    }
}
