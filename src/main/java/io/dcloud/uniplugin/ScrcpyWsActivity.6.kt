package io.dcloud.uniplugin

import android.content.res.Configuration
import android.util.Log
import android.view.TextureView
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import com.hjq.gson.factory.GsonFactory
import com.hjq.http.EasyHttp
import com.hjq.http.config.IRequestApi
import com.hjq.http.listener.OnHttpListener
import io.dcloud.uniplugin.bean.SimulationBean
import io.dcloud.uniplugin.http.api.GetContainersListApi
import io.dcloud.uniplugin.http.api.GetInstanceGroupDevicesApi
import io.dcloud.uniplugin.http.api.GetRTCTokenApi
import io.dcloud.uniplugin.http.model.HttpData
import io.dcloud.uniplugin.utils.RtcRouteUtils
import io.dcloud.uniplugin.utils.UuidFileUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import okhttp3.WebSocket
import okio.ByteString
import okio.ByteString.Companion.toByteString

class ScrcpyWsActivity : AppCompatActivity(), TextureView.SurfaceTextureListener {
    companion object {
        private const val TAG = "ScrcpyWsActivity"
        private const val VIDEO_BIT_RATE = 5_000_000
        private const val VIDEO_FPS = 30
    }

    private var controlsContainer: LinearLayout? = null

    private var remoteWidth = 1080

    private var remoteHeight = 1920

    private var lastDisplayId = 0

    private var remoteOrientationHint = 0

    private var ws: WebSocket? = null

    private var rootContainer: LinearLayout? = null

    private var authToken: String = ""

    private var currentPadCode: String = ""
    private var isSwitchingCloud: Boolean = false
    private var cloudDevicesCache: List<CloudDeviceUiModel> = emptyList()
    private var selectedCloudGroupId: Long? = null

    /**
     * -1 never matches real insets, so the first dispatch always applies.
     */
    private var lastInsetLeft = -1
    private var lastInsetTop = -1
    private var lastInsetRight = -1
    private var lastInsetBottom = -1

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
            // Padding is reapplied on each change so the controls keep 8dp of space inside their
            // margins.
            controls.setPadding(controlsPadding, controlsPadding, controlsPadding, controlsPadding)
            lp.rightMargin = right
            lp.bottomMargin = bottom
            controls.layoutParams = lp

