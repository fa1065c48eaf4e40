/*
 * Owns the one OkHttpClient used by the app's network calls and offers a best-effort update of the
 * device's security provider.
 */
package com.example.hstivi

import android.content.Context
import android.util.Log
import com.google.android.gms.security.ProviderInstaller
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object NetworkUtils {
    private const val TAG = "NetworkUtils"

    // Một client dùng chung cho cả app để chia sẻ connection pool
    private val client: OkHttpClient by lazy {
        // Built on first use with a 15 s connect and 30 s read timeout. Kotlin's lazy
        // initialisation is synchronized by default, so concurrent first calls from worker threads
        // still get one instance.
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    fun getOkHttpClient(): OkHttpClient = client

    /**
     * Cập nhật TLS provider của máy (máy Android cũ) qua Google Play services. Lỗi chỉ được ghi
     * log, không bao giờ ném ra ngoài.
     */
    fun initSecurity(context: Context) {
        try {
            ProviderInstaller.installIfNeeded(context)
        } catch (e: Exception) {
            Log.w(TAG, "ProviderInstaller failed: ${e.message}")
        }
    }
}
