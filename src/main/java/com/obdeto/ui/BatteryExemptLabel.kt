/*
 * Labels the battery-optimization button from a shared flag, switching to the checked text once
 * the flag is true; the RowScope argument only fits a button's content slot and goes unused.
 */
package com.obdeto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class BatteryExemptLabel(
    private val batteryExempt: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(if (batteryExempt.value) "✓ Exempted" else "Exempt from battery optimization")
    }
}
