/*
 * Stand-in for the ad and event server: not the real ad service, only what lets the library's own
 * code run against a server on this machine. It listens on 127.0.0.1 (a free port unless one is
 * given), answers the paths the library calls with the ads document its caller hands it, serves
 * media files from a folder, and keeps every request it received so that its caller can read them.
 */
package com.ai.osmos.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class AdServerStandIn(
    var adsDocument: String,
    private val mediaDir: File? = null,
    port: Int = 0
) : Closeable {

    data class Request(
        val method: String,
        val path: String,
        val query: Map<String, List<String>>,
        val body: String
    )

    val requests: MutableList<Request> = CopyOnWriteArrayList()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { answer(it) }
        executor = Executors.newCachedThreadPool()
        start()
    }

    /** The base URL to use as every domain_uri of the library's config. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun requests(path: String): List<Request> = requests.filter { it.path == path }

    private fun answer(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        requests += Request(method, path, parseQuery(exchange.requestURI.rawQuery), exchange.requestBody.readBytes().decodeToString())
        val media = mediaDir?.let { File(it, path.removePrefix("/")) }
        val (status, bytes) = when {
            method == "GET" && path in listOf("/v2/bsda", "/v2/bsda/pt", "/sda") -> 200 to adsDocument.toByteArray()
            method == "POST" && path == "/sda/v1" -> 200 to adsDocument.toByteArray()
            method == "POST" && path in listOf("/events", "/aclick") -> 200 to """{"status":true}""".toByteArray()
            method == "GET" && media != null && media.isFile -> 200 to media.readBytes()
            else -> 404 to ByteArray(0)
        }
        exchange.responseHeaders.add("Content-Type", if (media?.isFile == true) "application/octet-stream" else "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(rawQuery: String?): Map<String, List<String>> =
        rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map { pair ->
            val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
            key to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }.groupBy({ it.first }, { it.second })

    override fun close() = server.stop(0)
}
