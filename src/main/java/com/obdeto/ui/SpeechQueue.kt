package com.obdeto.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Streams the assistant reply into speech while it is still arriving.
 *
 * Feed it the live text deltas. They accumulate in a buffer; as soon as the first
 * sentence boundary shows up, that opening sentence is cut out and queued. The rest
 * stays buffered until finish() queues it as one piece. A single worker drains the
 * pieces in order through speakOne. It calls onSpeakingChanged(true) when the first
 * piece starts and onSpeakingChanged(false) once the queue is drained.
 *
 * finish() flushes the remaining text and closes the queue; await() suspends until
 * the queue has drained. cancel() drops whatever is pending.
 */
class SpeechQueue(
    private val scope: CoroutineScope,
    private val speakOne: suspend (String) -> Unit,
    private val onSpeakingChanged: (Boolean) -> Unit,
) {
    private var channel: Channel<String>? = null
    private var worker: Job? = null
    private val buf = StringBuilder()
    var speaking = false
        private set

    /** True once any delta arrived for this reply. */
    var streamed = false
        private set

    // Close a sentence at [.!?…] (+ optional closing quote/bracket) followed by
    // whitespace, or at a newline. Naming an identifier (file.txt) has no space
    // after the dot so it is not split mid-token.
    private val boundary = Regex("(?:[.!?…]+[\"”'’)\\]]*\\s+|\\n+)")

    private var firstEmitted = false

    fun begin() {
        // Stops any previous reply's worker and clears its buffer, so a new reply never speaks
        // text left over from the last one.
        cancel()
        streamed = false
        firstEmitted = false
        // Unlimited capacity, so trySend only fails once the channel is closed or replaced.
        val ch = Channel<String>(Channel.UNLIMITED)
        channel = ch
        worker = scope.launch {
            for (seg in ch) {
                // speaking stays true between pieces, so the true callback fires once per reply
                // rather than once per piece.
                if (!speaking) {
                    speaking = true
                    onSpeakingChanged(true)
                }
                try {
                    speakOne(seg)
                } catch (e: CancellationException) {
                    // Rethrown so cancel() really stops the worker; only other failures are
                    // swallowed.
                    throw e
                } catch (_: Exception) {
                    // a failed piece must not stop the rest of the queue
                }
            }
            // Reached only after the channel is closed and drained; a cancelled worker skips this,
            // which is why cancel() reports false itself.
            speaking = false
            onSpeakingChanged(false)
        }
    }

    fun feed(delta: String) {
        streamed = true
        buf.append(delta)
        // Only the opening sentence is emitted early; the rest waits for finish().
        if (!firstEmitted) emitFirstSentence()
    }

    fun finish() {
        // Emit the opening sentence if it is complete by now, then queue the rest as one piece.
        if (!firstEmitted) emitFirstSentence()
        // Flush whatever is left in the buffer, including text without terminal punctuation.
        val tail = clean(buf.toString())
        buf.clear()
        if (tail.isNotEmpty()) channel?.trySend(tail)
        channel?.close()
    }

    /** Suspends until the queue has finished speaking everything it was sent. */
    suspend fun await() {
        worker?.join()
    }

    /** Stop now: drop pending speech and the worker (error path). */
    fun cancel() {
        channel?.close()
        channel = null
        worker?.cancel()
        worker = null
        buf.clear()
        if (speaking) {
            speaking = false
            onSpeakingChanged(false)
        }
    }

    private fun emitFirstSentence() {
        // Cut everything up to and including the first sentence boundary.
        val pinned = buf.toString()
        val m = boundary.find(pinned) ?: return
        // Example: for "Hi there. How" the match is ". ", so "Hi there. " is cut out and "How"
        // stays buffered.
        val raw = pinned.substring(0, m.range.last + 1)
        val segment = clean(raw)
        buf.delete(0, m.range.last + 1)
        firstEmitted = true
        if (segment.isNotEmpty()) channel?.trySend(segment)
    }

    /**
     * Strips markdown so it is not read aloud: "## Title\n* item **x**" becomes "Title\nitem x".
     */
    private fun clean(text: String) = text
        .replace("**", "")
        .replace("`", "")
        .replace(Regex("^#{1,4} ", RegexOption.MULTILINE), "")
        .replace(Regex("^\\* ", RegexOption.MULTILINE), "")
        .trim()
}
