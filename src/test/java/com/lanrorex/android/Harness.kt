package com.lanrorex.android

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.LaptopStandIn

/** Runs MainActivity in Robolectric against the laptop stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
    var laptop = LaptopStandIn("secret").start()
    private lateinit var ctl: ActivityController<MainActivity>
    val act get() = ctl.get()

    @After fun end() {
        // The activity is torn down before the laptop closes.
        ctl.pause().stop().destroy()
        laptop.close()
    }

    /** Starts the app; with [saved], a setup pointing at the stand-in is saved first. */
    fun launch(saved: Boolean = true, token: String = laptop.token): MainActivity {
        if (saved) Prefs(RuntimeEnvironment.getApplication()).apply {
            host = "127.0.0.1"; port = laptop.port; this.token = token
        }
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Lets 100 ms of main-looper time pass so layout and the first posted work run.
        later(100)
        return act
    }

    /**
     * Restarts without seeding Prefs, so the saved setup is what is used.
     */
    fun restart() { ctl.pause().stop().destroy(); launch(saved = false) }

    /** The laptop comes back on [port] once the port is free of the old connections. */
    fun back(port: Int) = waitFor { runCatching { laptop = LaptopStandIn(laptop.token).start(port) }.isSuccess }

    fun waitFor(what: () -> Boolean) {
        // A 10 s limit. On timeout the message carries the app's log.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs the posts queued on the paused main looper, including those from background
            // threads, before each check.
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            check(System.currentTimeMillis() < end) { "timed out; log:\n" + text(R.id.log) }
            Thread.sleep(20)
        }
    }

    /** Lets [ms] of the main thread's clock pass (layout, gesture timeouts). */
    fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun connected() = waitFor { text(R.id.lblState) == "connected" }
    fun click(id: Int) = act.findViewById<View>(id).performClick()
    fun text(id: Int) = act.findViewById<TextView>(id).text.toString()
    fun shown(id: Int) = act.findViewById<View>(id).visibility == View.VISIBLE

    /** The next thing the stand-in was asked to do. */
    fun expect(line: String) = assertEquals(line, laptop.got.poll(10, SECONDS))
    /**
     * A null poll after 400 ms means nothing was sent.
     */
    fun nothingSent() = assertNull(laptop.got.poll(400, MILLISECONDS))

    fun dialog() = (ShadowDialog.getLatestDialog() as AlertDialog).also { assertTrue(it.isShowing) }
    fun dialogFields() = views(dialog().window!!.decorView).filterIsInstance<EditText>()

    fun save() {
        val d = dialog()
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog may close some time after the click, so this waits.
        waitFor { !d.isShowing }
    }

    /**
     * Depth first, each parent before its children.
     */
    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
