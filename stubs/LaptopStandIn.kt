// Stand-in for the program on the laptop, which is not part of this project: it serves that
// program's HTTP, WebSocket and MJPEG protocol and answers discovery on loopback, playing the
// laptop plainly from what it is sent. HTTP and WebSocket serving are mockwebserver3's.
package stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockResponseBody
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.BufferedSink
import org.json.JSONObject

class LaptopStandIn(val token: String, val name: String = "standin-laptop") : Closeable {
    private val server = MockWebServer()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    private var udp: DatagramSocket? = null
    @Volatile private var closed = false
    @Volatile private var stopped = false
    @Volatile private var last = "idle"
    /** What the laptop was asked to do, one line each, in the order it came. */
    val got = LinkedBlockingQueue<String>()
    val port get() = server.port

    fun start(port: Int = 0): LaptopStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        // A free port is picked first, since a fixed one lets a later stand-in bind it again at once.
        server.start(InetAddress.getLoopbackAddress(), if (port == 0) ServerSocket(0).use { it.localPort } else port)
        return this
    }

    /** Answers Discovery's ask on UDP port 8899 of loopback with its name and HTTP port. */
    fun answerDiscovery(): LaptopStandIn {
        val s = DatagramSocket(8899, InetAddress.getLoopbackAddress()).also { udp = it }
        thread(isDaemon = true) {
            val buf = ByteArray(512)
            while (!s.isClosed) try {
                val p = DatagramPacket(buf, buf.size).also { s.receive(it) }
                if (String(p.data, 0, p.length) != "LANROREX?") continue
                val reply = ("LANROREX!" + JSONObject().put("name", name).put("port", port)).toByteArray()
                s.send(DatagramPacket(reply, reply.size, p.socketAddress))
            } catch (_: Exception) {}
        }
        return this
    }

    override fun close() {
        closed = true
        udp?.close()
        server.close()
    }

    private fun record(line: String) { println("laptop got: $line"); got.add(line) }

    private fun answer(r: RecordedRequest): MockResponse {
        if (r.url.queryParameter("token") != token) return reply(JSONObject().put("error", "bad token"), 401)
        val body = r.body?.utf8()?.takeIf { it.isNotEmpty() }?.let { JSONObject(it) } ?: JSONObject()
        val ok = JSONObject().put("ok", true)
        return when (r.url.encodedPath) {
            "/ws" -> MockResponse.Builder().webSocketUpgrade(events).build()
            "/stream.mjpg" -> stream()
            "/status" -> reply(status())
            "/action" -> {
                val action = body.getString("action")
                record("$action ${body.getJSONObject("params")}")
                if (stopped) return reply(JSONObject().put("ok", false).put("detail", "stopped"))
                last = action
                reply(ok.put("detail", "did $action ${body.getJSONObject("params")}"))
            }
            "/task" -> {
                val goal = body.getString("goal")
                record("task $goal"); last = goal
                thread {
                    push(JSONObject().put("type", "log").put("line", "working on: $goal"))
                    push(JSONObject().put("type", "confirm").put("reason", "go on with $goal?"))
                }
                reply(ok)
            }
            "/confirm" -> {
                val yes = body.getBoolean("yes")
                record("confirm $yes")
                push(JSONObject().put("type", "log").put("line", if (yes) "confirmed" else "declined"))
                reply(ok)
            }
            "/stop", "/resume" -> {
                stopped = r.url.encodedPath == "/stop"
                record(r.url.encodedPath.drop(1))
                push(status().put("type", "status"))
                reply(ok)
            }
            else -> reply(JSONObject().put("error", "not found"), 404)
        }
    }

    private fun status() = JSONObject().put("stopped", stopped)
        .put("window", JSONObject().put("title", last).put("process", "standin"))

    private fun reply(json: JSONObject, code: Int = 200) =
        MockResponse.Builder().code(code).setHeader("Content-Type", "application/json").body(json.toString()).build()

    private fun push(json: JSONObject) = sockets.forEach { it.send(json.toString()) }

    private val events = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets.add(webSocket) }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket); webSocket.close(code, null)
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets.remove(webSocket) }
    }

    /** A few JPEG frames a second of a 320x200 picture whose bar grows with the frame count. */
    private fun stream() = MockResponse.Builder().body(object : MockResponseBody {
        override val contentLength = -1L
        override fun writeTo(sink: BufferedSink) {
            var n = 0
            while (!closed) {
                val img = BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB)
                img.createGraphics().apply { color = Color.GREEN; fillRect(0, 90, ++n * 8 % 320, 20) }
                val jpeg = ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
                sink.writeUtf8("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: ${jpeg.size}\r\n\r\n")
                sink.write(jpeg).writeUtf8("\r\n").flush()
                Thread.sleep(250)
            }
        }
    }).removeHeader("Content-Length").setHeader("Content-Type", "multipart/x-mixed-replace; boundary=frame").build()
}

/** Runs the stand-in on loopback: [port [token]]; it prints the token, as the laptop program does. */
fun main(args: Array<String>) {
    val s = LaptopStandIn(args.getOrElse(1) { "standin" }).start(args.getOrNull(0)?.toInt() ?: 8900).answerDiscovery()
    println("laptop stand-in on 127.0.0.1:${s.port}, token ${s.token}")
}
