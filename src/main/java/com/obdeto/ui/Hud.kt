package com.obdeto.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import kotlin.random.Random
import kotlinx.coroutines.delay

/** Electric mint readout color for technical metadata (RGB 0x00FFCC). */
val ElectricMint = Color(0xFF00FFCC)

/** Glyph pool for the scramble cells. */
private const val GLITCH_GLYPHS = "\u2591\u2592\u2593#\$%&@≡ΞΣ◢◣<>/"

/**
 * Telemetry stream: short rolling lines drawn from [TelemetryPool]. `lines`
 * stack bottom-up and fade toward the top. [active] speeds the stream up.
 */
@Composable
fun TelemetryStream(
    active: Boolean,
    modifier: Modifier = Modifier,
    lines: Int = 3,
) {
    val reduced = rememberReducedMotion()
    if (reduced) return // nothing is rendered under reduced motion
    val history = remember { mutableStateListOf<String>() }
    // Keyed on active and lines so a change restarts the loop with the new cadence and count at
    // once. History is remembered without keys, so lines survive the restart.
    LaunchedEffect(active, lines) {
        while (true) {
            history.add(TelemetryPool.next())
            // A loop rather than a single removal, so a smaller lines value trims the backlog in
            // one pass.
            while (history.size > lines) history.removeAt(0)
            // nextLong's upper bound is exclusive: 90–219 ms while active, 450–1099 ms when idle.
            delay(if (active) Random.nextLong(90, 220) else Random.nextLong(450, 1100))
        }
    }
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        history.forEachIndexed { i, line ->
            val a = 0.07f + 0.13f * (i + 1) / lines // older (top) lines fainter
            Text(
                line,
                color = ElectricMint.copy(alpha = a),
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 0.5.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * Animated readout that re-types whenever [text] changes: a few ghost
 * corruption glyphs sweep ahead of the "decrypting" edge, resolving one
 * character every 16 ms into [text], while a blinking block cursor trails the head.
 */
@Composable
fun TelemetryReadout(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Jade.xanHi,
    size: Int = 12,
) {
    val reduced = rememberReducedMotion()
    // Keyed on text, so each new text restarts typing at 0. Under reduced motion it starts fully
    // shown, so the loop below never runs.
    var shown by remember(text) { mutableIntStateOf(if (reduced) text.length else 0) }
    var scrambleTick by remember { mutableIntStateOf(0) }
    LaunchedEffect(text) {
        while (shown < text.length) {
            delay(16)
            shown += 1
            // scrambleTick advances only while typing, so the ghost glyphs freeze once typing
            // ends.
            scrambleTick += 1
        }
    }
    val cursor = rememberInfiniteTransition(label = "cursor")
    val blink by cursor.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            tween(if (reduced) 600_000 else 550), RepeatMode.Reverse,
        ),
        label = "blink",
    )
    // The caret is solid while typing. After that it shows while blink > 0.5, which is 550 ms of
    // each 1100 ms reverse cycle.
    val caret = if (!reduced && (shown < text.length || blink > 0.5f)) "▌" else " "
    val annotated = buildAnnotatedString {
        append(text.take(shown))
        if (shown < text.length && !reduced) {
            // Up to three ghost corruption cells lead the cursor, re-rolled each tick.
            // Skipped under reduce-motion and when fully "decrypted".
            val r = Random(scrambleTick)
            withStyle(SpanStyle(color = color.copy(alpha = 0.4f))) {
                // Capped at the unrevealed count: with 10 chars and 8 shown, only 2 ghosts.
                repeat(min(3, text.length - shown)) { append(GLITCH_GLYPHS[r.nextInt(GLITCH_GLYPHS.length)]) }
            }
        }
        // A space stands in for the hidden caret so the text width doesn't jump while blinking.
        append(caret)
    }
    Text(
        annotated,
        modifier = modifier,
        color = color,
        fontSize = size.sp,
        fontFamily = FontFamily.Monospace,
        letterSpacing = 1.sp,
        maxLines = 1,
    )
}

/**
 * Mini HUD: a small rotating arc cluster with a center dot. Under reduced
 * motion the rotation slows to nearly still.
 */
@Composable
fun MiniHud(modifier: Modifier = Modifier, size: Int = 18) {
    val reduced = rememberReducedMotion()
    val rot = rememberInfiniteTransition(label = "mini")
    val rotation by rot.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(
            tween(if (reduced) 600_000 else 1500, easing = LinearEasing),
        ),
        label = "rot",
    )
    Canvas(modifier = modifier.size(size.dp)) {
        withTransform({ rotate(rotation, pivot = center) }) {
            drawArc(
                color = Jade.xan, startAngle = 0f, sweepAngle = 110f,
                useCenter = false,
                style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round),
            )
            drawArc(
                color = Jade.xanHi.copy(alpha = 0.65f), startAngle = 165f, sweepAngle = 55f,
                useCenter = false, style = Stroke(width = 1.4.dp.toPx(), cap = StrokeCap.Round),
            )
            drawArc(
                color = Jade.xan.copy(alpha = 0.4f), startAngle = 255f, sweepAngle = 35f,
                useCenter = false, style = Stroke(width = 1.4.dp.toPx(), cap = StrokeCap.Round),
            )
        }
        // Drawn outside the rotation; a centered dot needs none.
        drawCircle(Jade.xanHi, radius = 1.8.dp.toPx())
    }
}
