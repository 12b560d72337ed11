/*
 * Runs the PKCE authorization-code flow against Spotify's accounts service and keeps the resulting
 * tokens in Settings. buildAuthUrl must come first, because it stores the verifier that
 * handleRedirect later sends along with the code. After that, validAccessToken returns the stored
 * access token or refreshes it. store is the one place where tokens and their expiry are written.
 */
package com.obdeto.spotify

import android.net.Uri
import android.util.Base64
import com.obdeto.data.Settings
import com.obdeto.llm.Http
import java.io.IOException
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/**
 * Spotify sign-in: authorization code with PKCE, so the app holds no client secret. The browser
 * returns to `obdeto://callback`, where MainActivity hands the link to [handleRedirect]; tokens
 * live in Settings.
 */
class SpotifyAuth(private val settings: Settings) {

    companion object {
        /** The app's client id from the Spotify developer dashboard. */
        const val CLIENT_ID = "obdeto-android"
        const val REDIRECT_URI = "obdeto://callback"

        /** Reading the user's playlists finds one by name; the modify scopes create and fill it. */
        const val SCOPES = "playlist-read-private playlist-modify-public playlist-modify-private"

        private const val AUTHORIZE_URL = "https://accounts.spotify.com/authorize"
        private const val TOKEN_URL = "https://accounts.spotify.com/api/token"

        /** Refresh this long before the stated expiry, so a token doesn't lapse mid-request. */
        private const val EXPIRY_MARGIN_MS = 60_000L

        /**
         * Uses the URL-safe alphabet without padding or line breaks, the form PKCE expects. 64
         * random bytes become 86 characters, and a 32-byte SHA-256 digest becomes 43.
         */
        private fun b64Url(bytes: ByteArray): String =
            Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * The authorization page URL. A new PKCE verifier is made and stored on every call, so only
     * the URL opened last can complete.
     */
    fun buildAuthUrl(): String {
        // The verifier is 86 characters long, within the 43 to 128 that PKCE allows.
        val verifier = b64Url(ByteArray(64).also { SecureRandom().nextBytes(it) })
        settings.spotifyCodeVerifier = verifier
        // This is the S256 challenge: the base64url SHA-256 of the verifier's ASCII bytes. Only
        // the challenge travels in this URL; the verifier is sent later, from handleRedirect.
        val challenge = b64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
        return "$AUTHORIZE_URL?client_id=${enc(CLIENT_ID)}&response_type=code" +
            "&redirect_uri=${enc(REDIRECT_URI)}&code_challenge_method=S256&code_challenge=$challenge" +
            "&scope=${enc(SCOPES)}"
    }

    /**
     * Finish the sign-in from the redirect: trade the code for tokens and store them. A denied
     * consent arrives as an `error` parameter and fails the result with it.
     */
    suspend fun handleRedirect(uri: Uri): Result<Unit> = runCatching {
        // The error parameter is checked before the code, so a redirect carrying both counts as a
        // failure.
        uri.getQueryParameter("error")?.let { throw IOException("Spotify returned $it") }
        val code = uri.getQueryParameter("code")
            ?: throw IOException("the redirect carried no authorization code")
        // Sends the verifier stored by the latest buildAuthUrl, which must match the challenge
        // sent in that URL. A code obtained through an earlier URL therefore fails the exchange.
        val tokens = postForm(
            "grant_type" to "authorization_code",
            "code" to code,
            "redirect_uri" to REDIRECT_URI,
            "client_id" to CLIENT_ID,
            "code_verifier" to settings.spotifyCodeVerifier,
        )
        store(tokens)
        // The verifier is single-use.
        settings.spotifyCodeVerifier = ""
    }

    /** An access token good for at least another minute, refreshed first when it isn't. */
    suspend fun validAccessToken(): String {
        val current = settings.spotifyAccessToken
        // With expiry at time T, the stored token is used until T minus 60 000 ms and refreshed
        // from then on. A blank token is always refreshed.
        if (current.isNotBlank() && System.currentTimeMillis() < settings.spotifyTokenExpiresAt - EXPIRY_MARGIN_MS) {
            return current
        }
        // A blank refresh token means no sign-in has completed, so the caller gets an error
        // instead of a request that cannot succeed.
        if (settings.spotifyRefreshToken.isBlank()) throw IOException("Spotify is not connected")
        store(
            postForm(
                "grant_type" to "refresh_token",
                "refresh_token" to settings.spotifyRefreshToken,
                "client_id" to CLIENT_ID,
            ),
        )
        return settings.spotifyAccessToken
    }

    private fun store(tokens: JSONObject) {
        settings.spotifyAccessToken = tokens.getString("access_token")
        // expires_in is in seconds, so 3600 sets the expiry 3 600 000 ms from now. A reply without
        // it is given the same hour.
        settings.spotifyTokenExpiresAt = System.currentTimeMillis() + tokens.optLong("expires_in", 3600) * 1000
        // A refresh answer may omit the refresh token, meaning the old one stays valid.
        tokens.optString("refresh_token").takeIf { it.isNotBlank() }?.let { settings.spotifyRefreshToken = it }
    }

    /** The token endpoint takes a form body, which the JSON helpers of Http don't send. */
    private suspend fun postForm(vararg fields: Pair<String, String>): JSONObject = withContext(Dispatchers.IO) {
        // Each pair becomes a URL-encoded form field, added in the order given.
        val body = FormBody.Builder().apply { fields.forEach { (k, v) -> add(k, v) } }.build()
        val req = Request.Builder().url(TOKEN_URL).post(body).build()
        // execute blocks, hence the IO dispatcher. use closes the response even when the status
        // check throws. The error body goes into the message, so the server's reason reaches the
        // caller.
        Http.client.newCall(req).execute().use { resp ->
            val txt = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}: $txt")
            JSONObject(txt)
        }
    }
}
