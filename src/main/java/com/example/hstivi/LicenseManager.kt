/*
 * Asks a remote licence server whether this device, identified by its ANDROID_ID, may use the
 * feature, and registers the device under a user-chosen name. checkLicense and registerDevice each
 * run one blocking OkHttp call on a new thread and post the result back through a main-looper
 * Handler. startPolling repeats checkLicense every POLL_INTERVAL and reports each answer that is
 * not APPROVED. pollRunnable marks the current loop, so stopPolling or a new startPolling makes
 * older loops and late answers inert.
 */
package com.example.hstivi

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Quyền dùng tính năng thêm nguồn của thiết bị, do máy chủ bản quyền quyết định theo ANDROID_ID.
 * Chỉ câu trả lời APPROVED của máy chủ mới cho qua; lỗi mạng hay câu trả lời lạ đều là
 * NOT_REGISTERED. Mọi callback chạy trên luồng chính.
 */
object LicenseManager {
    private const val TAG = "LicenseManager"
    private const val BASE_URL = "https://license.hstivi.example/api"
    private const val KEY_DEVICE_NAME = "license_device_name"
    /**
     * 60 * 1000 ms, so checks run one minute apart.
     */
    private const val POLL_INTERVAL = 60 * 1000L

    enum class LicenseStatus { APPROVED, PENDING, NOT_REGISTERED }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val gson = Gson()

    // Vòng hỏi đang chạy; null khi đã dừng
    private var pollRunnable: Runnable? = null

    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    fun loadDeviceName(context: Context): String =
        context.getSharedPreferences("hstivi_prefs", Context.MODE_PRIVATE).getString(KEY_DEVICE_NAME, "") ?: ""

    fun checkLicense(context: Context, callback: (LicenseStatus) -> Unit) {
        val url = "$BASE_URL/status".toHttpUrl().newBuilder().addQueryParameter("device_id", getDeviceId(context)).build()
        Thread {
            val status = try {
                NetworkUtils.getOkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val name = if (response.isSuccessful) gson.fromJson(response.body?.string(), JsonObject::class.java)?.get("status")?.asString else null
                    // The value must match an enum constant exactly, so "approved" in lower case
                    // counts as NOT_REGISTERED. So do a non-2xx response and a missing "status"; a
                    // JSON null status throws and ends in the catch with the same result.
                    LicenseStatus.values().find { it.name == name } ?: LicenseStatus.NOT_REGISTERED
                }
            } catch (e: Exception) {
                Log.e(TAG, "Lỗi kiểm tra bản quyền", e)
                LicenseStatus.NOT_REGISTERED
            }
            // The callback always runs on the main thread, whether the request succeeded or threw.
            mainHandler.post { callback(status) }
        }.start()
    }

    /**
     * Lưu tên để lần sau điền sẵn, rồi gửi mã và tên thiết bị. Chỉ true khi máy chủ trả mã thành
     * công và JSON có "success": true.
     */
    fun registerDevice(context: Context, deviceName: String, callback: (Boolean) -> Unit) {
        // The name is saved before the request, so it is kept even when registration fails.
        context.getSharedPreferences("hstivi_prefs", Context.MODE_PRIVATE).edit().putString(KEY_DEVICE_NAME, deviceName).apply()
        val json = JsonObject().apply {
            addProperty("device_id", getDeviceId(context))
            addProperty("device_name", deviceName)
        }
        val request = Request.Builder().url("$BASE_URL/register")
            .post(gson.toJson(json).toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        Thread {
            val success = try {
                // Comparing with JsonPrimitive(true) means only a JSON boolean true counts; the
                // string "true" or the number 1 gives false.
                NetworkUtils.getOkHttpClient().newCall(request).execute().use { response ->
                    response.isSuccessful && gson.fromJson(response.body?.string(), JsonObject::class.java)?.get("success") == JsonPrimitive(true)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Lỗi đăng ký thiết bị", e)
                false
            }
            mainHandler.post { callback(success) }
        }.start()
    }

    /**
     * Hỏi ngay một lần rồi cứ POLL_INTERVAL hỏi lại; callback chạy mỗi lần câu trả lời không phải
     * APPROVED. Gọi lại khi đang chạy thì vòng cũ bị thay.
     */
    fun startPolling(activity: Activity, callback: () -> Unit) {
        // Clearing first keeps at most one loop scheduled on mainHandler.
        stopPolling()
        val runnable = object : Runnable {
            override fun run() {
                // self is captured so that, when the answer arrives, the callback can check
                // whether this loop is still the active one.
                val self = this
                checkLicense(activity) { status ->
                    // Câu trả lời về sau khi đã dừng (hoặc đã thay vòng khác) bị bỏ qua
                    if (pollRunnable === self && status != LicenseStatus.APPROVED) callback()
                }
                // The next check is scheduled at once rather than after the answer, so checks stay
                // one interval apart even when a request is slow.
                mainHandler.postDelayed(this, POLL_INTERVAL)
            }
        }
        pollRunnable = runnable
        runnable.run()
    }

    fun stopPolling() {
        pollRunnable?.let { mainHandler.removeCallbacks(it) }
        pollRunnable = null
    }
}
