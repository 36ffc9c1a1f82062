package io.dcloud.uniplugin

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.hjq.gson.factory.GsonFactory
import io.dcloud.uniplugin.bean.SimulationBean
import java.util.ArrayDeque
import java.util.ArrayList
import kotlin.math.abs
import kotlin.math.min
import okhttp3.WebSocket
import org.json.JSONObject

class ScrcpyWsActivity : AppCompatActivity(), TextureView.SurfaceTextureListener {
    companion object {
        private const val TAG = "ScrcpyWsActivity"
        private const val KEYFRAME_REQUEST_MIN_INTERVAL_MS = 1500L
        private const val VIEWER_PING_INTERVAL_MS = 5000L
        private const val MOVE_SEND_MIN_INTERVAL_MS = 24L
        private const val WAIT_FOR_KEYFRAME_REQUEST_MS = 450L
        private const val DECODER_TIMEOUT_US = 10_000L
    }

    private var rootContainer: LinearLayout? = null
    private var videoHostContainer: FrameLayout? = null
    private var controlsContainer: LinearLayout? = null

    private var textureView: TextureView? = null
    private var surface: Surface? = null

    private var ws: WebSocket? = null

    private var decoder: MediaCodec? = null
    private var decoderConfigured = false
    private val decoderLock = Any()
    private val lowLatencyMode = false
    private val outputInfo = MediaCodec.BufferInfo()
    private var framePtsUs: Long = 0L
    private var lastFrameSubmittedAtMs: Long = 0L
    private var renderStallRecoveryCount = 0

    private var isCloudFullscreen = false
    private var videoContainer: FrameLayout? = null
    private var isWsConnected = false
    private var lastViewerPingAtMs: Long = 0L
    private var lastGestureMoveSendAtMs: Long = 0L
    private var remoteWidth = 1080
    private var remoteHeight = 1920
    private var lastKeyframeRequestAtMs: Long = 0L

    private val decodeQueue = ArrayDeque<QueuedVideoFrame>()
    private var waitingForKeyframe = true
    @Volatile
    private var keyframeWaitStartedAtMs: Long = 0L
    private var statsDroppedFrames = 0
    private var statsNoOutput = 0
    private var statsDecoderInitCount = 0
    private var statsDecoderInitFailureCount = 0
    private var videoLayoutSettleRecheckPosted = false

