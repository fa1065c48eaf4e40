/*
 * Plays channels in PlaybackActivity and checks what reaches StubServer and the player. Channels
 * come from the default playlist, parsed once per test instance. One test replays a home screen
 * preview program's intent to play a channel, and others use key events to test fast forward and
 * the guide overlay. inserts() reads back what the app wrote to TvContract.
 */
package com.example.hstivi

import android.content.Intent
import android.media.tv.TvContract
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.util.Calendar
import java.util.TimeZone

/**
 * Lists the ContentValues of every insert that the shadow content resolver recorded for that URI,
 * in call order.
 */
fun inserts(uri: Uri) = shadowOf(RuntimeEnvironment.getApplication().contentResolver).insertStatements.filter { it.uri == uri }.map { it.contentValues }

class PlaybackTest : AppTest() {
    private fun play(intent: Intent) = Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup().get()
    private fun play(movie: Movie) = play(Intent(app, PlaybackActivity::class.java).putExtra("Movie", movie))
    /**
     * Throws if the video fragment is absent or has no player yet.
     */
    private fun player(a: PlaybackActivity) = (a.supportFragmentManager.findFragmentById(R.id.video_fragment_container) as PlaybackVideoFragment).player!!
    /**
     * associateBy keeps the last movie for a repeated title.
     */
    private val movies by lazy { M3uParser.parseFromUrl(PLAYLIST).associateBy { it.title } }

    @Test
    fun streamIsAskedWithChannelUserAgentAndReferrer() {
        // StubServer keys requests by host and path, without the scheme.
        val ua = "files.example/live/tinnhanh24/index.m3u8"; val ref = "files.example/live/thethao1/index.m3u8"
        // Dropping earlier requests for these paths stops a previous test's request from
        // satisfying the wait.
        StubServer.requests.keys.removeAll(listOf(ua, ref))
        play(movies["Tin Nhanh 24"]!!); play(movies["Thể Thao 1"]!!)
        waitFor { StubServer.requests.containsKey(ua) && StubServer.requests.containsKey(ref) }
        assertEquals("HSTiviTest/1.0 (Android TV)", StubServer.requests[ua]!!.getFirst("User-Agent"))
        assertEquals("https://files.example/", StubServer.requests[ref]!!.getFirst("Referer"))
    }

    @Test
    fun homeScreenIntentPlaysSameChannelWithClearKeyManifestTypeAndGuideId() {
        launchMain()
        // Marked DASH only by its manifest type, and known to the guide only by its tvg-id
        MovieList.getMovies().first { it.title == "Thể Thao DASH" }.apply { title = "Kênh Thể Thao"; videoUrl = "https://files.example/dash/thethao/live" }
        TvHomeManager.updateHomeChannels(app)
        waitFor { inserts(TvContract.PreviewPrograms.CONTENT_URI).any { it.getAsString("title") == "Kênh Thể Thao" } }
        val program = inserts(TvContract.PreviewPrograms.CONTENT_URI).first { it.getAsString("title") == "Kênh Thể Thao" }
        // URI_INTENT_SCHEME parses the stored intent_uri back into the intent the home screen
        // would fire.
        val activity = play(Intent.parseUri(program.getAsString("intent_uri"), Intent.URI_INTENT_SCHEME))
        val item = player(activity).currentMediaItem!!
        assertEquals("https://files.example/dash/thethao/live", item.localConfiguration!!.uri.toString())
        assertEquals(MimeTypes.APPLICATION_MPD, item.localConfiguration!!.mimeType)
        assertEquals(C.CLEARKEY_UUID, item.localConfiguration!!.drmConfiguration!!.scheme)
        val current = activity.findViewById<android.widget.TextView>(R.id.current_program_title)
        // Because the guide matches the channel by tvg-id, a current programme is shown once the
        // player starts.
        waitFor { current.text.startsWith("Đang phát: ") }
    }

    @Test
    fun heldFastForwardSeeks30sStepsUntilKeyUp() {
        // A stream the stand-in lacks: its duration stays unknown, so no seek is cut at the end
        val activity = play(Movie(title = "Kênh lỗi", videoUrl = "https://files.example/live/none/index.m3u8"))
        val player = player(activity)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD))
        idle(1000)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD))
        // After 1000 ms of looper time, the position is a whole number of 30 s steps and at least
        // two of them, for example 60000 or 90000.
        val held = player.currentPosition
        assertTrue("$held", held >= 60000 && held % 30000 == 0L)
        idle(1000)
        // Once the key is up, another second of looper time does not move the position.
        assertEquals(held, player.currentPosition)
    }

    @Test
    fun guideKeyListsChannelProgrammesWithLiveOneHighlighted() {
        val activity = play(movies["Tin Nhanh 24"]!!)
        val list = activity.findViewById<RecyclerView>(R.id.epg_list)
        // The guide list holds 24 programmes before the key is pressed.
        waitFor { list.adapter!!.itemCount == 24 }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE))
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.epg_overlay).visibility)
        // List positions match hours of the day in GMT+7, so position 14 is the programme at 14h.
        val hour = Calendar.getInstance(TimeZone.getTimeZone("GMT+7")).get(Calendar.HOUR_OF_DAY)
        // Only laid-out children are mapped, which is why the live hour is first checked to be
        // among them.
        val rows = (0 until list.childCount).map { list.getChildAdapterPosition(list.getChildAt(it)) to list.getChildAt(it) }.toMap()
        assertTrue(rows.containsKey(hour))
        rows.forEach { (pos, row) -> assertEquals(pos == hour, row.findViewById<View>(R.id.epg_live_badge).visibility == View.VISIBLE) }
        assertTrue((rows[hour]!!.findViewById<android.widget.TextView>(R.id.epg_item_title)).text.endsWith("lúc ${hour}h"))
    }
}
