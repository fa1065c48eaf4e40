/*
 * Hosts SearchFragment in the search_fragment container, adding it only on first creation because
 * the fragment manager restores it after recreation.
 */
package com.example.hstivi

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/** Màn hình tìm kiếm, mở từ nút search trên thanh tiêu đề. */
class SearchActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.search_fragment, SearchFragment()).commit()
        }
    }
}
