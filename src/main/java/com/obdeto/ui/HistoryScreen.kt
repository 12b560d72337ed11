/*
 * Draws the History list from the view model's conversations, newest first, with a back control, a
 * notice when nothing is stored, and one row per conversation. Entering the screen asks the view
 * model to refresh: the local list shows at once and may be replaced after a cloud pull. The list
 * is observable, so rows update without more work here. Tapping a row hands its id to onOpen, and
 * Delete calls deleteConversation, which removes the row at once.
 */
package com.obdeto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdeto.R
import java.text.DateFormat
import java.util.Date

/**
 * Past conversations, newest first: tap one to open it in the chat ([onOpen] gets its id), or
 * delete it. Showing the screen also pulls conversations changed on other devices.
 */
@Composable
fun HistoryScreen(vm: ChatViewModel, onBack: () -> Unit, onOpen: (String) -> Unit) {
    // Keyed on Unit, so the refresh runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refreshConversations() }
    // Formats each row's updatedAt millis as a medium date and a short time in the default locale.
    val dates = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 40dp tap target around a 20dp icon; the icon has no description of its own, so
            // this semantics label names the control.
            Box(
                Modifier.size(40.dp).clickable(onClickLabel = "Back", onClick = onBack)
                    .semantics { contentDescription = "Back" },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painterResource(R.drawable.ic_back), null,
                    modifier = Modifier.size(20.dp), tint = Jade.smoke,
                )
            }
            Text("History", color = Jade.bone, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        // The notice sits above the list, which is then empty and draws no rows.
        if (vm.conversations.isEmpty()) {
            Text(
                "No past conversations yet.",
                color = Jade.smoke, fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            )
        }
        LazyColumn(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keyed by id, so the remaining rows keep their identity when a conversation is
            // removed from the middle.
            items(vm.conversations, key = { it.id }) { c ->
                Row(
                    Modifier.fillMaxWidth()
                        .background(Jade.surface, RoundedCornerShape(14.dp))
                        .clickable { onOpen(c.id) }
                        .padding(start = 14.dp, top = 6.dp, bottom = 6.dp, end = 4.dp),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the texts the width left after the Delete button, so a long
                    // title is cut with an ellipsis instead of pushing the button out.
                    Column(Modifier.weight(1f)) {
                        Text(
                            c.title.ifBlank { "Untitled" }, color = Jade.bone, fontSize = 15.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        Text(dates.format(Date(c.updatedAt)), color = Jade.smoke, fontSize = 12.sp)
                    }
                    // Deletes without asking for confirmation; the shared label lambda is passed
                    // as the button content.
                    TextButton(
                        onClick = { vm.deleteConversation(c.id) },
                        content = historyDeleteLabel,
                    )
                }
            }
        }
    }
}
