/*
 * Renders the settings screen as one composable that keeps local copies of stored values and
 * writes them back to Settings in two ways: the brain chips, voice switches and speech key save on
 * each change, while the API key, model and name are saved only by the Start button, which then
 * calls onDone. Connection and permission flags are read once and read again only when the caller
 * bumps spotifyVersion, googleVersion or notificationVersion. A bump of notificationVersion also
 * re-runs the clipboard poll that fills in an API key after Get API key opened the provider's
 * page. ChatGPT sign-in runs as a coroutine whose steps update local state, and the screen-control
 * button shows a disclosure dialog before the accessibility settings open.
 */
package com.obdeto.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.obdeto.R
import com.obdeto.data.AppContainer
import com.obdeto.data.ClipboardKey
import com.obdeto.data.Provider
import com.obdeto.data.Settings
import com.obdeto.llm.ChatGptAuth
import com.obdeto.llm.ModelCatalog
import com.obdeto.service.ScreenControlService
import com.obdeto.spotify.SpotifyAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The version ints are bumped by the caller so the connection and
 * permission flags below are read again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    settings: Settings,
    spotifyVersion: Int = 0,
    notificationVersion: Int = 0,
    googleVersion: Int = 0,
    onConnectGoogle: () -> Unit = {},
    onDone: () -> Unit
) {
    // System back behaves like the header back arrow: it leaves without
    // saving the brain fields; the Start button is where those are saved.
    BackHandler(onBack = onDone)
    // The context is used both to launch system and browser intents and to query the power,
    // clipboard and ChatGPT sign-in state below.
    val context = LocalContext.current
    // These four brain fields are plain edit buffers; they reach Settings only through Start.
    // Tapping a brain chip is the exception, since it writes settings.provider at once, so leaving
    // by back can still change the stored provider.
    var provider by remember { mutableStateOf(settings.provider) }
    var apiKey by remember { mutableStateOf(settings.apiKey) }
    var model by remember { mutableStateOf(settings.model) }
    var userName by remember { mutableStateOf(settings.userName) }
    // Remembered against their version keys so the flags are read again
    // whenever the caller bumps a version.
    val spotifyConnected = remember(spotifyVersion) { mutableStateOf(settings.isSpotifyConnected) }
    // googleConnected reflects the flag as it was when googleVersion last changed; connecting
    // through onConnectGoogle updates nothing here until the caller bumps that version.
    val googleConnected = remember(googleVersion) { mutableStateOf(settings.isGoogleConnected) }
    // ScreenControlService.isRunning() is read only when notificationVersion changes, so the
    // status line can lag behind the system toggle until the caller bumps it.
    val screenControlOn = remember(notificationVersion) { mutableStateOf(ScreenControlService.isRunning()) }
    // Asks PowerManager whether this package is exempt from battery optimization; the result
    // drives the enabled state and label of the Reliability button.
    val batteryIgnored = remember(notificationVersion) {
        mutableStateOf(
            (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .isIgnoringBatteryOptimizations(context.packageName)
        )
    }
    // Bumped to force the usage summary to re-read after a "Clear usage" tap.
    var usageRefresh by remember { mutableStateOf(0) }
    // Keyed on usageRefresh, so a "Clear usage" tap that increments it discards this state and
    // reads settings.usageSummary() again.
    val usageSummary = remember(usageRefresh) { mutableStateOf(settings.usageSummary()) }
    // Voice toggles reflect the persisted state and write through on every
    // change — no save button, switches live.
    var handsFree by remember { mutableStateOf(settings.handsFreeMode) }
    // Like handsFree, each of these is written to Settings inside its switch handler in the same
    // step that updates the local copy, so the two never drift apart.
    var autoSpeak by remember { mutableStateOf(settings.autoSpeak) }
    var premiumVoice by remember { mutableStateOf(settings.premiumVoice) }
    var callsOverride by remember { mutableStateOf(settings.callsOverride) }
    var alwaysBubble by remember { mutableStateOf(settings.alwaysBubble) }
    // The speech key is also written through on every keystroke, unlike the brain API key, which
    // waits for Start.
    var ttsOpenAiKey by remember { mutableStateOf(settings.ttsOpenAiKey) }
    // A composition-scoped coroutine scope; leaving the screen cancels anything launched on it.
    val scope = rememberCoroutineScope()
    // Disclosure shown before the user is sent to enable screen control.
    var showAccessibilityDisclosure by remember { mutableStateOf(false) }
    // The dialog is shown only after the Set up screen control button sets the flag. The confirm
    // button records that the disclosure was seen before it opens the accessibility settings, and
    // Cancel only hides the dialog.
    if (showAccessibilityDisclosure) {
        // Non-dismissible: back and taps outside the dialog are both ignored.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                Button(
                    onClick = {
                        settings.shownScreenControlDisclosure = true
                        showAccessibilityDisclosure = false
                        context.startActivity(
                            Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)
                        )
                    }
                ) { Text("I Understand, Open Settings") }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { showAccessibilityDisclosure = false }
                ) { Text("Cancel") }
            },
            title = {
                Text(
                    "How screen control works",
                    style = MaterialTheme.typography.titleLarge
                )
            },
            text = {
                Text(
                    "Screen control uses an accessibility service because that's the only Android API that lets software tap, swipe, or fill in another app's on-screen elements for you — the same mechanism password managers and voice assistants use for on-device help.\n\n" +
                        "What it actually does: when you ask Xanadu to do something on your phone — order something, book something, fill in a form — Xanadu reads the screen so it can choose the right thing to tap. It only reads the screen at that moment, when you're actively asking it to do something on your device. It doesn't run in the background otherwise, and the only time it does anything is when you directly ask it to do so.\n\n" +
                        "Xanadu calls that screen-read chunk — plus payment details for any checkout — out to Gemini (Google) and GPT-4o (OpenAI) to decide what to tap next. That's the only way this data ever leaves your phone: encrypted in transit, and it is never stored server-side afterward — it's one-and-done, used to answer your request and not kept.\n\n" +
                        "If you use the app-store route for something, any account details you give are passed along to that store, which is the sole place they're stored. Google and Apple already require you to have an account there to use their stores at all, you sign into them once on your phone, most people have exactly one store, and nothing is intercepted or kept by Xanadu in between.\n\n" +
                        "BNPL — the only payment method Xanadu can handle today is pay-in-4 / pay-monthly providers (think Affirm, Klarna, Afterpay) — Xanadu never takes your actual money in real time. Payment is handled under those providers' own, separate agreements once the purchase goes through, so what Xanadu sends them is exactly what their own consumer website already asks for.\n\n" +
                        "Xanadu's cloud servers can potentially reach those providers from their own service region as well as from your device — but the same encrypted, bound application key is required to use the card number in either case, so it is equally limited to completing the purchase you asked for and nothing else.\n\n" +
                        "You can revoke this at any time in Android's Accessibility settings.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            },
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false
            )
        )
    }
    // The outer Column holds a fixed top bar and a scrolling body. System bar and IME padding are
    // applied once here, so the keyboard pushes the scroll area up rather than covering focused
    // fields.
    Column(modifier = Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
        // Top bar with a back arrow and the title.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 44 dp tap target around the arrow. The icon itself has no content description; the
            // Box supplies "Back" as the click label instead.
            Box(
                modifier = Modifier.size(44.dp).clickable(onClickLabel = "Back", onClick = onDone),
                contentAlignment = Alignment.Center
            ) {
                // Jade.bone is a colour used for both the arrow and the title.
                Icon(painterResource(R.drawable.ic_back), null, tint = Jade.bone)
            }
            // The title sits in the fixed bar, so it stays visible while the body scrolls.
            Text("Settings", style = MaterialTheme.typography.titleLarge, color = Jade.bone, fontWeight = FontWeight.SemiBold)
        }
    // Only this inner Column scrolls. The 14 dp spacing applies between every direct child,
    // including the conditional fields, which appear and disappear in place.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Static heading and intro text; nothing here is stored.
        Text("Xanadu setup", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Pick the brain, paste your API key, and Xanadu takes it from there. Your key is stored only on this phone.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // ── Brain ────────────────────────────────────────────────────────
        Text("Brain", style = MaterialTheme.typography.titleMedium)
        // One chip is rendered for each entry from Provider.selectable(), and a chip counts as
        // selected when it equals the local provider.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            for (option in Provider.selectable()) {
                // On tap the provider is stored first and then apiKey and model are read back from
                // Settings. The fields therefore show whatever Settings returns after the switch,
                // and any unsaved edits to the previous key or model are dropped.
                FilterChip(
                    selected = provider == option,
                    onClick = {
                        settings.provider = option
                        provider = option // persist immediately
                        apiKey = settings.apiKey
                        model = settings.model
                    },
                    // Brain names always render LTR.
                    label = {
                        CompositionLocalProvider(
                            LocalLayoutDirection provides
                                LayoutDirection.Ltr
                        ) { Text(option.label.substringBefore(" ("), maxLines = 1) }
                    }
                )
            }
        }

        // Auth surface for the selected brain. Flat-keyed providers take a
        // pasted API key with get-a-key + billing shortcuts; ChatGPT-sign-in
        // instead signs the user in with their ChatGPT account — no key to
        // paste at all.
        val chatGptSignedIn = remember(provider) {
            // Keyed on provider, so switching brains re-reads whether a ChatGPT session exists and
            // the email stored for it.
            mutableStateOf(ChatGptAuth.isSignedIn(context))
        }
        // The email may be blank; the signed-in line below falls back to a generic phrase in that
        // case.
        val chatGptEmail = remember(provider) {
            mutableStateOf(ChatGptAuth.email(context))
        }
        // The busy and error flags are not keyed on provider, so a pending sign-in or its last
        // error survives switching brains back and forth.
        val chatGptBusy = remember { mutableStateOf(false) }
        val chatGptError = remember { mutableStateOf<String?>(null) }
        // Because the scope belongs to this composition, the OAuth flow launched on it is
        // cancelled if the screen leaves composition mid-sign-in.
        val authScope = rememberCoroutineScope()
        // Sign-in providers get the account flow; every other provider falls through to the
        // pasted-key field and its autofill.
        if (provider.usesSignIn) {
            Text(
                "Uses your own ChatGPT Plus/Pro allowance via OpenAI's sign-in — no API key, no separate billing. Developer builds only.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // Either the signed-in summary with Sign out or the sign-in button is shown, never
            // both.
            if (chatGptSignedIn.value) {
                // A blank stored email renders as "Signed in as your ChatGPT account".
                val who = chatGptEmail.value.ifBlank { "your ChatGPT account" }
                Text("✓ Signed in as $who", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                // Sign out clears the stored session through ChatGptAuth and resets the two local
                // flags, so the button swaps back to "Sign in with ChatGPT" without a re-read.
                TextButton(onClick = {
                    ChatGptAuth.signOut(context)
                    chatGptSignedIn.value = false
                    chatGptEmail.value = ""
                }) { Text("Sign out") }
            } else {
                // The button clears any earlier error and sets busy before the flow starts, which
                // disables it and shows the spinner so a second tap cannot launch a parallel flow.
                OutlinedButton(
                    onClick = {
                        chatGptBusy.value = true
                        chatGptError.value = null
                        authScope.launch {
                            // runOAuthFlow reports progress through this callback. OpenBrowser
                            // opens the given URL in a browser, AwaitingCallback changes nothing,
                            // and only Done or Error clear the busy flag.
                            ChatGptAuth.runOAuthFlow(
                                context,
                                AppContainer.http
                            ) { step ->
                                when (step) {
                                    is ChatGptAuth.Step.OpenBrowser ->
                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(step.url)))
                                    is ChatGptAuth.Step.Done -> {
                                        // A null email from Done is stored as an empty string,
                                        // which the summary line then replaces with the generic
                                        // phrase.
                                        chatGptEmail.value = step.email ?: ""
                                        // Setting signedIn here swaps the button for the summary
                                        // on the next recomposition, and the Start button can then
                                        // be enabled.
                                        chatGptSignedIn.value = true
                                        chatGptBusy.value = false
                                    }
                                    is ChatGptAuth.Step.Error -> {
                                        // The message is shown in error colour under the button
                                        // until the next attempt clears it.
                                        chatGptError.value = step.message
                                        chatGptBusy.value = false
                                    }
                                    // Waiting for the browser redirect needs no UI change; the
                                    // button keeps showing its spinner.
                                    ChatGptAuth.Step.AwaitingCallback -> Unit
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !chatGptBusy.value
                ) {
                    // While busy, the button content becomes an 18 dp spinner, an 8 dp gap and
                    // "Signing in…".
                    if (chatGptBusy.value) {
                        CircularProgressIndicator(modifier = Modifier.height(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("Signing in…")
                    } else {
                        // The idle label, shown again after Done or Error reset busy.
                        Text("Sign in with ChatGPT")
                    }
                }
                // The error text renders only when a message is set.
                chatGptError.value?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
            }
        } else {
        // The key is masked on screen and held only in local state until Start saves it.
        OutlinedTextField(
            value = apiKey,
            onValueChange = { apiKey = it },
            label = { Text(provider.apiKeyLabel) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        // Key autofill: once Get API key has been tapped, a key copied on the
        // provider's page is read back from the clipboard on return and
        // filled in. Plain copies made without that tap are never touched.
        val fetchingKey = remember { mutableStateOf(false) }
        // autoFilled switches the hint below to the success message. Both flags live inside this
        // branch, so picking a sign-in brain drops them and coming back starts with both false.
        val autoFilled = remember { mutableStateOf(false) }
        // Runs on first composition and again each time the caller bumps notificationVersion. It
        // does work only while a Get API key tap is pending and the key field is still blank.
        LaunchedEffect(notificationVersion) {
            // A key that is already present, or a clipboard that was never invited, is left alone.
            if (!fetchingKey.value || apiKey.isNotBlank()) return@LaunchedEffect
            // Polls a few times with a growing delay instead of reading once.
            val key = withContext(Dispatchers.Main) {
                // found stays null until ClipboardKey.recent returns a value.
                var found: String? = null
                // Up to 8 reads, waiting 300 ms times the attempt number before each read after
                // the first: 0, 300, 600 … 2100 ms, about 8.4 s in total. Once a key is found,
                // later iterations return before delaying, so no further time is spent.
                repeat(8) { attempt ->
                    if (found != null) return@repeat
                    if (attempt > 0) delay(300L * attempt)
                    // Whether a clipboard value counts as a key is left to ClipboardKey.recent; a
                    // null result means try again.
                    found = ClipboardKey.recent(context)
                }
                // The block's result: the first key found, or null after all 8 tries.
                found
            }
            // When nothing is found, fetchingKey stays true, so the next notificationVersion bump
            // polls again.
            if (key != null) {
                // Filling apiKey also makes the Start button's enabled check pass, and the key is
                // still saved only when Start is tapped.
                apiKey = key
                autoFilled.value = true
                // Clearing the pending flag stops later bumps from overwriting the filled key.
                fetchingKey.value = false
            }
        }
        // Either button is omitted when the provider has no URL for it.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Tapping arms the clipboard autofill and resets the success hint before opening the
            // provider's key page. The label changes to "Get another key" once a key is present.
            provider.keyPageUrl?.let { url ->
                OutlinedButton(onClick = {
                    fetchingKey.value = true
                    autoFilled.value = false
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }) { Text(if (apiKey.isBlank()) "Get API key ↗" else "Get another key ↗") }
            }
            // The billing link only opens a browser; it does not arm the autofill.
            provider.billingUrl?.let { url ->
                TextButton(onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }) { Text("Add credit / top up ↗") }
            }
        }
        // The hint is picked in this order: success after autofill, instructions while a fetch is
        // pending, the free-key note for providers with keyIsFree, and otherwise the general
        // instructions.
        Text(
            when {
                // Only this case uses the primary colour; every other hint is muted.
                autoFilled.value -> "✓ Key pasted in from your clipboard — tap Start below."
                // Shown from the Get API key tap until a key is filled in.
                fetchingKey.value -> "Create a key on that page, copy it, then come back here — it fills in by itself."
                // Applies only when no fetch is pending and nothing has been auto-filled.
                provider.keyIsFree -> "Gemini keys are free and need no card — the easiest way to start."
                else -> "Tap Get API key, create one, copy it, and come back — it fills in by itself."
            },
            style = MaterialTheme.typography.bodySmall,
            color = if (autoFilled.value) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant
        )
        } // end api-key branch

        // Curated model list + "Other…" for anything not listed.
        val options = ModelCatalog.options(provider)
        // isOther is true whenever model matches no listed id. Choosing "Other" sets model to an
        // empty string, which normally counts as unmatched, so the free-text field appears empty,
        // and Start replaces a still-blank model with provider.defaultModel.
        val isOther = options.none { it.id == model }
        // The open state is kept apart from the selection, so closing the menu never changes the
        // model.
        var menuOpen by remember { mutableStateOf(false) }
        // The Material 3 exposed dropdown pairs the read-only field below as the anchor with the
        // menu.
        ExposedDropdownMenuBox(expanded = menuOpen, onExpandedChange = { menuOpen = it }) {
            // The anchor text shows the matching option's name. first() is reached only when
            // isOther is false, so a match is guaranteed and it cannot throw.
            OutlinedTextField(
                value = if (isOther) "Other…" else options.first { it.id == model }.name,
                onValueChange = {},
                readOnly = true,
                label = { Text("Model") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = menuOpen) },
                modifier = Modifier.menuAnchor().fillMaxWidth()
            )
            // The menu closes on dismiss or on any pick.
            ExposedDropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Each curated option shows its name and note; picking one stores its id as the
                // model.
                for (option in options) {
                    // A pick only updates local state; the model is saved on Start.
                    DropdownMenuItem(
                        text = { Text("${option.name}  —  ${option.note}") },
                        onClick = { model = option.id; menuOpen = false }
                    )
                }
                // Escape hatch for a model id that isn't in the list.
                DropdownMenuItem(
                    text = { Text("Other — type your own") },
                    onClick = { model = ""; menuOpen = false }
                )
            }
        }
        // The free-text model id field appears only while the model matches no listed option, and
        // typing into it keeps it that way unless the text equals a listed id.
        if (isOther) {
            // If the typed text happens to equal a listed id, isOther turns false and the field
            // disappears in favour of the dropdown name.
            OutlinedTextField(
                value = model,
                onValueChange = { model = it },
                label = { Text("Model id (e.g. gemini-2.5-pro)") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
        }
        // The name is saved only by Start, along with the brain fields.
        OutlinedTextField(
            value = userName,
            onValueChange = { userName = it },
            label = { Text("Your name (how the assistant thanks you)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )

        // These permission buttons open system settings screens; the result is not read back here.
        Text("Permissions", style = MaterialTheme.typography.titleMedium)
        // Explains why notification access is wanted before the button below.
        Text(
            "To let Xanadu remember what people message you (WhatsApp, Gmail…), grant it notification access:",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // Opens the system notification listener settings; nothing on this screen reflects whether
        // access was granted.
        OutlinedButton(onClick = {
            context.startActivity(Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }) { Text("Open notification access") }

        // Status comes from the service's own running flag; the button shows
        // the disclosure before the system settings are opened.
        Text("Screen control", style = MaterialTheme.typography.titleMedium)
        // Static explanation; the actual grant happens in the system accessibility screen after
        // the disclosure.
        Text(
            "This is what lets Xanadu actually operate apps and websites for you — filling out forms, tapping through checkout, using apps with no built-in shortcut. It's a one-time Android permission, not an account — no sign-up needed. Before Android asks you to enable it, Xanadu will show exactly what screen data it can collect and how that data is used.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // The button never opens settings directly; it only shows the disclosure dialog, whose
        // confirm button does the rest.
        OutlinedButton(onClick = { showAccessibilityDisclosure = true }) {
            // The status line beneath refreshes only when notificationVersion changes.
            Text("Set up screen control")
        }
        // Reflects screenControlOn, which is read only on first composition and each
        // notificationVersion bump.
        Text(
            if (screenControlOn.value) "✓ Screen control enabled" else "Not enabled yet",
            color = if (screenControlOn.value) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        // Each switch below updates its local state and writes the same value to Settings in one
        // handler; there is no separate save.
        Text("Voice", style = MaterialTheme.typography.titleMedium)
        // Each toggle row puts a weighted text column on the left and the switch on the right.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth()
        ) {
            // The weight lets the description wrap while the switch keeps its size.
            Column(Modifier.weight(1f).padding(end = 12.dp)) {
                // Label and description for hands-free mode.
                Text("Hands-free conversation", style = MaterialTheme.typography.bodyMedium)
                // Descriptive text only.
                Text(
                    "Tap once and keep talking — it stays listening between turns until you go quiet for a bit, no need to tap again each time. Uses more battery, since the mic stays active.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Writes settings.handsFreeMode immediately.
            Switch(checked = handsFree, onCheckedChange = { handsFree = it; settings.handsFreeMode = it })
        }
        // The auto-speak row uses the same layout.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Weighted text column as in the rows above.
            Column(Modifier.weight(1f).padding(end = 12.dp)) {
                // Label for auto-speak.
                Text("Speak replies aloud", style = MaterialTheme.typography.bodyMedium)
                // Descriptive text only.
                Text(
                    "Automatically speaks every reply, instead of only the ones you tap ◍ Speak on. Pairs naturally with hands-free conversation.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Writes settings.autoSpeak immediately.
            Switch(checked = autoSpeak, onCheckedChange = { autoSpeak = it; settings.autoSpeak = it })
        }
        // Turning this switch on can also reveal the separate speech-key field further down.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Weighted text column as in the rows above.
            Column(Modifier.weight(1f).padding(end = 12.dp)) {
                // Label for premium voice.
                Text("Premium voice", style = MaterialTheme.typography.bodyMedium)
                // Descriptive text only.
                Text(
                    "Natural, human-sounding speech instead of the robotic default. Costs a small amount per message, billed to your own OpenAI key.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Writes settings.premiumVoice immediately; the extra key field depends on this value
            // together with the provider.
            Switch(checked = premiumVoice, onCheckedChange = { premiumVoice = it; settings.premiumVoice = it })
        }
        // The calls row uses the same layout.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Weighted text column as in the rows above.
            Column(Modifier.weight(1f).padding(end = 12.dp)) {
                // Label for calls.
                Text("Xanadu Calls (beta)", style = MaterialTheme.typography.bodyMedium)
                // Descriptive text only.
                Text(
                    "Lets the agent place real phone calls on your behalf — ring a shop, book a table — and report back with a transcript. Early beta: calls need the calls server to be reachable.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The value is stored as settings.callsOverride.
            Switch(checked = callsOverride, onCheckedChange = {
                callsOverride = it
                settings.callsOverride = it
            })
        }
        // The bubble row uses the same layout.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Weighted text column as in the rows above.
            Column(Modifier.weight(1f).padding(end = 12.dp)) {
                // Label for the bubble.
                Text("Always-on bubble", style = MaterialTheme.typography.bodyMedium)
                // Descriptive text only.
                Text(
                    "Keeps a small floating Xanadu bubble on screen whenever you leave the app — tap it from anywhere to talk or type, without opening the app.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The setting is stored before the permission check, so it stays on even if the user
            // declines the overlay grant.
            Switch(checked = alwaysBubble, onCheckedChange = {
                alwaysBubble = it
                settings.alwaysBubble = it
                // The overlay needs the special "draw over other apps" grant.
                if (it && !android.provider.Settings.canDrawOverlays(context)) {
                    // Opens the overlay permission page for this package; the package: URI targets
                    // this app's own entry.
                    context.startActivity(
                        Intent(
                            android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:${context.packageName}")
                        )
                    )
                }
            })
        }
        // The speech key is asked for only when premium voice is on and the brain is not OpenAI.
        // With OpenAI as the brain, the field is hidden.
        if (premiumVoice && provider != Provider.OPENAI) {
            // Masked like the main key, but saved to settings.ttsOpenAiKey on every keystroke.
            OutlinedTextField(
                value = ttsOpenAiKey,
                onValueChange = { ttsOpenAiKey = it; settings.ttsOpenAiKey = it },
                label = { Text("OpenAI key (premium voice)") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                visualTransformation = PasswordVisualTransformation()
            )
            // The brain name is cut before " (" in the same way as the chip labels.
            Text(
                "Your brain is set to ${provider.label.substringBefore(" (")}, so premium voice needs its own OpenAI key just for speech.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // The text depends on settings.licenseActive, read directly at composition and not
        // remembered, so it reflects the value whenever the screen recomposes.
        Text("Cloud sync", style = MaterialTheme.typography.titleMedium)
        // No toggle — sync follows the licenseActive flag.
        Text(
            if (settings.licenseActive)
                "Your subscription backs up conversations and long-term memory automatically, so they survive reinstalling Xanadu or moving to a new phone. Everything still works offline; this mirrors, it doesn't replace local storage."
            else
                "Backing up conversations and memory to the cloud is included with a subscription.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        // Information only; the settings it describes are reached from another screen.
        Text("Initiative", style = MaterialTheme.typography.titleMedium)
        // Static text with no control on this screen.
        Text(
            "Xanadu can check your email, calendar and upcoming trips on its own and raise anything that genuinely needs you — and chase you about reminders until they're actually done. Open Briefing → Tune to switch that on and set how insistent it is.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        // The button below is enabled only while the app is still subject to battery optimization.
        Text("Reliability", style = MaterialTheme.typography.titleMedium)
        // Static explanation for the exemption request.
        Text(
            "So scheduled checks (\"every hour\") and reminders actually fire on time, exempt Xanadu from Android's battery optimization — otherwise the system can silently delay or skip them.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // Sends the system request for this package. Once batteryIgnored reads true after a
        // notificationVersion bump, the button is disabled and shows the done label.
        OutlinedButton(
            onClick = {
                context.startActivity(
                    Intent(
                        android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${context.packageName}")
                    )
                )
            },
            enabled = !batteryIgnored.value
        ) { Text(if (batteryIgnored.value) "✓ Battery optimization off" else "Allow background activity") }

        // Shows a total and then one line per usage entry, or a placeholder when none exist.
        Text("Usage & spend", style = MaterialTheme.typography.titleMedium)
        // usage is the snapshot taken at the last usageRefresh change.
        val usage = usageSummary.value
        // With no entries there is no total and no Clear usage button.
        if (usage.isEmpty()) {
            Text(
                "No API usage recorded yet.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            // Total first, then each model broken out below.
            val totalCost = usage.sumOf { it.estimatedCostUsd ?: 0.0 }
            // Entries without a price count as 0 in the total and add a "+" marker. Example:
            // entries priced 0.5 and null give "~$0.50+ (some models have no price estimate) since
            // tracking started…".
            val anyUnpriced = usage.any { it.estimatedCostUsd == null }
            // The total is formatted to two decimals.
            Text(
                "~\$${"%.2f".format(totalCost)}" +
                    (if (anyUnpriced) "+ (some models have no price estimate)" else "") +
                    " since tracking started — rough estimate from token counts, not your actual bill.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // One line for each entry, with input and output tokens summed. Example: 1200 in and
            // 300 out with cost 0.0042 shows "1500 tokens (~$0.004)".
            for (entry in usage) {
                // A null cost prints "(no price data)" instead of an amount.
                val cost = entry.estimatedCostUsd
                // Per-model costs use three decimals, so small amounts still show.
                val costText = if (cost != null) " (~\$${"%.3f".format(cost)})" else " (no price data)"
                // The tokens shown are input plus output.
                Text(
                    "${entry.providerModel}: ${entry.inputTokens + entry.outputTokens} tokens$costText",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Clears the stored usage, then increments usageRefresh so the summary state keyed on
            // it is rebuilt from Settings.
            TextButton(onClick = {
                settings.clearUsage()
                usageRefresh++
            }) { Text("Clear usage") }
        }

        // The button labels show connection state from flags read when the matching version last
        // changed.
        Text("Connected apps", style = MaterialTheme.typography.titleMedium)
        // The connect button only opens the authorization URL built by SpotifyAuth; the connected
        // flag changes here only after the caller bumps spotifyVersion.
        OutlinedButton(onClick = {
            // Opens the Spotify authorization page in the browser.
            val authUrl = SpotifyAuth(settings).buildAuthUrl()
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)))
        }) { Text(if (spotifyConnected.value) "✓ Spotify connected" else "Connect Spotify") }
        // When connected, the state appears both in the button label and in this line.
        if (spotifyConnected.value) {
            Text("✓ Spotify connected", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }

        // Google (Gmail + Calendar): onConnectGoogle starts the connect flow.
        Text(
            "Connect Google to let Xanadu read/send Gmail and manage your Calendar directly.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // Google connection is started entirely by the caller's onConnectGoogle.
        OutlinedButton(onClick = onConnectGoogle) {
            Text(if (googleConnected.value) "✓ Google connected" else "Connect Google")
        }
        // Same duplicate confirmation pattern as Spotify.
        if (googleConnected.value) {
            Text("✓ Google connected", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }

        // Paste-a-key only matters when the brain needs a key; a signed-in
        // ChatGPT brain doesn't, so the button isn't gated on a blank field
        // for it.
        val brainReady = if (provider.usesSignIn) ChatGptAuth.isSignedIn(context) else apiKey.isNotBlank()
        // Start is the only place the key, model and name are stored. A blank model is replaced by
        // provider.defaultModel before saving, and onDone runs only after all four writes.
        Button(
            onClick = {
                // Save the brain settings and leave.
                settings.provider = provider
                settings.apiKey = apiKey
                settings.model = model.ifBlank { provider.defaultModel }
                settings.userName = userName
                onDone()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = brainReady
        ) { Text("Start") }
    }
    }
}
