/*
 * Checks a repository's latest release, compares its tag with MovieList.APP_VERSION and, when the
 * release is newer, offers to download its first .apk asset and open it in the package installer.
 * checkUpdate does the network work on a new thread and posts the result to the main looper. From
 * there showUpdateDialog leads to downloadAndInstall, which writes update.apk into the cache
 * directory on another thread. Once the download succeeds, it opens the file through the
 * FileProvider authority.
 */
package com.example.hstivi

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Kiểm tra bản phát hành mới nhất của một repo qua API releases, so với MovieList.APP_VERSION, và
 * nếu mới hơn thì tải .apk vào cache rồi mở trình cài đặt qua FileProvider.
 */
object UpdateManager {
    private const val TAG = "UpdateManager"
    /**
     * Must equal the authority of the app's FileProvider; getUriForFile fails for any other value.
     */
    private const val AUTHORITY = "com.example.hstivi.fileprovider"

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * manual = true khi người dùng tự bấm: khi đó cả "đã mới nhất" lẫn lỗi đều báo bằng toast.
     * Kiểm tra ngầm lúc khởi động chỉ hiện hộp thoại khi có bản mới.
     */
    fun checkUpdate(context: Context, repo: String, manual: Boolean = false) {
        Thread {
            try {
                val request = Request.Builder().url("https://api.github.com/repos/$repo/releases/latest").build()
                val release = NetworkUtils.getOkHttpClient().newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    Gson().fromJson(response.body?.string(), JsonObject::class.java)
                }
                // A tag such as "v2.10" becomes "2.10". A missing tag_name throws and ends in the
                // catch.
                val version = release.get("tag_name").asString.trim().removePrefix("v")
                // A missing body or a JSON null gives empty notes.
                val notes = release.get("body")?.takeIf { !it.isJsonNull }?.asString ?: ""
                // Takes the first asset whose download URL ends in .apk. The result is null when
                // there is none, and downloadAndInstall then reports a failure.
                val apkUrl = release.getAsJsonArray("assets")
                    ?.mapNotNull { it.asJsonObject.get("browser_download_url")?.asString }
                    ?.firstOrNull { it.endsWith(".apk") }
                mainHandler.post {
                    if (isNewer(version, MovieList.APP_VERSION)) showUpdateDialog(context, version, notes, apkUrl)
                    else if (manual) Toast.makeText(context, "Bạn đang dùng phiên bản mới nhất (${MovieList.APP_VERSION})", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Lỗi kiểm tra cập nhật $repo", e)
                // A background check fails silently apart from the log.
                if (manual) mainHandler.post { Toast.makeText(context, "Không thể kiểm tra cập nhật", Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    // So từng số: "2.10" mới hơn "2.9", phần thiếu là 0, phần không phải số cũng là 0
    private fun isNewer(latest: String, current: String): Boolean {
        // Example: "1.3" against "1.2.5" gives [1,3] and [1,2,5], which first differ at index 1
        // with 3 > 2, so the result is true. "2.1" against "2.1.0" pads to equal lists and returns
        // false.
        val a = latest.split('.').map { it.toIntOrNull() ?: 0 }
        val b = current.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    private fun showUpdateDialog(context: Context, version: String, notes: String, apkUrl: String?) {
        // The dialog is skipped when the activity finished while the check was running.
        if (context is Activity && (context.isFinishing || context.isDestroyed)) return
        AlertDialog.Builder(context)
            .setTitle("Có bản cập nhật mới: v$version")
            .setMessage(notes)
            .setIcon(R.drawable.ic_system_update)
            .setPositiveButton("Cập nhật") { _, _ -> downloadAndInstall(context, apkUrl) }
            .setNegativeButton("Để sau", null)
            .show()
    }

    private fun downloadAndInstall(context: Context, apkUrl: String?) {
        // Not cancelable, so the user waits until the download thread posts its result.
        val progress = ProgressDialog(context).apply {
            setMessage("Đang tải bản cập nhật...")
            setCancelable(false)
            show()
        }
        Thread {
            // The same file name is reused, so each download overwrites the previous one.
            val file = File(context.cacheDir, "update.apk")
            val ok = try {
                val url = apkUrl ?: throw IOException("Bản phát hành không có tệp .apk")
                NetworkUtils.getOkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val body = response.body
                    // A non-2xx code or a missing body gives false without writing the file.
                    if (response.isSuccessful && body != null) {
                        // Streams the body straight to the file instead of holding it in memory.
                        body.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                        true
                    } else false
                }
            } catch (e: Exception) {
                Log.e(TAG, "Lỗi tải bản cập nhật", e)
                false
            }
            mainHandler.post {
                progress.dismiss()
                if (ok) {
                    val uri = FileProvider.getUriForFile(context, AUTHORITY, file)
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/vnd.android.package-archive")
                        // The read grant lets the installer open the content URI. NEW_TASK is
                        // needed because context may not be an Activity.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                } else {
                    Toast.makeText(context, "Không thể tải bản cập nhật", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
