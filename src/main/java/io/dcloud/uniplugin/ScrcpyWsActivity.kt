package io.dcloud.uniplugin

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ScreenUtils
import com.hjq.gson.factory.GsonFactory
import com.hjq.http.EasyHttp
import com.hjq.http.config.IRequestApi
import com.hjq.http.listener.OnHttpListener
import com.tencent.mmkv.MMKV
import io.dcloud.uniplugin.bean.SimulationBean
import io.dcloud.uniplugin.http.api.BatchRestartApi
import io.dcloud.uniplugin.http.api.GetContainersListApi
import io.dcloud.uniplugin.http.api.GetInstanceGroupDevicesApi
import io.dcloud.uniplugin.http.api.GetInstanceGroupsApi
import io.dcloud.uniplugin.http.api.GetRTCTokenApi
import io.dcloud.uniplugin.http.model.HttpData
import io.dcloud.uniplugin.utils.ClipboardMonitor
import io.dcloud.uniplugin.utils.RtcRouteUtils
import io.dcloud.uniplugin.utils.UuidFileUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import uni.dcloud.io.uniplugin_module.R

// Viewer activity that shows a cloud device screen streamed over a WebSocket.
class ScrcpyWsActivity : AppCompatActivity(), TextureView.SurfaceTextureListener {

