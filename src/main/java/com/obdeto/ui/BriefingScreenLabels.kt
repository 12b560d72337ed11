/*
 * Defines the briefing screen's button labels as stored composable lambdas, each drawing one Text
 * in Jade.smoke. Their RowScope receiver lets them be passed straight into row-scoped content
 * slots. Because they are vals on an object, each lambda is created once and shared.
 */
package com.obdeto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object BriefingScreenLabels {
    internal val tune: @Composable RowScope.() -> Unit = {
        Text(
                "Tune",
                color = Jade.smoke
        )
    }

    internal val done: @Composable RowScope.() -> Unit = {
        Text(
                "Done",
                color = Jade.smoke
        )
    }

    /**
     * Later, doneSmall and Never share 13.sp, while Tune and Done keep Text's default size.
     */
    internal val later: @Composable RowScope.() -> Unit = {
        Text(
                "Later",
                color = Jade.smoke,
                fontSize = 13.sp
        )
    }

    /**
     * Same text as [done] but at 13.sp, matching the Later and Never labels.
     */
    internal val doneSmall: @Composable RowScope.() -> Unit = {
        Text(
                "Done",
                color = Jade.smoke,
                fontSize = 13.sp
        )
    }

    internal val never: @Composable RowScope.() -> Unit = {
        Text(
                "Never",
                color = Jade.smoke,
                fontSize = 13.sp
        )
    }
}
