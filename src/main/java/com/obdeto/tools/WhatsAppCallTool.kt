package com.obdeto.tools

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import com.obdeto.service.ScreenControlService
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Places a WhatsApp voice/video call to a named contact through the call
 * shortcuts WhatsApp publishes in the contacts Data table, then VERIFIES on
 * screen that it's really ringing.
 *
 * Launching the shortcut can report success without the call starting, so
 * after firing we read the screen and check that WhatsApp is really in a
 * call — and if not, we say so instead of telling the user it's ringing.
 *
 * Name matching is strict (every query word must appear as a whole word) and
 * AMBIGUITY MEANS STOP: if the request matches several distinct WhatsApp
 * contacts we call nobody and ask the agent to clarify.
 */
class WhatsAppCallTool(private val ctx: Context) : Tool {
    override val name = "whatsapp_call"
    override val description =
        "Place a WhatsApp voice (or video) call. Use this whenever the user " +
        "says to call somebody ON WhatsApp — you CAN do this, never say " +
        "WhatsApp calls aren't possible. Pass the person's name (a rough or " +
        "partial name is fine) and, if you already have it from find_contact, " +
        "their number too. If it replies NOT CALLING YET, follow the " +
        "screen-control steps it gives to finish the call. For a normal " +
        "cellular call use phone_call; to have Xanadu do the talking, use xanadu_call."
    override val parameters = schema(
        Prop("name", "string", "Contact name, as the user said it or as saved in Contacts"),
        Prop("phone", "string", "Optional: their number in international format, if known"),
        Prop("video", "boolean", "true for a video call, false/omitted for a voice call"),
        required = listOf("name"),
    )

