/*
 * Phone layout that shows channel groups as a vertical RecyclerView in which each row holds a
 * horizontal RecyclerView of channels. forceReloadUI gathers the groups as label/list pairs and
 * replaces the outer adapter with a fresh CategoryAdapter. Each bound row gets its own
 * MovieAdapter. Tapping a channel opens PlaybackActivity with the Movie as a serializable extra.
 */
package com.example.hstivi

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * Giao diện điện thoại: danh sách dọc các nhóm, mỗi nhóm một hàng ngang các kênh. Thứ tự nhóm như
 * màn hình TV: YÊU THÍCH (khi có), các nhóm đang hiện, rồi các loại media cục bộ có tệp.
 */
class MobileMainFragment : Fragment(R.layout.fragment_mobile_main) {

    /**
     * Main-looper handler that brings the getMovies callback back onto the UI thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Set only between onViewCreated and onDestroyView; null means there is no view to fill.
     */
    private var categoryRecycler: RecyclerView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        categoryRecycler = view.findViewById<RecyclerView>(R.id.category_recycler).apply {
            layoutManager = LinearLayoutManager(requireContext())
        }
        // Shows what MovieList already holds right away, and the reload below rebuilds the list
        // when it finishes. If that reload ends after the fragment was removed, isAdded skips the
        // rebuild; if only the view is gone, forceReloadUI returns early on the null recycler.
        forceReloadUI()
        // Như MainFragment.loadRows: tải lại nguồn hiện tại rồi dựng lại trên luồng chính
        MovieList.getMovies { mHandler.post { if (isAdded) forceReloadUI() } }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        categoryRecycler = null
    }

    /**
     * Dựng lại toàn bộ danh sách từ MovieList. Gọi trước khi có view (hoặc sau khi view bị hủy) thì
     * không làm gì; onViewCreated sẽ dựng lại.
     */
    fun forceReloadUI() {
        val recycler = categoryRecycler ?: return
        val groups = mutableListOf<Pair<String, List<Movie>>>()
        val favMovies = MovieList.getFavoriteMovies()
        if (favMovies.isNotEmpty()) groups.add("YÊU THÍCH" to favMovies)
        MovieList.getCategories().forEach { groups.add(it to MovieList.getMoviesByCategory(it)) }
        // Local kinds come after the categories and appear only when they have files. For example,
        // with 3 videos, 0 images and 2 audio files, only the VIDEO and AUDIO rows are added.
        listOf(
            LocalMediaScanner.VIDEO to MovieList.getLocalVideos(),
            LocalMediaScanner.IMAGE to MovieList.getLocalImages(),
            LocalMediaScanner.AUDIO to MovieList.getLocalAudios()
        ).filter { it.second.isNotEmpty() }.forEach { groups.add(it) }
        // A fresh adapter replaces the old one instead of updating it, so every row is bound
        // again.
        recycler.adapter = CategoryAdapter(groups)
    }

    private inner class CategoryAdapter(private val groups: List<Pair<String, List<Movie>>>) :
        RecyclerView.Adapter<CategoryAdapter.Holder>() {

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(R.id.category_title)
            val items: RecyclerView = view.findViewById<RecyclerView>(R.id.category_items_recycler).apply {
                layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_mobile_category, parent, false))

        override fun getItemCount() = groups.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.title.text = groups[position].first
            // Each bind creates a new inner adapter, so a recycled row holder shows the new
            // group's channels.
            holder.items.adapter = MovieAdapter(groups[position].second)
        }
    }

    private inner class MovieAdapter(private val movies: List<Movie>) : RecyclerView.Adapter<MovieAdapter.Holder>() {

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val image: ImageView = view.findViewById(R.id.movie_image)
            val title: TextView = view.findViewById(R.id.movie_title)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_mobile_movie, parent, false))

        override fun getItemCount() = movies.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val movie = movies[position]
            holder.title.text = movie.title
            // Không có logo (hoặc tải lỗi) thì dùng ảnh mặc định, như CardPresenter
            val defaultImage = ContextCompat.getDrawable(holder.image.context, R.drawable.movie)
            Glide.with(holder.image.context).load(movie.cardImageUrl)
                .placeholder(defaultImage).error(defaultImage).into(holder.image)
            holder.itemView.setOnClickListener {
                // The whole Movie travels as the "Movie" extra, which PlaybackActivity reads
                // first.
                startActivity(Intent(requireContext(), PlaybackActivity::class.java).putExtra("Movie", movie))
            }
        }
    }
}
