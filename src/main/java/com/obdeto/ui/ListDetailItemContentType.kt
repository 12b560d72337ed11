/*
 * Maps a list index to the content type of the item at that position.
 */
package com.obdeto.ui

import com.obdeto.lists.ListItem

internal class ListDetailItemContentType(
    private val contentType: (ListItem) -> Any?,
    private val items: List<ListItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
