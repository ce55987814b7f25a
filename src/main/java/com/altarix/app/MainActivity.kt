/*
 * Sets up the app's single activity: it decides once whether the device behaves like a television,
 * starts foreground analytics while the activity is visible, and hosts the Compose UI in a dark
 * Material theme. The television flag is computed before either use and passed to both the
 * analytics call and SaimoApp.
 */
package com.altarix.app

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A device counts as a television if any one check holds, so a box with no touchscreen
        // qualifies even when its UI mode reports a normal type.
        val isTelevision = resources.configuration.uiMode and
            Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            !packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        if ("YOUR_ANALYTICS_APP_ID".isNotBlank()) {
            lifecycleScope.launch {
                // repeatOnLifecycle runs the block each time the activity reaches STARTED and
                // cancels it when the activity drops below that, so observeForeground only runs
                // while the activity is visible.
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    DailyActivityAnalytics.observeForeground(applicationContext, isTelevision)
                }
            }
        }

        // The theme maps the app's colour constants onto Material roles, so components using
        // onSurface or background pick up the same palette.
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = mint,
                    onPrimary = Background,
                    background = Background,
                    onBackground = TextColor,
                    surface = panel,
                    onSurface = TextColor,
                    onSurfaceVariant = muted,
                ),
            ) {
                Surface(modifier = Modifier.fillMaxSize(), color = Background) {
                    SaimoApp(isTelevision)
                }
            }
        }
    }
}
