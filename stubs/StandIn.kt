/*
 * Stand-in for the hosts that can't be had here: the altarix.com API and the analytics collector.
 * It serves HTTPS on 127.0.0.1:443 from the JSON files in stubs/data (the system property
 * stand-in.data names another folder), read on each request. Its key is the build's
 * target/stand-in.p12, the same store that the JVM trusts (javax.net.ssl.trustStore), and
 * stubs/hosts points altarix.com and analytics.example at this machine.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StandIn {
    /** Episodes in one page of a season. */
    const val PAGE = 2
    /** Each request as "METHOD path?query If-None-Match", and each event that reached the collector. */
    val requests = CopyOnWriteArrayList<String>()
    val events = CopyOnWriteArrayList<JSONObject>()
    lateinit var server: HttpsServer

    @Synchronized
    fun start() {
        if (::server.isInitialized) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
            createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            start()
        }
    }

    private fun data(name: String) = JSONObject(File(System.getProperty("stand-in.data", "stubs/data"), name).readText())

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        requests += "${exchange.requestMethod} $path?${exchange.requestURI.rawQuery.orEmpty()} ${exchange.requestHeaders.getFirst("If-None-Match")}"
        val reply: Any? = runCatching {
            when {
                path == "/api/p" -> {
                    val event = JSONObject(exchange.requestBody.bufferedReader().readText())
                    println("collector: $event")
                    events += event
                    JSONObject().put("sessionId", UUID.randomUUID()).put("visitId", UUID.randomUUID())
                }
                path == "/api/v1/catalog" -> {
                    val text = data("catalog.json").toString()
                    val etag = "\"${text.hashCode().toUInt().toString(16)}\""
                    exchange.responseHeaders.add("ETag", etag)
                    if (exchange.requestHeaders.getFirst("If-None-Match") == etag) 304 else text
                }
                path.startsWith("/api/v1/playback/") -> playback(path.removePrefix("/api/v1/playback/"), query)
                path == "/api/v1/vod" -> vod(query)
                else -> null
            }
        }.getOrElse { 500 }
        val body = if (reply is Int) ByteArray(0) else (reply ?: return exchange.sendResponseHeaders(404, -1)).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply as? Int ?: 200, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }

    private fun JSONObject.find(array: String, key: String, value: String?) = optJSONArray(array).objects().firstOrNull { it.opt(key)?.toString() == value }

    // A channel's plan, or for a title's slug the sources of the version that kind, season,
    // episode and version name.
    private fun playback(id: String, query: Map<String, String>): JSONObject? {
        data("playback.json").optJSONObject(id)?.let { return it }
        val title = data("vod.json").find("titles", "slug", id)?.takeIf { it.getString("kind") == query["kind"] } ?: return null
        val holder = if (query["season"].isNullOrEmpty()) title else title.find("seasons", "number", query["season"])?.find("episodes", "number", query["episode"])
        val version = holder?.find("versions", "version", query["version"]) ?: return null
        return JSONObject().put("sources", version.getJSONArray("sources"))
    }

    // The titles (of one kind when asked), or one title with its season numbers, its versions
    // and, for a chosen season, one page of its episodes.
    private fun vod(query: Map<String, String>): JSONObject? {
        val titles = data("vod.json").optJSONArray("titles").objects()
        val slug = query["slug"] ?: return JSONObject().put("items", JSONArray(titles.filter { query["kind"].isNullOrEmpty() || it.getString("kind") == query["kind"] }
            .map { JSONObject().put("slug", it.getString("slug")).put("kind", it.getString("kind")).put("title", it.getString("title")) }))
        val title = titles.firstOrNull { it.getString("slug") == slug } ?: return null
        val seasons = title.optJSONArray("seasons").objects()
        val reply = JSONObject().put("title", title.getString("title")).put("seasons", JSONArray(seasons.map { it.getInt("number") })).put("versions", title.optJSONArray("versions") ?: JSONArray())
        val episodes = seasons.firstOrNull { it.getInt("number").toString() == query["season"] }?.optJSONArray("episodes").objects()
        if (episodes.isEmpty()) return reply
        val page = query["page"]?.toIntOrNull() ?: 0
        return reply.put("pages", (episodes.size + PAGE - 1) / PAGE).put("episodes", JSONArray(episodes.drop(page * PAGE).take(PAGE)))
    }
}
