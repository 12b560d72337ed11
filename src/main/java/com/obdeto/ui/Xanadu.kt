package com.obdeto.ui

// Small semantic shim so call sites read as design roles. Every token
// is Jade.
object Xanadu {
    val backgroundPrimary = Jade.ink
    val backgroundElevated = Jade.ink2

    val surfaceAssistant = Jade.surfaceAssistant
    /**
     * User bubbles take the deep brand shade rather than a surface token, so changing xanDeep
     * recolours them too.
     */
    val surfaceUser = Jade.xanDeep

    val textPrimary = Jade.bone
    val textSecondary = Jade.smoke

    val brandPrimary = Jade.xan
    val brandGlow = Jade.xanGlow

    val borderDefault = Jade.line
    val borderActive = Jade.lineActive

    val error = Jade.error
    val warning = Jade.warning
}
