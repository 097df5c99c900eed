/*
 * A single test that starts the app the way a launcher would. It follows each activity the
 * previous one started until none is started, then walks the last screen's views for visible text
 * and draws the decor view into a PNG. All output goes to the console and the target folder, and
 * nothing is asserted.
 */
package com.norsaria.hessati

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norsaria.hessati.utils.LocaleManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (`mvn -B -ntp test -Dtest=StartApp`): starts the stand-in server, starts the app from
 * the manifest's launcher activity, follows the started activities as a device would, prints the texts and hints
 * the screen shows and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // Reading Backend.server starts the server and points the app at it before any activity
        // runs.
        println("stand-in server on port ${Backend.server.port}")
        val app = RuntimeEnvironment.getApplication()
        // The language the app applies (LocaleManager) is set as the host's locale: Robolectric ignores a locale
        // given through createConfigurationContext.
        RuntimeEnvironment.setQualifiers(LocaleManager.getLanguage(app))
        // The loop ends when a screen starts nothing further.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            // setup takes the activity through create, start, resume and making it visible.
            screen = Robolectric.buildActivity(type, intent).setup().get()
            println("started ${type.simpleName}")
            // nextStartedActivity removes the intent it returns, so each started screen is seen
            // once.
            intent = shadowOf(screen).nextStartedActivity
        }
        // The condition is always true, so this idles the main looper once and lets posted work
        // run before reading the views.
        Backend.waitFor("the first screen") { true }
        val root = screen!!.window.decorView
        texts(root).forEach { println(it) }
        // createBitmap throws when the decor view has zero width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // Blank text falls back to the hint. EditTexts are TextViews, so empty inputs print their
        // hints.
        view is TextView -> listOfNotNull((view.text.takeIf { it.isNotBlank() } ?: view.hint)?.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
