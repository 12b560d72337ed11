package com.obdeto.llm

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Sign-in with a ChatGPT account for the sign-in brain: OAuth in the browser with PKCE, the
 * redirect caught on a loopback port, tokens kept in SharedPreferences. The email shown in
 * Settings is read from the id token.
 */
object ChatGptAuth {
    private const val AUTHORIZE_URL = "https://auth.openai.com/oauth/authorize"
    private const val TOKEN_URL = "https://auth.openai.com/oauth/token"
    /** This app's placeholder public client id, for the loopback redirect below. */
    private const val CLIENT_ID = "obdeto-android"
    private const val CALLBACK_PORT = 1455
    private const val CALLBACK_PATH = "/auth/callback"
    private const val REDIRECT_URI = "http://localhost:$CALLBACK_PORT$CALLBACK_PATH"
    private const val SCOPE = "openid profile email offline_access"
    /** How long the loopback listener waits for the browser before giving up. */
    private const val CALLBACK_TIMEOUT_MS = 5 * 60 * 1000

    private const val PREFS = "chatgpt_auth"
    private const val KEY_ACCESS = "access_token"
    private const val KEY_REFRESH = "refresh_token"
    private const val KEY_ID = "id_token"
    private const val KEY_EMAIL = "email"
    private const val KEY_EXPIRES_AT = "expires_at"

    /** Where a sign-in is; reported in order to [runOAuthFlow]'s callback. */
    sealed class Step {
        /** Open this URL in the browser. */
        data class OpenBrowser(val url: String) : Step()

        /** The browser is open and the loopback listener waits for its redirect. */
        object AwaitingCallback : Step()

        /** Signed in; [email] is null when the id token carries none. */
        data class Done(val email: String?) : Step()

        /** The sign-in failed; [message] is shown to the user. */
        data class Error(val message: String) : Step()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** True once tokens are stored, until [signOut]. */
    fun isSignedIn(context: Context): Boolean =
        !prefs(context).getString(KEY_ACCESS, null).isNullOrBlank()

    /** The signed-in account's email, or "" when not signed in or the id token had none. */
    fun email(context: Context): String = prefs(context).getString(KEY_EMAIL, null).orEmpty()

    /** Forgets every stored token. */
    fun signOut(context: Context) {
        prefs(context).edit().clear().apply()
    }

    /**
     * Runs the whole browser sign-in, reporting each [Step] to [onStep] on the caller's
     * dispatcher (the UI opens the browser there). Ends with [Step.Done] or [Step.Error], which
     * is also returned; [http] makes the token exchange.
     */
    suspend fun runOAuthFlow(context: Context, http: OkHttpClient, onStep: (Step) -> Unit): Step {
        val end = try {
            val verifier = randomToken(32)
            val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
            val state = randomToken(16)
            // The port is bound before the browser opens, so the redirect cannot come first.
            val server = withContext(Dispatchers.IO) {
                ServerSocket(CALLBACK_PORT, 1, InetAddress.getLoopbackAddress())
            }
            val code = server.use {
                val url = Uri.parse(AUTHORIZE_URL).buildUpon()
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("client_id", CLIENT_ID)
                    .appendQueryParameter("redirect_uri", REDIRECT_URI)
                    .appendQueryParameter("scope", SCOPE)
                    .appendQueryParameter("code_challenge", challenge)
                    .appendQueryParameter("code_challenge_method", "S256")
                    .appendQueryParameter("state", state)
                    .build().toString()
                onStep(Step.OpenBrowser(url))
                onStep(Step.AwaitingCallback)
                withContext(Dispatchers.IO) { awaitCode(it, state) }
            }
            val tokens = withContext(Dispatchers.IO) {
                postForm(
                    http,
                    FormBody.Builder()
                        .add("grant_type", "authorization_code")
                        .add("code", code)
                        .add("redirect_uri", REDIRECT_URI)
                        .add("client_id", CLIENT_ID)
                        .add("code_verifier", verifier)
                        .build(),
                )
            }
            save(context, tokens)
            Step.Done(email(context).ifBlank { null })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Step.Error(e.message ?: e.javaClass.simpleName)
        }
        onStep(end)
        return end
    }

