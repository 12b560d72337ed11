/*
 * Holds one open ChatSession and drives the agent on it. Send adds the user's line and starts a
 * run. The run appends the user turn to the session history, saves, and streams the reply into
 * streamingText until each finished piece lands in messages. Every run saves its session when it
 * starts and again when it ends, even when stopped: the file is written on the IO dispatcher, and
 * a copy goes to the cloud when a backend is enabled. History's list is read from stored files and
 * refreshed by pulling remote changes, which merge by updatedAt. The job field always names the
 * newest run, and busy follows only that run.
 */
package com.obdeto.ui

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obdeto.agent.AgentEvent
import com.obdeto.agent.AgentLoop
import com.obdeto.data.CloudStore
import com.obdeto.data.Settings
import com.obdeto.data.TursoSync
import com.obdeto.llm.ImageAttachment
import com.obdeto.llm.LlmFactory
import com.obdeto.llm.Turn
import com.obdeto.memory.MemoryStore
import com.obdeto.tools.defaultToolRegistry
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The chat's state and actions: the open conversation, the agent run that answers it, and the
 * stored conversations History lists. Created by `viewModel()` without a factory, hence an
 * [AndroidViewModel].
 */
class ChatViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Read for the model and tools of each run, for whether the cloud is enabled, and for the pull
     * watermark.
     */
    private val settings = Settings(app)
    private val memory = MemoryStore(app)

    /**
     * Compose observes this field, so swapping in a new or opened session moves every reader of
     * messages to that session's list.
     */
    private var current by mutableStateOf(ChatSession.create())

    /** The open conversation's lines, observable. */
    val messages: SnapshotStateList<ChatSession.Message> get() = current.messages

    /** True while a reply is being worked on. */
    var busy by mutableStateOf(false)
        private set

    /** Text of the reply that is streaming in, until it is added to [messages] whole. */
    var streamingText by mutableStateOf("")
        private set

    /** Stored conversations, newest first, as History shows them. */
    val conversations = mutableStateListOf<ChatSession.Summary>()

    /**
     * The newest run started by send; cancel, newConversation and openConversation stop it, and
     * each run's finally compares itself against it.
     */
    private var job: Job? = null

    // The cloud tables are created once per process before the first push or pull.
    @Volatile private var schemaReady = false

    /**
     * Sends [text] and [images] as the user's next message and runs the agent on it. A blank
     * message without images is ignored. A send while a reply runs stops that reply first; the
     * new message is answered once it has ended, so no message is dropped.
     */
    fun send(text: String, images: List<ImageAttachment> = emptyList()) {
        if (text.isBlank() && images.isEmpty()) return
        // Captured so the run keeps working on this session even if the user opens another one
        // meanwhile.
        val session = current
        session.messages += ChatSession.Message(ChatSession.Role.USER, text, images)
        // The title is set only once, from the first message; an image-only first message is
        // titled from "Photo".
        if (session.title.isBlank()) session.title = ChatSession.titleFrom(text.ifBlank { "Photo" })
        val previous = job
        previous?.cancel()
        busy = true
        // Started lazily so that [job] is this run before any of it executes; the finally below
        // compares against it.
        val run = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                // The stopped run adds its own last turns to the history as it unwinds; the new
                // user turn goes after them.
                previous?.join()
                session.history += Turn.UserText(text, images)
                save(session)
                runAgent(session)
            } finally {
                // Only the newest run clears busy: if run A is stopped by a send that starts run
                // B, A's finally sees job === B and leaves busy true.
                if (job === coroutineContext[Job]) busy = false
                // NonCancellable lets the closing save finish although the run was cancelled; save
                // itself skips deleted or empty sessions.
                withContext(NonCancellable) { save(session) }
            }
        }
        job = run
        run.start()
    }

    /** Stops the reply in progress. The agent loop closes the history so it stays valid. */
    fun cancel() {
        job?.cancel()
    }

    /** Leaves the open conversation (kept in History when it has messages) for an empty one. */
    fun newConversation() {
        // The stopped run still saves its own captured session as it unwinds, which is how the
        // conversation just left stays in History.
        job?.cancel()
        current = ChatSession.create()
    }

    /** Opens stored conversation [id] in the chat. */
    fun openConversation(id: String) {
        // Loaded before cancelling, so an id with no stored file changes nothing and the running
        // reply goes on.
        val session = ChatSession.load(getApplication(), id) ?: return
        job?.cancel()
        current = session
    }

    /**
     * Lists the stored conversations, then, with a cloud backend set up, pulls what changed
     * elsewhere since the last pull and lists again.
     */
    fun refreshConversations() {
        // Shown at once from local files, so History is not empty while the network call runs.
        reloadList()
        if (!CloudStore.enabled(settings)) return
        viewModelScope.launch {
            val pulled = withContext(Dispatchers.IO) {
                try {
                    ensureSchema()
                    // Only rows changed since the stored watermark come back.
                    val remote = CloudStore.pullConversations(settings, settings.conversationsPulledAt)
                    remote.forEach { merge(it) }
                    // The watermark moves to the newest pulled updatedAt: rows at 100 and 250 set
                    // it to 250, and an empty pull leaves it as it was.
                    remote.maxOfOrNull { it.updatedAt }?.let { settings.conversationsPulledAt = it }
                    true
                } catch (e: IOException) {
                    // Offline or a refused database: History keeps showing the local list.
                    Log.w(TAG, "conversation pull failed: ${e.message}")
                    false
                }
            }
            // Listed again only after a successful pull; on failure the local list already shown
            // stays.
            if (pulled) reloadList()
        }
    }

    /** Deletes stored conversation [id], here and (as a deletion mark) in the cloud. */
    fun deleteConversation(id: String) {
        // Marking the open session deleted first keeps its cancelled run's closing save from
        // writing the file back after the delete below.
        if (current.id == id) {
            current.deleted = true
            newConversation()
        }
        ChatSession.delete(getApplication(), id)
        conversations.removeAll { it.id == id }
        if (CloudStore.enabled(settings)) {
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    ensureSchema()
                    // Pushed as a mark stamped with the current time, so other devices' merges
                    // remove their copies unless those were updated later.
                    CloudStore.markConversationDeleted(settings, id, System.currentTimeMillis())
                } catch (e: IOException) {
                    Log.w(TAG, "conversation delete push failed: ${e.message}")
                }
            }
        }
    }

    /**
     * Cleared and refilled from the stored summaries, so rows deleted or merged elsewhere are
     * reflected.
     */
    private fun reloadList() {
        conversations.clear()
        conversations.addAll(ChatSession.summaries(getApplication()))
    }

    /**
     * Runs the agent on [session]'s history. Streamed text shows in [streamingText]; each finished
     * reply and each tool use is added to the messages whole, so auto-speak and the hands-free
     * loop, which read a message as soon as it appears, get its full text.
     */
    private suspend fun runAgent(session: ChatSession) = coroutineScope {
        // Kept so the delta callback, which does not run with this block as receiver, can launch
        // into the run's own scope; stopping the run cancels pending delta updates with it.
        val scope = this
        try {
            // A new loop per run, built from the current settings, so a changed model or key takes
            // effect with the next message.
            val loop = AgentLoop(
                LlmFactory.fromSettings(settings),
                defaultToolRegistry(getApplication(), memory, settings),
                memory,
                settings,
            )
            loop.run(
                session.history,
                onTextDelta = { delta ->
                    // Deltas may come from the network thread; they are applied on the main
                    // thread in order, and dropped with the run when it is stopped.
                    scope.launch(Dispatchers.Main.immediate) { streamingText += delta }
                },
            ) { event ->
                // The events come on the main thread, after the deltas of the same reply.
                streamingText = ""
                // Clearing streamingText before adding the whole message keeps the reply from
                // showing twice, once streamed and once as a line.
                when (event) {
                    is AgentEvent.AssistantText ->
                        session.messages += ChatSession.Message(ChatSession.Role.ASSISTANT, event.text)
                    is AgentEvent.ToolUse ->
                        session.messages += ChatSession.Message(ChatSession.Role.TOOL, "${event.name} → ${event.resultPreview}")
                }
            }
        } catch (e: CancellationException) {
            // A stop is not a failure: it is rethrown so the run unwinds without an error line.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "agent run failed", e)
            // Any other failure becomes an assistant line, so the user sees why no reply came.
            session.messages += ChatSession.Message(ChatSession.Role.ASSISTANT, errorText(e))
        } finally {
            // A stopped reply's partial text goes with it, as it never reached the history.
            streamingText = ""
        }
    }

    /** What the user reads when a run fails: no key, no network, or the model's own error. */
    private fun errorText(e: Exception): String {
        // A null message becomes empty, so the prefix checks below still work.
        val msg = e.message.orEmpty()
        return when {
            // Network failures are recognised by type before any HTTP status text is looked at.
            e is UnknownHostException || e is ConnectException || e is SocketTimeoutException ->
                "I couldn't reach the model. Check the internet connection and try again."
            (msg.startsWith("HTTP 401") || msg.startsWith("HTTP 403")) && !settings.isConfigured ->
                "There's no API key yet. Open Settings, pick a brain and paste its key."
            // Reached only with a key configured, for example "HTTP 403 Forbidden" while
            // isConfigured is true.
            msg.startsWith("HTTP 401") || msg.startsWith("HTTP 403") ->
                "The model service refused the API key. Check it in Settings."
            else -> "Something went wrong: ${msg.ifBlank { e.javaClass.simpleName }}"
        }
    }

    /** Stores [session] (when it has messages) and mirrors it to the cloud. */
    private suspend fun save(session: ChatSession) {
        // Empty sessions are never written, so a new conversation left without messages does not
        // appear in History, and a deleted one is not recreated.
        if (session.deleted || session.messages.isEmpty()) return
        // Stamped before encoding, so the file and the pushed row carry the same updatedAt.
        session.updatedAt = System.currentTimeMillis()
        // Encoded here, on the main thread that changes the lists; only the writing moves off it.
        val json = session.toJson()
        val messagesJson = json.getString("messages")
        val historyJson = json.getString("history")
        // The file write is awaited; the cloud push below is not.
        withContext(Dispatchers.IO) { ChatSession.write(getApplication(), session.id, json) }
        if (!CloudStore.enabled(settings)) return
        // Launched rather than awaited, so a slow or failing network never holds up the caller.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                ensureSchema()
                CloudStore.pushConversation(
                    settings, session.id, json.getString("title"), session.createdAt, json.getLong("updatedAt"),
                    settings.deviceId, messagesJson, historyJson,
                )
            } catch (e: IOException) {
                // The next save pushes the whole conversation again.
                Log.w(TAG, "conversation push failed: ${e.message}")
            }
        }
    }

    /** Applies one pulled conversation: the newer copy wins, a deletion removes the local one. */
    private fun merge(remote: TursoSync.RemoteConversation) {
        val app = getApplication<Application>()
        val local = ChatSession.storedUpdatedAt(app, remote.id)
        if (remote.deleted) {
            // A deletion wins ties: a local copy at 100 and a remote mark at 100 deletes the copy,
            // while a local copy at 120 is kept.
            if (local != null && local <= remote.updatedAt) ChatSession.delete(app, remote.id)
            return
        }
        // Otherwise the local copy wins ties: a remote copy at 100 over a local one at 100 is
        // skipped, and a missing local file always takes the remote copy.
        if (local != null && local >= remote.updatedAt) return
        // The pulled texts are stored as they are: they are what the local file holds.
        ChatSession.write(
            app, remote.id,
            ChatSession.fileJson(
                remote.id, remote.title, remote.createdAt, remote.updatedAt,
                remote.messagesJson, remote.historyJson,
            ),
        )
    }

    private suspend fun ensureSchema() {
        // The flag is set only after the call returns, so a failed attempt is tried again on the
        // next push or pull.
        if (schemaReady) return
        CloudStore.ensureSchema(settings)
        schemaReady = true
    }

    private companion object {
        const val TAG = "XanaduChat"
    }
}
