/*
 * Labels the Google connect button from a shared connection flag; reading the MutableState inside
 * invoke makes Compose recompose the text whenever the flag changes.
 */
package com.obdeto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Connect button label — reflects an existing connection. */
private class GoogleConnectLabel(
    private val googleConnected: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(if (googleConnected.value) "Reconnect Google" else "Connect Google")
    }
}
