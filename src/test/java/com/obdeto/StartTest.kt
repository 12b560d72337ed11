/*
 * Starts MainActivity under Robolectric on a 411 by 860 dp xhdpi screen with no active licence. It
 * waits for the licence screen, checks for its subscription text and prints what is on screen. It
 * then draws the activity's window into a bitmap and writes it as a PNG under target.
 */
package com.obdeto

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start: MainActivity with the stand-ins running. Without an active licence (the
 * licence stand-in refuses every token) the licence screen is what comes up. Prints the screen and
 * saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp-xhdpi")
class StartTest {
    @Before
    fun start() = TestEnv.start()

    @Test
    fun startShowsTheLicenceScreenWithoutALicence() {
        // setup() takes the activity through create, start and resume, so its first composition is
        // in place.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Fails with the screen's texts if "Unlock" never shows.
        Ui.await(activity, "Unlock")
        val texts = Ui.texts(activity)
        assertTrue(texts.any { "Find my subscription" in it })
        println("Screen up: licence screen — ${texts.joinToString(" | ")}")

        val view = activity.window.decorView
        // Sized to the laid-out decor view; at xhdpi the 411dp width is 822 pixels.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        // Relative to the test's working directory.
        File("target").mkdirs()
        File("target/start-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start-screen.png")
    }
}
