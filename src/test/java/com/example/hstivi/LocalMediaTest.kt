/*
 * Feeds the local media rows from a MediaStore provider registered in Robolectric. The first test
 * checks that the video, image and audio rows fill and that an image opens in the image view. The
 * denied case answers the permission request itself and checks that each row holds only a
 * placeholder card that starts nothing.
 */
package com.example.hstivi

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

class LocalMediaTest : AppTest() {
    /**
     * Passes the row along with the item, so the listener receives the media row the item came
     * from.
     */
    private fun click(activity: MainActivity, rowTitle: String, item: Any) =
        mainFragment(activity).onItemViewClickedListener.onItemClicked(null, item, null, rows(activity).first { it.headerItem.name == rowTitle })

    @Test
    fun grantedMediaFillsRowsAndImageShowsInImageView() {
        val media = mapOf(MediaStore.Video.Media.EXTERNAL_CONTENT_URI to listOf("a.mp4", "b.mkv"),
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI to listOf("c.jpg"), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to listOf("d.mp3"))
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            // Answers each known media URI with one row per name, with ids starting at 1. Any
            // other URI gets an empty cursor with the same two columns.
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                MatrixCursor(arrayOf("_id", "_display_name")).apply { media[uri]?.forEachIndexed { i, name -> addRow(arrayOf(i + 1L, name)) } }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, v: ContentValues?): Uri? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        val activity = launchMain().get()
        // The media rows fill after launch, so the test waits for both videos before reading the
        // other rows.
        waitFor { items(row(activity, "VIDEO")).size == 2 }
        assertEquals(listOf("c.jpg"), items(row(activity, "HÌNH ẢNH")).map { (it as Movie).title })
        assertEquals(listOf("d.mp3"), items(row(activity, "ÂM THANH")).map { (it as Movie).title })
        click(activity, "HÌNH ẢNH", items(row(activity, "HÌNH ẢNH"))[0])
        // Builds the activity from the intent that the image click started.
        val playback = Robolectric.buildActivity(PlaybackActivity::class.java, nextStarted()).setup().get()
        assertEquals(View.VISIBLE, playback.findViewById<View>(R.id.local_image_view).visibility)
        assertEquals(View.GONE, playback.findViewById<View>(R.id.video_fragment_container).visibility)
    }

    @Test
    fun deniedPermissionToastsAndEmptyCardsStartNothing() {
        val activity = launchMain(grant = false).get()
        // launchMain(grant = false) still waits for the rows. The permission request the activity
        // made is read back and answered with every permission denied.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle()
        nextStarted() // the permission request itself
        assertEquals("Tính năng Media Cục Bộ sẽ không hoạt động do thiếu quyền", lastToast())
        for (title in listOf("VIDEO", "HÌNH ẢNH", "ÂM THANH")) {
            val cards = items(row(activity, title))
            assertEquals(listOf("Thư mục trống"), cards.map { (it as Movie).title })
            click(activity, title, cards[0])
            // The placeholder card starts no activity in any of the three rows.
            assertNull(nextStarted())
        }
    }
}
