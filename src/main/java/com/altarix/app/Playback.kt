/*
 * Plays a channel in Compose by loading a plan, then trying its sources one by one in ExoPlayer,
 * and showing an embedded web page when the sources run out and the plan has a web path. A player
 * error or a 15-second wait without reaching READY moves an index to the next source. A retry
 * counter reloads the plan and resets the index. One player is shared by the lifecycle observer,
 * the player listener, the source effect and the PlayerView, and it is released when the screen
 * leaves composition. Full-screen mode and the scrolling column both draw the same content lambda.
 */
package com.altarix.app

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/**
 * The previous and next buttons appear only when both callbacks are given, the guide toggle only
 * when previous is given, and the favorite button only when toggleFavorite is given; saved only
 * picks that button's label.
 */
@Composable
fun PlaybackScreen(
    channel: Channel,
    tv: Boolean,
    load: suspend () -> PlaybackPlan,
    saved: Boolean = false,
    previous: (() -> Unit)? = null,
    next: (() -> Unit)? = null,
    toggleFavorite: (() -> Unit)? = null,
    close: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The player is built once per composition, and passing true with the media audio attributes
    // lets it manage audio focus itself.
    val player = remember { ExoPlayer.Builder(context).build().apply { setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true) } }
    val ready = remember { mutableStateOf(false) }
    val fullScreen = rememberSaveable { mutableStateOf(false) }
    // Starts from the current lifecycle state, so a screen composed while paused prepares its
    // source without playing it.
    val resumed = remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    val plan = remember { mutableStateOf<PlaybackPlan?>(null) }
    val index = remember { mutableIntStateOf(0) }
    val retry = remember { mutableIntStateOf(0) }
    val showGuide = remember { mutableStateOf(false) }
    val backFocus = remember { FocusRequester() }
    val fullScreenFocus = remember { FocusRequester() }
    // Enabled only in full screen, so there Back leaves full screen; otherwise Back is handled
    // further out.
    BackHandler(fullScreen.value) { fullScreen.value = false }
    DisposableEffect(player, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) { resumed.value = true; player.play() }
            if (event == Lifecycle.Event.ON_PAUSE) { resumed.value = false; player.pause() }
        }
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) { if (playbackState == Player.STATE_READY) ready.value = true }
            // Errors before a plan exists are ignored; after that, index 0 failing becomes 1,
            // which makes source the next entry and restarts the source effect.
            override fun onPlayerError(error: PlaybackException) { ready.value = false; if (plan.value != null) index.intValue += 1 }
        }
        lifecycle.addObserver(observer); player.addListener(listener)
        onDispose { lifecycle.removeObserver(observer); player.removeListener(listener); player.release() }
    }
    // On TV, waiting one frame lets the newly composed button attach its FocusRequester before
    // focus is requested.
    LaunchedEffect(tv, fullScreen.value) { if (tv) { withFrameNanos {}; (if (fullScreen.value) fullScreenFocus else backFocus).requestFocus() } }
    // Clearing the plan first shows the spinner and hides stale sources. Cancellation is rethrown
    // so leaving the screen isn't turned into a failed plan, and any other failure gives an empty
    // source list.
    LaunchedEffect(retry.intValue) { plan.value = null; index.intValue = 0; plan.value = try { load() } catch (error: CancellationException) { throw error } catch (_: Exception) { PlaybackPlan(emptyList()) } }
    // getOrNull yields null once the index passes the end: with two sources, index 2 gives null
    // and control falls to webPath or the error text.
    val source = plan.value?.sources?.getOrNull(index.intValue)
    val webPath = if (source == null) plan.value?.webPath else null
    // Keyed on index and retry as well, so the same URL at a new index or after a retry still
    // restarts.
    LaunchedEffect(source, index.intValue, retry.intValue) {
        ready.value = false
        // With no source, the player is stopped and emptied so only the web view or the error
        // message remains.
        if (source == null) { player.stop(); player.clearMediaItems(); return@LaunchedEffect }
        player.setMediaItem(MediaItem.Builder().setUri(source.url).setMimeType(source.mimeType).build())
        player.playWhenReady = resumed.value
        player.prepare()
        // Move on to the next source if this one isn't ready in time
        delay(15_000)
        // A source change cancels this effect, so only the current source's timer can advance the
        // index, and only when READY never arrived.
        if (!ready.value) index.intValue += 1
    }
    val content: @Composable (Modifier) -> Unit = { modifier ->
        Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
            // The update block rebinds the shared player after recomposition, and onRelease
            // detaches it so a discarded view doesn't hold it.
            if (webPath != null) EmbeddedVideo(webPath) else AndroidView(factory = { PlayerView(it).apply { useController = true; keepScreenOn = true; this.player = player } }, modifier = Modifier.fillMaxSize(), onRelease = { view -> view.player = null }, update = { view -> view.player = player })
            // The spinner shows while the plan loads or a native source is preparing, never over
            // the web page.
            if (plan.value == null || (source != null && !ready.value)) CircularProgressIndicator()
        }
    }
    if (fullScreen.value) Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        content(Modifier.fillMaxSize())
        // This button's requester receives TV focus while full screen is on.
        FocusButton("Sair da tela cheia", modifier = Modifier.align(Alignment.TopStart).safeDrawingPadding().padding(12.dp), focusRequester = fullScreenFocus, action = { fullScreen.value = false })
    } else Column(Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(horizontal = if (tv) 32.dp else 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { FocusButton("‹  Voltar", focusRequester = backFocus, action = close); Text(channel.name, style = MaterialTheme.typography.titleLarge) }
        content(Modifier.fillMaxWidth().then(if (tv) Modifier.height(288.dp) else Modifier.aspectRatio(16f/9f)))
        // A loaded plan with neither a source nor a web path means every option failed, so the
        // retry button is offered and gets focus.
        if (plan.value != null && source == null && webPath == null) {
            Text("Não foi possível reproduzir este conteúdo.", color = muted)
            FocusButton("Tentar novamente", focus = true) { retry.intValue += 1 }
        } else channel.now?.let { Text("Ao vivo · ${it.title}", color = mint) }
        if (previous != null && next != null) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { FocusButton("‹  Canal anterior", action = previous); FocusButton("Próximo canal  ›", action = next) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            if (previous != null) FocusButton(if (showGuide.value) "Ocultar guia" else "Programação") { showGuide.value = !showGuide.value }
            if (toggleFavorite != null) FocusButton(if (saved) "Remover favorito" else "Salvar canal", action = toggleFavorite)
        }
        FocusButton("Tela cheia") { fullScreen.value = true }
        if (showGuide.value) { Text("Agora · ${channel.now?.title ?: "Sem informação"}", color = mint); Text("A seguir · ${channel.next?.withTime() ?: "Sem informação"}", color = muted) }
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun EmbeddedVideo(path: String) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // A new WebView is made for each path, and it is destroyed when the AndroidView releases it.
    val view = remember(path) {
        WebView(context).apply {
            setBackgroundColor(android.graphics.Color.BLACK); settings.javaScriptEnabled = true; settings.domStorageEnabled = true; settings.mediaPlaybackRequiresUserGesture = false; settings.allowFileAccess = false; settings.allowContentAccess = false; settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW; settings.setSupportMultipleWindows(false); CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
            // Returning false lets a load proceed, which happens only for a main-frame https link
            // to this exact host on the default port under /app-player/. Every other navigation,
            // including subframes and other hosts, is blocked.
            webViewClient = object : WebViewClient() { override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean { val uri = request.url; return !(request.isForMainFrame && uri.scheme == "https" && uri.host == "streaming.example" && uri.port == -1 && (uri.path ?: "").startsWith("/app-player/")) } }
            // The path is appended as given, so it must begin with a slash to form a valid URL.
            loadUrl("https://streaming.example$path")
        }
    }
    // On pause the page's videos are paused by script first, since onPause alone may leave media
    // playing; onResume restores the view and the script plays them again.
    DisposableEffect(view, lifecycle) { val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) { view.evaluateJavascript("document.querySelectorAll('video').forEach(v => v.pause());", null); view.onPause() }; if (event == Lifecycle.Event.ON_RESUME) { view.onResume(); view.evaluateJavascript("document.querySelectorAll('video').forEach(v => v.play());", null) } }; lifecycle.addObserver(observer); onDispose { lifecycle.removeObserver(observer) } }
    // The factory hands back the remembered view instead of creating one, and on release it stops
    // loading and destroys it.
    AndroidView(factory = { view }, modifier = Modifier.fillMaxSize(), onRelease = { it.stopLoading(); it.destroy() })
}
