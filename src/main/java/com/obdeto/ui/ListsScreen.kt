/*
 * Shows every stored checklist and, once one is picked, that list's items, reminder cadence and
 * daily-routine toggle. ListsScreen holds a state-list snapshot loaded from ListsStore, and that
 * snapshot is rebuilt whenever the store's version changes. The id of the open list decides which
 * of the two branches renders. Every edit mutates that snapshot or an object in it, then writes
 * the whole snapshot back through saveLists. ListRow, ListDetail and AddRow only report taps
 * upward through callbacks, while humanCadence turns a minute count into the phrase used in both
 * the summary line and the reminder button.
 */
package com.obdeto.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdeto.lists.ListItem
import com.obdeto.lists.ListsStore
import com.obdeto.lists.TodoList

/**
 * Lists & notes: the checklists Xanadu keeps for you.
 *
 * Android back leaves the screen.
 */
@Composable
fun ListsScreen(onBack: () -> Unit) {
    // Registered unconditionally, so system back leaves the whole screen even while a single list
    // is open; only the top button steps back to the overview first.
    BackHandler(onBack = onBack)

    // Re-reads whenever the store's version changes.
    val version by ListsStore.version
    // Keyed on version: a new version drops whatever this local list holds and reloads every list
    // from the store.
    val lists = remember(version) { mutableStateListOf<TodoList>().apply { addAll(ListsStore.loadAll()) } }
    // Only the id is kept, not the object, so the selection survives a reload or a copy replacing
    // the element.
    var openId by remember { mutableStateOf<String?>(null) }
    // Looked up on every composition; if the open list was deleted or is gone after a reload, this
    // becomes null and the overview shows again.
    val open = lists.firstOrNull { it.id == openId }

    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .padding(horizontal = 16.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = open?.name ?: "Lists",
                color = Jade.bone,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // One button does double duty: inside a list it returns to the overview, otherwise it
            // calls onBack.
            TextButton(onClick = { if (open != null) openId = null else onBack() }) {
                Text(if (open != null) "All lists" else "Done", color = Jade.smoke)
            }
        }

        if (open == null) {
            // ── The lists themselves ───────────────────────────────────────
            if (lists.isEmpty()) {
                EmptyNote("No lists yet", "Ask Xanadu to start one — \"make a shopping list\", " +
                    "\"a checklist for the trip\" — or add one here and fill it in as you go.")
            }
            // weight(1f) gives the scrolling area the leftover height, so the add row below stays
            // on screen.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keyed by list id so each row keeps its identity when a list above it is removed.
                items(lists, key = { it.id }) { list ->
                    ListRow(
                        list = list,
                        onClick = { openId = list.id },
                        onDelete = {
                            lists.remove(list)
                            saveLists(lists)
                        },
                    )
                }
            }
            // New lists are appended and the full collection is saved at once; names arrive
            // already trimmed and non-blank from AddRow.
            NewListRow { name ->
                lists.add(TodoList(name = name))
                saveLists(lists)
            }
        } else {
            // ── Inside one list ────────────────────────────────────────────
            ListDetail(
                list = open,
                onChanged = {
                    val i = lists.indexOfFirst { it.id == open.id }
                    if (i >= 0) lists[i] = open.copy()
                    saveLists(lists)
                },
                onDelete = {
                    lists.removeAll { it.id == open.id }
                    openId = null
                    saveLists(lists)
                },
            )
        }
    }
}

/** Cadence presets for nagging (null = quiet). */
private val CADENCES = listOf(
    "Never" to null,
    "Every 30 min" to 30,
    "Every hour" to 60,
    "Every 3 hours" to 180,
    "Twice a day" to 720,
    "Daily" to 1440,
)

