package com.obdeto.data

/**
 * Table-oriented cloud sync, backend-agnostic. Two modes:
 *  - Direct: the user's own Turso DB.
 *  - Hosted: the hosted cloud, addressed with the license token.
 * Wholly opt-in: with neither configured, every operation is a no-op — fully local.
 *
 * Callers don't pick a backend — they call CloudStore, which routes by Settings.
 */
object CloudStore {

    /**
     * The mode is rebuilt from Settings on every call, so a settings change applies at the next
     * operation.
     */
    private sealed class Mode {
        data class Direct(val client: TursoClient) : Mode()
        data class Hosted(val token: String) : Mode()
    }

    /** Which backend is active for these settings (Direct > Hosted), or none. */
    private fun modeOf(settings: Settings): Mode? = when {
        // Checked first, so a configured Turso DB wins even when a license is also active.
        settings.tursoConfigured -> Mode.Direct(TursoClient.from(settings))
        // Hosted mode needs both an active license and a non-blank token; an active license with a
        // blank token yields no mode, so every call below does nothing.
        settings.licenseActive && settings.licenseToken.isNotBlank() -> Mode.Hosted(settings.licenseToken)
        else -> null
    }

    /** True when a cloud backend (direct or hosted) is active. */
    fun enabled(settings: Settings): Boolean = modeOf(settings) != null

    /** Create the cloud tables in direct mode. No-op otherwise. */
    suspend fun ensureSchema(settings: Settings) {
        // Hosted mode has no schema step here; only direct mode creates tables.
        when (val m = modeOf(settings) ?: return) {
            is Mode.Direct -> TursoSync.ensureSchema(m.client)
            else -> {}
        }
    }

    suspend fun pushConversation(
        settings: Settings,
        id: String, title: String, createdAt: Long, updatedAt: Long,
        deviceId: String, messagesJson: String, historyJson: String,
    ) {
        // With no active mode the push returns without sending anything. Direct calls always pass
        // the owner "self", and hosted calls pass only the token.
        when (val m = modeOf(settings) ?: return) {
            is Mode.Direct -> TursoSync.pushConversation(
                m.client, "self", id, title, createdAt, updatedAt, deviceId, messagesJson, historyJson)
            is Mode.Hosted -> CloudSync.pushConversation(
                m.token, id, title, createdAt, updatedAt, deviceId, messagesJson, historyJson)
        }
    }

    suspend fun markConversationDeleted(settings: Settings, id: String, at: Long) {
        when (val m = modeOf(settings) ?: return) {
            is Mode.Direct -> TursoSync.markConversationDeleted(m.client, "self", id, at)
            is Mode.Hosted -> CloudSync.markConversationDeleted(m.token, id, at)
        }
    }

    /**
     * Both backends return TursoSync.RemoteConversation, so callers handle one shape. With no mode
     * the result is an empty list, not an error.
     */
    suspend fun pullConversations(settings: Settings, since: Long): List<TursoSync.RemoteConversation> =
        when (val m = modeOf(settings) ?: return emptyList()) {
            is Mode.Direct -> TursoSync.pullConversations(m.client, "self", since)
            is Mode.Hosted -> CloudSync.pullConversations(m.token, since)
        }

    suspend fun pushMemory(
        settings: Settings,
        slug: String, name: String, description: String, content: String, updatedAt: Long,
        embedding: FloatArray,
    ) {
        when (val m = modeOf(settings) ?: return) {
            is Mode.Direct -> TursoSync.pushMemory(
                m.client, "self", slug, name, description, content, updatedAt, embedding)
            is Mode.Hosted -> CloudSync.pushMemory(
                m.token, slug, name, description, content, updatedAt, embedding)
        }
    }

    suspend fun markMemoryDeleted(settings: Settings, slug: String, at: Long) {
        when (val m = modeOf(settings) ?: return) {
            is Mode.Direct -> TursoSync.markMemoryDeleted(m.client, "self", slug, at)
            is Mode.Hosted -> CloudSync.markMemoryDeleted(m.token, slug, at)
        }
    }

    suspend fun pullMemories(settings: Settings, since: Long): List<TursoSync.RemoteMemory> =
        when (val m = modeOf(settings) ?: return emptyList()) {
            is Mode.Direct -> TursoSync.pullMemories(m.client, "self", since)
            is Mode.Hosted -> CloudSync.pullMemories(m.token, since)
        }

    /** Semantic memory search by embedding vector; empty when nothing is active. */
    suspend fun searchMemoriesByVector(
        settings: Settings, embedding: FloatArray, limit: Int = 8,
    ): List<TursoSync.RemoteMemory> =
        when (val m = modeOf(settings) ?: return emptyList()) {
            is Mode.Direct -> TursoSync.searchMemoriesByVector(m.client, "self", embedding, limit)
            is Mode.Hosted -> CloudSync.searchMemoriesByVector(m.token, embedding, limit)
        }
}
