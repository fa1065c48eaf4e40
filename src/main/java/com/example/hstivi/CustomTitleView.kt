/*
 * Implements a RelativeLayout that serves as the Leanback title bar and hands Leanback an adapter
 * object for driving it. Its three child views are looked up only after inflation finishes.
 * Adapter calls made before then find null fields and change nothing. After that, the adapter
 * writes title text, badge image, search click listener and visibility straight into those
 * children.
 */
package com.example.hstivi

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.leanback.widget.SearchOrbView
import androidx.leanback.widget.TitleViewAdapter

/**
 * CustomTitleView.kt
 *
 * TIÊU ĐỀ TÙY CHỈNH:
 *
 * Thanh tiêu đề gồm text, badge và nút search (SearchOrbView),
 * cung cấp [TitleViewAdapter] riêng cho Leanback.
 */
class CustomTitleView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), TitleViewAdapter.Provider
{

    // These fields stay null until onFinishInflate runs, which is why every adapter method reaches
    // them through safe calls.
    private var mTitleTextView:     TextView? = null
    private var mTitleBadgeView:    ImageView? = null
    private var mSearchOrbView:     SearchOrbView? = null



    override fun onFinishInflate() {
        super.onFinishInflate()
        mTitleTextView  = findViewById(R.id.custom_title_text)
        mTitleBadgeView = findViewById(R.id.custom_title_badge)
        mSearchOrbView  = findViewById(R.id.custom_title_orb)
    }






    private val mTitleViewAdapter = object : TitleViewAdapter() {

        // Leanback treats the returned orb as the search affordance; it is null if asked for
        // before inflation completes.
        override fun getSearchAffordanceView(): View? = mSearchOrbView


        override fun setTitle(titleText: CharSequence?) {
            mTitleTextView?.text = titleText
            // Both null and "" give GONE, so an empty title takes no space instead of leaving a
            // blank gap.
            mTitleTextView?.visibility = if (titleText.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        override fun setBadgeDrawable(drawable: Drawable?) {
            mTitleBadgeView?.setImageDrawable(drawable)
            mTitleBadgeView?.visibility = if (drawable != null) View.VISIBLE else View.GONE
        }

        override fun setOnSearchClickedListener(listener: View.OnClickListener?) {
            mSearchOrbView?.setOnOrbClickedListener(listener)
        }

        override fun updateComponentsVisibility(flags: Int) {
            // Chỉ flag BRANDING điều khiển khối bên trái; nút search luôn hiện
            val isVisible = ((flags and BRANDING_VIEW_VISIBLE) == BRANDING_VIEW_VISIBLE)
            findViewById<View>(R.id.title_left_container).visibility = if (isVisible) View.VISIBLE else View.GONE
            mSearchOrbView?.visibility = View.VISIBLE
        }
    }

    // The same adapter instance is returned on every call, so every title change Leanback makes
    // lands on this one view.
    override fun getTitleViewAdapter(): TitleViewAdapter {
        return mTitleViewAdapter
    }
}
