package com.obdeto.ui

import android.content.Context
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import com.obdeto.data.Settings
import com.obdeto.tts.CloudTts
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

private suspend fun speakAwait(
    context: Context,
    scope: CoroutineScope,
    settings: Settings,
    isSpeaking: MutableState<Boolean>,
    ttsEngine: MutableState<TextToSpeech?>,
    pendingUtterances: ConcurrentHashMap<String, Continuation<Unit>>,
    speakJob: MutableState<Job?>,
    text: String,
) {
    SoundFx.unmuteRecognizerBeepNow(context)
    val job =
        scope.launch {
            setSpeaking(isSpeaking, true)
            try {
                val key = settings.voiceApiKey()
                if (!settings.premiumVoice || key.isBlank()) {
                    speakOnDeviceAwait(scope, ttsEngine, pendingUtterances, text)
                } else {
                    // Cloud voice first; any failure other than cancellation falls back to on-device TTS
                    try {
                        CloudTts.speak(key, text) { }
                    } catch (ce: CancellationException) {
                        // Rethrown so that cancelling the job stops speech instead of falling back
                        // to on-device TTS.
                        throw ce
                    } catch (e: Exception) {
                        speakOnDeviceAwait(scope, ttsEngine, pendingUtterances, text)
                    }
                }
            } finally {
                // The speaking flag is cleared on success, failure and cancellation alike.
                setSpeaking(isSpeaking, false)
            }
        }
    setSpeakJob(speakJob, job)
    job.join()
}

private suspend fun speakOnDeviceAwait(
    scope: CoroutineScope,
    ttsEngine: MutableState<TextToSpeech?>,
    pendingUtterances: ConcurrentHashMap<String, Continuation<Unit>>,
    text: String,
) {
    // With no engine the call returns at once and nothing is spoken.
    val engine = ttsEngine.value ?: return
    val utteranceId = "sq-${System.nanoTime()}"
    SystemClock.elapsedRealtime()
    val watchdog =
        scope.launch {
            // The watchdog waits 1.2 s before polling so the engine has time to start speaking. It
            // then polls every 150 ms and releases after two idle checks in a row, so the earliest
            // release is at about 1.35 s.
            delay(1_200)
            var idleChecks = 0
            while (true) {
                val job = currentCoroutineContext()[Job]
                if (job == null || !job.isActive) break
                if (!engine.isSpeaking) idleChecks += 1 else idleChecks = 0
                if (idleChecks >= 2) {
                    // The engine has been idle for two checks in a row: release the waiting speaker.
                    pendingUtterances.remove(utteranceId)?.resume(Unit)
                    break
                }
                delay(150)
            }
        }
    try {
        suspendCancellableCoroutine<Unit> { continuation ->
            pendingUtterances[utteranceId] = continuation
            // QUEUE_ADD appends behind any queued utterances instead of flushing them.
            val status = engine.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId)
            if (status != TextToSpeech.SUCCESS) {
                // Removing the entry before resuming means the watchdog's remove() finds nothing,
                // so the continuation is never resumed twice.
                pendingUtterances.remove(utteranceId)
                continuation.resume(Unit)
            }
            // On cancellation the entry is dropped, so a later resume cannot reach a cancelled
            // continuation.
            continuation.invokeOnCancellation { pendingUtterances.remove(utteranceId) }
        }
    } finally {
        // The watchdog stops however the wait ends.
        watchdog.cancel()
    }
}

// State accessors used by the screen.

private fun currentInput(state: MutableState<String>): String = state.value

private fun currentStatus(state: MutableState<String>): String = state.value

private fun isListening(state: MutableState<Boolean>): Boolean = state.value

private fun setListening(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSending(state: MutableState<Boolean>): Boolean = state.value

private fun setSending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun currentJob(state: MutableState<Job?>): Job? = state.value

private fun elapsedMillis(state: MutableState<Long>): Long = state.value

private fun setElapsedMillis(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun isSpeaking(state: MutableState<Boolean>): Boolean = state.value

private fun setSpeaking(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun ttsEngine(state: MutableState<TextToSpeech?>): TextToSpeech? = state.value

private fun currentSpeakJob(state: MutableState<Job?>): Job? = state.value
