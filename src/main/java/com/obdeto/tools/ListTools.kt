/*
 * Implements the assistant's list tools: each tool class reads its JSON arguments, resolves a
 * loosely named list through findList, changes or reads it and returns a plain-text reply for the
 * model. Names are compared as normalised keyword tokens from listNameTokens, so spelling variants
 * of a name resolve to one stored list. Most tools go through withList, which initialises
 * ListsStore, loads every list, runs the change and saves the whole set back. ListListsTool and
 * DeleteListTool do their own load, and CreateListTool checks the store before calling withList.
 * Items inside a list are located by findItem, which tries exact text before a substring match.
 */
package com.obdeto.tools

import android.content.Context
import com.obdeto.lists.ListItem
import com.obdeto.lists.ListsStore
import com.obdeto.lists.TodoList
import org.json.JSONObject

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
 * Filler is removed after punctuation has become spaces and before plural trimming, so "lists" is
 * dropped whole rather than reduced to "list". Example: "My Grocery Lists" splits into my, grocery
 * and lists, and loses my and lists here, leaving grocery. "groceries" reaches the same token
 * through the ies-to-y step.
 */
private val FILLER = setOf("the", "my", "a", "an", "our", "list", "lists", "of", "for", "list:")

/** Best match by exact name (ignoring case), then keyword overlap - ignoring "list"/"checklist" filler. */
fun findList(lists: List<TodoList>, name: String): TodoList? {
    // An exact case-insensitive name wins outright, before any token scoring, so a list named
    // exactly as asked is returned even when another list would score as high.
    lists.firstOrNull { it.name.equals(name, ignoreCase = true) }?.let { return it }
    val want = listNameTokens(name)
    // Without this guard, an empty want would make overlap == want.size true for every list, and
    // each one would score 0.8.
    if (want.isEmpty()) return null
    // Every list is scored, those below 0.5 are dropped and the highest is returned. On a tie,
    // maxByOrNull keeps the earliest list in stored order.
    return lists.map { l ->
        val have = listNameTokens(l.name)
        // Counts the asked-for tokens found among the list's tokens; a token repeated in want is
        // counted each time.
        val overlap = want.count { it in have }
        val score = when {
            have.isEmpty() -> 0.0
            have == want -> 1.0
            overlap == want.size || overlap == have.size -> 0.8
            else -> overlap.toDouble() / maxOf(want.size, have.size)
        }
        l to score
    }.filter { it.second >= 0.5 }.maxByOrNull { it.second }?.first
}

/** Shared load-mutate-save wrapper for the tools below; `createIfMissing` makes the list if missing. */
private fun withList(ctx: Context, name: String, createIfMissing: Boolean, block: (TodoList) -> String): String {
    // The store is initialised with the context before any load, as every tool here does.
    ListsStore.init(ctx)
    val lists = ListsStore.loadAll()
    // The match is loose, so the block may get a list whose stored name differs from name; the
    // replies use l.name for that reason.
    var list = findList(lists, name)
    if (list == null) {
        // Nothing is saved on this path. The reply names the existing lists so the model can retry
        // with one of them.
        if (!createIfMissing) {
            return "No list named '$name'." +
                (if (lists.isEmpty()) "" else " Existing lists: ${lists.joinToString(", ") { "'${it.name}'" }}.")
        }
        // A new list takes the name exactly as passed. It is added to the loaded set so that the
        // save below writes it.
        list = TodoList(name = name)
        lists.add(list)
    }
    // The block changes the list in place, and its return value becomes the tool's reply. If the
    // block throws, saveAll is skipped and nothing is written.
    val result = block(list)
    // Every loaded list is saved back, even when the block changed nothing.
    ListsStore.saveAll(lists)
    return result
}

/**
 * Example: a list "Groceries" with 5 items, 2 of them undone, a 30-minute reminder and a daily
 * reset gives "Groceries: 2 pending / 5 total · reminds every 30m · resets daily".
 */
private fun describeList(l: TodoList): String {
    val pending = l.items.count { !it.done }
    val reminder = if (l.reminderMinutes != null) " · reminds every ${l.reminderMinutes}m" else ""
    val recurring = if (l.recurringDaily) " · resets daily" else ""
    return "${l.name}: $pending pending / ${l.items.size} total$reminder$recurring"
}

/** Item of [l] that [text] names: the same text ignoring case first, else one containing it. */
private fun findItem(l: TodoList, text: String, pendingFirst: Boolean = false): ListItem? {
    // When ticking items off, an unticked duplicate is the one the user means.
    val pool = if (pendingFirst) l.items.sortedBy { it.done } else l.items
    // Both passes trim the query. The exact pass covers the whole pool before any substring match,
    // so "milk" picks an item "Milk" over an earlier "oat milk". sortedBy keeps the original order
    // within the pending and the done items.
    return pool.firstOrNull { it.text.equals(text.trim(), ignoreCase = true) }
        ?: pool.firstOrNull { it.text.contains(text.trim(), ignoreCase = true) }
}

