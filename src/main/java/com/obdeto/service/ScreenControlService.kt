/*
 * Exposes the bound accessibility service through a static reference, so other code can call
 * describeScreen. describeScreen flattens the active window's node tree into a text listing of its
 * visible texts and labels. The reference is set when the system connects the service and cleared
 * on destroy. The tree walk stops at a fixed number of lines.
 */
package com.obdeto.service

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Screen control: the accessibility service through which Xanadu reads what is on screen. It is
 * enabled by the user in Android's accessibility settings, after the disclosure in Settings; the
 * app only reads the screen when a tool asks, never on events.
 */
class ScreenControlService : AccessibilityService() {

    /**
     * instance also serves as the on/off signal: isRunning is true only between onServiceConnected
     * and onDestroy.
     */
    companion object {
        /** The connected service, or null while screen control is off. */
        @Volatile
        var instance: ScreenControlService? = null

        /** Whether the user has screen control switched on and the system has bound it. */
        fun isRunning(): Boolean = instance != null

        /** Deep screens are cut off here; the top of the tree is what tools act on. */
        private const val MAX_LINES = 300
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    // Events are not used: the screen is read on demand in describeScreen.
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    /**
     * The active window as text: "App: <package>" on the first line, then one line per visible
     * text or label in tree order. When no window can be read, a one-line reason that does not
     * start with "App:", so callers can tell the two apart.
     */
    fun describeScreen(): String {
        val root = rootInActiveWindow
            ?: return "Can't read the screen: no active window is available (the screen may be off or locked)."
        // The package line counts as the first of the MAX_LINES, leaving 299 lines for screen
        // text.
        val lines = mutableListOf("App: ${root.packageName}")
        collect(root, lines)
        // A size of 1 means only the package line was added, so callers get an explicit empty
        // marker instead of a bare header.
        if (lines.size == 1) lines += "(no readable text on screen)"
        return lines.joinToString("\n")
    }

    /** Depth-first, so lines follow the on-screen reading order of the view tree. */
    private fun collect(node: AccessibilityNodeInfo, out: MutableList<String>) {
        // The cap is checked on entry, so once 300 lines exist every remaining call returns at
        // once. An invisible node is skipped together with all of its children.
        if (out.size >= MAX_LINES || !node.isVisibleToUser) return
        val text = node.text?.toString()?.trim().orEmpty()
        val label = node.contentDescription?.toString()?.trim().orEmpty()
        // A button whose text and description are both 'OK' prints once; 'Send' with the
        // description 'Send message' prints 'Send — Send message'.
        val shown = listOf(text, label).filter { it.isNotEmpty() }.distinct().joinToString(" — ")
        if (shown.isNotEmpty()) {
            // Marking what can be tapped or typed into helps whoever acts on the description.
            val kind = when {
                // A node that is both editable and clickable is marked as a field, because
                // editable is checked first.
                node.isEditable -> " [field]"
                node.isClickable -> " [button]"
                else -> ""
            }
            out += "- $shown$kind"
        }
        for (i in 0 until node.childCount) {
            // getChild can return null, and such children are skipped.
            node.getChild(i)?.let { collect(it, out) }
        }
    }
}
