// Stand-in for the Xanadu calls server (calls.xanadu.example), the server that places and
// conducts phone calls for the xanadu_call tool. It keeps the calls it is asked to place in
// memory, ends them on /hangup, and streams each live call's audio on the /listen WebSocket as
// the mu-law `audio` frames CallListener decodes (a tone per speaker instead of real voices).
package stubs

import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.sin
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

object CallsStub {
    const val HOST = "calls.xanadu.example"

    /** One call placed through the stand-in. */
    class Call(val id: String, val secret: String, val to: String, val goal: String, val mode: String) {
        @Volatile var ended = false
        @Volatile var socket: WebSocket? = null
    }

    /** Every call placed since the server started, by id; tests read it. */
    val calls = ConcurrentHashMap<String, Call>()

    fun install() {
        StubServer.route(HOST, "/call") { placeCall(it) }
        StubServer.route(HOST, "/hangup") { hangUp(it) }
        StubServer.route(HOST, "/listen") { listen(it) }
    }

    private fun json(code: Int, body: JSONObject) = MockResponse()
        .setResponseCode(code)
        .addHeader("Content-Type", "application/json")
        .setBody(body.toString())

    private fun placeCall(req: RecordedRequest): MockResponse {
        val body = runCatching { JSONObject(req.body.readUtf8()) }.getOrNull()
            ?: return json(400, JSONObject().put("error", "body must be JSON"))
        val to = body.optString("to")
        // A dialable number: optional +, then 7 to 15 digits once spaces and dashes are gone.
        if (!to.replace(Regex("[\\s-]"), "").matches(Regex("\\+?\\d{7,15}"))) {
            return json(400, JSONObject().put("error", "not a phone number: '$to'"))
        }
        val goal = body.optString("goal")
        if (goal.isBlank()) return json(400, JSONObject().put("error", "goal is required"))
        val call = Call(
            "call-" + UUID.randomUUID().toString().take(8), UUID.randomUUID().toString(),
            to, goal, body.optString("mode", "assistant"),
        )
        calls[call.id] = call
        return json(200, JSONObject().put("id", call.id).put("secret", call.secret).put("status", "dialing"))
    }

    /** The call that the request's id and x-xanadu-secret name, or the error response. */
    private fun callFor(req: RecordedRequest): Pair<Call?, MockResponse?> {
        val id = req.requestUrl?.queryParameter("id") ?: return null to json(400, JSONObject().put("error", "id missing"))
        val call = calls[id] ?: return null to json(404, JSONObject().put("error", "no call $id"))
        if (req.getHeader("x-xanadu-secret") != call.secret) {
            return null to json(403, JSONObject().put("error", "wrong secret"))
        }
        return call to null
    }

    private fun hangUp(req: RecordedRequest): MockResponse {
        val (call, error) = callFor(req)
        if (call == null) return error!!
        call.ended = true
        call.socket?.close(1000, "call ended")
        return json(200, JSONObject().put("id", call.id).put("status", "ended"))
    }

    private fun listen(req: RecordedRequest): MockResponse {
        val (call, error) = callFor(req)
        if (call == null) return error!!
        if (call.ended) return json(410, JSONObject().put("error", "call ${call.id} has ended"))
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                call.socket = webSocket
                // One second of conversation: the agent's tone then the caller's, 20 ms frames.
                // The caller's pitch comes from the dialled number, so two calls sound different.
                val callerHz = 300.0 + (call.to.last().digitToIntOrNull() ?: 0) * 40
                for (frame in 0 until 50) {
                    webSocket.send(frameJson("xanadu", tone(440.0, frame)))
                    webSocket.send(frameJson("caller", tone(callerHz, frame)))
                }
                // A call hung up while the audio went out closes the socket here.
                if (call.ended) webSocket.close(1000, "call ended")
            }
        })
    }

    private fun frameJson(who: String, muLaw: ByteArray) = JSONObject()
        .put("type", "audio").put("who", who)
        .put("payload", Base64.getEncoder().encodeToString(muLaw))
        .toString()

    /** 160 mu-law samples (20 ms at 8 kHz) of a sine at [hz], continuing from frame [index]. */
    private fun tone(hz: Double, index: Int): ByteArray = ByteArray(160) { i ->
        val t = (index * 160 + i) / 8000.0
        muLaw((sin(2 * PI * hz * t) * 8000).toInt())
    }

    /** G.711 mu-law encoding of one 16-bit sample; CallListener.decodeMuLaw is its inverse. */
    fun muLaw(sample: Int): Byte {
        var s = sample
        val sign = if (s < 0) { s = -s; 0x80 } else 0
        s = minOf(s, 32635) + 132
        var exponent = 7
        var mask = 0x4000
        while (exponent > 0 && (s and mask) == 0) { exponent--; mask = mask shr 1 }
        val mantissa = (s shr (exponent + 3)) and 0x0F
        return (sign or (exponent shl 4) or mantissa).inv().toByte()
    }
}
