package com.obdeto.data

import android.content.Context
import android.content.SharedPreferences
import com.obdeto.llm.ChatGptAuth
import com.obdeto.llm.ModelCatalog
import java.time.LocalTime
import java.util.UUID
import org.json.JSONObject

/**
 * The app's persistent settings over one SharedPreferences file. Every property reads and
 * writes through, so two instances over the same context always agree.
 */
class Settings(context: Context) {
    /** The application context, safe to keep beyond any activity. */
    val appContext: Context = context.applicationContext

    private val prefs: SharedPreferences =
        appContext.getSharedPreferences("xanadu_settings", Context.MODE_PRIVATE)

    // ── Device ─────────────────────────────────────────────────────────────

    /** A random id for this install, created on first read and kept from then on. */
    val deviceId: String
        get() = prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_id", it).apply()
        }

    // ── Licence ────────────────────────────────────────────────────────────

    /** The licence token from checkout or the email lookup; blank when none. */
    var licenseToken: String
        get() = str("license_token")
        set(value) = put("license_token", value)

    /** The licence server's last answer, cached for offline starts. */
    var licenseActive: Boolean
        get() = prefs.getBoolean("license_active", false)
        set(value) = prefs.edit().putBoolean("license_active", value).apply()

    /** When the licence server last answered (epoch ms), 0 if never. */
    var licenseCheckedAt: Long
        get() = prefs.getLong("license_checked_at", 0L)
        set(value) = prefs.edit().putLong("license_checked_at", value).apply()

    /** Whether the licence includes Xanadu Calls (a feature flag from the licence server). */
    var featureCalls: Boolean
        get() = prefs.getBoolean("feature_calls", false)
        set(value) = prefs.edit().putBoolean("feature_calls", value).apply()

    // ── Brain ──────────────────────────────────────────────────────────────

    /** The chosen brain. The key and model below belong to it. */
    var provider: Provider
        get() = prefs.getString("provider", null)
            ?.let { name -> Provider.entries.firstOrNull { it.name == name } }
            ?: Provider.GEMINI
        set(value) = put("provider", value.name)

    /** The API key of the current [provider]; each brain keeps its own. */
    var apiKey: String
        get() = str("api_key_${provider.name}")
        set(value) = put("api_key_${provider.name}", value)

    /** The model of the current [provider], its default until one is saved. */
    var model: String
        get() = str("model_${provider.name}").ifBlank { provider.defaultModel }
        set(value) = put("model_${provider.name}", value)

    /** How the assistant addresses the user; blank when not given. */
    var userName: String
        get() = str("user_name")
        set(value) = put("user_name", value)

    /** Whether the current brain can be used: signed in for a sign-in brain, else a key is set. */
    val isConfigured: Boolean
        get() = if (provider.usesSignIn) ChatGptAuth.isSignedIn(appContext) else apiKey.isNotBlank()

    // ── Voice ──────────────────────────────────────────────────────────────

    /** Keep listening between turns in a voice conversation. */
    var handsFreeMode: Boolean
        get() = prefs.getBoolean("hands_free", false)
        set(value) = prefs.edit().putBoolean("hands_free", value).apply()

    /** Speak every reply aloud. */
    var autoSpeak: Boolean
        get() = prefs.getBoolean("auto_speak", false)
        set(value) = prefs.edit().putBoolean("auto_speak", value).apply()

    /** Use OpenAI's cloud voice instead of on-device speech. */
    var premiumVoice: Boolean
        get() = prefs.getBoolean("premium_voice", false)
        set(value) = prefs.edit().putBoolean("premium_voice", value).apply()

    /** An OpenAI key used only for speech when the brain is not OpenAI. */
    var ttsOpenAiKey: String
        get() = str("tts_openai_key")
        set(value) = put("tts_openai_key", value)

    /** The OpenAI key for speech: the brain's key when the brain is OpenAI, else [ttsOpenAiKey]. */
    fun voiceApiKey(): String = if (provider == Provider.OPENAI) apiKey else ttsOpenAiKey

    // ── Features and services ──────────────────────────────────────────────

    /** The user's own switch for Xanadu Calls (beta), on top of [featureCalls]. */
    var callsOverride: Boolean
        get() = prefs.getBoolean("calls_override", false)
        set(value) = prefs.edit().putBoolean("calls_override", value).apply()

    /** Keep the floating bubble on screen while the app is in the background. */
    var alwaysBubble: Boolean
        get() = prefs.getBoolean("always_bubble", false)
        set(value) = prefs.edit().putBoolean("always_bubble", value).apply()

    /** Whether the screen-control disclosure has been confirmed once. */
    var shownScreenControlDisclosure: Boolean
        get() = prefs.getBoolean("shown_screen_control_disclosure", false)
        set(value) = prefs.edit().putBoolean("shown_screen_control_disclosure", value).apply()

    /** Record the user's answer to the screen-control disclosure. */
    fun setScreenControlConsented(value: Boolean) =
        prefs.edit().putBoolean("screen_control_consented", value).apply()

    // ── Connected accounts ─────────────────────────────────────────────────

    /** Set after a Google authorization that returned an access token. */
    var googleConnected: Boolean
        get() = prefs.getBoolean("google_connected", false)
        set(value) = prefs.edit().putBoolean("google_connected", value).apply()

    /** Whether Google (Gmail and Calendar) is connected. */
    val isGoogleConnected: Boolean get() = googleConnected

    /** Spotify's short-lived access token. */
    var spotifyAccessToken: String
        get() = str("spotify_access_token")
        set(value) = put("spotify_access_token", value)

    /** Spotify's refresh token; its presence is what counts as connected. */
    var spotifyRefreshToken: String
        get() = str("spotify_refresh_token")
        set(value) = put("spotify_refresh_token", value)

    /** When [spotifyAccessToken] expires (epoch ms). */
    var spotifyTokenExpiresAt: Long
        get() = prefs.getLong("spotify_token_expires_at", 0L)
        set(value) = prefs.edit().putLong("spotify_token_expires_at", value).apply()

    /** The PKCE verifier of a Spotify sign-in in progress, read back when the redirect returns. */
    var spotifyCodeVerifier: String
        get() = str("spotify_code_verifier")
        set(value) = put("spotify_code_verifier", value)

    /** Whether Spotify is connected. */
    val isSpotifyConnected: Boolean get() = spotifyRefreshToken.isNotBlank()

    // ── Cloud sync ─────────────────────────────────────────────────────────

    /** The user's own Turso database URL; blank when not set. */
    var tursoUrl: String
        get() = str("turso_url")
        set(value) = put("turso_url", value)

    /** The auth token of [tursoUrl]. */
    var tursoToken: String
        get() = str("turso_token")
        set(value) = put("turso_token", value)

    /** Whether a Turso database of the user's own is set up. */
    val tursoConfigured: Boolean get() = tursoUrl.isNotBlank() && tursoToken.isNotBlank()

    /** Cursor of the last conversation pull from the cloud (epoch ms). */
    var conversationsPulledAt: Long
        get() = prefs.getLong("conversations_pulled_at", 0L)
        set(value) = prefs.edit().putLong("conversations_pulled_at", value).apply()

    /** Cursor of the last memory pull from the cloud (epoch ms). */
    var memoriesPulledAt: Long
        get() = prefs.getLong("memories_pulled_at", 0L)
        set(value) = prefs.edit().putLong("memories_pulled_at", value).apply()

    // ── Initiative ─────────────────────────────────────────────────────────

    /** Background scans of email, calendar and trips. Off until the user turns it on. */
    var proactiveEnabled: Boolean
        get() = prefs.getBoolean("proactive_enabled", false)
        set(value) = prefs.edit().putBoolean("proactive_enabled", value).apply()

    /** The morning briefing, which runs only while [proactiveEnabled] is on. */
    var briefingEnabled: Boolean
        get() = prefs.getBoolean("briefing_enabled", true)
        set(value) = prefs.edit().putBoolean("briefing_enabled", value).apply()

    /** The hour (0..23) from which the day's briefing may run. */
    var briefingHour: Int
        get() = prefs.getInt("briefing_hour", 8)
        set(value) = prefs.edit().putInt("briefing_hour", value).apply()

    /** ISO date (yyyy-MM-dd) of the last briefing, blank if none. */
    var lastBriefingDate: String
        get() = str("last_briefing_date")
        set(value) = put("last_briefing_date", value)

    /** Hours between background scans. */
    var proactiveIntervalHours: Int
        get() = prefs.getInt("proactive_interval_hours", 4)
        set(value) = prefs.edit().putInt("proactive_interval_hours", value).apply()

    /** When the last background scan finished (epoch ms), 0 if never. */
    var lastProactiveScanAt: Long
        get() = prefs.getLong("last_proactive_scan_at", 0L)
        set(value) = prefs.edit().putLong("last_proactive_scan_at", value).apply()

    /** The user's plain-English standing instructions for what to surface. */
    var proactiveTuning: String
        get() = str("proactive_tuning")
        set(value) = put("proactive_tuning", value)

    /** How insistent reminders are: 0 gentle, 1 normal, 2 persistent. */
    var reminderIntensity: Int
        get() = prefs.getInt("reminder_intensity", 1)
        set(value) = prefs.edit().putInt("reminder_intensity", value).apply()

    /** First hour (0..23) of quiet hours. */
    var quietStartHour: Int
        get() = prefs.getInt("quiet_start_hour", 22)
        set(value) = prefs.edit().putInt("quiet_start_hour", value).apply()

    /** The hour (0..23) at which quiet hours end. */
    var quietEndHour: Int
        get() = prefs.getInt("quiet_end_hour", 7)
        set(value) = prefs.edit().putInt("quiet_end_hour", value).apply()

    /**
     * Whether [now] falls in quiet hours. A start later than the end wraps past midnight
     * (22 to 7 is quiet at 23:00 and at 06:00); equal hours mean no quiet hours at all.
     */
    fun inQuietHours(now: LocalTime = LocalTime.now()): Boolean {
        val start = quietStartHour
        val end = quietEndHour
        val hour = now.hour
        return when {
            start == end -> false
            start < end -> hour in start until end
            else -> hour >= start || hour < end
        }
    }

    // ── Scheduled tasks ────────────────────────────────────────────────────

    /** Recurring background tasks: name to the schedule text shown on the Reminders screen. */
    fun scheduledTasks(): Map<String, String> {
        val json = JSONObject(str("scheduled_tasks").ifBlank { "{}" })
        return json.keys().asSequence().associateWith { json.optString(it) }
    }

    /** Record a recurring task; a task of the same name is replaced. */
    fun addScheduledTask(name: String, schedule: String) {
        val json = JSONObject(str("scheduled_tasks").ifBlank { "{}" })
        put("scheduled_tasks", json.put(name, schedule).toString())
    }

    /** Forget a recurring task and its failure count. */
    fun removeScheduledTask(name: String) {
        val json = JSONObject(str("scheduled_tasks").ifBlank { "{}" })
        json.remove(name)
        put("scheduled_tasks", json.toString())
        clearTaskFailures(name)
    }

    /** Consecutive failed runs of the task [name]. */
    fun taskFailures(name: String): Int = prefs.getInt("task_failures_$name", 0)

    /** Count one more failed run of [name] and return the new count. */
    fun bumpTaskFailures(name: String): Int {
        val count = taskFailures(name) + 1
        prefs.edit().putInt("task_failures_$name", count).apply()
        return count
    }

    /** Reset the failure count of [name] after a successful run. */
    fun clearTaskFailures(name: String) = prefs.edit().remove("task_failures_$name").apply()

    // ── Usage ──────────────────────────────────────────────────────────────

    /** Tokens used by one model of one brain since tracking started, with the estimated cost. */
    data class UsageEntry(
        /** "Brain · model", e.g. "OpenAI · gpt-4o". */
        val providerModel: String,
        val inputTokens: Long,
        val outputTokens: Long,
        /** Estimated US dollars, or null when the model has no price in [ModelCatalog]. */
        val estimatedCostUsd: Double?,
    )

    /**
     * Add one model call's tokens to the running totals of the current brain and [model].
     * The cost is priced at the time of the call from [ModelCatalog].
     */
    fun addUsage(model: String, inputTokens: Int, outputTokens: Int) {
        val brain = provider
        val key = "${brain.label.substringBefore(" (")} · $model"
        val all = JSONObject(str("usage").ifBlank { "{}" })
        val entry = all.optJSONObject(key) ?: JSONObject()
        entry.put("in", entry.optLong("in") + inputTokens)
        entry.put("out", entry.optLong("out") + outputTokens)
        val cost = ModelCatalog.costUsd(brain, model, inputTokens.toLong(), outputTokens.toLong())
        // A model without a price keeps no "cost" at all, so the screen says it has no estimate.
        if (cost != null) entry.put("cost", entry.optDouble("cost", 0.0) + cost)
        put("usage", all.put(key, entry).toString())
    }

    /** The usage totals, one entry per brain and model, in the order they were first used. */
    fun usageSummary(): List<UsageEntry> {
        val all = JSONObject(str("usage").ifBlank { "{}" })
        return all.keys().asSequence().map { key ->
            val e = all.getJSONObject(key)
            UsageEntry(
                providerModel = key,
                inputTokens = e.optLong("in"),
                outputTokens = e.optLong("out"),
                estimatedCostUsd = if (e.has("cost")) e.getDouble("cost") else null,
            )
        }.toList()
    }

    /** Forget all recorded usage. */
    fun clearUsage() = prefs.edit().remove("usage").apply()

    private fun str(key: String): String = prefs.getString(key, "") ?: ""

    private fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()
}
