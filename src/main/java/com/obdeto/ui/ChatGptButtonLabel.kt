/*
 * Picks the ChatGPT sign-in button's text from a shared busy flag.
 */
package com.obdeto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

@Composable
internal fun RowScope.ChatGptButtonLabel(chatGptBusyState: MutableState<Boolean>) {
    val chatGptBusy by chatGptBusyState
    // Reading the delegated state here makes the label recompose whenever the busy flag flips.
    Text(
        if (chatGptBusy) "Waiting for the browser…"
        else "Continue with ChatGPT",
    )
}
