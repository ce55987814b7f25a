/*
 * Tears down a playback session when its Compose effect leaves composition, detaching the
 * lifecycle observer and player listener before releasing the player.
 */
package com.altarix.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.exoplayer.ExoPlayer

class PlaybackDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
    private val listener: PlaybackListener,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // The listener is removed before release so it stops writing into the shared Compose state
        // once the player is gone.
        player.removeListener(listener)
        player.release()
    }
}
