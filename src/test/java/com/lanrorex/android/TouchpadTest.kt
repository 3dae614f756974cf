package com.lanrorex.android

import android.os.SystemClock
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import org.junit.Test

class TouchpadTest : Harness() {
    private var downAt = 0L
    /**
     * ACTION_POINTER_DOWN for the pointer at index 1.
     */
    private val secondDown = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
    private val secondUp = MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)

    /** One touch event on the touchpad, its fingers given as x, y pairs; 50 ms pass after it. */
    private fun touch(action: Int, vararg xy: Float) {
        val now = SystemClock.uptimeMillis()
        // Every event of a gesture shares the down time, as GestureDetector expects.
        if (action == ACTION_DOWN) downAt = now
        val n = xy.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
        act.findViewById<View>(R.id.touchpad)
            .dispatchTouchEvent(MotionEvent.obtain(downAt, now, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        // Main-looper time passes per event, so tap, double-tap and long-press timeouts take
        // effect.
        later(50)
    }

    private fun tap(x: Float, y: Float) { touch(ACTION_DOWN, x, y); touch(ACTION_UP, x, y) }

    @Test fun fingerMovesAndTapClicksTheLaptopMouse() {
        launch()
        touch(ACTION_DOWN, 100f, 100f); touch(ACTION_MOVE, 140f, 130f); touch(ACTION_UP, 140f, 130f)
        expect("mouse_move_relative {\"dx\":40,\"dy\":30}")
        // The 300 ms wait runs out the double-tap timeout, so the single tap is confirmed.
        tap(50f, 50f); later(300)
        expect("mouse_click {}")
    }

    @Test fun gestureRules() {
        launch()
        // a tap with a little jitter is a click, not a move
        touch(ACTION_DOWN, 100f, 100f); touch(ACTION_MOVE, 103f, 102f); touch(ACTION_UP, 103f, 102f); later(300)
        expect("mouse_click {}")
        tap(100f, 100f); tap(100f, 100f)
        expect("mouse_double_click {}")
        later(300)
        // two fingers: a tap right-clicks, moving up 60 px scrolls two 24 px clicks up
        touch(ACTION_DOWN, 100f, 200f); touch(secondDown, 100f, 200f, 160f, 200f)
        touch(secondUp, 100f, 200f, 160f, 200f); touch(ACTION_UP, 100f, 200f); later(300)
        expect("mouse_right_click {}")
        touch(ACTION_DOWN, 100f, 200f); touch(secondDown, 100f, 200f, 160f, 200f)
        touch(ACTION_MOVE, 100f, 140f, 160f, 140f)
        // 60 px up at 24 px per click gives 2 clicks, with 12 px left over.
        expect("mouse_scroll {\"clicks\":2}")
        touch(secondUp, 100f, 140f, 160f, 140f); touch(ACTION_UP, 100f, 140f); later(300)
        // a long press holds the button down while the finger drags
        touch(ACTION_DOWN, 100f, 100f); later(600)
        expect("mouse_down {}")
        touch(ACTION_MOVE, 130f, 110f)
        // The drag is measured from the down point.
        expect("mouse_move_relative {\"dx\":30,\"dy\":10}")
        touch(ACTION_UP, 130f, 110f)
        expect("mouse_up {}")
        nothingSent()
    }
}
