// Stand-in for Spotify: the accounts service (accounts.spotify.com: the /authorize page, which
// consents at once and redirects to the app with a code, and /api/token, which trades a code for
// tokens after checking the PKCE verifier against the challenge, and refreshes) and the Web API
// (api.spotify.com/v1: me, my playlists, create playlist, search over a track catalogue held here,
// add tracks, get playlist). Playlists are kept per user; access tokens expire after an hour.
package stubs

import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object SpotifyStub {
    class Track(val id: String, val name: String, val artist: String, val album: String) {
        val uri get() = "spotify:track:$id"
    }

    class Playlist(val id: String, val owner: String, val name: String, val description: String, val public: Boolean) {
        val trackUris = mutableListOf<String>()
    }

    class User(val id: String, val displayName: String) {
        val playlists = mutableListOf<Playlist>()
    }

    /** The songs search can find. */
    val catalogue: List<Track> = listOf(
        "Bohemian Rhapsody" to "Queen" to "A Night at the Opera",
        "Don't Stop Me Now" to "Queen" to "Jazz",
        "Yellow" to "Coldplay" to "Parachutes",
        "Viva la Vida" to "Coldplay" to "Viva la Vida or Death and All His Friends",
        "Billie Jean" to "Michael Jackson" to "Thriller",
        "Hey Jude" to "The Beatles" to "Hey Jude",
        "Here Comes the Sun" to "The Beatles" to "Abbey Road",
        "Rolling in the Deep" to "Adele" to "21",
        "Someone Like You" to "Adele" to "21",
        "Shape of You" to "Ed Sheeran" to "Divide",
        "Blinding Lights" to "The Weeknd" to "After Hours",
        "Dancing Queen" to "ABBA" to "Arrival",
        "Wonderwall" to "Oasis" to "(What's the Story) Morning Glory?",
        "Smells Like Teen Spirit" to "Nirvana" to "Nevermind",
        "Imagine" to "John Lennon" to "Imagine",
        "Take On Me" to "a-ha" to "Hunting High and Low",
        "Africa" to "Toto" to "Toto IV",
        "Mr. Brightside" to "The Killers" to "Hot Fuss",
        "Levitating" to "Dua Lipa" to "Future Nostalgia",
        "Bad Guy" to "Billie Eilish" to "When We All Fall Asleep, Where Do We Go?",
    ).map { (nameArtist, album) ->
        val (name, artist) = nameArtist
        // A stable id from the song, so URIs are the same in every run.
        val id = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-1").digest("$name|$artist".toByteArray()))
            .filter { it.isLetterOrDigit() }.take(22)
        Track(id, name, artist, album)
    }

    /** The account the authorize page signs in. */
    val user = User("listener", "Stub Listener")
    private val users = mapOf(user.id to user)

    private class Grant(val clientId: String, val redirectUri: String, val challenge: String, val scope: String)
    private class Session(val userId: String, val scope: String, val expiresAt: Long)

    private val codes = ConcurrentHashMap<String, Grant>()
    private val accessTokens = ConcurrentHashMap<String, Session>()
    private val refreshTokens = ConcurrentHashMap<String, Session>()

    fun install() {
        StubServer.route("accounts.spotify.com", "/authorize") { authorize(it) }
        StubServer.route("accounts.spotify.com", "/api/token") { token(it) }
        StubServer.route("api.spotify.com", "/v1/") { api(it) }
    }

    private fun json(code: Int, body: JSONObject) = MockResponse()
        .setResponseCode(code)
        .addHeader("Content-Type", "application/json")
        .setBody(body.toString())

    private fun oauthError(error: String, description: String) =
        json(400, JSONObject().put("error", error).put("error_description", description))

    private fun apiError(code: Int, message: String) =
        json(code, JSONObject().put("error", JSONObject().put("status", code).put("message", message)))

    private fun newToken() = UUID.randomUUID().toString().replace("-", "")

    // ---------- accounts ----------

    /** The consent page: it grants at once and sends the browser back to the app with a code. */
    private fun authorize(req: RecordedRequest): MockResponse {
        val url = req.requestUrl ?: return oauthError("invalid_request", "no URL")
        val redirect = url.queryParameter("redirect_uri") ?: return oauthError("invalid_request", "redirect_uri missing")
        val clientId = url.queryParameter("client_id") ?: return oauthError("invalid_client", "client_id missing")
        if (url.queryParameter("response_type") != "code") return oauthError("unsupported_response_type", "response_type must be code")
        val challenge = url.queryParameter("code_challenge")
        // Any client_id and redirect_uri are accepted, and a request without an S256 challenge is
        // refused. Spotify checks both values against the registered app, and when a client secret
        // is used it allows the code flow without PKCE.
        if (challenge.isNullOrBlank() || url.queryParameter("code_challenge_method") != "S256") {
            return oauthError("invalid_request", "code_challenge with method S256 is required")
        }
        val code = newToken()
        codes[code] = Grant(clientId, redirect, challenge, url.queryParameter("scope").orEmpty())
        // The state parameter is not echoed in the redirect, unlike Spotify, which returns it
        // alongside the code.
        return MockResponse().setResponseCode(302).addHeader("Location", "$redirect?code=$code")
    }

    private fun token(req: RecordedRequest): MockResponse {
        // The form is read as a query string, which is how it is encoded.
        val form = ("https://x/?" + req.body.readUtf8()).toHttpUrl()
        val clientId = form.queryParameter("client_id") ?: return oauthError("invalid_client", "client_id missing")
        val session = when (form.queryParameter("grant_type")) {
            "authorization_code" -> {
                val grant = codes.remove(form.queryParameter("code").orEmpty())
                    ?: return oauthError("invalid_grant", "Invalid authorization code")
                if (grant.clientId != clientId) return oauthError("invalid_client", "client_id does not match the code")
                if (grant.redirectUri != form.queryParameter("redirect_uri")) return oauthError("invalid_grant", "Invalid redirect URI")
                val verifier = form.queryParameter("code_verifier").orEmpty()
                val computed = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
                if (computed != grant.challenge) return oauthError("invalid_grant", "code_verifier was incorrect")
                Session(user.id, grant.scope, 0)
            }
            "refresh_token" -> refreshTokens.remove(form.queryParameter("refresh_token").orEmpty())
                ?: return oauthError("invalid_grant", "Invalid refresh token")
            else -> return oauthError("unsupported_grant_type", "grant_type must be authorization_code or refresh_token")
        }
        val access = newToken()
        val refresh = newToken()
        accessTokens[access] = Session(session.userId, session.scope, System.currentTimeMillis() + 3_600_000)
        // Refresh tokens rotate: each refresh answer carries a new one and the old one is spent.
        refreshTokens[refresh] = session
        return json(
            200,
            JSONObject().put("access_token", access).put("token_type", "Bearer").put("expires_in", 3600)
                .put("refresh_token", refresh).put("scope", session.scope),
        )
    }

    // ---------- Web API ----------

    private fun api(req: RecordedRequest): MockResponse {
        val token = req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val session = accessTokens[token] ?: return apiError(401, "Invalid access token")
        if (System.currentTimeMillis() > session.expiresAt) return apiError(401, "The access token expired")
        val me = users.getValue(session.userId)
        val url = req.requestUrl ?: return apiError(400, "no URL")
        val parts = url.encodedPath.removePrefix("/v1/").trim('/').split('/')
        return synchronized(me) {
            when {
                req.method == "GET" && parts == listOf("me") -> json(200, userJson(me))
                req.method == "GET" && parts == listOf("me", "playlists") -> myPlaylists(me, url)
                req.method == "POST" && parts.size == 3 && parts[0] == "users" && parts[2] == "playlists" ->
                    createPlaylist(me, session, parts[1], req)
                req.method == "GET" && parts == listOf("search") -> search(url)
                // Only the caller's own playlists are found, and all tracks come in one list.
                // Spotify returns any public playlist and pages its tracks.
                req.method == "GET" && parts.size == 2 && parts[0] == "playlists" ->
                    me.playlists.firstOrNull { it.id == parts[1] }?.let { json(200, playlistJson(it, withTracks = true)) }
                        ?: apiError(404, "Not found.")
                req.method == "POST" && parts.size == 3 && parts[0] == "playlists" && parts[2] == "tracks" ->
                    addTracks(me, session, parts[1], req)
                else -> apiError(404, "Service not found")
            }
        }
    }

    private fun userJson(u: User) = JSONObject().put("id", u.id).put("display_name", u.displayName)
        .put("type", "user").put("uri", "spotify:user:${u.id}")

    /**
     * This has far fewer fields than Spotify's track object, which also carries duration_ms,
     * popularity, external_urls and every artist. Here there is one artist and an album with only
     * its name.
     */
    private fun trackJson(t: Track) = JSONObject().put("id", t.id).put("uri", t.uri).put("name", t.name)
        .put("type", "track")
        .put("artists", JSONArray().put(JSONObject().put("name", t.artist)))
        .put("album", JSONObject().put("name", t.album))

    private fun playlistJson(p: Playlist, withTracks: Boolean): JSONObject {
        val tracks = JSONObject().put("total", p.trackUris.size)
        if (withTracks) {
            tracks.put("items", JSONArray(p.trackUris.map { uri ->
                JSONObject().put("track", catalogue.firstOrNull { it.uri == uri }?.let { trackJson(it) } ?: JSONObject.NULL)
            }))
        }
        return JSONObject().put("id", p.id).put("name", p.name).put("description", p.description)
            .put("public", p.public).put("uri", "spotify:playlist:${p.id}")
            .put("owner", JSONObject().put("id", p.owner)).put("tracks", tracks)
    }

    /** One page of the user's playlists; `next` links the following page while there is one. */
    private fun myPlaylists(me: User, url: okhttp3.HttpUrl): MockResponse {
        val limit = (url.queryParameter("limit")?.toIntOrNull() ?: 20).coerceIn(1, 50)
        val offset = url.queryParameter("offset")?.toIntOrNull() ?: 0
        val page = me.playlists.drop(offset).take(limit)
        val next = if (offset + limit < me.playlists.size) {
            "https://api.spotify.com/v1/me/playlists?offset=${offset + limit}&limit=$limit"
        } else {
            null
        }
        return json(
            200,
            JSONObject().put("items", JSONArray(page.map { playlistJson(it, withTracks = false) }))
                .put("limit", limit).put("offset", offset).put("total", me.playlists.size)
                .put("next", next ?: JSONObject.NULL),
        )
    }

    private fun needsScope(session: Session, vararg any: String) = any.any { it in session.scope.split(' ') }

    private fun createPlaylist(me: User, session: Session, userId: String, req: RecordedRequest): MockResponse {
        if (userId != me.id) return apiError(403, "You cannot create a playlist for another user")
        val body = runCatching { JSONObject(req.body.readUtf8()) }.getOrNull() ?: return apiError(400, "Error parsing JSON.")
        val name = body.optString("name")
        if (name.isBlank()) return apiError(400, "Missing required field: name")
        val public = body.optBoolean("public", true)
        if (!needsScope(session, if (public) "playlist-modify-public" else "playlist-modify-private")) {
            return apiError(403, "Insufficient client scope")
        }
        val p = Playlist(newToken().take(22), me.id, name, body.optString("description"), public)
        me.playlists += p
        return json(201, playlistJson(p, withTracks = false))
    }

    /**
     * Track search: every word of the query (field prefixes such as `artist:` dropped) must occur
     * in the track's name, artist or album; hits with the most words in the name come first.
     */
    private fun search(url: okhttp3.HttpUrl): MockResponse {
        val types = url.queryParameter("type").orEmpty().split(',')
        if ("track" !in types) return apiError(400, "Unsupported type")
        // Only type track is served, and any other type listed beside it is ignored, whereas
        // Spotify also searches albums, artists, playlists and more.
        val limit = (url.queryParameter("limit")?.toIntOrNull() ?: 20).coerceIn(1, 50)
        fun words(s: String) = s.lowercase().split(Regex("[^\\p{L}\\p{N}']+")).map { it.trim('\'') }.filter { it.isNotEmpty() }
        // Field filters are dropped, so artist:queen matches queen in any field, where Spotify
        // would restrict it to the artist.
        val query = words(url.queryParameter("q").orEmpty().replace(Regex("\\b(track|artist|album):"), " "))
        val hits = if (query.isEmpty()) emptyList() else catalogue.filter { t ->
            val all = words("${t.name} ${t.artist} ${t.album}")
            query.all { it in all }
        }.sortedByDescending { t -> words(t.name).count { it in query } }
        // offset is always 0 and any offset in the query is ignored, unlike Spotify, which pages
        // search results by offset.
        return json(
            200,
            JSONObject().put(
                "tracks",
                JSONObject().put("items", JSONArray(hits.take(limit).map { trackJson(it) }))
                    .put("total", hits.size).put("limit", limit).put("offset", 0),
            ),
        )
    }

    private fun addTracks(me: User, session: Session, playlistId: String, req: RecordedRequest): MockResponse {
        val p = me.playlists.firstOrNull { it.id == playlistId } ?: return apiError(404, "Not found.")
        if (!needsScope(session, if (p.public) "playlist-modify-public" else "playlist-modify-private")) {
            return apiError(403, "Insufficient client scope")
        }
        // Only a uris array in the body is read, and tracks are always appended at the end.
        // Spotify also accepts uris in the query and a position.
        val uris = runCatching { JSONObject(req.body.readUtf8()).getJSONArray("uris") }.getOrNull()
            ?: return apiError(400, "Error parsing JSON.")
        if (uris.length() > 100) return apiError(400, "You can add a maximum of 100 tracks per request.")
        val list = (0 until uris.length()).map { uris.getString(it) }
        list.firstOrNull { uri -> catalogue.none { it.uri == uri } }?.let { return apiError(400, "Invalid base62 id: $it") }
        p.trackUris += list
        return json(201, JSONObject().put("snapshot_id", "${p.id}-${p.trackUris.size}"))
    }
}
