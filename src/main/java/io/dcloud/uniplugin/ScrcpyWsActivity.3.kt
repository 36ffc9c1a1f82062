package io.dcloud.uniplugin

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.TextureView
import androidx.appcompat.app.AppCompatActivity
import java.util.ArrayDeque
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class ScrcpyWsActivity : AppCompatActivity(), TextureView.SurfaceTextureListener {

    companion object {
        // Prefixes of the initial-info and device-message binary frames; assigned during class initialization.
        private lateinit var MAGIC_INITIAL: ByteArray
        private lateinit var MAGIC_MESSAGE: ByteArray
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    private var surface: Surface? = null
    private var decodeHandler: Handler? = null
    private var ws: WebSocket? = null
    private var streamSps: ByteArray? = null
    private var streamPps: ByteArray? = null

    private val decodeQueue = ArrayDeque<QueuedVideoFrame>()
    private var decodePosted = false
    private var waitingForKeyframe = true

    private var remoteWidth = 1080
    private var remoteHeight = 1920

    private var statsVideoPackets = 0
    private var statsQueuedFrames = 0
    private var statsDroppedFrames = 0
    private var statsMaxQueueDepth = 0

    private var isWsConnected = false
    @Volatile
    private var isWsConnecting = false
    private var wsUrl = ""
    private var reconnectScheduled = false
    private var decoderConfigured = false
    private var lastRecoveryAtMs = 0L

    private var lastVideoPacketAtMs = 0L
    private var lastVideoRenderedAtMs = 0L
    private var renderStallRecoveryCount = 0
    private var stallProbeAttempts = 0
    private var sentVideoSettings = false
    private var lastViewerPongAtMs = 0L
    private var lastPongEscalationReconnectAtMs = 0L

    private var wsConnectAttemptSeq = 0
    private var activeWsAttemptId = 0
    private var wsConnectStartedAtMs = 0L
    private var wsConnectedAtMs = 0L

    private lateinit var reconnectRunnable: Runnable

    private lateinit var initialInfoFallbackRunnable: Runnable

    private fun connectWs() {
        // Each connect gets a new id; listener callbacks compare theirs with activeWsAttemptId so
        // a replaced socket cannot change state.
        val attemptId = ++wsConnectAttemptSeq
        val connectStartedAtMs = SystemClock.elapsedRealtime()
        wsConnectStartedAtMs = connectStartedAtMs
        activeWsAttemptId = attemptId
        isWsConnecting = true
        // The URL is cut to 160 characters so long query strings do not flood the log.
        logWsEvent("connect_start", "attempt=$attemptId url=${wsUrl.take(160)}") 

        val request = Request.Builder()
            .url(wsUrl)
            .build()

        // Callbacks of a superseded attempt are logged but otherwise ignored.
        ws = getClient().newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                isWsConnected = true
                isWsConnecting = false
                wsConnectStartedAtMs = 0L
                // Video settings are sent once per connection, so the flag is reset on every open.
                sentVideoSettings = false
                Log.d(
                    "ScrcpyWsActivity",
                    "viewer onOpen stamp=uni_as_wsroom_20260728_annexb_compat_v1"
                )
                wsConnectedAtMs = SystemClock.elapsedRealtime()
                reconnectScheduled = false
                // Pending reconnect and fallback callbacks from an earlier socket are cancelled
                // before the fallback is armed again for this one.
                mainHandler.removeCallbacks(reconnectRunnable)
                mainHandler.removeCallbacks(initialInfoFallbackRunnable)
                // 若初始设备信息迟迟未到，稍后执行兜底处理。
                mainHandler.postDelayed(initialInfoFallbackRunnable, 1200L)
                // Zero means "no packet yet"; the watchdog skips its stall checks until this
                // connection delivers video.
                lastVideoPacketAtMs = 0L
                lastVideoRenderedAtMs = 0L
                logWsEvent(
                    "on_open",
                    "attempt=$attemptId active=$activeWsAttemptId sameSocket=${webSocket === ws} costMs=${wsConnectedAtMs - connectStartedAtMs} code=${response.code}"
                )
                runOnUiThread { updateStatusText("\u5df2\u8fde\u63a5\u4e91\u673a") }
                showConnectingOverlay("\u6b63\u5728\u52a0\u8f7d\u753b\u9762...")
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Frames from a superseded attempt are dropped, so a late socket cannot feed the
                // decoder.
                if (attemptId != activeWsAttemptId) return
                handleBinaryFrame(bytes.toByteArray())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (attemptId != activeWsAttemptId) return
                handleTextMessage(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Logged before the attempt check so closes of stale sockets stay visible, while
                // only the active attempt schedules a reconnect.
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
                Log.e("ScrcpyWsActivity", "ws failure", t)
                runOnUiThread { updateStatusText("\u8fde\u63a5\u5931\u8d25\uff0c\u5c1d\u8bd5\u91cd\u8fde") }
            }
        })
    }

    private fun handleBinaryFrame(data: ByteArray) {
        // Control frames are recognised by their prefix; any other binary frame is treated as
        // video.
        if (startsWith(data, MAGIC_INITIAL)) {
            parseInitialInfo(data)
            return
        }

        if (startsWith(data, MAGIC_MESSAGE)) {
            parseDeviceMessage(data)
            return
        }

        val now = SystemClock.elapsedRealtime()
        // The first packet of a connection reports a gap of 0 rather than the time since the last
        // socket.
        val gapMs = if (lastVideoPacketAtMs > 0L) (now - lastVideoPacketAtMs) else 0L
        lastVideoPacketAtMs = now
        if (gapMs >= 120L) {
            Log.w(
                "ScrcpyWsActivity",
                "ws_spike packet_gap gapMs=$gapMs bytes=${data.size} connected=${isWsConnected} decoderConfigured=${decoderConfigured}"
            )
        }

        statsVideoPackets++
        decodeVideo(data)
    }

    /**
     * Removing the posted drain and resetting decodePosted together lets the next enqueue post a
     * fresh drain.
     */
    private fun clearDecodeQueue() {
        decodeHandler?.removeCallbacks(decodeDrainRunnable)
        synchronized(decodeQueue) {
            decodeQueue.clear()
            decodePosted = false
        }
    }

    /**
     * Caller must hold the decodeQueue monitor.
     */
    private fun dropQueuedFramesLocked(reason: String) {
        if (decodeQueue.isEmpty()) return
        val dropped = decodeQueue.size
        decodeQueue.clear()
        statsDroppedFrames += dropped
        Log.d("ScrcpyWsActivity", "decode queue cleared reason=$reason dropped=$dropped")
    }

    private fun enqueueVideoFrame(frame: ByteArray) {
        if (frame.isEmpty()) return
        val normalized = AnnexBAvc.normalize(frame)
        if (normalized.duplicateParameterSets > 0) {
            Log.w(
                "ScrcpyWsActivity",
                "normalized duplicate AVC parameter sets count=${normalized.duplicateParameterSets} keyframe=${normalized.hasIdr}"
            )
        }

        // Either signal marks a keyframe; this decides whether the frame may end a wait for a
        // keyframe.
        val isKeyFrame = normalized.hasIdr || containsIdrNal(normalized.data)
        val (newSps, newPps) = AnnexBAvc.extractParameterSets(normalized.data)
        if (newSps != null) {
            val oldSps = streamSps
            val oldPps = streamPps
            // The first SPS is never a change. PPS is compared only when both old and new are
            // present.
            val parameterSetChanged = oldSps != null && (
                !newSps.contentEquals(oldSps) || (newPps != null && oldPps != null && !newPps.contentEquals(oldPps))
            )
            streamSps = newSps
            if (newPps != null) streamPps = newPps

            if (parameterSetChanged) {
                val newSize = AnnexBAvc.parseSpsSize(newSps)
                // Same resolution keeps the decoder and only discards queued frames, whose
                // references belong to the old parameter sets.
                if (newSize?.first == remoteWidth && newSize?.second == remoteHeight) {
                    Log.w(
                        "ScrcpyWsActivity",
                        "AVC parameter sets changed, same resolution ${remoteWidth}x${remoteHeight}, keep decoder; old_sps=${hexString(oldSps)} new_sps=${hexString(newSps)}"
                    )
                    synchronized(decodeQueue) {
                        dropQueuedFramesLocked("parameter_sets_changed_same_res")
                        waitingForKeyframe = !isKeyFrame
                    }
                    // A non-key frame cannot be decoded under new parameter sets, so it is not
                    // queued and a keyframe is requested.
                    if (!isKeyFrame) {
                        requestKeyframe("parameter_sets_changed_same_res")
                        return
                    }
                } else {
                    Log.w(
                        "ScrcpyWsActivity",
                        "AVC parameter sets changed -> reinit decoder; old_sps=${hexString(oldSps)} new_sps=${hexString(newSps)} old_pps=${hexString(oldPps)} new_pps=${hexString(newPps)} newSize=${newSize?.first}x${newSize?.second}"
                    )
                    showFirstFrameCoverWithSnapshot()
                    releaseDecoder()
                    synchronized(decodeQueue) {
                        dropQueuedFramesLocked("parameter_sets_changed")
                        waitingForKeyframe = !isKeyFrame
                    }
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
            // While waiting for a keyframe, every other frame is discarded and counted as dropped.
            if (waitingForKeyframe && !isKeyFrame) {
                statsDroppedFrames++
                return
            }
            // A keyframe does not need earlier frames, so a backlog of 3 or more is discarded to
            // jump to the newest picture.
            if (isKeyFrame && decodeQueue.size >= 3) {
                dropQueuedFramesLocked("keyframe_chase_latest")
            }
            // After clearing, later P-frames lack their references, so decoding resumes only from
            // a keyframe.
            if (decodeQueue.size >= 24) {
                dropQueuedFramesLocked("queue_soft_limit")
                waitingForKeyframe = !isKeyFrame
                if (!isKeyFrame) {
                    statsDroppedFrames++
                    Log.w("ScrcpyWsActivity", "decode queue full, cleared and waiting for keyframe")
                    return
                } else {
                    Log.d("ScrcpyWsActivity", "decode queue full, cleared and got keyframe")
                }
            }
            decodeQueue.addLast(queued)
            statsQueuedFrames++
            statsMaxQueueDepth = maxOf(statsMaxQueueDepth, decodeQueue.size)
            // Only one drain runnable is pending at a time; it picks up frames added after it was
            // posted.
            if (decodePosted) return
            decodePosted = true
        }

        // Posted outside the lock; decodePosted already keeps a second enqueue from posting again.
        decodeHandler?.post(decodeDrainRunnable)
    }

    private fun checkFrozenVideo() {
        if (!isWsConnected || surface == null) return
        val now = SystemClock.elapsedRealtime()
        // All recovery actions are spaced at least 5 s apart.
        if (now - lastRecoveryAtMs < 5000L) return

        // With the 5 s spacing, three keyframe probes happen before the fourth stalled check
        // escalates, at least 15 s after the first probe.
        if (lastVideoPacketAtMs > 0L && (now - lastVideoPacketAtMs) > 4000L) {
            // 先触发轻量恢复：请求关键帧尝试重新出画。
            // 连续多次无包后再升级重连。
            if (stallProbeAttempts < 3) {
                stallProbeAttempts++
                lastRecoveryAtMs = now
                Log.w(
                    "ScrcpyWsActivity",
                    "video packets stalled, probe with keyframe request attempt=${stallProbeAttempts} silentMs=${now - lastVideoPacketAtMs}"
                )
                forceRequestKeyframe("watchdog_packets_stalled_probe")
                return
            }

            stallProbeAttempts = 0
                lastRecoveryAtMs = now
                // A missing pong counts as infinitely old, so it never suppresses escalation.
                val pongAge = if (lastViewerPongAtMs > 0L) (now - lastViewerPongAtMs) else Long.MAX_VALUE
                if (lastViewerPongAtMs > 0L && pongAge < 20_000L) {
                    Log.w(
                        "ScrcpyWsActivity",
                        "video stalled but pusher alive per viewer_pong, hold last frame silentMs=${now - lastVideoPacketAtMs} pongAgeMs=$pongAge"
                    )
                    return
                }
                // Reconnects from this path happen at most once per 60 s; otherwise the check ends
                // without action.
                if ((now - lastPongEscalationReconnectAtMs) >= 60_000L) {
                    lastPongEscalationReconnectAtMs = now
                    Log.w("ScrcpyWsActivity", "video stalled and no fresh viewer_pong, reconnect websocket pongAgeMs=${if (lastViewerPongAtMs > 0L) now - lastViewerPongAtMs else -1L}")
                    reconnectWs("watchdog_packets_stalled")
                    return
                }
            return
        }

        // Packets are flowing again, so the next packet stall starts over with fresh probes.
        stallProbeAttempts = 0

        // Packets arrive (within 2 s) but nothing has rendered for over 2.5 s, which points at the
        // decoder rather than the network.
        if (lastVideoPacketAtMs > 0L && lastVideoRenderedAtMs > 0L && (now - lastVideoPacketAtMs) < 2000L && (now - lastVideoRenderedAtMs) > 2500L) {
            lastRecoveryAtMs = now
            // After three local decoder recreations the fourth stall reconnects the socket and
            // resets the count.
            if (renderStallRecoveryCount >= 3) {
                Log.w("ScrcpyWsActivity", "video render stall persists after ${renderStallRecoveryCount} local recoveries, reconnect websocket")
                renderStallRecoveryCount = 0
                reconnectWs("watchdog_render_stall_escalated")
                return
            }
            renderStallRecoveryCount++
            requestKeyframe("watchdog_render_stall")
            Log.w("ScrcpyWsActivity", "video render stalled, recreate decoder attempt=${renderStallRecoveryCount}")
            reconfigureDecoderIfReady("watchdog_render_stall")
        }
    }

    // Drains the decode queue on the decode thread until it is empty.
    private val decodeDrainRunnable = object : Runnable {
        override fun run() {
            while (true) {
                // decodePosted is cleared under the same lock as the empty poll, so an enqueue
                // either sees true and its frame is drained here, or sees false and posts a new
                // drain.
                val frame = synchronized(decodeQueue) {
                    decodeQueue.pollFirst().also {
                        if (it == null) decodePosted = false
                    }
                } ?: return
                decodeVideo(frame)
            }
        }
    }

}
