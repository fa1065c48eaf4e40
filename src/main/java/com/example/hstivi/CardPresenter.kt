/*
 * Leanback presenter that turns each Movie into an ImageCardView showing its logo, title and
 * category. onCreateViewHolder builds a focusable card whose image area has a fixed size.
 * onBindViewHolder fills the card and loads the logo through Glide, falling back to a default
 * drawable. onUnbindViewHolder clears the image when the card is recycled. A long-press handler is
 * attached only when a callback was given to the constructor.
 */
package com.example.hstivi

import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide

/**
 * Thẻ kênh: logo, tên kênh và nhóm. Nhấn giữ gọi onLongClick (bật/tắt yêu thích); nhấn thường
 * vẫn là item click của hàng (phát kênh).
 */
class CardPresenter(private val onLongClick: ((Movie) -> Unit)? = null) : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = ImageCardView(parent.context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT)
        }
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val movie = item as Movie
        val cardView = viewHolder.view as ImageCardView
        cardView.titleText = movie.title
        cardView.contentText = movie.category
        val defaultImage = ContextCompat.getDrawable(cardView.context, R.drawable.movie)
        if (movie.cardImageUrl.isNullOrEmpty()) {
            cardView.mainImage = defaultImage
        } else {
            Glide.with(cardView.context).load(movie.cardImageUrl)
                .placeholder(defaultImage).error(defaultImage).into(cardView.mainImageView)
        }
        // With no callback the listener is set to null, so a recycled card never keeps a handler
        // for an earlier channel. Returning true consumes the long press, so it does not also
        // count as a click.
        cardView.setOnLongClickListener(onLongClick?.let { callback -> View.OnLongClickListener { callback(movie); true } })
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val cardView = viewHolder.view as ImageCardView
        cardView.mainImage = null
    }

    companion object {
        private const val CARD_WIDTH = 313
        private const val CARD_HEIGHT = 176
    }
}
