package com.obdeto

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.obdeto.approval.ApprovalManager
import com.obdeto.data.Settings
import com.obdeto.google.GoogleAuth
import com.obdeto.license.LicenseGate
import com.obdeto.license.LicenseState
import com.obdeto.lists.ListsStore
import com.obdeto.proactive.Notifier
import com.obdeto.proactive.ReminderStore
import com.obdeto.proactive.SuggestionStore
import com.obdeto.service.OverlayService
import com.obdeto.spotify.SpotifyAuth
import com.obdeto.ui.BriefingScreen
import com.obdeto.ui.ChatScreen
import com.obdeto.ui.ChatViewModel
import com.obdeto.ui.HistoryScreen
import com.obdeto.ui.LicenseScreen
import com.obdeto.ui.ListsScreen
import com.obdeto.ui.RemindersScreen
import com.obdeto.ui.SettingsScreen
import com.obdeto.ui.JadeColorScheme
import com.obdeto.work.scheduleListReminders
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {
    /**
     * Runs on the main dispatcher and is owned by this activity; onDestroy cancels it, so Google
     * and Spotify work still in flight is cancelled along with the activity.
     */
    private val activityScope = CoroutineScope(Dispatchers.Main)

    /**
     * The tick counters carry no meaning beyond changing: each increment is a new state value, so
     * Compose readers of it recompose. resumeTick goes up on every onResume and is passed to
     * SettingsScreen.
     */
    private var resumeTick by mutableIntStateOf(0)
    private var spotifyConnectTick by mutableIntStateOf(0)
    private var googleConnectTick by mutableIntStateOf(0)
    /**
     * Keys the second license LaunchedEffect. It starts at 0 so that effect skips its first run,
     * which the launch-time check already covers.
     */
    private var licenseConnectTick by mutableIntStateOf(0)
    /**
     * Set by handleIntent and cleared by the LaunchedEffect keyed on it. Because it is state,
     * setting it from onNewIntent re-runs that effect in a UI that is already composed.
     */
    private var pendingSuggestionId by mutableStateOf<String?>(null)
    /**
     * Read when the pending id is consumed and then reset to false. handleIntent sets it before
     * the id, so the effect sees the flag that belongs to that id.
     */
    private var pendingSuggestionAct by mutableStateOf(false)

    /** The Play Services Google-consent screen. */
    private val googleConsentLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
            // After the consent sheet closes (granted or not), ask for an access token
            // again; its presence decides whether Google counts as connected.
            activityScope.launch {
                val settings = Settings(this@MainActivity)
                // runCatching turns a thrown error into a failed Result. A null token and an
                // exception both end up as not connected.
                val result = runCatching { GoogleAuth.accessTokenOrNull(this@MainActivity) != null }
                val connected = result.getOrDefault(false)
                // The flag is stored before the tick is bumped, so screens that re-read Settings
                // on the new tick see the updated value.
                settings.googleConnected = connected
                googleConnectTick++
                val code = (result.exceptionOrNull() as? ApiException)?.statusCode
                val ex = result.exceptionOrNull()
                // The checks run in order, and being connected wins. For a null code, ex is null
                // when no token came back, which gives the default text; otherwise the exception's
                // message is shown. Any other status, e.g. 7, gives "Google connect failed (code
                // 7).".
                val msg = when {
                    connected -> "Google connected!"
                    code == CommonStatusCodes.DEVELOPER_ERROR ->
                        "Google sign-in isn't configured for this build. " +
                            "Its signing certificate needs adding to the Google Cloud OAuth client " +
                            "(SHA-1 AC:61:84:48:94:70:1F:7F:E3:F0:88:B5:75:35:76:65:AA:7A:CD:9F)."
                    code == null ->
                        "Google connect didn't complete — ${ex?.message ?: "no access token was returned"}."
                    else -> "Google connect failed (code $code)."
                }
                // Log the status code and exception of a failed connect.
                if (!connected) {
                    Log.w(
                        "XanaduGoogle",
                        "connect failed status=$code ${ex?.javaClass?.simpleName}: ${ex?.message}",
                    )
                }
                Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
            }
        }

    override fun onResume() {
        super.onResume()
        // Bumped before the bubble logic on every return to the foreground, including the first
        // resume after onCreate.
        resumeTick++
        // Start the bubble when the setting is on, stop a running one when it's off.
        if (Settings(this).alwaysBubble) OverlayService.startIfPermitted(this)
        else if (OverlayService.running) OverlayService.stop(this)
    }

    // Keep the bubble running while the app is in the background if the setting is on.
    override fun onStop() {
        super.onStop()
        if (Settings(this).alwaysBubble) OverlayService.startIfPermitted(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope also cancels an unfinished Spotify redirect coroutine, along with
        // its tick bump and Toast.
        activityScope.cancel()
    }

    /** Start the Google authorization flow, showing the consent screen when one is needed. */
    private fun connectGoogle() {
        activityScope.launch {
            try {
                // authorize may throw; the catch below reports the failure. Whether Google counts
                // as connected is only settled here when no resolution is needed.
                val result = GoogleAuth.authorize(this@MainActivity)
                // When a resolution is needed, the result comes back through
                // googleConsentLauncher, which decides the connection by requesting a token.
                if (result.hasResolution()) {
                    // Consent sheet not yet accepted — show it; we'll re-check on return.
                    val pending = result.pendingIntent?.intentSender
                    // With no pending intent, nothing happens: no Toast, no tick and no stored
                    // flag.
                    if (pending != null) {
                        googleConsentLauncher.launch(IntentSenderRequest.Builder(pending).build())
                    }
                } else {
                    // Already authorized.
                    Settings(this@MainActivity).googleConnected = true
                    googleConnectTick++
                    Toast.makeText(this@MainActivity, "Google connected!", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                // Classified the same way as in the launcher. Here, though, a missing code adds
                // nothing, and the exception message is always appended, e.g. "Google connect
                // failed: timeout".
                val code = (e as? ApiException)?.statusCode
                val msg = if (code == CommonStatusCodes.DEVELOPER_ERROR) {
                    "Google sign-in isn't configured for this build. " +
                        "Its signing certificate needs adding to the Google Cloud OAuth client " +
                        "(SHA-1 AC:61:84:48:94:70:1F:7F:E3:F0:88:B5:75:35:76:65:AA:7A:CD:9F)."
                } else {
                    "Google connect failed${code?.let { " (code $it)" } ?: ""}: ${e.message}"
                }
                Log.w("XanaduGoogle", "authorize failed status=${code} ${e.javaClass.simpleName}: ${e.message}")
                Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Ask for all runtime permissions in one combined prompt up front.
        val wanted = mutableListOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE,
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is requested only
        // there.
        if (Build.VERSION.SDK_INT >= 33) wanted += Manifest.permission.POST_NOTIFICATIONS
        // The Activity Result API requires registration before the activity is STARTED, hence
        // onCreate. The callback is empty, so denials are not acted on here.
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
            .launch(wanted.toTypedArray())

        // The Lists, Reminders and Briefing screens read these stores without loading them.
        ListsStore.init(this)
        // Loaded before setContent so the screens can read the stores directly.
        ReminderStore.load(this)
        SuggestionStore.load(this)
        // Background notifications need their channels, and the list resets and nags their work.
        Notifier.ensureChannels(this)
        // Runs on every onCreate, including activity recreation.
        scheduleListReminders(this)

        // Called before setContent. A suggestion id set here is only state until the
        // LaunchedEffect picks it up on first composition, while an approval prompt can appear
        // before any content.
        handleIntent(intent)

        setContent {
            MaterialTheme(colorScheme = JadeColorScheme) {
                Surface {
                    // remember keeps one Settings object across recompositions instead of building
                    // one on each pass.
                    val settings = remember { Settings(this) }
                    // License gate: the cached state decides the first frame; the
                    // check re-runs at launch and after a license token arrives.
                    var unlocked by remember { mutableStateOf(settings.licenseActive) }
                    // Runs once when the content enters composition, and the result replaces the
                    // cached flag. Only INACTIVE locks the app; any other state unlocks it.
                    LaunchedEffect(Unit) { unlocked = LicenseGate.check(settings) != LicenseState.INACTIVE }
                    LaunchedEffect(licenseConnectTick) {
                        if (licenseConnectTick > 0) {
                            // The guard skips the initial key 0. Each later increment from a
                            // license deep link runs the check again.
                            unlocked = LicenseGate.check(settings) != LicenseState.INACTIVE
                        }
                    }
                    // remember uses this value only on first composition, so a later change to
                    // isConfigured does not move the user.
                    val initial = if (settings.isConfigured) Screen.CHAT else Screen.SETTINGS
                    // screen and cameFromHistory use remember, not rememberSaveable, so they
                    // restart when the activity is recreated. The activity-scoped ChatViewModel
                    // keeps its state through a configuration change.
                    var screen by remember { mutableStateOf(initial) }
                    // Whether the open conversation was reached from History — back then
                    // returns there instead of closing the app.
                    var cameFromHistory by remember { mutableStateOf(false) }
                    val model: ChatViewModel = viewModel()

                    // A pending suggestion opens the briefing, or, when the act flag was
                    // set, is handed to Xanadu in the chat.
                    LaunchedEffect(pendingSuggestionId) {
                        // Clearing the key below re-launches this effect with null, and that run
                        // returns here without doing anything.
                        val id = pendingSuggestionId ?: return@LaunchedEffect
                        pendingSuggestionId = null
                        // Reloads from storage before the lookup, so a suggestion saved after
                        // onCreate's load can still be found by id.
                        SuggestionStore.load(this@MainActivity)
                        val suggestion = SuggestionStore.byId(id)
                        // An id that is no longer found opens the briefing, even when the act flag
                        // is set.
                        if (suggestion != null && pendingSuggestionAct) {
                            actOnSuggestion(model, { screen = it }, suggestion)
                        } else {
                            screen = Screen.BRIEFING
                        }
                        pendingSuggestionAct = false
                    }

                    // While locked, only LicenseScreen is shown. The screen state is kept, so
                    // unlocking returns to whatever screen was current.
                    if (!unlocked) {
                        LicenseScreen(settings, onUnlocked = { unlocked = true })
                    } else when (screen) {
                        Screen.SETTINGS -> SettingsScreen(
                            settings,
                            spotifyConnectTick,
                            resumeTick,
                            googleConnectTick,
                            onConnectGoogle = ::connectGoogle,
                            onDone = { screen = Screen.CHAT },
                        )
                        // Opening a conversation marks it as reached from History. Only
                        // onNewConversation clears that mark.
                        Screen.HISTORY -> HistoryScreen(
                            vm = model,
                            onBack = { screen = Screen.CHAT },
                            onOpen = { id ->
                                model.openConversation(id)
                                cameFromHistory = true
                                screen = Screen.CHAT
                            },
                        )
                        // onDismiss dismisses every live suggestion, one id at a time. onAct takes
                        // the same path as a notification with the act flag.
                        Screen.BRIEFING -> BriefingScreen(
                            onBack = { screen = Screen.CHAT },
                            onAct = { suggestion -> actOnSuggestion(model, { screen = it }, suggestion) },
                            onDismiss = { SuggestionStore.live().forEach { SuggestionStore.dismiss(it.id) } },
                            onCustomise = { screen = Screen.REMINDERS },
                        )
                        Screen.LISTS -> ListsScreen(onBack = { screen = Screen.CHAT })
                        Screen.REMINDERS -> RemindersScreen(settings, onBack = { screen = Screen.CHAT })
                        Screen.CHAT -> {
                            // Back in a history-opened conversation returns to History
                            // rather than closing the app.
                            BackHandler(enabled = cameFromHistory) { screen = Screen.HISTORY }
                            // The BackHandler above is composed only on this screen. On other
                            // screens back does not go to History.
                            ChatScreen(
                                vm = model,
                                onOpenSettings = { screen = Screen.SETTINGS },
                                onOpenHistory = { screen = Screen.HISTORY },
                                onNewConversation = {
                                    model.newConversation()
                                    cameFromHistory = false
                                },
                                onOpenBriefing = { screen = Screen.BRIEFING },
                                onOpenTools = { screen = Screen.LISTS },
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest intent, which handleIntent then
        // mutates by removing the extras it has handled.
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * Ask the user to approve a pending action: a biometric or device-credential
     * prompt when available, otherwise a dialog. The answer goes to [ApprovalManager].
     */
    private fun showApprovalPrompt(summary: String) {
        // Checks the same authenticator combination the prompt uses. The dialog is used whenever
        // the device cannot satisfy it, e.g. no enrolled biometric and no secure lock screen.
        val canPrompt = BiometricManager.from(this).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL,
        ) == BiometricManager.BIOMETRIC_SUCCESS

        if (!canPrompt) {
            // Every way of closing the dialog resolves the request: Approve resolves true, while
            // Cancel, back or a tap outside resolve false.
            AlertDialog.Builder(this)
                .setTitle("Approve this action?")
                .setMessage(summary)
                .setPositiveButton("Approve") { _, _ -> ApprovalManager.resolve(true) }
                .setNegativeButton("Cancel") { _, _ -> ApprovalManager.resolve(false) }
                .setOnCancelListener { ApprovalManager.resolve(false) }
                .show()
            return
        }

        // BiometricPrompt takes a FragmentActivity, which is why this class extends one.
        BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                // onAuthenticationFailed is not overridden, so a single rejected attempt leaves
                // the prompt open. Only success or an error, including the user cancelling,
                // resolves the request.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    ApprovalManager.resolve(true)
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    ApprovalManager.resolve(false)
                }
            },
        ).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Approve this action?")
                .setSubtitle("Xanadu will only proceed if you approve")
                .setDescription(summary)
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                )
                .build(),
        )
    }

    /**
     * Route an incoming intent: an approval request, a pending suggestion, or one of
     * the app's own obdeto:// deep links (license return, Spotify OAuth callback).
     */
    private fun handleIntent(intent: Intent?) {
        // An action waiting for the user's approval.
        intent?.getStringExtra("xanadu_approval_request")?.let { summary ->
            intent.removeExtra("xanadu_approval_request")
            // Any app can start this activity with the extra; only the app's own waiting request is shown.
            if (ApprovalManager.isPending(summary)) showApprovalPrompt(summary)
            // Returns even when the summary is not pending, so an approval intent is never also
            // handled as a suggestion or a deep link.
            return
        }
        // A suggestion to open; the flag says whether to also act on it.
        intent?.getStringExtra("suggestion_id")?.let { id ->
            intent.removeExtra("suggestion_id")
            // Each extra is removed after it is read, so handling the same Intent object again
            // does not repeat the action.
            pendingSuggestionAct = intent.getBooleanExtra("act_on_suggestion", false)
            intent.removeExtra("act_on_suggestion")
            pendingSuggestionId = id
            return
        }
        // An intent with no extras of interest and no data is ignored.
        val data = intent?.data ?: return
        if (data.scheme != "obdeto") return // only our own scheme; skip other deep links

        when (data.host) {
            // Return from checkout with a license token.
            "license" -> {
                val token = data.getQueryParameter("token")
                // A missing or blank token only shows a Toast; nothing is stored and the gate is
                // not re-run.
                if (token.isNullOrBlank()) {
                    Toast.makeText(this, "Checkout didn't return a license key.", Toast.LENGTH_LONG).show()
                    return
                }
                // The token is stored first, so the re-run check, which is given this Settings,
                // can see it.
                Settings(this).licenseToken = token
                licenseConnectTick++ // re-runs the gate LaunchedEffect
                Toast.makeText(this, "Payment received — unlocking Xanadu…", Toast.LENGTH_LONG).show()
            }
            "callback" -> activityScope.launch {
                // handleRedirect returns a Result. The tick is bumped whether it succeeded or
                // failed, so SettingsScreen recomposes either way.
                val result = SpotifyAuth(Settings(this@MainActivity)).handleRedirect(data)
                spotifyConnectTick++
                val msg = result.exceptionOrNull()?.let { "Spotify connect failed: ${it.message}" }
                    ?: "Spotify connected!"
                Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Switch to the chat and send Xanadu a prompt to handle the suggestion now.
     */
    private fun actOnSuggestion(
        model: ChatViewModel,
        setScreen: (Screen) -> Unit,
        suggestion: SuggestionStore.Suggestion,
    ) {
        // Switches the screen before sending, so the chat is showing while the prompt goes out.
        setScreen(Screen.CHAT)
        // With title "Call back", body "Re: quote", a blank detail and sourceKey "k1", the prompt
        // reads: header line, blank line, "Call back", "Re: quote", blank line, "(reference: k1)",
        // then the instruction line. A non-blank detail adds a blank line and the detail after the
        // body.
        val prompt = buildString {
            appendLine("Handle this, which you raised with me earlier:")
            appendLine()
            appendLine(suggestion.title)
            append(suggestion.body)
            if (suggestion.detail.isNotBlank()) {
                appendLine()
                appendLine()
                append(suggestion.detail)
            }
            appendLine()
            appendLine()
            append("(reference: ${suggestion.sourceKey})")
            append("\nDo it now. Show me anything you're about to send before sending it, and call resolve_suggestion when it's actually done.")
        }
        // The prompt goes into the conversation currently open in the model, not a new one.
        model.send(prompt)
    }
}
