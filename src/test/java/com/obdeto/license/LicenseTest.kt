package com.obdeto.license

import android.content.Intent
import android.net.Uri
import com.obdeto.MainActivity
import com.obdeto.TestEnv
import com.obdeto.Ui
import com.obdeto.data.Settings
import com.obdeto.llm.Http
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The licence screen and gate: every way in asks the licence server, which refuses. */
@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    @Before
    fun start() = TestEnv.start()

    @Test
    fun pastedKeyAndEmailLookupAreRefusedOnTheScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no active licence the gate shows the unlock screen at start.
        Ui.await(activity, "Unlock")
        Ui.type(activity, "License key", "XAN-1234-5678")
        Ui.click(activity, "Unlock")
        Ui.await(activity, "That key isn't active")
        val settings = Settings(activity)
        // The typed key is saved even when the server refuses it. Only licenseActive stays false.
        assertEquals("XAN-1234-5678", settings.licenseToken)
        assertFalse(settings.licenseActive)

        Ui.type(activity, "Email used at checkout", "ada@example.com")
        Ui.click(activity, "Find my subscription")
        // The lookup fails as well, and the screen returns to its Unlock form.
        Ui.await(activity, "No active subscription found for ada@example.com.")
        Ui.await(activity, "Unlock")
    }

    @Test
    fun licenceDeepLinkStoresTheTokenAndReRunsTheGate() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        Ui.await(activity, "Unlock")
        val settings = Settings(activity)
        // The start's check had no token, so it never asked the server.
        assertEquals(0L, settings.licenseCheckedAt)

        // newIntent delivers the link to the running activity rather than starting a new one.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("obdeto://license?token=tok-42")))
        assertEquals("Payment received — unlocking Xanadu…", ShadowToast.getTextOfLatestToast())
        assertEquals("tok-42", settings.licenseToken)
        // Storing the token re-runs the gate, which asks the server off the main thread.
        // licenseCheckedAt moving off 0 shows that the call happened.
        Ui.until("the gate asks the server again") { settings.licenseCheckedAt > 0 }
        Ui.settle()
        // The refusal leaves the activity on the licence screen, recognised here by the lookup
        // button.
        Ui.await(activity, "Find my subscription")

        // A link without a token keeps the stored one.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("obdeto://license")))
        assertEquals("Checkout didn't return a license key.", ShadowToast.getTextOfLatestToast())
        assertEquals("tok-42", settings.licenseToken)
    }

    @Test
    fun serversAnswerOverridesTheCachedStateAndABlankKeyStaysOffline() = runBlocking {
        val settings = Settings(RuntimeEnvironment.getApplication())
        settings.licenseActive = true
        settings.licenseCheckedAt = 1L
        // With no token, check returns INACTIVE without asking the server, so licenseCheckedAt
        // keeps its value 1 despite the cached active flag.
        assertEquals(LicenseState.INACTIVE, LicenseGate.check(settings))
        assertEquals(1L, settings.licenseCheckedAt)

        settings.licenseToken = "cached-key"
        // A fresh check time does not let the cached state stand. With a token, the server's
        // refusal is applied and clears both licenseActive and featureCalls.
        settings.licenseCheckedAt = System.currentTimeMillis()
        settings.featureCalls = true
        assertEquals(LicenseState.INACTIVE, LicenseGate.check(settings))
        assertFalse(settings.licenseActive)
        assertFalse(settings.featureCalls)
    }

    @Test
    fun aServerThatNeverAnswersIsGivenUpWhenTheCallerTimesOut() = runBlocking {
        // It takes the connection and never answers, as a hung licence server would.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val started = System.currentTimeMillis()
            // withTimeout cancels after 1,000 ms. The call must end by that cancellation, not by
            // an HTTP error, and within 5,000 ms, so getJson has to give way to cancellation while
            // blocked on the socket.
            val late = runCatching { withTimeout(1_000) { Http.getJson("http://127.0.0.1:${silent.localPort}/api") } }
            val took = System.currentTimeMillis() - started
            assertTrue("$late after $took ms", late.exceptionOrNull() is TimeoutCancellationException && took < 5_000)
        }
    }
}
