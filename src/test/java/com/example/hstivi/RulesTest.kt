/*
 * Tests the app's rules directly, without activities. It covers M3U parsing, fetching playlists
 * over the network, guide lookup, programme timing, and what MovieList keeps in preferences across
 * init. The MovieList test resets the shared state midway and reloads it with init to check what
 * persists.
 */
package com.example.hstivi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubServer
import java.time.Instant
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class RulesTest : AppTest() {
    @Test
    fun parseReadsAttributesOptionsDrmAndBareLines() {
        // The input mixes a byte order mark, CRLF and a lone CR as line ends. It also has quoted
        // and unquoted attributes, option lines, a comment and a line that is not a URL.
        val m = M3uParser.parse("\uFEFF#EXTINF:-1 tvg-id=\"a1\" tvg-name=\"A\" tvg-logo=\"http://l/a.png\" group-title=\"Phim, Truyện\",Kênh A\r\n" +
            "#EXTVLCOPT:http-user-agent=UA/1.0\rhttp://s/a.m3u8\n" +
            "#EXTINF:-1 tvg-name=\"Tên B\",B\n#EXTVLCOPT:http-referrer=http://ref/\nhttp://s/b.m3u8\n" +
            "#EXTINF:-1 tvg-logo=l.png group-title=G,C\n#KODIPROP:inputstream.adaptive.manifest_type=mpd\n" +
            "#KODIPROP:inputstream.adaptive.license_type=com.widevine.alpha\n#KODIPROP:inputstream.adaptive.license_key=https://lic/wv\nhttp://s/c.mpd\n" +
            "#EXTINF:-1,D\n#KODIPROP:inputstream.adaptive.license_key=k1:k2\nhttp://s/d.mpd\n" +
            "# ghi chú\nkhông phải luồng\nhttp://s/e.m3u8?x=1\n")
        // Titles come after the comma outside quotes. The bare URL takes its last path segment
        // without the query, and the non-URL line is skipped.
        assertEquals(listOf("Kênh A", "B", "C", "D", "e.m3u8"), m.map { it.title })
        // tvgId falls back to tvg-name, then to the title; the bare URL has neither.
        assertEquals(listOf("a1", "Tên B", "C", "D", null), m.map { it.tvgId })
        // Unquoted attributes are not read, so C's group-title=G gives the default category, the
        // same as an entry with no group.
        assertEquals(listOf("Phim, Truyện", "Khác", "Khác", "Khác", null), m.map { it.category })
        assertEquals(listOf("http://l/a.png", null, null), m.take(3).map { it.cardImageUrl })
        assertEquals(listOf("UA/1.0", null), m.take(2).map { it.userAgent })
        assertEquals(listOf(null, "http://ref/"), m.take(2).map { it.referrer })
        assertEquals(listOf("http://s/a.m3u8", "http://s/e.m3u8?x=1"), listOf(m[0].videoUrl, m[4].videoUrl))
        // A URL license_key sets drmLicenseUrl, while a key pair with a colon sets clearKey and
        // the clearkey type.
        assertEquals(listOf("mpd", "widevine", "https://lic/wv", null), m[2].run { listOf(manifestType, drmType, drmLicenseUrl, clearKey) })
        assertEquals(listOf(null, "clearkey", null, "k1:k2"), m[3].run { listOf(manifestType, drmType, drmLicenseUrl, clearKey) })
    }

    @Test
    fun parseFromUrlFollowsRedirectTriesEveryAgentAndAddsScheme() {
        // A URL without a scheme is still fetched, and the redirected old path gives the same
        // eight channels.
        assertEquals(8, M3uParser.parseFromUrl("files.example/iptv/oktv.m3u").size)
        assertEquals(8, M3uParser.parseFromUrl("https://files.example/iptv/old.m3u").size)
        assertTrue(M3uParser.parseFromUrl("https://api.github.com/repos/example-dev/tv-app/releases/latest").isEmpty())
        // a JSON answer is no playlist: the last agent tried is the third
        val ua = StubServer.requests["api.github.com/repos/example-dev/tv-app/releases/latest"]!!.getFirst("User-Agent")
        assertTrue(ua, ua.startsWith("Dalvik/"))
    }

    @Test
    fun epgFindsChannelsByIdNameAndNormalisedTitle() {
        val done = CountDownLatch(1)
        EpgManager.fetchEpg { done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        assertEquals(24, EpgManager.getPrograms("thoisu1").size) // the 25th has no title, the 26th no stop
        // An unknown id falls back to the channel name, matched without accents or spaces and
        // regardless of case.
        assertEquals("ThoiSu1", EpgManager.getPrograms("khong-co", "Thời Sự 1").first().channelId)
        assertEquals("phim.vn", EpgManager.getPrograms(null, "Kênh Phim HD").first().channelId)
        assertTrue(EpgManager.getPrograms("khong-co").isEmpty())
        assertNull(EpgManager.getNextProgram("khong-co"))
        val next = EpgManager.getNextProgram("ThoiSu1")!!
        assertEquals("Bản tin" to Instant.parse("2099-12-30T17:00:00Z"), next.title to next.startTime.toInstant())
        assertTrue(EpgManager.getCurrentProgram("ThoiSu1")!!.isCurrent)
    }

    @Test
    fun programmeIsCurrentAndProgressesAcrossMidnight() {
        val now = System.currentTimeMillis()
        // Builds a programme that runs from "from" to "to" minutes relative to now.
        fun p(from: Int, to: Int, desc: String? = null) = EpgProgram("Tin", Date(now + from * 60_000L), Date(now + to * 60_000L), desc, "c")
        // Ten of twenty minutes have passed, so progress is 50.
        p(-10, 10).run { assertTrue(isCurrent); assertEquals(50, progress) }
        assertFalse(p(60, 120).isCurrent)
        // 23h55m long: by time of day its stop comes before its start (but from 23:50 to 23:55)
        p(-1430, 5).run { assertTrue(isCurrent); assertEquals(99, progress) }
        // starts later today and ends just before this time tomorrow: not begun yet
        assertEquals(0, EpgProgram("Tin", Date(now + 5_000), Date(now + 86_395_000), null, "c").progress)
        // The description is appended after a colon only when it is non-blank and differs from the
        // title.
        assertEquals(listOf("Tin: Sáng", "Tin", "Tin", "Tin"), listOf("Sáng", null, " ", "Tin").map { p(0, 1, it).fullTitle })
    }

    @Test
    fun movieListKeepsSourcesHistoryFavouritesAndHiddenGroupsAcrossInit() {
        assertEquals(true, addSource(PLAYLIST, false)) // an empty list is filled anyway
        assertEquals(8, MovieList.getMovies().size)
        assertEquals(true, addSource(PLAYLIST, true))
        assertEquals(true, addSource("files.example/iptv/second.m3u", false))
        assertEquals(false, addSource("https://files.example/iptv/none.m3u", true))
        // The repeated playlist is kept once, the URL without a scheme is stored with http, and
        // the refused URL is not added.
        assertEquals(listOf(PLAYLIST, "http://files.example/iptv/second.m3u"), MovieList.getSources().map { it.url })
        assertEquals(0 to 8, MovieList.getCurrentSourceIndex() to MovieList.getMovies().size)
        MovieList.toggleCategoryVisibility(app, "Thể thao")
        assertEquals(listOf("Thời sự", "Giải trí"), MovieList.getCategories())
        addSource(SECOND, true)
        assertEquals(2 to 3, MovieList.getCurrentSourceIndex() to MovieList.getMovies().size)
        MovieList.deleteSource(app, 2)
        // Deleting the selected source moves the selection back to the first source.
        assertEquals(0, MovieList.getCurrentSourceIndex())

        // Twelve items with http URLs and one with a content URI.
        val local = (0..11).map { Movie(it.toLong(), "h$it", videoUrl = "http://h/$it") } + Movie(12, "tệp", videoUrl = "content://media/12")
        MovieList.localMedia = local
        local.forEach { MovieList.addToHistory(app, it) }
        MovieList.addToHistory(app, local[5])
        val history = listOf("h5", "h11", "h10", "h9", "h8", "h7", "h6", "h4", "h3", "h2")
        // History is newest first, re-adding h5 moves it to the front, and at most ten are kept,
        // so h0 and h1 fall off. The content URI item is absent.
        assertEquals(history, MovieList.getHistoryMovies().map { it.title })
        assertTrue(MovieList.toggleFavorite(app, local[1]) && MovieList.toggleFavorite(app, local[2]))
        // toggleFavorite returns true when it adds and false when it removes, which leaves only h1
        // as a favourite.
        assertFalse(MovieList.toggleFavorite(app, local[2]))

        resetMovieList()
        MovieList.init(app)
        // resetMovieList emptied localMedia, so the local items are set again before reading
        // history and favourites.
        MovieList.localMedia = local
        assertEquals(listOf(PLAYLIST, "http://files.example/iptv/second.m3u"), MovieList.getSources().map { it.url })
        assertEquals(history, MovieList.getHistoryMovies().map { it.title })
        assertEquals(listOf("h1"), MovieList.getFavoriteMovies().map { it.title })
        // Sources, history order, favourites and the hidden group all come back from preferences
        // through init.
        assertTrue(MovieList.isCategoryHidden("Thể thao"))
    }
}
