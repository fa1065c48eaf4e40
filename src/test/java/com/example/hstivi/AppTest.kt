/*
 * Shared base for the app's Robolectric tests. Each test class starts StubServer once, and before
 * every test the TV mode type is set and MovieList's process-wide fields are put back to a
 * first-start state by reflection. Tests then launch activities and call waitFor or idle to move
 * the main looper on by hand, because results posted from worker threads only run when the looper
 * advances. The remaining helpers read the browse fragment's rows, toasts and started intents.
 */
package com.example.hstivi

import android.Manifest
import android.app.UiModeManager
import android.content.res.Configuration
import android.os.Looper
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast
import stubs.StubServer
import java.time.Duration

/** Base of the app's tests: the stand-in server, a clean MovieList, a TV, and a main looper driven by hand. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land-television")
@ConscryptMode(ConscryptMode.Mode.OFF) // Conscrypt breaks the JDK's TLS server that the stand-in runs on
abstract class AppTest {
    companion object {
        const val PLAYLIST = "https://files.example/iptv/oktv.m3u"
        val MEDIA = arrayOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES)

        @BeforeClass @JvmStatic
        fun startServer() = StubServer.start()
    }

    /**
     * This is a getter rather than a stored value because Robolectric builds a fresh Application
     * for each test.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /** MovieList is a process-wide object, and Robolectric keeps it between tests. */
    @Before
    fun resetMovieList() {
        // A TV's UiModeManager reports the television mode type; Robolectric's does not follow the qualifier.
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // Each name must match a static field declared on MovieList. A renamed field makes
        // getDeclaredField throw, which fails every test.
        mapOf("customSources" to mutableListOf<Any>(), "currentSourceIndex" to 0, "movies" to emptyList<Movie>(),
            "localMedia" to emptyList<Movie>(), "favoriteUrls" to mutableSetOf<String>(), "historyUrls" to mutableListOf<String>(),
            "hiddenCategories" to mutableSetOf<String>(), "isStartup" to true, "uiMode" to "auto"
        ).forEach { (name, value) -> MovieList::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value) }
    }

    /** Moves the main looper on until [done], giving the worker threads time to answer. */
    fun waitFor(timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // The looper advances before the first check, so done() sees what the last step
            // delivered. A timeout throws IllegalStateException with "timed out".
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Each step advances the looper clock by 20 ms. For example, idle(300) runs 15 steps, moving
     * 300 ms of looper time while sleeping only about 75 ms of real time.
     */
    fun idle(ms: Long = 300) = repeat((ms / 20).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(5) }

    /** MainActivity as the launcher starts it, with the media permissions granted, once the rows hold the default source. */
    fun launchMain(grant: Boolean = true): ActivityController<MainActivity> {
        if (grant) shadowOf(app).grantPermissions(*MEDIA)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits up to 15 seconds for the browse fragment to hold more than four rows.
        waitFor { rowTitles(controller.get()).size > 4 }
        return controller
    }

    /**
     * The cast to MainFragment throws when the activity shows the mobile fragment instead.
     */
    fun mainFragment(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as MainFragment

    fun rows(activity: MainActivity): List<ListRow> {
        val adapter = mainFragment(activity).adapter ?: return emptyList()
        return (0 until adapter.size()).map { adapter.get(it) as ListRow }
    }

    fun rowTitles(activity: MainActivity) = rows(activity).map { it.headerItem.name }

    /**
     * Throws NoSuchElementException when no row has that title.
     */
    fun row(activity: MainActivity, title: String) = rows(activity).first { it.headerItem.name == title }.adapter as ArrayObjectAdapter

    fun items(adapter: ArrayObjectAdapter) = (0 until adapter.size()).map { adapter.get(it) }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * Takes the next started intent off Robolectric's queue, so each intent is seen only once;
     * returns null when none is left.
     */
    fun nextStarted() = shadowOf(app).nextStartedActivity
}
