/*
 * Creates or reuses a Spotify playlist by name and fills it from free-text song queries, returning
 * a summary for the model. execute checks the stored connection and gets one access token from
 * SpotifyAuth. It passes that token to each SpotifyApi call: the playlist lookup or creation, one
 * search per query, then a single add of every track found. A 403 while finding or creating the
 * playlist becomes guidance that names the connected account; other IO failures propagate.
 */
package com.obdeto.tools

import com.obdeto.data.Settings
import com.obdeto.spotify.SpotifyApi
import com.obdeto.spotify.SpotifyAuth
import java.io.IOException
import org.json.JSONObject

class MakeSpotifyPlaylistTool(private val settings: Settings) : Tool {
    private val auth = SpotifyAuth(settings)
    private val api = SpotifyApi(settings)

    override val name = "make_spotify_playlist"
    override val description =
        "Create a new Spotify playlist (or add to an existing one with the same name) and fill it " +
        "with songs. Give each song as a natural search query like 'Bohemian Rhapsody Queen' — each " +
        "is looked up on Spotify and the best match added. Requires the user to have connected " +
        "Spotify in Settings first."

    override val parameters = schema(
        props = arrayOf(
            Prop("playlist_name", "string", "Name of the playlist to create or add to"),
            Prop("songs", "array", "List of songs to add, e.g. ['Bohemian Rhapsody Queen', 'Yellow Coldplay']"),
            Prop("description", "string", "Optional playlist description"),
        ),
        required = listOf("playlist_name", "songs"),
    )

    override suspend fun execute(args: JSONObject): String {
        // Returns before any token request when no account is connected.
        if (!settings.isSpotifyConnected) return notConnectedMessage()
        val token = auth.validAccessToken()
        val playlistName = args.getString("playlist_name")
        // An existing playlist with this name is reused, and the description argument is ignored
        // for it. optString yields an empty string when no description is given.
        val playlist = try {
            api.findPlaylistByName(token, playlistName)
                ?: api.createPlaylist(token, playlistName, args.optString("description"))
        } catch (e: IOException) {
            // A 403 here is reported with the connected account and a hint about Spotify's
            // Development Mode, so the agent gets something it can act on instead of a raw HTTP error.
            if (e.message?.contains("403") == true) {
                // A failure to identify the account must not hide the 403 guidance, so any
                // exception here falls back to "unknown".
                val who = try { api.whoAmI(token) } catch (_: Exception) { "unknown" }
                return "Spotify refused with 403 Forbidden. Connected Spotify account: $who. " +
                    "Most likely cause: this app is in Spotify's Development Mode, which only allows " +
                    "accounts registered to it. Tell the user: check that this account is the SAME one " +
                    "that owns the app on developer.spotify.com/dashboard — or add it there under the " +
                    "app's 'User Management' — then reconnect Spotify in Xanadu Settings."
            }
            // IO errors whose message has no 403 are rethrown to the caller unchanged.
            throw e
        }
        val songs = args.getJSONArray("songs")
        val uris = mutableListOf<String>()
        val added = mutableListOf<String>()
        val notFound = mutableListOf<String>()
        for (i in 0 until songs.length()) {
            val query = songs.getString(i)
            val track = api.searchTrack(token, query)
            // A query whose search returns null is collected for the reply instead of failing the
            // tool.
            if (track != null) {
                uris += track.uri
                added += "${track.name} — ${track.artist}"
            } else {
                notFound += query
            }
        }
        // All found URIs are sent in one call after the loop, in query order.
        api.addTracksToPlaylist(token, playlist.id, uris)

        // Example: three queries with one miss give "added 2 song(s)", then the two track and
        // artist pairs, then the missed query under "Could not find".
        val sb = StringBuilder("Playlist '${playlist.name}': added ${added.size} song(s).")
        if (added.isNotEmpty()) sb.append("\nAdded: ${added.joinToString("; ")}")
        if (notFound.isNotEmpty()) sb.append("\nCould not find: ${notFound.joinToString("; ")}")
        return sb.toString()
    }
}
