/*
 * Reads an MJPEG stream on one daemon thread, decodes each JPEG part into a Bitmap for onFrame,
 * and retries two seconds after any end or error until stop. stop clears running and cancels the
 * in-flight call, so a blocked read ends at once.
 */
package com.lanrorex.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import kotlin.concurrent.thread
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/** Reads a multipart/x-mixed-replace MJPEG stream on a thread of its own and hands on each frame. */
class MjpegStream(
    private val url: String,
    private val onFrame: (Bitmap) -> Unit,
    private val onLog: (String) -> Unit
) {
    private val http = OkHttpClient()
    @Volatile private var running = false
    @Volatile private var call: Call? = null

    fun start() {
        running = true
        thread(isDaemon = true, name = "mjpeg") {
            while (running) {
                // A normal end reports "ended" and a failure reports its message; nothing is
                // logged once stopped.
                val why = try { read(); "ended" } catch (e: Exception) { e.message }
                if (running) { onLog("screen stream: $why"); Thread.sleep(2000) }
            }
        }
    }

    fun stop() {
        running = false
        call?.cancel()
    }

    /** Each part is a header block with Content-Length, a blank line, then that many bytes of JPEG. */
    private fun read() {
        val c = http.newCall(Request.Builder().url(url).build()).also { call = it }
        // Checked after the call is stored, so a stop that came before the call could be cancelled
        // still ends the loop.
        if (!running) return
        c.execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            val src = r.body.source()
            var length = -1
            while (running) {
                val line = src.readUtf8Line() ?: return
                if (line.startsWith("content-length:", ignoreCase = true)) {
                    length = line.substringAfter(':').trim().toInt()
                } else if (line.isEmpty() && length >= 0) {
                    // Parts are cut by Content-Length, not by boundary; a part is read only after
                    // a length header and its blank line, and an undecodable frame is skipped.
                    val jpeg = src.readByteArray(length.toLong()); length = -1
                    BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)?.let(onFrame)
                }
            }
        }
    }
}
