/*
 * Shows the suggestions returned by SuggestionStore.live() as a briefing screen. A header row
 * offers Start fresh, Tune and Close. Below it is either an empty-state message or a lazy list of
 * cards. Each card shows a kind label, the suggestion's age, its title, an optional body and an
 * optional collapsible detail. The primary action goes back to the caller through onAct, while
 * Later, Mark done and Mute this call SuggestionStore directly with the suggestion's id. Each card
 * keeps its own remembered state for the detail toggle and the snooze menu.
 */
package com.obdeto.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdeto.proactive.SuggestionStore
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The proactive layer made visible: a passive list of the live suggestions.
 */
@Composable
fun BriefingScreen(
    onBack: () -> Unit,
    onAct: (SuggestionStore.Suggestion) -> Unit,
    onDismiss: () -> Unit = {},
    onCustomise: () -> Unit = {},
) {
    // While this screen is in composition, the system back gesture is routed to onBack, so back
    // and the Close button lead to the same place.
    BackHandler(onBack = onBack)
    // The list is read at each composition, and its emptiness alone decides between the
    // empty-state message and the card list.
    val list = SuggestionStore.live()

    Column(
        Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 16.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Briefing", color = Jade.bone, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Start fresh: the caller dismisses every live suggestion.
                TextButton(onClick = onDismiss) { Text("Start fresh", color = Jade.smoke) }
                // Tune opens the Reminders screen, where initiative and its tuning text live.
                TextButton(onClick = onCustomise, content = BriefingScreenLabels.tune)
                TextButton(onClick = onBack) { Text("Close", color = Jade.xanHi) }
            }
        }

        // With no live suggestions, a centred message is shown instead; the 80dp bottom padding
        // lifts it slightly above the true centre.
        if (list.isEmpty()) {
            Column(
                Modifier.fillMaxSize().padding(bottom = 80.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Nothing needs you", color = Jade.bone, fontSize = 17.sp)
                Text(
                    "When Xanadu spots something worth your attention — an email that matters, a deadline creeping up, a trip to check in for — it lands here.",
                    modifier = Modifier.padding(top = 8.dp),
                    color = Jade.smoke,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying items by id keeps each card's remembered expanded and laterOpen state
                // with its own suggestion when others are removed or reordered. Ids must be unique
                // within the list, because LazyColumn rejects duplicate keys.
                items(list, key = { it.id }) { s -> SuggestionCard(s, onAct) }
            }
        }
    }
}

@Composable
private fun SuggestionCard(
    s: SuggestionStore.Suggestion,
    onAct: (SuggestionStore.Suggestion) -> Unit,
) {
    // Both flags start false for each new card. expanded only has an effect when the suggestion
    // has non-blank detail.
    var expanded by remember { mutableStateOf(false) }
    var laterOpen by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxWidth().background(Jade.surface, RoundedCornerShape(16.dp)).padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header row pairs the kind label with the age, pushed to opposite edges by
            // SpaceBetween.
            Text(kindLabel(s.kind), color = Jade.xan, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            Text(relativeTime(s.createdAt), color = Jade.smoke, fontSize = 11.sp)
        }
        Text(s.title, modifier = Modifier.padding(top = 6.dp), color = Jade.bone, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        if (s.body.isNotBlank()) {
            Text(s.body, modifier = Modifier.padding(top = 4.dp), color = Jade.smoke, fontSize = 13.sp)
        }
        // The Show detail toggle appears only when there is detail to show, and the detail box is
        // drawn above the toggle only while expanded.
        if (s.detail.isNotBlank()) {
            if (expanded) {
                Text(
                    s.detail,
                    modifier = Modifier.padding(top = 10.dp).background(Jade.ink2, RoundedCornerShape(10.dp)).padding(10.dp),
                    color = Jade.bone, fontSize = 13.sp,
                )
            }
            TextButton(onClick = { expanded = !expanded }, modifier = Modifier.padding(top = 2.dp)) {
                Text(if (expanded) "Hide detail" else "Show detail", color = Jade.smoke, fontSize = 12.sp)
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = { onAct(s) }) {
                // A blank actionLabel falls back to "Handle it".
                Text(s.actionLabel.ifBlank { "Handle it" }, color = Jade.xanHi, fontSize = 13.sp)
            }
            // The Later button and its DropdownMenu share one Column so the menu anchors to that
            // button.
            Column {
                TextButton(onClick = { laterOpen = true }) { Text("Later", color = Jade.smoke) }
                DropdownMenu(expanded = laterOpen, onDismissRequest = { laterOpen = false }) {
                    // Each option closes the menu and then snoozes until the current time plus the
                    // option's offset. For example, choosing "In an hour" at time T snoozes until
                    // T + 3,600,000 ms.
                    for ((label, ms) in SNOOZES) {
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                laterOpen = false
                                SuggestionStore.snooze(s.id, System.currentTimeMillis() + ms)
                            },
                        )
                    }
                }
            }
            // Mark done and Mute this act on SuggestionStore by id, not through a callback, so the
            // caller is not told about them.
            TextButton(onClick = { SuggestionStore.markDone(s.id) }) { Text("Mark done", color = Jade.smoke) }
            TextButton(onClick = { SuggestionStore.muteSource(s.id) }) { Text("Mute this", color = Jade.fail) }
        }
    }
}

/**
 * Known kinds map to fixed labels, and "prep" is shown as "COMING UP". Any other kind is
 * upper-cased, and a blank kind becomes "NOTICED".
 */
private fun kindLabel(kind: String) = when (kind) {
    "email" -> "EMAIL"
    "deadline" -> "DEADLINE"
    "travel" -> "TRAVEL"
    "followup" -> "FOLLOW-UP"
    "prep" -> "COMING UP"
    "digest" -> "DIGEST"
    else -> kind.uppercase().ifBlank { "NOTICED" }
}

private fun relativeTime(epochMillis: Long): String {
    // Integer division truncates to whole minutes, so 90 minutes gives 1 and then "1h ago", and
    // 1439 minutes gives "23h ago". A timestamp in the future yields a negative count and shows
    // "just now". From 1440 minutes on, the local-zone day and abbreviated month are shown
    // instead.
    val mins = (System.currentTimeMillis() - epochMillis) / 60_000
    return when {
        mins < 1 -> "just now"
        mins < 60 -> "${mins}m ago"
        mins < 1440 -> "${mins / 60}h ago"
        else -> LocalDateTime
            .ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("d MMM"))
    }
}

// Snooze options, in order.
private val SNOOZES = listOf(
    "In an hour" to 60L * 60 * 1000,
    "This evening" to 6L * 60 * 60 * 1000,
    "Tomorrow" to 24L * 60 * 60 * 1000,
    "Next week" to 7L * 24 * 60 * 60 * 1000,
)
