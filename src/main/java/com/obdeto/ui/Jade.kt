package com.obdeto.ui

import androidx.compose.ui.graphics.Color

/**
 * The app's dark jade palette. Screens paint with these tokens directly; [JadeColorScheme] maps
 * them onto Material 3 so stock components match.
 */
object Jade {
    /** App background: near-black with a green cast. */
    val ink = Color(0xFF0B1412)

    /** One step up from [ink], for raised panels and detail boxes. */
    val ink2 = Color(0xFF121E1B)

    /** Cards and sheets. */
    val surface = Color(0xFF16241F)

    /** The assistant's chat bubbles, a touch lighter than [surface] so they read as separate. */
    val surfaceAssistant = Color(0xFF1B2C27)

    /** The brand jade: primary actions, selected states. */
    val xan = Color(0xFF2FBF8F)

    /** Deep jade for filled containers such as the user's bubbles. */
    val xanDeep = Color(0xFF0F5C45)

    /** Bright jade for highlighted text and accents on dark ground. */
    val xanHi = Color(0xFF7CF0C4)

    /** Translucent jade for glows behind the voice core. */
    val xanGlow = Color(0x662FBF8F)

    /** Primary text. */
    val bone = Color(0xFFE8EFEA)

    /** Secondary text and muted icons. */
    val smoke = Color(0xFF8FA39B)

    /** Hairline borders. */
    val line = Color(0xFF25362F)

    /** Borders of the focused or active element. */
    val lineActive = Color(0xFF3FD6A0)

    /** Errors. */
    val error = Color(0xFFFF6B6B)

    /** Warnings that are not failures yet (a task failing, an unschedule action). */
    val warning = Color(0xFFFFB547)

    /** Destructive actions such as muting a source for good. */
    val fail = Color(0xFFE5534B)

    /** Text and marks drawn on a jade fill. */
    val onJade = Color(0xFF04120D)

    /** Pure black, for marks cut out of a jade fill. */
    val void = Color(0xFF000000)
}
