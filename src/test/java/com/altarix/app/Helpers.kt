package com.altarix.app

import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

/** Starts the stand-in and MainActivity as a phone, or as a TV with no touchscreen. */
fun launch(tv: Boolean = false): ActivityScenario<MainActivity> {
    StandIn.start()
    StandIn.requests.clear()
    StandIn.events.clear()
    if (tv) RuntimeEnvironment.setQualifiers("w960dp-h540dp-television")
    shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, !tv)
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.click(text: String) {
    waitForText(text)
    onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}

fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(50) }
}
