/*
 * Keeps the app's playlist state in one process-wide singleton: the user-added sources and which
 * one is current, the channels parsed from that source, scanned local media, favorites, watch
 * history, hidden categories and a UI mode. init must run first to load these from the
 * "hstivi_prefs" SharedPreferences as Gson JSON, and each mutating method writes the whole state
 * back through save. Fetches run on a new background thread that reads a URL or file through
 * M3uParser, replace movies, and report through a callback on that thread. Favorite and history
 * changes also refresh the TV home channels.
 */
package com.example.hstivi

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

object MovieList {
    private const val TAG = "MovieList"
    const val APP_VERSION = "2.6"
    
    data class TvSource(val name: String, val url: String)

    /**
     * currentSourceIndex points into this list and is saved with it, so adding or removing entries
     * must keep the index in step.
     */
    private var customSources: MutableList<TvSource> = mutableListOf()
    private var currentSourceIndex = 0
    /**
     * Replaced as a whole on each successful fetch and cleared on switch or delete; favorites,
     * history and categories are all resolved against it.
     */
    private var movies: List<Movie> = emptyList()
    /**
     * Set from outside this object; favorites and history search it alongside movies, and the
     * getLocal* filters split it by category.
     */
    var localMedia: List<Movie> = emptyList()
    /**
     * Favorites and history store only video URLs, so an entry resolves to a Movie only while a
     * loaded channel or local item has that URL.
     */
    private var favoriteUrls: MutableSet<String> = mutableSetOf()
    private var historyUrls: MutableList<String> = mutableListOf()
    private var hiddenCategories: MutableSet<String> = mutableSetOf()
    
    
    var isStartup = true // Track if we are in the initial startup phase
    /**
     * Only setUiMode changes this, and it persists the new value at once.
     */
    var uiMode: String = "auto"
        private set

    fun getSources(): List<TvSource> = customSources
    fun getCurrentSourceIndex(): Int = currentSourceIndex
    fun getCurrentSource(): TvSource? = customSources.getOrNull(currentSourceIndex)
    /**
     * getList returns the same list; both stay empty until a fetch completes.
     */
    fun getMovies(): List<Movie> = movies
    fun getList(): List<Movie> = movies

    /**
     * Each key is read only if present, so a missing key keeps the in-memory default, and a stored
     * JSON null falls back to an empty collection. getCurrentSource uses getOrNull, so an
     * out-of-range stored index yields no current source rather than an exception.
     */
    fun init(context: Context) {
        val prefs = context.getSharedPreferences("hstivi_prefs", Context.MODE_PRIVATE)
        val json = prefs.getString("custom_sources", null)
        if (json != null) {
            val type = object : TypeToken<MutableList<TvSource>>() {}.type
            customSources = Gson().fromJson(json, type) ?: mutableListOf()
        }
        
        val favsJson = prefs.getString("favorite_urls", null)
        if (favsJson != null) {
            val type = object : TypeToken<MutableSet<String>>() {}.type
            favoriteUrls = Gson().fromJson(favsJson, type) ?: mutableSetOf()
        }

        val histJson = prefs.getString("history_urls", null)
        if (histJson != null) {
            val type = object : TypeToken<MutableList<String>>() {}.type
            historyUrls = Gson().fromJson(histJson, type) ?: mutableListOf()
        }

        val hiddenCatsJson = prefs.getString("hidden_categories", null)
        if (hiddenCatsJson != null) {
            val type = object : TypeToken<MutableSet<String>>() {}.type
            hiddenCategories = Gson().fromJson(hiddenCatsJson, type) ?: mutableSetOf()
        }
        
        currentSourceIndex = prefs.getInt("current_source_index", 0)
        uiMode = prefs.getString("ui_mode", "auto") ?: "auto"
        
        Log.d(TAG, "Init: ${customSources.size} sources, uiMode=$uiMode, hidden=${hiddenCategories.size}")
    }

    fun setUiMode(context: Context, mode: String) {
        uiMode = mode
        save(context)
    }

