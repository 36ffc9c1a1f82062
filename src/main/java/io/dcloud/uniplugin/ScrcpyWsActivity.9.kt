package io.dcloud.uniplugin

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.hjq.gson.factory.GsonFactory
import com.tencent.mmkv.MMKV
import io.dcloud.uniplugin.bean.SimulationBean
import io.dcloud.uniplugin.utils.ClipboardMonitor
import okhttp3.WebSocket
import uni.dcloud.io.uniplugin_module.R

class ScrcpyWsActivity : AppCompatActivity(), TextureView.SurfaceTextureListener {

    companion object {
    }
    private inner class CloudDeviceAdapter(
        private val onItemClick: (CloudDeviceUiModel) -> Unit
    ) : RecyclerView.Adapter<CloudDeviceAdapter.CloudDeviceViewHolder>() {

        private val items = mutableListOf<CloudDeviceUiModel>()
        private var selectedPadCode: String = ""

        /**
         * Replaces the whole list and the selection together.
         */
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
            // State 1 is running and 2 is restarting; every other code shows as offline.
            val (stateText, stateColor) = when (item.state) {
                1 -> "运行中" to "#12D3C8"
                2 -> "重启中" to "#FFB347"
                else -> "离线" to "#B0B0B0"
            }
            holder.tvState.text = stateText
            holder.tvState.setTextColor(Color.parseColor(stateColor))
            holder.root.setOnClickListener {
                selectedPadCode = item.padCode
                // A full refresh is needed because the previously selected row must lose its
                // highlight too.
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

    private data class CloudDeviceUiModel(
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

    private data class TouchMapping(
        val left: Float,
        val top: Float,
        val width: Float,
        val height: Float
    ) {
        /**
         * Converts to area-relative coordinates, clamped to the area; with left=100 and
         * width=1080, rawX 50 maps to 0 and rawX 1300 maps to 1080.
         */
        fun mapX(rawX: Float): Float {
            val value = rawX - left
            return value.coerceIn(0f, width)
        }

        fun mapY(rawY: Float): Float {
            val value = rawY - top
            return value.coerceIn(0f, height)
        }

        /**
         * Never less than 1, even for an empty or sub-pixel area.
         */
        val widthPixels: Int
            get() = width.toInt().coerceAtLeast(1)

        val heightPixels: Int
            get() = height.toInt().coerceAtLeast(1)
    }

    private var ws: WebSocket? = null
    private var mmkv: com.tencent.mmkv.MMKV? = null
    private var clipboardMonitor: ClipboardMonitor? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Scans H.264 Annex B data for start codes and reports whether any NAL unit is an IDR slice
     * (type 5); returns false for empty or short input.
     */
    private fun containsIdrNal(frame: ByteArray): Boolean {
        var i = 0
        // The bound stops four bytes before the end, so a start code inside the last four bytes is
        // never examined.
        while (i < frame.size - 4) {
            // The 4-byte code is tested first; when it matches, the 3-byte test at the same offset
            // fails, because the third byte is 0.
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
                    // The low 5 bits of the NAL header are the unit type; for example, 00 00 00 01
                    // 65 gives 0x65 and 0x1F = 5, so it returns true.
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
                        handleLocalClipboardChange(content)
                    }
                })
            }
        } catch (e: Exception) {
            Log.e("ScrcpyWsActivity", "初始化剪贴板监听失败", e)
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
            Log.e("ScrcpyWsActivity", "处理剪贴板内容失败", e)
        }
    }

    /**
     * 获取当前剪贴板内容
     */
    private fun getClipboardContent(): String {
        return try {
            val clipboardManager = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
            val clipData = clipboardManager?.primaryClip

            if (clipData != null && clipData.itemCount > 0) {
                // Only the first clip item is read; a non-text item, no clip or an exception all
                // yield "".
                clipData.getItemAt(0).text?.toString() ?: ""
            } else {
                ""
            }
        } catch (e: Exception) {
            Log.e("ScrcpyWsActivity", "获取剪贴板内容失败", e)
            ""
        }
    }

    /**
     * 发送剪贴板内容到远程
     */
    private fun sendClipboardContentToRemote(content: String) {
        try {
            // Reads ws once so that the null check and the send use the same socket.
            val currentWs = ws
            if (currentWs == null) {
                Log.w(
                    "ScrcpyWsActivity",
                    "ws \u672a\u8fde\u63a5\uff0c\u65e0\u6cd5\u53d1\u9001\u526a\u8d34\u677f\u5185\u5bb9"
                )
                return
            }

            val clipboardCmd = SimulationBean(
                cmd = "clipboard",
                clipboard = content
            )

            val gson = GsonFactory.getSingletonGson()
            val json = gson.toJson(clipboardCmd)

            // OkHttp's send returns false when the message cannot be enqueued, for example after
            // the socket is closing or closed.
            if (currentWs.send(json)) {
                Log.d("ScrcpyWsActivity", "剪贴板内容已发送: ${content.take(50)}${if (content.length > 50) "..." else ""}")
            } else {
                Log.e("ScrcpyWsActivity", "ws 发送剪贴板内容失败")
            }
        } catch (e: Exception) {
            Log.e("ScrcpyWsActivity", "发送剪贴板内容失败", e)
        }
    }

    /**
     * 处理收到的远程剪贴板内容
     */
    private fun handleRemoteClipboard(content: String) {
        try {
            if (content.isNotBlank()) {
                val wasMonitorEnabled = ClipboardMonitor.Companion.Manager.isClipboardMonitorEnabled()
                // Stops the monitor so that our own write does not fire onClipboardChanged and
                // send the text back to the remote.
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

                    Log.d("ScrcpyWsActivity", "远程剪贴板内容已写入: ${content.take(50)}${if (content.length > 50) "..." else ""}")
                } else {
                    Log.e("ScrcpyWsActivity", "无法获取剪贴板服务")
                }

                // The restart is posted 200 ms later on the main looper, after the posted
                // setPrimaryClip, and only if the monitor was running before.
                if (wasMonitorEnabled) {
                    mainHandler.postDelayed({
                        clipboardMonitor?.start()
                    }, 200)
                }
            }
        } catch (e: Exception) {
            Log.e("ScrcpyWsActivity", "处理远程剪贴板内容失败", e)
        }
    }

    private fun maybeLogDecodeStats(reason: String) {
        return
    }

    /**
     * 0 means unknown size, 2 means landscape or square (width >= height) and 1 means portrait.
     */
    private fun resolveOrientationFromSize(width: Int, height: Int): Int {
        return when {
            width <= 0 || height <= 0 -> 0
            width >= height -> 2
            else -> 1
        }
    }

    private data class CloudGroupUiModel(
        val id: Long?,
        val name: String,
        val count: Int
    )

}
