/*
 * Publishes the app's entries to the Android TV home screen: a preview channel row and the Watch
 * Next row, both built from MovieList's favorites, full list and history. updateHomeChannels is
 * the single entry point. It does its work on a background thread in a fixed order: find or create
 * the channel, replace that channel's preview programs, then rebuild Watch Next. Each stage
 * catches and logs its own errors, so a failure in one stage does not stop the later ones.
 */
package com.example.hstivi

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.tvprovider.media.tv.Channel
import androidx.tvprovider.media.tv.ChannelLogoUtils
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat
import androidx.tvprovider.media.tv.WatchNextProgram

object TvHomeManager {
    private const val TAG = "TvHomeManager"
    private const val CHANNEL_INTERNAL_ID = "hstivi_main_channel"

    fun updateHomeChannels(context: Context) {
        // A new thread is started on every call, so the caller returns at once while the
        // content-provider queries and inserts run off the calling thread.
        Thread {
            try {
                // Bỏ qua nếu MovieList chưa có dữ liệu
                if (MovieList.getMovies().isEmpty()) {
                    Log.d(TAG, "Movies chưa được tải, bỏ qua cập nhật home screen")
                    // This returns from the thread lambda only, so no channel or Watch Next rows
                    // are touched while the list is empty.
                    return@Thread
                }
                
                // 1. Tạo hoặc lấy ID kênh chính
                val channelId = getOrCreateChannel(context)
                
                // 2. Cập nhật danh sách Chương trình xem trước (Preview Programs)
                if (channelId > 0) {
                    // getOrCreateChannel signals failure with -1 (or another non-positive id), so
                    // preview programs are written only for a real channel row.
                    updatePreviewPrograms(context, channelId)
                    Log.d(TAG, "Preview programs cập nhật thành công, channelId=$channelId")
                } else {
                    Log.e(TAG, "Không thể tạo/lấy channel ID")
                }

                // 3. Cập nhật Watch Next (độc lập với Channel)
                updateWatchNext(context)
                
                Log.d(TAG, "Home screen update complete")
            } catch (e: Exception) {
                Log.e(TAG, "Home screen update failed", e)
            }
        }.start()
    }

