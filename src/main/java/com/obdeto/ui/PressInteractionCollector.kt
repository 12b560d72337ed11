/*
 * Mirrors a Compose interaction stream into a shared pressed flag, written by each emit as
 * interactions are collected.
 */
package com.obdeto.ui

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class PressInteractionCollector(
    private val isPressed: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Other interaction kinds fall through and leave the flag unchanged.
        when (value) {
            is PressInteraction.Press -> isPressed.value = true
            is PressInteraction.Release,
            is PressInteraction.Cancel -> isPressed.value = false
        }
    }
}
