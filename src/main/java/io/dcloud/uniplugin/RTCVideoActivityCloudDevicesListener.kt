/*
 * Logs each container from the list request and passes on, as device UI models, those that have an
 * instance name.
 */
package io.dcloud.uniplugin

import android.util.Log
import com.hjq.http.listener.OnHttpListener
import io.dcloud.uniplugin.http.api.GetContainersListApi
import io.dcloud.uniplugin.http.model.HttpData

/**
 * 服务端容器列表回调：将容器列表转换为 CloudDeviceUiModel 后交给 onSuccess，失败时交给 onFail。
 */
internal class RTCVideoActivityCloudDevicesListener(
    private val onSuccess: (List<ScrcpyWsActivity.CloudDeviceUiModel>) -> Unit,
    private val onFail: (Throwable) -> Unit
) : OnHttpListener<HttpData<List<GetContainersListApi.ContainerItem>>> {

    override fun onHttpSuccess(result: HttpData<List<GetContainersListApi.ContainerItem>>) {
        // A null list is treated as empty, so onSuccess still runs with an empty list.
        val containers = result.data.orEmpty()
        containers.forEach { item ->
            Log.d(
                "CloudDeviceList",
                "item id=${item.id} name=${item.instance_name} state=${item.state} instances.name=${item.instances?.name} instances.rtc_status=${item.instances?.rtc_status}"
            )
        }
        onSuccess(
            containers.mapNotNull { item ->
                val instanceId = item.instances?.name.orEmpty()
                // Containers whose instances name is missing or blank are left out, since that
                // name becomes padCode.
                if (instanceId.isBlank()) {
                    null
                } else {
                    // Defaults: id 0, name "云机" when blank, and state -1 when rtc_status is null.
                    ScrcpyWsActivity.CloudDeviceUiModel(
                        instanceUseId = item.id ?: 0,
                        instanceName = item.instance_name.orEmpty().ifBlank { "云机" },
                        padCode = instanceId,
                        state = item.instances?.rtc_status ?: -1
                    )
                }
            }
        )
    }

    /**
     * Errors go to onFail unchanged.
     */
    override fun onHttpFail(throwable: Throwable) {
        onFail(throwable)
    }
}
