/*
 * When invoked, stores this list's id in the shared state that records which list is open.
 */
package com.obdeto.ui

import androidx.compose.runtime.MutableState

import com.obdeto.lists.TodoList

internal class ListsScreenOpenTodo(
    private val list: TodoList,
    private val openId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        openId.value = list.id
    }
}
