/*
 * Tests suggestions created through the propose_suggestion tool and held in SuggestionStore. The
 * Briefing screen's buttons change their status, and each suggestion's notification carries
 * content and action intents that reach the receiver. The store is loaded and emptied before each
 * test, and byTitle reads the store, so it reflects whatever the screen or the receiver saved.
 */
package com.obdeto.proactive

import com.obdeto.TestEnv
import com.obdeto.Ui
import com.obdeto.proactive.SuggestionStore.Status
import com.obdeto.proactive.SuggestionStore.Suggestion
import com.obdeto.ui.BriefingScreen
import com.obdeto.work.BackgroundKit
import com.obdeto.work.BackgroundKit.ctx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 8: the Briefing screen and the suggestion notifications' buttons, on the suggestion store's rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp-xhdpi")
class BriefingTest {
    @Before
    fun start() {
        TestEnv.start()
        SuggestionStore.load(ctx)
        SuggestionStore.items.clear()
    }

    /**
     * Every suggestion made here is a deadline due Friday. source_key names where it came from,
     * and action_label defaults to empty.
     */
    private fun propose(title: String, key: String, label: String = "") = BackgroundKit.tool("propose_suggestion",
        """{"kind":"deadline","title":"$title","body":"Due Friday","source_key":"$key","action_label":"$label"}""")

    private fun byTitle(title: String) = SuggestionStore.items.first { it.title == title }

    @Test
    fun briefingScreenActsOnSuggestions() {
        propose("Tax return", "tax", "File it")
        propose("Car insurance", "car")
        propose("Passport", "passport")
        var acted: Suggestion? = null
        var tuned = false
        val a = BackgroundKit.show {
            // Start fresh as MainActivity passes it.
            BriefingScreen(
                onBack = {}, onAct = { acted = it }, onCustomise = { tuned = true },
                onDismiss = { SuggestionStore.live().forEach { SuggestionStore.dismiss(it.id) } },
            )
        }
        Ui.await(a, "Passport")
        Ui.click(a, "File it")
        // onAct receives the very instance the store holds, not a copy.
        assertSame(byTitle("Tax return"), acted)
        Ui.click(a, "Tune")
        assertTrue(tuned)

        // Each button acts on the lowest card still showing.
        Ui.click(a, "Later")
        // Later opens a menu, and Tomorrow snoozes the card.
        BackgroundKit.menu("Tomorrow")
        Ui.click(a, "Mark done")
        Ui.click(a, "Mute this")
        val statuses = SuggestionStore.items.map { it.status }.toSet()
        // Each card leaves the screen after its button, so three buttons on three cards give one
        // snoozed, one done and one dismissed.
        assertEquals(setOf(Status.SNOOZED, Status.DONE, Status.DISMISSED), statuses)
        // 86,000,000 ms is just under 24 hours, so Tomorrow must push snoozeUntil about a day
        // ahead.
        assertTrue(SuggestionStore.items.first { it.status == Status.SNOOZED }.snoozeUntil > System.currentTimeMillis() + 86_000_000)
        Ui.await(a, "Nothing needs you")

        // A new proposal shows up on the open screen without reopening it.
        propose("Visa", "visa")
        Ui.await(a, "Visa")
        // Start fresh runs onDismiss, which here dismisses every live suggestion.
        Ui.click(a, "Start fresh")
        Ui.await(a, "Nothing needs you")
        assertEquals(Status.DISMISSED, byTitle("Visa").status)
    }

    @Test
    fun suggestionNotificationButtonsReachTheReceiver() {
        propose("Check in for BA123", "flight:BA123", "Check in")
        propose("Reply to Sam", "email:sam")
        val flight = byTitle("Check in for BA123")
        val sam = byTitle("Reply to Sam")
        val n = BackgroundKit.titled(flight.title)!!
        // Tapping the body of the notification carries the suggestion's id as suggestion_id.
        assertEquals(flight.id, shadowOf(n.contentIntent).savedIntent.getStringExtra("suggestion_id"))
        // The action button's intent carries EXTRA_ACT_ON_SUGGESTION as true. The default false
        // makes the check fail if the extra is missing.
        assertTrue(shadowOf(n.actions.first { it.title.toString() == "Check in" }.actionIntent).savedIntent
            .getBooleanExtra(Notifier.EXTRA_ACT_ON_SUGGESTION, false))

        BackgroundKit.tap(n, "Later")
        // The tap is handled off the test's thread. The notification going away marks when the
        // status can be read.
        Ui.until("the notification is gone") { BackgroundKit.titled(flight.title) == null }
        assertEquals(Status.SNOOZED, byTitle(flight.title).status)
        // A snoozed suggestion no longer counts as live.
        assertFalse(byTitle(flight.title).isLive())
        BackgroundKit.tap(BackgroundKit.titled(sam.title)!!, "Never")
        Ui.until("the notification is gone") { BackgroundKit.titled(sam.title) == null }
        assertEquals(Status.DISMISSED, byTitle(sam.title).status)
        // Never also mutes the source key, beyond dismissing this one suggestion.
        assertTrue(SuggestionStore.isMuted("email:sam"))
    }
}
