package com.obdeto.ui

import android.net.Uri
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.obdeto.llm.ImageAttachment
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job

private fun setInput(input: MutableState<String>, value: String) { input.value = value }
private fun setPendingDocNote(pendingDocNote: MutableState<String?>, value: String?) { pendingDocNote.value = value }
private fun setConversationJob(conversationJob: MutableState<Job?>, value: Job?) { conversationJob.value = value }
private fun setTtsEngine(ttsEngine: MutableState<TextToSpeech?>, value: TextToSpeech?) { ttsEngine.value = value }
private fun setSpeakJob(speakJob: MutableState<Job?>, value: Job?) { speakJob.value = value }
private fun setPendingUri(pendingUri: MutableState<Uri?>, value: Uri?) { pendingUri.value = value }

/** Interrupts a running reply; otherwise stops speech on an empty submit, or sends the input and pending images. */
private fun submit(
    vm: ChatViewModel,
    images: androidx.compose.runtime.snapshots.SnapshotStateList<ImageAttachment>,
    turn: AtomicInteger,
    speakJob: MutableState<Job?>,
    ttsEngine: MutableState<TextToSpeech?>,
    isSpeaking: MutableState<Boolean>,
    input: MutableState<String>,
    pendingDocNote: MutableState<String?>,
) {
    // A running reply takes precedence: submitting while busy only interrupts it, and the input
    // and images stay in place for the next submit.
    if (vm.busy) {
        interruptReply(turn, vm, speakJob, ttsEngine, isSpeaking)
    } else {
        // An empty submit during speech only stops the speech. Nothing is sent, and pending images
        // count as content, so they still go out.
        if (isSpeaking.value && readInput(input).isBlank() && images.isEmpty()) {
            stopAllSpeech(speakJob, ttsEngine, isSpeaking)
            return
        }
        // toList() copies the images, so the clear on the next line does not empty what was just
        // sent.
        vm.send(readInput(input), images.toList())
        setInput(input, ""); images.clear(); setPendingDocNote(pendingDocNote, null)
    }
}

/** Drop the current conversation and start a fresh one — leaves conversation mode and stops any speech. */
private fun startNewConversation(
    images: androidx.compose.runtime.snapshots.SnapshotStateList<ImageAttachment>,
    onNewConversation: () -> Unit,
    conversationMode: MutableState<Boolean>,
    conversationJob: MutableState<Job?>,
    listening: MutableState<Boolean>,
    speakJob: MutableState<Job?>,
    ttsEngine: MutableState<TextToSpeech?>,
    isSpeaking: MutableState<Boolean>,
    input: MutableState<String>,
    pendingDocNote: MutableState<String?>,
) {
    // Cancel the job before dropping its reference; once nulled it can no longer be cancelled from
    // here.
    setConversationMode(conversationMode, false); readConversationJob(conversationJob)?.cancel(); setConversationJob(conversationJob, null)
    setListening(listening, false)
    stopAllSpeech(speakJob, ttsEngine, isSpeaking)
    setInput(input, ""); images.clear(); setPendingDocNote(pendingDocNote, null)
    // Runs last, after local input, images, speech and listening state are already reset.
    onNewConversation()
}

private fun MutableState<Int>.setViewWidth(v: Int) { value = v }
private fun MutableState<Int>.readViewWidth(): Int = value

@Composable
private fun PillIcon(icon: Int, active: Boolean = false, onClick: () -> Unit) {
    // The 40dp clickable box gives the 22dp icon a larger touch target.
    Box(Modifier.size(40.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(painterResource(icon), null, modifier = Modifier.size(22.dp), tint = if (active) Jade.xanHi else Jade.smoke)
    }
}

private fun MutableState<String>.writeStringValue(v: String) { value = v }
private fun MutableState<String>.readStringValue(): String = value
private fun MutableIntState.readIntValue(): Int = intValue
private fun MutableIntState.writeIntValue(v: Int) { intValue = v }
private fun State<Float>.readFloatValue(): Float = value
