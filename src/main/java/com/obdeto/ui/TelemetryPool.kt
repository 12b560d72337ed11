package com.obdeto.ui

import kotlin.random.Random

// Pool of made-up telemetry lines; next() builds a fresh random line on every call.
internal object TelemetryPool {

    private val nodes = listOf(
        "jp.tokyo.node_04",
        "jp.osaka.edge_11",
        "eu.lon.relay_02",
        "ws.gateway:18789",
        "tls.session_9f2c",
        "core.screenreader",
    )

    // Japanese tokens shown in the translation lines.
    private val jp = listOf("豚骨", "焼きそば", "菜食", "予約", "営業中", "揚げ出し豆腐")

    /**
     * nextInt(7) yields 0 to 6, and 6 falls to the fixed handshake line. Upper bounds below are
     * exclusive, so conf runs from 0.84 to 0.98.
     */
    fun next(): String = when (Random.nextInt(7)) {
        0 -> "${nodes.random()} // routing…"
        1 -> "${nodes.random()} ack 200 · ${Random.nextInt(38, 240)}ms"
        2 -> "stream_ok tok/${Random.nextInt(128, 4096)}"
        3 -> "ja→en token 「${jp.random()}」 conf=0.${Random.nextInt(84, 99)}"
        4 -> "payload ${Random.nextInt(8, 64)}.${Random.nextInt(0, 9)}kb → ${nodes.random()}"
        5 -> "vad=1 amp=0.${Random.nextInt(10, 96)} ch=mono16k"
        else -> "handshake resumed · retry=0 ok"
    }
}
