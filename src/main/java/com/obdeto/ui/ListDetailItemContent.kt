package com.obdeto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obdeto.lists.ListItem
import com.obdeto.lists.TodoList

internal class ListDetailItemContent(
    private val items: List<ListItem>,
    private val doneState: SnapshotStateMap<String, Boolean>,
    private val onChanged: () -> Unit,
    private val tick: MutableState<Int>,
    private val list: TodoList,
) {
    @Composable
    @Suppress("ktlint:standard:function-naming")
    fun LazyItemScope.Item(index: Int) {
        val item = items[index]
        // An item not yet toggled here has no map entry, so its own done flag is shown; after one
        // toggle the map value wins.
        val done = doneState[item.id] ?: item.done

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // On toggle, the new state goes to both the map and the item so they agree, and the
            // reminder time is reset to now. Then tick is bumped before onChanged runs.
            Checkbox(
                checked = done,
                onCheckedChange = {
                    doneState[item.id] = it
                    item.done = it
                    item.lastRemindedAt = System.currentTimeMillis()
                    tick.value++
                    onChanged()
                },
                modifier = Modifier.size(38.dp),
                colors = CheckboxDefaults.colors(
                    checkedColor = Jade.xan,
                    uncheckedColor = Jade.smoke,
                    checkmarkColor = Jade.onJade,
                ),
            )
            // Weight 1 gives the text all the width that is left over, which pushes the remove
            // button to the row's end.
            Text(
                text = item.text,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 4.dp),
                color = if (done) Jade.smoke else Jade.bone,
                fontSize = 15.sp,
                textDecoration = if (done) TextDecoration.LineThrough else null,
            )
            // Removes by id from the list's own items, so every entry with this id is dropped,
            // then bumps tick and calls onChanged.
            TextButton(
                onClick = {
                    list.items.removeAll { it.id == item.id }
                    tick.value++
                    onChanged()
                },
                content = ListsScreenLabels.remove,
            )
        }
    }
}
