/*
 * Checks the first screen: the default playlist's three groups come first, then the settings row
 * and the three local media rows, and the first group's channels appear in playlist order.
 */
package com.example.hstivi

import org.junit.Assert.assertEquals
import org.junit.Test

class BrowseTest : AppTest() {
    @Test
    fun startShowsDefaultSourceRowsThenSettingsAndMedia() {
        val activity = launchMain().get()
        assertEquals(listOf("Thời sự", "Thể thao", "Giải trí", "CÀI ĐẶT", "VIDEO", "HÌNH ẢNH", "ÂM THANH"), rowTitles(activity))
        assertEquals(listOf("Thời Sự 1 HD", "Tin Nhanh 24", "Địa Phương"), items(row(activity, "Thời sự")).map { (it as Movie).title })
    }
}
