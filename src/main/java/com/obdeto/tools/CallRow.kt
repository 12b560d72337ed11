package com.obdeto.tools

/** One WhatsApp call-shortcut row from the contacts Data table. */
internal class CallRow(
    val id: Long,
    val display: String,     // contact display name
    val jid: String,         // data1 — the WhatsApp id, phone number before '@'
    val mime: String
)
