/*
 * Serializable holder for one channel or local media file, passed between screens as an intent
 * extra or fragment argument. Its header, manifest and DRM fields decide how PlaybackVideoFragment
 * sets up playback.
 */
package com.example.hstivi

import java.io.Serializable

/**
 * Một kênh (hoặc một tệp media cục bộ). Mọi trường đều var vì M3uParser điền dần từng dòng.
 */
data class Movie(
    var id: Long = 0,
    var title: String? = null,
    var description: String? = null,
    var backgroundImageUrl: String? = null,
    var cardImageUrl: String? = null,
    var videoUrl: String? = null,
    var studio: String? = null,
    var category: String? = null,
    var tvgId: String? = null,
    var userAgent: String? = null,
    var referrer: String? = null,
    var manifestType: String? = null,
    var drmType: String? = null,
    var drmLicenseUrl: String? = null,
    var clearKey: String? = null
) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}
