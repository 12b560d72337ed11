// Stand-in for the licence servers: license-server.example (LicenseGate's entitlement check) and
// licensing.example (LicenseScreen's "Find my subscription" login). It holds no subscriptions, so
// it refuses every key and every email: the app stays behind its licence gate, as it must here.
package stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

object LicenseStub {
    fun install() {
        StubServer.route("license-server.example", "/api/entitlement") { entitlement(it) }
        StubServer.route("licensing.example", "/api/login") { login(it) }
    }

    private fun json(code: Int, body: JSONObject) = MockResponse()
        .setResponseCode(code)
        .addHeader("Content-Type", "application/json")
        .setBody(body.toString())

    /** Every key is inactive, with no features granted. */
    private fun entitlement(req: RecordedRequest): MockResponse {
        val token = req.requestUrl?.queryParameter("token").orEmpty()
        val reason = if (token.isBlank()) "no license key given" else "no active subscription for this key"
        return json(
            200,
            JSONObject().put("active", false).put("reason", reason)
                .put("features", JSONObject().put("calls", false)),
        )
    }

    /** No email has a subscription, so no token is ever returned. */
    private fun login(req: RecordedRequest): MockResponse {
        val email = req.requestUrl?.queryParameter("email").orEmpty()
        if (!email.contains("@")) return json(400, JSONObject().put("error", "An email address is required."))
        return json(200, JSONObject().put("error", "No active subscription found for $email."))
    }
}
