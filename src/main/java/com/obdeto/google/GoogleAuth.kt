package com.obdeto.google

import android.app.Activity
import android.content.Context
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Google access for Gmail and Calendar through Play Services' authorization client. No Google
 * password or refresh token passes through the app: Play Services holds the grant and hands out
 * short-lived access tokens.
 */
object GoogleAuth {
    /** Read and send mail, and read and write calendar events — what GmailApi and CalendarApi call. */
    private val SCOPES = listOf(
        Scope("https://www.googleapis.com/auth/gmail.readonly"),
        Scope("https://www.googleapis.com/auth/gmail.send"),
        Scope("https://www.googleapis.com/auth/calendar"),
    )

    /**
     * How long to wait for Play Services. Where it is missing or never answers (an emulator
     * without Google APIs, Robolectric) the task would stay pending for ever, and the connect
     * button would then do nothing at all.
     */
    private const val ANSWER_TIMEOUT_MS = 15_000L

    private fun request(): AuthorizationRequest =
        AuthorizationRequest.builder().setRequestedScopes(SCOPES).build()

    /**
     * Ask for the Gmail and Calendar scopes. The result either carries an access token (already
     * granted) or a resolution whose pending intent shows the consent sheet. Play Services
     * failures arrive as their ApiException, so the caller can read the status code.
     */
    suspend fun authorize(activity: Activity): AuthorizationResult =
        Identity.getAuthorizationClient(activity).authorize(request()).awaitOrTimeout()

    /**
     * A current access token, or null when the user still has to consent. Play Services hands out
     * a cached token while it is valid and refreshes it otherwise, so callers ask again for each
     * use instead of keeping one.
     */
    suspend fun accessTokenOrNull(context: Context): String? {
        val result = Identity.getAuthorizationClient(context).authorize(request()).awaitOrTimeout()
        // With a resolution pending, the grant is missing and no token is returned.
        return if (result.hasResolution()) null else result.accessToken
    }

    /**
     * Await the task. Listeners run on the thread that completes the task, not the main looper,
     * so this also completes when the caller is blocking the main thread.
     */
    private suspend fun <T> Task<T>.awaitOrTimeout(): T =
        withTimeoutOrNull(ANSWER_TIMEOUT_MS) {
            suspendCancellableCoroutine { cont ->
                addOnCompleteListener({ it.run() }) { task ->
                    val error = task.exception
                    when {
                        error != null -> cont.resumeWithException(error)
                        task.isCanceled -> cont.resumeWithException(IOException("Google authorization was cancelled"))
                        else -> cont.resume(task.result)
                    }
                }
            }
        } ?: throw IOException("Google Play services didn't answer within ${ANSWER_TIMEOUT_MS / 1000} s")
}
