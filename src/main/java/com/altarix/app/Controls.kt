package com.altarix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.json.JSONObject

val mint = Color(0xFF3DDC97)
val Background = Color(0xFF0E141B)
val TextColor = Color(0xFFE8EEF2)
val panel = Color(0xFF1E2A3A)
val muted = Color(0xFF9AA7B4)

private val shape = RoundedCornerShape(8.dp)

@Composable
fun FocusButton(text: String, modifier: Modifier = Modifier, focusRequester: FocusRequester? = null, focus: Boolean = false, action: () -> Unit) =
    FocusTile(modifier, focusRequester, focus, action) { Text(text) }

/**
 * A clickable panel that a TV remote can focus; the focused one gets a mint border. With focus
 * true it takes focus once it is shown, one frame later so that its requester is attached.
 */
@Composable
fun FocusTile(modifier: Modifier, focusRequester: FocusRequester?, focus: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    val requester = focusRequester ?: remember { FocusRequester() }
    val focused = remember { mutableStateOf(false) }
    if (focus) LaunchedEffect(requester) { withFrameNanos {}; requester.requestFocus() }
    Box(
        modifier.focusRequester(requester).onFocusChanged { focused.value = it.isFocused }
            .border(2.dp, if (focused.value) mint else Color.Transparent, shape).background(panel, shape)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp),
    ) { content() }
}

fun JSONObject.versions(): List<JSONObject> = optJSONArray("versions")?.let { array -> List(array.length()) { array.getJSONObject(it) } }.orEmpty()

// One choice per version, labelled with the version's label.
@Composable
fun Versions(list: List<JSONObject>, onSelect: (JSONObject) -> Unit) = Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    list.forEach { version -> FocusButton(version.optString("label"), action = { onSelect(version) }) }
}
