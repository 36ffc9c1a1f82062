package io.dcloud.uniplugin

import android.content.BroadcastReceiver
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.blankj.utilcode.util.ScreenUtils
import com.tencent.mmkv.MMKV
import io.dcloud.uniplugin.utils.ClipboardMonitor
import uni.dcloud.io.uniplugin_module.R

// This excerpt is part of ScrcpyWsActivity. It covers the network and screen-state
// hooks, the playback watchdog, lifecycle callbacks, fullscreen and system UI
// handling, view binding, click and drag handling for the settings button, and
// stored preferences. Members declared elsewhere in the class that this part uses:
//   private fun getConnectivityManager(): ConnectivityManager
//   private fun maybeRecoverPlayback(reason: String)
//   private fun handleTouch(event: MotionEvent)
//   internal fun updateVideoLayout()
//   private fun updateControlsLayout()
//   private fun applyRequestedOrientation(): Boolean
//   private fun installWindowInsetsHandling()
//   private fun sendKeyPress(keyCode: Int)
//   private fun switchToAdjacentCloud(direction: Int)
//   private fun showSettingsDialog()
//   private fun applyBottomBarVisibilityState()
//   private fun showFirstFrameCover()
//   private fun getClipboardContent(): String
//   private fun sendClipboardContentToRemote(content: String)
class ScrcpyWsActivity : AppCompatActivity(), TextureView.SurfaceTextureListener {
    private var mmkv: MMKV? = null
    private var tvStatus: android.widget.TextView? = null
    private var lastStatusText: String = ""

    private var textureView: TextureView? = null
    private var videoContainer: android.widget.FrameLayout? = null
    private var controlsContainer: android.widget.LinearLayout? = null
    private var rootContainer: android.widget.LinearLayout? = null
    private var videoHostContainer: FrameLayout? = null

    private var btnPrevCloud: android.widget.ImageButton? = null
    private var btnNextCloud: android.widget.ImageButton? = null
    private var btnBack: android.widget.ImageButton? = null
    private var btnHome: android.widget.ImageButton? = null
    private var btnRecent: android.widget.ImageButton? = null
    private var btnExit: android.widget.ImageButton? = null
    private var btnSettings: android.widget.ImageButton? = null

    private var groupPrevCloud: android.widget.LinearLayout? = null
    private var groupNextCloud: android.widget.LinearLayout? = null
    private var groupBack: android.widget.LinearLayout? = null
    private var groupHome: android.widget.LinearLayout? = null
    private var groupRecent: android.widget.LinearLayout? = null
    private var groupExit: android.widget.LinearLayout? = null

    private var loadingOverlay: View? = null
    private var loadingText: android.widget.TextView? = null
    private var firstFrameCover: View? = null

    // 底 bar 隐藏态：SharedPreferences 持久化 + 运行时镜像
    private var isSystemKeysHidden: Boolean = false
    private var isPagerKeysHidden: Boolean = false

    // 设置按钮拖动状态
    private var btnSettingsInitialTouchX: Float = 0f
    private var btnSettingsInitialTouchY: Float = 0f
    private var btnSettingsInitialX: Float = 0f
    private var btnSettingsInitialY: Float = 0f
    private var isDraggingSettings: Boolean = false

    private var clipboardMonitor: ClipboardMonitor? = null
    private var decodeHandler: Handler? = null
    private var decodeThread: HandlerThread? = null
    private var recoveryHooksRegistered: Boolean = false
    private val mainHandler = Handler(Looper.getMainLooper())

    // Assigned in the class init block.
    private val playbackWatchdogRunnable: Runnable
    private val networkCallback: ConnectivityManager.NetworkCallback
    private val screenStateReceiver: BroadcastReceiver

    companion object {
    }

    private fun teardownDecodeThread() {
        // Queued decode work is dropped before the thread quits. quitSafely still lets messages
        // that are already due finish.
        decodeHandler?.removeCallbacksAndMessages(null)
        decodeHandler = null
        decodeThread?.quitSafely()
        decodeThread = null
    }

