package io.dcloud.uniplugin

import android.content.ContentValues
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import io.dcloud.uniplugin.http.api.BatchRestartApi
import io.dcloud.uniplugin.http.model.HttpData
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import uni.dcloud.io.uniplugin_module.R

// This file holds one part of the activity class that drives a remote cloud-device
// screen over a websocket. This part covers fullscreen and restart actions, saving
// screenshots, surface and render callbacks, overlay and first-frame cover handling,
// caching of remote state, and small byte helpers. The rest of the class is in other parts.
//
// Members of the class used here, declared in other parts:
//   private fun setFullScreen()
//   private fun bindViews()
//   private fun clearDecodeQueue()
//   private fun maybeRecoverPlayback(reason: String)
//   private fun requestDecoderInit(reason: String)
//   private fun releaseDecoder()
//   fun updateVideoLayout()
//   private fun updateControlsLayout()
//   private fun applyBottomBarVisibilityState()
//   class CloudDeviceUiModel
//   class QueuedVideoFrame
class ScrcpyWsActivity : AppCompatActivity(), TextureView.SurfaceTextureListener {

    private var activeWsAttemptId = 0
    private var coverFirstUpdateAtMs = 0L
    private var coverRenderUpdateCount = 0
    private var decoderConfigured = false
    private var droppedFramesSinceLastRender = 0
    private var firstFrameCover: View? = null
    private var framePtsUs = 0L
    private var isWsConnected = false
    @Volatile
    private var isWsConnecting = false
    @Volatile
    private var keyframeWaitStartedAtMs = 0L
    private var lastKeyframeRequestAtMs = 0L
    private var lastNoVideoProbeAtMs = 0L
    private var lastPongEscalationReconnectAtMs = 0L
    private var lastRecoveryAtMs = 0L
    private var lastVideoPacketAtMs = 0L
    private var lastVideoRenderedAtMs = 0L
    private var lastViewerPingAtMs = 0L
    private var lastViewerPongAtMs = 0L
    private var loadingOverlay: View? = null
    private var loadingText: TextView? = null
    private var reconnectScheduled = false
    private var renderStallRecoveryCount = 0
    private var rootContainer: LinearLayout? = null
    private var sentVideoSettings = false
    private var stallProbeAttempts = 0
    private var streamPps: ByteArray? = null
    private var streamSps: ByteArray? = null
    private var surface: Surface? = null
    private var textureView: TextureView? = null
    private var tvStatus: TextView? = null
    private var remoteWidth = 1080
    private var remoteHeight = 1920
    private var authToken = ""
    private var currentPadCode = ""
    private var lastStatusText = ""
    private val decodeQueue = ArrayDeque<QueuedVideoFrame>()
    private var waitingForKeyframe = true
    private var lastDisplayId = 0
    private var remoteOrientationHint = 0
    private var isCloudFullscreen = false
    private fun setCloudFullscreen(enabled: Boolean) {
        // Repeating the current state is a no-op, so no layout pass or toast happens.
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
                // onConfirmed runs before the restart request is sent, whatever that request's
                // outcome.
                restartCloudDevice(device)
            }
            .show()
    }

    private fun restartCloudDevice(device: CloudDeviceUiModel) {
        // A restart needs a non-blank token and a positive instance id. Otherwise only a toast is
        // shown and no request goes out.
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
                    .setInstanceUseIds_2(listOf(device.instanceUseId))
            )
            .request(object : OnHttpListener<HttpData<Any?>> {
                override fun onHttpSuccess(result: HttpData<Any?>) {
                    Toast.makeText(this@ScrcpyWsActivity, "重启指令已发送，将返回上一页", Toast.LENGTH_LONG).show()
                    // After a successful restart request the activity closes, returning to the
                    // previous screen.
                    finish()
                }

                override fun onHttpFail(e: Throwable) {
                    Toast.makeText(this@ScrcpyWsActivity, "重启失败: ${e.message ?: "unknown"}", Toast.LENGTH_SHORT).show()
                    Log.e(TAG, "重启云机失败", e)
                }
            })
    }

    private fun captureCloudScreenToAlbum() {
        val view = textureView
        // Before layout the view's width or height is 0, and there is nothing to capture.
        if (view == null || view.width <= 0 || view.height <= 0) {
            Toast.makeText(this, "当前无可截取画面", Toast.LENGTH_SHORT).show()
            return
        }

        Toast.makeText(this, "正在截屏...", Toast.LENGTH_SHORT).show()

        val bitmap = try {
            // TextureView.bitmap can be null. In that case a view-sized ARGB_8888 bitmap is
            // created and filled with getBitmap.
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

    private fun saveBitmapToAlbum(bitmap: Bitmap): Boolean {
        return try {
            val fileName = "cloud_screen_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}.jpg"
            // Before Q the legacy insertImage call is used, and success means a non-null URI came
            // back.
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
                    // IS_PENDING=1 keeps the entry hidden from other apps until the JPEG is fully
                    // written. It is cleared further down.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }

                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
                val writeSuccess = contentResolver.openOutputStream(uri)?.use { output ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output)
                } ?: false
                // A failed or missing output stream deletes the inserted row, so no empty entry is
                // left in the album.
                if (!writeSuccess) {
                    contentResolver.delete(uri, null, null)
                    return false
                }

                // Only IS_PENDING is sent in this update, which publishes the finished image.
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

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // A new Surface wraps each available texture. The cover stays up until
        // onSurfaceTextureUpdated sees frames rendering.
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
        // setContentView inflates fresh views, so the views are bound again. Layout updates are
        // posted so they run once the new views have been measured.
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
     * The decoder is released before the surface so that it stops rendering into it. Returning
     * true lets the TextureView release the SurfaceTexture.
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

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        val now = SystemClock.elapsedRealtime()
        // The gap is 0 on the first render after a reset, so the spike log below never fires for
        // that frame.
        val gap = if (lastVideoRenderedAtMs > 0) now - lastVideoRenderedAtMs else 0L
        // lastVideoRenderedAtMs is 0 only before the first render since resetPlaybackRuntimeState,
        // so the overlay is hidden once per playback start.
        if (lastVideoRenderedAtMs == 0L) {
            hideConnectingOverlay()
        }
        coverRenderUpdateCount += 1
        if (coverFirstUpdateAtMs == 0L) {
            coverFirstUpdateAtMs = now
        }
        // The cover hides after a second rendered update or once 500 ms have passed since the
        // first. For example, a first update at 1000 ms and a second at 1030 ms hides it at the
        // second update. A single update at 1000 ms followed by the next at 1600 ms hides it at
        // 1600.
        if (coverRenderUpdateCount >= 2 || now - coverFirstUpdateAtMs >= 500L) {
            hideFirstFrameCover()
        }
        lastVideoRenderedAtMs = now
        droppedFramesSinceLastRender = 0
        renderStallRecoveryCount = 0
        // Logs only when consecutive renders are at least 60 ms apart.
        if (gap >= 60L) {
            Log.w(
                TAG,
                "ws_spike render_gap gapMs=$gap queue=${synchronized(decodeQueue) { decodeQueue.size }} connected=$isWsConnected decoderConfigured=$decoderConfigured"
            )
        }
    }

    private fun logWsEvent(event: String, detail: String = "") {
        // The queue size is read while holding the decodeQueue monitor.
        val queueSize = synchronized(decodeQueue) { decodeQueue.size }
        Log.d(
            TAG,
            "ws_trace event=$event activeAttempt=$activeWsAttemptId connected=$isWsConnected connecting=$isWsConnecting reconnectScheduled=$reconnectScheduled queue=$queueSize decoderConfigured=$decoderConfigured detail=$detail"
        )
    }

    private fun updateStatusText(text: String) {
        // The text is kept even when tvStatus is null, for example before the views are bound.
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

    private fun showFirstFrameCover() {
        runOnUiThread {
            // The counters are reset on the UI thread, the same thread that
            // onSurfaceTextureUpdated uses when it counts updates.
            coverRenderUpdateCount = 0
            coverFirstUpdateAtMs = 0L
            firstFrameCover?.visibility = View.VISIBLE
        }
    }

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
                // Before the cover has been laid out its size is 0, so it is shown with its
                // existing background.
                if (coverWidth > 0 && coverHeight > 0) {
                    val snapshot = Bitmap.createBitmap(coverWidth, coverHeight, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(snapshot)
                    canvas.drawColor(Color.BLACK)
                    val dstRect = Rect(0, 0, coverWidth, coverHeight)
                    // The snapshot is stretched to the cover's size without keeping the aspect
                    // ratio. The black fill shows only where the source is transparent.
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
     * This runs without runOnUiThread, so callers must be on the UI thread, as
     * onSurfaceTextureUpdated is.
     */
    private fun hideFirstFrameCover() {
        val cover = firstFrameCover ?: return
        if (cover.visibility == View.GONE) return
        cover.visibility = View.GONE
        // Only a BitmapDrawable background, such as the snapshot, is dropped. Any other background
        // is kept.
        if (cover.background is BitmapDrawable) {
            cover.background = null
        }
    }

    /**
     * The cache is keyed by pad code so that restoreRemoteStateCache can reject dimensions that
     * belong to another device.
     */
    private fun persistRemoteStateCache() {
        getSharedPreferences("scrcpy_ws_activity", MODE_PRIVATE).edit()
            .putString(KEY_REMOTE_PAD_CODE, currentPadCode)
            .putInt(KEY_REMOTE_WIDTH, remoteWidth)
            .putInt(KEY_REMOTE_HEIGHT, remoteHeight)
            .putInt(KEY_REMOTE_ORIENTATION, remoteOrientationHint)
            .apply()
    }

    private fun clearRemoteStateCache() {
        getSharedPreferences("scrcpy_ws_activity", MODE_PRIVATE).edit()
            .remove(KEY_REMOTE_PAD_CODE)
            .remove(KEY_REMOTE_WIDTH)
            .remove(KEY_REMOTE_HEIGHT)
            .remove(KEY_REMOTE_ORIENTATION)
            .apply()
    }

    private fun restoreRemoteStateCache() {
        val prefs = getSharedPreferences("scrcpy_ws_activity", MODE_PRIVATE)
        val cachedPadCode = prefs.getString(KEY_REMOTE_PAD_CODE, "") ?: ""
        // Cached values apply only to the same pad code. On a mismatch or an empty cache the
        // orientation hint resets, while width and height keep their current values.
        if (cachedPadCode.isBlank() || cachedPadCode != currentPadCode) {
            remoteOrientationHint = 0
            return
        }

        // The current values serve as defaults when a key is absent.
        remoteWidth = prefs.getInt(KEY_REMOTE_WIDTH, remoteWidth)
        remoteHeight = prefs.getInt(KEY_REMOTE_HEIGHT, remoteHeight)
        remoteOrientationHint = prefs.getInt(KEY_REMOTE_ORIENTATION, remoteOrientationHint)
    }

    private fun resetPlaybackRuntimeState(clearRemoteState: Boolean) {
        clearDecodeQueue()
        sentVideoSettings = false
        lastDisplayId = 0
        // Playback restarts waiting for a keyframe. The wait is timed from now rather than from 0.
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
            // These match the field initializers, 1080x1920 portrait.
            remoteWidth = 1080
            remoteHeight = 1920
            remoteOrientationHint = 0
        }
    }

    /**
     * A null array gives "-" and an empty array gives "".
     */
    private fun hexString(bytes: ByteArray?): String {
        if (bytes == null) return "-"
        val out = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // %02x on a Byte gives two lowercase hex digits, with negative bytes shown unsigned.
            // For example, {0x0A, -1} becomes "0aff".
            out.append(String.format("%02x", b))
        }
        return out.toString()
    }

    /**
     * An empty prefix always matches. Data shorter than the prefix never does.
     */
    private fun startsWith(data: ByteArray, prefix: ByteArray): Boolean {
        if (data.size < prefix.size) return false
        for (i in prefix.indices) {
            if (data[i] != prefix[i]) return false
        }
        return true
    }

    companion object {
        private const val TAG = "ScrcpyWsActivity"
        private const val KEY_REMOTE_PAD_CODE = "remote_pad_code"
        private const val KEY_REMOTE_WIDTH = "remote_width"
        private const val KEY_REMOTE_HEIGHT = "remote_height"
        private const val KEY_REMOTE_ORIENTATION = "remote_orientation"
    }
}
