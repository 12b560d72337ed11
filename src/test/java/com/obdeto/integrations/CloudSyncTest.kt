/*
 * Tests both sync back ends: CloudStore and MemoryStore over the user's Turso database taken from
 * Settings, CloudSync keyed by a licence string, and TursoClient's row parsing and error messages.
 * Each test builds its token or licence from System.nanoTime(), so rows from other runs never show
 * up. The conversation checks on both back ends follow one sequence: push, push an older copy,
 * pull since a mark, mark deleted, then pull again.
 */
package com.obdeto.integrations

import com.obdeto.TestEnv
import com.obdeto.data.CloudStore
import com.obdeto.data.CloudSync
import com.obdeto.data.Provider
import com.obdeto.data.Settings
import com.obdeto.data.TursoClient
import com.obdeto.data.TursoClient.Arg
import com.obdeto.data.TursoSync
import com.obdeto.memory.MemoryStore
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Cloud sync of conversations and memories: the user's Turso database, and the hosted cloud behind the gate. */
@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() = TestEnv.start()

    /**
     * Runs the block and returns the message of the IOException it throws; if it throws anything
     * else, or nothing, the cast fails the test.
     */
    private fun <T> failure(block: suspend () -> T): String =
        runCatching { runBlocking { block() } }.exceptionOrNull().let { (it as IOException).message!! }

    @Test
    fun tursoSyncsConversationsAndMemoriesAndFindsAMemoryByMeaning() = runBlocking {
        val settings = Settings(app)
        settings.tursoUrl = "https://turso.example"
        settings.tursoToken = "turso-${System.nanoTime()}"
        // The speech key embeds memories.
        settings.provider = Provider.OPENAI
        settings.apiKey = "sk-test"

        // The memory tools can be the first to reach a new database, before the chat's first sync.
        val memory = MemoryStore(app)
        memory.save("Sister's flowers", "what my sister likes", "Her favourite flowers are tulips")
        memory.save("Car service", "garage booking", "The car goes in for its service on Monday")
        memory.delete("Car service")
        // A new phone: nothing local until the pull.
        File(app.filesDir, "memories.json").delete()
        // The search finds the memory with no local copy, so it is answered from the database.
        assertEquals("sister-s-flowers", memory.search("which flowers does my sister like").first().slug)
        memory.pull()
        // The deleted "Car service" memory is not pulled back, only the live one.
        assertEquals(listOf("sister-s-flowers"), memory.all().map { it.slug })
        assertTrue(settings.memoriesPulledAt > 0)

        CloudStore.pushConversation(settings, "c1", "Trip", 10, 100, "phone", """[{"m":1}]""", "[]")
        // An older copy from another device loses to the stored one.
        CloudStore.pushConversation(settings, "c1", "Stale", 5, 50, "tablet", "[]", "[]")
        val pulled = CloudStore.pullConversations(settings, 0).single()
        assertEquals(listOf("Trip", 10L, 100L, """[{"m":1}]"""), listOf(pulled.title, pulled.createdAt, pulled.updatedAt, pulled.messagesJson))
        CloudStore.markConversationDeleted(settings, "c1", 200)
        // Deletion at 200 is after the mark of 100, so the row comes back flagged deleted; pulling
        // since 200 returns nothing, so only rows updated after the mark are returned.
        assertEquals(listOf(true), CloudStore.pullConversations(settings, 100).map { it.deleted })
        assertTrue(CloudStore.pullConversations(settings, 200).isEmpty())
    }

    @Test
    fun hostedSyncBehindTheGateDoesTheSame() = runBlocking {
        val licence = "licence-${System.nanoTime()}"
        CloudSync.pushConversation(licence, "c1", "Trip", 10, 100, "phone", "[]", "[]")
        CloudSync.pushConversation(licence, "c1", "Stale", 5, 50, "tablet", "[]", "[]")
        assertEquals(listOf("Trip"), CloudSync.pullConversations(licence, 0).map { it.title })
        CloudSync.markConversationDeleted(licence, "c1", 200)
        assertEquals(listOf(true), CloudSync.pullConversations(licence, 100).map { it.deleted })

        suspend fun push(slug: String, content: String, at: Long) =
            CloudSync.pushMemory(licence, slug, slug, "", content, at, TursoSync.embed("sk-test", content)!!)
        push("flowers", "Her favourite flowers are tulips", 10)
        push("car", "The car goes in for its service on Monday", 11)
        push("gone", "Tulips and flowers for the party", 12)
        CloudSync.markMemoryDeleted(licence, "gone", 20)
        val found = CloudSync.searchMemoriesByVector(licence, TursoSync.embed("sk-test", "which flowers does she like")!!, 5)
        // "gone" matches the query best but is deleted, so only the two live memories come back,
        // even with a limit of 5.
        assertEquals(listOf("flowers", "car"), found.map { it.slug })
        // Only "gone", updated at 20, is newer than 11; "car" at exactly 11 and "flowers" at 10
        // are left out.
        assertEquals(listOf("gone" to true), CloudSync.pullMemories(licence, 11).map { it.slug to it.deleted })
    }

    @Test
    fun tursoClientParsesResultsAndReportsErrors() = runBlocking {
        val token = "turso-${System.nanoTime()}"
        // libsql:// URLs and a trailing slash reach the same HTTPS pipeline.
        val client = TursoClient("libsql://turso.example/", token)
        val results = client.execute(
            "SELECT 7 AS n, NULL AS z, 'x1' AS t, 2.5 AS r" to emptyList(),
            "SELECT ? AS big, ? IS NULL AS none, ? AS txt" to listOf(Arg.Int64(9_007_199_254_740_993), Arg.Null, Arg.Text("hé")),
        )
        assertEquals(2, results.size)
        val row = results[0].single()
        assertEquals(7L, row.long("n"))
        assertNull(row.str("z"))
        // A NULL or text column reads as 0 through long().
        assertEquals(0L, row.long("z"))
        assertEquals(0L, row.long("t"))
        // A real column comes back through str() as its text, "2.5".
        assertEquals("2.5", row.str("r"))
        assertNull(row.str("no_such_column"))
        val echo = results[1].single()
        assertEquals(listOf(9_007_199_254_740_993L, 1L), listOf(echo.long("big"), echo.long("none")))
        assertEquals("hé", echo.str("txt"))
        // A query that matches no rows gives an empty list, not an error.
        assertTrue(client.query("SELECT 1 WHERE 0").isEmpty())
        assertTrue(client.ping().isSuccess)

        // One failed statement fails the whole batch.
        assertTrue(failure { client.execute("SELECT 1" to emptyList(), "SELECT * FROM missing_table" to emptyList()) }
            .startsWith("Turso SQL error: "))
        // A URL with a "/db" path is answered with HTTP 404, which query reports as an IOException
        // and ping as a failed Result.
        assertTrue(failure { TursoClient("https://turso.example/db", token).query("SELECT 1") }.startsWith("Turso HTTP 404"))
        assertTrue(TursoClient("https://turso.example/db", token).ping().isFailure)
        // An empty token is refused before any request, with a fixed message.
        assertEquals("Turso is not configured (missing URL or token)", failure { TursoClient("https://turso.example", "").query("SELECT 1") })
    }
}
