/*
 * Provides Leanback in-app search over MovieList.getMovies(). Typed text is debounced: each change
 * stores mQuery and reposts mDelayedLoad 300 ms later, while submit cancels that pending run and
 * loads at once. loadQuery rebuilds mRowsAdapter, the adapter handed to the search UI. Clicking a
 * Movie opens PlaybackActivity with it.
 */
package com.example.hstivi

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter

/** Handles video search requests. */
class SearchFragment : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider {
    /**
     * Holds at most one ListRow, because loadQuery clears it before adding a row.
     */
    private lateinit var mRowsAdapter: ArrayObjectAdapter
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Latest non-empty query, read by mDelayedLoad when it fires.
     */
    private var mQuery: String? = null

    // Runs the latest query once typing has paused
    private val mDelayedLoad = Runnable {
        mQuery?.let { loadQuery(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mRowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        setSearchResultProvider(this)
        setOnItemViewClickedListener { _, item, _, _ ->
            if (item is Movie) {
                val intent = Intent(activity, PlaybackActivity::class.java)
                // Passed as an extra keyed "Movie", so Movie must be Parcelable or Serializable
                // for this overload.
                intent.putExtra("Movie", item)
                startActivity(intent)
            }
        }
    }

    override fun getResultsAdapter(): ObjectAdapter {
        return mRowsAdapter
    }

    override fun onQueryTextChange(newQuery: String): Boolean {
        Log.i(TAG, String.format("Query text changed: %s", newQuery))
        if (TextUtils.isEmpty(newQuery)) {
            // Cancelling here stops an older pending query from refilling results after the box is
            // emptied; mQuery keeps its old value.
            mHandler.removeCallbacks(mDelayedLoad)
            mRowsAdapter.clear()
            return true
        }
        mQuery = newQuery
        // Removing first keeps a single pending run, so typing "ab" then "abc" within 300 ms loads
        // only "abc".
        mHandler.removeCallbacks(mDelayedLoad)
        mHandler.postDelayed(mDelayedLoad, 300)
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        Log.i(TAG, String.format("Query text submit: %s", query))
        if (TextUtils.isEmpty(query)) {
            mRowsAdapter.clear()
            return true
        }
        mQuery = query
        mHandler.removeCallbacks(mDelayedLoad)
        loadQuery(query) // Loading query immediately on submit
        return true
    }

    private fun loadQuery(query: String) {
        val allMovies = MovieList.getMovies()
        // Case-insensitive substring match on title or category, where a null field never matches;
        // e.g. "act" matches the category "Action".
        val filteredMovies = allMovies.filter {
            (it.title?.lowercase()?.contains(query.lowercase()) == true) ||
            (it.category?.lowercase()?.contains(query.lowercase()) == true)
        }
        
        mRowsAdapter.clear()
        if (filteredMovies.isNotEmpty()) {
            val listRowAdapter = ArrayObjectAdapter(CardPresenter())
            filteredMovies.forEach { listRowAdapter.add(it) }
            val header = HeaderItem("Kết quả tìm kiếm cho: $query")
            mRowsAdapter.add(ListRow(header, listRowAdapter))
        } else {
            val listRowAdapter = ArrayObjectAdapter(CardPresenter())
            val header = HeaderItem("Không tìm thấy kết quả cho: $query")
            mRowsAdapter.add(ListRow(header, listRowAdapter))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending load so it cannot run after the fragment is destroyed.
        mHandler.removeCallbacks(mDelayedLoad)
    }

    companion object {
        private const val TAG = "SearchFragment"
    }
}
