/*
 * Keeps a round button floating over other apps for as long as the service lives, and opens
 * MainActivity when the button is tapped. Callers start it through startIfPermitted and remove it
 * with stop. onCreate adds the window and onDestroy removes it, while the companion flags tell the
 * rest of the app whether the bubble is up. A single touch listener both moves the window and
 * decides whether a gesture was a tap, so a drag never opens the app.
 */
package com.obdeto.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.compose.ui.graphics.toArgb
import com.obdeto.MainActivity
import com.obdeto.R
import com.obdeto.ui.Jade
import kotlin.math.abs

/**
 * The always-on bubble: a small round button drawn over other apps that opens Xanadu when
 * tapped and can be dragged out of the way. Needs the "draw over other apps" grant.
 */
class OverlayService : Service() {

    companion object {
        /** True from the service's creation until it is destroyed. */
        @Volatile
        var running: Boolean = false

        /**
         * True while the bubble holds a voice conversation of its own. The chat then stays quiet
         * instead of reading its replies out a second time.
         */
        @Volatile
        var conversationActive: Boolean = false

        /** Start the bubble, but only with the overlay grant; without it there is nothing to draw on. */
        fun startIfPermitted(context: Context) {
            // Without this check, startService would still create the service, and addView in
            // showBubble would then be refused for an overlay-type window.
            if (!Settings.canDrawOverlays(context)) return
            context.startService(Intent(context, OverlayService::class.java))
        }

        /** Remove the bubble. */
        fun stop(context: Context) {
            context.stopService(Intent(context, OverlayService::class.java))
        }
    }

    /**
     * Holds the window added in showBubble, so onDestroy can remove it. It is null before the
     * window is added and after teardown.
     */
    private var bubble: View? = null

    /**
     * The service is started, not bound, so nothing talks to it through a binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set here rather than in startIfPermitted, so the flag reflects a created service and not
        // just a request.
        running = true
        showBubble()
    }

    override fun onDestroy() {
        // Removing the view here keeps the window from outliving the service. The null check
        // covers a service destroyed before its bubble was added.
        bubble?.let { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) }
        bubble = null
        running = false
        super.onDestroy()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun showBubble() {
        val wm = getSystemService(WINDOW_SERVICE) as WindowManager
        // Converts 56 dp to pixels. At density 2.75 this gives 154 px, since toInt truncates
        // 154.0.
        val size = (56 * resources.displayMetrics.density).toInt()
        val params = WindowManager.LayoutParams(
            size, size,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            // Not focusable, so the app underneath keeps the keyboard and back button.
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            // TOP|START makes x and y offsets from the top-left corner, which is what the drag
            // arithmetic moves. The bubble starts at the left edge, a third of the way down, e.g.
            // y = 800 on a 2400 px tall screen.
            gravity = Gravity.TOP or Gravity.START
            x = 0
            y = resources.displayMetrics.heightPixels / 3
        }
        val view = ImageView(this).apply {
            setImageResource(R.drawable.ic_mark)
            contentDescription = "Open Xanadu"
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Jade.xan.toArgb())
            }
            // Pads each side by a fifth of the size, e.g. 30 px of 154, so the mark sits inside
            // the coloured circle.
            val pad = size / 5
            setPadding(pad, pad, pad, pad)
        }
        // A touch that moves more than a few pixels drags the bubble; one that doesn't is a tap.
        val slop = 10 * resources.displayMetrics.density
        // Touch state shared across the listener's calls for one gesture: the finger position in
        // screen pixels, and the window position at ACTION_DOWN.
        var downX = 0f
        var downY = 0f
        var startX = 0
        var startY = 0
        view.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Raw coordinates are relative to the screen, so they stay steady while the
                    // window moves under the finger; view-local coordinates would shift with every
                    // update.
                    downX = e.rawX; downY = e.rawY
                    startX = params.x; startY = params.y
                }
                MotionEvent.ACTION_MOVE -> {
                    // The finger's offset from the down point is added to the window's start
                    // position, so a finger moved 40 px right from x 0 puts the window at x 40.
                    params.x = startX + (e.rawX - downX).toInt()
                    params.y = startY + (e.rawY - downY).toInt()
                    wm.updateViewLayout(v, params)
                }
                MotionEvent.ACTION_UP -> {
                    // At density 2.75 the slop is 27.5 px, so an up 20 px from the down point
                    // counts as a tap and one 30 px away counts as a drag.
                    if (abs(e.rawX - downX) < slop && abs(e.rawY - downY) < slop) v.performClick()
                }
            }
            // Returning true consumes every event, so the view's own click detection never runs. A
            // tap reaches the click listener only through performClick above.
            true
        }
        // Going through performClick keeps the bubble usable by accessibility services, which
        // click the view without sending touch events.
        view.setOnClickListener {
            // Started from a service, so the activity needs a task of its own.
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            )
        }
        // The reference is stored only after addView returns, so bubble only ever holds a view
        // that was actually added.
        wm.addView(view, params)
        bubble = view
    }
}
