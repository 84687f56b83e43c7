package ru.fenrira

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine, where Robolectric is its host: launches MainActivity from the
 * app's manifest, taps the labels given in -Dlabels (comma-separated; "label=text" types text into
 * the field of that label), lets the app settle after each step and writes a PNG of the screen
 * after each step to target/screens/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val steps = System.getProperty("labels").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty)
        val out = File(System.getProperty("screens", "target/screens")).apply { mkdirs() }
        fun shot(index: Int, name: String) {
            rule.waitForIdle()
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(out, "%02d-%s.png".format(index, name.replace(Regex("[^\\p{L}\\p{N}]+"), "_").take(40)))
                .outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        shot(0, "start")
        steps.forEachIndexed { i, step ->
            val label = step.substringBefore('=')
            if ('=' in step) rule.onNode(hasText(label).and(hasSetTextAction()), useUnmergedTree = false).performTextInput(step.substringAfter('='))
            else rule.onNode(hasText(label, substring = true)).apply { runCatching { performScrollTo() } }.performClick()
            rule.mainClock.advanceTimeBy(1_000)
            shot(i + 1, step)
        }
    }
}
