/*
 * Provides the history screen's Delete label for row-scoped content slots, colored Jade.error.
 */
package com.obdeto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val historyDeleteLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Delete",
        color = Jade.error
    )
}
