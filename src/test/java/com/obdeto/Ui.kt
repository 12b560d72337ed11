/*
 * Finds, reads and taps Compose elements in a Robolectric activity by walking every Compose root's
 * unmerged semantics tree. Each query lays the roots out first, builds a label for each node from
 * its text, content description and editable text, and matches on that label. Click and type climb
 * from the matched node to the nearest ancestor with the needed action, invoke it and let the
 * looper settle. The waiting helpers advance the main looper in 16 ms frames while giving real
 * time to background threads.
 */
package com.obdeto

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/**
 * Drives a Compose screen under Robolectric through its semantics tree, as a user would: Compose's
 * own test library is not served on Maven Central.
 */
object Ui {
    /** Lets frames, effects and posted work run for [ms] of virtual time. */
    fun settle(ms: Long = 400) {
        // One 16 ms idle per frame: 400 ms gives 25 frames, and anything under 16 ms gives none.
        repeat((ms / 16).toInt()) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
    }

    /** Lets the app run (virtual time, and real time for its background threads) until [done] holds. */
    fun until(what: String, seconds: Int = 30, done: () -> Boolean) {
        // The deadline is wall-clock time, since background work runs in real time.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("never happened: $what")
            settle(64)
            // A real pause lets background threads make progress between frames.
            Thread.sleep(20)
        }
    }

    /** Waits until [text] shows. */
    fun await(activity: Activity, text: String, seconds: Int = 20) = try {
        until("\"$text\" showed", seconds) { texts(activity).any { text in it } }
    } catch (e: AssertionError) {
        // Adds the current screen texts to the failure message.
        throw AssertionError("${e.message}; screen: ${texts(activity)}")
    }

    /**
     * Compose roots can sit anywhere under the decor view, so the whole view tree is searched.
     */
    private fun roots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Every semantics node on screen, unmerged. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun nodes(activity: Activity): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // Robolectric draws no frames, and Compose lays out (and composes lazy list items) on draw.
        roots(activity.window.decorView).forEach { it.measureAndLayoutForTest(); walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.label(): String =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)).joinToString(" ")

    /** The texts on screen. */
    fun texts(activity: Activity): List<String> = nodes(activity).map { it.label() }.filter { it.isNotBlank() }

    /**
     * An exact label beats a substring match, and among several matches the last in tree order
     * wins.
     */
    private fun find(activity: Activity, text: String): SemanticsNode =
        nodes(activity).lastOrNull { it.label() == text } ?: nodes(activity).lastOrNull { text in it.label() }
            ?: throw AssertionError("no \"$text\" on screen: ${texts(activity)}")

    /** Taps the clickable element that holds [text]. */
    fun click(activity: Activity, text: String) {
        // The matched text node rarely carries the click itself; for example, a "Delete" Text's
        // OnClick sits on its enclosing TextButton, which is reached by climbing parents.
        var n: SemanticsNode? = find(activity, text)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        checkNotNull(n) { "\"$text\" is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types [value] into the text field labelled or filled with [label]. */
    fun type(activity: Activity, label: String, value: String) {
        // The same climb as click, looking for SetText, so a label near a field still reaches the
        // field.
        var n: SemanticsNode? = find(activity, label)
        while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
        checkNotNull(n) { "\"$label\" is not a text field" }.config[SemanticsActions.SetText].action!!
            .invoke(AnnotatedString(value))
        settle()
    }
}
