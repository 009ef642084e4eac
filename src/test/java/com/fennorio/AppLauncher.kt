package com.fennorio

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The README's start (./start.sh, which runs `mvn -q test-compile exec:exec@start`): starts the real
 * MainActivity under Robolectric, waits past the splash, prints the texts on the screen and saves
 * a picture of it to target/screen.png. Not a test: surefire's patterns don't pick it.
 */
object AppLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(Start::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    class Start {
        @get:Rule
        val compose = createAndroidComposeRule<MainActivity>()

        @Test
        fun start() {
            compose.mainClock.advanceTimeBy(3_000) // the splash moves on after 2.8 s
            compose.waitForIdle()

            println("Screen texts:")
            compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true)
                .fetchSemanticsNodes()
                .forEach { node ->
                    node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
                    node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [field] " + it.text) }
                    node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  [image] $it") }
                }

            val file = File("target/screen.png").absoluteFile
            compose.runOnUiThread {
                val view = compose.activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                file.parentFile.mkdirs()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Saved ${file.path} (${view.width}x${view.height})")
            }
        }
    }
}
