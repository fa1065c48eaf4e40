/*
 * Runs the whole app once on a simulated 1080p TV and reports what it shows. StubServer answers
 * the network, and MainActivity is built and set up as the launcher would. The main looper is then
 * driven by hand while the app's worker threads deliver their results to it. Once the rows settle,
 * the test prints every row with its cards, any showing alert dialog and the latest toast, then
 * draws the window into a PNG. main() runs the class through JUnitCore and turns the result into
 * the process exit code.
 */
package com.example.hstivi

import android.Manifest
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import androidx.leanback.widget.ListRow
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start (README): HS TIVI on a 1080p TV, with Robolectric as its Android and the stand-in
 * server for its hosts. It launches MainActivity as the launcher does, lets the loads finish,
 * prints what the screen shows and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        // The qualifier alone does not make UiModeManager report television, so the mode type is
        // set before the activity reads it.
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as MainFragment
        // The worker threads (playlist, guide, notice, update, logos) answer through the main looper.
        val end = System.currentTimeMillis() + 20000
        // Counts polls that found more than four rows. The loop ends after 100 such polls, which
        // is at least two seconds of 20 ms sleeps, or after 20 seconds in all.
        var settled = 0
        while (System.currentTimeMillis() < end && settled < 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
            if ((fragment.adapter?.size() ?: 0) > 4) settled++
        }
        println("== HS TIVI ==")
        val rows = fragment.adapter
        for (i in 0 until (rows?.size() ?: 0)) {
            val row = rows!!.get(i) as ListRow
            val cards = (0 until row.adapter.size()).map { row.adapter.get(it) }.map {
                // Cards that are not Movie are printed from their toString. Only what follows
                // "text=" is kept, without the closing parenthesis and with line breaks shown as
                // slashes.
                if (it is Movie) it.title else it.toString().substringAfter("text=").removeSuffix(")").replace("\n", " / ")
            }
            println("[${row.headerItem.name}] ${cards.joinToString(" | ")}")
        }
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let {
            println("Hộp thoại: ${shadowOf(it).title} — ${it.findViewById<TextView>(android.R.id.message)?.text?.toString()?.replace("\n", " / ")}")
        }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        val root = activity.window.decorView
        // setup() has already laid out the window. xhdpi doubles 960 by 540 dp to 1920 by 1080
        // pixels, and native graphics mode makes draw() produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream cannot be opened.
        val file = File("target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Ảnh màn hình: ${file.absolutePath}")
    }
}

fun main() {
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
