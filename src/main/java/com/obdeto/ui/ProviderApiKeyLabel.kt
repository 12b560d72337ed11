/*
 * Labels the API key field with the selected provider's name, recomposing when the provider
 * changes.
 */
package com.obdeto.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.obdeto.data.Provider

@Composable
internal fun ProviderApiKeyLabel(providerState: MutableState<Provider>) {
    val provider by providerState
    Text("${provider.label} API key")
}
