package com.altarix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: MainActivity under Robolectric against the stand-in, as a phone or, with -Dtv=true,
 * as a TV. It prints the texts on screen and writes a PNG of the Live tab to target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun startsWithTheTabBarAndListsTheChannels() {
        val tv = System.getProperty("tv").toBoolean()
        val scenario = launch(tv)
        Tab.entries.forEach { rule.waitForText(it.label) }
        rule.click(Tab.Live.label)
        listOf("Arena Esportes", "TV Horizonte").forEach { rule.waitForText(it) }
        rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it) }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen-${if (tv) "tv" else "phone"}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
