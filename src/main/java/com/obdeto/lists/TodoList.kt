/*
 * A named, mutable list that owns its items; ListsStore saves and loads it whole, and its id
 * defaults to a random UUID.
 */
package com.obdeto.lists

import java.time.LocalDate
import java.util.UUID

data class TodoList(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    var recurringDaily: Boolean = false,
    var reminderMinutes: Int? = null,
    var lastResetDate: String = LocalDate.now().toString(), // ISO yyyy-MM-dd
    val items: MutableList<ListItem> = mutableListOf(),
)
