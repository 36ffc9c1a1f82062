/*
 * Describes the request for the devices in one instance group. The id is sent as group_id, and the
 * token becomes the Authorization header. Both setters return this so they can chain.
 */
package io.dcloud.uniplugin.http.api

import com.hjq.http.annotation.HttpHeader
import com.hjq.http.annotation.HttpRename
import com.hjq.http.config.IRequestApi

/**
 * 请求：{"group_id": 分组ID}
 *
 * 获取分组下的设备
 */
class GetInstanceGroupDevicesApi : IRequestApi {

    override fun getApi(): String {
        return "v1/instance_groups/devices"
    }


    /**
     * Stays 0 until setGroupId is called, and that value is still sent if no id is set.
     */
    @HttpRename("group_id")
    var groupId:Long = 0

    @HttpHeader
    @HttpRename("Authorization")
    var authorization: String = ""

    fun setToken(token: String): GetInstanceGroupDevicesApi {
        // Adds "Bearer " only when the token lacks it.
        this.authorization = if (token.startsWith("Bearer ")) token else "Bearer $token"
        return this
    }

    fun setGroupId(id: Long): GetInstanceGroupDevicesApi {
        this.groupId = id
        return this
    }



}
