/*
 * Supplies the chat screen's labels as shared composable lambdas: row-scoped ones for action
 * slots, a hint renderer that looks up HINTS by index, and the input placeholder. Colors come from
 * Jade, with separate colors for the listen and hang-up actions.
 */
package com.obdeto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdeto.calls.CallListener

internal object ChatScreenLabels {
    internal val lists: @Composable RowScope.() -> Unit = {
        Text(
                "Lists",
                color = Jade.smoke
        )
    }

    internal val newChat: @Composable RowScope.() -> Unit = {
        Text(
                "New",
                color = Jade.smoke
        )
    }

    internal val settings: @Composable RowScope.() -> Unit = {
        Text(
                "Settings",
                color = Jade.smoke
        )
    }

    /**
     * The label is picked from CallListener.listening each time this lambda composes, and shows
     * Listen in when that flag is false.
     */
    internal val listenIn: @Composable RowScope.() -> Unit = {
        Text(
                if (CallListener.listening) "Stop listening" else "Listen in",
                color = Jade.xanHi
        )
    }

    internal val hangUp: @Composable RowScope.() -> Unit = {
        Text(
                "Hang up",
                color = Jade.warning
        )
    }

    /**
     * Takes an index rather than a RowScope receiver, and i must be a valid index into HINTS. The
     * padding adds 40.dp of space below the text.
     */
    internal val hint: @Composable (Int) -> Unit = { i: Int ->
        Text(
                HINTS[i],
                modifier = Modifier.padding(bottom = 40.dp),
                color = Jade.smoke,
                fontSize = 15.sp,
                lineHeight = 22.sp
        )
    }

    internal val placeholder: @Composable () -> Unit = {
        Text("Ask me anything…", color = Jade.smoke)
    }
}
