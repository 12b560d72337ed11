package com.obdeto.llm

import org.json.JSONObject

/** Tool definition handed to the model. */
data class ToolSpec(val name: String, val description: String, val parameters: JSONObject)
