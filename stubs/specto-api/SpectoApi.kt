/*
 * Stand-in for the Specto API, which cannot be had here: a small working server for the two calls
 * that the plugin makes. Arguments: the port, a folder for mapping files (where it also records each
 * version in versions.txt), and the API keys it accepts.
 */
package stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

fun main(args: Array<String>) {
    val port = args[0].toInt()
    val mappings = File(args[1]).apply { mkdirs() }
    val apiKeys = args.drop(2).toSet()
    // Each signed URL's token, with the file that a PUT to it stores the mapping in.
    val signedUploads = ConcurrentHashMap<String, File>()
    val server = HttpServer.create(InetSocketAddress(port), 0)
    server.createContext("/") { exchange ->
        val base = "http://localhost:$port"
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val missing = listOf("bundle_id", "version_code", "version_name").filter { query[it].isNullOrEmpty() }
        val (status, body) = when {
            exchange.requestMethod == "POST" && path == "/applications/signedurl/android" -> when {
                query["key"] !in apiKeys -> 401 to mapOf("error" to "missing or unknown API key")
                missing.isNotEmpty() -> 400 to mapOf("error" to "missing parameters: ${missing.joinToString()}")
                else -> {
                    val version = "${query["bundle_id"]}/${query["version_name"]}-${query["version_code"]}"
                    mappings.resolve("versions.txt").appendText("$version ${query["build_id"].orEmpty()}\n")
                    val response = mutableMapOf<String, Any>("dashboard_url" to "$base/dashboard/$version")
                    query["build_id"]?.let { buildId ->
                        val token = UUID.randomUUID().toString()
                        signedUploads[token] = mappings.resolve("${version.replace('/', '_')}-$buildId.txt")
                        response["signed_url"] = "$base/mappings/$token"
                    }
                    200 to response
                }
            }
            exchange.requestMethod == "PUT" -> signedUploads.remove(path.removePrefix("/mappings/"))?.let { file ->
                exchange.requestBody.use { input -> file.outputStream().use { input.copyTo(it) } }
                200 to mapOf("stored" to file.name)
            } ?: (404 to mapOf("error" to "no such upload URL"))
            else -> 404 to mapOf("error" to "not found")
        }
        val json = JSONObject(body).toString()
        println("${exchange.requestMethod} ${exchange.requestURI} -> $status $json")
        respond(exchange, status, json)
    }
    server.start()
    println("Specto API stand-in listening on port $port, mapping files in $mappings")
}

private fun respond(exchange: HttpExchange, status: Int, body: String) {
    val bytes = body.toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}
