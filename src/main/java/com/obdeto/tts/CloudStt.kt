package com.obdeto.tts

import android.util.Log
import com.obdeto.data.Settings
import com.obdeto.llm.Http
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Cloud speech-to-text (OpenAI transcriptions) for clips the barge-in listener captured. Every
 * failure gives null, so the chat falls back to the on-device recogniser.
 */
object CloudStt {
    private const val URL = "https://api.openai.com/v1/audio/transcriptions"
    private const val SAMPLE_RATE = 16000

    /** The OpenAI speech key to send clips with, or null when none is set. */
    fun bearer(settings: Settings): String? = settings.voiceApiKey().ifBlank { null }

    /** Transcribes [pcm16k] (16 kHz mono 16-bit); null on any failure or when nothing was heard. */
    suspend fun transcribe(token: String, pcm16k: ShortArray): String? = withContext(Dispatchers.IO) {
        try {
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("model", "whisper-1")
                .addFormDataPart("file", "speech.wav", wav(pcm16k).toRequestBody("audio/wav".toMediaType()))
                .build()
            val request = Request.Builder()
                .url(URL)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            Http.client.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    Log.w("XanaduVoice", "transcription HTTP ${resp.code}: ${text.take(200)}")
                    return@use null
                }
                JSONObject(text).optString("text").trim().ifBlank { null }
            }
        } catch (e: Exception) {
            // Network errors and an answer that is not the expected JSON alike.
            Log.w("XanaduVoice", "transcription failed: ${e.message}")
            null
        }
    }

    /** [pcm] as a WAV file: the 44-byte RIFF header, then the samples little-endian. */
    private fun wav(pcm: ShortArray): ByteArray {
        val data = pcm.size * 2
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        val samples = ByteBuffer.allocate(data).order(ByteOrder.LITTLE_ENDIAN)
        pcm.forEach { samples.putShort(it) }
        return ByteArrayOutputStream(44 + data).apply {
            write(header.array())
            write(samples.array())
        }.toByteArray()
    }
}