    /**
     * Returns the channel's row id, or -1 when neither the lookup nor the insert works. The lookup
     * matches on CHANNEL_INTERNAL_ID, so repeated calls reuse one channel instead of adding a new
     * one each time. A failed query falls through to creating a channel.
     */
    private fun getOrCreateChannel(context: Context): Long {
        // Tìm kênh đã tồn tại
        try {
            context.contentResolver.query(
                TvContractCompat.Channels.CONTENT_URI,
                arrayOf(TvContractCompat.Channels._ID, TvContractCompat.Channels.COLUMN_BROWSABLE),
                "${TvContractCompat.Channels.COLUMN_INTERNAL_PROVIDER_ID} = ?",
                arrayOf(CHANNEL_INTERNAL_ID),
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Indexes 0 and 1 follow the projection order: _ID, then COLUMN_BROWSABLE.
                    val id = cursor.getLong(0)
                    val browsable = cursor.getInt(1)
                    Log.d(TAG, "Channel đã tồn tại: id=$id, browsable=$browsable")
                    
                    // Nếu kênh đã tồn tại nhưng chưa được duyệt, gửi yêu cầu duyệt ngay
                    if (browsable == 0) {
                        try {
                            TvContractCompat.requestChannelBrowsable(context, id)
                            Log.d(TAG, "Đã yêu cầu browsable cho channel $id")
                        } catch (e: Exception) {
                            Log.e(TAG, "Lỗi yêu cầu browsable", e)
                        }
                    }
                    
                    // Because use is inline, this returns from getOrCreateChannel itself after
                    // closing the cursor. When several rows match, only the first is used.
                    return id
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi truy vấn channel", e)
        }

        // Tạo kênh mới
        val channel = Channel.Builder()
            .setType(TvContractCompat.Channels.TYPE_PREVIEW)
            .setDisplayName("HS TIVI")
            .setAppLinkIntentUri(Uri.parse("hstivi://home"))
            .setInternalProviderId(CHANNEL_INTERNAL_ID)
            .build()

        // A null insert result maps to -1. A non-positive parsed id skips the logo and browsable
        // steps but is still returned, so the caller's id > 0 check rejects it.
        return try {
            val uri = context.contentResolver.insert(
                TvContractCompat.Channels.CONTENT_URI,
                channel.toContentValues()
            )
            uri?.let { 
                val id = ContentUris.parseId(it)
                if (id > 0) {
                    Log.d(TAG, "Channel mới được tạo: id=$id")
                    
                    // Thiết lập Logo cho kênh
                    try {
                        // The logo is the launcher mipmap, addressed through an android.resource
                        // URI built from the package name and resource id.
                        val logoUri = Uri.parse("android.resource://${context.packageName}/${R.mipmap.ic_launcher}")
                        // Logo and browsable failures are caught separately, so the new channel id
                        // is still returned when either one fails.
                        ChannelLogoUtils.storeChannelLogo(context, id, logoUri)
                    } catch (e: Exception) {
                        Log.e(TAG, "Lỗi set logo", e)
                    }
                    
                    // Yêu cầu Android cho phép kênh này hiển thị trên màn hình chủ
                    try {
                        TvContractCompat.requestChannelBrowsable(context, id)
                        Log.d(TAG, "Đã yêu cầu browsable cho channel mới $id")
                    } catch (e: Exception) {
                        Log.e(TAG, "Không thể yêu cầu quyền hiển thị kênh", e)
                    }
                }
                
                id 
            } ?: -1
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi tạo channel", e)
            -1
        }
    }

    // HÀM CẬP NHẬT DÒNG "YÊU THÍCH" TRONG PHẦN CHƯƠNG TRÌNH
    private fun updatePreviewPrograms(context: Context, channelId: Long) {
        // Xóa các chương trình cũ của kênh này
        try {
            // Every program of this channel is removed before inserting, so each update replaces
            // the row rather than appending to it. If the delete fails, the inserts still run.
            val deleted = context.contentResolver.delete(
                TvContractCompat.PreviewPrograms.CONTENT_URI,
                "${TvContractCompat.PreviewPrograms.COLUMN_CHANNEL_ID} = ?",
                arrayOf(channelId.toString())
            )
            Log.d(TAG, "Đã xóa $deleted preview programs cũ")
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi xóa preview programs cũ", e)
        }

        // LẤY TỪ DANH SÁCH YÊU THÍCH
        // Lọc bỏ content:// và file:// URIs
        val favoritesWithoutFiles = MovieList.getFavoriteMovies()
            .filter { 
                // A null videoUrl passes this filter, because null != true is true.
                it.videoUrl?.startsWith("content://") != true && 
                it.videoUrl?.startsWith("file://") != true
            }
            .take(10)
        
        val moviesToAdd = if (favoritesWithoutFiles.isNotEmpty()) {
            favoritesWithoutFiles
        } else {
            // Dự phòng: Nếu chưa có yêu thích, lấy các phim đầu tiên
            MovieList.getMovies().take(10)
        }

        Log.d(TAG, "Chuẩn bị thêm ${moviesToAdd.size} preview programs")

        // Each movie has its own try, so one bad item is logged and skipped while the rest are
        // still inserted.
        for (movie in moviesToAdd) {
            try {
                // Truyền đối tượng Movie cùng các tham số riêng lẻ cho PlaybackActivity
                val intent = Intent(context, PlaybackActivity::class.java).apply {
                    putExtra("Movie", movie)
                    putExtra("movie_url", movie.videoUrl)
                    putExtra("movie_id", movie.id)
                    putExtra("movie_title", movie.title)
                    putExtra("movie_ua", movie.userAgent)
                    putExtra("movie_drm_type", movie.drmType)
                    putExtra("movie_drm_url", movie.drmLicenseUrl)
                    putExtra("movie_clearkey", movie.clearKey)
                    putExtra("movie_referrer", movie.referrer)
                    putExtra("movie_category", movie.category)
                    putExtra("movie_manifest_type", movie.manifestType)
                    putExtra("movie_tvg_id", movie.tvgId)
                    // NEW_TASK is needed to start an activity from a non-activity context.
                    // CLEAR_TASK makes a home-screen launch replace any existing task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }

                val programBuilder = PreviewProgram.Builder()
                    .setChannelId(channelId)
                    .setType(TvContractCompat.PreviewProgramColumns.TYPE_CHANNEL)
                    .setTitle(movie.title ?: "Kênh không tên")
                    .setDescription(movie.category ?: "")
                    .setIntentUri(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)))
                    .setInternalProviderId(movie.id.toString())
                    .setLive(true)
                
                // Poster art is set only for a non-null, non-empty URL; otherwise the program has
                // none.
                movie.cardImageUrl?.takeIf { it.isNotEmpty() }?.let { programBuilder.setPosterArtUri(Uri.parse(it)) }

                context.contentResolver.insert(
                    TvContractCompat.PreviewPrograms.CONTENT_URI,
                    programBuilder.build().toContentValues()
                )
            } catch (e: Exception) {
                Log.e(TAG, "Lỗi thêm preview program: ${movie.title}", e)
            }
        }
    }

