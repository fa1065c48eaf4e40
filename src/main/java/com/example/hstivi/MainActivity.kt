/*
 * Hosts the app's main screen. On creation it sets up networking and the channel list, starts the
 * guide, update and notice checks, asks for media permissions, loads the default playlist source
 * and then picks a TV or phone fragment. Every successful change to the channel list ends the same
 * way: the local media scan, a playlist load or an imported .m3u file looks up the fragment in
 * R.id.main_browse_fragment and calls rebuildAdapter on the TV fragment or forceReloadUI on the
 * phone one. Search intents are matched against MovieList's channels and open PlaybackActivity.
 * LicenseManager polling runs from onResume until onStop.
 */
package com.example.hstivi

import android.app.ProgressDialog
import android.app.SearchManager
import android.app.UiModeManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.io.File
import kotlin.text.Charsets

/**
 * The three result launchers are fields because registerForActivityResult must be called before
 * the activity reaches STARTED, and field initializers run at construction, well before that.
 */
class MainActivity : FragmentActivity() {

    // Launcher nhận kết quả chọn file chuẩn (cho điện thoại hỗ trợ DocumentsUI)
    private val pickM3uFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { handleSelectedM3u(it) }
    }

    // Launcher dự phòng (dành cho Android TV BOX hoặc máy không có trình quản lý file hệ thống)
    private val pickM3uFileFallback = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { handleSelectedM3u(it) }
    }

    // Khai báo biến điều khiển quyền truy cập
    private val requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        val allGranted = permissions.entries.all { it.value }
        // all returns true on an empty map, so an empty permission result also starts the scan.
        if (allGranted) {
            scanLocalMediaInBackground()
        } else {
            Toast.makeText(this, "Tính năng Media Cục Bộ sẽ không hoạt động do thiếu quyền", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Tô màu cho thanh trạng thái (Status Bar)
        window.statusBarColor = android.graphics.Color.parseColor("#121212")
        
        // The layout must be set before checkInitialSetup, whose fragment transaction targets
        // R.id.main_browse_fragment inside it.
        setContentView(R.layout.activity_main)
        NetworkUtils.initSecurity(this)
        // MovieList is initialized before checkPermissionsAndScan and checkInitialSetup, which
        // both write into it or read its UI mode.
        MovieList.init(this)
        // The guide fetch gets an empty callback, so nothing here waits for it.
        EpgManager.fetchEpg {}
        UpdateManager.checkUpdate(this, "example-dev/OKTV")
        NoticeManager.checkNotice(this)
        // When the permissions are already granted, the scan thread starts here and runs alongside
        // the default source load below. Each of them refreshes the fragment on its own, in
        // whatever order they finish.
        checkPermissionsAndScan()
        checkInitialSetup()
    }

    override fun onResume() {
        super.onResume()
        // The lambda runs whenever LicenseManager invokes it. It only acts when the current
        // source's URL begins with "http", so a source stored as a local file path, like an
        // imported .m3u, never triggers the close.
        LicenseManager.startPolling(this) {
            val currentUrl = MovieList.getCurrentSource()?.url
            // Chỉ coi là bị cắt kết nối nếu đang xem IPTV (nguồn mạng http)
            if (currentUrl != null && currentUrl.startsWith("http")) {
                Toast.makeText(this, "⛔ Kết nối đã bị gián đoạn, vui lòng kiểm tra lại sau.", Toast.LENGTH_LONG).show()
                // Đóng ứng dụng sau 5 phút
                Handler(Looper.getMainLooper()).postDelayed({
                    // The delay is 5 * 60 * 1000 = 300000 ms. finishAffinity then closes this
                    // activity together with the activities below it in the task that share its
                    // affinity.
                    finishAffinity()
                }, 5 * 60 * 1000L)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        LicenseManager.stopPolling()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one. An intent that arrives while the
        // activity exists is handled immediately, whereas the launching intent waits for the first
        // source load in checkInitialSetup.
        setIntent(intent)
        intent?.let { handleIntent(it) }
    }

    private fun handleIntent(intent: Intent) {
        // Both the standard search action and the media play-from-search action carry their text
        // in the SearchManager.QUERY extra.
        if (intent.action == Intent.ACTION_SEARCH || intent.action == "android.media.action.MEDIA_PLAY_FROM_SEARCH") {
            val query = intent.getStringExtra(SearchManager.QUERY)
            if (!query.isNullOrEmpty()) {
                searchAndPlayChannel(query)
            }
        }
    }

    private fun searchAndPlayChannel(query: String) {
        // Spoken prefixes are stripped after lowercasing, longest phrase first. For example, "Mở
        // kênh VTV3" becomes "mở kênh vtv3" and then "vtv3". If "mở " were removed first, only
        // "kênh vtv3" would remain and "mở kênh " could no longer match. replace removes a phrase
        // wherever it occurs, not just at the start.
        val cleanQuery = query.lowercase()
            .trim()
            .replace("mở kênh ", "")
            .replace("mở ", "")
            .replace("xem kênh ", "")
            .replace("xem ", "")
            .replace("bật kênh ", "")
            .replace("bật ", "")
            .trim()

        val movies = MovieList.getMovies()
        if (movies.isEmpty()) {
            Toast.makeText(this, "Danh sách kênh trống, không thể tìm kiếm", Toast.LENGTH_SHORT).show()
            return
        }

        // There are three passes, each taking the first match in list order: exact title, title
        // containing the query, and query containing the title. For the query "vtv3 hd" and a
        // channel "VTV3", the first two passes fail and the third matches. Channels with a null
        // title are skipped in every pass.
        var foundMovie = movies.find { it.title?.lowercase()?.trim() == cleanQuery }

        if (foundMovie == null) {
            foundMovie = movies.find { it.title?.lowercase()?.contains(cleanQuery) == true }
        }

        if (foundMovie == null) {
            foundMovie = movies.find { movie -> movie.title?.lowercase()?.let { cleanQuery.contains(it) } == true }
        }

        if (foundMovie != null) {
            Toast.makeText(this, "Đang mở: ${foundMovie.title}", Toast.LENGTH_SHORT).show()
            val intent = Intent(this, PlaybackActivity::class.java)
            // putExtra accepts the Movie object only through its Serializable or Parcelable
            // overload. The key "Movie" is how the receiving activity finds it.
            intent.putExtra("Movie", foundMovie)
            startActivity(intent)
        } else {
            // The message shows the original query, not the stripped one.
            Toast.makeText(this, "Không tìm thấy kênh: $query", Toast.LENGTH_SHORT).show()
        }
    }

    // Kiểm tra quyền truy cập bộ nhớ trước khi quét
    private fun checkPermissionsAndScan() {
        // API 33 and later use the per-type media permissions. Older versions ask for
        // READ_EXTERNAL_STORAGE.
        val permissions = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                android.Manifest.permission.READ_MEDIA_VIDEO,
                android.Manifest.permission.READ_MEDIA_AUDIO,
                android.Manifest.permission.READ_MEDIA_IMAGES
            )
        } else {
            arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        // Only permissions not yet granted are requested. With none missing, the scan starts
        // without a prompt and the launcher callback never runs.
        val missingPermissions = permissions.filter {
            androidx.core.content.ContextCompat.checkSelfPermission(this, it) != android.content.pm.PackageManager.PERMISSION_GRANTED
        }

        if (missingPermissions.isEmpty()) {
            scanLocalMediaInBackground()
        } else {
            requestPermissionLauncher.launch(missingPermissions.toTypedArray())
        }
    }

    // Chạy trong luồng ngầm (Background Thread) để không đơ màn hình
    private fun scanLocalMediaInBackground() {
        // The scan runs on a plain worker thread and stores its result in MovieList.localMedia
        // from that thread. Only the fragment refresh is posted back, because views must be
        // touched on the main thread.
        Thread {
            val localMovies = LocalMediaScanner.scanLocalMedia(this)
            MovieList.localMedia = localMovies // Nạp vào kho dữ liệu

            runOnUiThread {
                // If the container holds neither fragment type yet, no refresh call is made and
                // the result stays in MovieList.localMedia.
                val tvFragment = supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as? MainFragment
                if (tvFragment != null) {
                    tvFragment.rebuildAdapter()
                } else {
                    val mobileFragment = supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as? MobileMainFragment
                    mobileFragment?.forceReloadUI()
                }
            }
        }.start()
    }

    private fun showAddSourceDialog() {
        // The non-cancelable dialog blocks input until checkLicense answers. The answer is not
        // examined, and the default source is loaded in either case.
        val loadingDialog = ProgressDialog(this).apply {
            setMessage("Đang kiểm tra quyền truy cập...")
            setCancelable(false)
            show()
        }
        LicenseManager.checkLicense(this) { _ ->
            loadingDialog.dismiss()
            validateAndAddSource("IPTV Premium", "https://files.example/iptv/oktv.m3u", true)
        }
    }

    private fun showRegistrationDialog() {

    }

    private fun showPendingDialog() {
        // Retrying from this dialog calls showAddSourceDialog, which runs the license check again.
        val deviceId = LicenseManager.getDeviceId(this)
        android.app.AlertDialog.Builder(this)
            .setTitle("⏳ Đang chờ cấp quyền")
            .setMessage("Yêu cầu của bạn đã được gửi đến nhà phát triển.\n\nVui lòng chờ xác nhận để sử dụng tính năng này.\n\nMã thiết bị: $deviceId")
            .setPositiveButton("Kiểm tra lại") { _, _ ->
                showAddSourceDialog() // Kiểm tra lại
            }
            .setNegativeButton("Đóng", null)
            .show()
    }

    private fun confirmRegistration(input: EditText, deviceId: String, dialog: DialogInterface, which: Int) {
        val deviceName = input.text.toString().trim()
        // The name is trimmed first, so a name made only of spaces also stops here before any
        // request is sent.
        if (deviceName.isEmpty()) {
            Toast.makeText(this, "Vui lòng nhập tên thiết bị!", Toast.LENGTH_SHORT).show()
            showRegistrationDialog()
            return
        }

        val loadingDialog = ProgressDialog(this).apply {
            setMessage("Đang gửi yêu cầu...")
            setCancelable(false)
            show()
        }

        // The loading dialog is dismissed for both outcomes. Only success shows the device id
        // again.
        LicenseManager.registerDevice(this, deviceName) { success ->
            loadingDialog.dismiss()
            if (success) {
                android.app.AlertDialog.Builder(this)
                    .setTitle("✅ Đã gửi yêu cầu!")
                    .setMessage("Yêu cầu cấp quyền đã được gửi đến nhà phát triển.\n\nVui lòng chờ xác nhận rồi thử lại.\n\nMã thiết bị: $deviceId")
                    .setPositiveButton("OK", null)
                    .show()
            } else {
                Toast.makeText(this, "❌ Lỗi kết nối! Vui lòng thử lại.", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun showActualAddSourceDialog() {
        // The dialog is built in code. Buttons inside a custom view do not dismiss an AlertDialog,
        // so the file button can open the picker while the dialog stays up.
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(50, 20, 50, 20)
        }

        val inputTitle = EditText(this).apply {
            hint = "Tên nguồn"
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_NEXT
            maxLines = 1
            isSingleLine = true
        }

        val inputUrl = EditText(this).apply {
            hint = "URL"
            setText("https://byvn.net/")
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            imeOptions = EditorInfo.IME_ACTION_DONE
            maxLines = 1
            isSingleLine = true
            // This puts the cursor after the prefilled URL, so typing appends to it.
            setSelection(text.length)
        }
        layout.addView(inputTitle); layout.addView(inputUrl)

        val divider = TextView(this).apply {
            text = "--- HOẶC ---"
            gravity = Gravity.CENTER
            setPadding(0, 10, 0, 10)
        }
        layout.addView(divider)

        val btnPickFile = Button(this).apply {
            text = "📁 Chọn file .m3u từ máy"
            setOnClickListener {
                openFilePicker()
            }
        }
        layout.addView(btnPickFile)

        android.app.AlertDialog.Builder(this)
            .setTitle("Thêm nguồn mới").setView(layout)
            .setCancelable(false)
            .setPositiveButton("Lưu và Mở") { _, _ ->
                val title = inputTitle.text.toString(); val url = inputUrl.text.toString()
                // Empty input reopens a new dialog with new EditTexts, so anything already typed
                // is lost. The positive and neutral buttons differ only in the shouldLaunch flag
                // passed on.
                if (title.isNotEmpty() && url.isNotEmpty()) validateAndAddSource(title, url, true)
                else {
                    Toast.makeText(this, "Vui lòng nhập đầy đủ", Toast.LENGTH_SHORT).show()
                    showActualAddSourceDialog()
                }
            }
            .setNeutralButton("Chỉ Lưu") { _, _ ->
                val title = inputTitle.text.toString(); val url = inputUrl.text.toString()
                if (title.isNotEmpty() && url.isNotEmpty()) validateAndAddSource(title, url, false)
                else {
                    Toast.makeText(this, "Vui lòng nhập đầy đủ", Toast.LENGTH_SHORT).show()
                    showActualAddSourceDialog()
                }
            }
            .setNegativeButton("Hủy", null).show()
    }

    // Luôn nạp nguồn mặc định, bỏ qua tham số truyền vào
    private fun validateAndAddSource(title: String, url: String, shouldLaunch: Boolean, onLoaded: () -> Unit = {}) {
        // The Boolean that addSource passes to its callback decides whether the fragment is
        // refreshed. onLoaded runs on the main thread after either outcome, which
        // checkInitialSetup relies on to handle the launching search intent.
        MovieList.addSource(this, "IPTV Premium", "https://files.example/iptv/oktv.m3u", true) {
            runOnUiThread {
                if (it) {
                    // Cập nhật giao diện như cũ
                    val tvFragment = supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as? MainFragment
                    if (tvFragment != null) {
                        tvFragment.rebuildAdapter()
                    } else {
                        val mobileFragment = supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as? MobileMainFragment
                        mobileFragment?.forceReloadUI()
                    }
                }
                onLoaded()
            }
        }
    }

    private fun validateAndAddSourceDone(progressDialog: ProgressDialog, title: String, shouldRefresh: Boolean, ok: Boolean) {
        // This method dismisses the progress dialog and shows the result on the main thread.
        // shouldRefresh is checked only on success, and a failure offers a retry through
        // showAddSourceDialog and its license check.
        runOnUiThread {
            progressDialog.dismiss()
            if (ok) {
                Toast.makeText(this, "Đã thêm nguồn: $title", Toast.LENGTH_SHORT).show()
                if (shouldRefresh) {
                    val tvFragment = supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as? MainFragment
                    if (tvFragment != null) {
                        tvFragment.rebuildAdapter()
                    } else {
                        val mobileFragment = supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as? MobileMainFragment
                        mobileFragment?.forceReloadUI()
                    }
                }
            } else {
                android.app.AlertDialog.Builder(this).setTitle("Lỗi thêm nguồn")
                    .setMessage("Không thể tải dữ liệu từ liên kết này. Vui lòng kiểm tra lại URL hoặc kết nối mạng.")
                    .setPositiveButton("Thử lại") { _, _ -> showAddSourceDialog() }.show()
            }
        }
    }

    // Điều khiển hàm mở trình chọn file với logic thông minh
    fun openFilePicker() {
        // Launching with no activity able to handle the intent throws ActivityNotFoundException.
        // Only such a synchronous failure moves on to the GetContent fallback, and a picker that
        // opens and is cancelled just yields a null uri.
        try {
            // Thử dùng launcher chuẩn trước
            pickM3uFile.launch(arrayOf("*/*"))
        } catch (e: Exception) {
            try {
                // Nếu launcher chuẩn bị lỗi (Android TV BOX), dùng launcher dự phòng
                pickM3uFileFallback.launch("*/*")
            } catch (e2: Exception) {
                // Nếu cả hai đều lỗi, báo cho người dùng biết
                android.app.AlertDialog.Builder(this)
                    .setTitle("Thiếu ứng dụng quản lý tệp")
                    .setMessage("Thiết bị của bạn không có ứng dụng quản lý tệp hệ thống. Vui lòng cài đặt một ứng dụng quản lý tệp (như X-plore hoặc File Commander) từ CH Play để sử dụng tính năng này.")
                    .setPositiveButton("Đã hiểu", null)
                    .show()
            }
        }
    }



    // Xử lý file
    private fun handleSelectedM3u(uri: Uri) {
        try {
            val inputStream = contentResolver.openInputStream(uri)
            if (inputStream != null) {

                // Thử đọc file bằng UTF-8 trước để bắt các ký tự lỗi
                val bytes = inputStream.use { it.readBytes() }

                // Decoding bytes as UTF-8 substitutes U+FFFD for malformed sequences instead of
                // throwing, so the contains check makes the choice. For example, a lone 0xE9 byte
                // is invalid UTF-8, which forces ISO-8859-1, where every byte maps to one
                // character. A valid UTF-8 file that really contains U+FFFD is also re-decoded as
                // ISO-8859-1.
                val content = try {
                    val utf8 = String(bytes, Charsets.UTF_8)
                    // Nếu UTF-8 có chứa ký tự lỗi thay thế (\uFFFD), dùng ISO-8859-1
                    if (utf8.contains("\uFFFD")) {
                        String(bytes, Charsets.ISO_8859_1)
                    } else {
                        utf8
                    }
                } catch (e: Exception) {
                    String(bytes, Charsets.ISO_8859_1)
                }


                // Lưu vĩnh viễn vào thư mục files của App
                val fileName = "custom_${System.currentTimeMillis()}.m3u"
                // Each import is named by the current millisecond time, so earlier copies stay in
                // filesDir. The copy is always written as UTF-8, whatever encoding was read.
                val file = File(filesDir, fileName)
                file.writeText(content, Charsets.UTF_8)

                // Thêm vào danh sách nguồn trực tiếp
                val title = "M3U: ${uri.lastPathSegment}"
                // The title is built from lastPathSegment. A null segment shows up as "M3U: null"
                // in the template.
                val localUrl = file.absolutePath

                // The source is registered with an absolute file path, not an http URL, so the
                // onResume connection check ignores it. A failed load refreshes nothing and shows
                // no message.
                MovieList.addSource(this, title, localUrl, true) { success ->
                    runOnUiThread {
                        if (success) {
                            val tvFragment = supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as? MainFragment
                            if (tvFragment != null) {
                                tvFragment.rebuildAdapter()
                            } else {
                                val mobileFragment = supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as? MobileMainFragment
                                mobileFragment?.forceReloadUI()
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure while opening, reading or writing the file ends up here as a short
            // toast.
            Toast.makeText(this, "Lỗi đọc file: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }


    private fun showUiSelectionDialog() {
        // Index 0 maps to "tv" and any other choice to "mobile". The mode is stored before the
        // fragment is swapped, so loadAppropriateFragment reads the new value.
        val options = arrayOf("Giao diện TV (Leanback)", "Giao diện Điện thoại")

        android.app.AlertDialog.Builder(this)
            .setTitle("Chọn giao diện")
            .setCancelable(false)
            .setItems(options) { _, which ->
                val mode = if (which == 0) "tv" else "mobile"
                MovieList.setUiMode(this, mode)
                loadAppropriateFragment()
            }
            .show()
    }
    // Logic chọn UI và ép xoay màn hình
    private fun loadAppropriateFragment() {
        // Any stored mode other than "tv" or "mobile", including no choice at all, falls back to
        // hardware detection.
        val isTv = when {
            MovieList.uiMode == "tv" -> true
            MovieList.uiMode == "mobile" -> false
            else -> isTvHardware(this) // Tự động nhận diện theo phần cứng
        }

        // ÉP XOAY MÀN HÌNH:
        // Nếu là Mobile -> Cho phép xoay tự do (UNSPECIFIED)
        // Nếu là Android TV (TiVi/Box/Stick) -> Ghim cứng ngang (LANDSCAPE)
        requestedOrientation = if (isTv) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        val fragment: Fragment = if (isTv) MainFragment() else MobileMainFragment()
        // replace removes whatever fragment is in the container. commit is asynchronous, so
        // findFragmentById sees the new fragment only after the transaction has executed.
        supportFragmentManager.beginTransaction().replace(R.id.main_browse_fragment, fragment).commit()
    }

    // Nhận diện phần cứng TV chuẩn (Dùng chung cho cả App)
    private fun isTvHardware(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // The device counts as a TV only when the current UI mode type is UI_MODE_TYPE_TELEVISION.
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    // Kiểm tra lần đầu tiên
    private fun checkInitialSetup() {
        // Nạp nguồn nền luôn
        // A search intent that started the app is handled once this load has answered, so the
        // query is matched against the loaded list.
        val startIntent = intent
        // The source load starts before the fragment transaction below is committed. Its refresh
        // finds a fragment only if that transaction has executed by the time the load answers.
        validateAndAddSource("", "", true) { handleIntent(startIntent) }
        // Luôn load UI chính
        loadAppropriateFragment()
    }

}
