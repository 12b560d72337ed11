/*
 * Shows a label string as plain Material 3 text with default styling.
 */
package com.obdeto.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ListDetailLabelText(label: String) {
    Text(label)
}
