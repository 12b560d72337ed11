/*
 * Shows a license gate with two ways to unlock: a pasted key, or an email lookup that fetches a
 * key from the licensing server. Both ways write the key into settings.licenseToken before calling
 * finishCheck, because LicenseGate.check is handed settings and not the typed text. The shared
 * checking flag disables both action buttons while a check or lookup runs, and every outcome
 * clears it. The single error message shows under the key field and is cleared whenever either
 * field is edited.
 */
package com.obdeto.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obdeto.R
import com.obdeto.data.Settings
import com.obdeto.license.LicenseGate
import com.obdeto.license.LicenseState
import com.obdeto.llm.Http
import java.net.URLEncoder
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Paywall gate. The user pastes the license key shown after checkout,
 * or logs in with the email they subscribed with.
 */
@Composable
fun LicenseScreen(settings: Settings, onUnlocked: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The key field starts from the stored licenseToken, so a key saved earlier is already filled
    // in; remember keeps these values across recompositions only while the screen stays in
    // composition.
    var token by remember { mutableStateOf(settings.licenseToken) }
    var email by remember { mutableStateOf("") }
    var checking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    /** Runs the license check; an active key, or one that can't be verified offline, unlocks. */
    fun finishCheck() {
        // The check runs in the composition's coroutine scope, so leaving the screen cancels it;
        // the when covers every LicenseState, and checking is reset afterwards even when the
        // screen unlocks.
        scope.launch {
            when (LicenseGate.check(settings)) {
                LicenseState.ACTIVE,
                LicenseState.UNKNOWN_OFFLINE -> onUnlocked()
                // Only INACTIVE keeps the user here; the message appears under the key field and
                // turns that field's error styling on.
                LicenseState.INACTIVE -> error = "That key isn't active — check it's correct, or subscribe below."
            }
            checking = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.ic_mark),
            contentDescription = null,
            modifier = Modifier.size(72.dp),
        )
        Text("Xanadu", color = Jade.bone, style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.padding(top = 20.dp, bottom = 6.dp))
        Text(
            "Paste the license key shown after checkout — or just log in with the email you subscribed with.",
            color = Jade.smoke, textAlign = TextAlign.Center,
            modifier = Modifier.padding(bottom = 24.dp),
        )

        // ── Path 1: paste the key shown at checkout ──────────────────
        OutlinedTextField(
            value = token,
            onValueChange = { token = it; error = null },
            label = { Text("License key") },
            singleLine = true,
            isError = error != null,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Jade.bone, unfocusedTextColor = Jade.bone,
                focusedBorderColor = Jade.xan,
            ),
        )
        // Email lookup failures also write this same error, so messages from either path appear
        // here, below the key field.
        error?.let { Text(it, color = Color(0xFFE08A8A), modifier = Modifier.padding(top = 8.dp)) }
        // The key is saved before the check starts; the button stays disabled while any check is
        // running or while the key is blank, so a key of only spaces cannot be submitted.
        Button(
            onClick = {
                checking = true; error = null
                settings.licenseToken = token
                finishCheck()
            },
            enabled = !checking && token.isNotBlank(),
            modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
        ) {
            // The spinner also shows during an email lookup, because both paths share the checking
            // flag.
            if (checking) CircularProgressIndicator(Modifier.size(18.dp), color = Jade.onJade, strokeWidth = 2.dp)
            else Text("Unlock")
        }

        // ── Path 2: log in with the subscribed email ─────────────────
        Text("— or log in with your subscription —",
            color = Jade.smoke, modifier = Modifier.padding(top = 22.dp, bottom = 10.dp))
        OutlinedTextField(
            value = email,
            onValueChange = { email = it; error = null },
            label = { Text("Email used at checkout") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Jade.bone, unfocusedTextColor = Jade.bone,
                focusedBorderColor = Jade.xan,
            ),
        )
        // The button is enabled once the text contains an at sign and no check is running; the
        // lookup runs in a coroutine so the network call does not block composition.
        OutlinedButton(
            onClick = {
                checking = true; error = null
                scope.launch {
                    try {
                        val enc = URLEncoder.encode(email.trim(), "UTF-8")
                        val res: JSONObject = Http.getJson("https://licensing.example/api/login?email=$enc")
                        // optString returns an empty string when the token field is absent, so a
                        // missing or blank token falls through to the else branch.
                        val found = res.optString("token")
                        if (found.isNotBlank()) {
                            // The found key is copied into the visible field and into settings
                            // before finishCheck, so the gate checks the key that was just
                            // fetched.
                            token = found                 // reveal it + proceed
                            settings.licenseToken = found
                            finishCheck()
                        } else {
                            // The server's own error text is shown when the response has one;
                            // otherwise the default message is used.
                            error = res.optString("error", "No active subscription found for that email.")
                            checking = false
                        }
                    } catch (e: Exception) {
                        // Any exception during the request or the JSON handling ends up here, and
                        // checking is cleared so the buttons become usable again.
                        error = "Couldn't reach the license server — check your connection."
                        checking = false
                    }
                }
            },
            enabled = !checking && email.contains("@"),
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        ) { Text("Find my subscription") }

        // ── No subscription yet ──────────────────────────────────────
        OutlinedButton(
            onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://licensing.example/#pricing")))
            },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        ) { Text("View plans") }
    }
}
