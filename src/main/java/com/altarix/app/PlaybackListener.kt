/*
 * Feeds player events into Compose state: readiness flips a flag, and each playback error advances
 * the index into the plan's sources.
 */
package com.altarix.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class PlaybackListener(
    private val ready: MutableState<Boolean>,
    private val index: MutableIntState,
    private val plan: MutableState<PlaybackPlan?>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // The flag is only ever set to true here, never reset.
        if (playbackState == Player.STATE_READY) ready.value = true
    }

    override fun onPlayerError(error: PlaybackException) {
        val candidate = index.intValue
        val sources = plan.value?.sources.orEmpty()
        // The index stops at sources.size; with three sources it moves 0, 1, 2, 3 and then stays.
        // With a null plan the size is zero, so the index never moves.
        if (candidate < sources.size) index.intValue = candidate + 1
    }
}
