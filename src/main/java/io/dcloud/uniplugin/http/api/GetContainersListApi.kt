/*
 * Describes the container list request. Only the Authorization header is set, through setToken.
 * ContainerItem and InstanceInfo give the shape of each listed container and its nested instance.
 */
package io.dcloud.uniplugin.http.api

import com.hjq.http.annotation.HttpHeader
import com.hjq.http.annotation.HttpRename
import com.hjq.http.config.IRequestApi

/**
 * 获取容器列表
 */
class GetContainersListApi : IRequestApi {

    override fun getApi(): String {
        return "v1/containers/list"
    }

    @HttpHeader
    @HttpRename("Authorization")
    var authorization: String = ""

    fun setToken(token: String): GetContainersListApi {
        this.authorization = if (token.startsWith("Bearer ")) token else "Bearer $token"
        return this
    }

    /**
     * Every field is nullable, so callers must handle a missing id, name, state or instance.
     */
    data class ContainerItem(
        val id: Int?,
        val instance_name: String?,
        val state: Int?,
        val instances: InstanceInfo?
    )

    /**
     * Nested instance data, with its own name and rtc_status kept apart from the container's
     * state.
     */
    data class InstanceInfo(
        val name: String?,
        val rtc_status: Int?
    )

}
