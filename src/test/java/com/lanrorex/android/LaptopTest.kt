/*
 * End-to-end tests of the app against the laptop. Each asserts both what the laptop recorded, in
 * order, through expect, and what the app shows in its log and status views. The tests cover
 * connecting, button and key commands, tasks with a confirm prompt, stop and resume, a wrong token
 * and reconnection.
 */
package com.lanrorex.android

import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LaptopTest : Harness() {

    private fun logHas(part: String) = waitFor { text(R.id.log).contains(part) }

    @Test fun connectsAndShowsTheWindow() {
        launch()
        connected()
        waitFor { text(R.id.lblWindow) == "idle  -  standin" }
        // Once connected, the connection dot must use the on drawable.
        assertEquals(R.drawable.dot_on, shadowOf(act.findViewById<View>(R.id.dot).background).createdFromResId)
    }

    @Test fun buttonsKeysAndTextReachTheLaptop() {
        launch()
        val sent = linkedMapOf(
            R.id.btnRight to "mouse_right_click {}", R.id.padUp to "mouse_scroll {\"clicks\":3}",
            R.id.kBack to "press_key {\"key\":\"backspace\"}", R.id.kCopy to "hotkey {\"keys\":[\"ctrl\",\"c\"]}"
        )
        for ((id, line) in sent) { click(id); expect(line) }
        click(R.id.btnType)
        // An empty text box sends nothing.
        nothingSent()
        act.findViewById<EditText>(R.id.txtType).setText("hello")
        click(R.id.btnType)
        expect("type_text {\"text\":\"hello\"}")
        assertEquals("", text(R.id.txtType))
        logHas("OK   type_text did type_text")
    }

    @Test fun commandLogsAndAsksToConfirm() {
        launch()
        connected()
        // The round runs once answering yes and once answering no; the spaces around the command
        // check trimming.
        for ((button, yes) in listOf(R.id.btnYes to true, R.id.btnNo to false)) {
            act.findViewById<EditText>(R.id.txtCmd).setText(" open notes $yes ")
            click(R.id.btnSend)
            expect("task open notes $yes")
            logHas("working on: open notes $yes")
            waitFor { shown(R.id.confirmBox) }
            assertEquals("go on with open notes $yes?", text(R.id.lblConfirm))
            click(button)
            assertTrue(!shown(R.id.confirmBox))
            expect("confirm $yes")
            logHas(if (yes) "confirmed" else "declined")
        }
    }

    @Test fun stopRefusesActionsUntilResume() {
        launch()
        connected()
        click(R.id.btnStop)
        expect("stop")
        waitFor { shown(R.id.stopBanner) && text(R.id.lblState) == "STOPPED" }
        click(R.id.btnLeft)
        expect("mouse_click {}")
        // While stopped, the action still reaches the laptop but is refused, and the log shows a
        // failure with the laptop's detail.
        logHas("FAIL mouse_click stopped")
        click(R.id.btnResume)
        expect("resume")
        waitFor { !shown(R.id.stopBanner) && text(R.id.lblState) == "connected" }
        click(R.id.btnLeft)
        logHas("OK   mouse_click did mouse_click")
    }

    @Test fun wrongTokenShowsAsFailures() {
        launch(token = "wrong")
        click(R.id.btnLeft)
        logHas("FAIL mouse_click HTTP 401")
        act.findViewById<EditText>(R.id.txtCmd).setText("x")
        click(R.id.btnSend)
        logHas("error: HTTP 401")
        // A wrong token is answered with 401 before anything is recorded.
        assertTrue(laptop.got.isEmpty())
    }

    @Test fun reconnectsWhenTheLaptopIsBack() {
        launch()
        connected()
        val port = laptop.port
        laptop.close()
        // Closing the server drops the WebSocket, so the app shows it is reconnecting until the
        // same port serves again.
        waitFor { text(R.id.lblState) == "reconnecting ..." }
        back(port)
        connected()
    }
}
