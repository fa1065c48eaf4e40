/*
 * Runs the manual update check from the settings card. It finds v2.7, confirms the download, and
 * expects an install intent for a FileProvider content uri. Two more checks against other
 * repositories then give the up-to-date toast for 2.6 and the failure toast.
 */
package com.example.hstivi

import android.app.AlertDialog
import android.content.Intent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class UpdateTest : AppTest() {
    @Test
    fun manualCheckInstallsNewerOrSaysUpToDate() {
        val activity = launchMain().get()
        val card = items(row(activity, "CÀI ĐẶT")).first { it.toString().contains("Kiểm tra cập nhật") }
        mainFragment(activity).onItemViewClickedListener.onItemClicked(null, card, null, null)
        dialog("Có bản cập nhật mới: v2.7").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var install: Intent? = null
        waitFor { install = nextStarted(); install != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("content", install!!.data!!.scheme)
        assertEquals("com.example.hstivi.fileprovider", install!!.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The downloaded update.apk in the cache must match, byte for byte, the release file the
        // stub server serves.
        assertArrayEquals(File("stubs/www/github.com/example-dev/tv-app/releases/download/v2.7/hstivi.apk").readBytes(), File(app.cacheDir, "update.apk").readBytes())
        UpdateManager.checkUpdate(activity, "example-dev/OKTV", true)
        waitFor { lastToast() == "Bạn đang dùng phiên bản mới nhất (2.6)" }
        UpdateManager.checkUpdate(activity, "example-dev/none", true)
        waitFor { lastToast() == "Không thể kiểm tra cập nhật" }
    }
}
