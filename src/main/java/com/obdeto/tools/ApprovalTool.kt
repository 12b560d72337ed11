/*
 * Exposes ApprovalManager to the agent as a tool. execute suspends on the prompt, then turns the
 * user's decision into a reply that tells the agent whether to go ahead.
 */
package com.obdeto.tools

import android.content.Context
import com.obdeto.approval.ApprovalManager
import org.json.JSONObject

/** `request_user_approval`: the user's yes or no on an approval prompt. */
class RequestUserApprovalTool(private val ctx: Context) : Tool {
    override val name = "request_user_approval"
    override val description =
        "Ask the user to approve an irreversible action (purchase, sending a message, confirming a " +
        "booking, deleting, account change) right before the final tap. Shows the summary on an " +
        "approval prompt. Proceed only if it returns APPROVED. It brings Xanadu to the front, so " +
        "reopen the app you were driving afterwards."
    override val parameters = schema(
        Prop("summary", "string", "Exactly what will happen: item, price, payment method, recipient, ..."),
        required = listOf("summary"),
    )

    /**
     * A false from ApprovalManager covers both a refusal and no answer, so in either case the
     * agent is told not to act.
     */
    override suspend fun execute(args: JSONObject): String =
        if (ApprovalManager.request(ctx, args.getString("summary"))) {
            "APPROVED — the user approved. Go ahead with the action."
        } else {
            "NOT APPROVED — the user declined or didn't answer. Do not do it; tell the user it wasn't done."
        }
}
