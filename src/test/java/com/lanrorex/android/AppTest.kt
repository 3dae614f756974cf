/*
 * Robolectric tests of the main screen through the Harness helpers: the setup dialog saved across
 * a restart, the segment buttons, full screen mode, and the log's order, folding and length.
 */
package com.lanrorex.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class AppTest : Harness() {

    @Test fun setupIsSavedAcrossRestartAndConnects() {
        launch(saved = false)
        val (host, port, token) = dialogFields()
        // The spaces around the host check that it is trimmed on save, as asserted below.
        host.setText(" 127.0.0.1 "); port.setText("${laptop.port}"); token.setText(laptop.token)
        save()
        connected()
        restart()
        connected()
        click(R.id.btnSetup)
        val fields = dialogFields()
        assertEquals(listOf("127.0.0.1", "${laptop.port}", laptop.token), fields.map { it.text.toString() })
        // After saving a non-numeric port, Prefs reports 8900, the same value it gives when no
        // port is stored.
        fields[1].setText("abc")
        save()
        assertEquals(8900, Prefs(RuntimeEnvironment.getApplication()).port)
    }

    @Test fun segmentsLeaveExactlyOnePanel() {
        launch(saved = false)
        val panels = listOf(R.id.pnlTap, R.id.pnlPad, R.id.pnlKeys)
        // The touchpad panel is the one shown at launch.
        assertEquals(listOf(false, true, false), panels.map { shown(it) })
        for ((i, seg) in listOf(R.id.segTap, R.id.segPad, R.id.segKeys).withIndex()) {
            click(seg)
            assertEquals(panels.map { it == panels[i] }, panels.map { shown(it) })
        }
    }

    @Test fun fullScreenHidesTheRowsUntilBackOrExit() {
        launch(saved = false)
        val rows = listOf(R.id.headerRow, R.id.cmdRow, R.id.segBar, R.id.panelFrame, R.id.logScroll, R.id.stopBar)
        // The round runs twice: it leaves full screen by Back the first time and by the button the
        // second.
        for (leave in listOf({ act.onBackPressed() }, { click(R.id.btnExpand) })) {
            click(R.id.btnExpand)
            assertTrue(rows.none { shown(it) })
            assertEquals("EXIT", text(R.id.btnExpand))
            leave()
            assertTrue(rows.all { shown(it) })
            assertEquals("FULL SCREEN", text(R.id.btnExpand))
        }
    }

    @Test fun logShowsNewestFirstFoldsRepeatsAndKeeps80() {
        launch(saved = false)
        repeat(3) { act.onLog("same") }
        act.onLog("other")
        waitFor { text(R.id.log).lines().size == 2 }
        val (newest, folded) = text(R.id.log).lines()
        assertTrue(newest.endsWith("  other"))
        // Three identical lines fold into one entry with a count, and the newest entry comes
        // first.
        assertTrue(folded.endsWith("  same   x3"))
        repeat(100) { act.onLog("line $it") }
        waitFor { text(R.id.log).lines().first().endsWith("line 99") }
        assertEquals(80, text(R.id.log).lines().size)
        assertTrue(text(R.id.log).lines().last().endsWith("line 20"))
    }
}
