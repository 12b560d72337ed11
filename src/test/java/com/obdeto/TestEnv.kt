package com.obdeto

import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

/**
 * What the device gives the app before it starts: the servers (the stand-ins of stubs/) and
 * WorkManager, which on a device the merged manifest's start-up provider initialises.
 */
object TestEnv {
    fun start() {
        StubServer.start()
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(
            RuntimeEnvironment.getApplication(),
            Configuration.Builder().build(),
        )
    }
}
