/*
 * STAND-IN, not the real servers: a small working stand-in for the media REST API and for the
 * object storage behind its presigned URLs, on loopback, for the example and the tests. It keeps
 * the presigned files and their bytes in memory and reads and writes the JSON keys itself.
 * Its port is the setting MEDIA_STUB_PORT (default 8080).
 */
package com.seldaro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.Json

class MediaStubServer(port: Int = 0) {

    private class StoredFile(val mimeType: String, val fileSize: Long, val mediaUrl: String) {
        @Volatile var bytes: ByteArray? = null
    }

    private val files = ConcurrentHashMap<String, StoredFile>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/api/v1/media/") { exchange -> exchange.use { route(it) } }
        server.createContext("/objects/") { exchange -> exchange.use { objects(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/v1/media/")
        when {
            exchange.requestMethod != "POST" -> exchange.reply(405, error("method not allowed"))
            path == "presign" -> presign(exchange)
            path.endsWith("/confirm") -> confirm(exchange, path.removeSuffix("/confirm"))
            else -> exchange.reply(404, error("no such route"))
        }
    }

    private fun presign(exchange: HttpExchange) {
        val body = runCatching { Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject }
            .getOrNull() ?: return exchange.reply(400, error("body is not a JSON object"))
        fun text(key: String) = body[key]?.jsonPrimitive?.content.orEmpty()
        val missing = listOf("scope", "entityId", "category", "mimeType").filter { text(it).isEmpty() }
        val fileSize = body["fileSize"]?.jsonPrimitive?.longOrNull ?: 0
        if (missing.isNotEmpty()) return exchange.reply(400, error("missing $missing"))
        if (fileSize < 1) return exchange.reply(400, error("fileSize must be at least 1"))

        val fileId = UUID.randomUUID().toString()
        val url = "$baseUrl/objects/$fileId"
        files[fileId] = StoredFile(text("mimeType"), fileSize, url)
        exchange.reply(200, buildJsonObject {
            put("status", "success")
            put("message", "Presigned URL issued")
            put("payload", buildJsonObject {
                put("fileId", fileId)
                put("uploadUrl", url)
                put("mediaUrl", url)
                put("expiresAt", Instant.now().plusSeconds(900).toString())
            })
        })
    }

    private fun confirm(exchange: HttpExchange, fileId: String) {
        val file = files[fileId] ?: return exchange.reply(404, error("unknown fileId $fileId"))
        if (file.bytes == null) return exchange.reply(409, error("no bytes uploaded for $fileId"))
        exchange.reply(200, buildJsonObject {
            put("fileId", fileId)
            put("fileUrl", file.mediaUrl)
            put("mimeType", file.mimeType)
            put("fileSize", file.fileSize)
        })
    }

    // PUT stores the presigned file's bytes; GET serves them back at the mediaUrl.
    private fun objects(exchange: HttpExchange) {
        val file = files[exchange.requestURI.path.removePrefix("/objects/")]
            ?: return exchange.sendResponseHeaders(404, -1)
        when (exchange.requestMethod) {
            "PUT" -> {
                // A PUT is accepted at any time because the expiresAt that presign hands out is
                // never checked here; real presigned storage URLs are refused once they expire.
                val bytes = exchange.requestBody.readBytes()
                val contentType = exchange.requestHeaders.getFirst("Content-Type")
                if (contentType != file.mimeType || bytes.size.toLong() != file.fileSize) {
                    return exchange.sendResponseHeaders(400, -1)
                }
                file.bytes = bytes
                exchange.sendResponseHeaders(200, -1)
            }
            "GET" -> {
                val bytes = file.bytes ?: return exchange.sendResponseHeaders(404, -1)
                exchange.responseHeaders.add("Content-Type", file.mimeType)
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
            else -> exchange.sendResponseHeaders(405, -1)
        }
    }

    private fun error(message: String) = buildJsonObject {
        put("status", "error")
        put("message", message)
    }

    private fun HttpExchange.reply(code: Int, json: JsonObject) {
        val bytes = json.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.write(bytes)
    }
}

fun main() {
    val server = MediaStubServer(System.getenv("MEDIA_STUB_PORT")?.toInt() ?: 8080).start()
    println("Media stand-in listening on ${server.baseUrl}")
}
