package com.altarix.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class ReportingTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val application = RuntimeEnvironment.getApplication()

    private fun events(name: String) = StandIn.events.map { it.getJSONObject("payload") }.filter { it.getString("name") == name }.map { it.getJSONObject("data") }

    @Test
    fun adClickOpensTheLinkAndReportsItAfterOneImpression() {
        val scenario = launch()
        rule.click("Publicidade")
        waitFor { events("ad_click").isNotEmpty() }
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://directyp.org/4/SMARTLINK_ID?psid=homephone", intent.dataString)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals("home", events("ad_click").single().getString("placement"))
        // Another layout pass logs nothing more; leaving the tab and coming back logs one more.
        scenario.onActivity { it.window.decorView.requestLayout() }
        rule.waitForIdle()
        assertEquals(1, events("ad_impression").size)
        rule.click("Ajuda")
        rule.click("Início")
        waitFor { events("ad_impression").size == 2 }
    }

    @Test
    fun adClickWithNoBrowserShowsTheToastAndReportsNothing() {
        launch()
        shadowOf(application).checkActivities(true)
        rule.click("Publicidade")
        assertEquals("Nenhum navegador disponível neste aparelho.", ShadowToast.getTextOfLatestToast())
        Thread.sleep(1_000)
        assertEquals(emptyList<JSONObject>(), events("ad_click"))
    }

    @Test
    fun dailyActivityIsReportedOnceADayAndBacksOffWhenTheReplyLacksASession() {
        val preferences = application.getSharedPreferences("daily_activity", Context.MODE_PRIVATE)
        val day = LocalDate.now(ZoneId.of("America/Sao_Paulo")).toString()
        val pass = { runBlocking { withTimeoutOrNull(2_000) { DailyActivityAnalytics.observeForeground(application, false) } } }
        launch()
        waitFor { preferences.getString("reported_YOUR_WEBSITE_ID", null) == day }
        val digest = MessageDigest.getInstance("SHA-256").digest("example-android:$day:${preferences.getString("install_id", null)}".toByteArray())
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest), events("app_active").single().getString("daily_install_id"))
        // A marked day sends nothing more.
        pass()
        assertEquals(1, events("app_active").size)
        // A reply without a sessionId leaves the day unmarked, and the backoff holds the next pass.
        preferences.edit().remove("reported_YOUR_WEBSITE_ID").commit()
        var replies = 0
        StandIn.server.createContext("/api/p") { exchange ->
            replies++
            exchange.requestBody.readBytes()
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write("{\"visitId\":\"v\"}".toByteArray()) }
        }
        try {
            pass()
            pass()
            assertNull(preferences.getString("reported_YOUR_WEBSITE_ID", null))
            assertEquals(1, replies)
        } finally {
            StandIn.server.removeContext("/api/p")
        }
    }
}
