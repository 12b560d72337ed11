package com.obdeto.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import kotlin.math.max
import kotlin.math.sqrt

object BargeIn {
    fun setSpeaking(on: Boolean) {
        // Only a false-to-true change starts a new epoch; the capture thread compares it with its
        // last seen value to relearn the echo floor once per playback turn.
        if (on && !speaking) speakingEpoch++
        if (!on && speaking) speakingEndedAt = SystemClock.elapsedRealtime()
        speaking = on
    }

    // Live capture diagnostics.
    @Volatile var debugLine: String = ""
        private set
    val isWatching: Boolean get() = running && thread?.isAlive == true

    fun start(ctx: Context, listener: Listener) {
        // Replaced even when already watching, so the running thread reports to the newest
        // listener.
        this.listener = listener
        if (isWatching) return
        // Clears a thread that has died or is stopping before a new one starts.
        stop()
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "start(): RECORD_AUDIO not granted — cannot listen")
            return
        }
        Log.i(TAG, "start(): continuous listening")
        running = true
        // Source ladder: VOICE_COMMUNICATION first, then VOICE_RECOGNITION
        // with our own AEC, then bare MIC. A capture that returns false
        // found its source silent or dead, so the next one is tried.
        thread = Thread {
            while (running) {
                if (capture(MediaRecorder.AudioSource.VOICE_COMMUNICATION, useAec = true)) continue
                if (!running) break
                Log.w(TAG, "VOICE_COMMUNICATION silent — retrying on VOICE_RECOGNITION+AEC")
                if (capture(MediaRecorder.AudioSource.VOICE_RECOGNITION, useAec = true)) continue
                if (!running) break
                Log.w(TAG, "silent again — retrying on MIC with no AEC")
                if (capture(MediaRecorder.AudioSource.MIC, useAec = false)) continue
                if (!running) break
                debugLine = "mic unavailable — no audio source would open (retrying)"
                Log.e(TAG, debugLine)
                try { Thread.sleep(1500) } catch (e: InterruptedException) { break }
            }
        }.also { it.start() }
    }

    fun stop() {
        running = false
        val t = thread
        // Never join our own thread.
        if (t != null && t !== Thread.currentThread()) {
            t.interrupt()
            runCatching { t.join(1500) }
            if (t.isAlive) Log.w(TAG, "stop(): capture thread still alive after 1.5s")
        }
        thread = null
    }

    private fun capture(audioSource: Int, useAec: Boolean): Boolean {
        val srcTag = when (audioSource) {
            MediaRecorder.AudioSource.VOICE_COMMUNICATION -> "voicecomm"
            MediaRecorder.AudioSource.VOICE_RECOGNITION -> "voicerec"
            else -> "mic"
        }
        // True once any non-flat samples have flowed: a source that never
        // produces them is treated as dead and capture gives up on it.
        var heardSignal = false
        var record: AudioRecord? = null
        var aec: AcousticEchoCanceler? = null
        try {
            val rate = 16000
            // The frame is minBuf samples; with 2048 a full read is 2048 / 16000 = 128 ms.
            val minBuf = maxOf(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 2048)
            val rec = AudioRecord(audioSource, rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBuf * 2)
            record = rec
            // An AudioRecord that fails to initialise is a dead source; finally still releases it.
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                Log.w(TAG, "source $audioSource failed to initialise")
                return false
            }
            aec = if (useAec && AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler.create(rec.audioSessionId)?.apply { enabled = true }
            } else null
            rec.startRecording()
            Log.i(TAG, "recording (source=$srcTag aec=${aec != null})")
            debugLine = "$srcTag opening…"

            val frame = ShortArray(minBuf)
            val readyAt = SystemClock.elapsedRealtime()
            val preroll = ArrayDeque<ShortArray>()
            var prerollSamples = 0
            var aboveFrames = 0
            val utterance = ArrayList<ShortArray>()
            var utteranceSamples = 0
            var silentMs = 0L
            var recording = false
            var duringReply = false
            var deviceSilenceMs = 0L
            var flatFrameMs = 0L
            var epochStartAt = 0L
            var lastDiagAt = 0L
            var seenEpoch = -1

            // Two regimes:
            //  * No own audio playing: trigger on energy above the adaptive
            //    room floor.
            //  * Own audio playing: after a settle and calibration window,
            //    trigger only above the learned echo-residual floor and peak.
            var roomFloor = 40.0             // adaptive room energy while nothing plays
            var aecFloor = INITIAL_FLOOR     // EMA of echo-residual energy while our audio plays
            var aecFramePeak = INITIAL_FLOOR // decaying peak of echo-residual energy while our audio plays

            while (running) {
                val n = rec.read(frame, 0, frame.size)
                if (n <= 0) {
                    // No samples at all and never any real audio: the source is dead.
                    if (!heardSignal && SystemClock.elapsedRealtime() - readyAt > FLAT_STREAM_MS) {
                        Log.w(TAG, "no samples from $srcTag after 4000ms (read=$n) — treating as dead")
                        return false
                    }
                    // A read error after real audio means the recorder died: leaving the loop
                    // ends any utterance below and returns true, so the ladder reopens a source.
                    if (n < 0 && heardSignal) break
                    // An interrupt here comes from stop(); leaving the loop the same way makes the
                    // outer loop check running instead of dropping to the next source.
                    try { Thread.sleep(20) } catch (e: InterruptedException) { break }
                    continue
                }
                val nowMs = SystemClock.elapsedRealtime()
                // Integer ms; example: 2048 samples at 16000 Hz is 128 ms.
                val frameMsActual = 1000L * n / rate
                var sumSq = 0.0
                var nonZero = false
                for (i in 0 until n) {
                    val sample = frame[i]
                    sumSq += sample.toDouble() * sample.toDouble()
                    if (sample.toInt() != 0) nonZero = true
                }
                val rms = sqrt(sumSq / n)
                // Only digital zeros before any real signal: the source is silent.
                if (!nonZero) {
                    deviceSilenceMs += frameMsActual
                    if (deviceSilenceMs >= SILENT_STREAM_MS && !heardSignal) return false
                } else {
                    deviceSilenceMs = 0
                }
                // A sustained near-flat stream before any real signal is not usable audio.
                if (!heardSignal) {
                    if (rms < FLAT_RMS) {
                        flatFrameMs += frameMsActual
                        if (flatFrameMs >= FLAT_STREAM_MS) {
                            Log.w(TAG, "flat stream on $srcTag (rms<12.0 for ${flatFrameMs}ms) — treating as dead")
                            return false
                        }
                    } else {
                        // Latches: once set, the zero and flat checks can no longer abandon this
                        // source.
                        heardSignal = true
                    }
                }
                // The frame buffer is reused by the next read, so each kept frame needs its own
                // copy.
                val copy = frame.copyOf(n)

                if (recording) {
                    utterance.add(copy)
                    utteranceSamples += n
                    // Trailing silence ends the turn, with an absolute length cap.
                    val endLevel = if (duringReply) 110.0 else (roomFloor * QUIET_MULTIPLE * 0.6).coerceIn(54.0, 240.0)
                    silentMs = if (rms > endLevel) 0L else silentMs + frameMsActual
                    val capturedMs = 1000L * utteranceSamples / rate
                    // The turn ends after 1100 ms of quiet or 20000 ms in total, whichever comes
                    // first.
                    if (silentMs < TRAILING_SILENCE_MS && capturedMs < MAX_CAPTURE_MS) continue
                    val pcm = ShortArray(utteranceSamples)
                    var off = 0
                    for (chunk in utterance) { chunk.copyInto(pcm, off); off += chunk.size }
                    Log.i(TAG, "captured ${capturedMs}ms of speech")
                    val during = duringReply
                    // pcm is a fresh array and during a fixed copy, so the posted call is
                    // unaffected by later frames.
                    main.post { listener?.onUtterance(pcm, during) }
                    utterance.clear(); utteranceSamples = 0; recording = false
                    aboveFrames = 0
                    continue
                }

                preroll.addLast(copy); prerollSamples += n
                // Cap is 1500 × 16000 / 1000 = 24000 samples; whole frames are dropped, oldest
                // first.
                while (prerollSamples > PREROLL_MS * rate / 1000 && preroll.isNotEmpty()) {
                    prerollSamples -= preroll.removeFirst().size
                }

                val triggerLevel: Double
                // Read once so the whole frame is judged under one regime even if setSpeaking
                // flips mid-frame.
                val playing = speaking
                if (playing) {
                    if (speakingEpoch != seenEpoch) {
                        // New turn of our own voice: relearn the echo residual.
                        seenEpoch = speakingEpoch
                        aboveFrames = 0
                        epochStartAt = nowMs
                        aecFloor = INITIAL_FLOOR
                        aecFramePeak = INITIAL_FLOOR
                    }
                    val sinceStream = nowMs - epochStartAt
                    // AEC still settling: ignore these frames entirely.
                    if (sinceStream < SETTLE_MS) continue
                    if (sinceStream < SETTLE_MS + CALIBRATION_MS) {
                        // Calibration: learn the echo-residual floor and peak.
                        aecFloor = aecFloor * 0.7 + rms * 0.3
                        if (rms > aecFramePeak) aecFramePeak = rms
                        continue
                    }
                    // Example: aecFloor 150 and aecFramePeak 300 give max(220, 255, 345) = 345.
                    triggerLevel = max(RMS_THRESHOLD, max(ADAPTIVE_MULTIPLE * aecFloor, aecFramePeak * PEAK_GUARD))
                } else {
                    // The tail of our own voice may still reach the mic.
                    if (nowMs - speakingEndedAt < SPEAK_TAIL_MS) {
                        aboveFrames = 0
                        continue
                    }
                    // Example: with the starting roomFloor of 40, the trigger is 40 × 2.5 = 100,
                    // inside [90, 400].
                    triggerLevel = (roomFloor * QUIET_MULTIPLE).coerceIn(QUIET_MIN, QUIET_MAX)
                }
                if (nowMs - lastDiagAt > 250) {
                    val aecTag = if (aec != null) "+aec" else ""
                    val floorTag = if (playing) "echo=${aecFloor.toInt()}" else "room=${roomFloor.toInt()}"
                    debugLine = "$srcTag$aecTag rms=${rms.toInt()} $floorTag trig=${triggerLevel.toInt()}"
                    Log.i(TAG, debugLine)
                    lastDiagAt = nowMs
                }
                if (rms > triggerLevel) {
                    aboveFrames++
                    if (aboveFrames >= FRAMES_TO_TRIGGER) {
                        duringReply = playing
                        // The pre-roll already holds the triggering frames, so the utterance
                        // starts up to 1.5 s before the trigger, and its sample count carries
                        // over.
                        utterance.clear(); utterance.addAll(preroll)
                        preroll.clear()
                        Log.i(TAG, "speech (whileSpeaking=${duringReply}) — capturing")
                        main.post { listener?.onSpeechStart(duringReply) }
                        silentMs = 0L
                        utteranceSamples = prerollSamples; prerollSamples = 0
                        recording = true
                    }
                    continue
                }
                if (playing) {
                    // Rises quickly toward louder residual, decays 0.5% per frame, and never drops
                    // below INITIAL_FLOOR.
                    aecFloor = if (rms > aecFloor) {
                        aecFloor * 0.6 + 0.4 * rms
                    } else {
                        max(aecFloor * 0.995, INITIAL_FLOOR)
                    }
                    // Decays 1% per frame but never below this frame's rms or the current floor.
                    aecFramePeak = max(0.99 * aecFramePeak, max(rms, aecFloor))
                } else {
                    // Rises slowly (3%) and falls quickly (15%), so loud moments barely lift the
                    // room floor.
                    roomFloor = if (rms > roomFloor) {
                        0.97 * roomFloor + 0.03 * rms
                    } else {
                        0.85 * roomFloor + 0.15 * rms
                    }
                }
                aboveFrames = 0
            }
            // Capture stopped mid-utterance; the listener gets null instead of partial audio.
            if (recording) {
                val during = duringReply
                main.post { listener?.onUtterance(null, during) }
            }
            return true
        } catch (e: Exception) {
            Log.w(TAG, "capture error: ${e.message}")
            // True restarts the ladder at VOICE_COMMUNICATION; false means this source never
            // worked and the next one is tried.
            return heardSignal
        } finally {
            // Runs on every exit, including early returns; each release is wrapped so one failure
            // does not skip the rest.
            runCatching { aec?.release() }
            runCatching { record?.stop() }
            runCatching { record?.release() }
        }
    }

    interface Listener {
        /** whileSpeaking: true when the speech started over our own playback */
        fun onSpeechStart(whileSpeaking: Boolean)
        /** PCM16 mono 16 kHz pre-roll + utterance, or null if capture stopped mid-utterance */
        fun onUtterance(pcm: ShortArray?, whileSpeaking: Boolean)
    }

    private const val ADAPTIVE_MULTIPLE = 1.7
    private const val CALIBRATION_MS = 1000L
    private const val FLAT_RMS = 12.0
    private const val FLAT_STREAM_MS = 4000L
    private const val FRAMES_TO_TRIGGER = 2
    private const val INITIAL_FLOOR = 100.0
    private const val MAX_CAPTURE_MS = 20000
    private const val PEAK_GUARD = 1.15
    private const val PREROLL_MS = 1500
    private const val QUIET_MAX = 400.0
    private const val QUIET_MIN = 90.0
    private const val QUIET_MULTIPLE = 2.5
    private const val RMS_THRESHOLD = 220.0
    private const val SETTLE_MS = 600L
    private const val SILENT_STREAM_MS = 1200
    private const val SPEAK_TAIL_MS = 350L
    private const val TAG = "XanaduBargeIn"
    private const val TRAILING_SILENCE_MS = 1100
    private val main = Handler(Looper.getMainLooper())
    private var thread: Thread? = null
    @Volatile private var running = false
    @Volatile private var listener: Listener? = null
    @Volatile private var speaking = false
    @Volatile private var speakingEndedAt = 0L
    @Volatile private var speakingEpoch = 0

}