    private fun registerRecoveryHooks() {
        // The flag makes a second call a no-op, so the callback and receiver are registered at
        // most once until unregisterRecoveryHooks runs.
        if (recoveryHooksRegistered) return
        recoveryHooksRegistered = true
        runCatching {
            getConnectivityManager().registerDefaultNetworkCallback(networkCallback)
        }.onFailure { error ->
            Log.w("ScrcpyWsActivity", "register network callback failed", error)
        }

        val filter = android.content.IntentFilter().apply {
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_SCREEN_ON)
        }
        // On API 33 and later, a runtime receiver must declare whether it is exported. Screen-on
        // and user-present are system broadcasts, so they are still delivered to a not-exported
        // receiver.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenStateReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(screenStateReceiver, filter)
        }
    }

    private fun unregisterRecoveryHooks() {
        // Both unregister calls throw if the object was never registered, so each is wrapped on
        // its own. A failure in one still lets the other run.
        if (!recoveryHooksRegistered) return
        recoveryHooksRegistered = false
        runCatching {
            getConnectivityManager().unregisterNetworkCallback(networkCallback)
        }
        runCatching {
            unregisterReceiver(screenStateReceiver)
        }
    }

    private fun startPlaybackWatchdog() {
        // Removing first keeps a single pending watchdog run however often this is called. The
        // first check fires 1.5 s after the last start.
        mainHandler.removeCallbacks(playbackWatchdogRunnable)
        mainHandler.postDelayed(playbackWatchdogRunnable, 1_500L)
    }

    private fun stopPlaybackWatchdog() {
        mainHandler.removeCallbacks(playbackWatchdogRunnable)
    }

    private fun isNetworkReady(): Boolean {
        return runCatching {
            // A missing active network or missing capabilities means not ready. The network counts
            // as ready only when it both claims internet access and has been validated by the
            // system.
            val active = getConnectivityManager().activeNetwork ?: return@runCatching false
            val capabilities = getConnectivityManager().getNetworkCapabilities(active) ?: return@runCatching false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }.getOrDefault(true)
    }

    override fun onResume() {
        super.onResume()
        setFullScreen()
        startPlaybackWatchdog()
        maybeRecoverPlayback("on_resume")
        // Fullscreen, orientation and layout are applied again after the next layout pass, once
        // the view sizes reflect the resumed window.
        rootContainer?.post {
            setFullScreen()
            applyRequestedOrientation()
            updateControlsLayout()
            updateVideoLayout()
        }
        // 按用户设置决定是否启动剪切板监听：只有用户主动打开开关才注册监听器
        if (mmkv?.decodeBool("sync_clipboard_enabled", false) == true) {
            ClipboardMonitor.Companion.Manager.setClipboardMonitorEnabled(true)
            clipboardMonitor?.start()
        }
        // 重新进入页面时，若开关开启，主动把本地剪切板同步到远端
        mainHandler.postDelayed({
            try {
                if (mmkv?.decodeBool("sync_clipboard_enabled", false) != true) return@postDelayed
                val latest = getClipboardContent()
                if (latest.isNotBlank()) {
                    sendClipboardContentToRemote(latest)
                }
            } catch (e: Exception) {
                Log.e("ScrcpyWsActivity", "onResume sync clipboard failed", e)
            }
        }, 1000L)
    }

    override fun onPause() {
        super.onPause()
        stopPlaybackWatchdog()
        // 离开前台时停止剪切板监听
        clipboardMonitor?.stop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            setFullScreen()
        }
    }

    private fun setFullScreen() {
        try {
            supportActionBar?.hide()
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                val lp = window.attributes
                // Lets the window draw into the cutout area on the short edges of the screen.
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window.attributes = lp
            }

            ScreenUtils.setFullScreen(this)
            val decorView = window.decorView
            decorView.setOnSystemUiVisibilityChangeListener(null)
            // Whenever either the status bar or the navigation bar becomes visible through the
            // legacy flags, both are hidden again.
            decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                val statusBarHidden = (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) != 0
                val navHidden = (visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
                if (!statusBarHidden || !navHidden) {
                    Log.d("ScrcpyWsActivity", "system_ui_bars_visible visibility=0x${Integer.toHexString(visibility)} -> re-hide")
                    hideSystemUI()
                }
            }

            // Hiding runs now, after the next frame and again 120 ms later, so bars shown while
            // the window settles are hidden again.
            hideSystemUI()
            decorView.post { hideSystemUI() }
            decorView.postDelayed({ hideSystemUI() }, 120)
        } catch (e: Exception) {
            Log.e("ScrcpyWsActivity", "set fullscreen failed", e)
        }
    }

    private fun hideSystemUI() {
        val decorView = window.decorView

        // API 30 and later use the insets controller and skip the legacy flags. A swipe shows the
        // bars transiently. If the controller is null, nothing is hidden.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.run {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            return
        }

        // Without IMMERSIVE_STICKY, the bars would stay visible after a swipe until the next hide
        // call.
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        @Suppress("DEPRECATION")
        decorView.systemUiVisibility = uiOptions
    }

    private fun bindViews() {
        rootContainer = findViewById(R.id.root_container)
        videoHostContainer = findViewById(R.id.video_host_container)
        videoContainer = findViewById(R.id.video_container)
        controlsContainer = findViewById(R.id.controls_container)
        tvStatus = findViewById<android.widget.TextView>(R.id.tv_status).also { status ->
            if (lastStatusText.isNotEmpty()) {
                status.text = lastStatusText
            }
        }

        btnSettings = findViewById(R.id.btnSettings)
        btnPrevCloud = findViewById(R.id.btnPrevCloud)
        btnNextCloud = findViewById(R.id.btnNextCloud)
        btnBack = findViewById(R.id.btnBack)
        btnHome = findViewById(R.id.btnHome)
        btnRecent = findViewById(R.id.btnRecent)
        btnExit = findViewById(R.id.btnExit)
        groupPrevCloud = findViewById(R.id.groupPrevCloud)
        groupNextCloud = findViewById(R.id.groupNextCloud)
        groupBack = findViewById(R.id.groupBack)
        groupHome = findViewById(R.id.groupHome)
        groupRecent = findViewById(R.id.groupRecent)
        groupExit = findViewById(R.id.groupExit)

        loadingOverlay = findViewById(R.id.loading_overlay)
        loadingText = findViewById(R.id.loading_text)
        firstFrameCover = findViewById(R.id.first_frame_cover)
        showFirstFrameCover()

        installWindowInsetsHandling()

        textureView = findViewById<TextureView>(R.id.tv_texture).apply {
            surfaceTextureListener = this@ScrcpyWsActivity
            // Every touch on the video surface is consumed and forwarded to handleTouch.
            setOnTouchListener { _, event ->
                handleTouch(event)
                true
            }
        }
        videoContainer?.post {
            updateControlsLayout()
            updateVideoLayout()
        }

        setupClickListeners()

        // 把设置按钮抬到 Z 轴顶部，布局完成后再抬一次
        btnSettings?.bringToFront()
        videoHostContainer?.post {
            btnSettings?.bringToFront()
        }
        setupDraggableSettingsButton()
        applyBottomBarVisibilityState()
    }

    private fun setupClickListeners() {
        // Makes the whole group, not only its icon button, trigger the same action.
        fun bindGroupClick(group: android.widget.LinearLayout?, action: () -> Unit) {
            group?.isClickable = true
            group?.isFocusable = true
            group?.setOnClickListener { action() }
        }

        val prevAction = { switchToAdjacentCloud(-1) }
        val nextAction = { switchToAdjacentCloud(1) }
        val backAction = { sendKeyPress(KeyEvent.KEYCODE_BACK) }
        val homeAction = { sendKeyPress(KeyEvent.KEYCODE_HOME) }
        val recentsAction = { sendKeyPress(KeyEvent.KEYCODE_APP_SWITCH) }
        val exitAction: () -> Unit = { finish() }

        btnPrevCloud?.setOnClickListener { prevAction() }
        btnNextCloud?.setOnClickListener { nextAction() }
        btnBack?.setOnClickListener { backAction() }
        btnHome?.setOnClickListener { homeAction() }
        btnRecent?.setOnClickListener { recentsAction() }
        btnExit?.setOnClickListener { exitAction() }

        bindGroupClick(groupPrevCloud, prevAction)
        bindGroupClick(groupNextCloud, nextAction)
        bindGroupClick(groupBack, backAction)
        bindGroupClick(groupHome, homeAction)
        bindGroupClick(groupRecent, recentsAction)
        bindGroupClick(groupExit, exitAction)
    }

    private fun setupDraggableSettingsButton() {
        restoreSettingsButtonPosition()
        btnSettings?.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // The starting layout position and raw screen coordinates are stored. Raw
                    // coordinates do not shift as the button moves under the finger.
                    btnSettingsInitialX = view.left.toFloat()
                    btnSettingsInitialY = view.top.toFloat()
                    btnSettingsInitialTouchX = event.rawX
                    btnSettingsInitialTouchY = event.rawY
                    isDraggingSettings = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - btnSettingsInitialTouchX
                    val dy = event.rawY - btnSettingsInitialTouchY
                    val distance = kotlin.math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
                    // Movement of up to 10 px counts as a tap. Beyond that, the gesture becomes a
                    // drag and the dialog is not opened on release.
                    if (distance > 10f) {
                        isDraggingSettings = true
                        val parent = view.parent as? android.view.ViewGroup ?: return@setOnTouchListener false
                        val viewW = view.width
                        val viewH = view.height
                        val parentW = parent.width
                        val parentH = parent.height

                        // The button is clamped inside its parent. For example, with a parent 1080
                        // wide and a button 120 wide, maxX is 960, so 900 + 100 gives 960. If the
                        // button is larger than its parent, the bound is 0.
                        val maxX = (parentW - viewW).coerceAtLeast(0).toFloat()
                        val maxY = (parentH - viewH).coerceAtLeast(0).toFloat()
                        val nextX = (btnSettingsInitialX + dx).coerceIn(0f, maxX)
                        val nextY = (btnSettingsInitialY + dy).coerceIn(0f, maxY)

                        val lp = view.layoutParams as? FrameLayout.LayoutParams ?: return@setOnTouchListener false
                        // With TOP|START gravity and zero right and bottom margins, the left and
                        // top margins are absolute offsets from the parent's top-left corner.
                        lp.gravity = Gravity.TOP or Gravity.START
                        lp.leftMargin = nextX.toInt()
                        lp.topMargin = nextY.toInt()
                        lp.rightMargin = 0
                        lp.bottomMargin = 0
                        view.layoutParams = lp
                    }
                    true
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    // UP and CANCEL both end the gesture. Only a drag saves the position;
                    // otherwise the settings dialog opens.
                    if (isDraggingSettings) {
                        val lp = view.layoutParams as? FrameLayout.LayoutParams
                        if (lp != null) {
                            saveSettingsButtonPosition(lp.leftMargin, lp.topMargin)
                        }
                    } else {
                        showSettingsDialog()
                    }
                    isDraggingSettings = false
                    true
                }
                else -> false
            }
        }
    }

    /**
     * 布局完成后把设置按钮从 SharedPreferences 中恢复到 gravity=TOP|START 坐标，
     * 并按父视图的 width/height 做 coerceIn。
     */
    private fun restoreSettingsButtonPosition() {
        // Posted so that the button and parent widths and heights are measured before clamping.
        btnSettings?.post {
            val prefs = getSharedPreferences("scrcpy_ws_activity", MODE_PRIVATE)
            val savedLeft = prefs.getInt("settings_left", -1)
            val savedTop = prefs.getInt("settings_top", -1)
            // -1 is the default for a position that was never saved. Any negative value leaves the
            // layout position unchanged.
            if (savedLeft < 0 || savedTop < 0) return@post

            val btn = btnSettings ?: return@post
            val parent = btn.parent as? android.view.ViewGroup ?: return@post
            val lp = btn.layoutParams as? FrameLayout.LayoutParams ?: return@post

            val btnW = btn.width
            val btnH = btn.height
            val parentW = parent.width
            val parentH = parent.height
            // The saved offsets are clamped again, because the parent may be smaller than when
            // they were saved, for example after rotation.
            val clampedLeft = savedLeft.coerceIn(0, (parentW - btnW).coerceAtLeast(0))
            val clampedTop = savedTop.coerceIn(0, (parentH - btnH).coerceAtLeast(0))

            lp.gravity = Gravity.TOP or Gravity.START
            lp.leftMargin = clampedLeft
            lp.topMargin = clampedTop
            lp.rightMargin = 0
            lp.bottomMargin = 0
            btn.layoutParams = lp
        }
    }

    private fun saveSettingsButtonPosition(left: Int, top: Int) {
        getSharedPreferences("scrcpy_ws_activity", MODE_PRIVATE)
            .edit()
            .putInt("settings_left", left)
            .putInt("settings_top", top)
            .apply()
    }

    /**
     * Shares the preferences file with the button position and uses separate keys.
     */
    private fun persistUiPrefs() {
        getSharedPreferences("scrcpy_ws_activity", MODE_PRIVATE)
            .edit()
            .putBoolean("hide_system_keys", isSystemKeysHidden)
            .putBoolean("hide_pager_keys", isPagerKeysHidden)
            .apply()
    }

    private fun restoreUiPrefs() {
        val prefs = getSharedPreferences("scrcpy_ws_activity", MODE_PRIVATE)
        // Missing keys mean both button groups are shown.
        isSystemKeysHidden = prefs.getBoolean("hide_system_keys", false)
        isPagerKeysHidden = prefs.getBoolean("hide_pager_keys", false)
    }
}
