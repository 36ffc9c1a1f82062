package io.dcloud.uniplugin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaCodec
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.tencent.mmkv.MMKV
import io.dcloud.uniplugin.utils.ClipboardMonitor
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import uni.dcloud.io.uniplugin_module.R

// Viewer activity that shows a cloud device screen streamed over a WebSocket.
class ScrcpyWsActivity : AppCompatActivity(), TextureView.SurfaceTextureListener {

    /**
     * A read timeout of 0 lets the stream sit idle without dropping the socket. A ping interval of
     * 0 turns off OkHttp's own pings; liveness comes from the viewer ping sent by the playback
     * watchdog.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(0, TimeUnit.MILLISECONDS)
            .build()
    }
    private val connectivityManager: ConnectivityManager by lazy(LazyThreadSafetyMode.NONE) {
        getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    private val mainHandler = Handler(Looper.getMainLooper())
    private var decodeHandler: Handler? = null
    private var decodeThread: HandlerThread? = null
    private var ws: WebSocket? = null
    private var decoder: MediaCodec? = null
    private var surface: Surface? = null
    private var videoContainer: FrameLayout? = null
    private var textureView: TextureView? = null
    private var videoHostContainer: FrameLayout? = null
    private var controlsContainer: LinearLayout? = null
    private var rootContainer: LinearLayout? = null
    private var firstFrameCover: View? = null
    private var loadingOverlay: View? = null
    private var loadingText: TextView? = null
    private var tvStatus: TextView? = null
    private var btnPrevCloud: ImageButton? = null
    private var btnNextCloud: ImageButton? = null
    private var btnBack: ImageButton? = null
    private var btnHome: ImageButton? = null
    private var btnRecent: ImageButton? = null
    private var btnSettings: ImageButton? = null
    private var btnExit: ImageButton? = null
    private var groupPrevCloud: LinearLayout? = null
    private var groupNextCloud: LinearLayout? = null
    private var groupBack: LinearLayout? = null
    private var groupHome: LinearLayout? = null
    private var groupRecent: LinearLayout? = null
    private var groupExit: LinearLayout? = null

    private val decoderLock = Any()
    private var decoderConfigured = false

    private val decoderInitLock = Any()

    private val decodeQueue = ArrayDeque<QueuedVideoFrame>()
    private var decodePosted = false

    private var statsVideoPackets = 0
    private var statsQueuedFrames = 0
    private var statsSubmittedFrames = 0
    private var statsRenderedFrames = 0
    private var statsDroppedFrames = 0
    private var statsReconnectCount = 0
    private var statsDecoderReconfigures = 0
    private var statsDecoderInitCount = 0
    private var statsDecoderInitFailureCount = 0
    private var statsMaxQueueDepth = 0
    private var statsMaxQueueWaitMs = 0L
    private var statsMaxPacketBytes = 0
    private var statsWindowStartedAtMs = 0L
    private var droppedFramesSinceLastRender = 0

    private var isWsConnected = false
    /**
     * Read outside the main thread, hence volatile.
     */
    @Volatile private var isWsConnecting = false
    private var reconnectScheduled = false
    private var sentVideoSettings = false

    private var framePtsUs = 0L

    /**
     * Portrait 1080x1920 is used until a cached or reported size replaces it.
     */
    private var remoteWidth = 1080
    private var remoteHeight = 1920
    private var remoteOrientationHint = ORIENTATION_UNKNOWN

    private var streamSps: ByteArray? = null
    private var streamPps: ByteArray? = null
    private var wsUrl = ""
    private var authToken = ""
    private var initialPadCode = ""
    private var currentPadCode = ""
    private var mmkv: MMKV? = null

    private var isDraggingSettings = false

    // Last status text, cached
    private var lastStatusText: String = ""

    // Clipboard sync module
    private var clipboardMonitor: ClipboardMonitor? = null

    private var btnSettingsInitialX = 0f
    private var btnSettingsInitialY = 0f
    private var btnSettingsInitialTouchX = 0f
    private var btnSettingsInitialTouchY = 0f

    private var isPagerKeysHidden = false
    private var isSystemKeysHidden = false
    private var isCloudFullscreen = false

    private var cloudDevicesCache: List<CloudDeviceUiModel> = emptyList()
    /**
     * The list always starts with an entry whose id is null, which matches selectedCloudGroupId's
     * initial null.
     */
    private var cloudGroupsCache: List<CloudGroupUiModel> = listOf(CloudGroupUiModel(null, "全部设备", 0))
    private var selectedCloudGroupId: Long? = null
    private var selectedCloudGroupName = "全部设备"

