/*
 * Downloads an XMLTV guide, parses it into per-channel programme lists and answers current, next
 * and full-schedule lookups. fetchEpg runs one download on a worker thread and queues callers'
 * callbacks until it ends. parseEpg builds programme and display-name alias maps, swaps them into
 * the shared maps and empties the id cache. Queries turn a tvg id, or else a channel title, into a
 * guide id through resolveId before reading programmes.
 */
package com.example.hstivi

import android.util.Log
import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

object EpgManager {
    private const val TAG = "EpgManager"
    private const val EPG_URL = "https://vnepg.site/epg.xml"
    private val client by lazy { NetworkUtils.getOkHttpClient() }
    private val dateFormat = java.text.SimpleDateFormat("yyyyMMddHHmmss Z", java.util.Locale.US)
    
    /**
     * Guide channel id to its programmes in file order; empty means nothing is loaded yet.
     */
    private val epgCache = ConcurrentHashMap<String, MutableList<EpgProgram>>()
    /**
     * Trimmed, lowercased display name to its channel id; a name shared by two channels keeps the
     * later one.
     */
    private val channelAliasMap = ConcurrentHashMap<String, String>()
    /**
     * Trimmed lookup input to resolved id; NULL_SENTINEL marks a miss, as the concurrent map
     * rejects null values.
     */
    private val resolvedIdCache = ConcurrentHashMap<String, String>()
    
    private var isUpdating = false
    private val callbacks = mutableListOf<() -> Unit>()

