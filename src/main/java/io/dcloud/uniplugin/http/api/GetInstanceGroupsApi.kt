/*
 * Describes the request for all device groups. It sends no body fields, only the Authorization
 * header built by setToken.
 */
package io.dcloud.uniplugin.http.api

import com.hjq.http.annotation.HttpHeader
import com.hjq.http.annotation.HttpRename
import com.hjq.http.config.IRequestApi

/**
 * 获取全部设备分组
 */
class GetInstanceGroupsApi : IRequestApi {

    override fun getApi(): String {
        return "v1/instance_groups/list"
    }


    @HttpHeader
    @HttpRename("Authorization")
    var authorization: String = ""

    fun setToken(token: String): GetInstanceGroupsApi {
        this.authorization = if (token.startsWith("Bearer ")) token else "Bearer $token"
        return this
    }


    /**
     * One group in the response; nullable fields cover missing keys, and is_default marks the
     * default group.
     */
    data class GroupItem(
        val id: Long?,
        val name: String?,
        val device_count: Int?,
        val is_default: Boolean?
    )


}
