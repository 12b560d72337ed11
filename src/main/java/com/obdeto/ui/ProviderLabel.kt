package com.obdeto.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obdeto.data.Provider

/** A provider's label, shown without its parenthesized note. */
private class ProviderLabel(
    private val provider: Provider,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A label without " (" is shown whole. "X (note)" is shown as "X".
        Text(provider.label.substringBefore(" ("))
    }
}
