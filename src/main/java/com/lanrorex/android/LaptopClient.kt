/*
 * Sends commands to the laptop program as JSON over HTTP and takes its pushed events over a
 * WebSocket, handing both to one Listener. Each HTTP call blocks the calling thread and returns
 * any failure as a JSON object with an "error" key instead of throwing. While `wanted` is set, a
 * dropped socket is replaced after a one-second pause, and `socket`, guarded by this object's
 * lock, marks the current connection.
 */
package com.lanrorex.android

import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** Talks to the program on the laptop: JSON over HTTP for calls, a WebSocket for live events. */
class LaptopClient(private val prefs: Prefs) {

    interface Listener {
        fun onLog(line: String)
        fun onAction(action: String, ok: Boolean, detail: String)
        fun onStatus(json: JSONObject)
        fun onConfirm(reason: String)
        fun onSocket(connected: Boolean)
    }

    var listener: Listener? = null
    private val http = OkHttpClient()
    @Volatile private var socket: WebSocket? = null
    @Volatile private var wanted = false

    /**
     * The token travels as a query parameter on every request, the WebSocket included, and Prefs
     * is read on each call, so a saved change applies to the next request.
     */
    fun url(path: String) = "http://${prefs.host}:${prefs.port}$path?token=${prefs.token}"

    fun status() = call("/status", null)
    fun task(goal: String) = call("/task", JSONObject().put("goal", goal))
    fun stop() = call("/stop", JSONObject())
    fun resume() = call("/resume", JSONObject())
    fun confirm(yes: Boolean) = call("/confirm", JSONObject().put("yes", yes))

    fun action(name: String, params: JSONObject = JSONObject()) {
        val r = actionQuiet(name, params)
        // ok is false when the reply has no ok field or the call failed; the error message is
        // preferred, and the reply's detail is shown only when there is no error.
        listener?.onAction(name, r.optBoolean("ok"), r.optString("error").ifEmpty { r.optString("detail") })
    }

    fun actionQuiet(name: String, params: JSONObject) =
        call("/action", JSONObject().put("action", name).put("params", params))

    /** GET without a body, POST with one; a failed call gives {"error": message}. */
    private fun call(path: String, body: JSONObject?): JSONObject = try {
        val req = Request.Builder().url(url(path))
        if (body != null) req.post(body.toString().toRequestBody("application/json".toMediaType()))
        http.newCall(req.build()).execute().use { r ->
            val text = r.body.string()
            // A non-2xx reply keeps its code and body, e.g. "HTTP 401 " followed by the body text.
            if (r.isSuccessful) JSONObject(text) else JSONObject().put("error", "HTTP ${r.code} $text")
        }
    } catch (e: Exception) {
        JSONObject().put("error", e.message ?: e.toString())
    }

    /** Keeps a WebSocket open at /ws, trying again after a pause whenever it drops. */
    @Synchronized fun openSocket() {
        wanted = true
        socket = http.newWebSocket(Request.Builder().url(url("/ws")).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { listener?.onSocket(true) }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val j = JSONObject(text); val l = listener ?: return
                when (j.optString("type")) {
                    "log" -> l.onLog(j.optString("line"))
                    "action" -> l.onAction(j.optString("action"), j.optBoolean("ok"), j.optString("detail"))
                    "status" -> l.onStatus(j)
                    "confirm" -> l.onConfirm(j.optString("reason"))
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = lost(webSocket)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = lost(webSocket)
        })
    }

    private fun lost(ws: WebSocket) {
        // Callbacks from a replaced or closed socket stop here, so one drop never schedules two
        // reconnects.
        synchronized(this) { if (ws !== socket) return; socket = null }
        ws.cancel()
        listener?.onSocket(false)
        thread(isDaemon = true) {
            Thread.sleep(1000)
            // Reopens only if closeSocket did not run during the pause and no other socket was
            // opened meanwhile.
            synchronized(this) { if (wanted && socket == null) openSocket() }
        }
    }

    fun closeSocket() {
        wanted = false
        // Clearing the field under the lock makes this socket's later onClosing a mismatch in
        // lost(), so no reconnect follows.
        val ws = synchronized(this) { socket.also { socket = null } }
        ws?.close(1000, null)
    }
}