    private var outputInfo = MediaCodec.BufferInfo()
    private val lowLatencyMode = true
    private var lastRecoveryAtMs = 0L
    private var pendingReconnectReason = "init"
    private var lastFrameSubmittedAtMs = 0L
    private var lastVideoRenderedAtMs = 0L
    private var lastVideoPacketAtMs = 0L
    private var lastViewerPingAtMs = 0L
    private var lastViewerPongAtMs = 0L
    private var lastPongEscalationReconnectAtMs = 0L
    private var lastNoVideoProbeAtMs = 0L
    private var lastKeyframeRequestAtMs = 0L
    private var waitingForKeyframe = true
    private var renderStallRecoveryCount = 0
    private var stallProbeAttempts = 0
    private var coverFirstUpdateAtMs = 0L
    private var coverRenderUpdateCount = 0
    /**
     * Starts at the 30 fps interval.
     */
    private var targetFrameIntervalUs = DEFAULT_FRAME_INTERVAL_US

    private var recoveryHooksRegistered = false
    private var statsNoOutput = 0
    private var statsBusyRetries = 0
    private var statsMaxSubmitGapMs = 0L
    private var statsMaxRenderGapMs = 0L
    private var statsMaxPacketGapMs = 0L

    private var wsConnectAttemptSeq = 0
    private var activeWsAttemptId = 0

    private var wsConnectStartedAtMs = 0L
    private var wsConnectedAtMs = 0L

    private var lastGestureMoveSendAtMs = 0L
    private var lastDisplayId = 0

    private var isSwitchingCloud = false
    internal var videoLayoutSettleRecheckPosted = false

    /**
     * The flag is cleared first so a later failure can schedule again. A socket that connected in
     * the meantime is left alone.
     */
    private val reconnectRunnable = Runnable {
        reconnectScheduled = false
        if (isFinishing || isDestroyed) return@Runnable
        if (wsUrl.isNotBlank() && !isWsConnected) {
            reconnectWs("scheduled:$pendingReconnectReason")
        }
    }
    // Fallback when initial_info does not arrive: send the video settings and request a keyframe.
    private val initialInfoFallbackRunnable = Runnable {
        if (!isFinishing && !isDestroyed && isWsConnected && !sentVideoSettings) {
            Log.w(TAG, "initial_info not received, send SetVideoSettings with cached displayId=$lastDisplayId")
            // Set before sending so the settings go out at most once per connection, even if
            // initial_info arrives later.
            sentVideoSettings = true
            sendSetVideoSettings("fallback_no_initial_info")
            lastKeyframeRequestAtMs = 0L
            requestKeyframe("post_reconnect_fallback")
            // A second keyframe request 600 ms later covers the case where the first one is lost
            // or ignored.
            mainHandler.postDelayed({ requestKeyframe("post_reconnect_fallback_burst") }, 600L)
        }
    }

