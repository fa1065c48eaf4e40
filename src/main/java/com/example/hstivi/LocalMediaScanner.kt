/*
 * Lists the device's videos, images and audio files from MediaStore as Movie entries, scanning
 * each collection in that order and joining the results. Each entry's id is the MediaStore row id,
 * and its videoUrl is the content URI built from that id. Its kind goes into both category and
 * studio. A failed query is logged and contributes an empty list, so one collection cannot stop
 * the others.
 */
package com.example.hstivi

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log

/**
 * Quét video, hình ảnh và âm thanh của máy qua MediaStore. Loại được ghi vào category để
 * MovieList.getLocalVideos/Images/Audios tách ra; id là id MediaStore nên không bao giờ âm.
 */
object LocalMediaScanner {
    private const val TAG = "LocalMediaScanner"
    const val VIDEO = "VIDEO"
    const val IMAGE = "HÌNH ẢNH"
    const val AUDIO = "ÂM THANH"

    fun scanLocalMedia(context: Context): List<Movie> =
        scan(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO) +
            scan(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE) +
            scan(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AUDIO)

    private fun scan(context: Context, collection: Uri, kind: String): List<Movie> {
        val result = mutableListOf<Movie>()
        try {
            context.contentResolver.query(
                collection,
                arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME),
                null, null, null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Columns are read by position in projection order: 0 is _ID and 1 is
                    // DISPLAY_NAME.
                    val id = cursor.getLong(0)
                    val uri = ContentUris.withAppendedId(collection, id).toString()
                    // Ảnh bìa chỉ có với video và hình ảnh; nhạc dùng ảnh mặc định của thẻ
                    result.add(Movie(id = id, title = cursor.getString(1), videoUrl = uri,
                        cardImageUrl = if (kind == AUDIO) null else uri, category = kind, studio = kind))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi quét $kind", e)
        }
        return result
    }
}
