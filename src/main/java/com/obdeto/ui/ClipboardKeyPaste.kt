/*
 * Fills the API key field from the clipboard once, after a key fetch was started. It consumes the
 * fetching flag and reads the first clip item as text. The text is accepted only if it matches the
 * selected provider's key pattern. An accepted key goes into both the UI state and the settings,
 * and is marked as auto-filled.
 */
package com.obdeto.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.obdeto.data.Provider
import com.obdeto.data.Settings

internal fun paste(
    ctx: Context,
    settings: Settings,
    fetchingKeyState: MutableState<Boolean>,
    providerState: MutableState<Provider>,
    apiKeyState: MutableState<String>,
    keyAutoFilledState: MutableState<Boolean>,
) {
                            var fetchingKey by fetchingKeyState
                            val provider by providerState
                            var apiKey by apiKeyState
                            var keyAutoFilled by keyAutoFilledState
                            if (!fetchingKey) return
                            // Cleared before the clipboard is read, so an empty or non-matching
                            // clipboard still ends the fetch and later calls return at once.
                            fetchingKey = false
                            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE)
                                as ClipboardManager
                            val clip = cm.primaryClip ?: return
                            val item = clip.getItemAt(0) ?: return
                            val text = item.coerceToText(ctx) ?: return
                            // Only accept it if it looks like a key for the
                            // selected provider — never clobber the field with
                            // unrelated clipboard contents.
                            val cleaned = text.toString().trim()
                            // A provider without a key pattern never auto-fills. A copied "
                            // abc123\n" is tested as "abc123". A key equal to the current one
                            // leaves every state untouched.
                            if (provider.keyPattern?.matches(cleaned) == true &&
                                cleaned != apiKey
                            ) {
                                apiKey = cleaned
                                settings.apiKey = cleaned
                                keyAutoFilled = true
                            }
                        }
