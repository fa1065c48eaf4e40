/*
 * Drives favourites and search through real views. card() waits for an ImageCardView with a given
 * title to appear in the view tree, and dialog() waits for the latest alert dialog to carry a
 * given title. played() checks the intent that a click started.
 */
package com.example.hstivi

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Collects a view and all its descendants depth-first, each parent before its children.
 */
fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

fun AppTest.card(root: View, title: String): ImageCardView {
    waitFor { views(root).any { it is ImageCardView && it.titleText == title } }
    return views(root).filterIsInstance<ImageCardView>().first { it.titleText == title }
}

fun AppTest.dialog(title: String): AlertDialog {
    var d: AlertDialog? = null
    // The latest dialog is read again on every poll, so once the wait returns, d holds the one
    // whose title matched and is non-null.
    waitFor { d = ShadowAlertDialog.getLatestAlertDialog(); d?.let { shadowOf(it).title?.toString() } == title }
    return d!!
}

fun AppTest.played(): Movie {
    val intent = nextStarted()
    assertEquals(PlaybackActivity::class.java.name, intent.component?.className)
    return intent.getSerializableExtra("Movie") as Movie
}

class FavouriteSearchTest : AppTest() {
    @Test
    fun longPressTogglesFavouriteRow() {
        val activity = launchMain().get()
        card(activity.window.decorView, "Tin Nhanh 24").performLongClick()
        // Once the favourites row has an item, it is inserted in front of all other rows.
        waitFor { rowTitles(activity).first() == "YÊU THÍCH" }
        assertEquals("❤️ Đã thêm yêu thích", lastToast())
        assertEquals(listOf("Tin Nhanh 24"), items(row(activity, "YÊU THÍCH")).map { (it as Movie).title })
        // The saved favourite set is checked for the channel's stream path fragment.
        assertTrue(app.getSharedPreferences("hstivi_prefs", 0).getString("favorite_urls", "")!!.contains("tinnhanh24"))
        card(activity.window.decorView, "Tin Nhanh 24").performLongClick()
        waitFor { "YÊU THÍCH" !in rowTitles(activity) }
        assertEquals("💔 Đã xóa yêu thích", lastToast())
    }

    @Test
    fun searchOrbFindsChannelsAndPlays() {
        launchMain().get().findViewById<View>(R.id.custom_title_orb).performClick()
        val search = Robolectric.buildActivity(SearchActivity::class.java, nextStarted()).setup().get()
        val fragment = search.supportFragmentManager.findFragmentById(R.id.search_fragment) as SearchFragment
        val results = fragment.resultsAdapter
        fragment.onQueryTextChange("tin")
        idle(200)
        fragment.onQueryTextChange("thể thao")
        idle(200)
        // Two hundred milliseconds of looper time after the last change, no results have arrived
        // yet; the wait below picks them up.
        assertEquals(0, results.size())
        waitFor { results.size() > 0 }
        val row = results.get(0) as ListRow
        assertEquals("Kết quả tìm kiếm cho: thể thao", row.headerItem.name)
        assertEquals(listOf("Thể Thao 1", "Thể Thao DASH", "Bóng Đá Plus"), items(row.adapter as ArrayObjectAdapter).map { (it as Movie).title })
        card(search.window.decorView, "Thể Thao DASH").performClick()
        assertEquals("Thể Thao DASH", played().title)
        // a box cleared before the pause stays empty
        fragment.onQueryTextChange("tin")
        // Clearing the box before the earlier query's results arrive leaves the results empty
        // after 400 ms.
        fragment.onQueryTextChange("")
        idle(400)
        assertEquals(0, results.size())
    }
}
