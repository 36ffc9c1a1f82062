/*
 * Describes the batch restart request for the com.hjq.http client. getApi gives the path,
 * authorization goes out as the Authorization header, and instanceUseIds is sent as
 * instance_use_ids; both setters return this so they chain before sending.
 */
package io.dcloud.uniplugin.http.api

import com.hjq.http.annotation.HttpHeader
import com.hjq.http.annotation.HttpRename
import com.hjq.http.config.IRequestApi

/**
 * 请求：{"instance_use_ids": [1,2]}
 *
 * 批量重启
 */
class BatchRestartApi : IRequestApi {


    override fun getApi(): String {
        return "v1/containers/batch_restart"
    }




    @HttpHeader
    @HttpRename("Authorization")
    var authorization: String = ""

    @HttpRename("instance_use_ids")
    var instanceUseIds: List<Int> = emptyList()



    fun setToken(token: String): BatchRestartApi {
        // Adds the prefix only when it is absent: "abc" becomes "Bearer abc", and "Bearer abc"
        // stays as is.
        this.authorization = if (token.startsWith("Bearer ")) token else "Bearer $token"
        return this
    }

    fun setInstanceUseIds(ids: List<Int>): BatchRestartApi {
        this.instanceUseIds = ids
        return this
    }
}
