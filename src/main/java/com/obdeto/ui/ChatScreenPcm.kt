package com.obdeto.ui

import kotlinx.coroutines.channels.Channel

// Suspends until the next PCM buffer arrives on the heard queue.
suspend fun receivePcm(heardQueue: Channel<ShortArray>): ShortArray = heardQueue.receive()
