/*
 * Handles the reply to an asynchronous notice fetch. A successful body is parsed as
 * NoticeManager.Notice and checked against the id stored in "hstivi_prefs". A notice that is new
 * or marked show-always is posted to NoticeManager.showNoticeDialog on the main thread. The stored
 * id moves forward only for notices that are not show-always.
 */
package com.example.hstivi

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class NoticeCallback(private val context: Context) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("NoticeManager", "Failed to fetch notice", e)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            // A null body ends the callback quietly, and no dialog is shown.
            val jsonStr = response.body?.string() ?: return
            try {
                val notice = NoticeManager.gson.fromJson(jsonStr, NoticeManager.Notice::class.java)
                if (notice != null) {
                    val prefs = context.getSharedPreferences("hstivi_prefs", Context.MODE_PRIVATE)
                    // The default of -1 makes any id of 0 or more count as new; e.g. stored 4 with
                    // incoming 5 shows it and stores 5, and a second 5 is skipped.
                    val lastShownId = prefs.getInt("last_notice_id", -1)

                    if (notice.showAlways || notice.id > lastShownId) {
                        // Enqueued OkHttp callbacks run on a background thread, so the dialog is
                        // posted to the main looper.
                        Handler(Looper.getMainLooper()).post { NoticeManager.showNoticeDialog(context, notice) }
                        if (!notice.showAlways) {
                            prefs.edit().putInt("last_notice_id", notice.id).apply()
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("NoticeManager", "Failed to parse notice JSON", e)
            }
        } else response.close()
    }
}
