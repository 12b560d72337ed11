/*
 * Maps a list index to the key of the item at that position.
 */
package com.obdeto.ui

import com.obdeto.lists.ListItem

internal class ListDetailItemKey(
    private val key: (ListItem) -> Any,
    private val items: List<ListItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
