/*
 * Fetches the catalog, playback plans and on-demand JSON from the site over HTTP, each call
 * running on the IO dispatcher. All three go through one request helper that opens a connection
 * without following redirects and closes it after the reader runs. The catalog is cached together
 * with its ETag so a repeat load can send If-None-Match and reuse the cached parse on a 304.
 */
package com.altarix.app

import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CatalogRepository {
    /**
     * Set only after snapshot in the same successful load, so a 304 for this tag finds a stored
     * catalog.
     */
    private var etag: String? = null
    private var snapshot: Catalog? = null
    suspend fun load(): Catalog = withContext(Dispatchers.IO) {
        request("/api/v1/catalog", etag) { response ->
            // Not modified: reuse the last parsed catalog.
            if (response.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) return@request checkNotNull(snapshot)
            val json = readJson(response)
            val channels = json.getJSONArray("channels")
            val parsed = List(channels.length()) { index ->
                val item = channels.getJSONObject(index)
                Channel(item.getString("id"), item.getString("name"), item.getString("category"), item.optJSONObject("now")?.toProgramme(), item.optJSONObject("next")?.toProgramme())
            }
            val featured = json.optJSONObject("featured")?.let { Featured(it.getString("channelId"), it.getString("title"), it.getString("subtitle")) }
            Catalog(parsed, featured).also {
                snapshot = it
                etag = response.getHeaderField("ETag")
            }
        }
    }

    suspend fun channelPlayback(channel: Channel): PlaybackPlan = playback(channel.id)

    suspend fun playback(id: String, query: String = ""): PlaybackPlan = withContext(Dispatchers.IO) {
        // Throws IllegalArgumentException before any request for ids with characters other than
        // lowercase letters, digits and hyphens, or longer than 240 characters.
        require(id.matches(Regex("[a-z0-9-]{1,240}")))
        // The query is appended as given and '?' is always added, so playback("arena") requests
        // /api/v1/playback/arena?.
        request("/api/v1/playback/$id?$query") { response ->
            val json = readJson(response)
            val array = json.getJSONArray("sources")
            // At most the first three sources are read; any whose URL does not parse or is not
            // https is then dropped, so the list can be empty.
            val sources = List(minOf(array.length(), 3)) { index ->
                array.getJSONObject(index).let { Source(it.getString("url"), it.getString("mimeType")) }
            }.filter { runCatching { URI(it.url).scheme == "https" }.getOrDefault(false) }
            // A missing webPath becomes an empty string and, like any path outside /app-player/,
            // yields null.
            PlaybackPlan(sources, json.optString("webPath", "").takeIf { it.startsWith("/app-player/") })
        }
    }

    suspend fun vod(query: String): JSONObject = withContext(Dispatchers.IO) { request("/api/v1/vod?$query", read = ::readJson) }

    private fun <T> request(path: String, validator: String? = null, read: (HttpURLConnection) -> T): T {
        val connection = (URI("$SITE$path").toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 8_000
            // A 3xx answer reaches the reader unfollowed, where readJson rejects it.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            if (validator != null) setRequestProperty("If-None-Match", validator)
        }
        // The reader must finish with the body here, since the connection is closed right after.
        return try { read(connection) } finally { connection.disconnect() }
    }

    private fun readJson(connection: HttpURLConnection): JSONObject {
        // Anything but 200 throws IllegalStateException, e.g. "HTTP 500"; load checks for 304
        // before calling this.
        check(connection.responseCode == HttpURLConnection.HTTP_OK) { "HTTP ${connection.responseCode}" }
        return connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
    }

    private fun JSONObject.toProgramme() = Programme(getString("title"), getLong("start"))

    private companion object {
        val demoCatalog = Catalog(
            channels = listOf(
                Channel("arena", "Arena Esportes", "Esportes", Programme("Final do campeonato", 0), Programme("Mesa de análise", 0)),
                Channel("horizonte", "TV Horizonte", "Variedades", Programme("Horizonte ao vivo", 0), Programme("Caminhos do Brasil", 0)),
                Channel("jornal", "Jornal 24h", "Notícias", Programme("Jornal da noite", 0), Programme("Economia em pauta", 0)),
                Channel("cultura", "Cultura Brasil", "Variedades", Programme("Cidades do Brasil", 0), Programme("Música ao vivo", 0))
            ),
            featured = Featured("arena", "Final do campeonato", "Arena Esportes · Futebol")
        )

        val demoSources = listOf(
            Source("https://devstreaming-cdn.apple.com/videos/streaming/examples/img_bipbop_adv_example_ts/master.m3u8", "application/x-mpegURL"),
            Source("https://storage.googleapis.com/exoplayer-test-media-0/BigBuckBunny_320x180.mp4", "video/mp4")
        )
    }
}
