package com.obdeto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Fixed label slots for RowScope content; keeping them in one object lets every use share the same
 * lambda instance.
 */
internal object ComposableSingletonsBriefingScreenKt {
    internal var lambda_1: @Composable RowScope.() -> Unit = {
        Text(
                "Tune",
                color = Jade.smoke
        )
    }

    internal var lambda_2: @Composable RowScope.() -> Unit = {
        Text(
                "Done",
                color = Jade.smoke
        )
    }

    internal var lambda_3: @Composable RowScope.() -> Unit = {
        Text(
                "Later",
                color = Jade.smoke,
                fontSize = 13.sp
        )
    }

    /**
     * Same text as lambda_2 but at 13.sp, matching the Later and Never labels.
     */
    internal var lambda_4: @Composable RowScope.() -> Unit = {
        Text(
                "Done",
                color = Jade.smoke,
                fontSize = 13.sp
        )
    }

    internal var lambda_5: @Composable RowScope.() -> Unit = {
        Text(
                "Never",
                color = Jade.smoke,
                fontSize = 13.sp
        )
    }
}
