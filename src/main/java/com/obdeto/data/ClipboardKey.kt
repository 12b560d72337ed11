package com.obdeto.data

import android.content.ClipboardManager
import android.content.Context

/** Reads an API key the user has just copied on the chosen brain's key page. */
object ClipboardKey {
    /**
     * The clipboard's text, trimmed, when it looks like a key of the brain saved in [Settings]
     * (the chip saves it on tap); otherwise null. Unrelated clipboard contents, and any clip for
     * a brain without a key pattern, are never returned.
     */
    fun recent(context: Context): String? {
        val pattern = Settings(context).provider.keyPattern ?: return null
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = cm.primaryClip ?: return null
        if (clip.itemCount == 0) return null
        val text = clip.getItemAt(0).coerceToText(context)?.toString()?.trim() ?: return null
        return text.takeIf { pattern.matches(it) }
    }
}