    /**
     * The same sign-in for callers that just want the result: opens the browser itself and
     * returns the account's email ("" if the id token has none), or throws with the reason.
     */
    suspend fun signIn(context: Context): String =
        when (
            val end = runOAuthFlow(context, Http.client) { step ->
                if (step is Step.OpenBrowser) {
                    // Started from a plain Context, so the browser needs a task of its own.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(step.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
        ) {
            is Step.Done -> end.email.orEmpty()
            is Step.Error -> throw IOException(end.message)
            else -> throw IllegalStateException("Sign-in ended without an answer")
        }

    /**
     * The bearer token for the sign-in brain, or "" when not signed in. An expired token is
     * renewed first with the refresh token.
     */
    suspend fun accessToken(context: Context): String {
        val p = prefs(context)
        val refresh = p.getString(KEY_REFRESH, null).orEmpty()
        if (refresh.isBlank() || System.currentTimeMillis() < p.getLong(KEY_EXPIRES_AT, 0)) {
            return p.getString(KEY_ACCESS, null).orEmpty()
        }
        val tokens = withContext(Dispatchers.IO) {
            postForm(
                Http.client,
                FormBody.Builder()
                    .add("grant_type", "refresh_token")
                    .add("refresh_token", refresh)
                    .add("client_id", CLIENT_ID)
                    .build(),
            )
        }
        save(context, tokens)
        return tokens.optString("access_token")
    }

    /**
     * Answers browser requests on the loopback port until the callback arrives (a browser may
     * ask for other paths first, such as a favicon), and returns its code.
     */
    private fun awaitCode(server: ServerSocket, state: String): String {
        server.soTimeout = CALLBACK_TIMEOUT_MS
        while (true) {
            server.accept().use { socket ->
                val reader = socket.getInputStream().bufferedReader()
                val requestLine = reader.readLine().orEmpty()
                // The headers are read to the blank line so the browser gets the answer rather
                // than a reset connection.
                while (!reader.readLine().isNullOrEmpty()) Unit
                val uri = Uri.parse("http://localhost" + requestLine.split(" ").getOrElse(1) { "/" })
                val out = socket.getOutputStream()
                if (uri.path != CALLBACK_PATH) {
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                    out.flush()
                    return@use
                }
                val code = uri.getQueryParameter("code")
                val error = when {
                    uri.getQueryParameter("error") != null ->
                        "Sign-in refused: " + (uri.getQueryParameter("error_description") ?: uri.getQueryParameter("error"))
                    uri.getQueryParameter("state") != state -> "Sign-in answer did not match this request"
                    code.isNullOrBlank() -> "Sign-in answer had no code"
                    else -> null
                }
                val page = "<html><body><p>" +
                    (error ?: "Signed in. You can go back to Xanadu.") + "</p></body></html>"
                val bytes = page.toByteArray()
                out.write(
                    ("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n" +
                        "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray(),
                )
                out.write(bytes)
                out.flush()
                if (error != null) throw IOException(error)
                return code!!
            }
        }
    }

    /** Posts a form to the token endpoint; a non-2xx answer throws with its code and body. */
    private fun postForm(http: OkHttpClient, form: FormBody): JSONObject {
        http.newCall(Request.Builder().url(TOKEN_URL).post(form).build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}: $text")
            return JSONObject(text)
        }
    }

    /**
     * Stores a token answer. A refresh answer may leave out the refresh and id tokens; the ones
     * already stored are kept then.
     */
    private fun save(context: Context, tokens: JSONObject) {
        val idToken = tokens.optString("id_token")
        val edit = prefs(context).edit()
            .putString(KEY_ACCESS, tokens.getString("access_token"))
            .putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + tokens.optLong("expires_in", 3600) * 1000)
        tokens.optString("refresh_token").takeIf { it.isNotBlank() }?.let { edit.putString(KEY_REFRESH, it) }
        if (idToken.isNotBlank()) {
            edit.putString(KEY_ID, idToken).putString(KEY_EMAIL, emailFromIdToken(idToken))
        }
        edit.apply()
    }

    /** The id token is a JWT; its middle part is base64url JSON holding the "email" claim. */
    private fun emailFromIdToken(idToken: String): String {
        val payload = idToken.split(".").getOrNull(1) ?: return ""
        return runCatching {
            JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
                .optString("email")
        }.getOrDefault("")
    }

    private fun randomToken(bytes: Int): String =
        base64Url(ByteArray(bytes).also { SecureRandom().nextBytes(it) })

    private fun base64Url(data: ByteArray): String =
        Base64.encodeToString(data, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}