/** Says which existing list a loose name was matched to, so the model refers to it by that name. */
private fun matchedNote(l: TodoList, asked: String): String =
    if (l.name.equals(asked, ignoreCase = true)) "" else " (matched your existing list '${l.name}')"

/** `list_lists`: every list with its pending count. */
class ListListsTool(private val ctx: Context) : Tool {
    override val name = "list_lists"
    override val description = "Show all of the user's lists with how many items are pending."
    override val parameters = schema()

    /**
     * Returns one describeList line per list in stored order, or a fixed message when the store is
     * empty; nothing is saved.
     */
    override suspend fun execute(args: JSONObject): String {
        ListsStore.init(ctx)
        val lists = ListsStore.loadAll()
        if (lists.isEmpty()) return "No lists yet."
        return lists.joinToString("\n") { describeList(it) }
    }
}

/** `create_list`: a new list, unless one with a matching name exists. */
class CreateListTool(private val ctx: Context) : Tool {
    override val name = "create_list"
    override val description =
        "Create a new named list (to-do, groceries, packing, ...). If a list with a matching name " +
        "already exists, nothing is created and its name is returned."
    override val parameters = schema(
        Prop("list", "string", "Name of the new list"),
        Prop("recurring_daily", "boolean", "true if the items should reset to undone every morning"),
        Prop("reminder_minutes", "integer", "Optional: nag about pending items every this many minutes"),
        required = listOf("list"),
    )

    override suspend fun execute(args: JSONObject): String {
        // The name is trimmed here, so a list created by this tool is stored without surrounding
        // spaces.
        val name = args.getString("list").trim()
        ListsStore.init(ctx)
        // Loose matching ("groceries" = "Grocery list") stops a second copy of the same list.
        findList(ListsStore.loadAll(), name)?.let {
            // This returns before withList, so an existing match is neither changed nor saved. Its
            // recurring_daily and reminder_minutes arguments are ignored.
            return "A list matching '$name' already exists: ${describeList(it)}. Use that one."
        }
        // No list matched above, so withList creates one. It loads the store a second time before
        // doing so.
        return withList(ctx, name, createIfMissing = true) { l ->
            l.recurringDaily = args.optBoolean("recurring_daily", false)
            // Zero, negative or absent minutes store null, which means no list-level reminder.
            l.reminderMinutes = args.optInt("reminder_minutes", 0).takeIf { it > 0 }
            "Created list: ${describeList(l)}"
        }
    }
}

/** `read_list`: a list's items, ticked and unticked. */
class ReadListTool(private val ctx: Context) : Tool {
    override val name = "read_list"
    override val description = "Read every item of a list, done and pending."
    override val parameters = schema(
        Prop("list", "string", "The list's name (matched loosely)"),
        required = listOf("list"),
    )

    override suspend fun execute(args: JSONObject): String {
        val name = args.getString("list")
        return withList(ctx, name, createIfMissing = false) { l ->
            val items = l.items.joinToString("\n") { i ->
                val every = i.reminderMinutes?.let { " (reminds every ${it}m)" } ?: ""
                "- [${if (i.done) "x" else " "}] ${i.text}$every"
            }
            // Example item line: "- [x] milk (reminds every 15m)" for a done item with a 15-minute
            // cadence. An empty list shows "(empty)" under the summary line.
            describeList(l) + matchedNote(l, name) + "\n" + items.ifEmpty { "(empty)" }
        }
    }
}

/** `add_list_items`: items onto a list, creating the list when none matches. */
class AddListItemsTool(private val ctx: Context) : Tool {
    override val name = "add_list_items"
    override val description =
        "Add items to a list. The list is matched loosely by name and created if there is none."
    override val parameters = schema(
        Prop("list", "string", "The list's name, e.g. 'groceries'"),
        Prop("items", "array", "Items to add, e.g. ['milk', 'eggs']"),
        required = listOf("list", "items"),
    )

    override suspend fun execute(args: JSONObject): String {
        val name = args.getString("list")
        val texts = stringList(args, "items")
        // When a list matches loosely, the items go onto that existing list; otherwise withList
        // creates a list named exactly as asked. Items are appended without a duplicate check, so
        // adding "milk" twice leaves two entries. The reply counts and echoes the texts as given,
        // before trimming.
        return withList(ctx, name, createIfMissing = true) { l ->
            texts.forEach { l.items += ListItem(text = it.trim()) }
            "Added ${texts.size} item(s) to '${l.name}'${matchedNote(l, name)}: ${texts.joinToString(", ")}."
        }
    }
}

/** `complete_list_items`: ticks items off. */
class CompleteListItemsTool(private val ctx: Context) : Tool {
    override val name = "complete_list_items"
    override val description = "Tick items off a list (mark them done)."
    override val parameters = schema(
        Prop("list", "string", "The list's name (matched loosely)"),
        Prop("items", "array", "The items to mark done, as written on the list"),
        required = listOf("list", "items"),
    )

