package com.obdeto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Key button label — offers to get a key while none is set. */
private class ApiKeyButtonLabel(
    private val apiKey: MutableState<String>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // This uses isBlank rather than isEmpty, so a key of only whitespace still counts as
        // unset.
        Text(if (apiKey.value.isBlank()) "Get API key" else "New key")
    }
}
