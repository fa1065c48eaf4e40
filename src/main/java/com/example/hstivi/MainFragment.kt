/*
 * Builds the main browse screen as a Leanback fragment that lists stored channels, favorites, a
 * settings grid and local media as rows. On every data change the whole row adapter is rebuilt
 * from MovieList: at startup, when EPG data arrives, and after favorite, source or
 * category-visibility edits. Network and loader callbacks are posted onto mHandler and checked
 * with isAdded before they touch the UI. Settings tiles open dialogs chosen by matching their
 * text. Adding a source first goes through LicenseManager. Two custom presenters draw the icon row
 * headers and the settings tiles.
 */
package com.example.hstivi

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.RowHeaderPresenter

class MainFragment : BrowseSupportFragment() {

    /**
     * Drawable loaded in prepareBackgroundManager; it is only stored here.
     */
    private var mDefaultBackground: Drawable? = null
    /**
     * Set in prepareBackgroundManager. It must be initialised before anything reads it, because it
     * is lateinit.
     */
    private lateinit var mBackgroundManager: BackgroundManager
    /**
     * Screen metrics filled once in prepareBackgroundManager from the default display.
     */
    private lateinit var mMetrics: DisplayMetrics
    /**
     * Main-looper handler. Callbacks that may arrive on other threads post UI work here, and
     * delayed work such as the startup auto-play goes through it too.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title = "HS TIVI"
        badgeDrawable = ContextCompat.getDrawable(requireActivity(), R.drawable.app_icon_your_company)
    }

    /**
     * The order matters: prepareEntranceTransition runs before loadRows, so the
     * startEntranceTransition call in rebuildAdapter can finish the transition once rows exist.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        prepareBackgroundManager()
        setupUIElements()
        title = "HS TIVI"
        badgeDrawable = ContextCompat.getDrawable(requireActivity(), R.drawable.app_icon_your_company)
        prepareEntranceTransition()
        loadRows()
        // The EPG fetch runs alongside the movie load, and each one rebuilds the adapter when it
        // finishes, so the rows can be rebuilt twice at startup.
        EpgManager.fetchEpg {
            mHandler.post { if (isAdded) rebuildAdapter() }
        }
        setupEventListeners()
    }

    override fun onStart() {
        super.onStart()
        // BẮT BUỘC MARGIN START = 0
        val titleViewId = resources.getIdentifier("browse_title_group", "id", requireActivity().packageName)
        // getIdentifier returns 0 when the Leanback resource is not found, and in that case the
        // margin forcing is skipped.
        if (titleViewId != 0) {
            val titleView = view?.findViewById<View>(titleViewId)
            if (titleView != null) {
                // The listener sets marginStart back to 0 after every layout pass, so a margin
                // reapplied by the framework is cleared again. The block below handles the current
                // layout straight away.
                titleView.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                    (v.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                        if (it.marginStart != 0) { it.marginStart = 0; v.layoutParams = it }
                    }
                }
                (titleView.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                    if (it.marginStart != 0) { it.marginStart = 0; titleView.layoutParams = it }
                }
            }
        }
    }

    /**
     * Attaches the BackgroundManager to the activity window and records display metrics. It needs
     * an attached activity, because requireActivity throws otherwise.
     */
    private fun prepareBackgroundManager() {
        mBackgroundManager = BackgroundManager.getInstance(requireActivity())
        mBackgroundManager.attach(requireActivity().window)
        mDefaultBackground = ContextCompat.getDrawable(requireActivity(), R.drawable.default_background)
        mMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(mMetrics)
    }

    /**
     * Configures headers and colours, and sends the search affordance to SearchActivity. One
     * IconHeaderPresenter instance is returned for every row, so each header gets the icon layout.
     */
    private fun setupUIElements() {
        title = "HS TIVI"
        badgeDrawable = ContextCompat.getDrawable(requireActivity(), R.drawable.app_icon_your_company)
        headersState = HEADERS_ENABLED
        isHeadersTransitionOnBackEnabled = true
        val headerPresenter = IconHeaderPresenter()
        setHeaderPresenterSelector(object : PresenterSelector() {
            override fun getPresenter(item: Any?): Presenter {
                return headerPresenter
            }
        })
        brandColor = ContextCompat.getColor(requireActivity(), R.color.fastlane_background)
        searchAffordanceColor = ContextCompat.getColor(requireActivity(), R.color.search_opaque)
        setOnSearchClickedListener {
            startActivity(Intent(requireActivity(), SearchActivity::class.java))
        }
    }

    /**
     * The getMovies callback is posted to the main thread because it may run on a loader thread.
     * The isAdded check skips the rebuild if the fragment has been detached meanwhile.
     */
    private fun loadRows() {
        MovieList.getMovies { mHandler.post { if (isAdded) rebuildAdapter() } }
    }

