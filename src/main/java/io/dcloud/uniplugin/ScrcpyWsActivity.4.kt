package io.dcloud.uniplugin

import android.content.res.Configuration
import android.media.MediaCodec
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import io.dcloud.uniplugin.http.api.GetRTCTokenApi
import io.dcloud.uniplugin.http.model.HttpData
import io.dcloud.uniplugin.utils.RtcRouteUtils
import io.dcloud.uniplugin.utils.UuidFileUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import okhttp3.WebSocket
import org.json.JSONObject

class ScrcpyWsActivity : AppCompatActivity(), TextureView.SurfaceTextureListener {

    private var lastNoVideoProbeAtMs = 0L
    private var lastPongEscalationReconnectAtMs = 0L
    private var lastViewerPongAtMs = 0L

    private var statsReconnectCount = 0
    private var statsDecoderReconfigures = 0

    private var tvStatus: TextView? = null
    private val decoderLock = Any()

    private var ws: WebSocket? = null
    private var activeWsAttemptId = 0
    private var surface: Surface? = null
    private var decoder: MediaCodec? = null
    private var decoderConfigured = false

    private var remoteWidth = 1080
    private var remoteHeight = 1920
    private var remoteOrientationHint = 0

    private var lastDisplayId = 0
    private var waitingForKeyframe = true
    private var pendingReconnectReason = "init"
    @Volatile
    private var keyframeWaitStartedAtMs = 0L
    private var lastKeyframeRequestAtMs = 0L
    private var lastVideoPacketAtMs = 0L
    private var lastRecoveryAtMs = 0L
    private var lastVideoRenderedAtMs = 0L
    private var currentPadCode: String = ""

    // 是否已成功建立 WebSocket 连接
    private var isWsConnected = false
    // 是否已向服务端发送 set_video_settings
    private var sentVideoSettings = false
    @Volatile
    private var isWsConnecting = false
    // 重连调度状态
    private var reconnectScheduled = false
    private var wsConnectStartedAtMs = 0L
    private var wsConnectedAtMs = 0L

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Reads the reason and clears the scheduled flag before reconnecting, so reconnects requested
     * from here on can be queued again.
     */
    private val reconnectRunnable = Runnable {
        val reason = pendingReconnectReason
        reconnectScheduled = false
        logWsEvent("reconnect_runnable_enter", "reason=$reason")
        if (!isFinishing && !isDestroyed) {
            reconnectWs(reason)
        }
    }

    private val initialInfoFallbackRunnable = Runnable {
        if (!isFinishing && !isDestroyed && !sentVideoSettings) {
            logWsEvent("initial_info_fallback", "连接已建立但迟迟未收到 InitialInfo，强制重连")
            reconnectWs("初始信息超时")
        }
    }

    // 从服务端获取的连接信息
    private var wsUrl: String = ""
    private var authToken: String = ""
    private var initialPadCode: String = ""

