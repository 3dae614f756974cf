/*
 * Tests the setup dialog's search for a laptop: when one answers, host and port are filled in and
 * a toast names it; when none answers, a toast says so.
 */
package com.lanrorex.android

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class DiscoveryTest : Harness() {

    private fun findLaptop() {
        val button = views(dialog().window!!.decorView).filterIsInstance<Button>().first { it.text == "LAPTOP DHOONDO" }
        button.performClick()
        // The search is over once the button is enabled again with its label restored.
        waitFor { button.isEnabled && button.text == "LAPTOP DHOONDO" }
    }

    @Test fun findsTheLaptopAndSaveConnects() {
        laptop.answerDiscovery()
        launch(saved = false)
        findLaptop()
        val (host, port, token) = dialogFields()
        assertEquals(listOf("127.0.0.1", "${laptop.port}"), listOf(host, port).map { it.text.toString() })
        assertEquals("mil gaya: standin-laptop", ShadowToast.getTextOfLatestToast())
        token.setText(laptop.token)
        save()
        connected()
    }

    @Test fun saysSoWhenNoLaptopAnswers() {
        launch(saved = false)
        findLaptop()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("koi laptop nahi mila"))
    }
}
