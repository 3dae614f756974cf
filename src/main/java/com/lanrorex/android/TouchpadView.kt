/*
 * Turns touches on the view into mouse commands for Listener. A GestureDetector handles one-finger
 * moves, taps, double taps and long presses, while onTouchEvent handles two-finger scrolls,
 * right-clicks and dragging itself. Every event goes to the detector first; then the flags
 * twoFinger, scrolled and dragging decide which path reacts.
 */
package com.lanrorex.android

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * A touchpad surface: one finger moves the pointer, a tap clicks, a two-finger tap right-clicks,
 * a double tap double-clicks, two fingers moving up or down scroll, and a long press drags.
 */
class TouchpadView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    interface Listener {
        fun onMove(dx: Int, dy: Int)
        fun onClick(button: String)
        fun onDoubleClick()
        fun onScroll(clicks: Int)
        fun onButtonDown()
        fun onButtonUp()
    }

    var listener: Listener? = null
    private var twoFinger = false
    private var scrolled = false
    private var dragging = false
    private var lastX = 0f
    private var lastY = 0f
    private var scrollAcc = 0f
    /** Finger travel, in pixels, for one scroll click. */
    private val step = 24 * resources.displayMetrics.density

    private val detector = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // The detector's distances are previous minus current, hence the negation: a finger
            // moving right 40 px gives dx 40.
            if (!twoFinger) listener?.onMove(-distanceX.toInt(), -distanceY.toInt())
            return true
        }
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean { listener?.onClick("left"); return true }
        override fun onDoubleTap(e: MotionEvent): Boolean { listener?.onDoubleClick(); return true }
        override fun onLongPress(e: MotionEvent) { dragging = true; listener?.onButtonDown() }
    })

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        detector.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { twoFinger = false; scrolled = false; lastX = ev.x; lastY = ev.y }
            MotionEvent.ACTION_POINTER_DOWN -> if (ev.pointerCount == 2 && !dragging) {
                twoFinger = true; scrollAcc = 0f; lastY = (ev.getY(0) + ev.getY(1)) / 2
            }
            MotionEvent.ACTION_MOVE -> if (twoFinger && ev.pointerCount >= 2) {
                val y = (ev.getY(0) + ev.getY(1)) / 2
                scrollAcc += lastY - y; lastY = y
                // Travel is turned into whole clicks and the rest kept: at density 1 a step is 24
                // px, so a 60 px rise gives 2 clicks with 12 px carried, and moving down gives
                // negative clicks.
                val clicks = (scrollAcc / step).toInt()
                if (clicks != 0) { scrolled = true; scrollAcc -= clicks * step; listener?.onScroll(clicks) }
            } else if (dragging) {
                // Drag moves are measured from the last point sent, which advances only by whole
                // pixels, so a move from 100 to 130.7 sends 30 and keeps 0.7.
                val dx = (ev.x - lastX).toInt(); val dy = (ev.y - lastY).toInt()
                if (dx != 0 || dy != 0) { listener?.onMove(dx, dy); lastX += dx; lastY += dy }
            }
            // A second finger lifting before any scroll is a right-click; setting scrolled
            // prevents a second one.
            MotionEvent.ACTION_POINTER_UP -> if (twoFinger && !scrolled && ev.pointerCount == 2) {
                scrolled = true; listener?.onClick("right")
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) { dragging = false; listener?.onButtonUp() }
        }
        return true
    }
}
