/*
 * Runs a remote-control screen for a laptop: it shows MJPEG frames of the laptop's screen and
 * sends taps, touchpad gestures, mouse buttons, keys, typed text and free-form goals through
 * LaptopClient, while LaptopClient.Listener callbacks feed back status, confirmation prompts and
 * log lines. Every network call goes through bg onto a three-thread pool, and every view change
 * from those threads or from the stream is posted back through the main-thread Handler. frameW and
 * frameH are shared between showFrame and the tap mapping in toFramePoint. onCreate must set up
 * prefs and client before connect runs, and connect only starts the stream and socket once a host
 * is saved.
 */
package com.lanrorex.android

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity(), LaptopClient.Listener, TouchpadView.Listener {

    private lateinit var prefs: Prefs
    private lateinit var client: LaptopClient
    private var stream: MjpegStream? = null
    /**
     * All background work from bg runs here, so up to three queued calls can be in flight at once.
     */
    private val pool = Executors.newFixedThreadPool(3)
    /**
     * Main-thread Handler; each view update made from pool threads or from stream callbacks is
     * posted through it.
     */
    private val ui = Handler(Looper.getMainLooper())

    // views
    private lateinit var screen: ImageView
    private lateinit var lblState: TextView
    private lateinit var lblWindow: TextView
    private lateinit var dot: View
    private lateinit var logView: TextView
    private lateinit var logScroll: ScrollView
    private lateinit var confirmBox: LinearLayout
    private lateinit var lblConfirm: TextView
    private lateinit var stopBanner: TextView
    private lateinit var touchpad: TouchpadView
    private lateinit var segTap: TextView
    private lateinit var segPad: TextView
    private lateinit var segKeys: TextView
    private lateinit var pnlTap: View
    private lateinit var pnlPad: View
    private lateinit var pnlKeys: View
    /**
     * Size of the last frame received; both stay 0 until the first frame, and the touch listener
     * uses that to ignore touches.
     */
    private var frameW = 0
    private var frameH = 0
    /**
     * Finger-down position and whether the finger has since moved past the tap threshold, used to
     * tell taps from drags.
     */
    private var downX = 0f
    private var downY = 0f
    private var downMoved = false

    /**
     * Used only from log, which always runs on the main thread.
     */
    private val stamp = SimpleDateFormat("HH:mm:ss", Locale.US)
    /**
     * Text and repeat count of the newest log entry, used to merge identical consecutive lines.
     */
    private var lastLine = ""
    private var lastCount = 0
    /**
     * Log entries, newest first, capped at 80 by log.
     */
    private val logLines = ArrayDeque<String>()
    private var fullscreen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        prefs = Prefs(this)
        client = LaptopClient(prefs)
        client.listener = this

        screen = findViewById(R.id.screen)
        lblState = findViewById(R.id.lblState)
        lblWindow = findViewById(R.id.lblWindow)
        dot = findViewById(R.id.dot)
        logView = findViewById(R.id.log)
        logScroll = findViewById(R.id.logScroll)
        confirmBox = findViewById(R.id.confirmBox)
        lblConfirm = findViewById(R.id.lblConfirm)
        stopBanner = findViewById(R.id.stopBanner)
        touchpad = findViewById(R.id.touchpad)
        touchpad.listener = this
        segTap = findViewById(R.id.segTap)
        segPad = findViewById(R.id.segPad)
        segKeys = findViewById(R.id.segKeys)
        pnlTap = findViewById(R.id.pnlTap)
        pnlPad = findViewById(R.id.pnlPad)
        pnlKeys = findViewById(R.id.pnlKeys)

        // Segment indices 0, 1 and 2 match the panel order checked in showMode.
        segTap.setOnClickListener { showMode(0) }
        segPad.setOnClickListener { showMode(1) }
        segKeys.setOnClickListener { showMode(2) }

        findViewById<Button>(R.id.btnExpand).setOnClickListener { toggleFullscreen() }
        findViewById<Button>(R.id.btnSetup).setOnClickListener { setupDialog() }
        // The stop request runs in the background; the log line is written at once, whether or not
        // the request succeeds.
        findViewById<Button>(R.id.btnStop).setOnClickListener {
            bg { client.stop() }
            log("EMERGENCY STOP bheja")
        }
        // The banner is hidden before the laptop answers; a later status with stopped set shows it
        // again through applyStatus.
        findViewById<Button>(R.id.btnResume).setOnClickListener {
            stopBanner.visibility = GONE
            bg { client.resume() }
            log("resumed")
        }
        findViewById<Button>(R.id.btnSend).setOnClickListener { sendCommand() }
        // The keyboard's action key sends the command, and returning true consumes the event.
        findViewById<EditText>(R.id.txtCmd).setOnEditorActionListener { _, _, _ ->
            sendCommand(); true
        }
        // Both answers hide the prompt first, then send the choice in the background.
        findViewById<Button>(R.id.btnYes).setOnClickListener {
            confirmBox.visibility = GONE; bg { client.confirm(true) }
        }
        findViewById<Button>(R.id.btnNo).setOnClickListener {
            confirmBox.visibility = GONE; bg { client.confirm(false) }
        }

        // mouse buttons
        findViewById<Button>(R.id.btnLeft).setOnClickListener { bg { client.action("mouse_click") } }
        findViewById<Button>(R.id.btnRight).setOnClickListener { bg { client.action("mouse_right_click") } }
        findViewById<Button>(R.id.btnDouble).setOnClickListener { bg { client.action("mouse_double_click") } }
        findViewById<Button>(R.id.padLeft).setOnClickListener { bg { client.action("mouse_click") } }
        findViewById<Button>(R.id.padRight).setOnClickListener { bg { client.action("mouse_right_click") } }
        // Scroll buttons send 3 clicks up or -3 down along the same path as touchpad scrolls.
        findViewById<Button>(R.id.padUp).setOnClickListener { onScroll(3) }
        findViewById<Button>(R.id.padDown).setOnClickListener { onScroll(-3) }

        // keys
        val named = mapOf(
            R.id.kEnter to "enter", R.id.kTab to "tab", R.id.kEsc to "esc", R.id.kBack to "backspace",
            R.id.kUp to "up", R.id.kDown to "down"
        )
        // Each named button sends press_key with its key name, for example kEnter sends key
        // "enter".
        for ((id, key) in named) {
            findViewById<Button>(id).setOnClickListener {
                bg { client.action("press_key", JSONObject().put("key", key)) }
            }
        }
        val combos = mapOf(
            R.id.kWin to "win", R.id.kCopy to "ctrl+c", R.id.kPaste to "ctrl+v",
            R.id.kAltTab to "alt+tab", R.id.kWinE to "win+e"
        )
        for ((id, combo) in combos) {
            findViewById<Button>(id).setOnClickListener {
                // A combo such as "ctrl+c" is split into the JSON array ["ctrl","c"] and sent as
                // the hotkey keys.
                val keys = JSONArray(); combo.split("+").forEach { keys.put(it) }
                bg { client.action("hotkey", JSONObject().put("keys", keys)) }
            }
        }
        findViewById<Button>(R.id.btnType).setOnClickListener {
            val box = findViewById<EditText>(R.id.txtType)
            // Empty input is ignored; the text is read before the box is cleared, so clearing does
            // not affect what is sent.
            val text = box.text.toString(); if (text.isEmpty()) return@setOnClickListener
            box.setText("")
            bg { client.action("type_text", JSONObject().put("text", text)) }
        }

        setupScreenTouch()
        // Starts in touchpad mode, then opens setup when host or token is missing; otherwise it
        // connects with the saved values.
        showMode(1)
        if (prefs.host.isEmpty() || prefs.token.isEmpty()) setupDialog() else connect()
    }

    /**
     * Stops the stream, closes the socket and interrupts pool threads; bg calls made after this
     * are rejected, and bg swallows that rejection.
     */
    override fun onDestroy() {
        super.onDestroy()
        stream?.stop()
        client.closeSocket()
        pool.shutdownNow()
    }

    // Hide/show all chrome and give the screen the whole phone.
    private fun toggleFullscreen() {
        fullscreen = !fullscreen
        val vis = if (fullscreen) GONE else VISIBLE
        findViewById<View>(R.id.headerRow).visibility = vis
        findViewById<View>(R.id.cmdRow).visibility = vis
        findViewById<View>(R.id.segBar).visibility = vis
        findViewById<View>(R.id.panelFrame).visibility = vis
        findViewById<View>(R.id.logScroll).visibility = vis
        findViewById<View>(R.id.stopBar).visibility = vis
        // make the screen card fill all free space
        val card = findViewById<View>(R.id.screenCard)
        val lp = card.layoutParams as LinearLayout.LayoutParams
        // The 12 dp side margin is converted to pixels, e.g. density 2.75 gives 33 px; full screen
        // uses 0.
        val pad = if (fullscreen) 0 else (12 * resources.displayMetrics.density).toInt()
        lp.setMargins(pad, 0, pad, 0)
        card.layoutParams = lp
        card.setBackgroundResource(if (fullscreen) android.R.color.black else R.drawable.card_black)
        findViewById<Button>(R.id.btnExpand).text = if (fullscreen) "EXIT" else "FULL SCREEN"
        // prefer landscape in full screen
        requestedOrientation = if (fullscreen)
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        log(if (fullscreen) "full screen: tap = click, EXIT se wapas" else "normal view")
    }

    override fun onBackPressed() {
        // Back leaves full screen first and only exits the activity when already in normal view.
        if (fullscreen) toggleFullscreen() else super.onBackPressed()
    }

    /**
     * which is 0, 1 or 2; any other value hides all three panels and marks no segment.
     */
    private fun showMode(which: Int) {
        pnlTap.visibility = if (which == 0) VISIBLE else GONE
        pnlPad.visibility = if (which == 1) VISIBLE else GONE
        pnlKeys.visibility = if (which == 2) VISIBLE else GONE
        listOf(segTap, segPad, segKeys).forEachIndexed { i, v ->
            v.setBackgroundResource(if (i == which) R.drawable.seg_on else R.drawable.seg_off)
            v.setTextColor(getColor(if (i == which) R.color.text else R.color.dim))
        }
    }

    private fun setupDialog() {
        // The dialog is built in code; 16 dp of padding, doubled on the sides.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad * 2, pad, pad * 2, 0)
        }
        val host = EditText(this).apply {
            hint = "laptop ka IP, jaise 192.168.100.63"; setText(prefs.host)
        }
        val port = EditText(this).apply {
            hint = "port"; setText(prefs.port.toString())
        }
        val token = EditText(this).apply {
            hint = "token jo laptop ne print kiya"; setText(prefs.token)
        }
        val find = Button(this).apply { text = "LAPTOP DHOONDO" }
        find.setOnClickListener {
            // The button is disabled while Discovery.search runs on the pool, so searches cannot
            // overlap; the result is posted back to the main thread.
            find.isEnabled = false; find.text = "dhoond raha hai ..."
            bg {
                val found = Discovery.search(this@MainActivity)
                ui.post {
                    find.isEnabled = true; find.text = "LAPTOP DHOONDO"
                    // No result shows a toast, one result fills host and port directly, and
                    // several results open a chooser listing each result's toString.
                    if (found.isEmpty()) toast("koi laptop nahi mila - kya run.bat chal raha hai?")
                    else if (found.size == 1) {
                        host.setText(found[0].host); port.setText(found[0].port.toString())
                        toast("mil gaya: ${found[0].name}")
                    } else {
                        AlertDialog.Builder(this)
                            .setTitle("Kaunsa laptop?")
                            .setItems(found.map { it.toString() }.toTypedArray()) { _, i ->
                                host.setText(found[i].host); port.setText(found[i].port.toString())
                            }
                            .show()
                    }
                }
            }
        }
        box.addView(find); box.addView(host); box.addView(port); box.addView(token)
        AlertDialog.Builder(this)
            .setTitle("Laptop se connect karein")
            .setMessage("Laptop par run.bat chalayein, phir LAPTOP DHOONDO dabaein - IP khud bhar jayega.\n" +
                    "Token sirf pehli baar likhna hota hai, wo kabhi expire nahi hota.")
            .setView(box)
            .setPositiveButton("SAVE") { _, _ ->
                prefs.host = host.text.toString().trim()
                // A port that does not parse as an integer falls back to 8900; all three values
                // are trimmed and saved before connect runs.
                prefs.port = port.text.toString().trim().toIntOrNull() ?: 8900
                prefs.token = token.text.toString().trim()
                connect()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun connect() {
        // Tears down any previous stream and socket first, so saving new settings does not leave
        // two streams running; with no host saved it stops here and nothing is started.
        stream?.stop(); client.closeSocket()
        if (prefs.host.isEmpty()) return
        log("connecting to ${prefs.host}:${prefs.port} ...")
        client.openSocket()
        // Frames and stream messages arrive off the main thread and are posted to it before
        // touching views.
        stream = MjpegStream(
            client.url("/stream.mjpg"),
            { bmp -> ui.post { showFrame(bmp) } },
            { msg -> ui.post { log(msg) } }
        ).also { it.start() }
        // The initial status is fetched once; a response carrying an error key is ignored and the
        // labels keep their current text.
        bg {
            val s = client.status()
            if (!s.has("error")) ui.post { applyStatus(s) }
        }
    }

    // ---------- screen ----------

    private fun showFrame(bmp: Bitmap) {
        // Stores the frame size for the tap mapping and hides the placeholder once any frame has
        // arrived.
        frameW = bmp.width; frameH = bmp.height
        screen.setImageBitmap(bmp)
        findViewById<View>(R.id.noScreen).visibility = GONE
    }

    private fun setupScreenTouch() {
        screen.setOnTouchListener { v, ev ->
            if (frameW == 0) return@setOnTouchListener true
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y; downMoved = false }
                MotionEvent.ACTION_MOVE -> {
                    // The threshold is 16 view pixels on either axis; once exceeded, the gesture
                    // stays a drag until the next finger-down.
                    if (abs(ev.x - downX) > 16 || abs(ev.y - downY) > 16) downMoved = true
                }
                MotionEvent.ACTION_UP -> {
                    // only act as a tap in tap mode or full screen, and not while dragging
                    if (!downMoved && (fullscreen || pnlTap.visibility == VISIBLE)) {
                        val (fx, fy) = toFramePoint(v, ev.x, ev.y)
                        bg {
                            client.action("mouse_click", JSONObject()
                                .put("x", fx).put("y", fy).put("scaled", true))
                        }
                    }
                }
            }
            // Returning true consumes every event, which keeps MOVE and UP events coming to this
            // listener.
            true
        }
    }

    /** Convert view coordinates to laptop frame pixels (accounts for letterboxing). */
    private fun toFramePoint(v: View, x: Float, y: Float): Pair<Int, Int> {
        val vw = v.width.toFloat(); val vh = v.height.toFloat()
        if (vw <= 0 || vh <= 0 || frameW == 0) return 0 to 0
        val scale = min(vw / frameW, vh / frameH)
        val offX = (vw - frameW * scale) / 2
        val offY = (vh - frameH * scale) / 2
        val fx = ((x - offX) / scale).toInt().coerceIn(0, frameW - 1)
        val fy = ((y - offY) / scale).toInt().coerceIn(0, frameH - 1)
        return fx to fy
    }

    // ---------- touchpad callbacks ----------

    override fun onMove(dx: Int, dy: Int) {
        // Relative moves and scrolls go through actionQuiet, while clicks and button presses use
        // action.
        bg { client.actionQuiet("mouse_move_relative", JSONObject().put("dx", dx).put("dy", dy)) }
    }
    override fun onClick(button: String) {
        // Any button name other than "right" is sent as a left click.
        bg { client.action(if (button == "right") "mouse_right_click" else "mouse_click") }
    }
    override fun onDoubleClick() { bg { client.action("mouse_double_click") } }
    override fun onScroll(clicks: Int) {
        bg { client.actionQuiet("mouse_scroll", JSONObject().put("clicks", clicks)) }
    }
    /**
     * Press and release are sent as separate pool tasks for touchpad dragging.
     */
    override fun onButtonDown() { bg { client.action("mouse_down") } }
    override fun onButtonUp() { bg { client.action("mouse_up") } }

    private fun sendCommand() {
        val box = findViewById<EditText>(R.id.txtCmd)
        // Blank or whitespace-only goals are ignored; the goal is echoed to the log before it is
        // sent.
        val goal = box.text.toString().trim(); if (goal.isEmpty()) return
        box.setText("")
        log("aap: $goal")
        bg {
            val r = client.task(goal)
            // Only a non-empty error field in the reply is logged.
            r.optString("error").let { if (it.isNotEmpty()) ui.post { log("error: $it") } }
        }
    }

    // ---------- listener callbacks ----------

    override fun onLog(line: String) { ui.post { log(line) } }

    override fun onAction(action: String, ok: Boolean, detail: String) {
        // Detail text is cut to 300 characters so one result cannot flood the log panel.
        ui.post { log("${if (ok) "OK  " else "FAIL"} $action ${detail.take(300)}") }
    }

    override fun onStatus(json: JSONObject) { ui.post { applyStatus(json) } }

    override fun onConfirm(reason: String) {
        ui.post { lblConfirm.text = reason; confirmBox.visibility = VISIBLE }
    }

    override fun onSocket(connected: Boolean) {
        ui.post {
            dot.setBackgroundResource(if (connected) R.drawable.dot_on else R.drawable.dot_off)
            // A lost socket shows "reconnecting ..." and the off dot until the client reports it
            // is connected again.
            lblState.text = if (connected) "connected" else "reconnecting ..."
        }
    }

    private fun applyStatus(s: JSONObject) {
        // A missing stopped flag counts as false; the flag drives the label, the dot and the stop
        // banner together.
        val stopped = s.optBoolean("stopped")
        lblState.text = if (stopped) "STOPPED" else "connected"
        dot.setBackgroundResource(if (stopped) R.drawable.dot_off else R.drawable.dot_on)
        stopBanner.visibility = if (stopped) VISIBLE else GONE
        // The window label changes only when a window object is present; otherwise the previous
        // title stays.
        s.optJSONObject("window")?.let {
            lblWindow.text = "${it.optString("title")}  -  ${it.optString("process")}"
        }
    }

    // ---------- helpers ----------

    private fun bg(work: () -> Unit) {
        // Exceptions thrown by the work are logged on the main thread; an exception from execute
        // itself, such as rejection after onDestroy, is dropped.
        try { pool.execute { try { work() } catch (e: Exception) { ui.post { log("error: ${e.message}") } } } }
        catch (e: Exception) { }
    }

    // Log panel keeps only the newest lines, and repeats are coalesced.
    private fun log(line: String) {
        // A repeat replaces the newest entry with a fresh timestamp and count, e.g. the same line
        // three times shows once with x3; the isNotEmpty guard keeps removeFirst off an empty
        // deque.
        if (line == lastLine && logLines.isNotEmpty()) {
            lastCount++
            logLines.removeFirst()
            logLines.addFirst("${stamp.format(Date())}  $line   x$lastCount")
        } else {
            lastLine = line; lastCount = 1
            logLines.addFirst("${stamp.format(Date())}  $line")
        }
        // Trims to the 80 newest entries, then scrolls to the top because newest entries are
        // listed first.
        while (logLines.size > 80) logLines.removeLast()
        logView.text = logLines.joinToString("\n")
        logScroll.scrollTo(0, 0)
    }

    private fun toast(s: String) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show() }
}
