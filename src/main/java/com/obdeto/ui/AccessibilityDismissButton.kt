/*
 * Renders the disclosure dialog's dismiss button; it shares the visibility flag with the confirm
 * button but records no consent and opens nothing.
 */
package com.obdeto.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The dialog's dismiss button. */
internal class AccessibilityDismissButton(
    private val showAccessibilityDisclosure: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = { showAccessibilityDisclosure.value = false }) { Text("Not now") }
    }
}
