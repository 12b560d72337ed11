/*
 * Holds the Lists screen's fixed button labels as single shared composable lambdas, each a Text in
 * its own palette colour.
 */
package com.obdeto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Fixed button labels of the Lists screen; keeping them in one object lets every row share the
 * same lambda instance.
 */
internal object ListsScreenLabels {
    /** Deletes the open list, so it reads as a warning. */
    internal val deleteList: @Composable RowScope.() -> Unit = {
        Text("Delete list", color = Jade.error, fontSize = 13.sp)
    }

    /**
     * Drawn in bright jade at the default font size, unlike the two 13sp labels beside it.
     */
    internal val add: @Composable RowScope.() -> Unit = {
        Text("Add", color = Jade.xanHi)
    }

    /** Removes one item from its list. */
    internal val remove: @Composable RowScope.() -> Unit = {
        Text("Remove", color = Jade.smoke, fontSize = 13.sp)
    }
}
