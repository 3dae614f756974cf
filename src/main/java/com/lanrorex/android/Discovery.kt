package com.lanrorex.android

import android.content.Context
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.json.JSONObject

/** Busca o laptop na rede local sem depender de mDNS. Estratégia: o CELULAR manda o pedido
 *  por broadcast e o serviço no laptop responde de volta para este socket. */
object Discovery {
    private const val PORT = 8899
    private const val ASK = "LANROREX?"
    private const val REPLY = "LANROREX!"

    data class Found(val name: String, val host: String, val port: Int) {
        override fun toString() = "$name   ($host)"
    }

    /** Varre a rede por ~timeoutMs e retorna todos os laptops achados (deduplicados por IP). */
    fun search(ctx: Context, timeoutMs: Int = 1600): List<Found> {
        val found = LinkedHashMap<String, Found>()
        var sock: DatagramSocket? = null
        try {
            sock = DatagramSocket().apply {
                broadcast = true        // permite enviar broadcast
                // The timeout keeps receive from blocking past the deadline. Total time may exceed
                // timeoutMs by up to about 350 ms.
                soTimeout = 350
            }
            val ask = ASK.toByteArray()
            // alvos do ping: limited-broadcast + broadcast da sub-rede Wi-Fi
            val targets = mutableListOf(System.getProperty("discovery.broadcast", "255.255.255.255")).apply { subnetBroadcast(ctx)?.let { add(it) } }
            val deadline = System.currentTimeMillis() + timeoutMs
            var tick = 0
            while (System.currentTimeMillis() < deadline) {
                // With a 350 ms receive timeout, every third pass resends roughly every 1 s while
                // nothing arrives. Replies shorten passes, so resends come sooner.
                if (tick++ % 3 == 0) {          // (re)envia o pedido a cada ~1 s
                    for (t in targets) try {
                        sock.send(DatagramPacket(ask, ask.size, InetAddress.getByName(t), PORT))
                    } catch (_: Exception) {}
                }
                try {                            // tenta receber qualquer resposta
                    // Replies longer than 512 bytes get truncated, fail JSON parsing and are
                    // dropped.
                    val buf = ByteArray(512)
                    val p = DatagramPacket(buf, buf.size)
                    sock.receive(p)
                    val s = String(p.data, 0, p.length)
                    if (s.startsWith(REPLY)) {
                        try {
                            val j = JSONObject(s.substring(REPLY.length))
                            val ip = p.address.hostAddress ?: continue
                            // Keyed by IP, so a repeated reply overwrites the earlier one while
                            // keeping first-seen order.
                            found[ip] = Found(j.optString("name", "laptop"), ip, j.optInt("port", 8900))
                        } catch (_: Exception) {}
                    }
                } catch (_: Exception) { /* soTimeout: tenta de novo */ }
            }
        } catch (_: Exception) {
        } finally {
            sock?.close()
        }
        return found.values.toList()
    }

    /** Endereço de broadcast da sub-rede Wi-Fi (ex.: 192.168.0.255). */
    private fun subnetBroadcast(ctx: Context): String? = try {
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val d = wm.dhcpInfo ?: return null
        // A zero IP means no Wi-Fi address, so only the limited broadcast is used.
        if (d.ipAddress == 0) null else {
            val b = (d.ipAddress and d.netmask) or d.netmask.inv()
            (0..3).joinToString(".") { ((b shr (8 * it)) and 0xff).toString() }
        }
    } catch (_: Exception) { null }
}