    /**
     * Builds a new adapter every time rather than patching rows. Callers off the main thread must
     * post here through mHandler. Row order is favorites (only when non-empty), then categories,
     * then settings, then the local VIDEO, HÌNH ẢNH and ÂM THANH rows.
     */
    fun rebuildAdapter() {
        // ZOOM_FACTOR_SMALL gives the focused card a small zoom. A new rows adapter replaces the
        // old one, so no row state survives a rebuild.
        val rowsAdapter = ArrayObjectAdapter(ListRowPresenter(FocusHighlight.ZOOM_FACTOR_SMALL))
        // One card presenter is shared by every movie row. Its callback toggles the favorite,
        // shows a toast for the new state and posts a rebuild, so the current callback returns
        // before the adapter is replaced.
        val cardPresenter = CardPresenter { movie ->
            MovieList.toggleFavorite(requireActivity(), movie)
            Toast.makeText(requireActivity(), if (MovieList.isFavorite(movie)) "❤️ Đã thêm yêu thích" else "💔 Đã xóa yêu thích", Toast.LENGTH_SHORT).show()
            mHandler.post { if(isAdded) rebuildAdapter() }
        }

        // The favorites row is added only if the list is non-empty, so the row disappears after
        // its last favorite is removed.
        val favMovies = MovieList.getFavoriteMovies()
        if (favMovies.isNotEmpty()) {
            val favAdapter = ArrayObjectAdapter(cardPresenter)
            favMovies.forEach { favAdapter.add(it) }
            rowsAdapter.add(ListRow(IconHeaderItem(1, "YÊU THÍCH", R.drawable.ic_favorite), favAdapter))
        }

        // Category header ids count up from 2. Category 0 gets id 2 and category 1 gets id 3,
        // which keeps them clear of the favorites id 1.
        var i = 0
        MovieList.getCategories().forEach { category ->
            val listRowAdapter = ArrayObjectAdapter(cardPresenter)
            MovieList.getMoviesByCategory(category).forEach { listRowAdapter.add(it) }
            rowsAdapter.add(ListRow(HeaderItem((i + 2).toLong(), category), listRowAdapter))
            i++
        }

        // Settings tiles are told apart later by their text in setupEventListeners. Renaming a
        // tile means updating the matching contains() check there.
        val gridHeader = IconHeaderItem(100, "CÀI ĐẶT", R.drawable.ic_settings_gear)
        val gridAdapter = ArrayObjectAdapter(GridItemPresenter())
        val totalChannels = MovieList.getMovies().size
        val totalCategories = MovieList.getCategories().size
        // A source whose URL does not start with "http" is treated as a local file and labelled
        // "file m3u". A null current source shows "Chưa chọn".
        val sourceName = MovieList.getCurrentSource()?.let { if (!it.url.startsWith("http")) "file m3u" else it.name } ?: "Chưa chọn"
        gridAdapter.add(SettingItem(R.drawable.ic_dns, "Nguồn: $sourceName\n$totalChannels kênh\n$totalCategories nhóm"))
        gridAdapter.add(SettingItem(R.drawable.ic_add_box, "Thêm nguồn mới"))
        gridAdapter.add(SettingItem(R.drawable.ic_settings_gear, "Quản lý nguồn"))
        gridAdapter.add(SettingItem(R.drawable.ic_sync, "Cập nhật dữ liệu nguồn"))
        gridAdapter.add(SettingItem(R.drawable.ic_menu_channels, "Ẩn/Hiện nhóm kênh"))
        gridAdapter.add(SettingItem(R.drawable.ic_smartphone, "Giao diện Mobile")) 
        gridAdapter.add(SettingItem(R.drawable.ic_update, "Kiểm tra cập nhật")) 
        gridAdapter.add(SettingItem(R.drawable.ic_info, "Phiên bản: ${MovieList.APP_VERSION}"))
        rowsAdapter.add(ListRow(gridHeader, gridAdapter))

        // Each local-media row always holds at least one card. An empty result gets a placeholder
        // Movie with a negative id (-200, -201 or -202), which the click listener refuses to play.
        val videos = MovieList.getLocalVideos()
        val videoAdapter = ArrayObjectAdapter(cardPresenter)
        if (videos.isEmpty()) videoAdapter.add(Movie(id = -200, title = "Thư mục trống", backgroundImageUrl = "", cardImageUrl = "", description = "Không tìm thấy video nào trên máy"))
        else videos.forEach { videoAdapter.add(it) }
        rowsAdapter.add(ListRow(IconHeaderItem(200, "VIDEO", R.drawable.ic_video), videoAdapter))

        val images = MovieList.getLocalImages()
        val imageAdapter = ArrayObjectAdapter(cardPresenter)
        if (images.isEmpty()) imageAdapter.add(Movie(id = -201, title = "Thư mục trống", backgroundImageUrl = "", cardImageUrl = "", description = "Không tìm thấy hình ảnh nào trên máy"))
        else images.forEach { imageAdapter.add(it) }
        rowsAdapter.add(ListRow(IconHeaderItem(201, "HÌNH ẢNH", R.drawable.ic_image), imageAdapter))

        val audios = MovieList.getLocalAudios()
        val audioAdapter = ArrayObjectAdapter(cardPresenter)
        if (audios.isEmpty()) audioAdapter.add(Movie(id = -202, title = "Thư mục trống", backgroundImageUrl = "", cardImageUrl = "", description = "Không tìm thấy tệp nhạc nào trên máy"))
        else audios.forEach { audioAdapter.add(it) }
        rowsAdapter.add(ListRow(IconHeaderItem(202, "ÂM THANH", R.drawable.ic_music), audioAdapter))

        // The new adapter is installed before the selection reset and the home-channel update, so
        // both act on the rebuilt rows.
        adapter = rowsAdapter
        startEntranceTransition()
        // Every rebuild moves the selection back to the first row, whether that row is favorites
        // or the first category.
        if (rowsAdapter.size() > 0) setSelectedPosition(0, true)
        
        // Cập nhật kênh cho TV Launcher
        TvHomeManager.updateHomeChannels(requireActivity())

        // The isStartup flag is cleared on the first rebuild, so auto-resume happens at most once
        // per process even though rebuildAdapter runs many times.
        if (MovieList.isStartup) {
            MovieList.isStartup = false
            // The history list is read under its own lock, and its first entry is taken as the
            // most recent. An empty history gives null, so nothing is resumed.
            val lastUrl = synchronized(MovieList.getHistoryMovies()) { MovieList.getHistoryMovies().firstOrNull()?.videoUrl }
            // The last URL is looked up among both playlist channels and local media. If neither
            // list has the URL, nothing is started.
            val lastMovie = (MovieList.getMovies() + MovieList.localMedia).find { it.videoUrl == lastUrl }
            // Playback is launched after a 1000 ms delay, and only if the fragment is still
            // attached when the delay ends.
            lastMovie?.let { m -> mHandler.postDelayed({ if(isAdded) startActivity(Intent(requireActivity(), PlaybackActivity::class.java).apply { putExtra("Movie", m) }) }, 1000) }
        }
    }

