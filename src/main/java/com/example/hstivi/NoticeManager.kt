/*
 * Fetches one notice definition over HTTP and shows it as an alert dialog. checkNotice enqueues
 * the request on a shared client that is created lazily. Parsing and the decision to show are left
 * to NoticeCallback, which uses the gson instance here and calls back into showNoticeDialog on the
 * main thread.
 */
package com.example.hstivi

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import okhttp3.OkHttpClient

object NoticeManager {
    private const val NOTICE_URL = "https://github.com/example-user/example-repo/blob/main/oktv.json"
    private const val TAG = "NoticeManager"

    /**
     * Built on first use, from NetworkUtils.getOkHttpClient().
     */
    private val client: OkHttpClient by lazy { NetworkUtils.getOkHttpClient() }

    /**
     * Internal so NoticeCallback parses with this same Gson instance.
     */
    internal val gson = Gson()

    data class Notice(
        @SerializedName("id") val id: Int,
        @SerializedName("title") val title: String,
        @SerializedName("message") val message: String,
        @SerializedName("show_always") val showAlways: Boolean = false
    )

    fun checkNotice(context: Context) {
        val request = okhttp3.Request.Builder().url(NOTICE_URL).build()
        client.newCall(request).enqueue(NoticeCallback(context))
    }

    internal fun showNoticeDialog(context: Context, notice: Notice) {
        // A finishing or destroyed Activity cannot host a dialog, so the notice is dropped.
        if (context is Activity) {
            if (context.isFinishing || context.isDestroyed) return
        }

        // Html.fromHtml collapses raw line breaks, so newlines become <br>; e.g. "a\nb" still
        // shows as two lines.
        val formattedMessage = notice.message.replace("\n", "<br>")
        // FROM_HTML_MODE_LEGACY needs API 24 (N), and older versions use the deprecated
        // one-argument overload.
        val spannedMessage = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            android.text.Html.fromHtml(formattedMessage, android.text.Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            android.text.Html.fromHtml(formattedMessage)
        }

        // Errors raised while showing the dialog are logged rather than thrown.
        try {
            AlertDialog.Builder(context)
                .setTitle(notice.title)
                .setMessage(spannedMessage)
                .setPositiveButton("Đã hiểu") { dialog, _ -> dialog.dismiss() }
                .setCancelable(true)
                .show()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to show notice dialog", e)
        }
    }
}
