/*
 * Renders one episode per index as a numbered heading above that episode's versions. Choosing a
 * version hands the play callback a copy of it, tagged with the current kind, the selection, the
 * title, the season and the episode number.
 */
package com.altarix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import org.json.JSONObject

class VodItemContent(
    private val items: List<Any?>,
    private val play: (JSONObject) -> Unit,
    private val kindState: MutableState<String>,
    private val selection: String,
    private val title: String,
    private val selectedSeason: Int,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Each item must be a JSONObject with an integer "number", or the cast or getInt throws.
        val episode = items[index] as JSONObject
        val episodeNumber = episode.getInt("number")

        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Episódio $episodeNumber", style = MaterialTheme.typography.titleMedium)
            // Remembered against its inputs. kindState is read when a version is chosen, so a kind
            // changed after composition still reaches the payload. Rebuilding the object from its
            // toString copy means the puts leave the episode's own version object unchanged.
            val onSelect = remember(play, kindState, selection, title, selectedSeason, episodeNumber) {
                { version: JSONObject ->
                    play(
                        JSONObject(version.toString())
                            .put("kind", kindState.value)
                            .put("selection", selection)
                            .put("title", title)
                            .put("season", selectedSeason)
                            .put("episode", episodeNumber),
                    )
                }
            }
            Versions(episode.versions(), onSelect)
        }
    }
}