    // Hộp thoại ẩn/hiện nhóm
    private fun showCategoryVisibilityManager() {
        // Sorted names form the dialog's item array, so the which index in the click callback maps
        // straight onto this array.
        val categories = MovieList.getAllCategories().sorted().toTypedArray()
        if (categories.isEmpty()) {
            Toast.makeText(requireActivity(), "Chưa có danh sách nhóm!", Toast.LENGTH_SHORT).show()
            return
        }

        // A box is checked when its category is visible. The checkbox state is the inverse of
        // isCategoryHidden.
        val checkedItems = categories.map { !MovieList.isCategoryHidden(it) }.toBooleanArray()

        // Each checkbox tap calls toggleCategoryVisibility at once, instead of collecting changes
        // until Xong. The buttons only rebuild the rows.
        AlertDialog.Builder(requireActivity())
            .setTitle("Chọn nhóm kênh muốn HIỂN THỊ")
            .setMultiChoiceItems(categories, checkedItems) { _, which, isChecked ->
                // Logic: Checkbox nghĩa là showCategory
                MovieList.toggleCategoryVisibility(requireActivity(), categories[which])
            }
            .setPositiveButton("Xong") { _, _ ->
                rebuildAdapter()
                Toast.makeText(requireActivity(), "Đã cập nhật danh sách nhóm", Toast.LENGTH_SHORT).show()
            }
            .setNeutralButton("Hiện tất cả") { _, _ ->
                categories.forEach { if (MovieList.isCategoryHidden(it)) MovieList.toggleCategoryVisibility(requireActivity(), it) }
                // "Hiện tất cả" toggles only the hidden categories, since toggling a visible one
                // would hide it.
                rebuildAdapter()
            }
            .show()
    }

    /**
     * With no sources saved, this goes straight to the add-source flow instead of showing an empty
     * list.
     */
    private fun showSourceSelector() {
        val sources = MovieList.getSources(); if (sources.isEmpty()) { showAddSourceDialog(); return }
        val sourceNames = sources.map { it.name }.toTypedArray()
        // getCurrentSourceIndex preselects the active source. Choosing one dismisses the dialog,
        // switches the source, then reloads through loadRows, which fetches movies and rebuilds
        // the rows.
        AlertDialog.Builder(requireActivity()).setTitle("Chọn nguồn TV").setSingleChoiceItems(sourceNames, MovieList.getCurrentSourceIndex()) { dialog, which ->
            dialog.dismiss(); MovieList.switchSource(requireActivity(), which) { mHandler.post { loadRows() } }
        }.setNegativeButton("Hủy", null).show()
    }