    fun fetchEpg(callback: () -> Unit) {
        // Once any programme is cached, no download happens and the callback runs at once on the
        // caller's thread; a failed fetch leaves the map empty, so the next call retries.
        if (epgCache.isNotEmpty()) {
            callback()
            return
        }

        // Later callers only queue their callback while the first one's thread runs.
        synchronized(callbacks) {
            callbacks.add(callback)
            if (isUpdating) return
            isUpdating = true
        }

        Thread {
            try {
                val request = okhttp3.Request.Builder().url(EPG_URL).build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        response.body?.byteStream()?.let { parseEpg(it) }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "EPG Fetch Error", e)
            } finally {
                synchronized(callbacks) {
                    isUpdating = false
                    // Callbacks run on the worker thread under the lock, even after a failure;
                    // iterating a copy lets a callback call fetchEpg again, its new callback
                    // landing in the cleared list.
                    val copy = callbacks.toList()
                    callbacks.clear()
                    copy.forEach { it() }
                }
            }
        }.start()
    }

    private fun parseEpg(inputStream: InputStream) {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(inputStream, null)

        var eventType = parser.eventType
        var currentProgramChannel: String? = null
        var currentStart: String? = null
        var currentStop: String? = null
        var currentTitle: String? = null
        var currentDesc: String? = null
        var currentChannelId: String? = null

        // Built locally so lookups keep the previous guide until parsing ends; an exception here
        // leaves the old data in place.
        val newCache = mutableMapOf<String, MutableList<EpgProgram>>()
        val newAliases = mutableMapOf<String, String>()

        while (eventType != XmlPullParser.END_DOCUMENT) {
            val name = parser.name
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    when (name) {
                        "channel" -> {
                            currentChannelId = parser.getAttributeValue(null, "id")
                        }
                        "display-name" -> {
                            if (currentChannelId != null) {
                                // nextText leaves the parser on this element's end tag; names
                                // count only inside a channel, since currentChannelId is cleared
                                // at its end.
                                val cleanAlias = parser.nextText().trim().lowercase()
                                newAliases[cleanAlias] = currentChannelId
                            }
                        }
                        "programme" -> {
                            currentStart = parser.getAttributeValue(null, "start")
                            currentStop = parser.getAttributeValue(null, "stop")
                            currentProgramChannel = parser.getAttributeValue(null, "channel")
                            currentTitle = null
                            currentDesc = null
                        }
                        "title" -> if (currentProgramChannel != null) currentTitle = parser.nextText()
                        "desc" -> if (currentProgramChannel != null) currentDesc = parser.nextText()
                    }
                }
                XmlPullParser.END_TAG -> {
                    // Programmes without a title are dropped. A bad, short or missing timestamp
                    // skips only that programme.
                    if (name == "programme" && currentProgramChannel != null) {
                        if (currentTitle != null) {
                            try {
                                // Times are read from the first 14 digits and treated as GMT+7
                                val format = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                                format.timeZone = TimeZone.getTimeZone("GMT+7")
                                val program = EpgProgram(
                                    title = currentTitle,
                                    startTime = format.parse(currentStart!!.substring(0, 14))!!,
                                    stopTime = format.parse(currentStop!!.substring(0, 14))!!,
                                    description = currentDesc,
                                    channelId = currentProgramChannel
                                )
                                // Lists are never sorted, so getCurrentProgram returns the first
                                // match in file order.
                                newCache.getOrPut(currentProgramChannel) { mutableListOf() }.add(program)
                            } catch (e: Exception) {
                                // Skip invalid program
                            }
                        }
                        currentProgramChannel = null
                        currentTitle = null
                        currentDesc = null
                    } else if (name == "channel") {
                        currentChannelId = null
                    }
                }
            }
            eventType = parser.next()
        }

        epgCache.clear()
        epgCache.putAll(newCache)
        
        channelAliasMap.clear()
        channelAliasMap.putAll(newAliases)
        // Cached ids, misses included, refer to the old maps and are dropped.
        resolvedIdCache.clear()
    }

    /**
     * Loosens a name for fuzzy matching: " News HD " becomes "news hd" then "news"; each replace
     * strips its text anywhere in the string.
     */
    private fun normalizeTitle(title: String): String {
        return title.trim().lowercase()
            .replace(" hd", "")
            .replace(" sd", "")
            .replace(" fhd", "")
            .replace(" 4k", "")
            .replace(" k+", "")
            .replace(" ", "")
    }

    /**
     * Null or blank input yields null uncached; each other trimmed input is resolved once per
     * loaded guide.
     */
    private fun resolveId(tvgId: String?): String? {
        val trimmedId = tvgId?.trim()
        if (trimmedId.isNullOrEmpty()) return null
        
        val cached = resolvedIdCache[trimmedId]
        if (cached != null) return if (cached == "NULL_SENTINEL") null else cached
        
        val result = performResolveId(trimmedId)
        resolvedIdCache[trimmedId] = result ?: "NULL_SENTINEL"
        return result
    }

    /**
     * Order: guide id ignoring case, exact alias, normalized alias, normalized guide id. "News HD"
     * with only the display name "news" fails the first two steps and matches at the third.
     */
    private fun performResolveId(tvgId: String): String? {
        val search = tvgId.lowercase()
        var realId = epgCache.keys.find { it.lowercase() == search }
        if (realId != null) return realId

        realId = channelAliasMap[search]
        if (realId != null) return realId

        val normalizedSearch = normalizeTitle(tvgId)
        val matchingAlias = channelAliasMap.keys.find { normalizeTitle(it) == normalizedSearch }
        return matchingAlias?.let { channelAliasMap[it] } ?: epgCache.keys.find { normalizeTitle(it) == normalizedSearch }
    }

    fun getCurrentProgram(tvgId: String?, channelTitle: String? = null): EpgProgram? {
        // The title is tried only when the tvg id is null, blank or unresolved, through the same
        // matching.
        val realId = resolveId(tvgId) ?: (channelTitle?.let { resolveId(it) })
        if (realId == null) return null
        return epgCache[realId]?.find { it.isCurrent }
    }

    fun getPrograms(tvgId: String?, channelTitle: String? = null): List<EpgProgram> {
        val realId = resolveId(tvgId) ?: (channelTitle?.let { resolveId(it) })
        if (realId == null) return emptyList()
        return epgCache[realId] ?: emptyList()
    }

    fun getNextProgram(tvgId: String?, channelTitle: String? = null): EpgProgram? {
        val realId = resolveId(tvgId) ?: (channelTitle?.let { resolveId(it) })
        if (realId == null) return null
        val now = Date()
        // Uses absolute instants, unlike isCurrent: the earliest start after now, or null.
        return epgCache[realId]?.filter { it.startTime.after(now) }?.minByOrNull { it.startTime }
    }
}
