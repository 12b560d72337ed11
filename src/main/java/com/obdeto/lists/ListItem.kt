/*
 * One to-do entry; lastRemindedAt starts at creation time, or at 0 when loaded without it.
 */
package com.obdeto.lists

import java.util.UUID

data class ListItem(
    val id: String = UUID.randomUUID().toString(),
    var text: String,
    var done: Boolean = false,
    var reminderMinutes: Int? = null,
    var lastRemindedAt: Long = System.currentTimeMillis(),
)