    /**
     * One client serves every connect attempt. A zero read timeout stops a quiet stream from
     * failing the socket, and a zero ping interval turns off OkHttp's automatic WebSocket pings,
     * so liveness comes only from the app-level viewer_ping and viewer_pong exchange. onDestroy
     * shuts down the client's dispatcher executor.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(0, TimeUnit.MILLISECONDS)
            .build()
    }
    /**
     * Created on first use without synchronization (LazyThreadSafetyMode.NONE). Used for
     * registering the network callback and for the readiness check in isNetworkReady.
     */
    private val connectivityManager: ConnectivityManager by lazy(LazyThreadSafetyMode.NONE) {
        getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    /**
     * Runs every timer in this class: reconnects, the initial-info fallback, the playback watchdog
     * and delayed keyframe or clipboard work.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Created by ensureDecodeThread and cleared by teardownDecodeThread. decodeDrainRunnable is
     * posted here, so MediaCodec input and output work runs on this thread.
     */
    private var decodeHandler: Handler? = null
    private var decodeThread: HandlerThread? = null
    /**
     * The socket of the most recent connect attempt. Every send goes through it and does nothing
     * while it is null, which is the case after reconnectWs cancels it and until the next
     * connectWs.
     */
    private var ws: WebSocket? = null
    /**
     * Guarded by decoderLock for creation and release. It is null until a surface exists and the
     * first frame, or requestDecoderInit, triggers initDecoder.
     */
    private var decoder: MediaCodec? = null
    /**
     * Wraps the TextureView's SurfaceTexture. Set in onSurfaceTextureAvailable and released in
     * onSurfaceTextureDestroyed; without it no decoder is created and decodeVideo drops frames.
     */
    private var surface: Surface? = null
    private var videoContainer: FrameLayout? = null
    private var textureView: TextureView? = null
    private var videoHostContainer: FrameLayout? = null
    private var controlsContainer: LinearLayout? = null
    private var rootContainer: LinearLayout? = null
    /**
     * A view laid over the video that hides decoder start-up. onSurfaceTextureUpdated hides it
     * once a few frames have rendered.
     */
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

    /**
     * Monitor for decoder and decoderConfigured in initDecoder, releaseDecoder and
     * requestDecoderInit. These are reached from the socket thread, the decode thread and the main
     * thread.
     */
    private val decoderLock = Any()
    private var decoderConfigured = false

    private val decoderInitLock = Any()

    /**
     * Frames waiting for the decoder. Its own monitor also guards decodePosted, so the enqueue
     * side and the drain side agree on whether a drain is pending.
     */
    private val decodeQueue = ArrayDeque<QueuedVideoFrame>()
    /**
     * True from the moment a drain is posted until the drain finds the queue empty.
     * enqueueVideoFrame posts decodeDrainRunnable only when this is false, so at most one drain is
     * in flight.
     */
    private var decodePosted = false

    /**
     * Counters bumped along the receive and decode path, for example dropped and queued frames and
     * the maximum queue depth.
     */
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

    // 是否已成功建立 WebSocket 连接
    private var isWsConnected = false
    /**
     * Volatile because the socket listener, the route refresh and the main-thread recovery logic
     * all read or write it. It is true from the start of a route refresh or connect attempt until
     * onOpen, a close, a failure or reconnectWs.
     */
    @Volatile private var isWsConnecting = false
    // 重连调度状态
    private var reconnectScheduled = false
    // 是否已向服务端发送 set_video_settings
    private var sentVideoSettings = false

    /**
     * Last presentation timestamp, in microseconds, handed to the decoder. decodeVideo keeps it
     * strictly increasing, and initDecoder and resetPlaybackRuntimeState reset it to zero.
     */
    private var framePtsUs = 0L

    /**
     * Defaults of 1080x1920 are used until a cached value, initial info, video_config or the
     * decoder output format supplies the real size. They also size the MediaFormat in initDecoder.
     */
    private var remoteWidth = 1080
    private var remoteHeight = 1920
    /**
     * Holds 0, 1 or 2. These numbers equal Configuration.ORIENTATION_UNDEFINED, PORTRAIT and
     * LANDSCAPE, which is why the code compares this field against both the companion constants
     * and the Configuration constants.
     */
    private var remoteOrientationHint = ORIENTATION_UNKNOWN

    /**
     * The last SPS and PPS seen in the stream. enqueueVideoFrame compares new parameter sets
     * against these to detect a stream change; a reset nulls both, so the first SPS after a reset
     * never counts as a change.
     */
    private var streamSps: ByteArray? = null
    private var streamPps: ByteArray? = null
    // 从服务端获取的连接信息
    private var wsUrl = ""
    private var authToken = ""
    /**
     * The pad code the activity was started with. currentPadCode tracks the device now shown;
     * route refreshes and the persisted remote-state cache use it.
     */
    private var initialPadCode = ""
    private var currentPadCode = ""
    private var mmkv: MMKV? = null

    private var isDraggingSettings = false

    // Last status text, cached
    private var lastStatusText: String = ""

    // Clipboard sync module
    // 剪切板监听管理器
    private var clipboardMonitor: ClipboardMonitor? = null

    // 设置按钮拖动状态
    private var btnSettingsInitialX = 0f
    /**
     * Drag origin recorded on ACTION_DOWN. The button's left and top plus the raw touch point let
     * each move compute an absolute offset instead of accumulating deltas.
     */
    private var btnSettingsInitialY = 0f
    private var btnSettingsInitialTouchX = 0f
    private var btnSettingsInitialTouchY = 0f

    // 底 bar 隐藏态：SharedPreferences 持久化 + 运行时镜像
    private var isPagerKeysHidden = false
    private var isSystemKeysHidden = false
    private var isCloudFullscreen = false

    /**
     * The last list from requestCloudDevices. The restart action searches it for the current
     * device, so it is empty until some device request has succeeded.
     */
    private var cloudDevicesCache: List<CloudDeviceUiModel> = emptyList()
    /**
     * Starts with, and after any reload contains, a synthetic entry with a null id that stands for
     * all devices.
     */
    private var cloudGroupsCache: List<CloudGroupUiModel> = listOf(CloudGroupUiModel(null, "全部设备", 0))
    /**
     * A null value makes requestCloudDevices use the full container list; a non-null value asks
     * for that group's devices only.
     */
    private var selectedCloudGroupId: Long? = null
    private var selectedCloudGroupName = "全部设备"

    /**
     * Reused for every dequeueOutputBuffer call on the decode thread, so no BufferInfo is
     * allocated per frame.
     */
    private var outputInfo = MediaCodec.BufferInfo()
    private val lowLatencyMode = true
    /**
     * Throttles checkFrozenVideo so it takes at most one recovery action per 5 seconds.
     * maybeRecoverPlayback also stamps it when it forces a reconnect.
     */
    private var lastRecoveryAtMs = 0L
    /**
     * Stored by scheduleReconnect and appended to the reason that reconnectRunnable passes to
     * reconnectWs, so logs show what triggered a delayed reconnect.
     */
    private var pendingReconnectReason = "init"
    private var lastFrameSubmittedAtMs = 0L
    /**
     * Elapsed-realtime stamps of the last rendered frame and the last video packet. Zero means
     * none since the last reset or open, and the stall and no-video checks treat zero as not
     * measured yet.
     */
    private var lastVideoRenderedAtMs = 0L
    private var lastVideoPacketAtMs = 0L
    /**
     * Ping and pong stamps for the app-level liveness check. A pong younger than
     * VIEWER_PONG_STALE_MS makes the watchdog keep the last frame instead of reconnecting.
     */
    private var lastViewerPingAtMs = 0L
    private var lastViewerPongAtMs = 0L
    /**
     * Shared cooldown stamp for reconnects forced by the packet-stall path in checkFrozenVideo and
     * by the no-video path in maybeRecoverPlayback.
     */
    private var lastPongEscalationReconnectAtMs = 0L
    private var lastNoVideoProbeAtMs = 0L
    /**
     * Time of the last keyframe request actually sent. requestKeyframe skips requests within 1500
     * ms of it, and setting it to zero lets the next request through.
     */
    private var lastKeyframeRequestAtMs = 0L
    /**
     * While true, non-IDR frames are dropped on enqueue and on decode, because a decoder that has
     * just started or reset cannot use predicted frames. The first keyframe decoded clears it.
     */
    private var waitingForKeyframe = true
    /**
     * Counts back-to-back decoder recreations for a render stall. A rendered frame or a decoded
     * keyframe resets it, and reaching RENDER_STALL_RECONNECT_THRESHOLD turns the next stall into
     * a reconnect.
     */
    private var renderStallRecoveryCount = 0
    /**
     * Counts keyframe probes sent while packets are silent. After MAX_STALL_PROBE_ATTEMPTS probes,
     * checkFrozenVideo moves on to the pong check and a possible reconnect.
     */
    private var stallProbeAttempts = 0
    /**
     * Cover bookkeeping for onSurfaceTextureUpdated: the time of the first render and the number
     * of renders since the cover was last shown.
     */
    private var coverFirstUpdateAtMs = 0L
    private var coverRenderUpdateCount = 0
    private var targetFrameIntervalUs = DEFAULT_FRAME_INTERVAL_US

    /**
     * Makes registerRecoveryHooks and unregisterRecoveryHooks idempotent, so the callback and the
     * receiver are each registered at most once.
     */
    private var recoveryHooksRegistered = false
    private var statsNoOutput = 0
    private var statsBusyRetries = 0
    private var statsMaxSubmitGapMs = 0L
    private var statsMaxRenderGapMs = 0L
    private var statsMaxPacketGapMs = 0L

    /**
     * Each connectWs takes the next sequence number and makes it active. Listener callbacks
     * compare the number they captured with activeWsAttemptId to tell a current socket from a
     * replaced one.
     */
    private var wsConnectAttemptSeq = 0
    private var activeWsAttemptId = 0

    /**
     * Start and open stamps of the current attempt. maybeRecoverPlayback uses the start stamp to
     * detect a stuck connect and the open stamp to measure how long an open socket has gone
     * without video.
     */
    private var wsConnectStartedAtMs = 0L
    private var wsConnectedAtMs = 0L

    /**
     * Time of the last ACTION_MOVE sent. handleTouch drops moves closer together than
     * MOVE_SEND_MIN_INTERVAL_MS, and DOWN or POINTER_DOWN zero it.
     */
    private var lastGestureMoveSendAtMs = 0L
    /**
     * Display id from the last display entry in initial info. sendSetVideoSettings sends it, and a
     * reset puts it back to 0.
     */
    private var lastDisplayId = 0

    /**
     * Set while a device switch request is in flight. It blocks another switch and is cleared when
     * the switch fails; a successful switch finishes the activity instead.
     */
    private var isSwitchingCloud = false
    /**
     * Ensures at most one settle listener is attached to the video container at a time.
     */
    internal var videoLayoutSettleRecheckPosted = false

    /**
     * The flag is cleared first so a later scheduleReconnect can post again. It reconnects only
     * when an address is known and no socket is open; a connect that is still in progress is
     * cancelled by reconnectWs.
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
            sentVideoSettings = true
            sendSetVideoSettings("fallback_no_initial_info")
            // Zeroing the stamp lets the request below pass requestKeyframe's 1500 ms throttle.
            lastKeyframeRequestAtMs = 0L
            requestKeyframe("post_reconnect_fallback")
            mainHandler.postDelayed({ requestKeyframe("post_reconnect_fallback_burst") }, 600L)
        }
    }

    /**
     * Re-posts itself every PLAYBACK_WATCHDOG_INTERVAL_MS (1500 ms) until the activity finishes.
     * onPause removes it and onResume starts it again, so recovery checks and pings run at that
     * pace.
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

    /**
     * Connectivity callbacks arrive off the main thread, so both handlers post to mainHandler,
     * where the rest of the connection state is handled. A new default network triggers a recovery
     * check; a lost one only updates the status text.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            mainHandler.post { maybeRecoverPlayback("network_available") }
        }

        override fun onLost(network: Network) {
            mainHandler.post { updateStatusText("连接失败，尝试重连") }
        }
    }

    /**
     * Unlocking or turning on the screen triggers a recovery check, because the socket or the
     * decoder may have stalled while the device slept.
     */
    private val screenStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_USER_PRESENT -> maybeRecoverPlayback("user_present")
                Intent.ACTION_SCREEN_ON -> maybeRecoverPlayback("screen_on")
            }
        }
    }

    /**
     * Runs on the decode thread. Each pass pops one frame under the queue lock and decodes it
     * outside the lock. An empty queue clears decodePosted under the same lock the enqueuer
     * checks, so a frame added right after always gets a fresh post.
     */
    private val decodeDrainRunnable = object : Runnable {
        override fun run() {
            while (true) {
                val frame = synchronized(decodeQueue) {
                    if (decodeQueue.isEmpty()) {
                        decodePosted = false
                        return
                    }
                    decodeQueue.removeFirst()
                }
                // A false result means no decoder input buffer became free within
                // DECODER_TIMEOUT_US (10 ms). That is the only case that leaves this loop with
                // work still to do.
                val handled = decodeVideo(frame)
                if (handled) {
                    continue
                }
                // Decoder temporarily busy: put keyframes back and retry soon.
                synchronized(decodeQueue) {
                    // Keep keyframes to avoid a black screen.
                    if (frame.isKeyframe) {
                        decodeQueue.addFirst(frame)
                        statsMaxQueueDepth = Math.max(statsMaxQueueDepth, decodeQueue.size)
                    } else {
                        // Drop non-key frames
                        statsDroppedFrames += 1
                    }
                }
                // The retry runs DECODE_BUSY_RETRY_DELAY_MS (6 ms) later. decodePosted stays true
                // throughout, so enqueuers do not post a second drain meanwhile.
                decodeHandler?.postDelayed(this, DECODE_BUSY_RETRY_DELAY_MS)
                return
            }
        }
    }

    /**
     * Starting at -1 makes the first insets dispatch differ from the cached values, so it is
     * always applied.
     */
    private var lastInsetLeft: Int = -1
    private var lastInsetTop: Int = -1
    private var lastInsetRight: Int = -1
    private var lastInsetBottom: Int = -1
    /**
     * Set when a keyframe wait begins and cleared to zero when the first keyframe is decoded.
     */
    @Volatile private var keyframeWaitStartedAtMs = 0L

    /**
     * The order matters here. The decode thread exists before any frame can arrive. The cached
     * remote size is restored after currentPadCode is set, so the orientation requested before
     * layout matches the last known device. The activity finishes when it has neither a socket
     * address nor a token and pad code pair to fetch one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ensureDecodeThread()
        try {
            mmkv = MMKV.mmkvWithID("ScrcpyWsActivity")
        } catch (t: Throwable) {
            Log.w(TAG, "init mmkv failed", t)
        }
        wsUrl = intent.getStringExtra("ws_url").orEmpty()
        authToken = intent.getStringExtra("auth_token").orEmpty()
        initialPadCode = intent.getStringExtra("pad_code").orEmpty()
        currentPadCode = initialPadCode
        Log.d(TAG, "viewer build stamp=$VIEWER_BUILD_STAMP wsUrl=${wsUrl.take(120)}")
        // restoreRemoteStateCache compares its cached pad code with currentPadCode, so this call
        // has to come after that assignment.
        restoreRemoteStateCache()
        applyRequestedOrientation()
        setFullScreen()

        setContentView(R.layout.activity_scrcpy_ws)

        setFullScreen()

        restoreUiPrefs()
        if (wsUrl.isBlank() && (authToken.isBlank() || initialPadCode.isBlank())) {
            finish()
            return
        }
        bindViews()
        // Passing false keeps the remote size and orientation just restored from the cache, while
        // the runtime flags, stamps and queue start fresh.
        resetPlaybackRuntimeState(clearRemoteState = false)
        registerRecoveryHooks()
        startPlaybackWatchdog()
        showConnectingOverlay("云机连接中...")
        // Initialize clipboard sync module
        initClipboardMonitor()
        // Respect persisted toggle
        val syncClipboardEnabled = mmkv?.decodeBool("sync_clipboard_enabled", false) ?: false
        ClipboardMonitor.Companion.Manager.setClipboardMonitorEnabled(syncClipboardEnabled)
        // Start clipboard monitor if enabled
        if (syncClipboardEnabled) {
            clipboardMonitor?.start()
        }
        // With no address, the route call either supplies one or redirects to another play
        // activity because reason is "initial".
        if (wsUrl.isBlank()) {
            refreshRouteAndConnect("initial")
        } else {
            connectWs()
        }
    }

    /**
     * The watchdog, hooks, clipboard monitor and pending reconnect or fallback timers are stopped
     * first. Then the queue is cleared and the decode thread told to quit, the socket closed with
     * normal code 1000, the decoder released, and finally the shared client's executor shut down.
     */
    override fun onDestroy() {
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
        teardownDecodeThread()
        logWsEvent("destroy_close", "reason=activity_destroy")
        try {
            ws?.close(1000, "bye")
        } catch (_: Throwable) {
        }
        ws = null
        isWsConnected = false
        isWsConnecting = false
        releaseDecoder()
        client.dispatcher.executorService.shutdown()
    }

    /**
     * Idempotent while the thread is alive. If the thread has died or the handler is missing, the
     * old looper is asked to quit and a fresh thread and handler replace it.
     */
    private fun ensureDecodeThread() {
        val current = decodeThread
        if (current != null && current.isAlive && decodeHandler != null) {
            return
        }
        decodeThread?.quitSafely()
        val thread = HandlerThread("scrcpy-ws-decode")
        thread.start()
        decodeHandler = Handler(thread.looper)
        decodeThread = thread
    }

    /**
     * Removes every pending drain and retry before quitting the looper. After this, decodeHandler
     * is null, so later posts from enqueueVideoFrame do nothing.
     */
    private fun teardownDecodeThread() {
        decodeHandler?.removeCallbacksAndMessages(null)
        decodeHandler = null
        decodeThread?.quitSafely()
        decodeThread = null
    }

    /**
     * Registration of the network callback can throw, and that failure is only logged. On API 33
     * and later the receiver overload needs an export flag, so the receiver is registered as not
     * exported.
     */
    private fun registerRecoveryHooks() {
        if (recoveryHooksRegistered) return
        recoveryHooksRegistered = true
        runCatching {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        }.onFailure { error ->
            Log.w(TAG, "register network callback failed", error)
        }

        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_SCREEN_ON)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenStateReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(screenStateReceiver, filter)
        }
    }

    /**
     * Unregister errors, such as a callback that was never registered, are swallowed so teardown
     * continues.
     */
    private fun unregisterRecoveryHooks() {
        if (!recoveryHooksRegistered) return
        recoveryHooksRegistered = false
        runCatching {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }
        runCatching {
            unregisterReceiver(screenStateReceiver)
        }
    }

    private fun startPlaybackWatchdog() {
        mainHandler.removeCallbacks(playbackWatchdogRunnable)
        mainHandler.postDelayed(playbackWatchdogRunnable, PLAYBACK_WATCHDOG_INTERVAL_MS)
    }

    private fun stopPlaybackWatchdog() {
        mainHandler.removeCallbacks(playbackWatchdogRunnable)
    }

    /**
     * Ready means the active network has both INTERNET and VALIDATED. No active network or no
     * capabilities gives false; an exception while querying gives true, so a failing query never
     * blocks recovery.
     */
    private fun isNetworkReady(): Boolean {
        return runCatching {
            val active = connectivityManager.activeNetwork ?: return@runCatching false
            val capabilities = connectivityManager.getNetworkCapabilities(active) ?: return@runCatching false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }.getOrDefault(true)
    }

    /**
     * Full screen is re-applied at once and again after the next layout pass of the root, together
     * with orientation and both layouts. The returning window may have shown bars or changed size.
     */
    override fun onResume() {
        super.onResume()
        setFullScreen()
        startPlaybackWatchdog()
        maybeRecoverPlayback("on_resume")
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
                Log.e(TAG, "onResume sync clipboard failed", e)
            }
        }, 1000L)
    }

    /**
     * Pausing stops the watchdog and the clipboard monitor. The socket and the decoder stay open.
     */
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

    /**
     * Hides the action bar and system bars, keeps the screen on, and on API 28 and later lets
     * content extend into short-edge cutouts. The visibility listener is replaced rather than
     * stacked and hides the bars again whenever the legacy flags report a bar visible. The hide is
     * repeated at once, on the next message loop turn and after 120 ms.
     */
    private fun setFullScreen() {
        try {
            supportActionBar?.hide()
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val lp = window.attributes
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window.attributes = lp
            }

            ScreenUtils.setFullScreen(this)
            val decorView = window.decorView
            decorView.setOnSystemUiVisibilityChangeListener(null)
            decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                val statusBarHidden = (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) != 0
                val navHidden = (visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
                if (!statusBarHidden || !navHidden) {
                    Log.d(TAG, "system_ui_bars_visible visibility=0x${Integer.toHexString(visibility)} -> re-hide")
                    hideSystemUI()
                }
            }

            hideSystemUI()
            decorView.post { hideSystemUI() }
            decorView.postDelayed({ hideSystemUI() }, 120)
        } catch (e: Exception) {
            Log.e(TAG, "set fullscreen failed", e)
        }
    }

    /**
     * On API 30 and later the insets controller hides both bars and lets a swipe show them
     * briefly. Older versions get the deprecated immersive-sticky flag set, with layout flags so
     * the content does not resize when bars appear.
     */
    private fun hideSystemUI() {
        val decorView = window.decorView

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.run {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            return
        }

        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        @Suppress("DEPRECATION")
        decorView.systemUiVisibility = uiOptions
    }

    /**
     * Called from onCreate and again from onConfigurationChanged after the layout is re-inflated,
     * so every view field points at the current views. The TextureView reports its surface to this
     * activity and consumes all touches; layout is computed after the container has a size.
     */
    private fun bindViews() {
        rootContainer = findViewById(R.id.root_container)
        videoHostContainer = findViewById(R.id.video_host_container)
        videoContainer = findViewById(R.id.video_container)
        controlsContainer = findViewById(R.id.controls_container)
        tvStatus = findViewById<TextView>(R.id.tv_status).also { status ->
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

    /**
     * Both the icon button and its enclosing group run the same action, so a tap anywhere in a
     * group works. Previous and next move through the device list; the others send Android key
     * codes to the remote device.
     */
    private fun setupClickListeners() {
        fun bindGroupClick(group: LinearLayout?, action: () -> Unit) {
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

    /**
     * A touch that moves more than 10 px becomes a drag and the button follows it inside its
     * parent. A touch that never does opens the settings dialog on release. Dragging switches the
     * button to TOP|START gravity with margins as coordinates; for example, a start left of 500
     * with dx of -600 is clamped from -100 to 0.
     */
    private fun setupDraggableSettingsButton() {
        restoreSettingsButtonPosition()
        btnSettings?.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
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
                    val distance = sqrt((dx * dx + dy * dy).toDouble()).toFloat()
                    if (distance > 10f) {
                        isDraggingSettings = true
                        val parent = view.parent as? ViewGroup ?: return@setOnTouchListener false
                        val viewW = view.width
                        val viewH = view.height
                        val parentW = parent.width
                        val parentH = parent.height

                        val maxX = (parentW - viewW).coerceAtLeast(0).toFloat()
                        val maxY = (parentH - viewH).coerceAtLeast(0).toFloat()
                        val nextX = (btnSettingsInitialX + dx).coerceIn(0f, maxX)
                        val nextY = (btnSettingsInitialY + dy).coerceIn(0f, maxY)

                        val lp = view.layoutParams as? FrameLayout.LayoutParams ?: return@setOnTouchListener false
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
        btnSettings?.post {
            val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            val savedLeft = prefs.getInt(KEY_SETTINGS_LEFT, -1)
            val savedTop = prefs.getInt(KEY_SETTINGS_TOP, -1)
            // The -1 defaults mean no position has been saved, and the layout's own placement is
            // kept.
            if (savedLeft < 0 || savedTop < 0) return@post

            val btn = btnSettings ?: return@post
            val parent = btn.parent as? ViewGroup ?: return@post
            val lp = btn.layoutParams as? FrameLayout.LayoutParams ?: return@post

            val btnW = btn.width
            val btnH = btn.height
            val parentW = parent.width
            val parentH = parent.height
            // Clamping keeps a saved spot on screen after the parent shrinks. A left of 900 with a
            // 120 px button fits a 1080 px parent (max 960) but becomes 600 in a 720 px parent.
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
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putInt(KEY_SETTINGS_LEFT, left)
            .putInt(KEY_SETTINGS_TOP, top)
            .apply()
    }

    private fun persistUiPrefs() {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_HIDE_SYSTEM_KEYS, isSystemKeysHidden)
            .putBoolean(KEY_HIDE_PAGER_KEYS, isPagerKeysHidden)
            .apply()
    }

    private fun restoreUiPrefs() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        isSystemKeysHidden = prefs.getBoolean(KEY_HIDE_SYSTEM_KEYS, false)
        isPagerKeysHidden = prefs.getBoolean(KEY_HIDE_PAGER_KEYS, false)
    }

    /**
     * Each call supersedes the previous attempt by taking a new attempt id. The listener methods
     * run on OkHttp's threads, so UI changes go through runOnUiThread and showConnectingOverlay.
     */
    private fun connectWs() {
        val attemptId = ++wsConnectAttemptSeq
        val connectStartedAtMs = SystemClock.elapsedRealtime()
        wsConnectStartedAtMs = connectStartedAtMs
        activeWsAttemptId = attemptId
        isWsConnecting = true
        logWsEvent("connect_start", "attempt=$attemptId url=${wsUrl.take(160)}") 

        val request = Request.Builder()
            .url(wsUrl)
            .build()

        // Callbacks of a superseded attempt are logged but otherwise ignored.
        ws = client.newWebSocket(request, object : WebSocketListener() {
            // Opening clears sentVideoSettings so initial info or the fallback sends settings
            // again. It cancels any pending reconnect and zeroes the packet and render stamps, so
            // the no-video checks in maybeRecoverPlayback measure from this open.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                isWsConnected = true
                isWsConnecting = false
                wsConnectStartedAtMs = 0L
                sentVideoSettings = false
                Log.d(
                    TAG,
                    "viewer onOpen stamp=$VIEWER_BUILD_STAMP"
                )
                wsConnectedAtMs = SystemClock.elapsedRealtime()
                reconnectScheduled = false
                mainHandler.removeCallbacks(reconnectRunnable)
                mainHandler.removeCallbacks(initialInfoFallbackRunnable)
                // 若初始设备信息迟迟未到，稍后执行兜底处理。
                mainHandler.postDelayed(initialInfoFallbackRunnable, INITIAL_INFO_FALLBACK_DELAY_MS)
                lastVideoPacketAtMs = 0L
                lastVideoRenderedAtMs = 0L
                logWsEvent(
                    "on_open",
                    "attempt=$attemptId active=$activeWsAttemptId sameSocket=${webSocket === ws} costMs=${wsConnectedAtMs - connectStartedAtMs} code=${response.code}"
                )
                runOnUiThread { updateStatusText("\u5df2\u8fde\u63a5\u4e91\u673a") }
                showConnectingOverlay("\u6b63\u5728\u52a0\u8f7d\u753b\u9762...")
            }

            // Text and binary messages from replaced attempts are dropped here. Accepted binary
            // data is parsed and queued on this socket thread, not on the main thread.
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (attemptId != activeWsAttemptId) return
                handleBinaryFrame(bytes.toByteArray())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (attemptId != activeWsAttemptId) return
                handleTextMessage(text)
            }

            // A close from the server is treated like a failure: the flags are cleared and
            // scheduleReconnect posts a reconnect after its default 1 s delay.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                logWsEvent("on_closing", "attempt=$attemptId active=$activeWsAttemptId sameSocket=${webSocket === ws} code=$code reason=$reason")
                if (attemptId != activeWsAttemptId) return
                isWsConnected = false
                isWsConnecting = false
                wsConnectStartedAtMs = 0L
                scheduleReconnect(reason = "on_closing:$code:$reason")
                runOnUiThread { updateStatusText("\u8fde\u63a5\u5931\u8d25\uff0c\u5c1d\u8bd5\u91cd\u8fde") }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                logWsEvent("on_closed", "attempt=$attemptId active=$activeWsAttemptId sameSocket=${webSocket === ws} code=$code reason=$reason")
                if (attemptId != activeWsAttemptId) return
                isWsConnected = false
                isWsConnecting = false
                wsConnectStartedAtMs = 0L
                scheduleReconnect(reason = "on_closed:$code:$reason")
                runOnUiThread { updateStatusText("\u8fde\u63a5\u5931\u8d25\uff0c\u5c1d\u8bd5\u91cd\u8fde") }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                logWsEvent("on_failure", "attempt=$attemptId active=$activeWsAttemptId sameSocket=${webSocket === ws} responseCode=${response?.code} error=${t.javaClass.simpleName}:${t.message}")
                if (attemptId != activeWsAttemptId) return
                isWsConnected = false
                isWsConnecting = false
                wsConnectStartedAtMs = 0L
                scheduleReconnect(reason = "on_failure:${t.javaClass.simpleName}:${t.message}")
                Log.e(TAG, "ws failure", t)
                runOnUiThread { updateStatusText("\u8fde\u63a5\u5931\u8d25\uff0c\u5c1d\u8bd5\u91cd\u8fde") }
            }
        })
    }

    /**
     * The two prefixes are tested before anything is treated as video, so control frames never
     * reach the decoder. Every other binary frame counts as a video packet and stamps
     * lastVideoPacketAtMs for the stall watchdog.
     */
    private fun handleBinaryFrame(data: ByteArray) {
        if (startsWith(data, MAGIC_INITIAL)) {
            parseInitialInfo(data)
            return
        }

        if (startsWith(data, MAGIC_MESSAGE)) {
            parseDeviceMessage(data)
            return
        }

        val now = SystemClock.elapsedRealtime()
        // The first packet after a reset has no previous stamp and counts as a gap of 0. Otherwise
        // packets at 1000 ms and 1150 ms give a gap of 150 ms, which is at least
        // PACKET_GAP_SPIKE_LOG_MS (120 ms) and is logged.
        val gapMs = if (lastVideoPacketAtMs > 0L) (now - lastVideoPacketAtMs) else 0L
        lastVideoPacketAtMs = now
        if (gapMs >= PACKET_GAP_SPIKE_LOG_MS) {
            Log.w(
                TAG,
                "ws_spike packet_gap gapMs=$gapMs bytes=${data.size} connected=${isWsConnected} decoderConfigured=${decoderConfigured}"
            )
        }

        statsVideoPackets++
        decodeVideo(data)
    }

    /**
     * Removes a pending drain and empties the queue under its lock. decodePosted is cleared as
     * well, so the next frame can post a drain again.
     */
    private fun clearDecodeQueue() {
        decodeHandler?.removeCallbacks(decodeDrainRunnable)
        synchronized(decodeQueue) {
            decodeQueue.clear()
            decodePosted = false
        }
    }

    /**
     * The caller must hold the decodeQueue lock. Dropped frames are added to statsDroppedFrames.
     */
    private fun dropQueuedFramesLocked(reason: String) {
        if (decodeQueue.isEmpty()) return
        val dropped = decodeQueue.size
        decodeQueue.clear()
        statsDroppedFrames += dropped
        Log.d(TAG, "decode queue cleared reason=$reason dropped=$dropped")
    }

    /**
     * Runs on the socket thread. The frame is normalized, classed as keyframe when normalize
     * reports an IDR or containsIdrNal finds one, checked for parameter-set changes, passed
     * through the keyframe gate and queue limits, and appended. A drain is posted only if none is
     * pending.
     */
    private fun enqueueVideoFrame(frame: ByteArray) {
        if (frame.isEmpty()) return
        val normalized = AnnexBAvc.normalize(frame)
        if (normalized.duplicateParameterSets > 0) {
            Log.w(
                TAG,
                "normalized duplicate AVC parameter sets count=${normalized.duplicateParameterSets} keyframe=${normalized.hasIdr}"
            )
        }

        val isKeyFrame = normalized.hasIdr || containsIdrNal(normalized.data)
        val (newSps, newPps) = AnnexBAvc.extractParameterSets(normalized.data)
        if (newSps != null) {
            val oldSps = streamSps
            val oldPps = streamPps
            // A change counts only when an SPS was seen before and either the SPS bytes differ or
            // both the old and new PPS exist and differ. A PPS without an SPS is never compared.
            val parameterSetChanged = oldSps != null && (
                !newSps.contentEquals(oldSps) || (newPps != null && oldPps != null && !newPps.contentEquals(oldPps))
            )
            streamSps = newSps
            if (newPps != null) streamPps = newPps

            if (parameterSetChanged) {
                val newSize = AnnexBAvc.parseSpsSize(newSps)
                // When the new SPS gives the same resolution, the decoder is kept and only the
                // queued frames from the old parameters are dropped. Any other result, including a
                // size that cannot be parsed, takes the release path below.
                if (newSize?.first == remoteWidth && newSize?.second == remoteHeight) {
                    Log.w(
                        TAG,
                        "AVC parameter sets changed, same resolution ${remoteWidth}x${remoteHeight}, keep decoder; old_sps=${hexString(oldSps)} new_sps=${hexString(newSps)}"
                    )
                    synchronized(decodeQueue) {
                        dropQueuedFramesLocked("parameter_sets_changed_same_res")
                        waitingForKeyframe = !isKeyFrame
                    }
                    if (!isKeyFrame) {
                        requestKeyframe("parameter_sets_changed_same_res")
                        return
                    }
                } else {
                    Log.w(
                        TAG,
                        "AVC parameter sets changed -> reinit decoder; old_sps=${hexString(oldSps)} new_sps=${hexString(newSps)} old_pps=${hexString(oldPps)} new_pps=${hexString(newPps)} newSize=${newSize?.first}x${newSize?.second}"
                    )
                    // The snapshot keeps the last picture on screen while the decoder is rebuilt.
                    // The decoder is released here and created again lazily by decodeVideo on the
                    // decode thread.
                    showFirstFrameCoverWithSnapshot()
                    releaseDecoder()
                    synchronized(decodeQueue) {
                        dropQueuedFramesLocked("parameter_sets_changed")
                        waitingForKeyframe = !isKeyFrame
                    }
                    // A non-key frame under new parameter sets cannot start the decoder. It is
                    // discarded and a keyframe is asked for, subject to the 1500 ms throttle.
                    if (!isKeyFrame) {
                        requestKeyframe("parameter_sets_changed")
                        return
                    }
                }
            }
        }

        val queued = QueuedVideoFrame(
            normalized.data,
            SystemClock.elapsedRealtime(),
            isKeyFrame
        )

        synchronized(decodeQueue) {
            if (waitingForKeyframe && !isKeyFrame) {
                statsDroppedFrames++
                return
            }
            // Keyframe chase: a keyframe that arrives with KEYFRAME_CHASE_QUEUE_THRESHOLD (3) or
            // more frames queued discards them, so decoding restarts from the newest picture
            // instead of working through a backlog.
            if (isKeyFrame && decodeQueue.size >= KEYFRAME_CHASE_QUEUE_THRESHOLD) {
                dropQueuedFramesLocked("keyframe_chase_latest")
            }
            // Overflow at DECODE_QUEUE_SOFT_LIMIT (24): the whole queue is dropped. A non-key
            // arrival is dropped too and starts a keyframe wait, so 24 queued frames plus this one
            // add 25 to the drop count. A keyframe arrival is kept and decoding resumes from it.
            if (decodeQueue.size >= DECODE_QUEUE_SOFT_LIMIT) {
                dropQueuedFramesLocked("queue_soft_limit")
                waitingForKeyframe = !isKeyFrame
                if (!isKeyFrame) {
                    statsDroppedFrames++
                    Log.w(TAG, "decode queue full, cleared and waiting for keyframe")
                    return
                } else {
                    Log.d(TAG, "decode queue full, cleared and got keyframe")
                }
            }
            decodeQueue.addLast(queued)
            statsQueuedFrames++
            statsMaxQueueDepth = maxOf(statsMaxQueueDepth, decodeQueue.size)
            if (decodePosted) return
            decodePosted = true
        }

        decodeHandler?.post(decodeDrainRunnable)
    }

    /**
     * Needs an open socket and a surface, and acts at most once per 5 s. Packets silent for more
     * than 4 s get up to 3 keyframe probes, then a reconnect unless a recent pong shows the sender
     * alive (cooldown 60 s). Packets arriving while nothing renders for 2.5 s get a decoder
     * rebuild up to 3 times, then a reconnect.
     */
    private fun checkFrozenVideo() {
        if (!isWsConnected || surface == null) return
        val now = SystemClock.elapsedRealtime()
        if (now - lastRecoveryAtMs < 5000L) return

        if (lastVideoPacketAtMs > 0L && (now - lastVideoPacketAtMs) > 4000L) {
            // 先触发轻量恢复：请求关键帧尝试重新出画。
            // 连续多次无包后再升级重连。
            if (stallProbeAttempts < MAX_STALL_PROBE_ATTEMPTS) {
                stallProbeAttempts++
                lastRecoveryAtMs = now
                Log.w(
                    TAG,
                    "video packets stalled, probe with keyframe request attempt=${stallProbeAttempts} silentMs=${now - lastVideoPacketAtMs}"
                )
                forceRequestKeyframe("watchdog_packets_stalled_probe")
                return
            }

            // The probes are used up, so the counter restarts. The branch below decides between
            // holding the last frame and reconnecting.
            stallProbeAttempts = 0
                lastRecoveryAtMs = now
                val pongAge = if (lastViewerPongAtMs > 0L) (now - lastViewerPongAtMs) else Long.MAX_VALUE
                if (lastViewerPongAtMs > 0L && pongAge < VIEWER_PONG_STALE_MS) {
                    Log.w(
                        TAG,
                        "video stalled but pusher alive per viewer_pong, hold last frame silentMs=${now - lastVideoPacketAtMs} pongAgeMs=$pongAge"
                    )
                    return
                }
                // PONG_ESCALATION_COOLDOWN_MS (60 s) limits these forced reconnects. Inside the
                // cooldown nothing happens until a later watchdog pass.
                if ((now - lastPongEscalationReconnectAtMs) >= PONG_ESCALATION_COOLDOWN_MS) {
                    lastPongEscalationReconnectAtMs = now
                    Log.w(TAG, "video stalled and no fresh viewer_pong, reconnect websocket pongAgeMs=${if (lastViewerPongAtMs > 0L) now - lastViewerPongAtMs else -1L}")
                    reconnectWs("watchdog_packets_stalled")
                    return
                }
            return
        }

        stallProbeAttempts = 0

        // Render stall: a packet arrived in the last 2 s but the last render is more than 2.5 s
        // old. The network is delivering, so the decoder is rebuilt before the socket is touched.
        if (lastVideoPacketAtMs > 0L && lastVideoRenderedAtMs > 0L && (now - lastVideoPacketAtMs) < 2000L && (now - lastVideoRenderedAtMs) > 2500L) {
            lastRecoveryAtMs = now
            if (renderStallRecoveryCount >= RENDER_STALL_RECONNECT_THRESHOLD) {
                Log.w(TAG, "video render stall persists after ${renderStallRecoveryCount} local recoveries, reconnect websocket")
                renderStallRecoveryCount = 0
                reconnectWs("watchdog_render_stall_escalated")
                return
            }
            renderStallRecoveryCount++
            requestKeyframe("watchdog_render_stall")
            Log.w(TAG, "video render stalled, recreate decoder attempt=${renderStallRecoveryCount}")
            reconfigureDecoderIfReady("watchdog_render_stall")
        }
    }

    /**
     * Called by the watchdog, network, screen, resume and surface events. Checks in order: no
     * address or a finishing activity, no validated network, no socket at all (reconnect now), a
     * connect stuck past 12 s, an open socket with no video yet, and finally checkFrozenVideo for
     * a stream that stopped.
     */
    private fun maybeRecoverPlayback(reason: String) {
        if (isFinishing || isDestroyed || wsUrl.isBlank()) {
            return
        }
        if (!isNetworkReady()) {
            logWsEvent("recovery_wait_network", "reason=$reason")
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Zero delay means the reconnect runs on the next main-loop turn. scheduleReconnect still
        // ignores the call while a reconnect is already pending.
        if (!isWsConnected && !isWsConnecting) {
            scheduleReconnect(0L, "recover_disconnected:$reason")
            return
        }
        if (isWsConnecting && wsConnectStartedAtMs > 0L && now - wsConnectStartedAtMs > WS_CONNECT_STUCK_TIMEOUT_MS) {
            lastRecoveryAtMs = now
            Log.w(TAG, "websocket connect stuck, force reconnect reason=$reason")
            reconnectWs("connect_stuck:$reason")
            return
        }
        if (isWsConnected) {
            if (wsConnectedAtMs > 0L && lastVideoPacketAtMs <= 0L) {
                // Worked timeline for a socket opened at 0 with no pong: the first 1.5 s watchdog
                // pass after 4 s (at 4.5 s) probes with a forced keyframe request, probes repeat
                // at least 3 s apart, and from 20 s a reconnect is forced, with a 15 s cooldown
                // between such reconnects. A fresh pong keeps it in probing.
                val openedMs = now - wsConnectedAtMs
                // 已连上但迟迟没有视频：超过 20s 且 viewer_pong 也不新鲜时强制重连，否则先发关键帧请求探测。
                if (openedMs > WS_NO_VIDEO_AFTER_OPEN_TIMEOUT_MS) {
                    if (openedMs >= WS_NO_VIDEO_WARMUP_GRACE_MS && (lastViewerPongAtMs <= 0L || now - lastViewerPongAtMs >= VIEWER_PONG_STALE_MS)) {
                        if (now - lastPongEscalationReconnectAtMs < NO_VIDEO_RECONNECT_COOLDOWN_MS) {
                            return
                        }
                        lastPongEscalationReconnectAtMs = now
                        lastRecoveryAtMs = now
                        Log.w(
                            TAG,
                            "websocket opened without video and no fresh viewer_pong, force reconnect " +
                                "pongAgeMs=${if (lastViewerPongAtMs > 0L) now - lastViewerPongAtMs else -1L} " +
                                "reason=$reason"
                        )
                        reconnectWs("no_video_after_open:$reason")
                        return
                    }
                    if (now - lastNoVideoProbeAtMs >= NO_VIDEO_PROBE_INTERVAL_MS) {
                        lastNoVideoProbeAtMs = now
                        Log.w(
                            TAG,
                            "websocket opened without video, probe with keyframe request " +
                                "sinceOpenMs=$openedMs pongAgeMs=${if (lastViewerPongAtMs > 0L) now - lastViewerPongAtMs else -1L} " +
                                "reason=$reason"
                        )
                        forceRequestKeyframe("no_video_probe:$reason")
                        return
                    }
                    return
                }
            }
            checkFrozenVideo()
        }
    }

    /**
     * Cancels the old socket at once rather than closing it politely, and resets runtime state
     * while keeping the remote size. It clears the connection flags and stamps, shows the cover
     * and releases the decoder. The new connection is opened only after the route refresh
     * finishes.
     */
    private fun reconnectWs(reason: String = "unspecified") {
        logWsEvent("reconnect_begin", "reason=$reason active=$activeWsAttemptId hasWs=${ws != null}")
        showConnectingOverlay("重新连接中...")
        try {
            ws?.cancel()
        } catch (_: Throwable) {
        }
        ws = null
        isWsConnected = false
        resetPlaybackRuntimeState(clearRemoteState = false)
        isWsConnecting = false
        wsConnectedAtMs = 0L
        wsConnectStartedAtMs = 0L
        lastVideoPacketAtMs = 0L
        lastVideoRenderedAtMs = 0L
        statsReconnectCount++
        maybeLogDecodeStats("reconnect")
        showFirstFrameCover()
        releaseDecoder()
        logWsEvent("reconnect_after_cancel", "reason=$reason")
        // 先刷新路由，再重新发起连接
        refreshRouteAndConnect(reason)
    }

    // 在重新拉起 websocket 前，先请求 RTC token 接口刷新一份最新路由。
    private fun refreshRouteAndConnect(reason: String) {
        val padCode = currentPadCode.ifBlank { initialPadCode }
        if (padCode.isBlank() || authToken.isBlank()) {
            logWsEvent(
                "route_refresh_skip",
                "reason=$reason padBlank=${padCode.isBlank()} tokenBlank=${authToken.isBlank()}"
            )
            connectWs()
            return
        }
        isWsConnecting = true
        wsConnectStartedAtMs = SystemClock.elapsedRealtime()
        logWsEvent("route_refresh_start", "reason=$reason padCode=$padCode")
        // The non-null assertion on uuid means a null from getOrCreateUuid throws here, before any
        // request is sent.
        val uuid = UuidFileUtils.getOrCreateUuid(this)
        EasyHttp.post(this)
            .api(
                GetRTCTokenApi()
                    .setToken(authToken)
                    .setUuid(uuid!!)
                    .setPadCode(padCode)
            )
            .request(object : OnHttpListener<HttpData<GetRTCTokenApi.RtcTokenBean>> {
                override fun onHttpSuccess(data: HttpData<GetRTCTokenApi.RtcTokenBean>) {
                    if (isFinishing || isDestroyed) {
                        return
                    }
                    val rtcData = data.data
                    // The vendor is trimmed and lower-cased before comparison, so " WS_ROOM "
                    // would match a lower-case constant. A pull_url is used only when this vendor
                    // matches and the url is not blank.
                    val vendor = rtcData?.rtc_vendor?.trim()?.lowercase().orEmpty()
                    val nextUrl = rtcData?.pull_url?.trim().orEmpty()
                    if (vendor == GetRTCTokenApi.VENDOR_WS_ROOM && nextUrl.isNotBlank()) {
                        // 仍是 ws_room：直接换用刷新后的新地址
                        wsUrl = nextUrl
                        logWsEvent("route_refresh_success", "vendor=$vendor url=${nextUrl.take(160)}")
                        isWsConnecting = false
                        connectWs()
                        return
                    }
                    // Only the first connect hands off to another play activity, which
                    // buildPlayIntent builds from the returned data; this activity then finishes
                    // even if starting it failed. Later reconnects never leave the activity and
                    // fall back to the current address.
                    if (reason == "initial" && rtcData != null) {
                        // 首次进入时路由不是 ws_room（或没有地址），跳转到对应的播放页
                        logWsEvent("route_refresh_redirect", "vendor=$vendor")
                        try {
                            val intent = RtcRouteUtils.buildPlayIntent(this@ScrcpyWsActivity, rtcData, authToken, padCode)
                            startActivity(intent)
                        } catch (e: Throwable) {
                            Log.e(TAG, "redirect failed", e)
                            Toast.makeText(this@ScrcpyWsActivity, "云机路由失败: ${e.message ?: "unknown"}", Toast.LENGTH_SHORT).show()
                        }
                        finish()
                        return
                    }

                    // 其余情况沿用当前 wsUrl 重连
                    logWsEvent(
                        "route_refresh_fallback",
                        "vendor=$vendor pullBlank=${nextUrl.isBlank()}"
                    )
                    isWsConnecting = false
                    connectWs()
                }

                override fun onHttpFail(throwable: Throwable) {
                    if (isFinishing || isDestroyed) {
                        return
                    }
                    logWsEvent("route_refresh_fail", "error=${throwable.javaClass.simpleName}:${throwable.message}")
                    isWsConnecting = false
                    // A failed first fetch with no address to fall back to ends the activity with
                    // a toast. Every other failure retries with the current address.
                    if (reason == "initial" && wsUrl.isBlank()) {
                        Toast.makeText(this@ScrcpyWsActivity, "获取云机连接失败: ${throwable.message ?: "unknown"}", Toast.LENGTH_SHORT).show()
                        finish()
                        return
                    }
                    // 路由刷新失败时沿用当前 wsUrl 重连
                    connectWs()
                }
            })
    }

    /**
     * 统一的重连调度入口。
     */
    private fun scheduleReconnect(delayMs: Long = 1_000L, reason: String = "unspecified") {
        if (isWsConnecting && reason.startsWith("on_resume")) {
            logWsEvent("schedule_reconnect_skip", "reason=$reason delayMs=$delayMs connecting_guard=true")
            return
        }
        if (reconnectScheduled || isFinishing || isDestroyed) {
            logWsEvent("schedule_reconnect_skip", "reason=$reason delayMs=$delayMs scheduled=$reconnectScheduled finishing=$isFinishing destroyed=$isDestroyed")
            return
        }
        pendingReconnectReason = reason
        reconnectScheduled = true
        mainHandler.removeCallbacks(reconnectRunnable)
        mainHandler.removeCallbacks(initialInfoFallbackRunnable)
        logWsEvent("schedule_reconnect", "reason=$reason delayMs=$delayMs")
        mainHandler.postDelayed(
            reconnectRunnable,
            delayMs
        )
    }

    /**
     * Recognises three JSON messages: video_config carries a size (missing fields keep the current
     * one), viewer_pong stamps liveness, and key "clipboard" carries remote clipboard data.
     * Anything else is ignored, and malformed JSON is logged and dropped.
     */
    private fun handleTextMessage(text: String) {
        try {
            val json = JSONObject(text)
            if (json.optString("type") == "video_config") {
                val width = json.optInt("width", remoteWidth)
                val height = json.optInt("height", remoteHeight)
                updateRemoteSize(width, height, "video_config")
                return
            }
            if (json.optString("type") == "viewer_pong") {
                lastViewerPongAtMs = SystemClock.elapsedRealtime()
                Log.d(TAG, "ws_ctrl viewer_pong recv")
                return
            }
            if (json.optString("key") == "clipboard") {
                handleRemoteClipboardPayload(json.opt("data"))
                return
            }
        } catch (e: Throwable) {
            Log.w(TAG, "ignore text message: $text", e)
        }
    }

    /**
     * The data may be a JSON string holding content, a plain string used as is, or an object
     * holding content. For example "hello" fails to parse and yields "hello", while
     * "{\"content\":\"x\"}" yields "x". Blank results are ignored.
     */
    private fun handleRemoteClipboardPayload(rawData: Any?) {
        val content = when (rawData) {
            is String -> runCatching { JSONObject(rawData).optString("content", "") }.getOrElse { rawData }
            is JSONObject -> rawData.optString("content", "")
            else -> ""
        }
        if (content.isBlank()) {
            return
        }
        handleRemoteClipboard(content)
    }

    /**
     * Big-endian layout after the prefix: a 64-byte name, a display count, then per display its
     * id, width, height, rotation, three skipped ints, a length-prefixed app block and a
     * length-prefixed content rect. A short buffer throws, and the exception is logged; any size
     * already applied stays.
     */
    private fun parseInitialInfo(data: ByteArray) {
        try {
            val buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
            buf.position(MAGIC_INITIAL.size)

            val deviceName = ByteArray(DEVICE_NAME_FIELD_LENGTH)
            buf.get(deviceName)

            val displayCount = buf.int
            for (i in 0 until displayCount) {
                val displayId = buf.int
                // Overwritten for each display entry, so the id of the last entry is the one sent
                // in video settings.
                lastDisplayId = displayId
                val width = buf.int
                val height = buf.int
                val rotation = buf.int
                buf.int
                buf.int
                buf.int

                val appListSize = buf.int
                if (appListSize > 0) {
                    val appList = ByteArray(appListSize)
                    buf.get(appList)
                    val appBuf = ByteBuffer.wrap(appList).order(ByteOrder.BIG_ENDIAN)
                    appBuf.int
                    appBuf.int
                    appBuf.int
                    appBuf.int
                    val appWidth = appBuf.int
                    val appHeight = appBuf.int
                    // An unsigned rotation byte of 1 or 3 means landscape and any other value
                    // portrait. updateRemoteSize then recomputes the hint from the app size when
                    // that size is positive; otherwise the rotation-based hint stands.
                    val deviceRotation = appBuf.get().toInt() and 0xFF
                    remoteOrientationHint = when (deviceRotation) {
                        1, 3 -> Configuration.ORIENTATION_LANDSCAPE
                        else -> Configuration.ORIENTATION_PORTRAIT
                    }
                    persistRemoteStateCache()
                    updateRemoteSize(appWidth, appHeight, "display=$displayId rot=$rotation deviceRot=$deviceRotation")
                } else if (width > 0 && height > 0) {
                    updateRemoteSize(width, height, "display=$displayId")
                }

                val contentRectSize = buf.int
                if (contentRectSize > 0) {
                    buf.position(buf.position() + contentRectSize)
                }
            }

            // Only the first initial info after an open triggers settings. It cancels the fallback
            // timer so settings are not sent twice, and zeroes the keyframe stamp so the immediate
            // request passes the throttle.
            if (!sentVideoSettings) {
                sentVideoSettings = true
                mainHandler.removeCallbacks(initialInfoFallbackRunnable)
                Log.d(
                    TAG,
                    "viewer initial info ready stamp=$VIEWER_BUILD_STAMP " +
                        "displayId=$lastDisplayId remote=${remoteWidth}x${remoteHeight}"
                )
                sendSetVideoSettings("initial_info")
                // 立即请求一次关键帧，并在 600ms 后再补发一次
                lastKeyframeRequestAtMs = 0L
                requestKeyframe("post_reconnect_initial_info")
                mainHandler.postDelayed({
                    requestKeyframe("post_reconnect_initial_info_burst")
                }, 600L)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "parse initial info error", e)
        }
    }

    /**
     * The message type is the unsigned byte right after the prefix. An orientation change is only
     * logged, because orientation is taken from frame sizes instead.
     */
    private fun parseDeviceMessage(data: ByteArray) {
        if (data.size <= MAGIC_MESSAGE.size) return
        val type = data[MAGIC_MESSAGE.size].toInt() and 0xFF
        when (type) {
            DEVICE_MESSAGE_SCREEN_ORIENTATION_CHANGE -> {
                if (data.size > MAGIC_MESSAGE.size + 1) {
                    val orientation = data[MAGIC_MESSAGE.size + 1].toInt() and 0xFF
                    Log.d(
                        TAG,
                        "ignore device orientation event orientation=$orientation " +
                            "remote=${remoteWidth}x${remoteHeight}"
                    )
                }
            }
        }
    }

    /**
     * Non-positive sizes are ignored. The hint follows the size, with width greater than or equal
     * to height meaning landscape, and size and hint are persisted on every call. For example,
     * going from 1080x1920 to 1920x1080 makes the hint landscape, asks for landscape orientation,
     * resends settings if already sent, and rebuilds the decoder at the new size.
     */
    private fun updateRemoteSize(width: Int, height: Int, reason: String) {
        if (width <= 0 || height <= 0) return
        val changed = width != remoteWidth || height != remoteHeight
        val previousHint = remoteOrientationHint
        remoteWidth = width
        remoteHeight = height
        val inferredOrientation = resolveOrientationFromSize(width, height)

        // 能从尺寸推断方向时直接采用；否则保留已确认的横/竖屏 hint，其余值归为未定义。
        if (inferredOrientation != Configuration.ORIENTATION_UNDEFINED) {
            remoteOrientationHint = inferredOrientation
        } else if (
            remoteOrientationHint != Configuration.ORIENTATION_LANDSCAPE &&
            remoteOrientationHint != Configuration.ORIENTATION_PORTRAIT
        ) {
            remoteOrientationHint = Configuration.ORIENTATION_UNDEFINED
        }
        persistRemoteStateCache()
        if (previousHint != remoteOrientationHint) {
            logWsEvent(
                "remote_orientation_update",
                "reason=$reason size=${remoteWidth}x${remoteHeight} old=$previousHint new=$remoteOrientationHint"
            )
        }
        // applyRequestedOrientation returns true while a rotation is still pending. In that case
        // layout is left to the configuration change, and otherwise it is redone here.
        runOnUiThread {
            tvStatus?.visibility = View.GONE
            if (!applyRequestedOrientation()) {
                updateControlsLayout()
                updateVideoLayout()
            }
        }
        if (sentVideoSettings && changed) {
            sendSetVideoSettings("remote_size_update:$reason")
        }
        if (changed) {
            reconfigureDecoderIfReady(reason)
        }
    }

    /**
     * Needs a surface. Shows the cover, arms the keyframe wait, releases the decoder and creates a
     * new one at the current remote size right away, then sends a forced keyframe request that
     * bypasses the 1500 ms throttle.
     */
    private fun reconfigureDecoderIfReady(reason: String) {
        if (surface == null) return
        Log.d(TAG, "reconfigure decoder: $reason")
        statsDecoderReconfigures++
        showFirstFrameCover()
        waitingForKeyframe = true
        keyframeWaitStartedAtMs = SystemClock.elapsedRealtime()
        releaseDecoder()
        requestDecoderInit(reason)
        forceRequestKeyframe("reconfigure:$reason")
    }

    /**
     * A quick check under the lock avoids calling initDecoder when a decoder already exists.
     * initDecoder checks again inside the lock, so two callers cannot both create one.
     */
    private fun requestDecoderInit(reason: String) {
        if (surface == null) return
        synchronized(decoderLock) {
            if (decoderConfigured || decoder != null) return
        }
        initDecoder(reason)
    }

    /**
     * Builds an AVC decoder at the remote size with realtime priority (KEY_PRIORITY 0), a 30 fps
     * operating rate and, where supported, the low-latency flag, and binds it to the surface. On
     * failure the decoder stays null, so decodeVideo drops frames and retries creation on a later
     * frame.
     */
    private fun initDecoder(reason: String) {
        val s = surface ?: return
        synchronized(decoderLock) {
            if (decoderConfigured || decoder != null) return
            try {
                statsDecoderInitCount += 1
                val decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, remoteWidth, remoteHeight)
                if (lowLatencyMode) {
                    format.setInteger(MediaFormat.KEY_PRIORITY, 0)
                    format.setFloat(MediaFormat.KEY_OPERATING_RATE, 30f)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                    } else {
                        runCatching { format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1) }
                    }
                }
                decoder.configure(format, s, null, 0)
                decoder.start()
                this.decoder = decoder
                decoderConfigured = true
                framePtsUs = 0L
                maybeLogDecodeStats("decoder_init:$reason")
            } catch (e: Throwable) {
                Log.e(TAG, "init decoder error", e)
                statsDecoderInitFailureCount += 1
                decoderConfigured = false
                maybeLogDecodeStats("decoder_init_error:$reason")
            }
        }
    }

    /**
     * The fields are cleared before stop and release, so a caller that checks decoder afterwards
     * sees null. Errors from stop or release are swallowed.
     */
    private fun releaseDecoder() {
        synchronized(decoderLock) {
            decoderConfigured = false
            val codec = decoder
            decoder = null
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
        }
    }

    /**
     * This overload takes raw packets from the socket and only queues them; the QueuedVideoFrame
     * overload below decodes on the decode thread.
     */
    private fun decodeVideo(frame: ByteArray) {
        enqueueVideoFrame(frame)
    }

    /**
     * True means the frame is done with, decoded or dropped; false means no input buffer was free
     * and the drain should retry. Frames are gated on the keyframe wait, the decoder is created
     * lazily, and the frame is copied in with a timestamp and the output drained at once.
     */
    private fun decodeVideo(frame: QueuedVideoFrame): Boolean {
        val data = frame.data
        if (data.isEmpty()) return true
        if (waitingForKeyframe) {
            if (!frame.isKeyframe) {
                statsDroppedFrames += 1
                return true
            }
            waitingForKeyframe = false
            keyframeWaitStartedAtMs = 0L
            renderStallRecoveryCount = 0
            Log.d(TAG, "decode received first keyframe after reset size=${data.size}")
        }
        if (!decoderConfigured) {
            if (surface == null) return true
            initDecoder("decode_path")
        }
        val codec = decoder ?: return true
        try {
            val index = codec.dequeueInputBuffer(DECODER_TIMEOUT_US)
            if (index < 0) return false

            val inputBuffer = codec.getInputBuffer(index) ?: return true
            inputBuffer.clear()
            if (inputBuffer.remaining() < data.size) {
                Log.w(TAG, "skip frame, input buffer too small: ${inputBuffer.remaining()} < ${data.size}")
                statsDroppedFrames += 1
                requestKeyframe("decoder_input_small")
                return true
            }
            inputBuffer.put(data)

            // Timestamps come from the monotonic clock in microseconds and are kept strictly
            // increasing. If the last was 5,000,000 and the clock reads 4,999,800, the frame gets
            // 5,001,000.
            val ptsNow = System.nanoTime() / 1000L
            framePtsUs = if (ptsNow <= framePtsUs) framePtsUs + 1_000L else ptsNow
            codec.queueInputBuffer(index, 0, data.size, framePtsUs, 0)
            lastFrameSubmittedAtMs = SystemClock.elapsedRealtime()
            drainDecoderOutput(codec)
            return true
        } catch (e: Throwable) {
            Log.e(TAG, "decode video error", e)
            decoderConfigured = false
            waitingForKeyframe = true
            statsDroppedFrames += 1
            requestKeyframe("decoder_exception")
            return true
        }
    }

    /**
     * Polls outputs without blocking until none is ready. Every ready buffer except the newest is
     * released unrendered; for example, with outputs 2, 3 and 5 ready, 2 and 3 are dropped and 5
     * is rendered. A format change is handed to handleDecoderOutputFormatChanged.
     */
    private fun drainDecoderOutput(codec: MediaCodec) {
        var lastIndex = -1
        while (true) {
            val outputIndex = codec.dequeueOutputBuffer(outputInfo, 0)
            when {
                outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                }
                outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    handleDecoderOutputFormatChanged(codec.outputFormat)
                }
                outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    if (lastIndex < 0) statsNoOutput += 1
                    break
                }
                outputIndex >= 0 -> {
                    if (lastIndex >= 0) {
                        // 只渲染最新帧，丢掉落后帧，降低端到端延迟
                        codec.releaseOutputBuffer(lastIndex, false)
                        statsDroppedFrames += 1
                    }
                    lastIndex = outputIndex
                }
                else -> break
            }
        }

        if (lastIndex >= 0) {
            codec.releaseOutputBuffer(lastIndex, true)
        }
    }

    /**
     * Reads the visible size from the crop keys, or from the full width and height, and swaps the
     * two for a 90 or 270 degree rotation. A crop of left 0, right 1079, top 0 and bottom 1919
     * gives 1080x1920, which then goes through updateRemoteSize.
     */
    private fun handleDecoderOutputFormatChanged(outputFormat: MediaFormat) {
        val cropWidth = resolveOutputDimension(
            outputFormat,
            MediaFormat.KEY_CROP_LEFT,
            MediaFormat.KEY_CROP_RIGHT,
            MediaFormat.KEY_WIDTH
        )
        val cropHeight = resolveOutputDimension(
            outputFormat,
            MediaFormat.KEY_CROP_TOP,
            MediaFormat.KEY_CROP_BOTTOM,
            MediaFormat.KEY_HEIGHT
        )
        val rotation = runCatching {
            if (outputFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                outputFormat.getInteger(MediaFormat.KEY_ROTATION)
            } else {
                0
            }
        }.getOrDefault(0)
        val normalizedWidth: Int
        val normalizedHeight: Int
        if (rotation == 90 || rotation == 270) {
            normalizedWidth = cropHeight
            normalizedHeight = cropWidth
        } else {
            normalizedWidth = cropWidth
            normalizedHeight = cropHeight
        }
        Log.d(
            TAG,
            "decoder output format changed width=$cropWidth height=$cropHeight rotation=$rotation " +
                "resolved=${normalizedWidth}x${normalizedHeight}"
        )
        if (normalizedWidth > 0 && normalizedHeight > 0) {
            updateRemoteSize(normalizedWidth, normalizedHeight, "decoder_output_format")
        }
    }

    /**
     * Crop bounds are inclusive, hence the +1. A missing crop falls back to the plain dimension,
     * and no key or any error gives 0, which the caller treats as unknown.
     */
    private fun resolveOutputDimension(
        outputFormat: MediaFormat,
        cropStartKey: String,
        cropEndKey: String,
        fallbackKey: String
    ): Int {
        return runCatching {
            if (outputFormat.containsKey(cropStartKey) && outputFormat.containsKey(cropEndKey)) {
                val start = outputFormat.getInteger(cropStartKey)
                val end = outputFormat.getInteger(cropEndKey)
                (end - start + 1).coerceAtLeast(1)
            } else {
                if (outputFormat.containsKey(fallbackKey)) {
                    outputFormat.getInteger(fallbackKey).coerceAtLeast(1)
                } else {
                    0
                }
            }
        }.getOrDefault(0)
    }

    /**
     * Skips a request within KEYFRAME_REQUEST_MIN_INTERVAL_MS (1500 ms) of the last one sent. With
     * the last at 10,000 ms, a call at 11,200 ms is skipped and one at 11,600 ms is sent.
     */
    private fun requestKeyframe(reason: String) {
        val now = SystemClock.elapsedRealtime()
        val delta = now - lastKeyframeRequestAtMs
        if (delta < KEYFRAME_REQUEST_MIN_INTERVAL_MS) {
            Log.d(TAG, "ws_ctrl request_keyframe skip reason=$reason deltaMs=$delta")
            return
        }
        forceRequestKeyframe(reason)
    }

    /**
     * Sends the request without checking the throttle, but still records the time, so throttled
     * requests in the next 1.5 s are skipped. With no socket nothing is sent.
     */
    private fun forceRequestKeyframe(reason: String) {
        val now = SystemClock.elapsedRealtime()
        lastKeyframeRequestAtMs = now
        Log.d(TAG, "ws_ctrl request_keyframe send reason=$reason queue=${synchronized(decodeQueue) { decodeQueue.size }}")
        try {
            ws?.send(JSONObject().put("type", "request_keyframe").put("reason", reason).toString())
        } catch (e: Throwable) {
            Log.w(TAG, "request keyframe failed: $reason", e)
        }
    }

    /**
     * Called from every watchdog pass but sends at most once per VIEWER_PING_INTERVAL_MS (5 s),
     * and only while connected. The pong reply is what the stall and no-video checks read.
     */
    private fun sendViewerPingIfNeeded() {
        if (!isWsConnected) return
        val now = SystemClock.elapsedRealtime()
        if (now - lastViewerPingAtMs < VIEWER_PING_INTERVAL_MS) return
        lastViewerPingAtMs = now
        try {
            ws?.send(JSONObject().put("type", "viewer_ping").put("ts", now).toString())
        } catch (e: Throwable) {
            Log.w(TAG, "send viewer_ping failed", e)
        }
    }

    private fun requestKeyframeBurst(reason: String) {
        requestKeyframe(reason)
    }

    private fun shouldRequestKeyframeForPacketGap(packetGapMs: Long): Boolean {
        return decoderConfigured &&
            waitingForKeyframe &&
            packetGapMs >= WAIT_FOR_KEYFRAME_REQUEST_MS
    }

    /**
     * Moves are limited to one per MOVE_SEND_MIN_INTERVAL_MS (24 ms); DOWN and POINTER_DOWN reset
     * the limit so the next move goes out, and other actions are sent unthrottled. Each pointer is
     * mapped into the visible video area and sent with that area's size and the unmasked action,
     * which keeps pointer-index bits.
     */
    private fun handleTouch(e: MotionEvent) {
        val textureView = textureView ?: return
        if (textureView.width <= 0 || textureView.height <= 0) return

        val action = e.actionMasked
        val now = SystemClock.elapsedRealtime()
        if (action == MotionEvent.ACTION_DOWN) {
            lastGestureMoveSendAtMs = 0L
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (now - lastGestureMoveSendAtMs < MOVE_SEND_MIN_INTERVAL_MS) {
                return
            }
            lastGestureMoveSendAtMs = now
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            lastGestureMoveSendAtMs = 0L
        }

        val properties = ArrayList<MotionEvent.PointerProperties>()
        val coords = ArrayList<MotionEvent.PointerCoords>()
        val mapping = mapTouchToVideoContent(textureView)
        for (i in 0 until e.pointerCount) {
            val p = MotionEvent.PointerProperties()
            e.getPointerProperties(i, p)
            properties.add(p)

            val c = MotionEvent.PointerCoords()
            e.getPointerCoords(i, c)
            c.x = mapping.mapX(c.x)
            c.y = mapping.mapY(c.y)
            coords.add(c)
        }

        sendTouchSimulation(properties, coords, mapping.widthPixels, mapping.heightPixels, e.action)
    }

    /**
     * Serialized with Gson and sent as a text frame. The touch is silently lost when no socket is
     * open.
     */
    private fun sendTouchSimulation(properties: ArrayList<MotionEvent.PointerProperties>, coords: ArrayList<MotionEvent.PointerCoords>, videoW: Int, videoH: Int, action: Int) {
        val postData = SimulationBean(properties.size, properties, coords, videoW, videoH, action, 0, "gesture", "", "", 0f, null, false)
        ws?.send(GsonFactory.getSingletonGson().toJson(postData))
    }

    /**
     * Returns the rectangle where the video is drawn inside the view. Fullscreen or an unknown
     * remote size uses the whole view. For a 1080x2000 view and a 1080x1920 stream, the ratio
     * 0.5625 exceeds 0.54, so the video is 1920 px tall with 40 px bars and a touch at y 1000 maps
     * to 960.
     */
    private fun mapTouchToVideoContent(view: View): TouchMapping {
        val vw = view.width.toFloat()
        val vh = view.height.toFloat()
        if (vw <= 0f || vh <= 0f) return TouchMapping(0f, 0f, 1f, 1f)

        if (isCloudFullscreen) {
            return TouchMapping(0f, 0f, vw, vh)
        }

        if (remoteWidth <= 0 || remoteHeight <= 0) return TouchMapping(0f, 0f, vw, vh)

        val videoRatio = remoteWidth.toFloat() / remoteHeight.toFloat()
        val viewRatio = vw / vh
        return if (videoRatio > viewRatio) {
            val renderH = vw / videoRatio
            val offsetY = ((vh - renderH) / 2f).coerceAtLeast(0f)
            TouchMapping(0f, offsetY, vw, renderH.coerceAtLeast(1f))
        } else {
            val renderW = vh * videoRatio
            val offsetX = ((vw - renderW) / 2f).coerceAtLeast(0f)
            TouchMapping(offsetX, 0f, renderW.coerceAtLeast(1f), vh)
        }
    }

    /**
     * Waits by reposting until the container has a size. Fullscreen stretches the video to the
     * container; otherwise it is scaled to fit. A 1000x1600 container and a 1080x1920 stream give
     * min(0.926, 0.833) = 0.833 and a 900x1600 view. Changes within 6 px are skipped so small
     * layout jitter does not loop.
     */
    private fun updateVideoLayout() {
        val container = videoContainer ?: return
        val view = textureView ?: return
        if (remoteWidth <= 0 || remoteHeight <= 0) return

        val containerW = container.width
        val containerH = container.height
        if (containerW <= 0 || containerH <= 0) {
            container.post { updateVideoLayout() }
            return
        }

        val targetW: Int
        val targetH: Int
        if (isCloudFullscreen) {
            targetW = ViewGroup.LayoutParams.MATCH_PARENT
            targetH = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            val fitRatio = min(
                containerW.toFloat() / remoteWidth.toFloat(),
                containerH.toFloat() / remoteHeight.toFloat()
            )
            targetW = (remoteWidth * fitRatio).toInt().coerceAtLeast(1)
            targetH = (remoteHeight * fitRatio).toInt().coerceAtLeast(1)
        }

        val lp = view.layoutParams as? FrameLayout.LayoutParams
            ?: FrameLayout.LayoutParams(targetW, targetH)
        if (
            lp.gravity == Gravity.CENTER &&
            abs(lp.width - targetW) <= LAYOUT_JITTER_TOLERANCE_PX &&
            abs(lp.height - targetH) <= LAYOUT_JITTER_TOLERANCE_PX
        ) {
            return
        }
        lp.width = targetW
        lp.height = targetH
        lp.gravity = Gravity.CENTER
        view.layoutParams = lp
        Log.d(TAG, "video_layout_applied container=${containerW}x${containerH} view=${targetW}x${targetH} remote=${remoteWidth}x${remoteHeight} fullscreen=$isCloudFullscreen")
        view.post {
            Log.d(TAG, "video_layout_pos left=${view.left} top=${view.top} w=${view.width} h=${view.height}")
        }
        recheckVideoLayoutAfterContainerSettle(container)
    }

    /**
     * Arms one listener, which acts on the first layout where the container's size really changed.
     * It removes itself, frees the flag and recomputes the video size; layouts that keep the same
     * size are ignored.
     */
    private fun recheckVideoLayoutAfterContainerSettle(container: View) {
        if (videoLayoutSettleRecheckPosted) return
        videoLayoutSettleRecheckPosted = true
        container.post {
            // 容器布局变化监听器：检测到尺寸变化后重算视频尺寸
            container.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return
                    v.removeOnLayoutChangeListener(this)
                    videoLayoutSettleRecheckPosted = false
                    updateVideoLayout()
                }
            })
        }
    }

    /**
     * 根据屏幕方向调整控制按钮布局：
     * 竖屏 → 按钮在视频下方水平排列
     * 横屏 → 按钮在视频右侧垂直排列
     */
    private fun updateControlsLayout() {
        val root = rootContainer ?: return
        val controls = controlsContainer ?: return
        // Any orientation other than landscape, including undefined, is treated as portrait.
        val isPortrait = resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE

        root.orientation = if (isPortrait) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL

        val controlsLp = controls.layoutParams as? LinearLayout.LayoutParams
            ?: LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        val videoHost = videoHostContainer ?: return
        val videoLp = videoHost.layoutParams as? LinearLayout.LayoutParams
            ?: LinearLayout.LayoutParams(0, 0, 1f)

        val nextVideoW: Int
        val nextVideoH: Int
        val nextControlsW: Int
        val nextControlsH: Int
        // The video host takes the remaining space through weight 1 with zero size on the main
        // axis. The bar is CONTROLS_BAR_HEIGHT_DP (58 dp) tall below the video in portrait and 72
        // dp wide beside it in landscape.
        if (isPortrait) {
            nextVideoW = ViewGroup.LayoutParams.MATCH_PARENT
            nextVideoH = 0
            nextControlsW = ViewGroup.LayoutParams.MATCH_PARENT
            nextControlsH = dpToPx(CONTROLS_BAR_HEIGHT_DP)
            controls.orientation = LinearLayout.HORIZONTAL
        } else {
            nextVideoW = 0
            nextVideoH = ViewGroup.LayoutParams.MATCH_PARENT
            nextControlsW = dpToPx(72)
            nextControlsH = ViewGroup.LayoutParams.MATCH_PARENT
            controls.orientation = LinearLayout.VERTICAL
        }

        controls.gravity = Gravity.CENTER

        // When nothing changed, the params are not reassigned, so this can run on every layout
        // callback without forcing extra layout passes.
        if (
            videoLp.width == nextVideoW &&
            videoLp.height == nextVideoH &&
            videoLp.weight == 1f &&
            controlsLp.width == nextControlsW &&
            controlsLp.height == nextControlsH
        ) {
            return
        }

        videoLp.width = nextVideoW
        videoLp.height = nextVideoH
        videoLp.weight = 1f
        controlsLp.width = nextControlsW
        controlsLp.height = nextControlsH

        videoHost.layoutParams = videoLp
        controls.layoutParams = controlsLp
    }

    /**
     * Returns true when the current configuration differs from the orientation the remote needs,
     * meaning a rotation is pending. An unknown remote orientation leaves the requested
     * orientation alone and returns false. With a 1920x1080 remote on a portrait phone it requests
     * landscape and returns true.
     */
    private fun applyRequestedOrientation(): Boolean {
        val mode = resolveRemoteOrientation()
        if (mode == ORIENTATION_UNKNOWN) return false
        val targetOrientation = when (mode) {
            ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        val currentConfigOrientation = resources.configuration.orientation
        val expectedConfigOrientation = when (targetOrientation) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> Configuration.ORIENTATION_LANDSCAPE
            else -> Configuration.ORIENTATION_PORTRAIT
        }
        if (requestedOrientation != targetOrientation) {
            requestedOrientation = targetOrientation
        }
        return currentConfigOrientation != expectedConfigOrientation
    }

    /**
     * The root takes the top and left insets as padding and the control bar takes the right and
     * bottom ones as margins. Repeated dispatches with the same values return early.
     */
    private fun installWindowInsetsHandling() {
        val root = rootContainer ?: return
        val controls = controlsContainer ?: return
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val left = insets.systemWindowInsetLeft
            val top = insets.systemWindowInsetTop
            val right = insets.systemWindowInsetRight
            val bottom = insets.systemWindowInsetBottom

            // 只有变化才处理，避免重复布局和刷屏
            if (left == lastInsetLeft && top == lastInsetTop && right == lastInsetRight && bottom == lastInsetBottom) {
                return@setOnApplyWindowInsetsListener insets
            }
            lastInsetLeft = left
            lastInsetTop = top
            lastInsetRight = right
            lastInsetBottom = bottom
            Log.d(TAG, "window_insets_applied left=$left top=$top right=$right bottom=$bottom")

            // root 只占用 top/left，right/bottom 交给控制栏的外边距
            root.setPadding(left, top, 0, 0)

            val controlsPadding = dpToPx(8)
            val lp = (controls.layoutParams as? LinearLayout.LayoutParams)
                ?: LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            controls.setPadding(controlsPadding, controlsPadding, controlsPadding, controlsPadding)
            lp.rightMargin = right
            lp.bottomMargin = bottom
            controls.layoutParams = lp

            insets
        }
        ViewCompat.requestApplyInsets(root)
    }

    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).roundToInt()
    }

    /**
     * A confirmed landscape or portrait hint wins over the size. Only otherwise is the orientation
     * derived from remoteWidth and remoteHeight.
     */
    private fun resolveRemoteOrientation(): Int {
        // 优先使用远端方向提示，否则根据 remoteWidth/remoteHeight 推导
        if (remoteOrientationHint == Configuration.ORIENTATION_LANDSCAPE ||
            remoteOrientationHint == Configuration.ORIENTATION_PORTRAIT
        ) return remoteOrientationHint

        return resolveOrientationFromSize(remoteWidth, remoteHeight)
    }

    /**
     * One "keystroke" message per press; no separate down and up pair is sent. Nothing is sent
     * without a socket.
     */
    private fun sendKeyPress(keyCode: Int) {
        val keyDown = SimulationBean(
            keyCode = keyCode,
            touchType = "keystroke"
        )
        val ws = ws ?: return
        ws.send(GsonFactory.getSingletonGson().toJson(keyDown))
    }

    private fun sendCommand(type: Int) {
        ws?.send(byteArrayOf(type.toByte()).toByteString())
    }

    /**
     * The buffer holds exactly 36 bytes: a type byte, bit rate 5,000,000 and fps 30 (ending at
     * byte 9), a flag byte, six shorts starting with the 1024x1920 bounds (ending at byte 22), two
     * bytes, the display id (ending at byte 28) and two zero ints (ending at byte 36).
     */
    private fun sendSetVideoSettings(reason: String) {
        val ws = ws ?: return
        val displayId = lastDisplayId
        val buffer = ByteBuffer.allocate(36).order(ByteOrder.BIG_ENDIAN)
        // 36 字节视频设置消息：类型 101、码率、帧率，后跟尺寸字段与显示 ID
        buffer.put(TYPE_CHANGE_STREAM_PARAMETERS.toByte())
        buffer.putInt(VIDEO_BIT_RATE)
        buffer.putInt(VIDEO_FPS)

        buffer.put(1.toByte())
        buffer.putShort(WS_ROOM_REFERENCE_BOUNDS_WIDTH.toShort())
        buffer.putShort(WS_ROOM_REFERENCE_BOUNDS_HEIGHT.toShort())
        buffer.putShort(0.toShort())
        buffer.putShort(0.toShort())
        buffer.putShort(0.toShort())
        buffer.putShort(0.toShort())
        buffer.put(0.toByte())

        buffer.put((-1).toByte())
        buffer.putInt(displayId)

        buffer.putInt(0)
        buffer.putInt(0)
        ws.send(ByteString.of(*buffer.array()))
        Log.d(TAG, "send SetVideoSettings reason=$reason bounds=1024x1920 remote=${remoteWidth}x${remoteHeight} displayId=$displayId")
    }

    /**
     * Picks the group-devices call when a group is selected and the full container list otherwise.
     * With no token it fails at once without a request.
     */
    private fun requestCloudDevices(
        onSuccess: (List<CloudDeviceUiModel>) -> Unit,
        onFail: (Throwable) -> Unit
    ) {
        if (authToken.isBlank()) {
            onFail(IllegalStateException("missing auth token"))
            return
        }

        val request: IRequestApi = selectedCloudGroupId?.let { groupId ->
            GetInstanceGroupDevicesApi()
                .setToken(authToken)
                .setGroupId(groupId)
        } ?: GetContainersListApi()
            .setToken(authToken)

        // The backend answers container items; the listener maps them to CloudDeviceUiModel.
        EasyHttp.get(this).api(request).request(RTCVideoActivityCloudDevicesListener(onSuccess, onFail))
    }

    /**
     * Fetches a fresh list on each press and finds the current device in it, using index 0 when it
     * is missing. It then steps in the chosen direction past devices whose state is not 1. With
     * A(1), B(0), C(1) and A current, next skips B and picks C.
     */
    private fun switchToAdjacentCloud(direction: Int) {
        if (isSwitchingCloud) {
            Toast.makeText(this, "正在切换中，请稍候", Toast.LENGTH_SHORT).show()
            return
        }
        if (direction != -1 && direction != 1) return

        requestCloudDevices(
            onSuccess = { devices ->
                cloudDevicesCache = devices
                if (devices.isEmpty()) {
                    Toast.makeText(this, "暂无可用云机", Toast.LENGTH_SHORT).show()
                    return@requestCloudDevices
                }

                val currentIndex = devices.indexOfFirst { it.padCode == currentPadCode }.let { if (it < 0) null else it } ?: 0

                val total = devices.size
                if (direction == -1 && currentIndex <= 0) {
                    Toast.makeText(this, "已经是第一台云机", Toast.LENGTH_SHORT).show()
                    return@requestCloudDevices
                }
                if (direction == 1 && currentIndex >= total - 1) {
                    Toast.makeText(this, "已经是最后一台云机", Toast.LENGTH_SHORT).show()
                    return@requestCloudDevices
                }

                // 沿切换方向查找第一台运行中（state == 1）的云机
                var target: CloudDeviceUiModel? = null
                var idx = currentIndex
                while (true) {
                    idx += direction
                    if (idx !in 0 until total) break
                    val candidate = devices[idx]
                    if (candidate.state == 1) {
                        target = candidate
                        break
                    }
                }

                if (target == null) {
                    Toast.makeText(this, "没有可切换的运行中云机", Toast.LENGTH_SHORT).show()
                    return@requestCloudDevices
                }

                switchToCloudDevice(target)
            },
            onFail = { error ->
                Toast.makeText(this, "获取云机列表失败: ${error.message ?: "unknown"}", Toast.LENGTH_SHORT).show()
            }
        )
    }

    /**
     * Refuses devices in state 2 or 0, the device already shown, or a missing token. The flag
     * blocks parallel switches and is cleared on every failure path; success ends in
     * switchToRtcSession, which finishes this activity.
     */
    private fun switchToCloudDevice(device: CloudDeviceUiModel) {
        if (isSwitchingCloud) {
            Toast.makeText(this, "正在切换中，请稍候", Toast.LENGTH_SHORT).show()
            return
        }
        if (device.state == 2) {
            Toast.makeText(this, "云机重启中，请稍候", Toast.LENGTH_SHORT).show()
            return
        }
        if (device.state == 0) {
            Toast.makeText(this, "云机离线，无法切换", Toast.LENGTH_SHORT).show()
            return
        }
        if (device.padCode == currentPadCode) {
            Toast.makeText(this, "当前已在该云机", Toast.LENGTH_SHORT).show()
            return
        }
        if (authToken.isBlank()) {
            Toast.makeText(this, "缺少 token，无法切换云机", Toast.LENGTH_SHORT).show()
            return
        }

        val uuid = UuidFileUtils.getOrCreateUuid(this)
        val request = GetRTCTokenApi()
            .setToken(authToken)
            .setUuid(uuid!!)
            .setPadCode(device.padCode)

        isSwitchingCloud = true
        updateStatusText("正在切换??${device.instanceName} ...")

        EasyHttp.post(this)
            .api(request)
            .request(object : OnHttpListener<HttpData<GetRTCTokenApi.RtcTokenBean>> {
                override fun onHttpSuccess(result: HttpData<GetRTCTokenApi.RtcTokenBean>) {
                    val rtcData = result.getData()
                    if (rtcData == null) {
                        isSwitchingCloud = false
                        Toast.makeText(this@ScrcpyWsActivity, "切换失败：RTC 参数为空", Toast.LENGTH_SHORT).show()
                        return
                    }
                    // 先更新当前云机，再切换到 RTC 会话
                    currentPadCode = device.padCode
                    switchToRtcSession(rtcData, device.padCode)
                }

                override fun onHttpFail(e: Throwable) {
                    isSwitchingCloud = false
                    Log.e(TAG, "switch cloud failed", e)
                    Toast.makeText(this@ScrcpyWsActivity, "切换失败: ${e.message ?: "unknown"}", Toast.LENGTH_SHORT).show()
                    updateStatusText("切换云机失败")
                }
            })
    }

    /**
     * Clears the cached size and orientation and resets runtime state before handing off. The play
     * activity is built by buildPlayIntent from the token response; if building or starting it
     * throws, the switch flag is cleared and this activity stays.
     */
    private fun switchToRtcSession(rtcData: GetRTCTokenApi.RtcTokenBean, targetPadCode: String) {
        try {
            // 切换会话前先重置当前播放状态
            resetPlaybackRuntimeState(clearRemoteState = true)

            val intent = RtcRouteUtils.buildPlayIntent(this, rtcData, authToken, targetPadCode)
            startActivity(intent)
            finish()
        } catch (error: Throwable) {
            isSwitchingCloud = false
            Log.e(TAG, "switch rtc session failed", error)
            Toast.makeText(this, "切换房间失败: ${error.message ?: "unknown"}", Toast.LENGTH_SHORT).show()
            updateStatusText("切换房间失败")
        }
    }

    /**
     * Builds a left-side panel 286 dp wide from a layout whose mute and clipboard-monitor rows are
     * removed. The toggles write their state and update the icon tints in place. Opening the panel
     * starts the group and device loads, which also fill cloudDevicesCache for the restart action.
     */
    private fun showSettingsDialog() {
        val context = this
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_settings_side_panel, null)

        val tvDeviceName = dialogView.findViewById<TextView>(R.id.tvPanelDeviceName)
        val tvDeviceId = dialogView.findViewById<TextView>(R.id.tvPanelDeviceId)
        val tvCloudGroupFilter = dialogView.findViewById<TextView>(R.id.tvCloudGroupFilter)
        val tvCloudLoading = dialogView.findViewById<TextView>(R.id.tvCloudLoading)
        val rvCloudDevices = dialogView.findViewById<RecyclerView>(R.id.rvCloudDevices)

        listOf(R.id.actionMute, R.id.actionClipboardMonitor).forEach { viewId ->
            val item = dialogView.findViewById<View?>(viewId)
            (item?.parent as? ViewGroup)?.removeView(item)
        }

        val actionSyncClipboard = dialogView.findViewById<View>(R.id.actionSyncClipboard)
        val actionScreenshot = dialogView.findViewById<View>(R.id.actionScreenshot)
        val actionHideSystemKeys = dialogView.findViewById<View>(R.id.actionHideSystemKeys)
        val actionHidePagerKeys = dialogView.findViewById<View>(R.id.actionHidePagerKeys)
        val actionRestart = dialogView.findViewById<View>(R.id.actionRestart)
        val actionFullscreen = dialogView.findViewById<View>(R.id.actionFullscreen)
        val actionExit = dialogView.findViewById<View>(R.id.actionExit)

        val syncClipboardIcon = dialogView.findViewById<ImageView>(R.id.iconSyncClipboard)
        val hideSystemKeysIcon = dialogView.findViewById<ImageView>(R.id.iconHideSystemKeys)
        val hidePagerKeysIcon = dialogView.findViewById<ImageView>(R.id.iconHidePagerKeys)
        val fullscreenIcon = dialogView.findViewById<ImageView>(R.id.iconFullscreen)

        // A local copy of the persisted toggle, so the icon tint updates right after a tap without
        // reading MMKV again.
        var syncClipboardEnabled = mmkv?.decodeBool("sync_clipboard_enabled", false) ?: false
        fun refreshActionIconState() {
            applyActionSelectedTint(syncClipboardIcon, syncClipboardEnabled)
            applyActionSelectedTint(hideSystemKeysIcon, isSystemKeysHidden)
            applyActionSelectedTint(hidePagerKeysIcon, isPagerKeysHidden)
            applyActionSelectedTint(fullscreenIcon, isCloudFullscreen)
        }
        refreshActionIconState()

        actionSyncClipboard.setOnClickListener {
            syncClipboardEnabled = !syncClipboardEnabled
            mmkv?.encode("sync_clipboard_enabled", syncClipboardEnabled)
            ClipboardMonitor.Companion.Manager.setClipboardMonitorEnabled(syncClipboardEnabled)
            if (syncClipboardEnabled) {
                clipboardMonitor?.start()
                val changedText = getClipboardContent()
                if (changedText.isNotBlank()) {
                    sendClipboardContentToRemote(changedText)
                }
            } else {
                clipboardMonitor?.stop()
            }
            refreshActionIconState()
        }

        actionHideSystemKeys.setOnClickListener {
            isSystemKeysHidden = !isSystemKeysHidden
            persistUiPrefs()
            applyBottomBarVisibilityState()
            refreshActionIconState()
        }

        actionHidePagerKeys.setOnClickListener {
            isPagerKeysHidden = !isPagerKeysHidden
            persistUiPrefs()
            applyBottomBarVisibilityState()
            refreshActionIconState()
        }

        actionScreenshot.setOnClickListener {
            captureCloudScreenToAlbum()
        }

        actionFullscreen.setOnClickListener {
            setCloudFullscreen(!isCloudFullscreen)
            refreshActionIconState()
        }

        val adapter = CloudDeviceAdapter { item ->
            tvDeviceName.text = item.instanceName
            tvDeviceId.text = "ID:${item.padCode}"
            if (item.state == 1) {
                switchToCloudDevice(item)
            }
        }
        rvCloudDevices.layoutManager = LinearLayoutManager(context)
        rvCloudDevices.adapter = adapter

        updateCloudGroupFilterText(tvCloudGroupFilter)
        tvCloudGroupFilter.setOnClickListener {
            showCloudGroupFilterDialog(tvCloudGroupFilter, tvCloudLoading, adapter) { selected ->
                tvDeviceName.text = selected.instanceName
                tvDeviceId.text = "ID:${selected.padCode}"
            }
        }

        if (currentPadCode.isNotBlank()) {
            tvDeviceId.text = "ID:$currentPadCode"
        }
        loadCloudGroups(tvCloudGroupFilter)
        loadCloudDevices(tvCloudLoading, adapter, showLoading = true) { selected ->
            tvDeviceName.text = selected.instanceName
            tvDeviceId.text = "ID:${selected.padCode}"
        }

        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // The current device is looked up in the cache, so until loadCloudDevices has succeeded
        // the restart action only shows a toast.
        actionRestart.setOnClickListener {
            val currentDevice = cloudDevicesCache.firstOrNull { it.padCode == currentPadCode }
            if (currentDevice == null) {
                Toast.makeText(context, "未找到当前云机信息", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showRestartConfirmDialog(currentDevice) {
                dialog.dismiss()
            }
        }
        actionExit.setOnClickListener {
            dialog.dismiss()
            finish()
        }

        dialog.setOnShowListener {
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setGravity(Gravity.START or Gravity.TOP)
                val widthPx = (286 * resources.displayMetrics.density).toInt()
                setLayout(widthPx, ViewGroup.LayoutParams.MATCH_PARENT)
                attributes = attributes.apply {
                    windowAnimations = R.style.LeftPanelDialogAnimation
                }
            }
        }
        dialog.show()
    }

    private fun updateCloudGroupFilterText(tvCloudGroupFilter: TextView) {
        tvCloudGroupFilter.text = "$selectedCloudGroupName ▾"
    }

    /**
     * Rebuilds the group list with the all-devices entry first. Items with a blank name are
     * dropped, a missing id becomes 0 and a missing count 0. If the selected group is no longer
     * listed, the selection reverts to all devices.
     */
    private fun loadCloudGroups(tvCloudGroupFilter: TextView) {
        val token = authToken
        if (token.isBlank()) {
            cloudGroupsCache = listOf(CloudGroupUiModel(null, "全部设备", 0))
            updateCloudGroupFilterText(tvCloudGroupFilter)
            return
        }
        EasyHttp.get(this)
            .api(GetInstanceGroupsApi().setToken(token))
            .request(object : OnHttpListener<HttpData<MutableList<GetInstanceGroupsApi.GroupItem?>?>> {
                override fun onHttpSuccess(result: HttpData<MutableList<GetInstanceGroupsApi.GroupItem?>?>) {
                    val groups = mutableListOf(CloudGroupUiModel(null, "全部设备", 0))
                    val data = result.getData() ?: mutableListOf<GetInstanceGroupsApi.GroupItem?>()
                    groups.addAll(
                        data.mapNotNull { item ->
                            val name = item?.name?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                            CloudGroupUiModel(item.id ?: 0L, name, item.device_count ?: 0)
                        }
                    )
                    cloudGroupsCache = groups

                    selectedCloudGroupId?.let { selectedId ->
                        if (groups.none { it.id == selectedId }) {
                            selectedCloudGroupId = null
                            selectedCloudGroupName = "全部设备"
                        }
                    }
                    updateCloudGroupFilterText(tvCloudGroupFilter)
                }

                override fun onHttpFail(e: Throwable) {
                    Log.e(TAG, "load cloud groups failed", e)
                    cloudGroupsCache = listOf(CloudGroupUiModel(null, "全部设备", 0))
                    updateCloudGroupFilterText(tvCloudGroupFilter)
                }
            })
    }

    /**
     * The all-devices entry shows no count. The current selection is pre-checked, falling back to
     * the first entry when it is not found. Picking a group reloads the device list through
     * loadCloudDevices and closes the chooser.
     */
    private fun showCloudGroupFilterDialog(
        tvCloudGroupFilter: TextView,
        tvCloudLoading: TextView,
        adapter: CloudDeviceAdapter,
        onDeviceSelected: (CloudDeviceUiModel) -> Unit
    ) {
        val groups = if (cloudGroupsCache.isEmpty()) listOf(CloudGroupUiModel(null, "全部设备", 0)) else cloudGroupsCache
        val labels = groups.map { group ->
            if (group.id == null) group.name else "${group.name} (${group.count})"
        }.toTypedArray<CharSequence>()
        val checkedIndex = groups.indexOfFirst { it.id == selectedCloudGroupId }.let { if (it >= 0) it else 0 }
        AlertDialog.Builder(this)
            .setTitle("选择分组")
            .setSingleChoiceItems(labels, checkedIndex) { dialog, which ->
                val selected = groups[which]
                selectedCloudGroupId = selected.id
                selectedCloudGroupName = selected.name
                updateCloudGroupFilterText(tvCloudGroupFilter)
                loadCloudDevices(tvCloudLoading, adapter, showLoading = true, onDeviceSelected = onDeviceSelected)
                dialog.dismiss()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Fills the panel's list and sets its selection. currentPadCode is preferred, then
     * initialPadCode, then the first device; currentPadCode takes the chosen value when it was
     * blank, and the callback gets the chosen device when it is in the list.
     */
    private fun loadCloudDevices(
        tvCloudLoading: TextView,
        adapter: CloudDeviceAdapter,
        showLoading: Boolean = true,
        onDeviceSelected: (CloudDeviceUiModel) -> Unit
    ) {
        val token = authToken
        if (token.isBlank()) {
            tvCloudLoading.visibility = View.VISIBLE
            tvCloudLoading.text = "缺少 token，无法加载云机列表"
            return
        }
        if (showLoading) {
            tvCloudLoading.visibility = View.VISIBLE
            tvCloudLoading.text = "加载??.."
        }
        requestCloudDevices(
            onSuccess = { mapped ->
                cloudDevicesCache = mapped
                if (mapped.isEmpty()) {
                    tvCloudLoading.visibility = View.VISIBLE
                    tvCloudLoading.text = "暂无云机"
                    adapter.submitList(emptyList(), "")
                    return@requestCloudDevices
                }

                val selectedPad = when {
                    currentPadCode.isNotBlank() -> currentPadCode
                    initialPadCode.isNotBlank() -> initialPadCode
                    else -> mapped.first().padCode
                }
                if (currentPadCode.isBlank()) currentPadCode = selectedPad
                adapter.submitList(mapped, selectedPad)
                tvCloudLoading.visibility = View.GONE

                val selectedDevice = mapped.firstOrNull { it.padCode == selectedPad } ?: return@requestCloudDevices
                onDeviceSelected(selectedDevice)
            },
            onFail = { e ->
                tvCloudLoading.visibility = View.VISIBLE
                tvCloudLoading.text = "加载失败: ${e.message ?: "unknown"}"
            }
        )
    }

    private fun applyActionSelectedTint(icon: ImageView, selected: Boolean) {
        if (selected) {
            icon.setColorFilter(Color.parseColor("#12D3C8"))
        } else {
            icon.setColorFilter(Color.WHITE)
        }
    }

    /**
     * In fullscreen the whole bar goes INVISIBLE, which keeps its layout space, and the video is
     * re-laid out. Otherwise hiding system keys makes the bar invisible, and hiding pager keys
     * removes only the previous and next groups with GONE.
     */
    private fun applyBottomBarVisibilityState() {
        if (isCloudFullscreen) {
            controlsContainer?.visibility = View.INVISIBLE
            updateVideoLayout()
            return
        }

        controlsContainer?.apply {
            visibility = if (isSystemKeysHidden) View.INVISIBLE else View.VISIBLE
            if (!isSystemKeysHidden) {
                bringToFront()
                requestLayout()
            }
        }
        val pagerVisibility = if (isPagerKeysHidden) View.GONE else View.VISIBLE
        groupPrevCloud?.visibility = pagerVisibility
        groupNextCloud?.visibility = pagerVisibility
    }

    /**
     * Changing the mode re-applies bar visibility and both layouts, since fullscreen changes how
     * the video is sized. Setting the current value again does nothing.
     */
    private fun setCloudFullscreen(enabled: Boolean) {
        if (isCloudFullscreen == enabled) return
        isCloudFullscreen = enabled
        applyBottomBarVisibilityState()
        updateControlsLayout()
        updateVideoLayout()
        Toast.makeText(this, if (enabled) "已全屏铺满" else "已恢复画面比例", Toast.LENGTH_SHORT).show()
    }

    private fun showRestartConfirmDialog(device: CloudDeviceUiModel, onConfirmed: () -> Unit = {}) {
        AlertDialog.Builder(this)
            .setTitle("重启云机")
            .setMessage("云机将会在1分钟内完成重启，是否继续？")
            .setNegativeButton("取消", null)
            .setPositiveButton("确认") { _, _ ->
                onConfirmed()
                restartCloudDevice(device)
            }
            .show()
    }

    /**
     * Needs a token and a positive instanceUseId. A successful request closes this activity, since
     * the device is going down.
     */
    private fun restartCloudDevice(device: CloudDeviceUiModel) {
        if (authToken.isBlank()) {
            Toast.makeText(this, "缺少 token，无法重启", Toast.LENGTH_SHORT).show()
            return
        }
        if (device.instanceUseId <= 0) {
            Toast.makeText(this, "云机ID无效，无法重启", Toast.LENGTH_SHORT).show()
            return
        }

        EasyHttp.post(this)
            .api(
                BatchRestartApi()
                    .setToken(authToken)
                    .setInstanceUseIds(listOf(device.instanceUseId))
            )
            .request(object : OnHttpListener<HttpData<Any?>> {
                override fun onHttpSuccess(result: HttpData<Any?>) {
                    Toast.makeText(this@ScrcpyWsActivity, "重启指令已发送，将返回上一页", Toast.LENGTH_LONG).show()
                    finish()
                }

                override fun onHttpFail(e: Throwable) {
                    Toast.makeText(this@ScrcpyWsActivity, "重启失败: ${e.message ?: "unknown"}", Toast.LENGTH_SHORT).show()
                    Log.e(TAG, "重启云机失败", e)
                }
            })
    }

    /**
     * Reads the TextureView's current frame on the main thread. If the view cannot produce a
     * bitmap, it tries again with a bitmap allocated at the view's size. A missing or empty result
     * shows a failure toast.
     */
    private fun captureCloudScreenToAlbum() {
        val view = textureView
        if (view == null || view.width <= 0 || view.height <= 0) {
            Toast.makeText(this, "当前无可截取画面", Toast.LENGTH_SHORT).show()
            return
        }

        Toast.makeText(this, "正在截屏...", Toast.LENGTH_SHORT).show()

        val bitmap = try {
            view.bitmap ?: Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { output ->
                view.getBitmap(output)
            }
        } catch (exception: Exception) {
            Log.e(TAG, "截屏像素抓取失败", exception)
            null
        }

        if (bitmap == null || bitmap.width <= 0 || bitmap.height <= 0) {
            Toast.makeText(this, "截屏失败，请稍后重试", Toast.LENGTH_SHORT).show()
            return
        }

        val saved = saveBitmapToAlbum(bitmap)
        Toast.makeText(
            this,
            if (saved) "截屏已保存到相册(DCIM/UniPlugin)" else "截屏保存失败",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Names the file from the local date and time to the second. Before API 29 it uses
     * insertImage. From API 29 on it inserts a pending row under DCIM/UniPlugin, writes a
     * quality-95 JPEG, deletes the row if writing fails and clears IS_PENDING to publish it. Any
     * exception returns false.
     */
    private fun saveBitmapToAlbum(bitmap: Bitmap): Boolean {
        return try {
            val fileName = "cloud_screen_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}.jpg"
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val uri = MediaStore.Images.Media.insertImage(contentResolver, bitmap, fileName, "cloud screenshot")
                uri != null
            } else {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/UniPlugin")
                    put(MediaStore.Images.Media.WIDTH, bitmap.width)
                    put(MediaStore.Images.Media.HEIGHT, bitmap.height)
                    put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }

                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
                val writeSuccess = contentResolver.openOutputStream(uri)?.use { output ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output)
                } ?: false
                if (!writeSuccess) {
                    contentResolver.delete(uri, null, null)
                    return false
                }

                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                contentResolver.update(uri, values, null, null)
                contentResolver.notifyChange(uri, null)
                true
            }
        } catch (exception: Exception) {
            Log.e(TAG, "保存截屏到相册失败", exception)
            false
        }
    }

    /**
     * The decoder can only start once a surface exists, so it is created here if needed. A
     * recovery check follows, because frames may already be waiting or the socket may be down.
     */
    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(surfaceTexture)
        showFirstFrameCover()
        updateControlsLayout()
        updateVideoLayout()
        requestDecoderInit("surface_available")
        maybeRecoverPlayback("surface_available")
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        updateControlsLayout()
        updateVideoLayout()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.d(
            TAG,
            "config changed orientation=${newConfig.orientation} wsConnected=$isWsConnected decoderConfigured=$decoderConfigured surfaceReady=${surface != null}"
        )
        setContentView(R.layout.activity_scrcpy_ws)
        setFullScreen()
        bindViews()
        applyBottomBarVisibilityState()
        rootContainer?.post {
            updateControlsLayout()
            updateVideoLayout()
        }
    }

    /**
     * Returning true leaves the SurfaceTexture to the TextureView to release. The decoder is
     * released first so it stops drawing into the surface being dropped.
     */
    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        releaseDecoder()
        try {
            surface?.release()
        } catch (_: Throwable) {
            // Release failures are ignored; the surface is dropped either way.
        }
        surface = null
        return true
    }

    /**
     * The first render of a session hides the connecting overlay. The cover hides after
     * COVER_MIN_RENDER_UPDATES (2) renders or 500 ms after the first, so renders at 0 and 33 ms
     * hide it. Each render also clears the stall counter and logs gaps of 60 ms or more.
     */
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        val now = SystemClock.elapsedRealtime()
        val gap = if (lastVideoRenderedAtMs > 0) now - lastVideoRenderedAtMs else 0L
        if (lastVideoRenderedAtMs == 0L) {
            hideConnectingOverlay()
        }
        coverRenderUpdateCount += 1
        if (coverFirstUpdateAtMs == 0L) {
            coverFirstUpdateAtMs = now
        }
        if (coverRenderUpdateCount >= COVER_MIN_RENDER_UPDATES || now - coverFirstUpdateAtMs >= COVER_HOLD_MAX_MS) {
            hideFirstFrameCover()
        }
        lastVideoRenderedAtMs = now
        droppedFramesSinceLastRender = 0
        renderStallRecoveryCount = 0
        if (gap >= RENDER_GAP_SPIKE_LOG_MS) {
            Log.w(
                TAG,
                "ws_spike render_gap gapMs=$gap queue=${synchronized(decodeQueue) { decodeQueue.size }} connected=$isWsConnected decoderConfigured=$decoderConfigured"
            )
        }
    }

    private fun logWsEvent(event: String, detail: String = "") {
        val queueSize = synchronized(decodeQueue) { decodeQueue.size }
        Log.d(
            TAG,
            "ws_trace event=$event activeAttempt=$activeWsAttemptId connected=$isWsConnected connecting=$isWsConnecting reconnectScheduled=$reconnectScheduled queue=$queueSize decoderConfigured=$decoderConfigured detail=$detail"
        )
    }

    /**
     * Touches a view, so callers on other threads go through runOnUiThread. The text is also
     * cached for bindViews.
     */
    private fun updateStatusText(text: String) {
        lastStatusText = text
        tvStatus?.text = text
    }

    private fun showConnectingOverlay(text: String) {
        runOnUiThread {
            loadingText?.text = text
            loadingOverlay?.visibility = View.GONE
        }
    }

    private fun hideConnectingOverlay() {
        runOnUiThread {
            loadingOverlay?.visibility = View.GONE
        }
    }

    /**
     * Zeroing the counters makes onSurfaceTextureUpdated count renders again from the next frame
     * before hiding the cover.
     */
    private fun showFirstFrameCover() {
        runOnUiThread {
            coverRenderUpdateCount = 0
            coverFirstUpdateAtMs = 0L
            firstFrameCover?.visibility = View.VISIBLE
        }
    }

    /**
     * The TextureView is read before posting, and its current frame is drawn stretched over black
     * at the cover's size, so the old picture stays while the decoder restarts. Without a frame or
     * a laid-out cover only the plain cover is shown.
     */
    private fun showFirstFrameCoverWithSnapshot() {
        val view = textureView
        runOnUiThread {
            coverRenderUpdateCount = 0
            coverFirstUpdateAtMs = 0L
            val cover = firstFrameCover ?: return@runOnUiThread
            val bitmap = try {
                view?.bitmap
            } catch (_: Throwable) {
                null
            }
            if (bitmap != null && bitmap.width > 0 && bitmap.height > 0) {
                val coverWidth = cover.width
                val coverHeight = cover.height
                if (coverWidth > 0 && coverHeight > 0) {
                    val snapshot = Bitmap.createBitmap(coverWidth, coverHeight, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(snapshot)
                    canvas.drawColor(Color.BLACK)
                    val dstRect = Rect(0, 0, coverWidth, coverHeight)
                    canvas.drawBitmap(bitmap, null, dstRect, null)
                    cover.background = BitmapDrawable(resources, snapshot)
                    cover.visibility = View.VISIBLE
                    return@runOnUiThread
                }
            }
            cover.visibility = View.VISIBLE
        }
    }

    /**
     * A snapshot bitmap background is dropped when the cover hides, so it is not kept in memory
     * after use.
     */
    private fun hideFirstFrameCover() {
        val cover = firstFrameCover ?: return
        if (cover.visibility == View.GONE) return
        cover.visibility = View.GONE
        if (cover.background is BitmapDrawable) {
            cover.background = null
        }
    }

    /**
     * The pad code is stored with the size, so restoreRemoteStateCache only reuses values saved
     * for the same device.
     */
    private fun persistRemoteStateCache() {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
            .putString(KEY_REMOTE_PAD_CODE, currentPadCode)
            .putInt(KEY_REMOTE_WIDTH, remoteWidth)
            .putInt(KEY_REMOTE_HEIGHT, remoteHeight)
            .putInt(KEY_REMOTE_ORIENTATION, remoteOrientationHint)
            .apply()
    }

    private fun clearRemoteStateCache() {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
            .remove(KEY_REMOTE_PAD_CODE)
            .remove(KEY_REMOTE_WIDTH)
            .remove(KEY_REMOTE_HEIGHT)
            .remove(KEY_REMOTE_ORIENTATION)
            .apply()
    }

    /**
     * A missing or different cached pad code leaves the 1080x1920 defaults and an unknown
     * orientation. A match restores size and hint, so the first requested orientation fits that
     * device.
     */
    private fun restoreRemoteStateCache() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val cachedPadCode = prefs.getString(KEY_REMOTE_PAD_CODE, "") ?: ""
        if (cachedPadCode.isBlank() || cachedPadCode != currentPadCode) {
            remoteOrientationHint = ORIENTATION_UNKNOWN
            return
        }

        remoteWidth = prefs.getInt(KEY_REMOTE_WIDTH, remoteWidth)
        remoteHeight = prefs.getInt(KEY_REMOTE_HEIGHT, remoteHeight)
        remoteOrientationHint = prefs.getInt(KEY_REMOTE_ORIENTATION, remoteOrientationHint)
    }

    /**
     * Resets the queue, the keyframe wait, the parameter sets and every stamp, counter and flag.
     * It does not release the decoder; callers do that. Passing true also wipes the persisted
     * cache and returns the size to 1080x1920 with an unknown orientation.
     */
    private fun resetPlaybackRuntimeState(clearRemoteState: Boolean) {
        clearDecodeQueue()
        sentVideoSettings = false
        lastDisplayId = 0
        waitingForKeyframe = true
        keyframeWaitStartedAtMs = SystemClock.elapsedRealtime()
        streamSps = null
        streamPps = null
        decoderConfigured = false
        framePtsUs = 0L
        lastVideoPacketAtMs = 0L
        lastVideoRenderedAtMs = 0L
        lastRecoveryAtMs = 0L
        lastKeyframeRequestAtMs = 0L
        stallProbeAttempts = 0
        lastViewerPingAtMs = 0L
        lastViewerPongAtMs = 0L
        lastPongEscalationReconnectAtMs = 0L
        lastNoVideoProbeAtMs = 0L
        droppedFramesSinceLastRender = 0

        if (clearRemoteState) {
            clearRemoteStateCache()
            remoteWidth = 1080
            remoteHeight = 1920
            remoteOrientationHint = ORIENTATION_UNKNOWN
        }
    }

    /**
     * Hex-encodes bytes for logs, two lower-case digits per byte, with "-" for null.
     */
    private fun hexString(bytes: ByteArray?): String {
        if (bytes == null) return "-"
        val out = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            out.append(String.format("%02x", b))
        }
        return out.toString()
    }

    private fun startsWith(data: ByteArray, prefix: ByteArray): Boolean {
        if (data.size < prefix.size) return false
        for (i in prefix.indices) {
            if (data[i] != prefix[i]) return false
        }
        return true
    }

    /**
     * submitList replaces every item and rebinds the whole list. A tap marks the item selected
     * before calling back.
     */
    private inner class CloudDeviceAdapter(
        private val onItemClick: (CloudDeviceUiModel) -> Unit
    ) : RecyclerView.Adapter<CloudDeviceAdapter.CloudDeviceViewHolder>() {

        private val items = mutableListOf<CloudDeviceUiModel>()
        private var selectedPadCode: String = ""

        fun submitList(data: List<CloudDeviceUiModel>, selectedCode: String) {
            items.clear()
            items.addAll(data)
            selectedPadCode = selectedCode
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CloudDeviceViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_cloud_device, parent, false)
            return CloudDeviceViewHolder(view)
        }

        override fun onBindViewHolder(holder: CloudDeviceViewHolder, position: Int) {
            val item = items[position]
            val selected = item.padCode == selectedPadCode
            holder.root.background = ContextCompat.getDrawable(
                this@ScrcpyWsActivity,
                if (selected) R.drawable.bg_cloud_device_item_selected
                else R.drawable.bg_cloud_device_item
            )
            holder.tvName.text = item.instanceName
            holder.tvId.text = "ID:${item.padCode}"
            val (stateText, stateColor) = when (item.state) {
                1 -> "运行中" to "#12D3C8"
                2 -> "重启中" to "#FFB347"
                else -> "离线" to "#B0B0B0"
            }
            holder.tvState.text = stateText
            holder.tvState.setTextColor(Color.parseColor(stateColor))
            holder.root.setOnClickListener {
                selectedPadCode = item.padCode
                notifyDataSetChanged()
                onItemClick(item)
            }
        }

        override fun getItemCount(): Int = items.size

        inner class CloudDeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val root: View = view.findViewById(R.id.rootCloudItem)
            val tvName: TextView = view.findViewById(R.id.tvCloudName)
            val tvId: TextView = view.findViewById(R.id.tvCloudId)
            val tvState: TextView = view.findViewById(R.id.tvCloudState)
        }
    }

    /**
     * The state codes used here are 1 for running and 2 for restarting; the adapter shows every
     * other value as offline.
     */
    internal data class CloudDeviceUiModel(
        val instanceName: String,
        val padCode: String,
        val state: Int,
        val instanceUseId: Int = 0
    )

    private data class QueuedVideoFrame(
        val data: ByteArray,
        val enqueuedAtMs: Long,
        val isKeyframe: Boolean
    )

    /**
     * The drawn video rectangle in view coordinates. Mapping subtracts the offset and clamps to
     * the rectangle, so touches in the bars land on the nearest edge; the pixel sizes are at least
     * 1.
     */
    private data class TouchMapping(
        val left: Float,
        val top: Float,
        val width: Float,
        val height: Float
    ) {
        fun mapX(rawX: Float): Float {
            val value = rawX - left
            return value.coerceIn(0f, width)
        }

        fun mapY(rawY: Float): Float {
            val value = rawY - top
            return value.coerceIn(0f, height)
        }

        val widthPixels: Int
            get() = width.toInt().coerceAtLeast(1)

        val heightPixels: Int
            get() = height.toInt().coerceAtLeast(1)
    }

    /**
     * Scans for 3- or 4-byte Annex B start codes and reads the NAL unit type from the low 5 bits
     * of the following byte. Type 5, an IDR slice in H.264, marks a keyframe.
     */
    private fun containsIdrNal(frame: ByteArray): Boolean {
        var i = 0
        while (i < frame.size - 4) {
            val is4 = frame[i] == 0.toByte() && frame[i + 1] == 0.toByte() && frame[i + 2] == 0.toByte() && frame[i + 3] == 1.toByte()
            val is3 = frame[i] == 0.toByte() && frame[i + 1] == 0.toByte() && frame[i + 2] == 1.toByte()
            val headerLen = when {
                is4 -> 4
                is3 -> 3
                else -> 0
            }
            if (headerLen > 0) {
                val nalIndex = i + headerLen
                if (nalIndex < frame.size) {
                    val nalUnitType = (frame[nalIndex].toInt() and 0x1F)
                    if (nalUnitType == 5) {
                        return true
                    }
                }
                i += headerLen
            }
            // Also steps past the NAL header byte after a start code
            i++
        }
        return false
    }

    // ========== 剪贴板同步方法 ==========

    /**
     * 初始化剪贴板监听器
     */
    private fun initClipboardMonitor() {
        try {
            clipboardMonitor = ClipboardMonitor(this).apply {
                init(object : ClipboardMonitor.OnClipboardChangedListener {
                    override fun onClipboardChanged(content: String) {
                        // Every local clipboard change goes through handleLocalClipboardChange,
                        // which checks the persisted toggle before sending.
                        handleLocalClipboardChange(content)
                    }
                })
            }
        } catch (e: Exception) {
            Log.e(TAG, "初始化剪贴板监听失败", e)
        }
    }

    /**
     * 处理本地剪贴板变化
     */
    private fun handleLocalClipboardChange(content: String) {
        try {
            // 检查剪贴板同步是否启用
            if (content.isNotBlank() && mmkv?.decodeBool("sync_clipboard_enabled", false) == true) {
                sendClipboardContentToRemote(content)
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理剪贴板内容失败", e)
        }
    }

    /**
     * 获取当前剪贴板内容
     */
    private fun getClipboardContent(): String {
        return try {
            val clipboardManager = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
            val clipData = clipboardManager?.primaryClip

            // Only the first item's text is used. An empty clipboard, non-text content or an
            // exception gives an empty string, which callers skip.
            if (clipData != null && clipData.itemCount > 0) {
                clipData.getItemAt(0).text?.toString() ?: ""
            } else {
                ""
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取剪贴板内容失败", e)
            ""
        }
    }

    /**
     * 发送剪贴板内容到远程
     */
    private fun sendClipboardContentToRemote(content: String) {
        try {
            // The socket is read once into a local, so a concurrent reconnect cannot null it
            // between the check and the send. A false return from send is logged.
            val currentWs = ws
            if (currentWs == null) {
                Log.w(
                    TAG,
                    "ws \u672a\u8fde\u63a5\uff0c\u65e0\u6cd5\u53d1\u9001\u526a\u8d34\u677f\u5185\u5bb9"
                )
                return
            }

            val clipboardCmd = SimulationBean(
                touchType = "clipboard",
                content = content
            )

            val gson = GsonFactory.getSingletonGson()
            val json = gson.toJson(clipboardCmd)

            if (currentWs.send(json)) {
                Log.d(TAG, "剪贴板内容已发送: ${content.take(50)}${if (content.length > 50) "..." else ""}")
            } else {
                Log.e(TAG, "ws 发送剪贴板内容失败")
            }
        } catch (e: Exception) {
            Log.e(TAG, "发送剪贴板内容失败", e)
        }
    }

    /**
     * 处理收到的远程剪贴板内容
     */
    private fun handleRemoteClipboard(content: String) {
        try {
            if (content.isNotBlank()) {
                // The monitor is stopped while the remote text is written and started again 200 ms
                // later, so the local write is not echoed back to the remote device.
                val wasMonitorEnabled = ClipboardMonitor.Companion.Manager.isClipboardMonitorEnabled()
                if (wasMonitorEnabled) {
                    // 临时关闭监听，防止回流
                    clipboardMonitor?.stop()
                }

                // 获取剪贴板管理器
                val clipboardManager = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager

                if (clipboardManager != null) {
                    // 创建ClipData对象
                    val clipData = ClipData.newPlainText("Remote Clipboard", content)

                    // 设置到剪贴板
                    runOnUiThread {
                        clipboardManager.setPrimaryClip(clipData)
                    }

                    Log.d(TAG, "远程剪贴板内容已写入: ${content.take(50)}${if (content.length > 50) "..." else ""}")
                } else {
                    Log.e(TAG, "无法获取剪贴板服务")
                }

                if (wasMonitorEnabled) {
                    mainHandler.postDelayed({
                        clipboardMonitor?.start()
                    }, 200)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理远程剪贴板内容失败", e)
        }
    }

    private fun maybeLogDecodeStats(reason: String) {
        return
    }

    /**
     * Non-positive sizes are unknown (0), and a square counts as landscape. The results 0, 1 and 2
     * equal the matching Configuration orientation values.
     */
    private fun resolveOrientationFromSize(width: Int, height: Int): Int {
        return when {
            width <= 0 || height <= 0 -> ORIENTATION_UNKNOWN
            width >= height -> ORIENTATION_LANDSCAPE
            else -> ORIENTATION_PORTRAIT
        }
    }

    /**
     * A null id stands for all devices, and the chooser shows that entry without a count.
     */
    private data class CloudGroupUiModel(
        val id: Long?,
        val name: String,
        val count: Int
    )

    companion object {
        private const val CONTROLS_BAR_HEIGHT_DP = 58
        private const val COVER_HOLD_MAX_MS = 500L
        private const val COVER_MIN_RENDER_UPDATES = 2
        /**
         * Retry delay for the drain when the decoder has no free input buffer.
         */
        private const val DECODE_BUSY_RETRY_DELAY_MS = 6L
        /**
         * Queue depth that triggers dropping every queued frame in enqueueVideoFrame.
         */
        private const val DECODE_QUEUE_SOFT_LIMIT = 24
        private const val DECODER_TIMEOUT_US = 10_000L
        private const val DEFAULT_FRAME_INTERVAL_US = 33333L
        private const val DEVICE_MESSAGE_SCREEN_ORIENTATION_CHANGE = 102
        private const val DEVICE_NAME_FIELD_LENGTH = 64
        private const val ENABLE_STREAM_DIAGNOSTICS = false
        private const val GESTURE_MOVE_MIN_INTERVAL_MS = 24L
        private const val INITIAL_INFO_FALLBACK_DELAY_MS = 1200L
        private const val INITIAL_VIDEO_CONFIG_KEYFRAME_GRACE_MS = 1000L
        /**
         * Queue depth at which an arriving keyframe discards the backlog.
         */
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
        /**
         * Minimum spacing of throttled keyframe requests; forced requests ignore it.
         */
        private const val KEYFRAME_REQUEST_MIN_INTERVAL_MS = 1500L
        private const val LAYOUT_JITTER_TOLERANCE_PX = 6
        private const val MAX_DECODE_QUEUE_SIZE = 10
        private const val MAX_STALL_PROBE_ATTEMPTS = 3
        private const val MOVE_SEND_MIN_INTERVAL_MS = 24L
        private const val NO_VIDEO_PROBE_INTERVAL_MS = 3000L
        private const val NO_VIDEO_RECONNECT_COOLDOWN_MS = 15000L
        private const val ORIENTATION_LANDSCAPE = 2
        private const val ORIENTATION_PORTRAIT = 1
        private const val ORIENTATION_UNKNOWN = 0
        private const val PACKET_GAP_KEYFRAME_REQUEST_MS = 450L
        private const val PACKET_GAP_SPIKE_LOG_MS = 120L
        /**
         * Watchdog period; it also limits how often pings and recovery checks can run.
         */
        private const val PLAYBACK_WATCHDOG_INTERVAL_MS = 1500L
        private const val PONG_ESCALATION_COOLDOWN_MS = 60000L
        private const val PREFS_NAME = "scrcpy_ws_activity"
        private const val RENDER_GAP_SPIKE_LOG_MS = 60L
        private const val RENDER_STALL_RECONNECT_THRESHOLD = 3
        private const val TAG = "ScrcpyWsActivity"
        private const val TYPE_CHANGE_STREAM_PARAMETERS = 101
        private const val TYPE_ROTATE_DEVICE = 11
        private const val VIDEO_BIT_RATE = 5_000_000
        private const val VIDEO_FPS = 30
        private const val VIEWER_BUILD_STAMP = "uni_as_wsroom_20260728_annexb_compat_v1"
        private const val VIEWER_PING_INTERVAL_MS = 5000L
        /**
         * A pong younger than this counts as proof the sender is alive, so a stalled stream is
         * held instead of reconnected.
         */
        private const val VIEWER_PONG_STALE_MS = 20000L
        private const val WAIT_FOR_KEYFRAME_REQUEST_MS = 450L
        /**
         * How long a connect or route refresh may stay in progress before maybeRecoverPlayback
         * forces a reconnect.
         */
        private const val WS_CONNECT_STUCK_TIMEOUT_MS = 12000L
        /**
         * No-video timers after open: probing starts after 4 s and forced reconnects become
         * possible after 20 s.
         */
        private const val WS_NO_VIDEO_AFTER_OPEN_TIMEOUT_MS = 4000L
        private const val WS_NO_VIDEO_WARMUP_GRACE_MS = 20000L
        private const val WS_ROOM_REFERENCE_BITRATE = 5000000
        private const val WS_ROOM_REFERENCE_BOUNDS_HEIGHT = 1920
        private const val WS_ROOM_REFERENCE_BOUNDS_WIDTH = 1024
        private const val WS_ROOM_REFERENCE_I_FRAME_INTERVAL = 1
        private const val WS_ROOM_REFERENCE_MAX_FPS = 30
        // Prefixes of the initial-info and device-message binary frames; assigned during class initialization.
        private val MAGIC_INITIAL = "scrcpy_initial".toByteArray(Charsets.UTF_8)
        private val MAGIC_MESSAGE = "scrcpy_message".toByteArray(Charsets.UTF_8)
    }
}
