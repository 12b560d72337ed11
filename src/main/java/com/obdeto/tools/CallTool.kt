/*
 * Turns the agent's call request into a POST to the calls server, then registers the started call
 * with ActiveCallState. The feature setting or its override gates the whole path. The server's
 * reply supplies the id and the secret that ActiveCallState keeps for later hangup and listen-in.
 */
package com.obdeto.tools

import com.obdeto.calls.ActiveCallState
import com.obdeto.data.Settings
import com.obdeto.llm.Http
import org.json.JSONObject

/** The calls server: the WebSocket base of a call; ActiveCallState derives the https form. */
const val CALLS_WS_BASE = "wss://calls.xanadu.example"

/**
 * Has the calls server ring a number and hold the conversation for the user. The call then shows
 * in the chat's in-call bar (Listen in / Hang up) through [ActiveCallState].
 */
class XanaduCallTool(private val settings: Settings) : Tool {
    override val name = "xanadu_call"
    override val description =
        "Place a real phone call that Xanadu conducts itself on the calls server: ask, book, order, " +
        "cancel or arrange something by phone, or (mode 'entertainment') a joke call to someone the " +
        "user knows. The phone stays free; the user can listen in or hang up from the chat. Needs a " +
        "verified number, never an invented one."
    override val parameters = schema(
        Prop("phone", "string", "Number to call in international format, e.g. +442071234567"),
        Prop("goal", "string", "What the call must achieve, with every detail the caller needs"),
        Prop("mode", "string", "'assistant' (default) or 'entertainment'"),
        Prop("recipient_relationship", "string", "For entertainment mode: who they are to the user, e.g. 'my brother'"),
        required = listOf("phone", "goal"),
    )

    override suspend fun execute(args: JSONObject): String {
        // Said plainly with the setting's name, so the agent never quietly opens the dialer instead.
        if (!settings.featureCalls && !settings.callsOverride) {
            return "Xanadu calls are switched off, so no call was placed. Tell the user to turn on " +
                "\"Xanadu Calls (beta)\" in Settings. Do not open the dialer and call that a call."
        }
        // Only surrounding whitespace is trimmed; otherwise the number is sent as the agent gave
        // it.
        val phone = args.getString("phone").trim()
        // The https endpoint is derived from the single WebSocket constant, so both forms always
        // point at the same server. A blank mode becomes 'assistant', and a missing relationship
        // is sent as an empty string.
        val resp = Http.postJson(
            CALLS_WS_BASE.replaceFirst("wss://", "https://") + "/call",
            mapOf("Authorization" to "Bearer ${settings.licenseToken}"),
            JSONObject()
                .put("to", phone)
                .put("goal", args.getString("goal"))
                .put("mode", args.optString("mode").ifBlank { "assistant" })
                .put("recipient_relationship", args.optString("recipient_relationship"))
                .put("user_name", settings.userName)
                .put("device_id", settings.deviceId),
        )
        // The server answers with the call's id and a secret for this call's hangup and listen-in.
        val id = resp.getString("id")
        // The wss base, not the https form, is handed over, since ActiveCallState derives the
        // https form itself. getString throws when id or secret is missing, so such a reply fails
        // the tool before any call state is set.
        ActiveCallState.start(id, CALLS_WS_BASE, resp.getString("secret"))
        return "Calling $phone now (call $id). The call is in progress on the server; the user can " +
            "Listen in or Hang up from the bar in the chat."
    }
}