@Composable
private fun ColumnScope.ListDetail(list: TodoList, onChanged: () -> Unit, onDelete: () -> Unit) {
    val tick = remember { mutableStateOf(0) } // forces recomposition on mutation
    var nagMenuOpen by remember { mutableStateOf(false) }
    // Local copy of checked states so ticking is instant, then persisted.
    val checked = remember(list) { mutableStateMapOf<String, Boolean>().apply {
        // Seeded from the items as they stand when this list object arrives; if an id appears
        // twice, the later item's flag wins.
        list.items.forEach { put(it.id, it.done) }
    } }

    // The nagging set-up — how often Xanadu waves at this list.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column {
            TextButton(onClick = { nagMenuOpen = true }) {
                // A null reminderMinutes reads "No nagging"; 180 reads "Nagging every 3 hours".
                val cadence = list.reminderMinutes?.let { "Nagging every ${humanCadence(it)}" } ?: "No nagging"
                Text(cadence, color = Jade.xanHi, fontSize = 13.sp)
            }
            DropdownMenu(expanded = nagMenuOpen, onDismissRequest = { nagMenuOpen = false }) {
                // Picking an entry stores its minute value on the list, with null for "Never".
                CADENCES.forEach { (label, mins) ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = {
                            nagMenuOpen = false
                            list.reminderMinutes = mins
                            // Restart the clock so the first nag comes a full cadence out.
                            list.items.forEach { it.lastRemindedAt = System.currentTimeMillis() }
                            onChanged()
                        },
                    )
                }
            }
        }
        // A daily routine unchecks each morning.
        TextButton(onClick = {
            list.recurringDaily = !list.recurringDaily
            onChanged()
        }) {
            Text(
                text = if (list.recurringDaily) "Daily routine ✓ — unchecks each morning" else "Daily routine",
                color = if (list.recurringDaily) Jade.xanHi else Jade.smoke,
                fontSize = 13.sp,
            )
        }
        // Deletion goes through the caller, which also clears the open id so the overview returns.
        TextButton(onClick = onDelete, content = ListsScreenLabels.deleteList)
    }
    if (list.items.isEmpty()) {
        EmptyNote("Nothing on this list", "Add the first thing below.")
    }
    LazyColumn(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Built once per pass over the lazy content and shared by every row, each of which reaches
        // its item by index into list.items.
        val row = ListDetailItemContent(list.items, checked, onChanged, tick, list)
        items(
            count = list.items.size,
            key = ListDetailItemKey({ it.id }, list.items),
            contentType = ListDetailItemContentType(ListDetailItemNoContentType, list.items),
        ) { index -> with(row) { Item(index) } }
    }
    NewItemRow { text ->
        list.items.add(ListItem(text = text))
        // tick is handed to the row content, so bumping it invalidates those rows after the
        // in-place append, before the caller's copy and save run.
        tick.value++
        onChanged()
    }
}

/**
 * One list in the overview: its name and how far along it is. Tapping opens it; the button
 * deletes it.
 */
@Composable
private fun ListRow(list: TodoList, onClick: () -> Unit, onDelete: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Jade.surface, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(start = 14.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left over after the Delete button.
        Column(Modifier.weight(1f)) {
            Text(list.name, color = Jade.bone, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            // For example "2 of 5 done · every 3 hours · daily".
            val summary = buildString {
                // Counts done items over the total; a list with no items reads "0 of 0 done".
                append("${list.items.count { it.done }} of ${list.items.size} done")
                // With reminderMinutes 30 this adds " · every 30 min"; null adds nothing.
                list.reminderMinutes?.let { append(" · every ${humanCadence(it)}") }
                if (list.recurringDaily) append(" · daily")
            }
            Text(summary, color = Jade.smoke, fontSize = 12.sp)
        }
        TextButton(onClick = onDelete) { Text("Delete", color = Jade.smoke, fontSize = 13.sp) }
    }
}

/**
 * Same input row as for items, differing only in its hint.
 */
@Composable
private fun NewListRow(onAdd: (String) -> Unit) = AddRow("New list…", onAdd)

@Composable
private fun NewItemRow(onAdd: (String) -> Unit) = AddRow("Add an item…", onAdd)

/**
 * Keeps its own draft text. The button is enabled only for non-blank text; it passes the trimmed
 * draft to onAdd and then clears the field, so "  milk " is added as "milk".
 */
@Composable
private fun AddRow(hint: String, onAdd: (String) -> Unit) {
    var draft by remember { mutableStateOf("") }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = draft,
            onValueChange = { draft = it },
            modifier = Modifier.weight(1f),
            placeholder = { Text(hint, color = Jade.smoke) },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Jade.bone,
                unfocusedTextColor = Jade.bone,
                focusedBorderColor = Jade.xan,
                unfocusedBorderColor = Jade.line,
            ),
        )
        TextButton(
            onClick = {
                if (draft.isNotBlank()) {
                    onAdd(draft.trim())
                    draft = ""
                }
            },
            enabled = draft.isNotBlank(),
            content = ListsScreenLabels.add,
        )
    }
}

/**
 * Two-line placeholder that shows above the still-present LazyColumn rather than replacing it.
 */
@Composable
private fun EmptyNote(title: String, body: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 24.dp)) {
        Text(title, color = Jade.bone, fontSize = 15.sp)
        Text(
            text = body,
            modifier = Modifier.padding(top = 4.dp),
            color = Jade.smoke,
            fontSize = 13.sp,
        )
    }
}

/** "30 min" / "3 hours" / "day". */
internal fun humanCadence(mins: Int): String = when {
    // Integer division truncates, so 150 reads "2 hours" and 2880 reads "2 days"; zero or negative
    // input lands in this first case, giving "0 min" for 0.
    mins < 60 -> "$mins min"
    mins == 60 -> "hour"
    mins < 1440 -> "${mins / 60} hours"
    mins == 1440 -> "day"
    else -> "${mins / 1440} days"
}

private fun saveLists(lists: List<TodoList>) = ListsStore.saveAll(lists.toList())
