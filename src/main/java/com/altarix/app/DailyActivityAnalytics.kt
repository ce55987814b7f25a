/*
 * Sends daily-activity and ad events as JSON POSTs to one analytics collector and reports whether
 * each was accepted. observeForeground loops forever: under a mutex on the IO dispatcher it checks
 * the stored day marker, creates and saves an install id if needed, calls send, and records the
 * day only after success, then suspends until the next day or the retry delay. send derives a
 * per-day id before calling sendEvent, which trackAd also calls directly. The retry deadline lives
 * only in memory, so it resets when the process restarts.
 */
package com.altarix.app

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

object DailyActivityAnalytics {
    private const val websiteId = "YOUR_WEBSITE_ID"

    /**
     * Fifteen minutes (15 * 60 * 1000 = 900,000 ms). It is the backoff after a failed report and
     * also the wait after a failed install-id write.
     */
    private const val retryDelayMillis = 15 * 60 * 1000L

    private val zone = ZoneId.of("America/Sao_Paulo")
    private val collector = URI("https://analytics.example/api/p").toURL()
    private val lock = Mutex()
    /**
     * Elapsed-realtime deadline before which no report is attempted. It persists across loop
     * iterations and is read and written only while lock is held.
     */
    private var retryAfter = 0L

    // Reports the app as active once per calendar day in the São Paulo time zone. Between attempts it sleeps
    // until the next day starts, or until the in-memory retry backoff after a failed report has passed.
    suspend fun observeForeground(context: Context, tv: Boolean) {
        val preferences = context.getSharedPreferences("daily_activity", Context.MODE_PRIVATE)
        val reportedDayKey = "reported_$websiteId"
        while (true) {
            // The day check, the send and the marker write happen in one locked block, so
            // concurrent callers cannot report the same day twice.
            val waitMillis = lock.withLock {
                withContext(Dispatchers.IO) {
                    val now = ZonedDateTime.now(zone)
                    val day = now.toLocalDate().toString()
                    val nextDay = now.toLocalDate().plusDays(1).atStartOfDay(zone)
                    // Clamped to at least 1 ms so the wait is never zero or negative, for example
                    // exactly at midnight.
                    val untilNext = Duration.between(now, nextDay).toMillis().coerceAtLeast(1L)
                    if (preferences.getString(reportedDayKey, null) == day) return@withContext untilNext

                    val activeBackoff = retryAfter - SystemClock.elapsedRealtime()
                    if (activeBackoff > 0L) return@withContext minOf(untilNext, activeBackoff)

                    val identifier = preferences.getString("install_id", null) ?: UUID.randomUUID().toString().also {
                        if (!preferences.edit().putString("install_id", it).commit()) {
                            // If the id cannot be saved, nothing is sent and the loop waits the
                            // full retry delay without setting retryAfter.
                            return@withContext retryDelayMillis
                        }
                    }
                    // A failed marker write counts as a failed send, so the day is attempted again
                    // after the backoff.
                    if (!send(day, identifier, if (tv) "tv" else "phone") ||
                        !preferences.edit().putString(reportedDayKey, day).commit()) {
                        retryAfter = SystemClock.elapsedRealtime() + retryDelayMillis
                        // The wait is capped at the day boundary. At 23:55 it waits 5 minutes
                        // instead of 15 and then rechecks.
                        return@withContext minOf(untilNext, retryDelayMillis)
                    }

                    // Recomputed after the network call, because the request may take up to
                    // several seconds.
                    Duration.between(ZonedDateTime.now(zone), nextDay).toMillis().coerceAtLeast(1L)
                }
            }
            delay(waitMillis)
        }
    }

    private fun send(day: String, installId: String, device: String): Boolean {
        // The reported id is hashed together with the day, so it changes every day.
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest("example-android:$day:$installId".toByteArray())
        // URL-safe, unpadded Base64 of the 32-byte digest yields a 43-character id.
        val protocolId = Base64.encodeToString(fingerprint, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)
        val data = JSONObject()
            .put("activity_day", day)
            .put("daily_install_id", protocolId)
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("device_type", device)
        return sendEvent("app_active", data)
    }

    /**
     * Returns sendEvent's result. Unlike observeForeground, it takes no lock and does not retry.
     */
    suspend fun trackAd(event: String, placement: String, tv: Boolean) = withContext(Dispatchers.IO) {
        sendEvent(event, JSONObject()
            .put("placement", placement)
            .put("device_type", if (tv) "tv" else "phone")
            .put("app_version", BuildConfig.VERSION_NAME))
    }

    private fun sendEvent(event: String, data: JSONObject): Boolean {
        // A blank website id fails immediately without any network access.
        if (websiteId.isBlank()) return false
        val eventData = JSONObject()
            .put("website", websiteId)
            .put("hostname", "site.example")
            .put("url", "/android-app")
            .put("name", event)
            .put("data", data)
        val bytes = JSONObject().put("type", "event").put("payload", eventData).toString().toByteArray()
        return try {
            (collector.openConnection() as HttpURLConnection).run {
                try {
                requestMethod = "POST"; instanceFollowRedirects = false; connectTimeout = 5_000; readTimeout = 5_000
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}) ExampleTV/${BuildConfig.VERSION_NAME}")
                setRequestProperty("Content-Type", "application/json"); setRequestProperty("Accept", "application/json"); doOutput = true
                // The fixed length matches the body, so the request is streamed rather than
                // buffered.
                setFixedLengthStreamingMode(bytes.size)
                outputStream.use { it.write(bytes) }
                // The event counts as delivered only when the collector returns a session and a visit.
                responseCode in 200..299 && run {
                    val response = JSONObject(inputStream.bufferedReader().use { it.readText() })
                    response.optString("sessionId").isNotBlank() && response.optString("visitId").isNotBlank()
                }
                } finally {
                    // Runs even when writing or parsing throws. The outer catch then turns IO and
                    // JSON errors into false.
                    disconnect()
                }
            }
        } catch (_: IOException) { false } catch (_: JSONException) { false }
    }
}