    private fun initDecoder(reason: String) {
        val s = surface ?: return
        synchronized(decoderLock) {
            // A second call while a decoder exists does nothing, so the decoder is created only
            // once.
            if (decoderConfigured || decoder != null) return
            try {
                statsDecoderInitCount += 1
                val decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, remoteWidth, remoteHeight)
                if (lowLatencyMode) {
                    format.setInteger(MediaFormat.KEY_PRIORITY, 0)
                    format.setFloat(MediaFormat.KEY_OPERATING_RATE, 30f)
                    if (android.os.Build.VERSION.SDK_INT >= 30) {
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
     * The field is cleared under the lock before stop and release, and each call is wrapped
     * separately so that a failing stop still lets release run.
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

    private fun decodeVideo(frame: ByteArray) {
        enqueueVideoFrame(frame)
    }

    private fun decodeVideo(frame: QueuedVideoFrame): Boolean {
        val data = frame.data
        if (data.isEmpty()) return true
        // After a reset, delta frames are dropped until a keyframe arrives, because they depend on
        // earlier frames the decoder no longer has.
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
            // False is the only result that means the frame was not taken, here because no input
            // buffer freed up within 10 ms. Every other path returns true, including frames that
            // were dropped.
            if (index < 0) return false

            val inputBuffer = codec.getInputBuffer(index) ?: return true
            inputBuffer.clear()
            // A frame that does not fit the input buffer is dropped and a keyframe is requested,
            // since the frames that follow would reference it.
            if (inputBuffer.remaining() < data.size) {
                Log.w(TAG, "skip frame, input buffer too small: ${inputBuffer.remaining()} < ${data.size}")
                statsDroppedFrames += 1
                requestKeyframe("decoder_input_small")
                return true
            }
            inputBuffer.put(data)

            val ptsNow = System.nanoTime() / 1000L
            // Presentation times must strictly increase, so a clock reading that did not move
            // forward is replaced by the previous value plus 1 ms: with a previous value of
            // 5_000_000 µs and a reading of 4_999_990, the frame gets 5_001_000.
            framePtsUs = if (ptsNow <= framePtsUs) framePtsUs + 1_000L else ptsNow
            codec.queueInputBuffer(index, 0, data.size, framePtsUs, 0)
            lastFrameSubmittedAtMs = SystemClock.elapsedRealtime()
            drainDecoderOutput(codec)
            return true
        } catch (e: Throwable) {
            Log.e(TAG, "decode video error", e)
            // Any codec error forces a wait for the next keyframe, since later delta frames cannot
            // be decoded without their reference.
            decoderConfigured = false
            waitingForKeyframe = true
            statsDroppedFrames += 1
            requestKeyframe("decoder_exception")
            return true
        }
    }

    /**
     * Empties every ready output buffer without waiting and renders only the newest one. Older
     * buffers are released unrendered and counted as dropped, so a backlog of several decoded
     * frames shows just the last.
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
                    // Counts a pass as having no output only when this call got no buffer at all,
                    // not when frames came out before the queue ran dry.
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
        // A 90 or 270 rotation swaps the axes: a 1920x1080 output rotated 90 becomes 1080x1920
        // remote size.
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

    private fun requestKeyframe(reason: String) {
        val now = SystemClock.elapsedRealtime()
        val delta = now - lastKeyframeRequestAtMs
        // Keyframe requests are limited to one per 1500 ms. Skipped requests do not update the
        // timestamp.
        if (delta < KEYFRAME_REQUEST_MIN_INTERVAL_MS) {
            Log.d(TAG, "ws_ctrl request_keyframe skip reason=$reason deltaMs=$delta")
            return
        }
        forceRequestKeyframe(reason)
    }

    /**
     * Bypasses the throttle but still restarts the 1500 ms window.
     */
    private fun forceRequestKeyframe(reason: String) {
        val now = SystemClock.elapsedRealtime()
        lastKeyframeRequestAtMs = now
        // The queue is read under its own lock, the same one used for queue access elsewhere.
        Log.d(TAG, "ws_ctrl request_keyframe send reason=$reason queue=${synchronized(decodeQueue) { decodeQueue.size }}")
        try {
            ws?.send(JSONObject().put("type", "request_keyframe").put("reason", reason).toString())
        } catch (e: Throwable) {
            Log.w(TAG, "request keyframe failed: $reason", e)
        }
    }

    private fun sendViewerPingIfNeeded() {
        if (!isWsConnected) return
        val now = SystemClock.elapsedRealtime()
        // Sends at most one ping per 5 s, and only while connected.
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

    /**
     * Asks for a keyframe only when a decoder exists, it is still waiting for one, and packets
     * have paused for at least 450 ms.
     */
    private fun shouldRequestKeyframeForPacketGap(packetGapMs: Long): Boolean {
        return decoderConfigured &&
            waitingForKeyframe &&
            packetGapMs >= WAIT_FOR_KEYFRAME_REQUEST_MS
    }

    private fun handleTouch(e: MotionEvent) {
        val textureView = textureView ?: return
        if (textureView.width <= 0 || textureView.height <= 0) return

        val action = e.actionMasked
        val now = SystemClock.elapsedRealtime()
        if (action == MotionEvent.ACTION_DOWN) {
            lastGestureMoveSendAtMs = 0L
        } else if (action == MotionEvent.ACTION_MOVE) {
            // MOVE events are throttled to one per 24 ms. DOWN and POINTER_DOWN clear the timer so
            // the first move after them always goes out, and all other actions are never
            // throttled.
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

        // Sends the raw action, not the masked one, so pointer-index bits for secondary pointer
        // down and up reach the remote side.
        sendTouchSimulation(properties, coords, mapping.widthPixels, mapping.heightPixels, e.action)
    }

    private fun sendTouchSimulation(properties: ArrayList<MotionEvent.PointerProperties>, coords: ArrayList<MotionEvent.PointerCoords>, videoW: Int, videoH: Int, action: Int) {
        val postData = SimulationBean(properties.size, properties, coords, videoW, videoH, action, 0, "gesture", null, null, 0f, null, false)
        ws?.send(GsonFactory.getSingletonGson().toJson(postData))
    }

    private fun mapTouchToVideoContent(view: View): TouchMapping {
        val vw = view.width.toFloat()
        val vh = view.height.toFloat()
        // A view with no size yields a 1x1 mapping, which keeps later division free of zero.
        if (vw <= 0f || vh <= 0f) return TouchMapping(0f, 0f, 1f, 1f)

        if (isCloudFullscreen) {
            return TouchMapping(0f, 0f, vw, vh)
        }

        if (remoteWidth <= 0 || remoteHeight <= 0) return TouchMapping(0f, 0f, vw, vh)

        val videoRatio = remoteWidth.toFloat() / remoteHeight.toFloat()
        val viewRatio = vw / vh
        // Maps touches onto the letterboxed video area. With remote 1080x1920 (ratio 0.5625) in a
        // 1080x2400 view, the video is wider in ratio, so renderH = 1920 and offsetY = 240.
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

    private fun updateVideoLayout() {
        val container = videoContainer ?: return
        val view = textureView ?: return
        if (remoteWidth <= 0 || remoteHeight <= 0) return

        val containerW = container.width
        val containerH = container.height
        // The container has not been measured yet, so this retries after the next layout.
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
            // Fits the remote size inside the container: container 1080x1600 with remote 1080x1920
            // gives min(1.0, 0.833) and a 900x1600 view.
            val fitRatio = min(
                containerW.toFloat() / remoteWidth.toFloat(),
                containerH.toFloat() / remoteHeight.toFloat()
            )
            targetW = (remoteWidth * fitRatio).toInt().coerceAtLeast(1)
            targetH = (remoteHeight * fitRatio).toInt().coerceAtLeast(1)
        }

        val lp = view.layoutParams as? FrameLayout.LayoutParams
            ?: FrameLayout.LayoutParams(targetW, targetH)
        // A 6 px tolerance keeps rounding differences from reapplying layout params and triggering
        // repeated layout passes.
        if (
            lp.gravity == Gravity.CENTER &&
            abs(lp.width - targetW) <= 6 &&
            abs(lp.height - targetH) <= 6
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

    private fun recheckVideoLayoutAfterContainerSettle(container: View) {
        // Only one settle listener is registered at a time. The flag is cleared when that listener
        // fires.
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
                    // Layout passes that keep the same size are ignored. The listener removes
                    // itself on the first real size change and recomputes the video size once.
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
        // Any orientation other than landscape, including undefined, is laid out as portrait.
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
        if (isPortrait) {
            nextVideoW = ViewGroup.LayoutParams.MATCH_PARENT
            // A zero size on the main axis with weight 1 lets the video take all space the
            // controls leave.
            nextVideoH = 0
            nextControlsW = ViewGroup.LayoutParams.MATCH_PARENT
            nextControlsH = dpToPx(58)
            controls.orientation = LinearLayout.HORIZONTAL
        } else {
            nextVideoW = 0
            nextVideoH = ViewGroup.LayoutParams.MATCH_PARENT
            nextControlsW = dpToPx(72)
            nextControlsH = ViewGroup.LayoutParams.MATCH_PARENT
            controls.orientation = LinearLayout.VERTICAL
        }

        controls.gravity = Gravity.CENTER

        // Layout params are reassigned only on change, because each assignment requests a new
        // layout.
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
     * Returns true when the current configuration does not yet match the requested orientation,
     * meaning a configuration change is still expected. Mode 0 leaves the orientation untouched
     * and returns false.
     */
    private fun applyRequestedOrientation(): Boolean {
        val mode = resolveRemoteOrientation()
        if (mode == 0) return false
        val targetOrientation = when (mode) {
            1 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            2 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        val currentConfigOrientation = resources.configuration.orientation
        val expectedConfigOrientation = when (targetOrientation) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> Configuration.ORIENTATION_LANDSCAPE
            else -> Configuration.ORIENTATION_PORTRAIT
        }
        // Writes only on change, since setting the requested orientation can restart the activity.
        if (requestedOrientation != targetOrientation) {
            requestedOrientation = targetOrientation
        }
        return currentConfigOrientation != expectedConfigOrientation
    }

}
