/*
 * Drives source management through the settings row: choosing, deleting, refreshing, hiding groups
 * and picking a local m3u file. The click helper finds a settings card by part of its text and
 * calls the fragment's click listener directly. The dialog helpers then act on the latest
 * AlertDialog, so each step depends on the one before it having opened that dialog. Row titles are
 * compared in order, with group rows ahead of CÀI ĐẶT.
 */
package com.example.hstivi

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import androidx.leanback.widget.ArrayObjectAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The tests expect this playlist's groups to be Thiếu nhi and Khám phá.
 */
const val SECOND = "https://files.example/iptv/second.m3u"

/** MovieList.addSource, waited for; gives what its callback reported. */
fun addSource(url: String, loadNow: Boolean): Boolean? = LinkedBlockingQueue<Boolean>().let { q ->
    MovieList.addSource(org.robolectric.RuntimeEnvironment.getApplication(), "Nguồn 2", url, loadNow) { q.put(it) }
    // The callback may run on another thread, so the queue hands its result over; poll gives null
    // after 20 seconds if it never reports.
    q.poll(20, TimeUnit.SECONDS)
}

class SourcesTest : AppTest() {
    /**
     * The first card whose text contains label wins, so labels must not also occur in an earlier
     * card.
     */
    private fun click(a: MainActivity, label: String) {
        val settings = rows(a).first { it.headerItem.name == "CÀI ĐẶT" }
        val item = items(settings.adapter as ArrayObjectAdapter).first { it.toString().contains(label) }
        // The view holders are passed as null, so the listener must not need them; idle then lets
        // the dialog the click opens appear before dialog() looks for it.
        mainFragment(a).onItemViewClickedListener.onItemClicked(null, item, null, settings)
        idle()
    }

    /**
     * The cast fails with ClassCastException unless the app shows a framework
     * android.app.AlertDialog.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun pick(i: Int) { shadowOf(dialog().listView).performItemClick(i); idle() }

    private fun press(button: Int) { dialog().getButton(button).performClick(); idle() }

    @Test
    fun choosingSourceReloadsRowsWithItsGroups() {
        val a = launchMain().get()
        // With loadNow false the first source stays current, so the new one is entry 1 in the
        // chooser.
        addSource(SECOND, false)
        click(a, "Nguồn:")
        assertEquals("Chọn nguồn TV", shadowOf(dialog()).title)
        pick(1)
        waitFor { rowTitles(a)[0] == "Thiếu nhi" }
        assertEquals(listOf("Thiếu nhi", "Khám phá", "CÀI ĐẶT"), rowTitles(a).take(3))
    }

    @Test
    fun deletedSourceLeavesTheListAndKeepsTheCurrentOne() {
        val a = launchMain().get()
        // The third source is a local file path rather than a web address.
        val third = java.io.File(app.filesDir, "third.m3u").apply { writeText("#EXTM3U\n#EXTINF:-1 group-title=\"Cà phê\",Café\nhttp://files.example/live/kenhphim/index.m3u8\n") }.path
        addSource(SECOND, false); addSource(third, false)
        click(a, "Nguồn:")
        pick(1)
        waitFor { rowTitles(a)[0] == "Thiếu nhi" }
        // A source before the current one: the current one stays and its rows come back
        click(a, "Quản lý nguồn")
        // Entry 0 is the first, non-current source.
        pick(0)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(SECOND, third), MovieList.getSources().map { it.url })
        assertEquals(SECOND, MovieList.getCurrentSource()!!.url)
        waitFor { MovieList.getMovies().isNotEmpty() && rowTitles(a)[0] == "Thiếu nhi" }
        // The current source: the next one takes its place
        click(a, "Quản lý nguồn")
        // Entry 0 is now SECOND, the current source, and third then takes over with its Cà phê
        // group.
        pick(0)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(third), MovieList.getSources().map { it.url })
        waitFor { rowTitles(a)[0] == "Cà phê" }
    }

    @Test
    fun refreshToastCountsTheChannels() {
        click(launchMain().get(), "Cập nhật dữ liệu nguồn")
        // 8 is the number of channels in the default playlist.
        waitFor { ShadowToast.showedToast("✅ Đã cập nhật 8 kênh") }
    }

    @Test
    fun hiddenGroupStaysHiddenAfterRestartUntilShowAll() {
        val c = launchMain()
        click(c.get(), "Ẩn/Hiện nhóm")
        pick(1) // sorted: Giải trí, Thể thao, Thời sự
        press(AlertDialog.BUTTON_POSITIVE)
        // Rows keep playlist order (Thời sự, Thể thao, Giải trí) while the dialog lists groups
        // sorted, so entry 1 hides Thể thao.
        assertEquals(listOf("Thời sự", "Giải trí", "CÀI ĐẶT"), rowTitles(c.get()).take(3))
        c.pause().stop().destroy()
        // The MovieList state is reset before relaunching, so the hidden group coming back still
        // hidden shows the choice was saved.
        resetMovieList()
        val a = launchMain().get()
        assertEquals(listOf("Thời sự", "Giải trí", "CÀI ĐẶT"), rowTitles(a).take(3))
        click(a, "Ẩn/Hiện nhóm")
        // The neutral button shows every group again.
        press(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(listOf("Thời sự", "Thể thao", "Giải trí"), rowTitles(a).take(3))
    }

    @Test
    fun pickedLatin1FileBecomesCurrentSource() {
        val a = launchMain().get()
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/phim.m3u")
        val m3u = "#EXTM3U\n#EXTINF:-1 group-title=\"Cà phê\",Café Rôti\nhttp://files.example/live/kenhphim/index.m3u8\n"
        // In Latin-1, é and ô are single bytes that are not valid UTF-8 on their own, and the
        // title check below needs them read back correctly.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(m3u.toByteArray(Charsets.ISO_8859_1)))
        a.openFilePicker()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { rowTitles(a)[0] == "Cà phê" }
        assertEquals(listOf("Café Rôti"), MovieList.getMovies().map { it.title })
        // The first settings card names the picked file as the source.
        assertTrue(items(row(a, "CÀI ĐẶT"))[0].toString().contains("Nguồn: file m3u"))
    }
}
