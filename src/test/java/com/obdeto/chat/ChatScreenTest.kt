/*
 * Composes ChatScreen and HistoryScreen on a Robolectric ComponentActivity, with one ChatViewModel
 * from viewModel() shared by both and a flag switching between them. The tests drive them only
 * through the Ui helpers, by visible text. start() pins frame timing, resets the ViewModel factory
 * and sets a brain with a key, and close() tears down every host chatApp built so that no queued
 * work outlives the test. The helpers type and send messages, tap the unlabelled input icons by
 * position and answer the picker intents those icons start. The tests cover replies and tool use,
 * Stop, the call strip, history, attachments, speech out and in, and syncing conversations to a
 * Turso database.
 */
package com.obdeto.chat

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Base64
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obdeto.TestEnv
import com.obdeto.calls.ActiveCallState
import com.obdeto.Ui
import com.obdeto.data.Provider
import com.obdeto.data.Settings
import com.obdeto.ui.BargeIn
import com.obdeto.ui.ChatScreen
import com.obdeto.ui.ChatSession
import com.obdeto.ui.ChatViewModel
import com.obdeto.ui.HistoryScreen
import com.obdeto.ui.JadeColorScheme
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.CallsStub
import stubs.TursoStub

/** Jobs 4, 5 and 13: ChatScreen and HistoryScreen composed as MainActivity shows them, with a brain set in Settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h860dp-xhdpi")
class ChatScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so Settings is first built inside start(), after TestEnv.start() has run.
     */
    private val settings by lazy { Settings(app) }

    /**
     * Every activity controller made by chatApp, so that close() can shut each one down.
     */
    private val hosts = mutableListOf<ActivityController<ComponentActivity>>()

    @Before
    fun start() {
        TestEnv.start()
        // Frames wait for the test's clock: unpaused, the chat's endless animations never let it settle.
        ShadowChoreographer.setPaused(true)
        // A new process: viewModel()'s factory keeps the Application of the test that first used it.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        settings.provider = Provider.ANTHROPIC
        settings.apiKey = "sk-chat-test"
    }

    /** Closes the screens, so no work of theirs is left queued when the test's looper is reset. */
    @After
    fun close() {
        // Stopped first so barge-in listening ends before the screens that use it are torn down.
        BargeIn.stop()
        // Each host goes through pause, stop and destroy in lifecycle order, and settle then runs
        // whatever that shutdown posted.
        hosts.forEach { it.pause().stop().destroy() }
        Ui.settle()
    }

    /** The chat as MainActivity shows it behind the licence gate, with History one tap away. */
    private fun chatApp(): ComponentActivity {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { hosts += it }
        val a = host.get()
        a.setContent {
            MaterialTheme(colorScheme = JadeColorScheme) {
                // Scoped to the activity, so HistoryScreen and ChatScreen share one instance;
                // tests reach the same instance later with ViewModelProvider(a).
                val vm: ChatViewModel = viewModel()
                var history by remember { mutableStateOf(false) }
                if (history) {
                    // Opening a past conversation loads it into the shared view model and then
                    // flips back to the chat.
                    HistoryScreen(vm, onBack = { history = false }, onOpen = { vm.openConversation(it); history = false })
                } else {
                    ChatScreen(
                        vm, onOpenSettings = {}, onOpenHistory = { history = true },
                        onNewConversation = vm::newConversation,
                    )
                }
            }
        }
        Ui.settle()
        return a
    }

    private fun send(a: Activity, text: String) {
        Ui.type(a, "Message", text)
        Ui.click(a, "Send")
    }

    /** Taps the input bar's icon number [index] (camera, gallery, file, mic): icons without a label. */
    private fun tapIcon(a: Activity, index: Int) {
        // A node counts as unlabelled only if neither it nor any of its descendants has text or a
        // content description, so a button whose label is on a child Text is excluded.
        fun SemanticsNode.unlabelled(): Boolean = config.getOrNull(SemanticsProperties.Text) == null &&
            config.getOrNull(SemanticsProperties.ContentDescription) == null && children.all { it.unlabelled() }
        // Picks the index-th clickable, unlabelled node in semantics order and invokes its click
        // action directly; an index past the icons found throws.
        Ui.nodes(a).filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.unlabelled() }[index]
            .config[SemanticsActions.OnClick].action!!.invoke()
        Ui.settle()
    }

    private fun pick(a: Activity, file: File, action: String) {
        // The tapped icon must have started an activity for result with the expected action, which
        // the test then answers as a picker would, with RESULT_OK and the file's URI.
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        Ui.settle()
    }

    @Test
    fun aMessageIsAnsweredAndAToolRequestShowsTheToolUse() {
        val a = chatApp()
        send(a, "hello there")
        Ui.await(a, "You said: \"hello there\".")
        assertTrue("hello there" in Ui.texts(a))

        send(a, "/tool add_list_items {\"list\":\"shopping\",\"items\":[\"milk\"]}")
        Ui.await(a, "add_list_items returned: Added 1 item(s) to 'shopping'")
        // The tool use appears as its own line, starting with the gear, the tool name and an
        // arrow, separate from the reply that quotes the result.
        assertTrue(Ui.texts(a).any { it.startsWith("⚙ add_list_items → Added 1 item(s)") })
    }

    @Test
    fun stopEndsAReplyInProgressAndTheChatGoesOn() {
        val a = chatApp()
        // The approval tool waits for the user, so the reply is still running when Stop is tapped.
        send(a, "/tool request_user_approval {\"summary\":\"Pay 20 pounds\"}")
        Ui.until("the approval prompt is asked for") { approvalAsked() }
        Ui.click(a, "Stop")
        // Once Stop is tapped the input bar offers Send again, and no tool result appears because
        // the run ended while the tool was still waiting.
        assertTrue("Send" in Ui.texts(a))
        assertFalse(Ui.texts(a).any { "request_user_approval returned" in it })

        send(a, "still there?")
        Ui.await(a, "You said: \"still there?\".")
    }

    @Test
    fun theCallStripListensInAndHangsUp() {
        // Set before chatApp, so the screen is composed with the override already on.
        settings.callsOverride = true
        val a = chatApp()
        send(a, "/tool xanadu_call {\"phone\":\"+44 20 7123 4567\",\"goal\":\"Book a table\"}")
        // The reply quotes the tool's result, which names both buttons too: the strip's labels are whole texts.
        fun strip(label: String) = label in Ui.texts(a)
        Ui.until("the call strip shows") { strip("Listen in") }
        // Keeps the record the calls server holds for the current call id, so the hang-up can be
        // checked on that record at the end.
        val placed = CallsStub.calls.getValue(ActiveCallState.current!!.callId)
        Ui.click(a, "Listen in")
        // Waits for the label to swap completely: the new one present and the old one gone.
        Ui.until("the strip offers to stop listening") { strip("Stop listening") && !strip("Listen in") }
        Ui.click(a, "Stop listening")
        Ui.until("the strip offers to listen in again") { strip("Listen in") }
        Ui.click(a, "Hang up")
        Ui.until("the strip goes and the calls server hears the hang-up") { placed.ended && !strip("Hang up") }
    }

    @Test
    fun newChatGoesToHistoryWhereItOpensAgainAndIsDeleted() {
        val a = chatApp()
        send(a, "plan the trip")
        Ui.await(a, "You said: \"plan the trip\".")
        Ui.click(a, "New")
        // After New, no shown text contains the earlier message.
        assertFalse(Ui.texts(a).any { "plan the trip" in it })

        Ui.click(a, "Conversation history")
        Ui.await(a, "plan the trip")
        Ui.click(a, "plan the trip")
        Ui.await(a, "You said: \"plan the trip\".")

        Ui.click(a, "Conversation history")
        Ui.click(a, "Delete")
        Ui.await(a, "No past conversations yet.")
        // Deleting also removes the stored summary, not just the row on the screen.
        assertTrue(ChatSession.summaries(app).isEmpty())
    }

    @Test
    fun aPickedPhotoGoesToTheModelAndAPickedTextFileIntoTheInput() {
        val a = chatApp()
        val photo = File(app.cacheDir, "recipe.jpg")
        photo.outputStream().use {
            // A 2400 by 1600 solid-colour JPEG at quality 90, larger than the limit the sent image
            // is scaled to.
            Bitmap.createBitmap(2400, 1600, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFCC3322.toInt()) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // Icon 1 is the gallery, which answers an ACTION_GET_CONTENT request.
        tapIcon(a, 1)
        pick(a, photo, Intent.ACTION_GET_CONTENT)
        // Waits for the "1/10" text, which appears once the photo has been attached.
        Ui.await(a, "1/10")
        send(a, "what is this")
        Ui.await(a, "You said: \"what is this\". You sent 1 image(s): image/jpeg.")
        assertTrue("Attached photo" in Ui.texts(a))
        // Sent as a JPEG whose longest side is scaled down to at most 1568 pixels.
        val sent = ViewModelProvider(a)[ChatViewModel::class.java].messages[0].images.single()
        val jpeg = Base64.decode(sent.base64, Base64.NO_WRAP)
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).run {
            // Scaling 2400 by 1600 so the long side is 1568 gives a factor of about 0.653 and a
            // height of about 1045; the ranges allow for the decoder landing a few pixels under.
            assertTrue("${width}x$height", width in 1560..1568 && height in 1040..1045)
        }

        val notes = File(app.cacheDir, "notes.txt").apply { writeText("eggs, flour, sugar") }
        // Icon 2 is the file picker, which uses ACTION_OPEN_DOCUMENT.
        tapIcon(a, 2)
        pick(a, notes, Intent.ACTION_OPEN_DOCUMENT)
        assertTrue("📎 notes.txt" in Ui.texts(a))
        // The text file's contents are placed in the input under a header naming the file, not
        // sent at once.
        assertTrue(Ui.texts(a).any { it.startsWith("Here is the file \"notes.txt\":\n\neggs, flour, sugar") })
    }

    @Test
    fun aReplyIsReadOnTheDeviceOrWithThePremiumVoiceAndCopied() {
        settings.autoSpeak = true
        val a = chatApp()
        send(a, "read this")
        val reply = "You said: \"read this\"."
        Ui.await(a, reply)
        // The most recently created device TextToSpeech, the one auto-speak uses.
        val device = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        Ui.until("auto-speak reads the reply on the device") { device.lastSpokenText == reply }
        Ui.click(a, "Copy")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(reply, clip.getItemAt(0).text.toString())

        settings.autoSpeak = false
        settings.premiumVoice = true
        settings.ttsOpenAiKey = "sk-voice"
        // Cleared so the null check at the end shows that the device engine said nothing during
        // the premium playback.
        device.clearLastSpokenText()
        val played = AtomicInteger()
        // Adds up the bytes written to any AudioTrack, so a positive total means the premium voice
        // actually played audio.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
        Ui.click(a, "Speak")
        // Send returning to the bar means playback has ended as well as started.
        Ui.until("the premium voice has played and ended") { played.get() > 0 && "Send" in Ui.texts(a) }
        assertNull(device.lastSpokenText)
    }

    @Test
    fun voiceInputIsTranscribedInTheCloudOrOnTheDeviceAndSent() {
        settings.handsFreeMode = true
        // With this key set, speech is transcribed in the cloud; clearing it later switches to the
        // on-device recogniser.
        settings.ttsOpenAiKey = "sk-voice"
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Registers a recognition service so the device reports speech recognition as available.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.asr"; name = "Asr" } },
        )
        // The microphone: a buffer per 128 ms of the test's clock, a spoken word (a loud tone) every
        // five seconds, quiet room noise between.
        val t0 = SystemClock.elapsedRealtime()
        var frame = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Each read waits until the test's clock reaches the next 128 ms slot, so audio
                // arrives only as fast as the clock advances.
                while (SystemClock.elapsedRealtime() < t0 + frame * 128L) Thread.sleep(5)
                // Of every 40 frames (40 × 128 ms = 5.12 s), frames 4 to 15 are loud, giving about
                // 1.5 seconds of "speech" in each cycle.
                val word = frame++ % 40 in 4..15
                for (i in 0 until size) {
                    // A word is a sine wave of amplitude 3000; between words the samples stay
                    // within -40 to 40.
                    val level = if (word) 3000 * sin(i * 0.2) else ((i * 7919) % 81 - 40).toDouble()
                    data[offset + i] = level.toInt().toShort()
                }
                return size
            }
        })
        val a = chatApp()
        try {
            Ui.click(a, "Voice core")
            Ui.await(a, " seconds of speech)\".", 60)
            // The reply quotes a transcription that ends in a duration such as "(1.5 seconds of
            // speech)", which the regex matches as a whole text.
            assertTrue(Ui.texts(a).any { it.matches(Regex("""\(\d+\.\d seconds of speech\)""")) })
            val device = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            Ui.until("the reply is read out") { device.lastSpokenText?.startsWith("You said") == true }

            // Without the speech key the next word goes to the on-device recogniser.
            settings.ttsOpenAiKey = ""
            Ui.until("the on-device recogniser listens") { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
            val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            // Plays the recogniser's callbacks in order, ready and then a result, as the on-device
            // engine would report a phrase.
            recognizer.triggerOnReadyForSpeech(Bundle())
            recognizer.triggerOnResults(
                Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("call mum")) },
            )
            Ui.await(a, "You said: \"call mum\".")
        } finally {
            // Runs even if the test fails, so the custom microphone source does not reach later
            // tests.
            ShadowAudioRecord.clearSource()
        }
    }

    @Test
    fun aSavedConversationReachesTursoAndAFreshInstallPullsItBack() {
        settings.tursoUrl = "https://turso.example"
        settings.tursoToken = "chat-sync-test"
        val db = TursoStub.database("chat-sync-test")
        // Reads the first conversation row as title|messages|deleted while holding the database
        // object's lock; any error, such as the table not existing yet, yields "" so the polling
        // callers keep waiting.
        fun cloud(): String = synchronized(db) {
            runCatching {
                db.createStatement().executeQuery("SELECT title, messages, deleted FROM conversations").use {
                    if (it.next()) "${it.getString(1)}|${it.getString(2)}|${it.getInt(3)}" else ""
                }
            }.getOrDefault("")
        }
        val a = chatApp()
        send(a, "pack the tent")
        Ui.await(a, "You said: \"pack the tent\".")
        Ui.until("the conversation is in the cloud") { "You said" in cloud() }
        // The title is taken from the first user message.
        assertTrue(cloud().startsWith("pack the tent|"))

        // A fresh install: no conversation stored here, nothing pulled yet.
        ChatSession.dir(app).deleteRecursively()
        // Zero means nothing has been pulled yet, so the fresh screen pulls every conversation
        // from the cloud.
        settings.conversationsPulledAt = 0
        val fresh = chatApp()
        Ui.click(fresh, "Conversation history")
        Ui.await(fresh, "pack the tent")
        Ui.click(fresh, "pack the tent")
        Ui.await(fresh, "You said: \"pack the tent\".")

        Ui.click(fresh, "Conversation history")
        Ui.click(fresh, "Delete")
        // The deleted column turns to 1 in the cloud row; the row is kept rather than removed.
        Ui.until("the deletion is mirrored") { cloud().endsWith("|1") }
    }
}

/** True once an agent run has asked MainActivity for the approval prompt. */
internal fun approvalAsked() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
    .any { it.hasExtra("xanadu_approval_request") }
