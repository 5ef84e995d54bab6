package com.ralnorio.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowServiceManager

/**
 * The README's start (`mvn -Pstart test`), not a test: does the phone's part for MainActivity under
 * Robolectric, prints the texts and buttons of the screen it shows and, where native graphics
 * load, writes target/screen.png. Surefire runs it only in the `start` profile.
 */
@RunWith(RobolectricTestRunner::class)
class StartLauncher {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        // Robolectric's framework credential service never answers; without it, sign-in uses the app's provider.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForIdle()
            println("\n===== رحلة شفاء: the shown screen =====")
            print(rule.onRoot().fetchSemanticsNode(), 0)
            println("=====")
            if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) {
                scenario.onActivity { activity ->
                    val file = File("target/screen.png")
                    file.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Screen written to ${file.absolutePath}")
                }
            }
        }
    }

    private fun print(node: SemanticsNode, depth: Int) {
        val config = node.config
        val text = (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")
        val field = config.getOrNull(SemanticsProperties.EditableText)
        val line = when {
            field != null -> "[حقل] $text: $field"
            config.getOrNull(SemanticsProperties.Role) == Role.Button -> "[زر] $text"
            else -> text
        }
        val disabled = if (config.contains(SemanticsProperties.Disabled)) " (معطّل)" else ""
        if (line.isNotBlank()) println("  ".repeat(depth) + line + disabled)
        node.children.forEach { print(it, if (line.isNotBlank()) depth + 1 else depth) }
    }
}
