package com.obdeto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdeto.calls.CallListener

internal object ComposableSingletonsChatScreenKt {
    internal var lambda_1: @Composable RowScope.() -> Unit = {
        Text(
                "Lists",
                color = Jade.smoke
        )
    }

    internal var lambda_2: @Composable RowScope.() -> Unit = {
        Text(
                "New",
                color = Jade.smoke
        )
    }

    internal var lambda_3: @Composable RowScope.() -> Unit = {
        Text(
                "Settings",
                color = Jade.smoke
        )
    }

    /**
     * The label follows CallListener.listening as read when this content composes, so one control
     * shows either text.
     */
    internal var lambda_4: @Composable RowScope.() -> Unit = {
        Text(
                if (CallListener.listening) "Stop listening" else "Listen in",
                color = Jade.xanHi
        )
    }

    /**
     * Drawn in Jade.warning, unlike the smoke-coloured labels above.
     */
    internal var lambda_5: @Composable RowScope.() -> Unit = {
        Text(
                "Hang up",
                color = Jade.warning
        )
    }

    /**
     * i indexes HINTS directly, so callers must keep it within HINTS bounds or the lookup throws.
     */
    internal var lambda_6: @Composable (Int) -> Unit = { i: Int ->
        Text(
                HINTS[i],
                modifier = Modifier.padding(bottom = 40.dp),
                color = Jade.smoke,
                fontSize = 15.sp,
                lineHeight = 22.sp
        )
    }

    internal var lambda_7: @Composable () -> Unit = {
        Text("Ask me anything…", color = Jade.smoke)
    }
}
