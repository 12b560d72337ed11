/*
 * Walks the whole Spotify path. SettingsScreen's Connect button opens an authorisation URL, and
 * requesting that URL without following redirects yields the app's callback link. MainActivity
 * then handles the link as a new intent to finish the connect. The stored tokens serve the
 * make_spotify_playlist tool run through TestEnv.agent, and the result is checked against the Web
 * API's playlist listing. One Settings object is shared by the screen and the agent, and the
 * activity writes the same stored values.
 */
package com.obdeto.integrations

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.obdeto.MainActivity
import com.obdeto.TestEnv
import com.obdeto.Ui
import com.obdeto.data.Provider
import com.obdeto.data.Settings
import com.obdeto.llm.Http
import com.obdeto.ui.JadeColorScheme
import com.obdeto.ui.SettingsScreen
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Connect Spotify from Settings, finish it through MainActivity's deep link, then make a playlist. */
@RunWith(RobolectricTestRunner::class)
class SpotifyTest {
    @Before
    fun start() = TestEnv.start()

    /**
     * Only the newest toast is checked, so an earlier toast that has since been replaced does not
     * satisfy the wait.
     */
    private fun awaitToast(prefix: String) =
        Ui.until("a toast \"$prefix…\"") { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }

    @Test
    fun connectSpotifyThenMakeAPlaylistThroughTheAgent() {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val settings = Settings(host)
        var spotifyTick by mutableIntStateOf(0)
        host.setContent {
            MaterialTheme(colorScheme = JadeColorScheme) { SettingsScreen(settings, spotifyVersion = spotifyTick, onDone = {}) }
        }
        Ui.settle()
        Ui.click(host, "Connect Spotify")
        // The click starts an activity whose data string is the authorisation URL.
        val authUrl = shadowOf(host).nextStartedActivity.dataString!!
        // The browser: the stand-in's consent page sends it back to the app's redirect.
        val redirect = Http.client.newBuilder().followRedirects(false).build()
            .newCall(Request.Builder().url(authUrl).build()).execute().use { it.header("Location")!! }
        assertTrue(redirect, redirect.startsWith("obdeto://callback?code="))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A callback carrying error instead of code must fail and put the error's value in the
        // toast. The later link can still finish the connect.
        main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("obdeto://callback?error=access_denied")))
        awaitToast("Spotify connect failed: Spotify returned access_denied")
        main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
        awaitToast("Spotify connected!")
        assertTrue(settings.isSpotifyConnected)
        // Bumping spotifyTick recomposes SettingsScreen so it shows the connected state.
        spotifyTick++
        Ui.await(host, "✓ Spotify connected")

        // The agent needs a provider and a key set before it runs the tool.
        settings.provider = Provider.OPENAI
        settings.apiKey = "sk-test"
        // An expired access token is refreshed before the tool's first call.
        settings.spotifyTokenExpiresAt = 0
        // The stand-in's account outlives this test, so the name is one of its own.
        val name = "Road Trip ${System.nanoTime()}"
        // The '/tool' message has the agent run make_spotify_playlist with these arguments. The
        // reply starts with 'make_spotify_playlist returned:' and then the tool's own text.
        val made = TestEnv.agent(
            settings,
            """/tool make_spotify_playlist {"playlist_name":"$name","songs":["Bohemian Rhapsody Queen","Yellow Coldplay","Zzz Unknown Song"]}""",
        )
        assertTrue(made, made.startsWith("make_spotify_playlist returned: Playlist '$name': added 2 song(s)."))
        // Three songs are asked for and two are found. The unmatched title is listed at the end.
        assertTrue(made, made.endsWith("Could not find: Zzz Unknown Song"))
        // The same name (any case) adds to that playlist instead of making a second one.
        val again = TestEnv.agent(settings, """/tool make_spotify_playlist {"playlist_name":"${name.lowercase()}","songs":["Africa Toto"]}""")
        assertTrue(again, again.contains("Added: Africa — Toto"))
        val items = runBlocking {
            Http.getJson("https://api.spotify.com/v1/me/playlists?limit=50", mapOf("Authorization" to "Bearer ${settings.spotifyAccessToken}"))
        }.getJSONArray("items")
        val mine = (0 until items.length()).map { items.getJSONObject(it) }.filter { it.getString("name") == name }
        // Exactly one playlist with this name must exist, holding 2 + 1 = 3 tracks. A second
        // playlist made by the lowercase call would show up as two entries.
        assertEquals(listOf(3), mine.map { it.getJSONObject("tracks").getInt("total") })
    }
}
