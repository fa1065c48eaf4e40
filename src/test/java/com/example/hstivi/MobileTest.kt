/*
 * Checks the phone layout, where MainActivity shows MobileMainFragment with one list per group.
 * Also checks the settings card that switches a TV to that layout.
 */
package com.example.hstivi

import android.app.UiModeManager
import android.content.res.Configuration
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class MobileTest : AppTest() {
    fun lists(activity: MainActivity) = views(activity.window.decorView).filter { it.id == R.id.category_items_recycler }.map { it as RecyclerView }

    /**
     * Portrait overrides the class's landscape TV qualifier. launchMain is not used because its
     * wait casts the fragment to MainFragment.
     */
    @Test @Config(qualifiers = "port")
    fun phoneListsGroupsAndTapPlays() {
        // Replaces the television mode type that the base class set before this test.
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL)
        shadowOf(app).grantPermissions(*MEDIA)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(MobileMainFragment::class.java, activity.supportFragmentManager.findFragmentById(R.id.main_browse_fragment)!!.javaClass)
        waitFor { lists(activity).size == 3 }
        assertEquals(listOf("Thời sự", "Thể thao", "Giải trí"), views(activity.window.decorView).filter { it.id == R.id.category_title }.map { (it as TextView).text.toString() })
        // Item counts per group follow the playlist: three, three and two.
        assertEquals(listOf(3, 3, 2), lists(activity).map { it.adapter!!.itemCount })
        // findViewHolderForAdapterPosition only finds laid-out items, so this relies on the first
        // item being bound.
        val item = lists(activity)[1].findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Thể Thao 1", item.findViewById<TextView>(R.id.movie_title).text.toString())
        item.performClick()
        assertEquals("Thể Thao 1", played().title)
    }

    @Test
    fun mobileCardSwitchesAfterRecreate() {
        val controller = launchMain()
        val card = items(row(controller.get(), "CÀI ĐẶT")).first { it.toString().contains("Giao diện Mobile") }
        mainFragment(controller.get()).onItemViewClickedListener.onItemClicked(null, card, null, null)
        // The switch recreates the activity, so each poll reads the fragment again from the
        // controller.
        waitFor { controller.get().supportFragmentManager.findFragmentById(R.id.main_browse_fragment) is MobileMainFragment }
        waitFor { controller.get().findViewById<RecyclerView>(R.id.category_recycler).adapter?.itemCount == 3 }
    }
}