    override suspend fun execute(args: JSONObject): String {
        // Without READ_CONTACTS we can't see WhatsApp's call shortcuts at all.
        if (ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return "Contacts permission isn't granted, and WhatsApp calls " +
                "are placed through the contact entry. Ask the user to allow " +
                "Contacts, then try again."
        }

        // Without the Phone permission WhatsApp blocks the call, so open this
        // app's settings page and tell the agent how to grant it.
        if (ctx.checkSelfPermission(Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // A failure to open settings is ignored, and the same instructions are returned either
            // way.
            try {
                launch(ctx, Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", ctx.packageName, null)))
            } catch (e: Throwable) {}
            return "WhatsApp blocks the call because Xanadu doesn't have the " +
                "Phone permission yet. I've opened this app's settings page — " +
                "tell the user to go to Permissions → Phone → Allow, then ask " +
                "again and it will work."
        }

        val video = args.optBoolean("video", false)
        val kind = if (video) "video" else "voice"
        val mimeSuffix = if (kind == "video") "video.call" else "voip.call"

        // WhatsApp Messenger AND WhatsApp Business publish separate shortcut
        // MIME types; accept either.
        val waPackages = listOf("com.whatsapp", "com.whatsapp.w4b")
        val mimeToPkg = LinkedHashMap<String, String>()
        // Insertion order is kept. The keys become the query's selection args, and place() maps a
        // row's MIME back to its package.
        for (pkg in waPackages) mimeToPkg["vnd.android.cursor.item/vnd.$pkg.$mimeSuffix"] = pkg
        val queryName = args.getString("name").trim()
        // Digits only. A missing phone gives "", which skips the number match.
        val wantedDigits = args.optString("phone").filter { it.isDigit() }

        // Collect every WhatsApp call shortcut (data1 = the WhatsApp id, number before '@').
        val rows = ArrayList<CallRow>()
        // A failed query leaves rows empty, so the result reads as if WhatsApp had synced no
        // shortcuts.
        runCatching {
            ctx.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.Data._ID, ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.Data.DATA1, ContactsContract.Data.MIMETYPE),
                "${ContactsContract.Data.MIMETYPE} IN (${mimeToPkg.keys.joinToString(",") { "?" }})",
                mimeToPkg.keys.toTypedArray(), null
            )?.use { c ->
                while (c.moveToNext()) {
                    // Rows without a display name are skipped, because they can never name-match.
                    val name = c.getString(1) ?: continue
                    rows += CallRow(c.getLong(0), name, c.getString(2) ?: "", c.getString(3))
                }
            }
        }

        /** Normalised, non-empty words of a name, for whole-word matching. */
        fun wordsOf(s: String) = s.split(Regex("[\\s,._-]+"))
            .map { norm(it) }.filter { it.length > 0 }
        val qWords = wordsOf(queryName)

        // BY NUMBER — exact, and the only unambiguous way. If the user (or a
        // prior find_contact) gave a phone number and it matches a WhatsApp
        // shortcut's number, that shortcut IS the contact; no fuzziness.
        if (wantedDigits.length >= 8) {
            // Trimming leading zeros and keeping the last 9 digits lets trunk and international
            // prefixes differ, e.g. "0044 7911 123456" gives "447911123456", then "911123456",
            // which matches a shortcut id starting "447911123456". This only runs when at least 8
            // digits were given.
            val tail = wantedDigits.trimStart('0').takeLast(9)
            // The first row in query order wins. Rows from both WhatsApp apps, or different
            // contacts, can share the same tail.
            val hit = rows.firstOrNull { row ->
                row.jid.substringBefore('@').endsWith(tail)
            }
            if (hit != null) {
                // A number can belong to somebody else's WhatsApp, so a number
                // hit must NAME-match too; otherwise ask instead of ringing
                // the wrong person.
                if (qWords.isNotEmpty()) {
                    val rowWords = wordsOf(hit.display)
                    // One shared whole word is enough here, since the number already picked the
                    // row.
                    if (qWords.any { it in rowWords }) {
                        return place(mimeToPkg, kind, video, hit)
                    }
                    return ask(listOf(hit), "that number belongs to a different " +
                        "WhatsApp contact than \"$queryName\"")
                }
                // An empty name (only separators) gives no words, so the number alone decides.
                return place(mimeToPkg, kind, video, hit)
            }
        }

        if (qWords.isNotEmpty()) {
            // Every query word must appear as a WHOLE word among the row's
            // words; extra saved words around them are allowed.
            val matching = rows.filter { row ->
                val rw = wordsOf(row.display)
                qWords.all { it in rw }
            }
            // Exact means the same words in the same order, so "Ann" picks "Ann" over "Ann Lee"
            // when both exist.
            val exact = matching.filter { wordsOf(it.display) == qWords }
            when {
                // Distinct is counted by display name, so one contact with shortcuts from both
                // WhatsApp apps still counts as a single match. The first such row is the one
                // placed.
                exact.distinctBy { it.display }.size == 1 ->
                    return place(mimeToPkg, kind, video, exact.first())
                matching.distinctBy { it.display }.size == 1 ->
                    return place(mimeToPkg, kind, video, matching.first())
                matching.distinctBy { it.display }.size > 1 ->
                    // Silent wrong-pick = wrong-person call. Refuse and ask.
                    return ask(matching,
                        "several WhatsApp contacts match \"$queryName\"")
                // No whole-word match: a near-spelling is "probably intended
                // but don't guess" — surface the closest few, call nobody.
                rows.isNotEmpty() -> run {
                    // A row is near if all its words appear in the query (query "Ann Lee Smith",
                    // saved "Ann Lee"), or if any word is within maxOf(1, length / 4) edits of a
                    // query word of 4+ letters: 1 edit for 4–7 letters, 2 for 8–11. If nothing is
                    // near, the code falls through to the number handoff below.
                    val near = rows.filter { row ->
                        val rw = wordsOf(row.display)
                        rw.isNotEmpty() && (rw.all { it in qWords } ||
                            rw.any { a -> qWords.any { b ->
                                b.length >= 4 && editDistance(a, b) <=
                                    maxOf(1, b.length / 4)
                            } })
                    }
                    if (near.isNotEmpty()) {
                        return ask(near, "no WhatsApp contact is called exactly " +
                            "\"$queryName\"; closest")
                    }
                }
            }
        }

        // Last resort: no usable WhatsApp shortcut. Look up a saved phone
        // number so the WhatsApp chat can be opened directly.
        var handoffPhone = args.optString("phone").trim()
        // A number search runs only when no phone was given and the name has words.
        if (handoffPhone.isEmpty() && qWords.isNotEmpty()) {
            val found = LinkedHashMap<String, String>()
            runCatching {
                ctx.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER),
                    null, null, null
                )?.use { c -> while (c.moveToNext()) {
                    val n = c.getString(0) ?: continue
                    // Apply the same strict whole-word rule to number fallbacks.
                    val nw = wordsOf(n)
                    // Keyed by display name with putIfAbsent, so a contact with several numbers
                    // keeps only its first.
                    if (qWords.all { it in nw }) found.putIfAbsent(n, c.getString(1) ?: "")
                } }
            }
            // If several different names match, no number is chosen and the search-in-app steps
            // are returned instead.
            if (found.size == 1) handoffPhone = found.values.first()
        }

        val why = if (rows.isEmpty()) {
            "WhatsApp hasn't synced any call shortcuts into this phone's contacts"
        } else {
            "WhatsApp hasn't published a call shortcut for \"$queryName\" in the phone's contacts"
        }
        // Screen-control steps for placing the call from the chat header.
        val callSteps = "then read_screen and tap the call icon in the chat " +
            "header (top right — labelled 'Voice call', 'Video call' or just " +
            "'Call'; if tapping 'Call' opens a small menu, tap '" +
            (if (video) "Video" else "Voice") + " call' in it). The button IS " +
            "there on every WhatsApp chat — if you don't see it, read_screen " +
            "again; do NOT tell the user this person has no call button or " +
            "that WhatsApp calls aren't possible."
        // Only numbers in international form (leading "+" or "00") are handed to wa.me.
        if (handoffPhone.isNotEmpty() && (handoffPhone.startsWith("+") ||
                handoffPhone.startsWith("00"))) {
            // "+44 7911 123456" gives "447911123456", and "0044…" also gives "44…".
            val num = handoffPhone.filter { it.isDigit() }.removePrefix("00")
            val wa = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$num"))
                .setPackage("com.whatsapp")
            // If the chat cannot be opened, this falls through to the open_app instructions.
            if (launch(ctx, wa).startsWith("OK")) {
                return "NOT CALLING YET — $why, so I've opened the WhatsApp " +
                    "chat instead. Finish the call with screen control: $callSteps"
            }
        }
        return "NOT CALLING YET — $why, so place it through the app: " +
            "open_app(\"WhatsApp\"), tap search, type \"$queryName\", open " +
            "their chat, $callSteps"
    }

    /** Open the chosen shortcut and take over the screen to verify. */
    private suspend fun place(
        mimeToPkg: Map<String, String>, kind: String, video: Boolean, row: CallRow
    ): String {
        val waMime = row.mime
        // row.mime always came from a query filtered on these keys, so the lookup finds it.
        val waPackage = mimeToPkg.getValue(waMime)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(ContentUris.withAppendedId(
                ContactsContract.Data.CONTENT_URI, row.id), waMime)
            .setPackage(waPackage)
        val r = launch(ctx, intent)
        // A launch result not starting with "OK" is passed back unchanged, and no screen check is
        // attempted.
        if (!r.startsWith("OK")) return r

        // screen_control off → we can't confirm; don't claim success blindly.
        val svc = ScreenControlService.instance
            ?: return "Asked WhatsApp to start a $kind call to ${row.display}, " +
                "but screen control is off so I can't see whether it is " +
                "actually ringing. Tell the user you've sent the request and " +
                "to check their phone — do NOT say it's ringing."

        // Poll the screen for confirmation: WhatsApp in front with call UI.
        val inCall = listOf("calling", "ringing", "end call", "leave call", "hang up")
        var last = ""
        // At most 4 polls 1.2 s apart, about 4.8 s, before giving up on confirmation.
        repeat(4) {
            delay(1200)
            last = svc.describeScreen()
            // Both conditions must hold. Call words on another app's screen, or WhatsApp without
            // call UI, do not count. The word match ignores case.
            if (last.startsWith("App: $waPackage") &&
                inCall.any { last.contains(it, true) }) {
                return "OK — WhatsApp is now ringing ${row.display} " +
                    "($kind call, confirmed on screen)."
            }
        }
        // "last" holds the final poll, so the verdict reflects the screen as it was about 4.8 s
        // after launch.
        if (!last.startsWith("App:")) {
            // describeScreen returned a diagnostic instead of a screen tree.
            // Can't confirm, so say exactly what happened instead of guessing.
            return "Asked WhatsApp to start a $kind call to ${row.display}, " +
                "but I couldn't read the screen to confirm it's ringing " +
                "($last). Tell the user to check their phone — do NOT say " +
                "it's ringing."
        }
        return if (last.startsWith("App: $waPackage")) {
            // WhatsApp came to front but no call screen — the shortcut fired
            // yet the call didn't start. Tell the agent to finish it by hand.
            "THE CALL HAS NOT STARTED — WhatsApp opened for ${row.display} " +
                "but no call screen is showing. Do NOT tell the user it's " +
                "calling. Finish it with screen control: if there is a " +
                "confirmation or permission prompt, handle it; otherwise tap " +
                "the call icon in the chat header (open ${row.display}'s chat " +
                "first if you aren't in it). Screen now:\n$last"
        } else {
            // WhatsApp never came to the foreground — the shortcut was
            // blocked or ignored. Route around it.
            "THE CALL HAS NOT STARTED — WhatsApp never came to the front, so " +
                "the phone blocked or ignored the request. Do NOT tell the " +
                "user it's calling. Place it through the app instead: " +
                "open_app(\"WhatsApp\"), search \"${row.display}\", open their " +
                "chat, read_screen, tap the call icon in the header (then " +
                "'${if (video) "Video" else "Voice"} call' if a menu opens), " +
                "and read_screen again to confirm it's ringing. Screen now:\n$last"
        }
    }

    /** Refusal + candidate list, so the agent asks the user instead of guessing. */
    private fun ask(rows: List<CallRow>, reason: String): String =
        "DID NOT CALL — $reason: " +
            rows.map { it.display }.distinct().take(8).joinToString(", ") +
            ". Ask the user which one they mean, then call whatsapp_call " +
            "again with that exact name."
}
