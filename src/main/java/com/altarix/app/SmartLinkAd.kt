/*
 * Renders an advertising tile that opens a tagged ad link in a browser and reports impressions and
 * clicks. On every layout pass the tile's window bounds are checked, and an impression is reported
 * only when the tile turns fully visible, using a per-placement flag. A click launches a browsable
 * VIEW intent, and the click is reported only if that launch did not throw. Both reports run as
 * coroutines in the caller's lifecycle scope.
 */
package com.altarix.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

@Composable
fun SmartLinkAd(placement: String, tv: Boolean) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val view = LocalView.current
    // Keyed on placement, so a new placement starts unimpressed; the flag also drops back to false
    // when the tile leaves view, so a later return counts again.
    val impressed = remember(placement) { mutableStateOf(false) }
    // psid joins the placement with the device type, e.g. placement "home" on TV gives "hometv".
    val link = Uri.parse("https://directyp.org/4/SMARTLINK_ID").buildUpon()
        .appendQueryParameter("psid", placement + if (tv) "tv" else "phone")
        .build()
    FocusTile(
        Modifier.fillMaxWidth().onGloballyPositioned { coordinates ->
            // Counts an impression only when the tile becomes fully visible inside the window
            val bounds = coordinates.boundsInWindow()
            val visible = bounds.width > 0f && bounds.height > 0f &&
                bounds.top >= 0f && bounds.bottom <= view.height &&
                bounds.left >= 0f && bounds.right <= view.width
            if (visible && !impressed.value) lifecycleOwner.trackAd("ad_impression", placement, tv)
            impressed.value = visible
        },
        null,
        false,
        {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE))
                // Runs after startActivity, so a launch that throws is never counted as a click.
                lifecycleOwner.trackAd("ad_click", placement, tv)
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(context, "Nenhum navegador disponível neste aparelho.", Toast.LENGTH_LONG).show()
            } catch (_: SecurityException) {
                Toast.makeText(context, "Não foi possível abrir a publicidade.", Toast.LENGTH_LONG).show()
            }
        },
    ) { Text("Publicidade", color = Color(0xFFAFAF8C), fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
}

/**
 * Fire-and-forget: the launched work is cancelled if the owner's lifecycle is destroyed first.
 */
private fun LifecycleOwner.trackAd(event: String, placement: String, tv: Boolean) {
    lifecycleScope.launch { DailyActivityAnalytics.trackAd(event, placement, tv) }
}
