/*
 * Checks the Google integration two ways: MainActivity's non-public connectGoogle is invoked by
 * reflection and must end in a failure toast with Google left unconnected, and GmailApi and
 * CalendarApi are called directly with a token whose account GoogleStub holds. The second test
 * shares one token across search, read, send and calendar calls. Messages and events added early
 * in it are therefore visible to the reads that follow.
 */
package com.obdeto.integrations

import com.obdeto.MainActivity
import com.obdeto.TestEnv
import com.obdeto.Ui
import com.obdeto.data.Settings
import com.obdeto.google.CalendarApi
import com.obdeto.google.GmailApi
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.GoogleStub

/** Connect Google, and Gmail and Calendar against their stand-ins with a token. */
@RunWith(RobolectricTestRunner::class)
class GoogleTest {
    @Before
    fun start() = TestEnv.start()

    @Test
    fun connectGoogleEndsWithMainActivitysMessage() {
        // setup() takes the activity through create, start and resume. getDeclaredMethod with
        // isAccessible then lets the test call a method that is not public.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // What the Settings screen's Connect Google button runs; that screen is behind the licence gate.
        MainActivity::class.java.getDeclaredMethod("connectGoogle").apply { isAccessible = true }.invoke(activity)
        // The outcome is known only once a toast appears, so the test polls for one rather than
        // reading it straight away.
        Ui.until("the connect has ended") { ShadowToast.getTextOfLatestToast() != null }
        val message = ShadowToast.getTextOfLatestToast().orEmpty()
        // No Google Play services answer here, so the connect fails with Play services' status code.
        assertTrue(message, message.startsWith("Google connect failed (code "))
        assertFalse(Settings(activity).isGoogleConnected)
    }

    @Test
    fun gmailSearchReadSendAndCalendarListAdd() = runBlocking {
        // A token built from nanoTime differs on every run, so the later GoogleStub.account(token)
        // call addresses this test's own account.
        val token = "google-${System.nanoTime()}"
        // A multipart/alternative message is read from its plain part, not its HTML.
        val parcel = GmailApi.search(token, "from:amazon").single()
        assertEquals("Amazon <shipment-tracking@amazon.example>", parcel.from)
        val read = GmailApi.read(token, parcel.id)
        // read returns From, Subject and Date headers, a blank line, then the body.
        assertTrue(read, read.startsWith("From: Amazon <shipment-tracking@amazon.example>\nSubject: Your parcel has shipped\nDate: "))
        assertTrue(read, read.endsWith("\n\nYour order of a kettle has shipped and will arrive tomorrow."))
        // A message with HTML only is read with its tags taken out.
        val htmlOnly = GoogleStub.Message(
            "html-only-1", "News <news@example.com>", "me@example.com", "Offer", Instant.now(), "",
            "<p>Half price <b>today</b></p>", mutableSetOf("INBOX"),
        )
        GoogleStub.account(token).mailbox += htmlOnly
        // Each tag becomes a space rather than vanishing. In <p>Half price <b>today</b></p>, the
        // <p> gives the leading space, <b> doubles the space after 'price', and </b></p> give the
        // two trailing spaces.
        assertTrue(GmailApi.read(token, "html-only-1").endsWith("\n\n Half price  today  "))

        // A line break in the subject cannot add a header.
        val sent = GmailApi.send(token, "bob@example.com", "Lunch\r\nBcc: eve@example.com", "See you at 1")
        // send answers 'Sent (message id X)', so the id is cut out between that prefix and the
        // first ')' and read back.
        val mail = GmailApi.read(token, sent.removePrefix("Sent (message id ").substringBefore(")"))
        // The CR LF in the subject comes back as a single space, which keeps 'Bcc:' inside the
        // Subject header's value.
        assertTrue(mail, "\nSubject: Lunch Bcc: eve@example.com\n" in mail && mail.endsWith("\n\nSee you at 1"))

        assertEquals(
            "Event 'Dentist' created for 2031-03-04 09:30.",
            CalendarApi.createEvent(token, "Dentist", "2031-03-04 09:30", "2031-03-04 10:00", "Check-up", "High St"),
        )
        val upcoming = CalendarApi.listUpcoming(token).lines()
        // listUpcoming gives one '- start: summary @ location' line per event. A timed event's
        // start includes seconds, as in 09:30:00.
        assertTrue(upcoming.toString(), upcoming.any { it.startsWith("- 2031-03-04T09:30:00") && it.endsWith(": Dentist @ High St") })
        // An all-day event carries a date only.
        assertTrue(upcoming.toString(), upcoming.any { Regex("- \\d{4}-\\d{2}-\\d{2}: Mum's birthday").matches(it) })

        // An empty token is refused with an IOException whose message starts with the HTTP status.
        // The inner runBlocking is needed because assertThrows takes a plain lambda, not a suspend
        // one.
        val refused = assertThrows(IOException::class.java) { runBlocking { GmailApi.search("", "anything") } }
        assertTrue(refused.message!!.startsWith("HTTP 401"))
    }
}