    /**
     * Lists each source as name plus URL. A tap asks for confirmation before deleting by list
     * index.
     */
    private fun showSourceManager() {
        val sources = MovieList.getSources(); if (sources.isEmpty()) { Toast.makeText(requireActivity(), "Chưa có nguồn nào!", Toast.LENGTH_SHORT).show(); return }
        val sourceNames = sources.map { "${it.name}\n${it.url}" }.toTypedArray()
        // sources is captured when the dialog opens, so the confirmation text and the index passed
        // to deleteSource both refer to that snapshot.
        AlertDialog.Builder(requireActivity()).setTitle("Quản lý nguồn (Nhấn để xóa)").setItems(sourceNames) { _, which ->
            AlertDialog.Builder(requireActivity()).setTitle("Xác nhận xóa").setMessage("Bạn có chắc chắn muốn xóa nguồn: ${sources[which].name}?")
                .setPositiveButton("Xóa") { _, _ -> MovieList.deleteSource(requireActivity(), which); Toast.makeText(requireActivity(), "Đã xóa nguồn", Toast.LENGTH_SHORT).show(); loadRows() }
                .setNegativeButton("Hủy", null).show()
        }.setNegativeButton("Đóng", null).show()
    }

    /**
     * Every add-source request passes through the license check. The progress dialog cannot be
     * cancelled, and it stays up until the callback runs.
     */
    private fun showAddSourceDialog() {
        val progress = ProgressDialog(requireActivity()).apply {
            setMessage("Đang tải...")
            setCancelable(false)
            show()
        }
        
        // The callback returns early if the fragment was detached. Otherwise it dismisses the
        // progress dialog and routes on the returned status.
        LicenseManager.checkLicense(requireActivity()) { status ->
            if (!isAdded) return@checkLicense
            progress.dismiss()
            
            // APPROVED opens the real add-source form, PENDING shows a retry dialog, and
            // NOT_REGISTERED shows the generic error dialog that leads to the feedback form.
            when (status) {
                LicenseManager.LicenseStatus.APPROVED -> showActualAddSourceDialog()
                LicenseManager.LicenseStatus.PENDING -> showPendingDialog()
                LicenseManager.LicenseStatus.NOT_REGISTERED -> showFakeErrorDialog()
            }
        }
    }
    
    /**
     * Its "Liên hệ" button opens showFeedbackDialog, which is the only path here that calls
     * registerDevice.
     */
    private fun showFakeErrorDialog() {
        AlertDialog.Builder(requireActivity())
            .setTitle("Đã xảy ra lỗi")
            .setMessage("Đã xảy ra lỗi không mong muốn, tính năng hiện không khả dụng.\n\nVui lòng liên hệ nhà phát triển để được hỗ trợ.")
            .setCancelable(true)
            .setPositiveButton("Liên hệ") { _, _ -> showFeedbackDialog() }
            .setNegativeButton("Đóng", null)
            .show()
    }
    
    /**
     * The text typed in the feedback field is what registerDevice receives. loadDeviceName
     * prefills it with the last stored value.
     */
    private fun showFeedbackDialog() {
        val activity = requireActivity()
        LicenseManager.getDeviceId(activity)
        val lastDeviceName = LicenseManager.loadDeviceName(activity)
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(50, 30, 50, 20)
        }
        val label = TextView(activity).apply {
            text = "Hãy để lại thông tin để nhà phát triển kiểm tra và phản hồi sớm nhất:"
            setTextColor(Color.parseColor("#CCCCCC"))
            textSize = 13f
            setPadding(0, 0, 0, 16)
        }
        layout.addView(label)
        val deviceNameInput = EditText(activity).apply {
            hint = "Nhập nội dung phản hồi..."
            setText(lastDeviceName)
            inputType = InputType.TYPE_CLASS_TEXT
            maxLines = 1
            isSingleLine = true
        }
        layout.addView(deviceNameInput)
        