    /**
     * Writes every persisted value in one editor; apply queues the disk write asynchronously, so
     * the in-memory state must already be updated.
     */
    private fun save(context: Context) {
        val prefs = context.getSharedPreferences("hstivi_prefs", Context.MODE_PRIVATE)
        prefs.edit().apply {
            putString("custom_sources", Gson().toJson(customSources))
            putString("favorite_urls", Gson().toJson(favoriteUrls))
            putString("history_urls", Gson().toJson(historyUrls))
            putString("hidden_categories", Gson().toJson(hiddenCategories))
            putInt("current_source_index", currentSourceIndex)
            putString("ui_mode", uiMode)
            apply()
        }
    }

    fun addSource(context: Context, name: String, url: String, loadNow: Boolean, callback: (Boolean) -> Unit) {
        val fullUrl = if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("/")) {
            "http://$url"
        } else url

        Thread {
            try {
                val fetched = fetchFromSource(fullUrl)
                // The source is stored only if its playlist parses to at least one entry; a URL
                // already in the list is not added twice but still reports success.
                if (fetched.isNotEmpty()) {
                    synchronized(customSources) {
                        if (customSources.none { it.url == fullUrl }) {
                            customSources.add(TvSource(name, fullUrl))
                        }
                    }
                    // The new source becomes current when loadNow is set or nothing is loaded yet;
                    // otherwise it is saved and the current channels stay.
                    if (loadNow || movies.isEmpty()) {
                        val index = customSources.indexOfFirst { it.url == fullUrl }
                        if (index != -1) currentSourceIndex = index
                        movies = fetched
                    }
                    save(context)
                    // The callback runs on the worker thread, so a caller touching views must post
                    // to the main thread.
                    callback(true)
                } else callback(false)
            } catch (e: Exception) {
                Log.e(TAG, "Error adding source", e)
                callback(false)
            }
        }.start()
    }

    /**
     * An out-of-range index does nothing. Example: with three sources and current 2, deleting
     * index 2 leaves 2 >= size 2, so index 0 becomes current; channels are cleared either way and
     * must be fetched again.
     */
    fun deleteSource(context: Context, index: Int) {
        synchronized(customSources) {
            if (index in customSources.indices) {
                customSources.removeAt(index)
                // Deleting a source listed before the current one moves the index down, so the
                // same source stays current.
                if (index < currentSourceIndex) currentSourceIndex--
                if (currentSourceIndex >= customSources.size) currentSourceIndex = 0
                movies = emptyList()
                save(context)
            }
        }
    }

    /**
     * The new index is saved before the fetch starts, so the choice survives a failed fetch; an
     * invalid index does nothing and never calls the callback.
     */
    fun switchSource(context: Context, index: Int, callback: (List<Movie>) -> Unit) {
        if (index in getSources().indices) {
            currentSourceIndex = index
            movies = emptyList()
            save(context)
            getMovies(callback)
        }
    }

    /**
     * Returns true when the URL was added and false when removed, and false with no change for a
     * movie without a videoUrl.
     */
    fun toggleFavorite(context: Context, movie: Movie): Boolean {
        val url = movie.videoUrl ?: return false
        val added: Boolean
        synchronized(favoriteUrls) {
            if (favoriteUrls.contains(url)) {
                favoriteUrls.remove(url)
                added = false
            } else {
                favoriteUrls.add(url)
                added = true
            }
        }
        save(context)
        
        // LIVE HOME SYNC
        try {
            TvHomeManager.updateHomeChannels(context)
        } catch (e: Exception) { Log.e(TAG, "TvHome error", e) }
        
        return added
    }

    fun addToHistory(context: Context, movie: Movie) {
        val url = movie.videoUrl ?: return
        if (url.startsWith("content://") || url.startsWith("file://")) return // Skip local
        
        // Removing before inserting keeps each URL once. Example: [a, b, c] plus b becomes [b, a,
        // c], and an eleventh distinct URL drops the oldest.
        synchronized(historyUrls) {
            historyUrls.remove(url)
            historyUrls.add(0, url)
            if (historyUrls.size > 10) {
                historyUrls.subList(10, historyUrls.size).clear()
            }
        }
        save(context)
        
        // LIVE HOME SYNC
        try {
            TvHomeManager.updateHomeChannels(context)
        } catch (e: Exception) { Log.e(TAG, "TvHome error", e) }
    }

    fun isFavorite(movie: Movie): Boolean {
        synchronized(favoriteUrls) {
            return favoriteUrls.contains(movie.videoUrl)
        }
    }

    /**
     * Copies the set under the lock so filtering runs without holding it; distinctBy keeps the
     * first item per URL, so the channel entry wins over a local item with the same URL.
     */
    fun getFavoriteMovies(): List<Movie> {
        val urls: Set<String>
        synchronized(favoriteUrls) {
            urls = favoriteUrls.toSet()
        }
        
        return (movies + localMedia).distinctBy { it.videoUrl }
            .filter { urls.contains(it.videoUrl) }
    }

    /**
     * Keeps history order, most recent first, and drops URLs not found in the loaded channels or
     * local media.
     */
    fun getHistoryMovies(): List<Movie> {
        val urls: List<String>
        synchronized(historyUrls) {
            urls = historyUrls.toList()
        }
        
        return urls.mapNotNull { url ->
            (movies + localMedia).find { it.videoUrl == url }
        }
    }

    fun getMovies(callback: (List<Movie>) -> Unit) {
        // With no current source the callback fires at once on the caller's thread. A failed fetch
        // reports an empty list but leaves movies unchanged.
        val source = getCurrentSource() ?: run { callback(emptyList()); return }
        Thread {
            try {
                Log.d(TAG, "Fetching from: ${source.url}")
                val fetched = fetchFromSource(source.url)
                movies = fetched
                Log.d(TAG, "Fetched ${movies.size} movies")
                callback(movies)
            } catch (e: Exception) {
                Log.e(TAG, "Fetch error", e)
                callback(emptyList())
            }
        }.start()
    }

    fun refreshFromSource(context: Context, callback: (List<Movie>) -> Unit) {
        // Just call getMovies which already uses the current source
        getMovies(callback)
    }

    /**
     * Any URL starting with "http" goes to the network parser; anything else is a file path, and a
     * missing file gives an empty list.
     */
    private fun fetchFromSource(url: String): List<Movie> {
        return if (url.startsWith("http")) {
            M3uParser.parseFromUrl(url)
        } else {
            val file = File(url)
            if (file.exists()) M3uParser.parse(file.readText()) else emptyList()
        }
    }

    // Category visibility
    fun toggleCategoryVisibility(context: Context, category: String) {
        // Hiding only affects getCategories; getMoviesByCategory and getAllCategories still return
        // hidden entries.
        synchronized(hiddenCategories) {
            if (hiddenCategories.contains(category)) {
                hiddenCategories.remove(category)
            } else {
                hiddenCategories.add(category)
            }
        }
        save(context)
    }

    fun isCategoryHidden(category: String): Boolean {
        synchronized(hiddenCategories) {
            return hiddenCategories.contains(category)
        }
    }

    /**
     * Keeps first-seen order and skips channels without a category.
     */
    fun getCategories(): List<String> {
        return movies.mapNotNull { it.category }
            .distinct()
            .filter { !isCategoryHidden(it) }
    }
    
    /**
     * Keeps hidden categories too, so each one can still be found and shown again.
     */
    fun getAllCategories(): List<String> {
        return movies.mapNotNull { it.category }.distinct()
    }

    fun getMoviesByCategory(category: String): List<Movie> = 
        movies.filter { it.category == category }

    // Local Media, tách theo loại mà LocalMediaScanner ghi vào category
    fun getLocalVideos(): List<Movie> = localMedia.filter { it.category == LocalMediaScanner.VIDEO }
    /**
     * Matching is by exact category string, so local items with any other category appear in none
     * of these lists.
     */
    fun getLocalImages(): List<Movie> = localMedia.filter { it.category == LocalMediaScanner.IMAGE }
    fun getLocalAudios(): List<Movie> = localMedia.filter { it.category == LocalMediaScanner.AUDIO }

}
