package com.obdeto.ui

import android.net.Uri
import android.speech.tts.TextToSpeech
import android.util.Log
import com.obdeto.data.Settings
import com.obdeto.llm.ImageAttachment
import com.obdeto.tts.CloudStt
import com.obdeto.tts.CloudTts
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun stopAllSpeech(
    speechJob: androidx.compose.runtime.MutableState<Job?>,
    tts: androidx.compose.runtime.MutableState<TextToSpeech?>,
    speaking: androidx.compose.runtime.MutableState<Boolean>,
) {
    currentSpeechJob(speechJob)?.cancel()
    setSpeechJob(speechJob, null)
    // Both engines are stopped because either one may be speaking.
    CloudTts.stop()
    currentTts(tts)?.stop()
    setSpeaking(speaking, false)
}

/** Barge-in: user interrupted — bump the reply generation, stop any in-flight
 *  reply, and kill speech. */
private fun interruptReply(
    replyGen: AtomicInteger,
    model: ChatViewModel,
    speechJob: androidx.compose.runtime.MutableState<Job?>,
    tts: androidx.compose.runtime.MutableState<TextToSpeech?>,
    speaking: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The generation is bumped before cancelling, so it has already changed by the time the cancel
    // and speech stop run.
    replyGen.incrementAndGet()
    if (model.busy) model.cancel()
    stopAllSpeech(speechJob, tts, speaking)
}

/**
 * Transcribe one recorded clip. Prefers the cloud speech-to-text when a bearer
 * token is available.
 *
 * Falls back to the on-device recogniser if no cloud STT is available or the
 * cloud call returns no text.
 */
private suspend fun transcribe(
    settings: Settings,
    voice: VoiceController,
    ctx: android.content.Context,
    bargeListener: BargeIn.Listener,
    listening: androidx.compose.runtime.MutableState<Boolean>,
    bargeInEnabled: androidx.compose.runtime.MutableState<Boolean>,
    pcm: ShortArray,
): String? {
    CloudStt.bearer(settings)?.let { token ->
        listening.value = true
        // The listening flag covers only the cloud call and is cleared even if that call throws.
        val cloud = try { CloudStt.transcribe(token, pcm) } finally { listening.value = false }
        // A null cloud result falls through to the on-device recogniser rather than returning
        // null.
        if (cloud != null) return cloud
        Log.w("XanaduVoice", "cloud transcription failed — falling back to on-device recogniser")
    }
    // The on-device recogniser runs with barge-in stopped; the finally block restarts it even if
    // listening throws, but only while barge-in is still enabled.
    BargeIn.stop()
    try {
        return voice.listenOnce(false) { listening.value = true }
    } finally {
        listening.value = false
        if (bargeInEnabled.value) BargeIn.start(ctx, bargeListener)
    }
}

/** Device TTS — needs no key. Clears the speaking flag when no engine is available. */
private fun speakOnDevice(
    tts: androidx.compose.runtime.MutableState<TextToSpeech?>,
    speaking: androidx.compose.runtime.MutableState<Boolean>,
    text: String,
) {
    val engine = currentTts(tts)
    if (engine == null) { setSpeaking(speaking, false); return }
    // QUEUE_FLUSH drops anything still queued, so only this reply is spoken.
    engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "xanadu-speak")
}

internal fun speak(
    ctx: android.content.Context,
    settings: Settings,
    scope: kotlinx.coroutines.CoroutineScope,
    lastSpeechAt: androidx.compose.runtime.MutableState<Long>,
    speaking: androidx.compose.runtime.MutableState<Boolean>,
    ttsEngine: androidx.compose.runtime.MutableState<TextToSpeech?>,
    text: String,
) {
    // Unmute the recogniser beep now that a reply is being spoken.
    SoundFx.unmuteRecognizerBeepNow(ctx)
    // Record the time of the latest spoken exchange.
    lastSpeechAt.value = System.currentTimeMillis()
    val key = settings.voiceApiKey()
    if (!settings.premiumVoice || key.isBlank()) {
        speakOnDevice(ttsEngine, speaking, text)
        return
    }
    // Set before launching so the speaking state shows at once; the completion callback or the
    // device fallback clears it.
    speaking.value = true
    scope.launch {
        try {
            CloudTts.speak(key, text) { speaking.value = false }
        } catch (e: Exception) {
            // Cloud TTS failed — fall back to the device voice
            speakOnDevice(ttsEngine, speaking, text)
        }
    }
}

private fun toast(ctx: android.content.Context, msg: String) =
    android.widget.Toast.makeText(ctx, msg, android.widget.Toast.LENGTH_LONG).show()

/** Queue one decoded attachment, honouring the per-message cap. */
private fun addAttachment(
    pendingImages: androidx.compose.runtime.snapshots.SnapshotStateList<ImageAttachment>,
    ctx: android.content.Context,
    attachment: ImageAttachment,
): Boolean {
    // The cap is checked before adding: the tenth image is accepted and the eleventh is refused.
    if (pendingImages.size >= 10) {
        toast(ctx, "That's the limit — up to 10 images per message.")
        return false
    }
    pendingImages.add(attachment)
    return true
}

/** Encode and queue one image; returns false only when the cap has been reached. */
private fun attachImage(
    ctx: android.content.Context,
    pendingImages: androidx.compose.runtime.snapshots.SnapshotStateList<ImageAttachment>,
    uri: Uri,
): Boolean {
    val attachment = loadAndEncodeImage(ctx, uri)
    if (attachment == null) {
        toast(ctx, "Couldn't read that image — try a different one.")
        // An unreadable image returns true so the caller can go on with other images; only the cap
        // stops it.
        return true
    }
    return addAttachment(pendingImages, ctx, attachment)
}

private fun currentUri(state: androidx.compose.runtime.MutableState<Uri?>): Uri? = state.value

/** Send spoken text through the normal chat path (attaching any queued images). */
private fun sendVoiceText(
    model: ChatViewModel,
    pendingImages: androidx.compose.runtime.snapshots.SnapshotStateList<ImageAttachment>,
    lastSpeechAt: androidx.compose.runtime.MutableState<Long>,
    draft: androidx.compose.runtime.MutableState<String?>,
    text: String,
) {
    // Record the time of the latest spoken exchange.
    lastSpeechAt.value = System.currentTimeMillis()
    // toList takes a copy, so the clear below does not empty the list handed to send.
    model.send(text, pendingImages.toList())
    pendingImages.clear()
    setDraft(draft, null)
}
