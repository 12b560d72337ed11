package com.obdeto.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

class VoiceController(private val ctx: Context) {

    /**
     * The recogniser can fail straight away on some devices (never
     * becoming ready, busy, client or server-disconnect errors).
     * Retry a few times before giving up.
     */
    suspend fun listenOnce(
        cue: Boolean = true,
        onReady: () -> Unit = {},
    ): String? {
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
            Log.w(TAG, "speech recognition not available on this phone")
            return null
        }
        repeat(MAX_ATTEMPTS) { index ->
            val r = attempt(cue, onReady)
            // The last attempt returns its text even when it asked for a retry. At most
            // MAX_ATTEMPTS (3) recognisers are created, and a run of failures ends in null.
            if (!r.retry || index == MAX_ATTEMPTS - 1) return r.text
            // Short pause before re-creating the recogniser.
            delay(350)
        }
        // Only reached when MAX_ATTEMPTS is zero; otherwise the loop's last pass always returns.
        return null
    }

    private class Attempt(val text: String?, val retry: Boolean)

    private suspend fun attempt(chime: Boolean, onReady: () -> Unit): Attempt =
        suspendCancellableCoroutine { cont ->
        val recognizer = SpeechRecognizer.createSpeechRecognizer(ctx)
        SoundFx.muteRecognizerBeep(ctx)
        /**
         * Timeouts are posted to the main looper so they run on the same thread as the listener
         * callbacks, which also touch ready, resumed and lastPartial.
         */
        val h = Handler(Looper.getMainLooper())
        var ready = false
        var resumed = false
        var lastPartial: String? = null

        fun finish(t: String?, retry: Boolean = false) {
            // Error, results and both timeouts can each call finish. Only the first call resumes,
            // unmutes and destroys the recogniser.
            if (resumed) return
            resumed = true
            // Drops any pending notReady or resultTimeout so neither can fire after this attempt
            // has ended.
            h.removeCallbacksAndMessages(null)
            SoundFx.unmuteRecognizerBeep(ctx)
            recognizer.destroy()
            // Guard the resume itself: the continuation may already have
            // been cancelled. Also blank-out "" so callers can treat null
            // and empty the same way.
            if (cont.isActive) cont.resume(Attempt(t?.takeIf { it.isNotBlank() }, retry))
        }

        val notReady = Runnable {
            Log.w(TAG, "recogniser never became ready — restarting it")
            finish(null, retry = true)
        }
        val resultTimeout = Runnable {
            Log.w(TAG, "no final result after end of speech — using partial")
            finish(lastPartial)
        }

        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                ready = true
                h.removeCallbacks(notReady)
                onReady()
                if (chime) SoundFx.chimeStart()
            }
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) { HudLevel.fromRmsDb(rmsdB) }
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {
                if (chime) SoundFx.chimeEnd()   // mic has closed
                // A final result or error arriving within RESULT_TIMEOUT_MS (6 s) cancels this
                // through finish.
                h.postDelayed(resultTimeout, RESULT_TIMEOUT_MS)
            }
            override fun onError(error: Int) {
                Log.w(TAG, "recogniser error $error (ready=$ready partial=${lastPartial != null})")
                // Keep what we heard rather than discarding the capture.
                if (lastPartial != null) { finish(lastPartial); return }
                // Re-tryable: never came ready, busy, client or
                // server-disconnect errors. Everything else gives up cleanly.
                val retry = !ready || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
                        || error == SpeechRecognizer.ERROR_CLIENT
                        || error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED
                finish(null, retry)
            }
            override fun onResults(results: Bundle?) {
                val t = results
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                finish(t?.takeIf { it.isNotBlank() } ?: lastPartial)   // fall back to partial if final empty
            }
            override fun onPartialResults(partialResults: Bundle?) {
                val t = partialResults
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                // Blank partials are ignored so they never wipe out an earlier non-blank one.
                if (!t.isNullOrBlank()) lastPartial = t
            }
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        recognizer.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                )
                // Partial results let us survive a final result that
                // never arrives (we fall back to the last partial).
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        )
        // Watchdog: if the recogniser never signals readiness in time,
        // tear it down and retry.
        h.postDelayed(notReady, READY_TIMEOUT_MS)
        /**
         * Cancellation does not go through finish, so the teardown is repeated here, using the
         * immediate unmute variant.
         */
        cont.invokeOnCancellation {
            h.removeCallbacksAndMessages(null)
            SoundFx.unmuteRecognizerBeepNow(ctx)
            recognizer.destroy()
        }
    }

    private companion object {
        const val TAG = "XanaduVoice"
        const val MAX_ATTEMPTS = 3
        // A recogniser that never even becomes ready within this time is restarted.
        const val READY_TIMEOUT_MS = 4000L
        // If no final result arrives within this window after the user
        // stops talking, use the last partial we heard rather than
        // throwing the whole capture away.
        const val RESULT_TIMEOUT_MS = 6000L
    }
}
