/*
 * Wraps the Spotify Web API endpoints for finding, creating and filling a playlist, each as a
 * suspend call through Http with a bearer token the caller passes in. Fields that may be absent
 * are read with the lenient opt accessors. Ids and URIs that later calls depend on are read with
 * the throwing get accessors.
 */
package com.obdeto.spotify

import com.obdeto.data.Settings
import com.obdeto.llm.Http
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * The few Spotify Web API calls the playlist tool needs. Every call takes the access token from
 * [SpotifyAuth.validAccessToken]; HTTP failures surface as Http's `IOException("HTTP <code>: …")`.
 */
class SpotifyApi(private val settings: Settings) {

    /** A playlist of the signed-in user. */
    data class Playlist(val id: String, val name: String)

    /** A search hit: its URI goes into the playlist, name and artist into the report. */
    data class Track(val uri: String, val name: String, val artist: String)

    private val base = "https://api.spotify.com/v1"

    /**
     * Headers are built fresh from the token each call receives; the class stores no token itself.
     */
    private fun auth(token: String) = mapOf("Authorization" to "Bearer $token")

    /**
     * URLEncoder turns a space into '+' and reserved characters into %XX escapes, so user text can
     * go into a query or a path segment.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** The connected account as "display name (id)", shown when Spotify refuses a call. */
    suspend fun whoAmI(token: String): String {
        val me = Http.getJson("$base/me", auth(token))
        // optString yields an empty string for a missing field, so a profile without a display
        // name shows as " (id)".
        return "${me.optString("display_name")} (${me.optString("id")})"
    }

    /** The user's first playlist with exactly this name (case-insensitive), or null. */
    suspend fun findPlaylistByName(token: String, name: String): Playlist? {
        var url: String? = "$base/me/playlists?limit=50"
        // Follows the paging links, 50 playlists per page, until a match or the last page.
        while (url != null) {
            val page = Http.getJson(url, auth(token))
            val items = page.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) {
                val p = items.getJSONObject(i)
                // Returns on the first hit across all pages, so with 'Road Trip' and 'road trip'
                // both present, the one Spotify lists first wins.
                if (p.optString("name").equals(name, ignoreCase = true)) {
                    return Playlist(p.getString("id"), p.optString("name"))
                }
            }
            // A JSON null reads back from optString as the text "null", so either a blank value or
            // that text ends the loop.
            url = page.optString("next").takeIf { it.isNotBlank() && it != "null" }
        }
        return null
    }

    /** Create a private playlist for the signed-in user. */
    suspend fun createPlaylist(token: String, name: String, description: String): Playlist {
        // Playlists are created under the user's id, which only /me tells.
        val userId = Http.getJson("$base/me", auth(token)).getString("id")
        // "public" is sent as false, so the new playlist is private. The returned name falls back
        // to the requested one if the reply lacks it.
        val created = Http.postJson(
            "$base/users/${enc(userId)}/playlists",
            auth(token) + ("Content-Type" to "application/json"),
            JSONObject().put("name", name).put("description", description).put("public", false),
        )
        return Playlist(created.getString("id"), created.optString("name", name))
    }

    /** The best match for a free-text query, or null when Spotify finds nothing. */
    suspend fun searchTrack(token: String, query: String): Track? {
        // limit=1 asks for only the top hit. A reply without tracks or items returns null, just
        // like an empty list.
        val items = Http.getJson("$base/search?type=track&limit=1&q=${enc(query)}", auth(token))
            .optJSONObject("tracks")?.optJSONArray("items") ?: return null
        if (items.length() == 0) return null
        val t = items.getJSONObject(0)
        // Only the first listed artist is reported; a track with no artists gets an empty name.
        val artist = t.optJSONArray("artists")?.optJSONObject(0)?.optString("name").orEmpty()
        return Track(t.getString("uri"), t.optString("name"), artist)
    }

    /** Append tracks in order; Spotify takes at most 100 URIs per request. */
    suspend fun addTracksToPlaylist(token: String, playlistId: String, uris: List<String>) {
        // With 250 URIs, three requests of 100, 100 and 50 go out in order, so the playlist keeps
        // the list's order. An empty list sends nothing. A failing request ends the loop, leaving
        // the earlier chunks already added.
        for (chunk in uris.chunked(100)) {
            Http.postJson(
                "$base/playlists/${enc(playlistId)}/tracks",
                auth(token) + ("Content-Type" to "application/json"),
                JSONObject().put("uris", JSONArray(chunk)),
            )
        }
    }
}