    // HÀM CẬP NHẬT DÒNG "TIẾP TỤC XEM" HOẶC "ĐÃ XEM"
    private fun updateWatchNext(context: Context) {
        // Each row is deleted through its own program URI, and per-row failures are silently
        // ignored. A failed query skips the cleanup but does not stop republishing below.
        try {
            // Xóa danh sách cũ và làm mới hoàn toàn
            context.contentResolver.query(
                TvContractCompat.WatchNextPrograms.CONTENT_URI,
                arrayOf(TvContractCompat.WatchNextPrograms._ID),
                null, null, null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    try {
                        context.contentResolver.delete(TvContractCompat.buildWatchNextProgramUri(id), null, null)
                    } catch (e: Exception) {
                        // Bỏ qua lỗi xóa từng cái nếu có
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi xóa Watch Next cũ", e)
        }

        // --- LOGIC ĐỂ MỤC YÊU THÍCH Ở ĐẦU ---
        // 1. Lấy 5 mục lịch sử xem gần nhất (thời gian ảo thấp nhất)
        val currentTime = System.currentTimeMillis()
        // The fake engagement times order the row: history sits near now-1,000,000 ms and
        // favorites near now-500,000 ms, so every favorite is newer than every history item.
        val baseHistoryTime = currentTime - 1000000L
        
        // After reversing, the first history entry gets the largest index. With five entries
        // h0..h4, h4 gets base+0 and h0 gets base+4000 ms. A skipped favorite still uses up its
        // index, which leaves gaps in the times.
        MovieList.getHistoryMovies().take(5).reversed().forEachIndexed { index, movie ->
            // Không thêm vào lịch sử nếu nó đã là yêu thích để tránh bị lặp ở dưới
            if (!MovieList.isFavorite(movie)) {
                publishToWatchNext(context, movie, TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE, baseHistoryTime + (index * 1000))
            }
        }

        // 2. Lấy 5 mục YÊU THÍCH dạng WATCH_NEXT_TYPE_WATCHLIST (thời gian ảo mới hơn lịch sử)
        // Bỏ qua các URI content:// và file://
        val favoritesWithoutFiles = MovieList.getFavoriteMovies()
            .filter { 
                it.videoUrl?.startsWith("content://") != true && 
                it.videoUrl?.startsWith("file://") != true
            }
            .take(5)
        
        // Same reversal: with five favorites f0..f4, f0 gets now-496,000 ms and f4 gets
        // now-500,000 ms. Even the oldest favorite is 496,000 ms newer than the newest history
        // time of now-996,000 ms.
        favoritesWithoutFiles.reversed().forEachIndexed { index, movie ->
            val itemTime = currentTime - 500000L + (index * 1000)
            publishToWatchNext(
                context,
                movie,
                TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_WATCHLIST,
                itemTime
            )
        }
        Log.d(TAG, "Watch Next updated: Favorites first, then History")
    }

    // HÀM HỖ TRỢ CHÈN VÀO DANH SÁCH WATCH NEXT
    private fun publishToWatchNext(context: Context, movie: Movie, type: Int, timeMs: Long) {
        try {
            val intent = Intent(context, PlaybackActivity::class.java).apply {
                putExtra("Movie", movie)
                putExtra("movie_url", movie.videoUrl)
                putExtra("movie_id", movie.id)
                putExtra("movie_title", movie.title)
                putExtra("movie_ua", movie.userAgent)
                putExtra("movie_drm_type", movie.drmType)
                putExtra("movie_drm_url", movie.drmLicenseUrl)
                putExtra("movie_clearkey", movie.clearKey)
                putExtra("movie_referrer", movie.referrer)
                putExtra("movie_category", movie.category)
                putExtra("movie_manifest_type", movie.manifestType)
                putExtra("movie_tvg_id", movie.tvgId)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }

            val program = WatchNextProgram.Builder()
                .setWatchNextType(type)
                .setType(TvContractCompat.PreviewProgramColumns.TYPE_CHANNEL)
                .setTitle(movie.title ?: "Kênh không tên")
                .setDescription("Kênh: ${movie.category ?: ""}")
                .setIntentUri(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)))
                .setInternalProviderId("hstivi_${movie.id}_${movie.videoUrl?.hashCode() ?: 0}")
                .setLastEngagementTimeUtcMillis(timeMs)
                .setBrowsable(true) // Hiển thị trên màn hình chủ
            
            movie.cardImageUrl?.takeIf { it.isNotEmpty() }?.let { program.setPosterArtUri(Uri.parse(it)) }

            context.contentResolver.insert(
                TvContractCompat.WatchNextPrograms.CONTENT_URI,
                program.build().toContentValues()
            )
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi khi chèn kênh vào hàng Watch Next: ${movie.title}", e)
        }
    }
}
