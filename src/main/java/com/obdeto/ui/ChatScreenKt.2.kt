package com.obdeto.ui

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.obdeto.calls.ActiveCallState
import com.obdeto.data.Settings
import com.obdeto.llm.ImageAttachment
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Tap the mic. In hands-free mode: start a live conversation that continues until the mic is
 * tapped again. While in conversation mode, a tap during a spoken reply interrupts only the reply;
 * otherwise it ends the conversation and stops all speech.
 */
private fun onMicTap(
    settings: Settings,
    scope: CoroutineScope,
    conversationMode: MutableState<Boolean>,
    isSpeaking: MutableState<Boolean>,
    speechGen: AtomicInteger,
    model: ChatViewModel,
    speakJob: MutableState<Job?>,
    ttsEngine: MutableState<TextToSpeech?>,
    micJob: MutableState<Job?>,
    listening: MutableState<Boolean>,
    controller: VoiceController,
    pendingImages: SnapshotStateList<ImageAttachment>,
    lastActivityAt: MutableState<Long>,
    pendingDocNote: MutableState<String?>,
    heardQueue: Channel<ShortArray>,
    context: Context,
    earListener: ChatScreenEarListener,
    pendingUtterances: ConcurrentHashMap<String, Continuation<Unit>>,
) {
    // Tapping the mic while in conversation mode either interrupts the reply or ends the conversation.
    if (conversationMode.value) {
        if (isSpeaking.value) {
            // In conversation mode, tapping interrupts the entire reply pipeline — the reply is dead — but the conversation stays alive.
            interruptReply(speechGen, model, speakJob, ttsEngine, isSpeaking)
        } else {
            // Cleared before the cancel so the mic loop's own condition also fails.
            conversationMode.value = false
            micJob.value?.cancel()
            micJob.value = null
            listening.value = false
            stopAllSpeech(speakJob, ttsEngine, isSpeaking)
        }
        return
    }
    // Anything currently playing gets interrupted when you start talking.
    if (isSpeaking.value) interruptReply(speechGen, model, speakJob, ttsEngine, isSpeaking)
    if (!settings.handsFreeMode) {
        // Hands-free off → record once until silence, then one send.
        scope.launch {
            // finally resets the listening flag on cancellation or failure too.
            val heard = try { controller.listenOnce { listening.value = true } }
            finally { listening.value = false }
            // A null result sends nothing.
            heard?.let { sendVoiceText(model, pendingImages, lastActivityAt, pendingDocNote, it) }
        }
        return
    }
    // Start a live conversation: enter conversation mode + chime.
    conversationMode.value = true
    SoundFx.chimeStart()
    // Restarts the idle clock. Otherwise a timestamp from an earlier session could end this one at
    // the first timeout.
    lastActivityAt.value = System.currentTimeMillis()

    // Cancel the old micJob if it somehow exists.
    micJob.value?.cancel()
    micJob.value = scope.launch {
        // Drain any leftovers in the queue.
        while (true) { val r = heardQueue.tryReceive(); if (r.isSuccess) continue else break }
        while (conversationMode.value) {
            // Wait up to 20s for a complete utterance.
            val maybeUtterance = withTimeoutOrNull(20_000) { heardQueue.receive() }
            val text = maybeUtterance?.let { transcribe(settings, controller, context, earListener, listening, conversationMode, it) }
            if (maybeUtterance != null && text == null) {
                Log.w(
                    "XanaduVoice",
                    "utterance of ${maybeUtterance.size / 16}ms transcribed to nothing",
                )
            }
            if (text != null) {
                // Supersession check: if another utterance has arrived while we were
                // transcribing, it is the newer input.
                // Discard this one and let the next loop pick up the newer utterance immediately.
                val newer = heardQueue.tryReceive().getOrNull()
                if (newer != null) {
                    // The newer utterance goes back into the queue so the next pass receives it at
                    // once. This transcript is dropped and never sent.
                    heardQueue.trySend(newer)
                    Log.i(
                        "XanaduVoice",
                        "newer utterance arrived during transcription — superseding",
                    )
                    continue // discard; newer text is already in the queue
                }
                // Bumping the generation before sending makes any earlier turn's speaking loop
                // stop at its next speechGen check.
                val myGen = speechGen.incrementAndGet() // any older in-flight reply is now invalid
                lastActivityAt.value = System.currentTimeMillis()
                val baseline = model.messages.size
                model.send(text, pendingImages.toList())
                // pendingImages is cleared only after send() has received its toList() copy.
                pendingImages.clear()
                pendingDocNote.value = null

                // Wait for NEW replies to arrive. Speak only the assistant's texts.
                // Capture generation myGen: if a sentence arrives after this one has been barged-in, discard it.
                if (speechGen.get() != myGen) continue
                // Scanning starts at the size taken before send(), so only messages added by this
                // turn are considered. The user's own message is skipped by the role check.
                var idx = baseline
                while (true) {
                    while (idx < model.messages.size && speechGen.get() == myGen) {
                        val msg = model.messages[idx]; idx++
                        // If a call started mid-reply, do not speak — the call owns the audio.
                        if (ActiveCallState.current == null && msg.role == ChatSession.Role.ASSISTANT && msg.text.isNotBlank()) {
                            lastActivityAt.value = System.currentTimeMillis()
                            speakAwait(context, scope, settings, isSpeaking, ttsEngine, pendingUtterances, speakJob, msg.text)
                        }
                    }
                    // Exit the reply-waiting loop only when both (a) the agent is no longer busy (never cut off the next round's narration) and (b) there are no new messages at the tail (read=write) — then hand the turn back to the user.
                    if (!model.busy && idx >= model.messages.size) break
                    // Polls every 150 ms while the agent is still busy or new messages may still
                    // arrive.
                    delay(150)
                    if (speechGen.get() != myGen) break // cut off — a newer generation invalidates this one
                }
                // Next loop: wait for the next round's input. Unanswered → end after 20s.
            } else if (maybeUtterance == null && System.currentTimeMillis() - lastActivityAt.value > 20_000L) {
                // Neither input nor responses have occurred → end session.
                conversationMode.value = false
                toast(context, "Voice mode paused — tap the mic to continue.")
            }
            // An utterance transcribed to nothing: wait on the queue for the next one or the 20s pause.
        }
    }
}
