package io.dcloud.uniplugin

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.tencent.mmkv.MMKV
import io.dcloud.uniplugin.http.api.GetInstanceGroupsApi
import io.dcloud.uniplugin.http.model.HttpData
import io.dcloud.uniplugin.utils.ClipboardMonitor
import uni.dcloud.io.uniplugin_module.R

// This file holds one part of the ScrcpyWsActivity class. It covers the settings side panel,
// the cloud group filter and cloud device list, and the helpers that apply and load them.
// Members used here and declared in other parts:
// private fun persistUiPrefs()
// fun updateVideoLayout()
// private fun requestCloudDevices(onSuccess: (List<CloudDeviceUiModel>) -> Unit, onFail: (Throwable) -> Unit)
// private fun switchToCloudDevice(device: CloudDeviceUiModel)
// private fun setCloudFullscreen(enabled: Boolean)
// private fun showRestartConfirmDialog(device: CloudDeviceUiModel, onConfirmed: () -> Unit)
// private fun captureCloudScreenToAlbum()
// private fun getClipboardContent(): String
// private fun sendClipboardContentToRemote(content: String)
// private inner class CloudDeviceAdapter : RecyclerView.Adapter<CloudDeviceAdapter.CloudDeviceViewHolder>
// class CloudDeviceUiModel
// private class CloudGroupUiModel
class ScrcpyWsActivity : AppCompatActivity(), TextureView.SurfaceTextureListener {

    private var mmkv: MMKV? = null

    // 剪切板监听管理器
    private var clipboardMonitor: ClipboardMonitor? = null
    private var authToken: String = ""
    private var initialPadCode: String = ""
    private var currentPadCode: String = ""
    private var cloudDevicesCache: List<CloudDeviceUiModel> = emptyList()
    private var cloudGroupsCache: List<CloudGroupUiModel> = listOf(CloudGroupUiModel(null, "全部设备", 0))
    private var selectedCloudGroupId: Long? = null
    private var selectedCloudGroupName: String = "全部设备"
    private var isSystemKeysHidden: Boolean = false
    private var isPagerKeysHidden: Boolean = false
    private var isCloudFullscreen: Boolean = false
    private var controlsContainer: LinearLayout? = null
    private var groupPrevCloud: LinearLayout? = null
    private var groupNextCloud: LinearLayout? = null

    companion object {
    }

    private fun showSettingsDialog() {
        val context = this
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_settings_side_panel, null)

        val tvDeviceName = dialogView.findViewById<TextView>(R.id.tvPanelDeviceName)
        val tvDeviceId = dialogView.findViewById<TextView>(R.id.tvPanelDeviceId)
        val tvCloudGroupFilter = dialogView.findViewById<TextView>(R.id.tvCloudGroupFilter)
        val tvCloudLoading = dialogView.findViewById<TextView>(R.id.tvCloudLoading)
        val rvCloudDevices = dialogView.findViewById<RecyclerView>(R.id.rvCloudDevices)

        // Drops the mute and clipboard-monitor entries from this panel. A view id that is missing
        // from the layout is skipped, so the loop never fails.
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

        // This is a local copy of the persisted flag. Each click writes it back to MMKV. When mmkv
        // is null, the flag starts as false and is not saved.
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
                // Turning sync on pushes the current clipboard text at once, so the remote does
                // not wait for the next change. Blank text is not sent.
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
            // Any tap updates the panel labels, but only a device with state 1 triggers a switch.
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

