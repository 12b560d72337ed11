package com.obdeto.ui

import android.net.Uri
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdeto.calls.ActiveCallState
import com.obdeto.calls.CallListener
import com.obdeto.data.Settings
import com.obdeto.llm.ImageAttachment
import com.obdeto.proactive.SuggestionStore
import com.obdeto.service.OverlayService
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

@Composable
fun ChatScreen(
    vm: ChatViewModel,
    onOpenSettings: () -> Unit,
    onOpenHistory: () -> Unit,
    onNewConversation: () -> Unit,
    onOpenBriefing: () -> Unit = {},
    onOpenTools: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // The holder is kept alongside the delegate so it can be handed to submit.
    val inputState = remember { mutableStateOf("") }
    var input by inputState
    // Pending image attachments.
    val pending = remember { mutableStateListOf<ImageAttachment>() }
    var cameraUri by remember { mutableStateOf<Uri?>(null) }
    val listState = rememberLazyListState()
    val settings = remember { Settings(ctx) }
    val logo = painterResource(com.obdeto.R.drawable.ic_mark)
    val scope = rememberCoroutineScope()
    val voice = remember { VoiceController(ctx) }
    val listeningState = remember { mutableStateOf(false) }
    var listening by listeningState
    val speakingState = remember { mutableStateOf(false) }
    var speaking by speakingState
    val ttsState = remember { mutableStateOf<TextToSpeech?>(null) }
    var tts by ttsState
    // Bumped to cancel a reply while it streams/speaks (see interruptReply()).
    val gen = remember { AtomicInteger(0) }
    val lastTurnAt = remember { mutableStateOf(0L) } // last activity time
    // Utterances heard by the barge-in listener.
    val heard = remember { Channel<ShortArray>(Channel.CONFLATED) }
    val conversationState = remember { mutableStateOf(false) }
    var conversation by conversationState
    val conversationJobState = remember { mutableStateOf<Job?>(null) }
    var conversationJob by conversationJobState
    // Utterances queued on the TTS engine, keyed by utterance id.
    val pendingUtts = remember { ConcurrentHashMap<String, Boolean>() }
    val speakJobState = remember { mutableStateOf<Job?>(null) }
    var speakJob by speakJobState
    // Name of the attached file, shown as a note above the input.
    val pendingDocNameState = remember { mutableStateOf<String?>(null) }
    var pendingDocName by pendingDocNameState
    // Auto-speak must only ever read messages that arrived after this screen
    // opened.
    var spokenCountSeen by remember { mutableStateOf(vm.messages.size) }


    // init TTS
    DisposableEffect(Unit) {
        // lateinit lets the init callback refer to the engine being built. The callback only
        // configures it when init reports SUCCESS, so a failed engine still gets stored below but
        // has no language or progress listener set.
        lateinit var engine: TextToSpeech
        engine = TextToSpeech(ctx) { status ->
            if (status == TextToSpeech.SUCCESS) {
                engine.language = Locale.getDefault()
                engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) { speaking = true }
                    // Both onDone and onError drop the utterance from pendingUtts and clear
                    // speaking. If either path skipped this, the core would stay on SPEAKING and
                    // the send button would stay a stop button.
                    override fun onDone(utteranceId: String?) {
                        if (utteranceId != null) pendingUtts.remove(utteranceId)
                        speaking = false
                    }
                    override fun onError(utteranceId: String?) {
                        if (utteranceId != null) pendingUtts.remove(utteranceId)
                        speaking = false
                    }
                })
            }
        }
        tts = engine
        // Stop comes before shutdown, so queued speech is cut off before the engine is released
        // when the screen leaves composition.
        onDispose { engine.stop(); engine.shutdown() }
    }

    // Barge-in listener for conversation mode: speech start interrupts a reply
    // in progress; a finished utterance goes to the heard queue.
    val earListener = remember {
        object : BargeIn.Listener {
            override fun onSpeechStart(whileSpeaking: Boolean) {
                listening = true // the animation tracks what it hears
                // Speech interrupts the reply both while TTS is talking and while the model is
                // still working on a reply that has not started speaking yet.
                if (whileSpeaking || vm.busy) {
                    Log.i("XanaduBargeIn", "speech while busy (speaking=$whileSpeaking) -> interrupting")
                    interruptReply(gen, vm, speakJobState, ttsState, speakingState)
                }
            }
            override fun onUtterance(samples: ShortArray?, whileSpeaking: Boolean) {
                listening = false
                // trySend on a CONFLATED channel never suspends inside the callback. An unconsumed
                // older utterance is replaced by the newer one, and empty or null sample buffers
                // are dropped.
                if (samples != null && samples.isNotEmpty()) heard.trySend(samples)
            }
        }
    }

    // Keep the barge-in session running while conversation mode is on,
    // restarting it if it stopped; stop it when the mode ends.
    LaunchedEffect(conversation) {
        if (!conversation) { BargeIn.stop(); return@LaunchedEffect }
        // Every 500 ms, restart the session if it is no longer watching. The loop re-reads
        // conversation each pass.
        while (conversation) {
            if (!BargeIn.isWatching()) BargeIn.start(ctx, earListener)
            delay(500)
        }
    }
    // Tell the barge-in session when TTS is speaking.
    LaunchedEffect(speaking) { BargeIn.setSpeaking(speaking) }

    // Pick image from gallery (multi-select -> multiple images)
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        for (uri in uris) {
            // Once attachImage refuses a URI, the remaining URIs from the same pick are dropped.
            if (!attachImage(ctx, pending, uri)) break // stop once an image isn't attached
        }
    }

    // Take photo with camera
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            // cameraUri was set just before launch (see the camera PillIcon). Nothing is attached
            // if the capture was cancelled or failed.
            cameraUri?.let { uri -> attachImage(ctx, pending, uri) }
        }
    }

    // Pick a file from anywhere on the phone. An image is handled exactly like
    // a gallery pick; a text file has its text inserted into the message box
    // instead. Anything else gets a short note.
    val filePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            when (val picked = loadPickedFile(ctx, uri)) {
                is PickedFile.Image -> addAttachment(pending, ctx, picked.attachment)
                is PickedFile.TextDoc -> {
                    pendingDocName = picked.name
                    // The file's text goes into the input, ahead of what was typed.
                    input = "Here is the file \"${picked.name}\":\n\n${picked.text}\n\n$input"
                }
                is PickedFile.Unsupported -> {
                    // Nothing is attached or inserted. Only the note is shown.
                    pendingDocName = "${picked.name} (couldn't read this file type)"
                }
            }
        }
    }

    // Keyed on the message count, so this runs on each add, and also when the list shrinks or is
    // cleared.
    LaunchedEffect(vm.messages.size) {
        if (vm.messages.isNotEmpty()) listState.animateScrollToItem(vm.messages.size - 1)
        if (settings.autoSpeak &&
            vm.messages.size > spokenCountSeen &&
            !conversation && ActiveCallState.current == null &&
            !OverlayService.conversationActive
        ) {
            // Only messages added since the last run are checked, and only the newest non-blank
            // assistant reply is spoken. With spokenCountSeen 3 and size 5, indexes 3 and 4 are
            // checked. subList is only reached when size > spokenCountSeen, so the range is valid.
            vm.messages.subList(spokenCountSeen, vm.messages.size)
                .lastOrNull { it.role == ChatSession.Role.ASSISTANT && it.text.isNotBlank() }
                ?.let { speak(ctx, settings, scope, lastTurnAt, speakingState, ttsState, it.text) }
        }
        // Updated even when nothing was spoken. Replies skipped during conversation mode or a call
        // are never read out later, and a shrunken list resets the mark to the new size.
        spokenCountSeen = vm.messages.size
    }

    // Voice core state, in order of precedence: listening, speaking, busy, idle.
    val coreState = when {
        listening -> VoiceCoreState.LISTENING
        speaking -> VoiceCoreState.SPEAKING
        vm.busy -> VoiceCoreState.PROCESSING
        else -> VoiceCoreState.IDLE
    }

    Column(Modifier.fillMaxSize().systemBarsPadding().imePadding(), horizontalAlignment = Alignment.Start) {

        //// Header
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
        ) {
            Row(Modifier.padding(start = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(30.dp)
                        .background(Brush.linearGradient(listOf(Jade.xanHi, Jade.xan)), RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Image(logo, null, Modifier.size(20.dp))
                }
                Text("  Xanadu", color = Jade.bone, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Proactive briefing; shows a dot and count when suggestions are live.
                val briefingCount = SuggestionStore.liveCount()
                TextButton(onClick = onOpenBriefing) {
                    Text(
                        if (briefingCount > 0) "● $briefingCount" else "Briefing",
                        color = if (briefingCount > 0) Jade.xanHi else Jade.smoke,
                    )
                }
                TextButton(onClick = onOpenTools) { Text("Tools") }
                // Icon button for the conversation history.
                Box(
                    Modifier.size(40.dp)
                        .clickable(onClickLabel = "Conversation history", onClick = onOpenHistory)
                        .semantics { contentDescription = "Conversation history" },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(com.obdeto.R.drawable.ic_history),
                        contentDescription = null, modifier = Modifier.size(20.dp), tint = Jade.smoke
                    )
                }
                if (vm.messages.isNotEmpty()) {
                    // Shown only once messages exist. Turning conversation off also makes the
                    // LaunchedEffect above stop the barge-in session. The input and file note are
                    // cleared as well.
                    TextButton(onClick = {
                        pending.clear()
                        onNewConversation()
                        conversation = false
                        conversationJob?.cancel()
                        conversationJob = null
                        listening = false
                        speakJob?.cancel()
                        speakJob = null
                        tts?.stop()
                        speaking = false
                        input = ""
                        pendingDocName = null
                    }) { Text("New") }
                }
                TextButton(onClick = onOpenSettings) { Text("Settings") }
            }
        }
        //// In-call strip: shows an active call and lets you listen in or hang up
        ActiveCallState.current?.let { call ->
            DisposableEffect(call) { onDispose { CallListener.stop() } }
            Row(
                Modifier.fillMaxWidth()
                    .background(Jade.xanDeep, RoundedCornerShape(14.dp))
                    .padding(horizontal = 4.dp)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (CallListener.listening)
                        "🔊 Listening in on the call…"
                    else "📞 On the phone for you…",
                    color = Jade.xanHi, fontSize = 13.sp,
                )
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    TextButton(onClick = {
                        if (CallListener.listening)
                            CallListener.stop()
                        else CallListener.start(call)
                    }) { Text("Listen") }
                    TextButton(onClick = { ActiveCallState.hangUp() }) { Text("Hang up") }
                }
            }
        }

        //// Body: the Voice Core stage while there are no messages, else the message list
        if (vm.messages.isEmpty()) {
            // Rotating hint line above the core, advancing every 4.2 seconds.
            var hint by remember { mutableIntStateOf(0) }
            // Cancelled when the empty-state stage leaves composition, i.e. once the first message
            // appears.
            LaunchedEffect(Unit) {
                val lines = HINTS
                while (true) {
                    delay(4200)
                    // Wraps around: with 5 hints the index goes 3, 4, 0.
                    hint = (hint + 1) % lines.size
                }
            }
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center
            ) {
                Crossfade(hint, label = "hint") { i ->
                    Text(
                        HINTS[i],
                        style = androidx.compose.ui.text.TextStyle(
                            fontSize = 12.5.sp,
                            lineHeight = 17.sp,
                            fontFamily = FontFamily.Monospace,
                            color = Jade.xanHi.copy(alpha = 0.85f),
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        ),
                        modifier = Modifier.padding(bottom = 18.dp),
                    )
                }
                // Glow behind the core, dimmed while idle and animated so
                // changes fade in.
                Box(contentAlignment = Alignment.Center) {
                    // 0.45 while idle and 1 otherwise, eased over 650 ms whenever coreState
                    // changes.
                    val glow = animateFloatAsState(
                        targetValue = if (coreState == VoiceCoreState.IDLE) 0.45f else 1f,
                        animationSpec = tween(650),
                        label = "stage",
                    )
                    Canvas(
                        modifier = Modifier.size(330.dp)
                    ) {
                        // Half the smaller side: 165 dp for the 330 dp canvas. The gradient is
                        // transparent inside 45% of that radius and darkens toward the edge. Idle,
                        // the edge alpha is 0.9 × 0.45 = 0.405.
                        val r = size.minDimension / 2f
                        drawCircle(
                            brush = Brush.radialGradient(
                                0.45f to Color.Transparent,
                                0.78f to Color(0xFF010A07).copy(alpha = 0.5f * glow.value),
                                1.0f to Color(0xFF000403).copy(alpha = 0.9f * glow.value),
                                center = center,
                                radius = r,
                            ),
                            radius = r,
                        )
                    }
                // Tapping the core does exactly what the mic pill does. Both pass the same state
                // holders to onMicTap.
                VoiceCore(
                    state = coreState,
                    logo = logo,
                    size = 240,
                    onTap = {
                        onMicTap(
                            settings, scope, conversationState, speakingState, gen, vm,
                            speakJobState, ttsState, conversationJobState, listeningState, voice,
                            pending, lastTurnAt, pendingDocNameState, heard, ctx,
                            earListener, pendingUtts,
                        )
                    },
                )
                }
                // HUD telemetry: bracketed status readout and a stream that
                // runs while the core is active.
                val statusLabel = when {
                    listening -> "[CORE: LISTENING]"
                    speaking -> "[CORE: SPEAKING]"
                    vm.busy -> "[CORE: PROCESSING]"
                    conversation -> "[CORE: CONVERSATION]"
                    else -> "[CORE: IDLE — TAP TO TALK]"
                }
                TelemetryReadout(
                    statusLabel,
                    Modifier.padding(top = 26.dp),
                    color = if (!listening && !speaking && !vm.busy)
                        Jade.smoke else electricMint,
                )
                TelemetryStream(
                    active = vm.busy || listening || speaking,
                    modifier = Modifier.padding(top = 14.dp).fillMaxWidth(),
                )
                // Barge-in debug line while conversation mode is on.
                if (conversation) {
                    var dbgLine by remember { mutableStateOf("") }
                    // BargeIn.debugLine is copied into local state every 250 ms. The loop ends
                    // when conversation mode turns off and this block leaves composition.
                    LaunchedEffect(Unit) {
                        while (true) { dbgLine = BargeIn.debugLine; delay(250) }
                    }
                    if (dbgLine.isNotBlank()) Text(
                        dbgLine, color = Jade.smoke,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                }
            }
        } else {
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
                state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(vm.messages) { msg ->
                    MessageBubble(
                        msg,
                        onSpeak = { speak(ctx, settings, scope, lastTurnAt, speakingState, ttsState, msg.text) },
                        onCopy = { clipboard.setText(AnnotatedString(msg.text)) },
                    )
                }
                // Kept as the last item, after every message, while a reply is in progress.
                if (vm.busy) item { TypingIndicator(vm) }
            }
        }

        // Listening / conversation status line
        if (listening || conversation) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text(
                    if (listening) "🎙 Listening…" else "◍ Conversation mode — tap the mic to stop",
                    color = Jade.xanHi, fontSize = 12.5.sp
                )
            }
        }

        // Attached images: each thumbnail has its own remove tap, and the row
        // scrolls when it outgrows the width.
        if (pending.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                pending.forEachIndexed { idx, att ->
                    Box(contentAlignment = Alignment.TopStart) {
                        Thumbnail(att.base64, Modifier.size(56.dp))
                        Box(
                            Modifier.align(Alignment.TopEnd).size(20.dp)
                                .background(Jade.ink.copy(alpha = 0.75f), CircleShape)
                                .clickable { pending.removeAt(idx) },
                            contentAlignment = Alignment.Center
                        ) { Text("✕", color = Jade.bone, fontSize = 11.sp) }
                    }
                }
                Text(
                    "${pending.size}/10",
                    color = Jade.smoke, fontSize = 12.sp,
                    modifier = Modifier.padding(start = 4.dp)
                )
            }
        }

        // Note for an attached file; a text file's contents are already in
        // the input.
        pendingDocName?.let { name ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text("📎 $name", color = Jade.smoke, fontSize = 12.5.sp)
            }
        }

        //// Input bar -- Row w/ icons
        Row(
            Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A fresh URI per tap. It is stored before launch so the result callback can read it.
            PillIcon(com.obdeto.R.drawable.ic_camera, onClick = { val u = createCameraImageUri(ctx); cameraUri = u; cameraLauncher.launch(u) })
            PillIcon(com.obdeto.R.drawable.ic_gallery, onClick = { imagePicker.launch("image/*") })
            // Any file, not just images (see the filePicker launcher above).
            PillIcon(com.obdeto.R.drawable.ic_paperclip, onClick = { filePicker.launch(arrayOf("*/*")) })
            PillIcon(
                com.obdeto.R.drawable.ic_mic,
                active = listening || conversation,
                onClick = {
                    onMicTap(
                        settings, scope, conversationState, speakingState, gen, vm,
                        speakJobState, ttsState, conversationJobState, listeningState, voice,
                        pending, lastTurnAt, pendingDocNameState, heard, ctx,
                        earListener, pendingUtts,
                    )
                }
            )
            OutlinedTextField(
                value = input, onValueChange = { input = it },
                modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
                shape = RoundedCornerShape(24.dp),
                placeholder = { Text("Message") },
                maxLines = 4,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Jade.bone,
                    unfocusedTextColor = Jade.bone,
                    cursorColor = Jade.xanHi,
                    focusedBorderColor = Jade.xan,
                    unfocusedBorderColor = Jade.line,
                ),
            )
            // Round send / stop button.
            Box(
                Modifier.size(46.dp).aspectRatio(1f).background(
                        Brush.linearGradient(listOf(Jade.xanHi, Jade.xan)),
                        CircleShape
                    ).clickable {
                        // The same click goes to submit whether the icon shows Send or Stop.
                        // Holders are passed rather than values so submit can read and clear the
                        // input, attachments and file note.
                        submit(
                            vm, pending, gen, speakJobState, ttsState, speakingState,
                            inputState, pendingDocNameState,
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                // Stop while busy, or while speaking with nothing to send.
                val isStop = vm.busy || (speaking && input.isBlank() && pending.isEmpty())
                val iconRes = if (isStop) com.obdeto.R.drawable.ic_stop else com.obdeto.R.drawable.ic_send
                Icon(
                    painter = painterResource(iconRes),
                    contentDescription = if (isStop) "Stop" else "Send",
                    modifier = Modifier.size(20.dp),
                    tint = Jade.onJade,
                )
            }
        }
    }
}
