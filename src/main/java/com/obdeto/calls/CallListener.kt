package com.obdeto.calls

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Base64

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.obdeto.llm.Http

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * Read-only listen-in for an active phone call. Opens a WebSocket to the
 * /listen?id=<callId> endpoint, receives mu-law audio frames tagged with who
 * is speaking, mixes caller and agent into stereo with fixed per-channel
 * gains, and feeds PCM into an AudioTrack. No audio is sent back on this
 * socket.
 *
 * AudioTrack config:
 *   usage = ASSISTANT
 *   sampleRate = 8000 Hz         \u2192 matches PCMU on the wire.
 *   channelMask = STEREO         \u2192 L = 0.4 caller + 0.7 agent,
 *                                  R = 0.75 caller + 0.35 agent.
 *   encoding = PCM_16BIT
 */
object CallListener {

    /**
     * At 8000 Hz this holds 4 s of agent audio. Beyond that, the oldest samples are dropped first.
     */
    private const val MAX_QUEUED_SAMPLES = 32_000

    private var ws: WebSocket? = null
    private var track: AudioTrack? = null
    /**
     * Agent frames are never written to the track directly. They play only as caller frames arrive
     * and pull them in for mixing.
     */
    private val agentQueue = ArrayDeque<Short>()

    var listening by mutableStateOf(false)
        private set

    fun start(call: ActiveCallState.Call) {
        // A second start while listening is ignored, even for a different call. Call stop first.
        if (listening) return
        listening = true

        val sampleRate = 8000
        // The result is floored at 4096 bytes and then doubled for the track buffer.
        val minBuf = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT,
        ).coerceAtLeast(4096)
        track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(minBuf * 2)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        track?.play()

        val req = Request.Builder()
            .url("${call.wsBase}/listen?id=${call.callId}")
            .header("x-xanadu-secret", call.secret)
            .build()

        ws = Http.client.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(socket: WebSocket, text: String) {
                // Malformed JSON, non-audio messages and empty payloads are dropped silently.
                val msg = try { JSONObject(text) } catch (_: Exception) { return }
                if (msg.optString("type") != "audio") return
                val b64 = msg.optString("payload")
                if (b64.isEmpty()) return
                val bytes = Base64.decode(b64, Base64.NO_WRAP)
                val pcm = decodeMuLaw(bytes)
                // Any "who" other than "xanadu", including a missing one, is treated as the
                // caller.
                val isAgent = msg.optString("who") == "xanadu"

                if (isAgent) {
                    synchronized(agentQueue) {
                        for (s in pcm) agentQueue.addLast(s)
                        while (agentQueue.size > MAX_QUEUED_SAMPLES) {
                            agentQueue.removeFirst()
                        }
                    }
                    return
                }

                // Interleaved L,R pairs, so there are two output samples per caller sample.
                val stereo = ShortArray(pcm.size * 2)
                synchronized(agentQueue) {
                    for (i in pcm.indices) {
                        val them = pcm[i]
                        // When agent audio runs short, the agent side mixes as silence.
                        val agent = if (agentQueue.isEmpty()) 0 else agentQueue.removeFirst().toInt()
                        // Gains can sum past 1.0, so the result is clamped. With them = agent =
                        // 32124, L = 1.1 * 32124 = 35336, which clamps to 32767.
                        stereo[i * 2] = (them * THEM_L + agent.toFloat() * AGENT_L)
                            .toInt()
                            .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                            .toShort()
                        stereo[i * 2 + 1] = (them * THEM_R + agent.toFloat() * AGENT_R)
                            .toInt()
                            .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                            .toShort()
                    }
                }

                // In stream mode this write can block the socket callback until the track has
                // room.
                track?.write(stereo, 0, stereo.size)
            }

            // Only the current socket cleans up: an old one ending after a restart leaves the new
            // session alone.
            override fun onClosed(socket: WebSocket, code: Int, reason: String) {
                if (socket === ws) cleanup()
            }

            override fun onFailure(socket: WebSocket, t: Throwable, response: Response?) {
                if (socket === ws) cleanup()
            }
        })
    }

    fun stop() {
        cleanup()
    }

    /**
     * Runs from stop and from the current socket's close or failure, so it can run twice. Every
     * step tolerates already-cleared state.
     */
    private fun cleanup() {
        listening = false
        synchronized(agentQueue) { agentQueue.clear() }
        ws?.cancel()
        ws = null
        track?.let {
            // Each step is guarded separately, so a failing pause or flush still lets release run.
            try { it.pause() } catch (_: Throwable) {}
            try { it.flush() } catch (_: Throwable) {}
            try { it.release() } catch (_: Throwable) {}
        }
        track = null
    }

    /**
     * G.711 mu-law \u2192 16-bit signed PCM. Standard inverse-companding using
     * the 16-bit linear form. Sign + 3-bit exponent + 4-bit mantissa layout
     * per ITU-T G.711.
     */
    private fun decodeMuLaw(input: ByteArray): ShortArray {
        val out = ShortArray(input.size)
        for (i in input.indices) {
            // Bits are stored inverted. toInt sign-extends, but only the low 8 bits are masked
            // below. Byte 0xFF gives 132 - 132 = 0. Byte 0x00 gives -(((15 shl 3) + 132) shl 7 -
            // 132) = -32124.
            val mu = input[i].toInt().inv()
            val sign = (mu and 0x80) != 0
            val exponent = (mu and 0x70) shr 4
            val mantissa = mu and 0x0F
            val sample = ((mantissa shl 3) + 132) shl exponent
            val signed = sample - 132
            out[i] = (if (sign) -signed else signed).toShort()
        }
        return out
    }

    private const val THEM_L = 0.4f
    private const val AGENT_L = 0.7f
    private const val AGENT_R = 0.35f
    private const val THEM_R = 0.75f
}