    override suspend fun execute(args: JSONObject): String {
        val name = args.getString("list")
        return withList(ctx, name, createIfMissing = false) { l ->
            val done = mutableListOf<String>()
            val missing = mutableListOf<String>()
            for (t in stringList(args, "items")) {
                // pendingFirst makes a query hit an unticked duplicate before a ticked one.
                // Example: with two pending "milk" entries, listing "milk" twice ticks both. The
                // first entry is done by the second pass, so it sorts behind the other.
                val item = findItem(l, t, pendingFirst = true)
                // An item that is already done still matches and is reported as marked done. The
                // reply uses the item's own text, not the query.
                if (item == null) missing += t else { item.done = true; done += item.text }
            }
            buildString {
                // Unmatched queries are reported in a separate sentence, and "nothing" is printed
                // when no query matched.
                append("Marked done on '${l.name}': ${done.joinToString(", ").ifEmpty { "nothing" }}.")
                if (missing.isNotEmpty()) append(" Not on the list: ${missing.joinToString(", ")}.")
            }
        }
    }
}

/** `remove_list_items`: takes items off a list. */
class RemoveListItemsTool(private val ctx: Context) : Tool {
    override val name = "remove_list_items"
    override val description = "Remove items from a list entirely."
    override val parameters = schema(
        Prop("list", "string", "The list's name (matched loosely)"),
        Prop("items", "array", "The items to remove, as written on the list"),
        required = listOf("list", "items"),
    )

    override suspend fun execute(args: JSONObject): String {
        val name = args.getString("list")
        return withList(ctx, name, createIfMissing = false) { l ->
            val removed = mutableListOf<String>()
            val missing = mutableListOf<String>()
            for (t in stringList(args, "items")) {
                // Without pendingFirst, the first match in list order is removed, done or not.
                // Each query removes at most one item.
                val item = findItem(l, t)
                if (item == null) missing += t else { l.items.remove(item); removed += item.text }
            }
            buildString {
                append("Removed from '${l.name}': ${removed.joinToString(", ").ifEmpty { "nothing" }}.")
                if (missing.isNotEmpty()) append(" Not on the list: ${missing.joinToString(", ")}.")
            }
        }
    }
}

/** `delete_list`: removes a whole list. */
class DeleteListTool(private val ctx: Context) : Tool {
    override val name = "delete_list"
    override val description = "Delete a whole list and its items."
    override val parameters = schema(
        Prop("list", "string", "The list's name (matched loosely)"),
        required = listOf("list"),
    )

    override suspend fun execute(args: JSONObject): String {
        val name = args.getString("list")
        ListsStore.init(ctx)
        val lists = ListsStore.loadAll()
        // withList cannot drop a list from the set it saves, so deleting loads and saves here.
        val l = findList(lists, name) ?: return "No list named '$name'."
        lists.remove(l)
        // The remaining set is saved without the removed list.
        ListsStore.saveAll(lists)
        return "Deleted list '${l.name}'."
    }
}

/** `set_list_reminders`: the nag cadence of a list or of some of its items. */
class SetListRemindersTool(private val ctx: Context) : Tool {
    override val name = "set_list_reminders"
    override val description =
        "Set how often a list nags about its pending items, for the whole list or only for the " +
        "named items. reminder_minutes 0 stops the reminders."
    override val parameters = schema(
        Prop("list", "string", "The list's name (matched loosely)"),
        Prop("reminder_minutes", "integer", "Nag every this many minutes; 0 to stop"),
        Prop("items", "array", "Optional: only these items get this cadence"),
        Prop("recurring_daily", "boolean", "Optional: true to reset items every morning, false to stop"),
        required = listOf("list", "reminder_minutes"),
    )

    override suspend fun execute(args: JSONObject): String {
        val name = args.getString("list")
        // 0 (or less) clears the cadence, which is how reminders are stored as switched off.
        val minutes = args.getInt("reminder_minutes").takeIf { it > 0 }
        // Example: 30 gives "every 30 minutes", and 0 gives "off".
        val every = minutes?.let { "every $it minutes" } ?: "off"
        val texts = stringList(args, "items")
        return withList(ctx, name, createIfMissing = false) { l ->
            if (args.has("recurring_daily")) l.recurringDaily = args.getBoolean("recurring_daily")
            // With no items named, the cadence applies to the list itself. With items named, only
            // those items change, and the list-level cadence stays as it was.
            if (texts.isEmpty()) {
                l.reminderMinutes = minutes
                return@withList "Reminders for '${l.name}' are now $every. ${describeList(l)}"
            }
            val set = mutableListOf<String>()
            val missing = mutableListOf<String>()
            for (t in texts) {
                val item = findItem(l, t)
                // Each query sets the first matching item in list order, whether done or not.
                if (item == null) missing += t else { item.reminderMinutes = minutes; set += item.text }
            }
            buildString {
                append("Reminders on '${l.name}' $every for: ${set.joinToString(", ").ifEmpty { "nothing" }}.")
                if (missing.isNotEmpty()) append(" Not on the list: ${missing.joinToString(", ")}.")
            }
        }
    }
}
