/*
 * Maps the provider chosen in Settings to a configured LlmClient. Anthropic gets a fast client and
 * a capable client wrapped in routing. The other three providers share OpenAiClient with different
 * endpoints and token sources. Settings are read once per call, so a changed key or model only
 * takes effect on the next call.
 */
package com.obdeto.llm

import com.obdeto.data.Provider
import com.obdeto.data.Settings

/** Builds the model client for the brain chosen in Settings. */
object LlmFactory {
    /**
     * Model the Anthropic brain starts every run on; [AutoRoutingLlmClient] moves to the chosen
     * model once a non-clerical tool is asked for.
     */
    private const val ANTHROPIC_FAST_MODEL = "claude-3-5-haiku-20241022"

    /**
     * The client for the current brain, with its key (or, for the sign-in brain, the signed-in
     * token) and model. A blank model falls back to the brain's default. A missing key is not
     * checked here: the API refuses the request, and that error reaches the chat.
     */
    fun fromSettings(settings: Settings): LlmClient {
        val provider = settings.provider
        val key = settings.apiKey
        // A blank or whitespace-only model setting uses provider.defaultModel. Any other text goes
        // to the API unchanged, even when it is not in ModelCatalog.
        val model = settings.model.ifBlank { provider.defaultModel }
        return when (provider) {
            Provider.ANTHROPIC -> AutoRoutingLlmClient(
                fast = AnthropicClient(key, ANTHROPIC_FAST_MODEL),
                capable = AnthropicClient(key, model),
            )
            // The lambda captures the key read above, so this client keeps that key for its whole
            // lifetime.
            Provider.OPENAI -> OpenAiClient("https://api.openai.com/v1/chat/completions", model) { key }
            Provider.GEMINI ->
                OpenAiClient("https://generativelanguage.googleapis.com/v1beta/openai/chat/completions", model) { key }
            // The token is read per request, so one renewed meanwhile is used.
            Provider.CHATGPT -> OpenAiClient("https://api.openai.com/v1/chat/completions", model) {
                ChatGptAuth.accessToken(settings.appContext)
            }
        }
    }
}
