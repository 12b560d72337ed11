/*
 * Exercises two services under Robolectric. OverlayService draws the bubble that MainActivity
 * starts and stops on resume, according to alwaysBubble and the overlay permission.
 * ScreenControlService is an accessibility service whose running state SettingsScreen shows and
 * whose describeScreen turns the active window's node tree into text. Robolectric only records
 * service starts, so each service is built by hand from the recorded intent and every lifecycle
 * step is driven explicitly.
 */
package com.obdeto.integrations

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.obdeto.MainActivity
import com.obdeto.TestEnv
import com.obdeto.Ui
import com.obdeto.data.Settings
import com.obdeto.service.OverlayService
import com.obdeto.service.ScreenControlService
import com.obdeto.ui.JadeColorScheme
import com.obdeto.ui.SettingsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The always-on bubble and screen control. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    @Before
    fun start() = TestEnv.start()

    @Test
    fun bubbleStartsAndStopsWithTheSettingAndThePermission() {
        // The application shadow records startService and stopService calls, which
        // nextStartedService and nextStoppedService read back.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        Settings(RuntimeEnvironment.getApplication()).alwaysBubble = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Without the "draw over other apps" grant there is nothing to draw on.
        assertNull(app.nextStartedService)

        // Granting the permission alone starts nothing. The test expects the start only after the
        // pause and resume that follow, when MainActivity checks again.
        ShadowSettings.setCanDrawOverlays(true)
        main.pause().resume()
        val started = app.nextStartedService
        assertEquals(OverlayService::class.java.name, started.component!!.className)
        // The recorded intent does not run the service, so it is created here from that intent.
        val service = Robolectric.buildService(OverlayService::class.java, started).create()
        assertTrue(OverlayService.running)
        // A tap on the bubble opens the app.
        val wm = service.get().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The shadow lists the views added to the window manager. single fails if the bubble was
        // added twice or not at all.
        val bubble = Shadow.extract<ShadowWindowManagerImpl>(wm).views.single { it.contentDescription == "Open Xanadu" }
        // Earlier starts are cleared so that the next started activity can only come from the
        // click.
        app.clearNextStartedActivities()
        bubble.performClick()
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component!!.className)

        // The setting change is again acted on at resume, where a stop is sent. The service still
        // has to be destroyed by hand for its teardown to run.
        Settings(RuntimeEnvironment.getApplication()).alwaysBubble = false
        main.pause().resume()
        assertEquals(OverlayService::class.java.name, app.nextStoppedService.component!!.className)
        service.destroy()
        assertFalse(OverlayService.running)
        // After destroy the bubble view must be gone from the window manager, not just the running
        // flag cleared.
        assertTrue(Shadow.extract<ShadowWindowManagerImpl>(wm).views.none { it.contentDescription == "Open Xanadu" })
    }

    @Test
    fun screenControlIsReportedOnceRunningAndReadsTheScreen() {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // This counter is passed as notificationVersion. Bumping it makes SettingsScreen
        // recompose, and the test expects it then to show the new running state.
        var resumed by mutableIntStateOf(0)
        host.setContent {
            MaterialTheme(colorScheme = JadeColorScheme) { SettingsScreen(Settings(host), notificationVersion = resumed, onDone = {}) }
        }
        Ui.await(host, "Not enabled yet")

        val controller = Robolectric.buildService(ScreenControlService::class.java).create()
        val service = controller.get()
        // What the system calls once the user switches the service on.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        resumed++
        Ui.await(host, "✓ Screen control enabled")
        // With no active window set, describeScreen reports that it cannot read the screen rather
        // than returning an empty description.
        assertTrue(service.describeScreen().startsWith("Can't read the screen: "))

        // Each node starts visible, and init runs after that default so a node can override it.
        fun node(init: AccessibilityNodeInfo.() -> Unit) = AccessibilityNodeInfo.obtain().apply { isVisibleToUser = true; init() }
        val root = node { packageName = "com.whatsapp" }
        listOf(
            node { text = "Calling…" },
            node { contentDescription = "End call"; isClickable = true },
            node { text = "Off screen"; isVisibleToUser = false },
            node { text = "Message"; contentDescription = "Message"; isEditable = true },
        ).forEach { shadowOf(root).addChild(it) }
        shadowOf(service).setRootInActiveWindow(root)
        // Traced through the tree, the root gives the App line from its package name and the
        // hidden node is dropped. A clickable node gets [button], an editable one gets [field],
        // and equal text and content description appear only once.
        assertEquals("App: com.whatsapp\n- Calling…\n- End call [button]\n- Message [field]", service.describeScreen())

        controller.destroy()
        // Destroying the controller must clear the running state that SettingsScreen reads.
        assertFalse(ScreenControlService.isRunning())
    }
}