        // The dialog is built before the restart and exit listeners are attached, because both of
        // them dismiss it.
        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        actionRestart.setOnClickListener {
            // The lookup uses the cache that loadCloudDevices fills. If the list has not loaded
            // yet, or the current pad code is not in it, the toast is shown instead of the confirm
            // dialog.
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

        // Window size, gravity and animation are set when the dialog is shown, so they apply to
        // the created window. The result is a full-height panel anchored to the left.
        dialog.setOnShowListener {
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setGravity(Gravity.START or Gravity.TOP)
                // Converts 286 dp to pixels. For example, at density 3.0 the panel is 858 px wide.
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

    private fun loadCloudGroups(tvCloudGroupFilter: TextView) {
        val token = authToken
        if (token.isBlank()) {
            // Without a token, only the all-devices entry is offered. The current group selection
            // is left as it is.
            cloudGroupsCache = listOf(CloudGroupUiModel(null, "全部设备", 0))
            updateCloudGroupFilterText(tvCloudGroupFilter)
            return
        }
        EasyHttp.get(this)
            .api(GetInstanceGroupsApi().setToken(token))
            .request(object : OnHttpListener<HttpData<MutableList<GetInstanceGroupsApi.GroupItem?>?>> {
                override fun onHttpSuccess(result: HttpData<MutableList<GetInstanceGroupsApi.GroupItem?>?>) {
                    // The all-devices entry, with a null id, is always first. Groups with a null
                    // or blank name are dropped. A null id becomes 0 and a null count becomes 0.
                    val groups = mutableListOf(CloudGroupUiModel(null, "全部设备", 0))
                    val data = result.getData() ?: mutableListOf<GetInstanceGroupsApi.GroupItem?>()
                    groups.addAll(
                        data.mapNotNull { item ->
                            val name = item?.name?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                            CloudGroupUiModel(item.id ?: 0L, name, item.device_count ?: 0)
                        }
                    )
                    cloudGroupsCache = groups

                    // If the selected group is no longer returned, the selection falls back to all
                    // devices.
                    selectedCloudGroupId?.let { selectedId ->
                        if (groups.none { it.id == selectedId }) {
                            selectedCloudGroupId = null
                            selectedCloudGroupName = "全部设备"
                        }
                    }
                    updateCloudGroupFilterText(tvCloudGroupFilter)
                }

                override fun onHttpFail(e: Throwable) {
                    Log.e("ScrcpyWsActivity", "load cloud groups failed", e)
                    cloudGroupsCache = listOf(CloudGroupUiModel(null, "全部设备", 0))
                    updateCloudGroupFilterText(tvCloudGroupFilter)
                }
            })
    }

    private fun showCloudGroupFilterDialog(
        tvCloudGroupFilter: TextView,
        tvCloudLoading: TextView,
        adapter: CloudDeviceAdapter,
        onDeviceSelected: (CloudDeviceUiModel) -> Unit
    ) {
        val groups = if (cloudGroupsCache.isEmpty()) listOf(CloudGroupUiModel(null, "全部设备", 0)) else cloudGroupsCache
        // The all-devices entry is labelled without a count. Every other group shows its device
        // count in parentheses.
        val labels = groups.map { group ->
            if (group.id == null) group.name else "${group.name} (${group.count})"
        }.toTypedArray<CharSequence>()
        // When no group matches the stored selection, the first entry, all devices, is checked.
        val checkedIndex = groups.indexOfFirst { it.id == selectedCloudGroupId }.let { if (it >= 0) it else 0 }
        AlertDialog.Builder(this)
            .setTitle("选择分组")
            .setSingleChoiceItems(labels, checkedIndex) { dialog, which ->
                val selected = groups[which]
                // The new selection is stored before the device list is reloaded.
                selectedCloudGroupId = selected.id
                selectedCloudGroupName = selected.name
                updateCloudGroupFilterText(tvCloudGroupFilter)
                loadCloudDevices(tvCloudLoading, adapter, showLoading = true, onDeviceSelected = onDeviceSelected)
                dialog.dismiss()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun loadCloudDevices(
        tvCloudLoading: TextView,
        adapter: CloudDeviceAdapter,
        showLoading: Boolean = true,
        onDeviceSelected: (CloudDeviceUiModel) -> Unit
    ) {
        val token = authToken
        // With no token, the list is not requested and the adapter keeps whatever it showed
        // before.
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

    private fun applyBottomBarVisibilityState() {
        // Fullscreen hides the controls whatever the system-keys flag says. INVISIBLE keeps their
        // layout space, and the video layout is recomputed. The pager keys are left untouched in
        // this case.
        if (isCloudFullscreen) {
            controlsContainer?.visibility = View.INVISIBLE
            updateVideoLayout()
            return
        }

        controlsContainer?.apply {
            // Hidden system keys use INVISIBLE, so the bar keeps its space. Hidden pager keys use
            // GONE, so they collapse.
            visibility = if (isSystemKeysHidden) View.INVISIBLE else View.VISIBLE
            if (!isSystemKeysHidden) {
                // The bar is raised above sibling views and re-laid out only when it is shown.
                bringToFront()
                requestLayout()
            }
        }
        val pagerVisibility = if (isPagerKeysHidden) View.GONE else View.VISIBLE
        groupPrevCloud?.visibility = pagerVisibility
        groupNextCloud?.visibility = pagerVisibility
    }

}
