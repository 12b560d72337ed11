package com.obdeto.tts

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.obdeto.llm.Http
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private const val SAMPLE_RATE = 24000

/**
 * High-quality cloud voice (OpenAI `tts-1`): streams PCM into an [AudioTrack].
 */
object CloudTts {

    @Volatile private var generation = 0
    private var activeCall: Call? = null
    private var activeTrack: AudioTrack? = null

    suspend fun speak(apiKey: String, text: String, onDone: () -> Unit) {
        stop()
        // gen is this utterance's token; any later speak() or stop() bumps generation, so every
        // loop below sees a mismatch and bails out.
        val gen = ++generation
        withContext(Dispatchers.IO) {
            try {
                // Input is cut to 4000 characters, so longer text is only partly spoken.
                val json = JSONObject()
                    .put("model", "tts-1")
                    .put("voice", "shimmer")
                    .put("input", text.take(4000))
                    .put("response_format", "pcm")  // raw 24 kHz 16-bit mono — streamable
                    .toString()
                val request = Request.Builder()
                    .url("https://api.openai.com/v1/audio/speech")
                    .header("Authorization", "Bearer $apiKey")
                    .post(json.toRequestBody("application/json".toMediaType()))
                    .build()
                val call = Http.client.newCall(request)
                // Kept so stop() can cancel the blocking execute/read; the cancel surfaces below
                // as an IOException that is swallowed. A stale utterance cancels its own call
                // rather than take the place of a newer one.
                synchronized(this@CloudTts) { if (generation == gen) activeCall = call else call.cancel() }
                call.execute().use { resp ->
                    if (!resp.isSuccessful) {
                        // The error body is cut to 300 characters for the message.
                        val err = resp.body?.string()?.take(300).orEmpty()
                        throw IOException("Premium voice failed: ${resp.code} $err")
                    }
                    // At least 48000 bytes, one second at 24 kHz with 2-byte samples; the track
                    // buffer is twice this.
                    val minBuf = AudioTrack.getMinBufferSize(
                        SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT
                    ).coerceAtLeast(SAMPLE_RATE * 2) // at least ~1 s
                    val track = AudioTrack.Builder()
                        .setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANT)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build()
                        )
                        .setAudioFormat(
                            AudioFormat.Builder()
                                .setSampleRate(SAMPLE_RATE)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .build()
                        )
                        .setBufferSizeInBytes(minBuf * 2)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build()
                    synchronized(this@CloudTts) { if (generation == gen) activeTrack = track }
                    try {
                        // writeAligned keeps every 16-bit sample on a 2-byte boundary: a
                        // streaming HTTP read can end mid-sample, so an odd trailing byte
                        // is carried over to the next write.
                        var hasPending = false
                        var pendingByte: Byte = 0
                        var written = 0L

                        // Returns false when stopped or on a write error.
                        fun writeAligned(bufIn: ByteArray, nIn: Int): Boolean {
                            var buf = bufIn
                            var n = nIn
                            if (hasPending) {
                                buf = ByteArray(n + 1)
                                buf[0] = pendingByte
                                System.arraycopy(bufIn, 0, buf, 1, n)
                                n += 1
                                hasPending = false
                            }
                            // An odd count carries its last byte over, e.g. a read of 8193 writes
                            // 8192 and the next 8192-byte read becomes a 8193-byte buffer.
                            if (n % 2 != 0) { pendingByte = buf[n - 1]; hasPending = true; n -= 1 }
                            var off = 0
                            while (off < n) {
                                if (generation != gen) return false
                                val w = track.write(buf, off, n - off)
                                if (w < 0) return false
                                off += w
                            }
                            written += n
                            return true
                        }

                        val stream = resp.body!!.byteStream()
                        val buf = ByteArray(8192)
                        // Prebuffer at least minBuf bytes (~1 s) so playback doesn't
                        // begin the instant the first network chunk lands.
                        var prebuffered = 0
                        while (prebuffered < minBuf) {
                            if (generation != gen) return@withContext
                            val n = stream.read(buf)
                            // End of stream; a short reply plays whatever was prebuffered.
                            if (n <= 0) break
                            if (!writeAligned(buf, n)) return@withContext
                            prebuffered += n
                        }
                        if (generation != gen) return@withContext
                        track.play()
                        while (true) {
                            if (generation != gen) return@withContext
                            val n = stream.read(buf)
                            if (n <= 0) break
                            if (!writeAligned(buf, n)) return@withContext
                        }
                        // Let the tail finish playing, with a bounded wait.
                        if (generation != gen) return@withContext
                        // In stream mode stop() lets already-written data play out, which the loop
                        // below waits for.
                        runCatching { track.stop() }
                        // Drain by playback position so the tail of the sentence
                        // isn't cut off.
                        val totalFrames = written / 2
                        var waitedMs = 0
                        // getPlaybackHeadPosition() may throw; treat that as done.
                        while (generation == gen && waitedMs < 5000) {
                            // Head position counts frames; mono 16-bit is 2 bytes per frame, so
                            // 48000 written bytes are 24000 frames, one second. A throwing getter
                            // falls back to totalFrames and ends the wait.
                            val played = runCatching { track.playbackHeadPosition.toLong() }
                                .getOrDefault(totalFrames)
                            if (played >= totalFrames) break
                            Thread.sleep(40)
                            waitedMs += 40
                        }
                    } finally {
                        runCatching { track.pause() }
                        runCatching { track.flush() }
                        runCatching { track.release() }
                        // Cleared only if still ours, so a newer utterance's track is left alone.
                        if (activeTrack == track) activeTrack = null
                    }
                }
            } catch (e: IOException) {
                // stop() mid-stream → cancelled/aborted; that's a normal interruption.
                if (generation == gen && activeCall?.isCanceled() != true) throw e
            } finally {
                // Shared references are cleared only when no newer speak() has taken over.
                if (generation == gen) { activeCall = null; activeTrack = null }
                // onDone runs on Main after every outcome: completion, error or stop.
                withContext(Dispatchers.Main) { onDone() }
            }
        }
    }

    /** Cut any in-flight utterance immediately. */
    fun stop() {
        // Bumping generation first makes the playback loops treat this utterance as stale before
        // the call and track are touched.
        synchronized(this) {
            generation++
            activeCall?.cancel()
            activeCall = null
            activeTrack?.let {
                runCatching { it.pause() }
                runCatching { it.flush() }
            }
        }
        // Don't release here — the playback coroutine owns the release.
    }
}
