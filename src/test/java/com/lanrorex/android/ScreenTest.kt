/*
 * Tests the laptop screen view. Frames appear and come back after the server returns, and in tap
 * mode a tap clicks the laptop at the frame pixel under the finger, mapped through the view's
 * letterboxing.
 */
package com.lanrorex.android

import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreenTest : Harness() {

    private fun frame() = (act.findViewById<ImageView>(R.id.screen).drawable as? BitmapDrawable)?.bitmap

    private fun tap(x: Float, y: Float, dragBy: Float = 0f) {
        val v = act.findViewById<View>(R.id.screen)
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dragBy, y, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dragBy, y, 0))
    }

    @Test fun framesShowAndComeBackAfterTheLaptopReturns() {
        launch()
        waitFor { frame() != null }
        assertTrue(!shown(R.id.noScreen))
        assertEquals(320 to 200, frame()!!.width to frame()!!.height)
        val port = laptop.port
        laptop.close()
        waitFor { text(R.id.log).contains("screen stream: ") }
        val old = frame()
        back(port)
        waitFor { frame() !== old }
    }

    @Test fun tapClicksTheFramePixelUnderTheFinger() {
        launch()
        waitFor { frame() != null }
        tap(60f, 60f)
        click(R.id.segTap)
        tap(60f, 60f, dragBy = 40f)
        // Before tap mode a tap sends nothing, and in tap mode a 40 px drag does not count as a
        // tap.
        nothingSent()
        // The 336x196 view shows the 320x200 frame at scale 0.98, with 11.2 px bars left and right.
        tap(60f, 60f)
        // x is (60 - 11.2) / 0.98 = 49.8 and y is 60 / 0.98 = 61.2, both cut down to whole pixels.
        expect("mouse_click {\"x\":49,\"y\":61,\"scaled\":true}")
        tap(5f, 60f)
        // x = 5 lies in the left bar, giving (5 - 11.2) / 0.98 below zero, which is clamped to 0.
        expect("mouse_click {\"x\":0,\"y\":61,\"scaled\":true}")
        click(R.id.segPad)
        click(R.id.btnExpand)
        later(100)
        // Full screen: 360x740 at scale 1.125, with 257.5 px bars above and below.
        tap(180f, 370f)
        // The view centre maps to the frame centre: 180 / 1.125 = 160 and (370 - 257.5) / 1.125 =
        // 100.
        expect("mouse_click {\"x\":160,\"y\":100,\"scaled\":true}")
    }
}
