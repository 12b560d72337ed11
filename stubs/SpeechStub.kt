// Stand-in for OpenAI's audio API (api.openai.com/v1/audio/): the premium voice that CloudTts calls
// (/v1/audio/speech, raw 24 kHz 16-bit mono PCM) and the speech-to-text that CloudStt calls
// (/v1/audio/transcriptions). Speech is synthesised by Debian's espeak-ng when it is installed,
// else it is a tone computed from the text (one short note per letter). Transcription is a plain
// stand-in, not a recogniser: it measures the WAV it is sent and answers with its length, or with
// no text for silence.
package stubs

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

object SpeechStub {
    private const val OUT_RATE = 24000

    /** Below this RMS a clip counts as silence. */
    private const val SILENCE_RMS = 200.0

    fun install() {
        StubServer.route("api.openai.com", "/v1/audio/speech") { speech(it) }
        StubServer.route("api.openai.com", "/v1/audio/transcriptions") { transcriptions(it) }
    }

    private fun fail(code: Int, message: String) = MockResponse()
        .setResponseCode(code)
        .addHeader("Content-Type", "application/json")
        .setBody(JSONObject().put("error", JSONObject().put("message", message)).toString())

    /**
     * Any non-empty bearer token is accepted here. The real API refuses a key it does not know
     * with a 401.
     */
    private fun hasKey(req: RecordedRequest) =
        req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty().isNotEmpty()

    private fun speech(req: RecordedRequest): MockResponse {
        if (!hasKey(req)) return fail(401, "You didn't provide an API key.")
        val body = runCatching { JSONObject(req.body.readUtf8()) }.getOrNull() ?: return fail(400, "body must be JSON")
        // Only input is read. The real endpoint requires model and voice, but here they are
        // neither checked nor used, and speed is ignored.
        val text = body.optString("input")
        if (text.isBlank()) return fail(400, "input is required")
        // Only pcm is served here. The real endpoint also answers with mp3, which is its default,
        // and with opus, aac, flac and wav.
        if (body.optString("response_format", "mp3") != "pcm") return fail(400, "this stand-in only speaks pcm")
        val pcm = espeak(text) ?: tone(text)
        val bytes = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        pcm.forEach { bytes.putShort(it) }
        return MockResponse()
            .setResponseCode(200)
            .addHeader("Content-Type", "audio/pcm")
            .setBody(Buffer().write(bytes.array()))
    }

    private fun transcriptions(req: RecordedRequest): MockResponse {
        if (!hasKey(req)) return fail(401, "You didn't provide an API key.")
        val raw = req.body.readByteArray()
        // The clip is the multipart's file part: a WAV, found by its RIFF mark.
        val start = indexOf(raw, "RIFF".toByteArray())
        if (start < 0) return fail(400, "no audio file in the request")
        // Only a 16-bit PCM WAV is understood here, while the real endpoint also takes formats
        // such as mp3, m4a and webm. The model and language fields are not read.
        val (rate, samples) = readWav(raw.copyOfRange(start, raw.size)) ?: return fail(400, "the file is not a 16-bit WAV")
        val rms = if (samples.isEmpty()) 0.0 else sqrt(samples.sumOf { it.toDouble() * it } / samples.size)
        val text = if (rms < SILENCE_RMS) "" else "(%.1f seconds of speech)".format(samples.size.toDouble() / rate)
        return MockResponse()
            .setResponseCode(200)
            .addHeader("Content-Type", "application/json")
            .setBody(JSONObject().put("text", text).toString())
    }

    /** [text] spoken by espeak-ng at [OUT_RATE], or null when espeak-ng is not installed. */
    private fun espeak(text: String): ShortArray? {
        val exe = System.getenv("PATH").orEmpty().split(File.pathSeparator)
            .map { File(it, "espeak-ng") }.firstOrNull { it.canExecute() } ?: return null
        val proc = ProcessBuilder(exe.path, "--stdout", text).redirectErrorStream(false).start()
        val wav = proc.inputStream.use { it.readBytes() }
        proc.waitFor()
        val (rate, samples) = readWav(wav) ?: return null
        return resample(samples, rate, OUT_RATE)
    }

    /** One 70 ms note per letter, its pitch from the letter; spaces and punctuation are rests. */
    private fun tone(text: String): ShortArray {
        val per = OUT_RATE * 70 / 1000
        val out = ShortArray(per * text.length)
        text.forEachIndexed { i, ch ->
            if (!ch.isLetterOrDigit()) return@forEachIndexed
            val freq = 180.0 + (ch.lowercaseChar().code % 32) * 12.0
            for (n in 0 until per) {
                // A sine with a short fade at each end so notes do not click.
                val env = minOf(1.0, n / 120.0, (per - n) / 120.0)
                out[i * per + n] = (9000 * env * sin(2 * PI * freq * n / OUT_RATE)).toInt().toShort()
            }
        }
        return out
    }

    /** Sample rate and samples of a mono 16-bit PCM WAV, or null for anything else. */
    private fun readWav(wav: ByteArray): Pair<Int, ShortArray>? {
        if (wav.size < 12 || String(wav, 0, 4) != "RIFF" || String(wav, 8, 4) != "WAVE") return null
        val buf = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var pos = 12
        var rate = 0
        var bits = 0
        while (pos + 8 <= wav.size) {
            val id = String(wav, pos, 4)
            val len = buf.getInt(pos + 4)
            if (id == "fmt ") {
                rate = buf.getInt(pos + 12)
                bits = buf.getShort(pos + 22).toInt()
            }
            if (id == "data") {
                if (bits != 16 || rate <= 0) return null
                // espeak-ng writes to a pipe, so its data length is a placeholder: read to the end.
                val end = if (len <= 0 || pos.toLong() + 8 + len > wav.size) wav.size else pos + 8 + len
                val n = (end - pos - 8) / 2
                return rate to ShortArray(n) { buf.getShort(pos + 8 + it * 2) }
            }
            pos += 8 + len + (len and 1)
        }
        return null
    }

    /** Linear-interpolation resampling from [from] Hz to [to] Hz. */
    private fun resample(src: ShortArray, from: Int, to: Int): ShortArray {
        if (from == to || src.isEmpty()) return src
        val n = (src.size.toLong() * to / from).toInt()
        return ShortArray(n) { i ->
            val x = i.toDouble() * from / to
            val a = x.toInt().coerceAtMost(src.size - 1)
            val b = (a + 1).coerceAtMost(src.size - 1)
            val f = x - a
            (src[a] * (1 - f) + src[b] * f).toInt().toShort()
        }
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray): Int {
        outer@ for (i in 0..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }
}
