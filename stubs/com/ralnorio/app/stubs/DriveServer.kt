// Stands in for Google Drive's v3 upload endpoint (www.googleapis.com): a small server on 127.0.0.1 built on the JDK's
// HttpServer. It takes multipart uploads with a Bearer token, keeps each file's name and bytes, answers the file's
// id, name, webViewLink and thumbnailLink as JSON, and serves the bytes back at the thumbnailLink.
// Point DriveUploader.baseUrl at baseUrl to use it.
package com.ralnorio.app.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class DriveServer(port: Int = 0) {
    class DriveFile(val name: String, val parents: List<String>, val bytes: ByteArray)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val files = ConcurrentHashMap<String, DriveFile>()
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/upload/drive/v3/files") { exchange -> exchange.use { upload(it) } }
        server.createContext("/thumbnails/") { exchange ->
            exchange.use {
                val file = files[it.requestURI.path.substringAfterLast('/')]
                if (file == null) it.sendResponseHeaders(404, -1)
                else {
                    it.sendResponseHeaders(200, file.bytes.size.toLong())
                    it.responseBody.write(file.bytes)
                }
            }
        }
    }

    fun start(): DriveServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun upload(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        if (exchange.requestMethod != "POST" || token.isEmpty()) return answer(exchange, 401, JSONObject().put("error", "unauthorized"))
        if (boundary.isEmpty()) return answer(exchange, 400, JSONObject().put("error", "multipart body expected"))
        // Latin-1 maps every byte to one char, so the image part's bytes survive the split on the boundary.
        val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
        val parts = body.split("--$boundary").drop(1).dropLast(1)
            .map { it.removePrefix("\r\n").removeSuffix("\r\n").substringAfter("\r\n\r\n") }
        if (parts.size != 2) return answer(exchange, 400, JSONObject().put("error", "metadata and media parts expected"))
        val metadata = JSONObject(String(parts[0].toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8))
        val parents = metadata.optJSONArray("parents")?.let { array -> (0 until array.length()).map { array.getString(it) } }
        val id = UUID.randomUUID().toString().replace("-", "")
        val name = metadata.optString("name", "Untitled")
        files[id] = DriveFile(name, parents.orEmpty(), parts[1].toByteArray(Charsets.ISO_8859_1))
        answer(
            exchange, 200, JSONObject()
                .put("id", id)
                .put("name", name)
                .put("webViewLink", "https://drive.google.com/file/d/$id/view?usp=drivesdk")
                .put("thumbnailLink", "$baseUrl/thumbnails/$id")
        )
    }

    private fun answer(exchange: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
