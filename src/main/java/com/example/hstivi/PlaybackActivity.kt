/*
 * Screen that plays one channel or shows one local image. onCreate rebuilds the Movie from the
 * intent and shows images directly in an ImageView. For anything else it adds a
 * PlaybackVideoFragment, records the channel in history, shows a timed info popup and loads the
 * guide. updateEpg fills both the popup and the guide overlay from EpgManager, and runs again when
 * guide data arrives or the overlay opens. dispatchKeyEvent turns held fast-forward and rewind
 * keys into a repeating PlaybackSeekRunnable and the guide key into an overlay toggle.
 */
package com.example.hstivi

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat
import java.util.Locale

// *********************************************************
// Màn hình phát kênh: video, thông tin kênh, lịch phát sóng
// Layout: activity_playback.xml
// *********************************************************
class PlaybackActivity : FragmentActivity() {

    /** PlaybackSeekRunnable posts itself here every 500 ms while fast-forward or rewind is held. */
    val seekHandler = Handler(Looper.getMainLooper())
    /**
     * Runs the delayed hide actions for the info popup and the gesture feedback.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * The seek loop for the key currently held, or null when none is held; kept so the next press
     * or the key release can cancel it.
     */
    private var seekRunnable: PlaybackSeekRunnable? = null

    private lateinit var movie: Movie
    private lateinit var channelInfoPopup: View
    private lateinit var gestureFeedback: View
    private lateinit var epgOverlay: View
    private lateinit var epgList: RecyclerView
    /**
     * Created with an empty list so the RecyclerView has an adapter before any guide data exists.
     */
    private val epgAdapter = EpgAdapter(emptyList())
    /**
     * Formats programme times as 24-hour hour:minute in the device locale.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    /**
     * Both hide actions are fixed instances so that removeCallbacks can cancel a pending hide
     * before a new one is scheduled.
     */
    private val hideChannelInfo = Runnable { channelInfoPopup.visibility = View.GONE }
    private val hideGestureFeedback = Runnable { gestureFeedback.visibility = View.GONE }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playback)
        channelInfoPopup = findViewById(R.id.channel_info_popup)
        gestureFeedback = findViewById(R.id.gesture_feedback_layout)
        epgOverlay = findViewById(R.id.epg_overlay)
        epgList = findViewById(R.id.epg_list)
        epgList.layoutManager = LinearLayoutManager(this)
        epgList.adapter = epgAdapter

        movie = movieFromIntent()

        // Hình ảnh cục bộ hiện trong ImageView thay cho trình phát
        if (movie.category == LocalMediaScanner.IMAGE) {
            val imageView = findViewById<ImageView>(R.id.local_image_view)
            imageView.visibility = View.VISIBLE
            findViewById<View>(R.id.video_fragment_container).visibility = View.GONE
            Glide.with(this).load(Uri.parse(movie.videoUrl)).into(imageView)
            // Returning here skips the player fragment, history, info popup and guide for images.
            return
        }

        // After recreation the fragment manager restores the existing PlaybackVideoFragment, so a
        // new one is created only on first launch.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.video_fragment_container, PlaybackVideoFragment.newInstance(movie))
                .commit()
        }
        MovieList.addToHistory(this, movie)

        showChannelInfo()
        // The callback may come on the download thread, so the views are filled on the main thread.
        EpgManager.fetchEpg { runOnUiThread { if (!isDestroyed) updateEpg() } }
    }

    /**
     * The "Movie" extra is lost when the intent went through Intent.toUri (TV home screen), so
     * the channel is rebuilt from the movie_* extras that TvHomeManager writes next to it.
     */
    private fun movieFromIntent(): Movie {
        (intent.getSerializableExtra("Movie") as? Movie)?.let { return it }
        return Movie(
            id = intent.getLongExtra("movie_id", 0),
            title = intent.getStringExtra("movie_title"),
            videoUrl = intent.getStringExtra("movie_url"),
            userAgent = intent.getStringExtra("movie_ua"),
            drmType = intent.getStringExtra("movie_drm_type"),
            drmLicenseUrl = intent.getStringExtra("movie_drm_url"),
            clearKey = intent.getStringExtra("movie_clearkey"),
            referrer = intent.getStringExtra("movie_referrer"),
            category = intent.getStringExtra("movie_category"),
            manifestType = intent.getStringExtra("movie_manifest_type"),
            tvgId = intent.getStringExtra("movie_tvg_id")
        )
    }

    // Hiện thông tin kênh vài giây
    private fun showChannelInfo() {
        updateEpg()
        channelInfoPopup.visibility = View.VISIBLE
        uiHandler.removeCallbacks(hideChannelInfo)
        // Each call restarts the five-second countdown before the popup hides.
        uiHandler.postDelayed(hideChannelInfo, 5000)
    }

    /**
     * Fills the channel info and the guide list. Lookups use the tvg-id, then the title.
     */
    private fun updateEpg() {
        findViewById<TextView>(R.id.info_channel_name).text = movie.title ?: "Kênh không tên"
        findViewById<TextView>(R.id.info_channel_category).text = movie.category ?: ""

        val current = EpgManager.getCurrentProgram(movie.tvgId, movie.title)
        val next = EpgManager.getNextProgram(movie.tvgId, movie.title)
        val startText = findViewById<TextView>(R.id.program_start_time)
        val stopText = findViewById<TextView>(R.id.program_stop_time)
        val progress = findViewById<ProgressBar>(R.id.epg_progress)
        if (current != null) {
            findViewById<TextView>(R.id.current_program_title).text = "Đang phát: ${current.title}"
            startText.text = timeFormat.format(current.startTime)
            stopText.text = timeFormat.format(current.stopTime)
            progress.progress = current.progress
            progress.visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.current_program_title).text = "Không có lịch phát sóng"
            startText.text = ""
            stopText.text = ""
            progress.visibility = View.GONE
        }
        findViewById<TextView>(R.id.channel_epg).text =
            next?.let { "Tiếp theo: ${timeFormat.format(it.startTime)} ${it.title}" } ?: ""

        val programs = EpgManager.getPrograms(movie.tvgId, movie.title)
        findViewById<TextView>(R.id.overlay_title).text =
            if (programs.isEmpty()) "Không có lịch phát sóng" else "Lịch phát sóng: ${movie.title ?: ""}"
        epgAdapter.setPrograms(programs)
        val liveIndex = programs.indexOfFirst { it.isCurrent }
        // Scrolls to the programme marked isCurrent; when there is none, the list keeps its
        // position.
        if (liveIndex >= 0) epgList.scrollToPosition(liveIndex)
    }

    private fun toggleEpgOverlay() {
        if (epgOverlay.visibility == View.VISIBLE) {
            epgOverlay.visibility = View.GONE
        } else {
            updateEpg()
            epgOverlay.visibility = View.VISIBLE
            // Focus moves to the list so the remote's arrow keys scroll the guide.
            epgList.requestFocus()
        }
    }

    fun showGestureFeedback(iconRes: Int, text: String) {
        findViewById<ImageView>(R.id.seek_center_icon).setImageResource(iconRes)
        findViewById<TextView>(R.id.seek_center_text).text = text
        gestureFeedback.visibility = View.VISIBLE
        uiHandler.removeCallbacks(hideGestureFeedback)
        // Each call restarts a one-second timer before the feedback hides.
        uiHandler.postDelayed(hideGestureFeedback, 1000)
    }

    /**
     * Handled before the views so the PlayerView's own controller does not take the
     * fast-forward and rewind keys.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_REWIND -> {
                // Only the first ACTION_DOWN starts a loop, because the seek runnable already
                // repeats; key repeats while held are ignored. Any earlier loop is cancelled first
                // so that two never run together.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    seekRunnable?.let { seekHandler.removeCallbacks(it) }
                    // as? gives null when the container holds no PlaybackVideoFragment, as happens
                    // for a local image.
                    val fragment = supportFragmentManager.findFragmentById(R.id.video_fragment_container) as? PlaybackVideoFragment
                    val runnable = PlaybackSeekRunnable(event.keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, fragment, this)
                    seekRunnable = runnable
                    seekHandler.post(runnable)
                } else if (event.action == KeyEvent.ACTION_UP) {
                    seekRunnable?.let { seekHandler.removeCallbacks(it) }
                    seekRunnable = null
                }
                // Both key actions are consumed, so these keys never reach the views.
                return true
            }
            KeyEvent.KEYCODE_GUIDE -> {
                // Toggling only on the first down event keeps a held guide key from flickering the
                // overlay.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) toggleEpgOverlay()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onBackPressed() {
        // Back đóng lịch phát sóng trước, lần sau mới thoát
        if (epgOverlay.visibility == View.VISIBLE) {
            epgOverlay.visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Clearing both handlers stops a running seek loop and any pending hide actions from
        // touching views after the activity is gone.
        seekHandler.removeCallbacksAndMessages(null)
        uiHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
