package com.altarix.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun planLoaded(id: String, times: Int = 1) = waitFor { StandIn.requests.count { it.startsWith("GET /api/v1/playback/$id?") } == times }

    private fun <T> View.find(pick: (View) -> T?): T? = pick(this) ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find(pick) }

    private fun ActivityScenario<MainActivity>.pageUrl(): String? {
        var url: String? = null
        onActivity { activity -> url = activity.window.decorView.find { it as? WebView }?.let { shadowOf(it).lastLoadedUrl } }
        return url
    }

    private fun ActivityScenario<MainActivity>.back() = onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun liveTabShowsNowAndNextAndPlaysTheChosenChannel() {
        val scenario = launch()
        rule.click("Ao vivo")
        listOf("Esportes", "Agora · 13:00 · Final do campeonato", "A seguir · 15:00 · Mesa de análise").forEach { rule.waitForText(it) }
        rule.click("Arena Esportes")
        planLoaded("arena")
        var player: Player? = null
        rule.waitUntil(20_000) { scenario.onActivity { player = it.window.decorView.find { view -> (view as? PlayerView)?.player } }; player != null }
        // Leaving the app pauses the stream, and coming back plays it again.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.onActivity { check(!player!!.playWhenReady) }
        scenario.moveToState(Lifecycle.State.RESUMED)
        scenario.onActivity { check(player!!.playWhenReady) }
        rule.waitForText("Ao vivo · Final do campeonato")
        rule.click("‹  Voltar")
        rule.waitForText("TV Horizonte")
    }

    @Test
    fun playbackFallsBackToThePageThenToTheErrorAndSteps() {
        val scenario = launch()
        rule.click("Ao vivo")
        rule.click("Jornal 24h")
        rule.waitUntil(60_000) { scenario.pageUrl() == "https://streaming.example/app-player/jornal" }
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        scenario.onActivity { check(shadowOf(it.window.decorView.find { view -> view as? WebView }).lastEvaluatedJavascript.contains("v.play()")) }
        rule.click("Programação")
        rule.waitForText("A seguir · 15:00 · Economia em pauta")
        rule.click("Tela cheia")
        rule.waitForText("Sair da tela cheia")
        scenario.back()
        rule.click("Próximo canal  ›")
        // Cultura Brasil's only source is http, so its plan is empty.
        rule.waitForText("Não foi possível reproduzir este conteúdo.")
        rule.click("Tentar novamente")
        planLoaded("cultura", 2)
        rule.click("‹  Canal anterior")
        planLoaded("jornal", 2)
        scenario.back()
        rule.waitForText("Arena Esportes")
    }

    @Test
    fun homeFeaturedTileOpensItsChannel() {
        launch()
        rule.click("Arena Esportes · Futebol")
        planLoaded("arena")
        rule.waitForText("Arena Esportes")
    }

    @Test
    fun searchIgnoresAccentsAndCaseAndMatchesTheProgramme() {
        launch()
        rule.waitForText("Arena Esportes · Futebol")
        rule.click("Buscar")
        rule.onNodeWithText("Jornal 24h").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextInput("NOTICIAS")
        rule.waitForText("Jornal 24h")
        rule.onNodeWithText("Arena Esportes").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextReplacement("campeonato")
        rule.click("Arena Esportes")
        planLoaded("arena")
    }

    @Test
    fun savedChannelOutlivesRecreationUntilRemoved() {
        val scenario = launch()
        rule.click("Ao vivo")
        rule.click("Arena Esportes")
        rule.click("Salvar canal")
        rule.click("‹  Voltar")
        rule.click("Favoritos")
        rule.waitForText("Arena Esportes")
        rule.onNodeWithText("TV Horizonte").assertDoesNotExist()
        scenario.recreate()
        rule.click("Arena Esportes")
        rule.click("Remover favorito")
        rule.click("‹  Voltar")
        rule.waitForText("Favoritos")
        rule.onNodeWithText("Arena Esportes").assertDoesNotExist()
    }

    @Test
    fun helpTabExplainsTheRemote() {
        launch()
        rule.click("Ajuda")
        rule.waitForText("controle remoto", substring = true)
    }

    @Test
    fun filmsGoFromTheGridToAnEpisodeAndAFilmsVersion() {
        val scenario = launch()
        rule.click("Filmes")
        rule.click("Cidade Alta")
        rule.click("Temporada 1")
        rule.waitForText("Episódio 2")
        rule.onNodeWithText("Episódio 3").assertDoesNotExist()
        rule.click("Próximos  ›")
        rule.waitForText("Episódio 3")
        rule.click("Legendado")
        planLoaded("cidade-alta")
        check("GET /api/v1/playback/cidade-alta?kind=serie&season=1&episode=3&version=legendado null" in StandIn.requests)
        scenario.recreate()
        rule.click("‹  Voltar")
        rule.waitForText("Episódio 3")
        scenario.back()
        // A new title starts with no season and on the first page, and a film plays without either.
        rule.click("O último voo")
        waitFor { "GET /api/v1/vod?slug=o-ultimo-voo&kind=filme&season=&page=0 null" in StandIn.requests }
        rule.click("Dublado")
        planLoaded("o-ultimo-voo")
        check("GET /api/v1/playback/o-ultimo-voo?kind=filme&season=&episode=&version=dublado null" in StandIn.requests)
    }
}
