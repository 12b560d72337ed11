package com.obdeto.license

import com.obdeto.data.Settings
import com.obdeto.llm.Http
import java.net.URLEncoder
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Entitlement gate.
 *  - Fail OPEN on network/parse errors IF the last known state was "active"
 *    within the grace window (3 days); otherwise inactive.
 */

const val LICENSE_API_BASE = "https://license-server.example/api"

/**
 * 72 hours, i.e. 259,200,000 ms, measured from the last successful server check.
 */
private const val OFFLINE_GRACE_MS = 72 * 60 * 60 * 1000L

object LicenseGate {
    /** Returns current state; refreshes cache on success. Never throws. */
    suspend fun check(settings: Settings): LicenseState {
        val token = settings.licenseToken
        // A blank token never reaches the network.
        if (token.isBlank()) return LicenseState.INACTIVE
        return try {
            val resp = withTimeout(8_000) {
                // The token is URL-encoded so reserved characters cannot break the query string.
                Http.getJson("$LICENSE_API_BASE/entitlement?token=${URLEncoder.encode(token, "UTF-8")}")
            }
            val active = resp.optBoolean("active", false)
            // A successful reply overwrites the cache even when inactive, so later offline checks
            // then fail closed.
            settings.licenseActive = active
            settings.licenseCheckedAt = System.currentTimeMillis()
            // Cache server-granted feature flags.
            resp.optJSONObject("features")?.let {
                settings.featureCalls = it.optBoolean("calls", false)
            }
            if (active) LicenseState.ACTIVE else LicenseState.INACTIVE
        } catch (e: TimeoutCancellationException) {
            offlineFallback(settings)
        } catch (e: Exception) {
            offlineFallback(settings)
        }
    }

    private fun offlineFallback(settings: Settings): LicenseState {
        val recent = System.currentTimeMillis() - settings.licenseCheckedAt < OFFLINE_GRACE_MS
        // Offline yields UNKNOWN_OFFLINE, never ACTIVE, so callers can tell a cached result from a
        // confirmed one.
        return if (settings.licenseActive && recent) LicenseState.UNKNOWN_OFFLINE else LicenseState.INACTIVE
    }
}
