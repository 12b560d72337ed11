/*
 * Wraps a voice-core canvas draw as a plain function object. The constructor captures the size,
 * display state, active flag and each animation holder, and every invocation passes them unchanged
 * to drawVoiceCore, along with the supplied receiver cast to DrawScope. The animations are kept as
 * State and Animatable holders, not as values read here.
 */
package com.obdeto.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Draw callback for the voice core canvas: forwards the captured
 * animation state to [drawVoiceCore]. */
class VoiceCoreDrawLambda(
    private val size: Float,
    private val voiceState: VoiceCoreState,
    private val active: Boolean,
    private val rotAnim: Animatable<*, *>,
    private val orbitAnim: State<*>,
    private val orb2Anim: State<*>,
    private val breath1Anim: State<*>,
    private val breath2Anim: State<*>,
    private val breath3Anim: State<*>,
    private val speakAmp: State<*>,
    private val tracePhaseAnim: State<*>,
    private val energyAnim: State<*>,
    private val hazeAnim: State<*>,
    private val pulsesAnim: State<*>,
    private val visibleRingsAnim: State<*>,
) : (Any?) -> Any? {
    /**
     * The argument must be a DrawScope; any other value, null included, throws at the cast.
     */
    override fun invoke(drawScope: Any?): Any =
        drawVoiceCore(
            size, voiceState, active, rotAnim, orbitAnim, orb2Anim,
            breath1Anim, breath2Anim, breath3Anim, speakAmp, tracePhaseAnim,
            energyAnim, hazeAnim, pulsesAnim, visibleRingsAnim, drawScope as DrawScope,
        )
}
