package com.obdeto.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import kotlin.math.exp
import kotlin.math.sin

/**
 * Synthesized bell cues, plus muting of audio streams so the speech
 * recognizer's own beep stays silent.
 */
object SoundFx {
    private const val SAMPLE_RATE = 44100
    private const val END_CUE_HOLD_MS = 1400L

    // ── Recognizer beep mute + deferred unmute ──
    private val mutedStreams = mutableListOf<Int>()
    /**
     * Both runnables run on the main looper. mutedStreams lists only streams whose mute call
     * didn't throw, and it is exactly what gets unmuted.
     */
    private var pendingUnmute: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())
    private val candidateStreams = intArrayOf(
        AudioManager.STREAM_MUSIC,
        AudioManager.STREAM_SYSTEM,
        AudioManager.STREAM_NOTIFICATION,
        11, // assistant stream
    )

    /** Mute the recognizer beep across all candidate streams, cancelling any
     *  scheduled unmute. Safe to call multiple times — only mutes once until unmute. */
    fun muteRecognizerBeep(ctx: Context) {
        // Cancelling first stops an unmute left over from an earlier session from firing
        // mid-recognition. The early return keeps streams from being recorded twice.
        pendingUnmute?.let { handler.removeCallbacks(it) }
        pendingUnmute = null
        if (mutedStreams.isNotEmpty()) return  // already muted
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        for (s in candidateStreams) {
            try {
                am.adjustStreamVolume(s, AudioManager.ADJUST_MUTE, 0)
                mutedStreams.add(s)
            } catch (_: Exception) {
            }
        }
    }

    /** Schedule unmuting after a delay so the tail of the recognizer beep
     *  doesn't leak through. No-op if nothing was muted or an unmute is
     *  already scheduled. */
    fun unmuteRecognizerBeep(ctx: Context) {
        if (mutedStreams.isEmpty() || pendingUnmute != null) return
        val appCtx = ctx.applicationContext
        pendingUnmute = Runnable {
            // This is cleared before unmuting so that a later call can schedule again.
            pendingUnmute = null
            applyUnmute(appCtx)
        }
        handler.postDelayed(pendingUnmute!!, END_CUE_HOLD_MS)
    }

    /** Cancel any pending deferred unmute and unmute immediately. */
    fun unmuteRecognizerBeepNow(ctx: Context) {
        pendingUnmute?.let { handler.removeCallbacks(it) }
        pendingUnmute = null
        applyUnmute(ctx)
    }

    private fun applyUnmute(ctx: Context) {
        if (mutedStreams.isEmpty()) return
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        for (s in mutedStreams) {
            try { am.adjustStreamVolume(s, AudioManager.ADJUST_UNMUTE, 0) } catch (_: Exception) {}
        }
        // Clearing this lets the next muteRecognizerBeep call mute again.
        mutedStreams.clear()
    }

    /**
     * A bell tone: a set of inharmonic partials (`baseFreq * partial`), each
     * with its own amplitude and exponential decay, normalized by the summed
     * amplitudes and faded in over a short linear attack.
     */
    private fun bellTone(baseFreq: Double, seconds: Double, amp: Double): ShortArray {
        val partials = listOf(
            // partial,amp,decay — the hum partial (0.50) sits an octave
            // below the fundamental and decays slowest.
            Triple(0.50, 0.35, 1.8),
            Triple(1.00, 1.00, 2.4),
            Triple(1.003, 0.85, 2.4),   // beat partner for the fundamental
            Triple(2.756, 0.55, 3.6),
            Triple(4.512, 0.30, 5.0),
            Triple(5.404, 0.18, 6.2),
            Triple(7.284, 0.10, 7.5),
        )
        // chimeStart gives 44100 * 1.35 = 59535 samples. attackSamples is 44100 * 0.006 = 264.6,
        // truncated to 264.
        val n = (SAMPLE_RATE * seconds).toInt()
        val attackSamples = (SAMPLE_RATE * 0.006).toInt().coerceAtLeast(1)
        // The weights sum to 3.33. Each partial's sin * exp term stays within ±1, so dividing by
        // the sum keeps the peak within ±amp.
        val ampSum = partials.sumOf { it.second }
        val out = ShortArray(n)
        for (i in 0 until n) {
            val t = i.toDouble() / SAMPLE_RATE
            val attack = if (i < attackSamples) i.toDouble() / attackSamples else 1.0
            var v = 0.0
            for ((mult, a, decay) in partials) {
                v += sin(2.0 * Math.PI * baseFreq * mult * t) * a * exp(-decay * t)
            }
            // The range is clamped to ±32767, leaving -32768 unused so it stays symmetric.
            out[i] = (32767 * (v / ampSum * attack * amp)).toInt().coerceIn(-32767, 32767).toShort()
        }
        return out
    }

    private fun play(pcm: ShortArray, releaseAfterMs: Long) {
        // Any failure here is swallowed and the cue is simply silent.
        try {
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build()
                )
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(pcm.size * 2)
                .build()
            track.write(pcm, 0, pcm.size)
            track.play()
            // The release delay must outlast the clip. The 1.35 s start tone is released at 1550
            // ms and the 1.0 s end tone at 1200 ms. A shorter delay cuts the tone off.
            Handler(Looper.getMainLooper()).postDelayed({ track.release() }, releaseAfterMs)
        } catch (_: Exception) {
        }
    }

    // ── Public sound cues ────────────────────────────────────────────────

    fun chimeStart() {
        play(bellTone(528.0, 1.35, 0.85), 1550)
    }

    fun chimeEnd() {
        play(bellTone(396.0, 1.0, 0.60), 1200)
    }

    @Deprecated("Use chimeStart()", ReplaceWith("chimeStart()"))
    fun softChime() {
        chimeStart()
    }
}
