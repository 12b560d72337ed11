/*
 * Renders the disclosure dialog's confirm button as a composable function object that writes to
 * Settings and the shared dialog-visibility flag when clicked.
 */
package com.obdeto.ui

import android.content.Context
import android.content.Intent
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obdeto.data.Settings

/** The dialog's confirm button: consent → close → system accessibility page. */
internal class AccessibilityConsentButton(
    private val settings: Settings,
    private val ctx: Context,
    private val showAccessibilityDisclosure: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Consent is saved before the flag clears and the system page opens, so it is already
        // recorded by the time the user leaves the app.
        Button(
            onClick = {
                settings.setScreenControlConsented(true)
                showAccessibilityDisclosure.value = false
                ctx.startActivity(Intent("android.settings.ACCESSIBILITY_SETTINGS"))
            },
        ) { Text("I understand — open settings") }
    }
}
