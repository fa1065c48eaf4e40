/*
 * Shows that a notice with an id appears only once across launches, while a show_always notice
 * opens a new dialog each time.
 */
package com.example.hstivi

import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class NoticeTest : AppTest() {
    @Test
    fun noticeShowsOnceByIdAndShowAlwaysEachTime() {
        launchMain()
        val first = dialog("Thông báo")
        assertEquals("Dòng 1\nDòng 2", shadowOf(first).message.toString())
        val activity = launchMain().get()
        waitFor { NetworkUtils.getOkHttpClient().dispatcher.runningCallsCount() == 0 }
        idle(100)
        // After the second launch's calls have finished, the latest dialog is still the first one.
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog())
        val request = Request.Builder().url("https://github.com/").build()
        repeat(2) {
            val before = ShadowAlertDialog.getLatestAlertDialog()
            // NoticeCallback is fed a built 200 response, so no request goes out.
            NoticeCallback(activity).onResponse(OkHttpClient().newCall(request), Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("""{"id":5,"title":"Luôn hiện","message":"x","show_always":true}""".toResponseBody()).build())
            assertNotSame(before, dialog("Luôn hiện"))
        }
        // The stored id stays 1, because the show_always notice with id 5 is not recorded.
        assertEquals(1, app.getSharedPreferences("hstivi_prefs", 0).getInt("last_notice_id", -1))
    }
}
