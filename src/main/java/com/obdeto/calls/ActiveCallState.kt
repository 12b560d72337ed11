package com.obdeto.calls

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.obdeto.llm.Http

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Process-wide single source of truth for "is the agent on the phone right
 * now?". Anything that wants to render in-call UI reads this. Anything that
 * wants to start/stop a call writes to this.
 *
 * Single-call-at-a-time: starting a call replaces any call already held here.
 */
object ActiveCallState {
    /**
     * Active call data. null when no call is in progress.
     *
     * @param callId   id of the call, used for the HTTP and WebSocket
     *                 endpoints (/hangup?id=..., /listen?id=...).
     * @param wsBase   the websocket base URL the call was initiated against.
     *                 The HTTP variant is `httpBase` below.
     * @param secret   the secret sent in the x-xanadu-secret header.
     */
    data class Call(val callId: String, val wsBase: String, val secret: String) {
        val httpBase: String
            get() = wsBase
                .replaceFirst("wss://", "https://")
                .replaceFirst("ws://", "http://")
    }

    /**
     * Compose state, so in-call UI recomposes on every change. Only start, end and hangUp can
     * write it.
     */
    var current by mutableStateOf<Call?>(null)
        private set

    fun start(callId: String, wsBase: String, secret: String) {
        current = Call(callId, wsBase, secret)
    }

    fun end() {
        current = null
    }

    /**
     * Best-effort hang-up — POST /hangup and clear the local state. Always
     * clears local state even if the network call fails.
     */
    fun hangUp() {
        // With no call held, this does nothing, not even a POST. The Call is captured before
        // clearing so the thread below still has its id and secret.
        val call = current ?: return
        // Clear immediately so the UI disappears the moment they tap.
        current = null
        // Tear down listener if any.
        if (CallListener.listening) CallListener.stop()
        // Fire-and-forget POST on a background thread.
        Thread {
            try {
                val req = Request.Builder()
                    .url("${call.httpBase}/hangup?id=${call.callId}")
                    .header("x-xanadu-secret", call.secret)
                    .post(ByteArray(0).toRequestBody())
                    .build()
                // Closing releases the response and its connection. The status code is never
                // checked.
                Http.client.newCall(req).execute().close()
            } catch (_: Throwable) {
                // Best effort; failures are ignored.
            }
        }.start()
    }
}
