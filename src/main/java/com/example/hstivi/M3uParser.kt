/*
 * Downloads an M3U playlist over HTTP or HTTPS and turns it into a list of Movie entries.
 * parseFromUrl picks the scheme, and fetchInternal tries each user agent in turn until a response
 * passes a content check, then hands the body to parse. Redirect codes are followed by calling
 * parseFromUrl again. parse walks the lines, gathering attributes from #EXTINF, #EXTVLCOPT and
 * #KODIPROP lines into a pending Movie, which is finished and stored when a stream URL line
 * arrives. Network failures end in an empty list rather than an exception.
 */
package com.example.hstivi

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request

object M3uParser {
    private const val TAG = "M3uParser"
    /**
     * Built on first use, so no client exists until the first fetch.
     */
    private val client: OkHttpClient by lazy { NetworkUtils.getOkHttpClient() }

    /**
     * Tried in order; an exception, a non-success code or content that fails the check moves on to
     * the next agent.
     */
    private val USER_AGENTS = arrayOf(
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36",
        "Mozilla/5.0 (Android 13; Mobile; rv:109.0) Gecko/119.0 Firefox/119.0",
        "Dalvik/2.1.0 (Linux; U; Android 13; Pixel 7 Build/TQ3A.230705.001)"
    )

    fun parseFromUrl(url: String): List<Movie> {
        val trimmed = url.trim()
        // An explicit scheme gets exactly one attempt with that scheme and no fallback.
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return fetchInternal(trimmed, trimmed.startsWith("https://"))
        }
        val httpsResult = fetchInternal(trimmed, true)
        return if (httpsResult.isEmpty()) {
            Log.d(TAG, "HTTPS failed or empty, trying HTTP...")
            fetchInternal(trimmed, false)
        } else httpsResult
    }

    private fun fetchInternal(url: String, useHttps: Boolean): List<Movie> {
        // Removes every space, including ones inside the URL, not just the ends.
        val sanitized = url.trim().replace(" ", "")
        val finalUrl = if (!sanitized.startsWith("http://") && !sanitized.startsWith("https://")) {
            if (useHttps) "https://$sanitized" else "http://$sanitized"
        } else sanitized

        Log.d(TAG, "Fetching M3U: $finalUrl")

        for (ua in USER_AGENTS) {
            val request = Request.Builder()
                .url(finalUrl)
                .header("User-Agent", ua)
                .header("Accept", "text/plain,application/octet-stream,*/*")
                .header("Cache-Control", "no-cache")
                .build()
            try {
                // use closes the response even when a return leaves the block early.
                client.newCall(request).execute().use { response ->
                    Log.d(TAG, "Response from: ${response.request.url}, Code: ${response.code}")
                    if (response.isSuccessful) {
                        val content = response.body?.string()
                        if (content != null) {
                            val isValid = content.contains("#EXTM3U", ignoreCase = true) ||
                                    content.contains("#EXTINF", ignoreCase = true)
                            if (isValid) {
                                Log.d(TAG, "Valid M3U content detected (${content.length} chars)")
                                return parse(content)
                            } else if (content.length > 500 && content.trim().startsWith("http")) {
                                Log.d(TAG, "Raw link list detected")
                                return parse(content)
                            } else {
                                Log.w(TAG, "Content received but doesn't look like M3U. Preview: ${content.take(100)}")
                            }
                        }
                    } else if (response.code == 301 || response.code == 302 || response.code == 307 || response.code == 308) {
                        val location = response.header("Location")
                        Log.d(TAG, "Manual redirect needed to: $location")
                        if (location != null && location != finalUrl) {
                            return parseFromUrl(location)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception, from the call or from reading the body, is logged, and the next
                // user agent is tried.
                Log.e(TAG, "Error with User-Agent [$ua]: ${e.message}")
            }
        }
        // Reached only when every user agent failed.
        return emptyList()
    }

    fun parse(content: String): List<Movie> {
        val movies = ArrayList<Movie>()
        // Strips byte-order marks and zero-width characters so the "#EXTINF" prefix checks still
        // match, and turns non-breaking spaces into plain spaces.
        val cleanedContent = content
            .replace("\uFEFF", "")
            .replace("\uFFFE", "")
            .replace("\u200B", "")
            .replace("\u200C", "")
            .replace("\u200D", "")
            .replace("\u00A0", " ")

        // Splits on CRLF, CR or LF, so files from any platform parse the same.
        val lines = cleanedContent.split("\\r\\n|\\r|\\n".toRegex())
        // The entry being built; attributes gather here until a URL line completes it.
        var currentMovie: Movie? = null
        // Increments once per created Movie, so an #EXTINF with no URL after it leaves a gap in
        // the stored ids.
        var idCounter = 0L

        // Attribute patterns for #EXTINF lines
        val tvgIdRegex = "tvg-id=[\"']?([^\"',]+)[\"']?".toRegex()
        val tvgNameRegex = "tvg-name=[\"']?([^\"',]+)[\"']?".toRegex()
        // Unlike tvg-id and tvg-name, these two attributes only match double-quoted values.
        val logoRegex = "tvg-logo=\"([^\"]+)\"".toRegex()
        val groupTitleRegex = "group-title=\"([^\"]+)\"".toRegex()

        for (line in lines) {
            val trimmedLine = line.trim()
            if (trimmedLine.isEmpty()) continue

            if (trimmedLine.startsWith("#EXTINF")) {
                // Starts a new entry and drops any pending one that never got a URL.
                currentMovie = Movie(idCounter++)

                // Uses the last comma, so `#EXTINF:-1 tvg-id="a",News, Live` gives the title
                // "Live".
                val commaIndex = trimmedLine.lastIndexOf(",")
                if (commaIndex != -1) {
                    currentMovie.title = trimmedLine.substring(commaIndex + 1).trim()
                }

                val tvgIdMatch = tvgIdRegex.find(trimmedLine)
                val tvgNameMatch = tvgNameRegex.find(trimmedLine)
                // Falls back from tvg-id to tvg-name to the title, which stays null if the line
                // has no comma.
                val idValue = tvgIdMatch?.groupValues?.getOrNull(1) ?: tvgNameMatch?.groupValues?.getOrNull(1) ?: currentMovie.title
                currentMovie.tvgId = idValue

                val logoMatch = logoRegex.find(trimmedLine)
                currentMovie.cardImageUrl = logoMatch?.groupValues?.getOrNull(1)
                currentMovie.backgroundImageUrl = currentMovie.cardImageUrl

                val groupMatch = groupTitleRegex.find(trimmedLine)
                currentMovie.category = groupMatch?.groupValues?.getOrNull(1) ?: "Khác"
                currentMovie.studio = currentMovie.category

            } else if (trimmedLine.startsWith("#EXTVLCOPT:")) {
                // Options that appear before any #EXTINF still create an entry to hold them.
                if (currentMovie == null) {
                    currentMovie = Movie(idCounter++)
                }

                if (trimmedLine.contains("http-user-agent=")) {
                    currentMovie.userAgent = trimmedLine.substringAfter("http-user-agent=").trim()
                } else if (trimmedLine.contains("http-referrer=") || trimmedLine.contains("http-referer=")) {
                    val refValue = trimmedLine.substringAfter("=").trim()
                    currentMovie.referrer = refValue.replace(Regex("[\\p{Cc}\\p{Cf}]"), "")
                }

            } else if (trimmedLine.startsWith("#KODIPROP")) {
                if (currentMovie == null) {
                    currentMovie = Movie(idCounter++)
                }

                if (trimmedLine.contains("manifest_type")) {
                    currentMovie.manifestType = trimmedLine.substringAfter("manifest_type=").trim()
                } else if (trimmedLine.contains("license_type")) {
                    val lt = trimmedLine.substringAfter("license_type=").trim()
                    currentMovie.drmType = when {
                        lt.contains("widevine", ignoreCase = true) -> "widevine"
                        lt.contains("clearkey", ignoreCase = true) -> "clearkey"
                        else -> lt
                    }
                } else if (trimmedLine.contains("license_key")) {
                    val lk = trimmedLine.substringAfter("license_key=").trim()
                    val cleanLk = lk.replace(Regex("[\\p{Cc}\\p{Cf}]"), "")
                    // A value starting with http is treated as a license server and anything else
                    // as an inline key. drmType is filled only when still null, so an earlier
                    // license_type line takes precedence.
                    if (cleanLk.startsWith("http")) {
                        currentMovie.drmLicenseUrl = cleanLk
                        if (cleanLk.contains("clearkey", ignoreCase = true) && currentMovie.drmType == null) {
                            currentMovie.drmType = "clearkey"
                        }
                    } else {
                        currentMovie.clearKey = cleanLk
                        if (currentMovie.drmType == null) {
                            currentMovie.drmType = "clearkey"
                        }
                    }
                }

            } else if (!trimmedLine.startsWith("#")) {
                // A non-tag line is kept if it looks like a stream or an entry is pending; other
                // lines starting with "#" fall through every branch and are ignored.
                if (trimmedLine.startsWith("http") || trimmedLine.contains(".m3u8") || trimmedLine.contains(".mpd") || currentMovie != null) {
                    if (currentMovie == null) {
                        currentMovie = Movie(idCounter++)
                    }

                    // Removes whitespace and control or format characters anywhere in the URL, not
                    // only at its ends.
                    currentMovie.videoUrl = trimmedLine
                        .replace(Regex("[\\s\\p{Cc}\\p{Cf}]"), "")
                        .replace(Regex("[\\x00-\\x1F\\x7F]"), "")
                        .trim()

                    if (currentMovie.title.isNullOrEmpty()) {
                        // For ".../live/ch1.m3u8?token=x" the title becomes "ch1.m3u8".
                        currentMovie.title = currentMovie.videoUrl?.substringAfterLast("/")?.substringBefore("?")
                    }
                    
                    movies.add(currentMovie)
                    // Resets the pending entry so the next URL line without its own #EXTINF starts
                    // fresh.
                    currentMovie = null 
                }
            }
        }
        Log.d(TAG, "Parsed ${movies.size} movies")
        return movies
    }
}
