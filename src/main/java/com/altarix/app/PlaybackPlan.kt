/*
 * Lists the sources a player can step through, plus an optional web path.
 */
package com.altarix.app

data class PlaybackPlan(
    val sources: List<Source>,
    val webPath: String? = null,
)
