package com.obdeto.tools

import android.content.Context
import com.obdeto.lists.ListsStore
import com.obdeto.lists.TodoList

// ---------------- Manage lists (todo / checklist / shopping) ----------------

/**
 * "grocery list", "grocery lists" and "groceries" are the same list = same tokens, so
 * list references match by keyword rather than exact name.
 *
 * Filler words ("the", "my", ...) are dropped too.
 */
fun listNameTokens(name: String): List<String> = name.lowercase()
    .replace(Regex("to[\\s-]?dos?\\b"), "todo")
    .replace(Regex("check[\\s-]?list"), "checklist")
    .replace(Regex("[^a-z0-9 ]"), " ")
    .split(Regex("\\s+")).filter { it.isNotEmpty() && it !in FILLER }
    .map { it.replace(Regex("ies$"), "y").removeSuffix("s").ifEmpty { it } }

/**
 * "list" and "lists" are filler, so "grocery list", "grocery lists" and "groceries" all reduce to
 * ["grocery"].
 */
private val FILLER = setOf("the", "my", "a", "an", "our", "list", "lists", "of", "for", "list:")

/** Best match by exact name (ignoring case), then keyword overlap - ignoring "list"/"checklist" filler. */
fun findList(lists: List<TodoList>, name: String): TodoList? {
    // An exact name match wins outright, before any keyword scoring.
    lists.firstOrNull { it.name.equals(name, ignoreCase = true) }?.let { return it }
    val want = listNameTokens(name)
    // A name made only of filler, like "my list", has no tokens and so matches nothing by keyword.
    if (want.isEmpty()) return null
    return lists.map { l ->
        val have = listNameTokens(l.name)
        val overlap = want.count { it in have }
        val score = when {
            have.isEmpty() -> 0.0
            have == want -> 1.0
            // One token set containing the other scores 0.8: want ["grocery"] and have ["grocery",
            // "weekly"] gives overlap 1 == want.size.
            overlap == want.size || overlap == have.size -> 0.8
            else -> overlap.toDouble() / maxOf(want.size, have.size)
        }
        l to score
    }.filter { it.second >= 0.5 }.maxByOrNull { it.second }?.first
}

/** Shared load-mutate-save wrapper for the tools below; `createIfMissing` makes the list if missing. */
private fun withList(ctx: Context, name: String, createIfMissing: Boolean, block: (TodoList) -> String): String {
    ListsStore.init(ctx)
    val lists = ListsStore.loadAll()
    var list = findList(lists, name)
    if (list == null) {
        if (!createIfMissing) {
            return "No list named '$name'." +
                (if (lists.isEmpty()) "" else " Existing lists: ${lists.joinToString(", ") { "'${it.name}'" }}.")
        }
        list = TodoList(name = name)
        // The new list goes into the loaded list set so saveAll persists it.
        lists.add(list)
    }
    val result = block(list)
    // Saves even when block changed nothing. If block throws, nothing is saved.
    ListsStore.saveAll(lists)
    return result
}

private fun describeList(l: TodoList): String {
    val pending = l.items.count { !it.done }
    val reminder = if (l.reminderMinutes != null) " · reminds every ${l.reminderMinutes}m" else ""
    val recurring = if (l.recurringDaily) " · resets daily" else ""
    return "${l.name}: $pending pending / ${l.items.size} total$reminder$recurring"
}
