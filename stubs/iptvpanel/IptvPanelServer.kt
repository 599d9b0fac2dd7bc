// Stand-in for the IPTV panel's player_api.php (the real panel is a remote server that cannot be
// had here). It serves 127.0.0.1 only, for one account, from its own data folder:
// <data>/vod/<vod_id>.json answers get_vod_info and <data>/series/<series_id>.json answers
// get_series_info, with {base} in the data standing for this server's own address. A wrong
// account, an unknown id or another action gets a non-200 status.
package iptvpanel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class IptvPanelServer(
    private val dataDir: File,
    private val username: String,
    private val password: String,
    port: Int = 0
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The bound port: the free one chosen when 0 was asked. */
    val port: Int get() = server.address.port

    init {
        server.createContext("/player_api.php") { ex -> ex.use { answer(it) } }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun answer(ex: HttpExchange) {
        val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        if (q["username"] != username || q["password"] != password) return reply(ex, 401, "{\"user_info\":{\"auth\":0}}")
        val (folder, id) = when (q["action"]) {
            "get_vod_info" -> "vod" to q["vod_id"]
            "get_series_info" -> "series" to q["series_id"]
            else -> return reply(ex, 400, "{}")
        }
        val file = File(File(dataDir, folder), "$id.json")
        if (id.isNullOrBlank() || !id.all { it.isDigit() } || !file.isFile) return reply(ex, 404, "{}")
        reply(ex, 200, file.readText().replace("{base}", "http://127.0.0.1:$port"))
    }

    private fun reply(ex: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
