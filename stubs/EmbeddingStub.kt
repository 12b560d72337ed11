// Stand-in for OpenAI's embeddings API (api.openai.com/v1/embeddings), which TursoSync.embed calls.
// The vector is computed from the text: hashed word counts (lower-cased words, a light plural
// trim), L2-normalised, of the dimension the request implies (its `dimensions`, else the model's
// own size). Texts sharing words therefore land close together, which is enough for the semantic
// memory search to find a memory by the words of a question about it.
package stubs

import kotlin.math.sqrt
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object EmbeddingStub {
    /** Output sizes of OpenAI's embedding models. */
    private val MODEL_DIMS = mapOf(
        "text-embedding-3-small" to 1536,
        "text-embedding-3-large" to 3072,
        "text-embedding-ada-002" to 1536,
    )

    fun install() {
        StubServer.route("api.openai.com", "/v1/embeddings") { embeddings(it) }
    }

    private fun json(code: Int, body: JSONObject) = MockResponse()
        .setResponseCode(code)
        .addHeader("Content-Type", "application/json")
        .setBody(body.toString())

    private fun fail(code: Int, message: String) =
        json(code, JSONObject().put("error", JSONObject().put("message", message).put("type", "invalid_request_error")))

    private fun embeddings(req: RecordedRequest): MockResponse {
        // Any non-empty key is accepted here; the real API answers 401 for a key it does not
        // recognise.
        val key = req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        if (key.isEmpty()) return fail(401, "You didn't provide an API key.")
        val body = runCatching { JSONObject(req.body.readUtf8()) }.getOrNull() ?: return fail(400, "body must be JSON")
        val model = body.optString("model")
        // Here dimensions is honoured with any model name, even one the API does not offer, while
        // OpenAI rejects dimensions for text-embedding-ada-002.
        val dims = if (body.has("dimensions")) body.getInt("dimensions") else MODEL_DIMS[model]
            ?: return fail(404, "The model '$model' does not exist")
        // `input` is one string or an array of them; one embedding comes back per input, in order.
        val inputs = when (val input = body.opt("input")) {
            is String -> listOf(input)
            is JSONArray -> (0 until input.length()).map { input.getString(it) }
            else -> return fail(400, "'input' is required")
        }
        val data = JSONArray()
        var tokens = 0
        inputs.forEachIndexed { i, text ->
            val words = words(text)
            // Usage counts words here, not the tokenizer tokens the real API reports.
            tokens += words.size
            data.put(
                JSONObject().put("object", "embedding").put("index", i)
                    .put("embedding", JSONArray().apply { vectorOf(words, dims).forEach { put(it.toDouble()) } }),
            )
        }
        return json(
            200,
            JSONObject().put("object", "list").put("data", data).put("model", model)
                .put("usage", JSONObject().put("prompt_tokens", tokens).put("total_tokens", tokens)),
        )
    }

    /** Lower-cased words; a trailing plural "s" is dropped so "tulips" and "tulip" count as one. */
    fun words(text: String): List<String> =
        text.lowercase().split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.isNotEmpty() }
            .map { if (it.length > 3 && it.endsWith("s") && !it.endsWith("ss")) it.dropLast(1) else it }

    /** Each word adds one to the slot its hash picks; the result has unit length. */
    fun vectorOf(words: List<String>, dims: Int): FloatArray {
        val v = FloatArray(dims)
        for (w in words) v[Math.floorMod(w.hashCode(), dims)] += 1f
        val norm = sqrt(v.sumOf { (it * it).toDouble() }).toFloat()
        if (norm > 0f) for (i in v.indices) v[i] /= norm
        return v
    }
}
