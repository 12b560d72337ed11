/*
 * Runs the ChatGPT sign-in and writes its outcome into the caller's Compose states: the returned
 * email and signed-in flag on success, or an error message on failure. This function never sets
 * the busy flag to true; it only clears it.
 */
package com.obdeto.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.obdeto.llm.ChatGptAuth
import kotlinx.coroutines.CancellationException

internal suspend fun signIn(
    ctx: Context,
    chatGptEmailState: MutableState<String>,
    chatGptSignedInState: MutableState<Boolean>,
    chatGptErrorState: MutableState<String>,
    chatGptBusyState: MutableState<Boolean>,
) {
    var chatGptEmail by chatGptEmailState
    var chatGptSignedIn by chatGptSignedInState
    var chatGptError by chatGptErrorState
    var chatGptBusy by chatGptBusyState
    try {
        val email = ChatGptAuth.signIn(ctx)
        chatGptEmail = email
        chatGptSignedIn = true
    } catch (e: CancellationException) {
        // Leaving the screen cancels the sign-in; that is no error to show.
        throw e
    } catch (e: Exception) {
        // Falls back to the exception's class name when the exception has no message.
        chatGptError = e.message ?: e.javaClass.simpleName
    } finally {
        // Runs even when cancellation is rethrown, so the button label leaves its waiting text.
        chatGptBusy = false
    }
}
