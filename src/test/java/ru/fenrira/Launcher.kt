package ru.fenrira

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.core.graphics.withTranslation
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in this build, where Robolectric is its host: launches MainActivity from the
 * app's manifest, taps the labels given in -Dlabels (comma-separated; "label=text" types text into
 * the field of that label), lets the app settle after each step and writes a PNG of the screen
 * (with any open menu or dialog) after each step to target/screens/. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class Launcher : AppTest() {

    @Test fun start() {
        val steps = System.getProperty("labels").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty)
        val out = File(System.getProperty("screens", "target/screens")).apply { mkdirs() }
        fun shot(index: Int, name: String) {
            // Settling: replies arrive on other threads and reach the UI through the main looper,
            // which waitForIdle runs; the screen counts as settled once its windows' trees stay the same
            // for 2.5 s (at most 20 s).
            var last = ""; var same = 0; val end = System.currentTimeMillis() + 20_000
            while (same < 5 && System.currentTimeMillis() < end) {
                Thread.sleep(500); rule.waitForIdle()
                val tree = rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)
                if (tree == last) same++ else { same = 0; last = tree }
            }
            // Every window in its order, the activity's first, then any menu or dialog at its place.
            val screen = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width.coerceAtLeast(1), screen.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            WindowManagerGlobal.getInstance().windowViews.filter(View::isShown).forEach { view ->
                val params = view.layoutParams as WindowManager.LayoutParams
                if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
                val at = Rect().also { Gravity.apply(params.gravity, view.width, view.height, Rect(0, 0, screen.width, screen.height), params.x, params.y, it) }
                canvas.withTranslation(at.left.toFloat(), at.top.toFloat()) { view.draw(this) }
            }
            File(out, "%02d-%s.png".format(index, name.replace(Regex("[^\\p{L}\\p{N}]+"), "_").take(40)))
                .outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        shot(0, "start")
        steps.forEachIndexed { i, step ->
            if ('=' in step) type(step.substringBefore('='), step.substringAfter('=')) else tap(step)
            shot(i + 1, step)
        }
    }
}
