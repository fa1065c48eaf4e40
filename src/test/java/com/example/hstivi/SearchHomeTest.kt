/*
 * Checks how the loaded playlist reaches the user outside the channel rows. Search and voice
 * intents open a named channel in PlaybackActivity or show a toast. The Android TV home screen
 * gets a preview channel and Watch Next entries. The details presenter fills its three text views.
 * Loading is asynchronous, so each test polls with waitFor before asserting.
 */
package com.example.hstivi

import android.app.SearchManager
import android.content.Intent
import android.media.tv.TvContract
import android.widget.FrameLayout
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SearchHomeTest : AppTest() {
    @Test
    fun voiceSearchOpensNamedChannelOrToastsUnknown() {
        // A voice request that starts the app is answered once the playlist has loaded
        shadowOf(app).grantPermissions(*MEDIA)
        // The query puts spoken words before the channel name, and the expected thethao1 stream
        // shows that only the name decides the match.
        val voice = Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH").putExtra(SearchManager.QUERY, "mở kênh Thể Thao 1")
        val controller = Robolectric.buildActivity(MainActivity::class.java, voice).setup()
        // Peeking leaves the intent queued, so nextStarted below still receives this first start.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("https://files.example/live/thethao1/index.m3u8", (nextStarted().getSerializableExtra("Movie") as Movie).videoUrl)
        // The running, loaded activity gets this as a new intent and answers it with no waiting;
        // its capital M shows the leading words match regardless of case.
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Mở kênh Ca Nhạc"))
        val started = nextStarted()
        assertEquals(PlaybackActivity::class.java.name, started.component!!.className)
        assertEquals("https://files.example/live/canhac/index.m3u8", (started.getSerializableExtra("Movie") as Movie).videoUrl)
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "mở kênh Không Có"))
        // An unknown name puts the whole query in the toast and starts nothing.
        assertEquals("Không tìm thấy kênh: mở kênh Không Có", lastToast())
        assertNull(nextStarted())
    }

    @Test
    fun homeScreenGetsChannelsThenFavouritesAndHistory() {
        // Titles inserted at a uri, skipping the first from inserts, so a later check can see only
        // what came after a count.
        val titles = { uri: android.net.Uri, from: Int -> inserts(uri).drop(from).map { it.getAsString("title") } }
        val controller = launchMain()
        val all = MovieList.getMovies()
        waitFor { titles(TvContract.PreviewPrograms.CONTENT_URI, 0).toSet().size == 8 }
        assertEquals(all.map { it.title }.toSet(), titles(TvContract.PreviewPrograms.CONTENT_URI, 0).toSet())
        assertEquals(setOf("HS TIVI"), inserts(TvContract.Channels.CONTENT_URI).map { it.getAsString("display_name") }.toSet())
        assertEquals(emptyList<String>(), titles(TvContract.WatchNextPrograms.CONTENT_URI, 0))
        // The activity is destroyed before the favourite and history change, so the Watch Next
        // update below must happen without it.
        controller.pause().stop().destroy()
        idle()
        val previews = inserts(TvContract.PreviewPrograms.CONTENT_URI).size
        MovieList.toggleFavorite(app, all[7])
        MovieList.addToHistory(app, all[0])
        waitFor { titles(TvContract.WatchNextPrograms.CONTENT_URI, 0).toSet() == setOf(all[0].title, all[7].title) }
        // Among preview inserts made after the count above, only the newly favourited channel
        // appears, so adding to history inserts no preview.
        assertEquals(setOf(all[7].title), titles(TvContract.PreviewPrograms.CONTENT_URI, previews).toSet())
    }

    @Test
    fun detailsDescriptionBindsTitleStudioAndDescription() {
        val presenter = DetailsDescriptionPresenter()
        val holder = presenter.onCreateViewHolder(FrameLayout(app)) as AbstractDetailsDescriptionPresenter.ViewHolder
        presenter.onBindViewHolder(holder, Movie(title = "Kênh A", studio = "Studio B", description = "Mô tả C"))
        assertEquals(listOf("Kênh A", "Studio B", "Mô tả C"), listOf(holder.title, holder.subtitle, holder.body).map { it.text.toString() })
    }
}
