package com.obdeto.llm

/** One tool's output, tied back to the call ID the model used. */
data class ToolResultItem(val callId: String, val name: String, val result: String)