        AlertDialog.Builder(activity)
            .setTitle("Gửi phản hồi")
            .setView(layout)
            .setPositiveButton("Gửi") { _, _ ->
                val feedback = deviceNameInput.text.toString().trim()
                // AlertDialog closes on any positive click, so empty input reopens a fresh dialog
                // after the toast instead of keeping this one.
                if (feedback.isEmpty()) {
                    Toast.makeText(activity, "Vui lòng nhập nội dung!", Toast.LENGTH_SHORT).show()
                    showFeedbackDialog()
                    return@setPositiveButton
                }
                val progress = ProgressDialog(activity).apply {
                    setMessage("Đang gửi...")
                    setCancelable(false)
                    show()
                }
                // The result callback checks isAdded before touching dialogs. On failure it offers
                // "Thử lại", which restarts the whole feedback dialog.
                LicenseManager.registerDevice(activity, feedback) { success ->
                    if (isAdded) {
                        progress.dismiss()
                        if (success) {
                            AlertDialog.Builder(activity)
                                .setTitle("Đã gửi")
                                .setMessage("Cảm ơn bạn đã phản hồi! Nhà phát triển sẽ kiểm tra và liên hệ lại sớm nhất có thể.")
                                .setPositiveButton("OK", null).show()
                        } else {
                            AlertDialog.Builder(activity)
                                .setTitle("Gửi thất bại")
                                .setMessage("Không thể gửi phản hồi lúc này.\n\nVui lòng kiểm tra kết nối mạng và thử lại sau.")
                                .setPositiveButton("Thử lại") { _, _ -> showFeedbackDialog() }
                                .setNegativeButton("Đóng", null).show()
                        }
                    }
                }
            }
            .setNegativeButton("Huỷ", null)
            .show()
    }
    
    /**
     * "Thử lại" reruns the full license check through showAddSourceDialog, so a status that has
     * changed since is picked up.
     */
    private fun showPendingDialog() {
        AlertDialog.Builder(requireActivity())
            .setTitle("Đã gửi")
            .setMessage("Cảm ơn bạn đã phản hồi! Chúng tôi đã ghi nhận và đang kiểm tra sự cố.\n\nVui lòng thử lại sau ít phút.")
            .setPositiveButton("Thử lại") { _, _ -> showAddSourceDialog() }
            .setNegativeButton("Đóng", null)
            .show()
    }
    
    private fun showRegistrationDialog() {
        showFakeErrorDialog()
    }

    /**
     * Builds the add-source form: name and URL fields, then a button that hands off to
     * MainActivity's file picker for a local .m3u file.
     */
    private fun showActualAddSourceDialog() {
        val layout = LinearLayout(requireActivity()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 20, 40, 20)
        }
        val nameInput = EditText(requireActivity()).apply {
            hint = "Tên nguồn"
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_NEXT
            maxLines = 1
            isSingleLine = true
        }
        val urlInput = EditText(requireActivity()).apply {
            hint = "URL"
            // The URL field starts with a prefix, and setSelection below puts the cursor after it
            // so typing continues the address.
            setText("https://byvn.net/")
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_DONE
            maxLines = 1
            isSingleLine = true
            setSelection(text.length)
        }
        layout.addView(nameInput)
        layout.addView(urlInput)

        val separator = TextView(requireActivity()).apply {
            text = "--- HOẶC ---"
            gravity = android.view.Gravity.CENTER
            setPadding(0, 10, 0, 10)
        }
        layout.addView(separator)

        // The cast is safe-called, so the button does nothing when the host activity is not
        // MainActivity.
        val localFileBtn = Button(requireActivity()).apply {
            text = "📁 Chọn file .m3u từ máy"
            setOnClickListener {
                (requireActivity() as? MainActivity)?.openFilePicker()
            }
        }
        layout.addView(localFileBtn)

        AlertDialog.Builder(requireActivity()).setTitle("Thêm nguồn mới").setView(layout)
            .setPositiveButton("Lưu và Mở") { _, _ ->
                val n = nameInput.text.toString(); val u = urlInput.text.toString()
                // If the name or URL is empty, the button just closes the dialog with no message
                // and nothing is saved.
                if (n.isNotEmpty() && u.isNotEmpty()) {
                    val dlg = ProgressDialog(requireActivity()).apply { setMessage("Đang kiểm tra..."); show() }
                    // The fourth argument is true for "Lưu và Mở" and false for "Chỉ Lưu". The
                    // validation callback is moved onto the UI thread before dismissing the
                    // progress dialog.
                    MovieList.addSource(requireActivity(), n, u, true) { valid ->
                        activity?.runOnUiThread { 
                            dlg.dismiss()
                            // A valid source triggers a movie fetch and then loadRows, which
                            // fetches again and rebuilds.
                            if (valid) MovieList.getMovies { loadRows() } 
                            else Toast.makeText(requireActivity(), "URL không hợp lệ!", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            .setNeutralButton("Chỉ Lưu") { _, _ -> 
                val n = nameInput.text.toString(); val u = urlInput.text.toString()
                if (n.isNotEmpty() && u.isNotEmpty()) {
                    val dlg = ProgressDialog(requireActivity()).apply { setMessage("Đang kiểm tra..."); show() }
                    // Same validation path as above, but with false passed. A valid result only
                    // shows a confirmation toast, and the rows are not reloaded.
                    MovieList.addSource(requireActivity(), n, u, false) { valid ->
                        activity?.runOnUiThread { 
                            dlg.dismiss()
                            if (valid) Toast.makeText(requireActivity(), "Đã lưu nguồn!", Toast.LENGTH_SHORT).show()
                            else Toast.makeText(requireActivity(), "URL không hợp lệ!", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            .setNegativeButton("Hủy", null).show()
    }

    /**
     * Clicks on Movie cards start PlaybackActivity only when the id is 0 or more, so the
     * negative-id placeholders do nothing. SettingItem clicks are routed by text.
     */
    private fun setupEventListeners() {
        setOnItemViewClickedListener { _, item, _, _ ->
            if (item is Movie) { if (item.id >= 0) startActivity(Intent(activity, PlaybackActivity::class.java).apply { putExtra("Movie", item) }) }
            else if (item is SettingItem) {
                val text = item.text
                // The order of these checks matters. "Nguồn:" is tested first so a source name
                // inside the status tile cannot match a later keyword. contains() is
                // case-sensitive, so "cập nhật" matches "Kiểm tra cập nhật" but not "Cập nhật dữ
                // liệu nguồn", which is caught by "dữ liệu nguồn". The version tile matches no
                // branch.
                when {
                    text.contains("Nguồn:") -> showSourceSelector()
                    text.contains("Thêm nguồn") -> showAddSourceDialog()
                    text.contains("Quản lý nguồn") -> showSourceManager()
                    text.contains("Ẩn/Hiện nhóm") -> showCategoryVisibilityManager()
                    text.contains("dữ liệu nguồn") -> refreshSourceData()
                    // The UI mode is saved before recreate(), so the recreated activity can read
                    // the new mode.
                    text.contains("Mobile") -> { MovieList.setUiMode(requireActivity(), "mobile"); requireActivity().recreate() }
                    text.contains("cập nhật") -> UpdateManager.checkUpdate(requireActivity(), "example-dev/tv-app", true)
                }
            }
        }
    }

    /**
     * An empty result counts as failure and leaves the current rows in place. A non-empty one
     * rebuilds and reports the channel count.
     */
    private fun refreshSourceData() {
        Toast.makeText(requireActivity(), "Đang cập nhật dữ liệu...", Toast.LENGTH_SHORT).show()
        MovieList.getMovies { movies ->
            mHandler.post {
                if (isAdded) {
                    if (movies.isNotEmpty()) {
                        Toast.makeText(requireActivity(), "✅ Đã cập nhật ${movies.size} kênh", Toast.LENGTH_SHORT).show()
                        rebuildAdapter()
                    } else Toast.makeText(requireActivity(), "❌ Không thể cập nhật!", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    companion object {
        private const val TAG = "MainFragment"
    }

    /**
     * A HeaderItem that also carries a drawable id. IconHeaderPresenter shows an icon only for
     * headers of this type, so category rows built with plain HeaderItem get none.
     */
    private class IconHeaderItem(id: Long, name: String, val iconRes: Int) : HeaderItem(id, name)
    /**
     * Inner class, so it holds a reference to the fragment. It lays the default header view out
     * horizontally, puts an icon in front of it, and restyles text and icon on focus and
     * selection.
     */
    inner class IconHeaderPresenter : RowHeaderPresenter() {
        override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
            val holder = super.onCreateViewHolder(parent)
            val layout = holder.view as LinearLayout; layout.orientation = LinearLayout.HORIZONTAL
            val icon = ImageView(parent.context).apply {
                id = View.generateViewId()
                // The 16 dp icon size is converted to pixels. At density 2.0 that is 32 px square,
                // with a 16 px end margin from the 8 dp margin.
                val s = (16 * parent.context.resources.displayMetrics.density).toInt()
                layoutParams = LinearLayout.LayoutParams(s, s).apply { marginEnd = (8 * parent.context.resources.displayMetrics.density).toInt(); gravity = android.view.Gravity.CENTER_VERTICAL }
                scaleType = ImageView.ScaleType.FIT_CENTER
                colorFilter = android.graphics.PorterDuffColorFilter(android.graphics.Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN)
                background = null; setPadding(0, 0, 0, 0)
            }
            // The icon is inserted at index 0. onBindViewHolder and the focus handlers rely on
            // child 0 being this ImageView.
            layout.addView(icon, 0); return holder
        }
        /**
         * Assumes every item is a ListRow. The header text is read before super binds the view.
         */
        override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
            val titleStr = (item as ListRow).headerItem.name ?: ""
            val layout = viewHolder.view as LinearLayout
            val icon = layout.getChildAt(0) as ImageView
            super.onBindViewHolder(viewHolder, item)
            val headerItem = item.headerItem
            // Non-icon headers hide the icon with GONE, so the text takes its place.
            if (headerItem is IconHeaderItem) {
                val isTvHeader = titleStr.uppercase().contains("HS TIVI")
                icon.visibility = View.VISIBLE
                icon.setImageResource(headerItem.iconRes)
                val density = layout.context.resources.displayMetrics.density
                // A header whose text contains "HS TIVI" gets a 32 dp untinted icon and is not
                // focusable. Every other icon header is 16 dp and focusable.
                if (isTvHeader) {
                    val iconPx = (32 * density).toInt()
                    icon.layoutParams = LinearLayout.LayoutParams(iconPx, iconPx).apply { marginEnd = (8 * density).toInt(); gravity = android.view.Gravity.CENTER_VERTICAL }
                    icon.colorFilter = null; layout.isFocusable = false; layout.isFocusableInTouchMode = false
                } else {
                    val iconPx = (16 * density).toInt()
                    icon.layoutParams = LinearLayout.LayoutParams(iconPx, iconPx).apply { marginEnd = (8 * density).toInt(); gravity = android.view.Gravity.CENTER_VERTICAL }
                    // Headers whose uppercased text contains "THÍCH" keep a red tint. All other
                    // icons start white.
                    icon.colorFilter = if (titleStr.uppercase().contains("THÍCH")) android.graphics.PorterDuffColorFilter(android.graphics.Color.RED, android.graphics.PorterDuff.Mode.SRC_IN) else android.graphics.PorterDuffColorFilter(android.graphics.Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN)
                    layout.isFocusable = true; layout.isFocusableInTouchMode = true
                }
            } else icon.visibility = View.GONE
            // Backgrounds are cleared on both the view and the layout so the default header
            // highlight does not show behind the text.
            layout.alpha = 1.0f; viewHolder.view.background = null; viewHolder.view.setBackgroundColor(android.graphics.Color.TRANSPARENT); layout.background = null; layout.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            // On focus, text turns bold orange and the icon orange, except favorites, which stay
            // red. On blur, text goes back to normal light grey and the icon to white. The
            // row_header TextView is found by resource name, and a missing id leaves tv null so
            // only the icon changes.
            layout.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                val tvId = layout.context.resources.getIdentifier("row_header", "id", layout.context.packageName)
                val tv = if (tvId != 0) layout.findViewById<TextView>(tvId) else null
                val ico = layout.getChildAt(0) as? ImageView
                if (hasFocus) { tv?.setTypeface(null, android.graphics.Typeface.BOLD); tv?.setTextColor(android.graphics.Color.parseColor("#FF9800"))
                    if (ico?.visibility == View.VISIBLE) { if (tv?.text?.toString()?.uppercase()?.contains("THÍCH") == true) ico.colorFilter = android.graphics.PorterDuffColorFilter(android.graphics.Color.RED, android.graphics.PorterDuff.Mode.SRC_IN) else ico.colorFilter = android.graphics.PorterDuffColorFilter(android.graphics.Color.parseColor("#FF9800"), android.graphics.PorterDuff.Mode.SRC_IN) }
                } else { tv?.setTypeface(null, android.graphics.Typeface.NORMAL); tv?.setTextColor(android.graphics.Color.parseColor("#EEEEEE"))
                    if (ico?.visibility == View.VISIBLE) { if (tv?.text?.toString()?.uppercase()?.contains("THÍCH") == true) ico.colorFilter = android.graphics.PorterDuffColorFilter(android.graphics.Color.RED, android.graphics.PorterDuff.Mode.SRC_IN) else ico.colorFilter = android.graphics.PorterDuffColorFilter(android.graphics.Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN) }
                }
            }
        }
        /**
         * Runs as the headers panel animates. Above a select level of 0.5 the header is styled
         * bold orange at full alpha, and at or below 0.5 it is normal light grey at 0.7 alpha. A
         * header containing "HS TIVI" always stays bold white and untinted.
         */
        override fun onSelectLevelChanged(viewHolder: RowHeaderPresenter.ViewHolder) {
            super.onSelectLevelChanged(viewHolder)
            val layout = viewHolder.view as LinearLayout
            val tvId = layout.context.resources.getIdentifier("row_header", "id", layout.context.packageName)
            val tv = if (tvId != 0) layout.findViewById<TextView>(tvId) else null
            val ico = layout.getChildAt(0) as? ImageView
            layout.setBackgroundColor(android.graphics.Color.TRANSPARENT); layout.background = null; tv?.setBackgroundColor(android.graphics.Color.TRANSPARENT); tv?.background = null
            // Every child's background is cleared, not just the text's, so no highlight drawable
            // is left on the icon either.
            for (i in 0 until layout.childCount) { layout.getChildAt(i)?.background = null; layout.getChildAt(i)?.setBackgroundColor(android.graphics.Color.TRANSPARENT) }
            val headerText = tv?.text?.toString()?.uppercase()
            val isFavorite = headerText?.contains("THÍCH") == true; val isTvName = headerText?.contains("HS TIVI") == true
            if (isTvName) { tv?.setTypeface(null, android.graphics.Typeface.BOLD); tv?.setTextColor(android.graphics.Color.WHITE); layout.alpha = 1.0f; ico?.colorFilter = null }
            else if (viewHolder.selectLevel > 0.5f) { tv?.setTypeface(null, android.graphics.Typeface.BOLD); tv?.setTextColor(android.graphics.Color.parseColor("#FF9800")); layout.alpha = 1.0f; if (ico?.visibility == View.VISIBLE) { if (isFavorite) ico.colorFilter = android.graphics.PorterDuffColorFilter(android.graphics.Color.RED, android.graphics.PorterDuff.Mode.SRC_IN) else ico.colorFilter = android.graphics.PorterDuffColorFilter(android.graphics.Color.parseColor("#FF9800"), android.graphics.PorterDuff.Mode.SRC_IN) }
            } else { tv?.setTypeface(null, android.graphics.Typeface.NORMAL); tv?.setTextColor(android.graphics.Color.parseColor("#EEEEEE")); layout.alpha = 0.7f; if (ico?.visibility == View.VISIBLE) { if (isFavorite) ico.colorFilter = android.graphics.PorterDuffColorFilter(android.graphics.Color.RED, android.graphics.PorterDuff.Mode.SRC_IN) else ico.colorFilter = android.graphics.PorterDuffColorFilter(android.graphics.Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN) } }
        }
    }

    /**
     * A settings tile: an icon resource plus display text. The text doubles as the click-routing
     * key in setupEventListeners.
     */
    private data class SettingItem(val iconRes: Int, val text: String)
    /**
     * Draws each settings tile as a fixed-size vertical box with a white-tinted icon above bold
     * centred text. The background swaps colour on focus.
     */
    private inner class GridItemPresenter : Presenter() {
        /**
         * 0 means the colours are not loaded yet. They are read from resources on the first
         * onCreateViewHolder and reused after that.
         */
        private var sDefaultBackgroundColor = 0; private var sSelectedBackgroundColor = 0
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            if (sDefaultBackgroundColor == 0) { sDefaultBackgroundColor = ContextCompat.getColor(parent.context, R.color.default_background); sSelectedBackgroundColor = ContextCompat.getColor(parent.context, R.color.selected_background) }
            val layout = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL; gravity = android.view.Gravity.CENTER
                val d = parent.context.resources.displayMetrics.density
                // The tile is 190 x 159 dp. At density 1.5 that is 285 x 238 px, because toInt
                // truncates 238.5.
                val pxW = (190 * d).toInt(); val pxH = (159 * d).toInt()
                layoutParams = ViewGroup.LayoutParams(pxW, pxH); isFocusable = true; isFocusableInTouchMode = true; setBackgroundColor(sDefaultBackgroundColor); setPadding(16, 16, 16, 16)
                onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> v.setBackgroundColor(if (hasFocus) sSelectedBackgroundColor else sDefaultBackgroundColor) }
            }
            val icon = ImageView(parent.context).apply { 
                layoutParams = LinearLayout.LayoutParams((48 * parent.context.resources.displayMetrics.density).toInt(), (48 * parent.context.resources.displayMetrics.density).toInt()).apply { bottomMargin = (8 * parent.context.resources.displayMetrics.density).toInt() }
                scaleType = ImageView.ScaleType.FIT_CENTER; colorFilter = android.graphics.PorterDuffColorFilter(android.graphics.Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN)
            }
            // maxLines 4 leaves room for the three-line source status tile; longer text is
            // ellipsized at the end.
            val text = TextView(parent.context).apply { setTextColor(android.graphics.Color.WHITE); gravity = android.view.Gravity.CENTER; textSize = 14f; setTypeface(null, android.graphics.Typeface.BOLD); maxLines = 4; ellipsize = TextUtils.TruncateAt.END }
            layout.addView(icon); layout.addView(text); return ViewHolder(layout)
        }
        /**
         * The binding relies on onCreateViewHolder's layout, with the icon at child 0 and the text
         * at child 1.
         */
        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) { val i = item as SettingItem; val layout = viewHolder.view as LinearLayout; val icon = layout.getChildAt(0) as ImageView; val text = layout.getChildAt(1) as TextView; icon.setImageResource(i.iconRes); text.text = i.text }
        override fun onUnbindViewHolder(viewHolder: ViewHolder) {}
    }
}