    private fun maybeRecoverPlayback(reason: String) {
        if (isFinishing || isDestroyed || wsUrl.isBlank()) {
            return
        }
        if (!isNetworkReady()) {
            logWsEvent("recovery_wait_network", "reason=$reason")
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (!isWsConnected && !isWsConnecting) {
            scheduleReconnect(0L, "recover_disconnected:$reason")
            return
        }
        // While the route request or socket open has been pending for more than 12s, tear down and
        // start over instead of waiting on it.
        if (isWsConnecting && wsConnectStartedAtMs > 0L && now - wsConnectStartedAtMs > 12_000L) {
            lastRecoveryAtMs = now
            Log.w("ScrcpyWsActivity", "websocket connect stuck, force reconnect reason=$reason")
            reconnectWs("connect_stuck:$reason")
            return
        }
        if (isWsConnected) {
            if (wsConnectedAtMs > 0L && lastVideoPacketAtMs <= 0L) {
                val openedMs = now - wsConnectedAtMs
                // 已连上但迟迟没有视频：超过 20s 且 viewer_pong 也不新鲜时强制重连，否则先发关键帧请求探测。
                if (openedMs > 4_000L) {
                    if (openedMs >= 20_000L && (lastViewerPongAtMs <= 0L || now - lastViewerPongAtMs >= 20_000L)) {
                        // Limits forced reconnects to one per 15s so repeated recovery calls
                        // cannot loop.
                        if (now - lastPongEscalationReconnectAtMs < 15_000L) {
                            return
                        }
                        lastPongEscalationReconnectAtMs = now
                        lastRecoveryAtMs = now
                        Log.w(
                            "ScrcpyWsActivity",
                            "websocket opened without video and no fresh viewer_pong, force reconnect " +
                                "pongAgeMs=${if (lastViewerPongAtMs > 0L) now - lastViewerPongAtMs else -1L} " +
                                "reason=$reason"
                        )
                        reconnectWs("no_video_after_open:$reason")
                        return
                    }
                    if (now - lastNoVideoProbeAtMs >= 3_000L) {
                        lastNoVideoProbeAtMs = now
                        Log.w(
                            "ScrcpyWsActivity",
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

    private fun reconnectWs(reason: String = "unspecified") {
        logWsEvent("reconnect_begin", "reason=$reason active=$activeWsAttemptId hasWs=${ws != null}")
        showConnectingOverlay("重新连接中...")
        try {
            // Cancelling may throw on a socket already closed. Nothing in that case needs
            // handling.
            ws?.cancel()
        } catch (_: Throwable) {
        }
        ws = null
        isWsConnected = false
        // Remote size and orientation are kept across reconnects. Only playback state is reset.
        resetPlaybackRuntimeState(clearRemoteState = false)
        // Cleared here so refreshRouteAndConnect starts from a clean state and sets it again when
        // it begins a route request.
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
        // Without a pad code or token the route cannot be refreshed, so the current wsUrl is
        // reused.
        if (padCode.isBlank() || authToken.isBlank()) {
            logWsEvent(
                "route_refresh_skip",
                "reason=$reason padBlank=${padCode.isBlank()} tokenBlank=${authToken.isBlank()}"
            )
            connectWs()
            return
        }
        // Stays true for the whole HTTP round trip, so recovery sees a connect in progress and can
        // treat it as stuck after 12s.
        isWsConnecting = true
        wsConnectStartedAtMs = SystemClock.elapsedRealtime()
        logWsEvent("route_refresh_start", "reason=$reason padCode=$padCode")
        val uuid = UuidFileUtils.getOrCreateUuid(this)
        EasyHttp.post(this)
            .api(
                GetRTCTokenApi()
                    .setToken(authToken)
                    .setUuid_2(uuid!!)
                    .setPadCode_2(padCode)
            )
            .request(object : OnHttpListener<HttpData<GetRTCTokenApi.RtcTokenBean>> {
                override fun onHttpSuccess(data: HttpData<GetRTCTokenApi.RtcTokenBean>) {
                    if (isFinishing || isDestroyed) {
                        return
                    }
                    val rtcData = data.data
                    val vendor = rtcData?.rtc_vendor?.trim()?.lowercase().orEmpty()
                    val nextUrl = rtcData?.pull_url?.trim().orEmpty()
                    if (vendor == "ws_room" && nextUrl.isNotBlank()) {
                        // 仍是 ws_room：直接换用刷新后的新地址
                        wsUrl = nextUrl
                        logWsEvent("route_refresh_success", "vendor=$vendor url=${nextUrl.take(160)}")
                        isWsConnecting = false
                        connectWs()
                        return
                    }
                    // Only the first entry redirects to another player. On a later reconnect a
                    // non-ws_room answer keeps the existing wsUrl.
                    if (reason == "initial" && rtcData != null) {
                        // 首次进入时路由不是 ws_room（或没有地址），跳转到对应的播放页
                        logWsEvent("route_refresh_redirect", "vendor=$vendor")
                        try {
                            val intent = RtcRouteUtils.buildPlayIntent(this@ScrcpyWsActivity, rtcData, authToken, padCode)
                            startActivity(intent)
                        } catch (e: Throwable) {
                            Log.e("ScrcpyWsActivity", "redirect failed", e)
                            Toast.makeText(this@ScrcpyWsActivity, "云机路由失败: ${e.message ?: "unknown"}", Toast.LENGTH_SHORT).show()
                        }
                        // Finishes whether or not the redirect started, so this screen never stays
                        // open on a route it cannot play.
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
                    // On first entry with no address yet there is nothing to connect to, so the
                    // screen closes.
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
        // A resume must not start a second attempt while one is already connecting. Other reasons
        // still pass this check.
        if (isWsConnecting && reason.startsWith("on_resume")) {
            logWsEvent("schedule_reconnect_skip", "reason=$reason delayMs=$delayMs connecting_guard=true")
            return
        }
        // Only one reconnect can be pending. Later requests are dropped, with their reasons, until
        // the runnable runs.
        if (reconnectScheduled || isFinishing || isDestroyed) {
            logWsEvent("schedule_reconnect_skip", "reason=$reason delayMs=$delayMs scheduled=$reconnectScheduled finishing=$isFinishing destroyed=$isDestroyed")
            return
        }
        pendingReconnectReason = reason
        reconnectScheduled = true
        mainHandler.removeCallbacks(reconnectRunnable)
        // Cancels the InitialInfo timeout so it cannot add a reconnect of its own on top of this
        // one.
        mainHandler.removeCallbacks(initialInfoFallbackRunnable)
        logWsEvent("schedule_reconnect", "reason=$reason delayMs=$delayMs")
        mainHandler.postDelayed(
            reconnectRunnable,
            delayMs
        )
    }

    /**
     * Unparseable text is logged and dropped. Unknown types are ignored.
     */
    private fun handleTextMessage(text: String) {
        try {
            val json = JSONObject(text)
            if (json.optString("type") == "video_config") {
                // A missing field falls back to the current size, so that dimension is not counted
                // as a change.
                val width = json.optInt("width", remoteWidth)
                val height = json.optInt("height", remoteHeight)
                updateRemoteSize(width, height, "video_config")
                return
            }
            if (json.optString("type") == "viewer_pong") {
                lastViewerPongAtMs = SystemClock.elapsedRealtime()
                Log.d("ScrcpyWsActivity", "ws_ctrl viewer_pong recv")
                return
            }
            if (json.optString("key") == "clipboard") {
                handleRemoteClipboardPayload(json.opt("data"))
                return
            }
        } catch (e: Throwable) {
            Log.w("ScrcpyWsActivity", "ignore text message: $text", e)
        }
    }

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

    private fun parseInitialInfo(data: ByteArray) {
        try {
            // Layout after the prefix: 64-byte name, then a display count, then per display: id,
            // width, height, rotation, three skipped ints, a length-prefixed app block and a
            // length-prefixed block that is skipped. Ints are big-endian.
            val buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
            buf.position(MAGIC_INITIAL.size)

            val deviceName = ByteArray(64)
            buf.get(deviceName)

            val displayCount = buf.int
            for (i in 0 until displayCount) {
                val displayId = buf.int
                // After the loop this holds the id of the last display listed.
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
                    // Read as an unsigned byte. 1 and 3 mean landscape, anything else means
                    // portrait.
                    val deviceRotation = appBuf.get().toInt() and 0xFF
                    remoteOrientationHint = when (deviceRotation) {
                        1, 3 -> Configuration.ORIENTATION_LANDSCAPE
                        else -> Configuration.ORIENTATION_PORTRAIT
                    }
                    // The hint is cached here and may then be replaced by updateRemoteSize if the
                    // size implies an orientation.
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

            // Only the first InitialInfo on a connection sends settings and cancels the fallback
            // timer. Truncated data throws before this point and leaves the flag false, so the
            // fallback can still reconnect.
            if (!sentVideoSettings) {
                sentVideoSettings = true
                mainHandler.removeCallbacks(initialInfoFallbackRunnable)
                Log.d(
                    "ScrcpyWsActivity",
                    "viewer initial info ready stamp=uni_as_wsroom_20260728_annexb_compat_v1 " +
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
            Log.e("ScrcpyWsActivity", "parse initial info error", e)
        }
    }

    private fun parseDeviceMessage(data: ByteArray) {
        // Needs at least one byte after the prefix for the type.
        if (data.size <= MAGIC_MESSAGE.size) return
        val type = data[MAGIC_MESSAGE.size].toInt() and 0xFF
        when (type) {
            // This event is only logged. Orientation comes from size updates, not from this event.
            0x66 -> {
                if (data.size > MAGIC_MESSAGE.size + 1) {
                    val orientation = data[MAGIC_MESSAGE.size + 1].toInt() and 0xFF
                    Log.d(
                        "ScrcpyWsActivity",
                        "ignore device orientation event orientation=$orientation " +
                            "remote=${remoteWidth}x${remoteHeight}"
                    )
                }
            }
        }
    }

    private fun updateRemoteSize(width: Int, height: Int, reason: String) {
        // Non-positive sizes are ignored entirely.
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
        runOnUiThread {
            tvStatus?.visibility = View.GONE
            if (!applyRequestedOrientation()) {
                updateControlsLayout()
                updateVideoLayout()
            }
        }
        // Settings are re-sent only after the initial send, and only when the size actually
        // changed.
        if (sentVideoSettings && changed) {
            sendSetVideoSettings("remote_size_update:$reason")
        }
        // Same-size updates still refresh the layout but keep the running decoder.
        if (changed) {
            reconfigureDecoderIfReady(reason)
        }
    }

    private fun reconfigureDecoderIfReady(reason: String) {
        // Without a surface nothing is torn down and the decoder stays as it is.
        if (surface == null) return
        Log.d("ScrcpyWsActivity", "reconfigure decoder: $reason")
        statsDecoderReconfigures++
        showFirstFrameCover()
        // Marked as waiting for a keyframe before the old decoder is released and a new one is
        // requested.
        waitingForKeyframe = true
        keyframeWaitStartedAtMs = SystemClock.elapsedRealtime()
        releaseDecoder()
        requestDecoderInit(reason)
        forceRequestKeyframe("reconfigure:$reason")
    }

    private fun requestDecoderInit(reason: String) {
        if (surface == null) return
        // Returns if a decoder already exists or is configured, so repeated calls do not create a
        // second one.
        synchronized(decoderLock) {
            if (decoderConfigured || decoder != null) return
        }
        initDecoder(reason)
    }

    companion object {
        private val MAGIC_INITIAL = "scrcpy_initial".toByteArray()
        private val MAGIC_MESSAGE = "scrcpy_message".toByteArray()
    }

}
