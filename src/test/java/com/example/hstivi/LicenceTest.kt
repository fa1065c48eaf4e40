/*
 * Covers what happens when the licence check refuses. The error dialog leads to a feedback form
 * prefilled with the registered device name. After a resume, the app warns by toast and later
 * finishes itself.
 */
package com.example.hstivi

import android.app.AlertDialog
import android.widget.EditText
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class LicenceTest : AppTest() {
    /**
     * The feedback form's custom view is a LinearLayout whose second child is the text box.
     */
    fun input(d: AlertDialog) = (shadowOf(d).view as LinearLayout).getChildAt(1) as EditText

    @Test
    fun addSourceRefusedLeadsToFeedbackThatFails() {
        LicenseManager.registerDevice(app, "TV phòng khách") {}
        val activity = launchMain().get()
        val card = items(row(activity, "CÀI ĐẶT")).first { it.toString().contains("Thêm nguồn mới") }
        mainFragment(activity).onItemViewClickedListener.onItemClicked(null, card, null, null)
        dialog("Đã xảy ra lỗi").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val form = dialog("Gửi phản hồi")
        assertEquals("TV phòng khách", input(form).text.toString())
        input(form).setText(" ")
        // Blank text is rejected: a new form dialog replaces the old one, and a toast asks for
        // content.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val again = dialog("Gửi phản hồi")
        assertNotSame(form, again)
        assertEquals("Vui lòng nhập nội dung!", lastToast())
        input(again).setText("Xin cấp quyền")
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        dialog("Gửi thất bại")
        // The text sent as feedback becomes the saved device name.
        assertEquals("Xin cấp quyền", LicenseManager.loadDeviceName(app))
    }

    @Test
    fun pollingAfterResumeWarnsThenClosesOnHttpSource() {
        val controller = launchMain()
        controller.pause().stop()
        ShadowToast.reset()
        controller.start().resume()
        waitFor { lastToast() == "⛔ Kết nối đã bị gián đoạn, vui lòng kiểm tra lại sau." }
        // Five minutes of looper time let the delayed close run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertTrue(controller.get().isFinishing)
    }
}
