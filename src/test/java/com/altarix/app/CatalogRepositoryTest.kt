package com.altarix.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class CatalogRepositoryTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun start() = StandIn.start().also { StandIn.requests.clear() }

    @After fun restore() { System.clearProperty("stand-in.data") }

    private fun failServer() = System.setProperty("stand-in.data", "missing")

    @Test
    fun appReloadsTheCatalogEachMinuteAndFlagsAFailureKeepingTheLastOne() {
        launch()
        rule.click("Arena Esportes · Futebol")
        rule.click("‹  Voltar")
        failServer()
        rule.mainClock.advanceTimeBy(61_000)
        rule.waitForText("Sem conexão: o catálogo não foi atualizado.")
        rule.waitForText("Arena Esportes · Futebol")
    }

    @Test
    fun catalogIsValidatedOnlyAfterA200AndReusedOnA304() = runBlocking {
        val repository = CatalogRepository()
        failServer()
        assertThrows(IllegalStateException::class.java) { runBlocking { repository.load() } }
        restore()
        val first = repository.load()
        assertSame(first, repository.load())
        assertEquals(listOf("null", "null"), StandIn.requests.take(2).map { it.substringAfterLast(" ") })
        assertTrue(StandIn.requests[2].endsWith("\""))
        assertEquals(Channel("cultura", "Cultura Brasil", "Variedades", Programme("Cidades do Brasil", 0), null), first.channels.last())
        assertEquals("arena", first.featured?.channelId)
    }

    @Test
    fun playbackPlansKeepTheFirstThreeHttpsSourcesAndOnlyAppPlayerPages() = runBlocking {
        val repository = CatalogRepository()
        val horizonte = repository.playback("horizonte")
        assertEquals(listOf("https://media.example/horizonte/1.m3u8", "https://media.example/horizonte/3.m3u8"), horizonte.sources.map { it.url })
        assertNull(horizonte.webPath)
        assertEquals("/app-player/arena", repository.playback("arena").webPath)
        // An id outside the pattern is refused before any request; an unknown one fails on its 404.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.playback("../catalog") } }
        assertThrows(IllegalStateException::class.java) { runBlocking { repository.playback("nenhum") } }
        assertEquals(3, StandIn.requests.size)
    }
}
