// Stand-in for OpenAI's sign-in service (auth.openai.com) used by the ChatGPT sign-in brain.
// A plain sign-in stand-in: /oauth/authorize shows no login page but signs in at once as the
// account named by `login_hint` (default chatgpt.user@example.com) and redirects to the loopback
// redirect_uri with a one-time code; /oauth/token trades that code for tokens only when the PKCE
// verifier hashes to the challenge given at authorize, and renews tokens for a known refresh
// token. The id_token's payload carries the account's email. Everything is held in memory.
package stubs

import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

object ChatGptAuthStub {
    /** The account a sign-in without `login_hint` signs in as. */
    const val DEFAULT_EMAIL = "chatgpt.user@example.com"

    private class Grant(val clientId: String, val redirectUri: String, val challenge: String, val email: String)

    /** Codes handed out at authorize and not yet used. */
    private val codes = ConcurrentHashMap<String, Grant>()

    /** Refresh token -> (client id, email). */
    private val refreshTokens = ConcurrentHashMap<String, Pair<String, String>>()

    /** Registers the sign-in host with [StubServer]. */
    fun install() {
        StubServer.route("auth.openai.com", "/", ::handle)
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(400, "invalid_request", "no URL")
        return when (url.encodedPath) {
            "/oauth/authorize" -> authorize { url.queryParameter(it) }
            "/oauth/token" -> token(parseForm(request.body.readUtf8()))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun authorize(param: (String) -> String?): MockResponse {
        val redirectUri = param("redirect_uri").orEmpty()
        // Only a loopback redirect is accepted, as for a native app's public client.
        if (!redirectUri.startsWith("http://localhost:") && !redirectUri.startsWith("http://127.0.0.1:")) {
            return error(400, "invalid_request", "redirect_uri must be a loopback address")
        }
        val challenge = param("code_challenge").orEmpty()
        val clientId = param("client_id").orEmpty()
        val problem = when {
            param("response_type") != "code" -> "unsupported_response_type"
            // Any non-blank client_id passes and scope is never read, whereas the real sign-in
            // server accepts only client ids it has registered.
            clientId.isBlank() -> "invalid_client"
            challenge.isBlank() || param("code_challenge_method") != "S256" -> "invalid_request"
            else -> null
        }
        val state = param("state")?.let { "&state=" + enc(it) }.orEmpty()
        val target = if (problem != null) {
            "$redirectUri?error=$problem$state"
        } else {
            // A code stays valid until it is used, with no expiry, whereas a real authorization
            // server lets an unused code lapse within minutes.
            val code = UUID.randomUUID().toString()
            codes[code] = Grant(clientId, redirectUri, challenge, param("login_hint")?.ifBlank { null } ?: DEFAULT_EMAIL)
            "$redirectUri?code=${enc(code)}$state"
        }
        return MockResponse().setResponseCode(302).setHeader("Location", target)
    }

    private fun token(form: Map<String, String>): MockResponse {
        val clientId = form["client_id"].orEmpty()
        return when (form["grant_type"]) {
            "authorization_code" -> {
                // A code works once, whatever the outcome.
                val grant = codes.remove(form["code"].orEmpty())
                    ?: return error(400, "invalid_grant", "unknown or used code")
                val verifier = form["code_verifier"].orEmpty()
                val hashed = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
                when {
                    grant.clientId != clientId -> error(400, "invalid_client", "client_id differs from authorize")
                    grant.redirectUri != form["redirect_uri"] -> error(400, "invalid_grant", "redirect_uri differs from authorize")
                    hashed != grant.challenge -> error(400, "invalid_grant", "code_verifier does not match code_challenge")
                    else -> tokens(clientId, grant.email, newRefresh = true)
                }
            }
            "refresh_token" -> {
                val (owner, email) = refreshTokens[form["refresh_token"].orEmpty()]
                    ?: return error(400, "invalid_grant", "unknown refresh token")
                if (owner != clientId) error(400, "invalid_client", "client_id differs") else tokens(clientId, email, newRefresh = false)
            }
            else -> error(400, "unsupported_grant_type", "grant_type ${form["grant_type"]}")
        }
    }

    /** A token answer for [email]; a refresh answer keeps the refresh token the client holds. */
    private fun tokens(clientId: String, email: String, newRefresh: Boolean): MockResponse {
        val now = System.currentTimeMillis() / 1000
        val b64 = Base64.getUrlEncoder().withoutPadding()
        // Unsigned (alg "none"): the app only reads the payload.
        val header = b64.encodeToString(JSONObject().put("alg", "none").put("typ", "JWT").toString().toByteArray())
        val payload = b64.encodeToString(
            JSONObject().put("iss", "https://auth.openai.com").put("aud", clientId)
                .put("sub", "user-" + UUID.nameUUIDFromBytes(email.toByteArray()))
                .put("email", email).put("iat", now).put("exp", now + 3600)
                .toString().toByteArray(),
        )
        val body = JSONObject()
            .put("access_token", "stub-access-" + UUID.randomUUID())
            .put("id_token", "$header.$payload.")
            .put("token_type", "Bearer")
            .put("expires_in", 3600)
        if (newRefresh) {
            val refresh = "stub-refresh-" + UUID.randomUUID()
            refreshTokens[refresh] = clientId to email
            body.put("refresh_token", refresh)
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    }

    private fun error(code: Int, error: String, description: String) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(JSONObject().put("error", error).put("error_description", description).toString())

    private fun parseForm(body: String): Map<String, String> =
        body.split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
}
