/*
 * Fragment that plays one Movie with ExoPlayer, taking the Movie from its arguments.
 * initializePlayer builds an HTTP source with the channel's User-Agent and Referer and picks DASH
 * or HLS from manifestType or the URL. It then adds Widevine or ClearKey DRM and attaches a
 * listener that shows buffering and error state. The player exists only between onStart and onStop
 * and is exposed through player, which seekRelative uses to move the position.
 */
package com.example.hstivi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import java.util.Base64

// *********************************************************
// Phát một kênh bằng ExoPlayer
// Layout: fragment_playback_video.xml
// *********************************************************
class PlaybackVideoFragment : Fragment() {

    /**
     * Null whenever the fragment is stopped or the channel had no URL; callers must check before
     * use.
     */
    var player: ExoPlayer? = null

    private lateinit var playerView: PlayerView
    private lateinit var loadingSpinner: View
    private lateinit var errorText: TextView

    /**
     * Read from the arguments on every access; newInstance must have set them, or requireArguments
     * throws.
     */
    private val movie: Movie
        get() = requireArguments().getSerializable(ARG_MOVIE) as Movie

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_playback_video, container, false)
        playerView = view.findViewById(R.id.player_view)
        loadingSpinner = view.findViewById(R.id.loading_spinner)
        errorText = view.findViewById(R.id.error_text)
        return view
    }

    // The player lives from onStart to onStop, so it is built again when the screen comes back.
    override fun onStart() {
        super.onStart()
        initializePlayer()
    }

    override fun onStop() {
        super.onStop()
        player?.release()
        player = null
        // Detaching the released player keeps the view from holding on to it until the next
        // onStart.
        playerView.player = null
    }

    private fun initializePlayer() {
        val movie = movie
        val url = movie.videoUrl
        // A null or empty URL shows the message and leaves player null, so seekRelative does
        // nothing.
        if (url.isNullOrEmpty()) {
            errorText.text = "Kênh không có đường dẫn phát"
            errorText.visibility = View.VISIBLE
            return
        }

        // User-Agent và Referer của kênh (từ #EXTVLCOPT)
        val httpFactory = DefaultHttpDataSource.Factory()
        movie.userAgent?.takeIf { it.isNotEmpty() }?.let { httpFactory.setUserAgent(it) }
        movie.referrer?.takeIf { it.isNotEmpty() }?.let { httpFactory.setDefaultRequestProperties(mapOf("Referer" to it)) }
        // DefaultDataSource also opens content:// and file:// for local media; http goes to httpFactory.
        val mediaSourceFactory = DefaultMediaSourceFactory(DefaultDataSource.Factory(requireContext(), httpFactory))

        val itemBuilder = MediaItem.Builder().setUri(url)
        val lowerUrl = url.lowercase()
        // manifestType is checked together with the URL text. For example, "x.mpd?token=1" is
        // treated as DASH and "x.m3u8" as HLS, and any other URL gets no MIME type, so ExoPlayer
        // infers one from the URI. The DASH test comes first, so a URL matching both is treated as
        // DASH.
        when {
            movie.manifestType.equals("mpd", true) || lowerUrl.contains(".mpd") -> itemBuilder.setMimeType(MimeTypes.APPLICATION_MPD)
            movie.manifestType.equals("hls", true) || lowerUrl.contains(".m3u8") -> itemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
        }

        // DRM từ #KODIPROP: widevine với URL giấy phép, clearkey với khóa "kid:key" ghi sẵn hoặc URL
        when (movie.drmType?.lowercase()) {
            "widevine" -> itemBuilder.setDrmConfiguration(
                MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID).setLicenseUri(movie.drmLicenseUrl).build())
            "clearkey" -> {
                itemBuilder.setDrmConfiguration(
                    MediaItem.DrmConfiguration.Builder(C.CLEARKEY_UUID).setLicenseUri(movie.drmLicenseUrl).build())
                val license = movie.clearKey?.let { clearKeyLicense(it) }
                // A key that does not parse leaves license null, so playback falls back to the
                // licence URI set in the configuration above.
                if (license != null) {
                    // The inline key is answered locally instead of asking a licence server.
                    val drmSessionManager = DefaultDrmSessionManager.Builder()
                        .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                        .build(LocalMediaDrmCallback(license))
                    // The same manager is returned for every item this factory builds.
                    mediaSourceFactory.setDrmSessionManagerProvider { drmSessionManager }
                }
            }
        }

        val exoPlayer = ExoPlayer.Builder(requireContext()).setMediaSourceFactory(mediaSourceFactory).build()
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // The spinner shows only while buffering; reaching READY also hides an earlier
                // error message.
                loadingSpinner.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                if (playbackState == Player.STATE_READY) errorText.visibility = View.GONE
            }

            override fun onPlayerError(error: PlaybackException) {
                errorText.text = "Lỗi phát kênh: ${error.message}"
                errorText.visibility = View.VISIBLE
            }
        })
        playerView.player = exoPlayer
        exoPlayer.setMediaItem(itemBuilder.build())
        exoPlayer.playWhenReady = true
        exoPlayer.prepare()
        player = exoPlayer
    }

    /**
     * Moves the position by ms (negative goes back), kept at 0 or above and, when the duration is
     * known, at most the duration.
     */
    fun seekRelative(ms: Long) {
        val p = player ?: return
        // Example: at 3000 ms a change of -10000 gives -7000, which is raised to 0. At 58000 ms
        // with a duration of 60000, +10000 is capped at 60000. When the duration is unset, only
        // the lower bound applies.
        var target = (p.currentPosition + ms).coerceAtLeast(0)
        if (p.duration != C.TIME_UNSET) target = target.coerceAtMost(p.duration)
        p.seekTo(target)
    }

    companion object {
        private const val ARG_MOVIE = "Movie"

        fun newInstance(movie: Movie) = PlaybackVideoFragment().apply {
            arguments = Bundle().apply { putSerializable(ARG_MOVIE, movie) }
        }

        /**
         * "kid:key" in hex becomes the ClearKey JSON licence, both values in unpadded base64url.
         * Returns null when the text is not such a pair.
         */
        fun clearKeyLicense(clearKey: String): ByteArray? {
            // Example: "0a0b:0c0d" gives kid bytes 0x0a 0x0b and key bytes 0x0c 0x0d, encoded as
            // "Cgs" and "DA0". Text with no colon or with several colons returns null, and so does
            // any non-hex digit, through the NumberFormatException.
            val parts = clearKey.trim().split(":")
            if (parts.size != 2) return null
            return try {
                val b64 = Base64.getUrlEncoder().withoutPadding()
                // Two characters form each byte; in an odd-length text the last single digit
                // becomes a byte of its own, so "abc" gives 0xab and 0x0c.
                fun hex(s: String) = s.trim().chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                val kid = b64.encodeToString(hex(parts[0]))
                val key = b64.encodeToString(hex(parts[1]))
                "{\"keys\":[{\"kty\":\"oct\",\"k\":\"$key\",\"kid\":\"$kid\"}],\"type\":\"temporary\"}".toByteArray()
            } catch (e: NumberFormatException) {
                null
            }
        }
    }
}
