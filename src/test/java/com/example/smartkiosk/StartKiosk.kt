/*
 * Runs under Robolectric with native graphics, so views really draw into bitmaps. After each step,
 * show waits for idle, prints every text node of all semantics roots, and draws each root's view
 * centred on the main one. Steps are counted from 1, and the count names both the printed line and
 * the file.
 */
package com.example.smartkiosk

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.smartkiosk.stubs.PanelServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README), not a test: starts the stubs/ panel server, points the app at it,
 * opens MainActivity and logs in as a user does with -Dkiosk.code, printing the texts on screen and
 * writing target/start-N-step.png after each step.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartKiosk {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private var step = 0

    @Test fun start() {
        val panel = PanelServer.start()
        System.setProperty("smartkiosk.panel", "http://127.0.0.1:${panel.address.port}")
        try {
            // With the clock frozen, the first capture happens during the splash's 900 ms delay.
            compose.mainClock.autoAdvance = false
            show("splash")
            // Letting the clock run again ends the splash.
            compose.mainClock.autoAdvance = true
            compose.waitUntil(10_000) { shows("İşletme Kodu ile Giriş") }
            show("login")
            // Without -Dkiosk.code, "DEMO" is typed.
            compose.onNode(hasSetTextAction()).performTextInput(System.getProperty("kiosk.code", "DEMO"))
            show("code")
            compose.onNodeWithText("Giriş").performClick()
            // The stub panel refuses every code, so "Tamam" of the error dialog is expected;
            // "Çıkış" appears only when a panel accepts.
            compose.waitUntil(30_000) { shows("Tamam") || shows("Çıkış") }
            show("answer")
        } finally {
            // The server is stopped in every case, even when a step fails, and stop(0) waits for
            // no open exchanges.
            panel.stop(0)
        }
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    // Prints the texts of every window and draws them, the main one first, into one PNG.
    private fun show(name: String) {
        compose.waitForIdle()
        val roots = compose.onAllNodes(isRoot()).fetchSemanticsNodes()
        // An empty substring matches every text node. The unmerged tree gives each node
        // separately, and a field's editable text is listed before its label texts.
        val texts = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { (it.config.getOrNull(SemanticsProperties.EditableText)?.let(::listOf) ?: emptyList()) + it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
        println("== ${++step} $name: " + texts.joinToString(" | "))
        // The first root is taken as the main window; a dialog is a separate, smaller root.
        val main = (roots.first().root as ViewRootForTest).view.rootView
        val bmp = Bitmap.createBitmap(main.width, main.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        roots.map { (it.root as ViewRootForTest).view.rootView }.forEach { v ->
            canvas.save()
            // Smaller windows are centred: with a main width of 1080 and a dialog of 800, the
            // dialog is shifted right by 140.
            canvas.translate((main.width - v.width) / 2f, (main.height - v.height) / 2f)
            v.draw(canvas)
            canvas.restore()
        }
        File("target/start-$step-$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
