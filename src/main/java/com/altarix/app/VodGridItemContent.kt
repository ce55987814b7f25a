/*
 * Draws one grid entry per index as a clickable tile showing the item's title. Clicking stores the
 * item's slug and kind in the shared states, clears the season and resets the episode page to 0,
 * so the season and episode page start over for the newly chosen entry.
 */
package com.altarix.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import org.json.JSONObject

class VodGridItemContent(
    private val items: List<Any?>,
    private val slugState: MutableState<String>,
    private val kindState: MutableState<String>,
    private val seasonState: MutableState<Int?>,
    private val episodePageState: MutableIntState,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Each element must be a JSONObject, or the cast throws ClassCastException.
        val item = items[index] as JSONObject
        // The click lambda is remembered against the item and the states, so recomposition reuses
        // it until one of them changes.
        val onClick = remember(slugState, item, kindState, seasonState, episodePageState) {
            {
                // getString throws JSONException when the item has no "slug".
                slugState.value = item.getString("slug")
                // Keeps the current kind when the item has no "kind" field.
                kindState.value = item.optString("kind", kindState.value)
                seasonState.value = null
                episodePageState.intValue = 0
            }
        }

        FocusTile(
            Modifier.fillMaxWidth(),
            null,
            false,
            onClick,
        ) {
            // optString yields an empty string when "title" is missing.
            Text(item.optString("title"))
        }
    }
}