    /**
     * Reposts itself every 1500 ms and stops once the activity is finishing or destroyed. It only
     * needs one start.
     */
    private val playbackWatchdogRunnable = object : Runnable {
        override fun run() {
            if (!isFinishing && !isDestroyed) {
                maybeRecoverPlayback("watchdog")
                sendViewerPingIfNeeded()
                mainHandler.postDelayed(this, PLAYBACK_WATCHDOG_INTERVAL_MS)
            }
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // These callbacks do not arrive on the main thread, so the work is posted to mainHandler.
        override fun onAvailable(network: Network) {
            mainHandler.post { maybeRecoverPlayback("network_available") }
        }

        override fun onLost(network: Network) {
            mainHandler.post { updateStatusText("连接失败，尝试重连") }
        }
    }

    private val screenStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_USER_PRESENT -> maybeRecoverPlayback("user_present")
                Intent.ACTION_SCREEN_ON -> maybeRecoverPlayback("screen_on")
            }
        }
    }

    /**
     * Runs on the decode thread and drains the queue until it is empty or the decoder reports
     * busy. Only one drain is pending at a time, tracked by decodePosted.
     */
    private val decodeDrainRunnable = object : Runnable {
        override fun run() {
            while (true) {
                // decodeQueue's monitor also guards decodePosted and statsMaxQueueDepth.
                val frame = synchronized(decodeQueue) {
                    if (decodeQueue.isEmpty()) {
                        // Cleared under the same lock as the empty check. A frame enqueued after
                        // this point sees decodePosted false and posts a new drain, so no frame is
                        // left stranded.
                        decodePosted = false
                        return
                    }
                    decodeQueue.removeFirst()
                }
                val handled = decodeVideo(frame)
                if (handled) {
                    continue
                }
                // Decoder temporarily busy: put keyframes back and retry soon.
                synchronized(decodeQueue) {
                    // Keep keyframes to avoid a black screen.
                    if (frame.isKeyframe) {
                        // addFirst keeps the keyframe ahead of anything queued after it, so it is
                        // retried before any frame that depends on it.
                        decodeQueue.addFirst(frame)
                        statsMaxQueueDepth = Math.max(statsMaxQueueDepth, decodeQueue.size)
                    } else {
                        // Drop non-key frames
                        statsDroppedFrames += 1
                    }
                }
                val h = decodeHandler
                if (h != null) {
                    h.postDelayed(this, DECODE_BUSY_RETRY_DELAY_MS)
                }
                // Return after reposting so a busy decoder is polled every
                // DECODE_BUSY_RETRY_DELAY_MS (6 ms) instead of spinning in this loop.
                return
            }
        }
    }

    /**
     * -1 is never a real inset, so the first inset pass always counts as a change.
     */
    private var lastInsetLeft: Int = -1
    private var lastInsetTop: Int = -1
    private var lastInsetRight: Int = -1
    private var lastInsetBottom: Int = -1
    @Volatile private var keyframeWaitStartedAtMs = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started before anything can enqueue frames.
        ensureDecodeThread()
        try {
            // On failure mmkv stays null and every read below falls back to its default.
            mmkv = MMKV.mmkvWithID("ScrcpyWsActivity")
        } catch (t: Throwable) {
            Log.w(TAG, "init mmkv failed", t)
        }
        wsUrl = intent.getStringExtra("ws_url").orEmpty()
        authToken = intent.getStringExtra("auth_token").orEmpty()
        initialPadCode = intent.getStringExtra("pad_code").orEmpty()
        currentPadCode = initialPadCode
        Log.d(TAG, "viewer build stamp=$VIEWER_BUILD_STAMP wsUrl=${wsUrl.take(120)}")
        restoreRemoteStateCache()
        applyRequestedOrientation()
        setFullScreen()

        // setFullScreen runs before and after setContentView so the flags hold both before and
        // after the window's content is set.
        setContentView(R.layout.activity_scrcpy_ws)

        setFullScreen()

        restoreUiPrefs()
        // A session needs either a direct URL or both a token and a pad code. Otherwise the
        // activity closes, and the early return skips all later setup.
        if (wsUrl.isBlank() && (authToken.isBlank() || initialPadCode.isBlank())) {
            finish()
            return
        }
        bindViews()
        resetPlaybackRuntimeState(clearRemoteState = false)
        registerRecoveryHooks()
        startPlaybackWatchdog()
        showConnectingOverlay("云机连接中...")
        // Initialize clipboard sync module
        initClipboardMonitor()
        // Respect persisted toggle
        val syncClipboardEnabled = mmkv?.decodeBool("sync_clipboard_enabled", false) ?: false
        // Clipboard sync is off unless it was turned on and saved earlier.
        ClipboardMonitor.Companion.Manager.setClipboardMonitorEnabled(syncClipboardEnabled)
        // Start clipboard monitor if enabled
        if (syncClipboardEnabled) {
            clipboardMonitor?.start()
        }
        // Without a URL, the route is resolved first from the token and pad code.
        if (wsUrl.isBlank()) {
            refreshRouteAndConnect("initial")
        } else {
            connectWs()
        }
    }

    override fun onDestroy() {
        // Watchdog and hooks are stopped and pending runnables removed before the queue and thread
        // go away, so nothing reposts into a dead handler.
        super.onDestroy()
        stopPlaybackWatchdog()
        unregisterRecoveryHooks()
        try {
            clipboardMonitor?.release()
        } catch (t: Throwable) {
            Log.w(TAG, "release clipboard monitor failed", t)
        }
        clipboardMonitor = null
        mainHandler.removeCallbacks(reconnectRunnable)
        mainHandler.removeCallbacks(initialInfoFallbackRunnable)
        clearDecodeQueue()
        // The decode thread is torn down before releaseDecoder, so no drain can touch the codec
        // while it is released.
        teardownDecodeThread()
        logWsEvent("destroy_close", "reason=activity_destroy")
        try {
            // 1000 is the normal-closure code. Errors are ignored because the socket is discarded
            // anyway.
            ws?.close(1000, "bye")
        } catch (_: Throwable) {
        }
        ws = null
        isWsConnected = false
        isWsConnecting = false
        releaseDecoder()
        // Shuts the client's dispatcher, so this client can't start new calls afterwards.
        client.dispatcher.executorService.shutdown()
    }

    private fun ensureDecodeThread() {
        val current = decodeThread
        // An alive thread with a handler is reused. Otherwise any old thread is quit, letting its
        // queued messages finish, and a fresh one is started.
        if (current != null && current.isAlive && decodeHandler != null) {
            return
        }
        decodeThread?.quitSafely()
        val thread = HandlerThread("scrcpy-ws-decode")
        thread.start()
        decodeHandler = Handler(thread.looper)
        decodeThread = thread
    }

    companion object {
        private const val CONTROLS_BAR_HEIGHT_DP = 58
        private const val COVER_HOLD_MAX_MS = 500L
        private const val COVER_MIN_RENDER_UPDATES = 2
        private const val DECODE_BUSY_RETRY_DELAY_MS = 6L
        private const val DECODE_QUEUE_SOFT_LIMIT = 24
        /**
         * 1,000,000 µs / 30 fps ≈ 33333 µs per frame.
         */
        private const val DEFAULT_FRAME_INTERVAL_US = 33333L
        private const val DEVICE_MESSAGE_SCREEN_ORIENTATION_CHANGE = 102
        private const val DEVICE_NAME_FIELD_LENGTH = 64
        private const val ENABLE_STREAM_DIAGNOSTICS = false
        private const val GESTURE_MOVE_MIN_INTERVAL_MS = 24L
        private const val INITIAL_INFO_FALLBACK_DELAY_MS = 1200L
        private const val INITIAL_VIDEO_CONFIG_KEYFRAME_GRACE_MS = 1000L
        private const val KEYFRAME_CHASE_QUEUE_THRESHOLD = 3
        private const val KEY_APP_SWITCH = 187
        private const val KEY_BACK = 4
        private const val KEY_HIDE_PAGER_KEYS = "hide_pager_keys"
        private const val KEY_HIDE_SYSTEM_KEYS = "hide_system_keys"
        private const val KEY_HOME = 3
        private const val KEY_REMOTE_HEIGHT = "remote_height"
        private const val KEY_REMOTE_ORIENTATION = "remote_orientation"
        private const val KEY_REMOTE_PAD_CODE = "remote_pad_code"
        private const val KEY_REMOTE_WIDTH = "remote_width"
        private const val KEY_SETTINGS_LEFT = "settings_left"
        private const val KEY_SETTINGS_TOP = "settings_top"
        private const val LAYOUT_JITTER_TOLERANCE_PX = 6
        private const val MAX_DECODE_QUEUE_SIZE = 10
        private const val MAX_STALL_PROBE_ATTEMPTS = 3
        private const val NO_VIDEO_PROBE_INTERVAL_MS = 3000L
        private const val NO_VIDEO_RECONNECT_COOLDOWN_MS = 15000L
        private const val ORIENTATION_LANDSCAPE = 2
        private const val ORIENTATION_PORTRAIT = 1
        private const val ORIENTATION_UNKNOWN = 0
        private const val PACKET_GAP_KEYFRAME_REQUEST_MS = 450L
        private const val PACKET_GAP_SPIKE_LOG_MS = 120L
        private const val PLAYBACK_WATCHDOG_INTERVAL_MS = 1500L
        private const val PONG_ESCALATION_COOLDOWN_MS = 60000L
        private const val PREFS_NAME = "scrcpy_ws_activity"
        private const val RENDER_GAP_SPIKE_LOG_MS = 60L
        private const val RENDER_STALL_RECONNECT_THRESHOLD = 3
        private const val TAG = "ScrcpyWsActivity"
        private const val TYPE_CHANGE_STREAM_PARAMETERS = 101
        private const val TYPE_ROTATE_DEVICE = 11
        private const val VIEWER_BUILD_STAMP = "uni_as_wsroom_20260728_annexb_compat_v1"
        private const val VIEWER_PING_INTERVAL_MS = 5000L
        private const val VIEWER_PONG_STALE_MS = 20000L
        private const val WS_CONNECT_STUCK_TIMEOUT_MS = 12000L
        private const val WS_NO_VIDEO_AFTER_OPEN_TIMEOUT_MS = 4000L
        private const val WS_NO_VIDEO_WARMUP_GRACE_MS = 20000L
        private const val WS_ROOM_REFERENCE_BITRATE = 5000000
        private const val WS_ROOM_REFERENCE_BOUNDS_HEIGHT = 1920
        private const val WS_ROOM_REFERENCE_BOUNDS_WIDTH = 1024
        private const val WS_ROOM_REFERENCE_I_FRAME_INTERVAL = 1
        private const val WS_ROOM_REFERENCE_MAX_FPS = 30
        private val MAGIC_INITIAL = "scrcpy_initial".toByteArray(Charsets.UTF_8)
        private val MAGIC_MESSAGE = "scrcpy_message".toByteArray(Charsets.UTF_8)
    }
}