            insets
        }
        // Forces a first dispatch so the padding and margins are set without waiting for a change.
        ViewCompat.requestApplyInsets(root)
    }

    private fun dpToPx(dp: Int): Int {
        // Rounded, not truncated, e.g. 8dp at density 2.75 gives 22px.
        return (dp * resources.displayMetrics.density).roundToInt()
    }

    private fun resolveRemoteOrientation(): Int {
        // 优先使用远端方向提示，否则根据 remoteWidth/remoteHeight 推导
        if (remoteOrientationHint == Configuration.ORIENTATION_LANDSCAPE ||
            remoteOrientationHint == Configuration.ORIENTATION_PORTRAIT
        ) return remoteOrientationHint

        // Hint values other than landscape or portrait, such as 0, fall back to the size, which
        // defaults to 1080x1920.
        return resolveOrientationFromSize(remoteWidth, remoteHeight)
    }



    private fun sendKeyPress(keyCode: Int) {
        val keyDown = SimulationBean(
            keyCode = keyCode,
            controlType = "keystroke"
        )
        // Sent as a JSON text frame; nothing is sent while there is no socket.
        val ws = ws ?: return
        ws.send(GsonFactory.getSingletonGson().toJson(keyDown))
    }

    private fun sendCommand(type: Int) {
        // Only the low 8 bits of type are sent, e.g. 257 goes out as 1.
        ws?.send(byteArrayOf(type.toByte()).toByteString())
    }

    private fun sendSetVideoSettings(reason: String) {
        val ws = ws ?: return
        // Read once so the sent frame and the log line carry the same display ID.
        val displayId = lastDisplayId
        // Message is exactly 36 bytes, big-endian: 1 type + 4 bit rate + 4 fps + 1 + 6 shorts (12)
        // + 1 + 1 + 4 display ID + 4 + 4 = 36, so the whole backing array is sent.
        var buffer = ByteBuffer.allocate(36).order(ByteOrder.BIG_ENDIAN)
        // 36 字节视频设置消息：类型 101、码率、帧率，后跟尺寸字段与显示 ID
        buffer.put(101.toByte())
        buffer.putInt(VIDEO_BIT_RATE)
        buffer.putInt(VIDEO_FPS)

        buffer.put(1.toByte())
        // Bounds are always 1024x1920, whatever remoteWidth/remoteHeight hold.
        buffer.putShort(1024.toShort())
        buffer.putShort(1920.toShort())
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



    private fun requestCloudDevices(
        onSuccess: (List<CloudDeviceUiModel>) -> Unit,
        onFail: (Throwable?) -> Unit
    ) {
        // Fails at once, before any request, when no token is set.
        if (authToken.isBlank()) {
            onFail(IllegalStateException("missing auth token"))
            return
        }

        // A selected group limits the list to that group; otherwise the full container list is
        // asked for.
        val request: IRequestApi = selectedCloudGroupId?.let { groupId ->
            GetInstanceGroupDevicesApi()
                .setToken(authToken)
                .setGroupId_2(groupId)
        } ?: GetContainersListApi()
            .setToken(authToken)

        EasyHttp.get(this).api(request).request(object : OnHttpListener<HttpData<List<CloudDeviceUiModel>>> {
            override fun onHttpSuccess(result: HttpData<List<CloudDeviceUiModel>>) {
                // Null data is treated as an empty list.
                onSuccess(result.getData() ?: emptyList())
            }

            override fun onHttpFail(e: Throwable) {
                onFail(e)
            }
        })
    }

    private fun switchToAdjacentCloud(direction: Int) {
        if (isSwitchingCloud) {
            Toast.makeText(this, "正在切换中，请稍候", Toast.LENGTH_SHORT).show()
            return
        }
        // Only single steps back or forward are accepted; other values do nothing.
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
                Toast.makeText(this, "获取云机列表失败: ${error?.message ?: "unknown"}", Toast.LENGTH_SHORT).show()
            }
        )
    }

    private fun switchToCloudDevice(device: CloudDeviceUiModel) {
        if (isSwitchingCloud) {
            Toast.makeText(this, "正在切换中，请稍候", Toast.LENGTH_SHORT).show()
            return
        }
        // Only states 2 and 0 are refused here; any other state value goes ahead.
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
            .setUuid_2(uuid!!)
            .setPadCode_2(device.padCode)

        // Set only once all checks pass. Every failure path clears it. Success leaves it set
        // because this activity finishes.
        isSwitchingCloud = true
        updateStatusText("正在切换??${device.instanceName} ...")

        EasyHttp.post(this)
            .api(request)
            .request(object : OnHttpListener<HttpData<GetRTCTokenApi.RtcTokenBean>> {
                override fun onHttpSuccess(result: HttpData<GetRTCTokenApi.RtcTokenBean>) {
                    val rtcData = result.getData()
                    // Empty RTC data clears the switching flag and leaves the current pad code
                    // unchanged.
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

    private fun switchToRtcSession(rtcData: GetRTCTokenApi.RtcTokenBean, targetPadCode: String) {
        try {
            // 切换会话前先重置当前播放状态
            resetPlaybackRuntimeState(clearRemoteState = true)

            val intent = RtcRouteUtils.buildPlayIntent(this, rtcData, authToken, targetPadCode)
            startActivity(intent)
            // This activity ends and the new session runs in the started activity.
            finish()
        } catch (error: Throwable) {
            // Clearing the flag lets the user retry from this screen.
            isSwitchingCloud = false
            Log.e(TAG, "switch rtc session failed", error)
            Toast.makeText(this, "切换房间失败: ${error.message ?: "unknown"}", Toast.LENGTH_SHORT).show()
            updateStatusText("切换房间失败")
        }
    }
}
