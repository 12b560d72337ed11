/*
 * Holds the fixed list of models each provider offers and turns token counts into a dollar
 * estimate from those prices. costUsd looks a model up by exact id in the same lists the menu
 * shows. A model id that is not listed, or any model on the ChatGPT plan, therefore has no
 * estimate.
 */
package com.obdeto.llm

import com.obdeto.data.Provider

/**
 * One model in the settings menu. Prices are US dollars per million tokens, null where the
 * brain's use is not billed per token (the ChatGPT plan) or no price is known.
 */
data class ModelOption(
    /** Model id sent to the API. */
    val id: String,
    /** Name shown in the field. */
    val name: String,
    /** One-line note shown beside the name in the menu. */
    val note: String,
    val inputUsdPerMillion: Double? = null,
    val outputUsdPerMillion: Double? = null,
) {
    /** What a menu shows for this option. */
    val label: String get() = name
}

/** The curated model menu of each brain, and the prices the usage estimate uses. */
object ModelCatalog {
    /** The models offered for [provider], its default first. */
    fun options(provider: Provider): List<ModelOption> = when (provider) {
        // Order matters: the first entry of each list is the one options documents as the default.
        Provider.GEMINI -> listOf(
            ModelOption("gemini-2.5-flash", "Gemini 2.5 Flash", "fast, free tier", 0.30, 2.50),
            ModelOption("gemini-2.5-pro", "Gemini 2.5 Pro", "smartest", 1.25, 10.00),
            ModelOption("gemini-2.0-flash", "Gemini 2.0 Flash", "cheapest", 0.10, 0.40),
        )
        Provider.OPENAI -> listOf(
            ModelOption("gpt-4o", "GPT-4o", "balanced", 2.50, 10.00),
            ModelOption("gpt-4o-mini", "GPT-4o mini", "fast and cheap", 0.15, 0.60),
            ModelOption("gpt-4.1", "GPT-4.1", "strong with tools", 2.00, 8.00),
            ModelOption("gpt-4.1-mini", "GPT-4.1 mini", "cheap, good with tools", 0.40, 1.60),
        )
        Provider.ANTHROPIC -> listOf(
            ModelOption("claude-sonnet-4-20250514", "Claude Sonnet 4", "best all-rounder", 3.00, 15.00),
            ModelOption("claude-opus-4-20250514", "Claude Opus 4", "most capable, pricey", 15.00, 75.00),
            ModelOption("claude-3-5-haiku-20241022", "Claude Haiku 3.5", "fast and cheap", 0.80, 4.00),
        )
        // Billed to the ChatGPT plan, so there is no per-token price.
        Provider.CHATGPT -> listOf(
            ModelOption("gpt-4o", "GPT-4o", "on your ChatGPT plan"),
            ModelOption("gpt-4o-mini", "GPT-4o mini", "on your ChatGPT plan, faster"),
        )
    }

    /**
     * Estimated cost in US dollars of [inputTokens] and [outputTokens] on [model] of [provider],
     * or null when that model has no price here.
     */
    fun costUsd(provider: Provider, model: String, inputTokens: Long, outputTokens: Long): Double? {
        // Ids are compared exactly, so a difference in case or spacing gives null.
        val option = options(provider).firstOrNull { it.id == model } ?: return null
        // Either price being null makes the whole estimate null, not a partial sum.
        val inPrice = option.inputUsdPerMillion ?: return null
        val outPrice = option.outputUsdPerMillion ?: return null
        // Example: 200000 input and 10000 output tokens on a model priced 3.00/15.00 give (600000
        // + 150000) / 1000000 = 0.75 dollars.
        return (inputTokens * inPrice + outputTokens * outPrice) / 1_000_000.0
    }
}
