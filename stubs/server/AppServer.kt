/*
 * Stand-in for the app's web server (http://www.airportapp.example/rpc/...), which cannot be reached from here.
 * It listens on 127.0.0.1 at the port of http.proxyPort, so a JVM run with http.proxyHost=127.0.0.1 sends the
 * app's plain http requests to it unchanged. It serves the files under root (rpc/appv.txt: the minimum app
 * version), answers the packing-list log request, and records every request it gets.
 */
package server

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class AppServer(private val root: File, port: Int = System.getProperty("http.proxyPort").toInt()) {
    val requests = CopyOnWriteArrayList<String>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        http.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests.add(exchange.requestURI.toString())
            val file = File(root, path)
            val body = when {
                path == "/rpc/lognewpackinglist" -> "OK".toByteArray()
                file.isFile -> file.readBytes()
                else -> null
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { it.write(body ?: ByteArray(0)) }
        }
        http.start()
    }

    fun stop() = http.stop(0)
}
