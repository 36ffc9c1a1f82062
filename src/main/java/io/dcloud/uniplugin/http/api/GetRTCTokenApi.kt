/*
 * Builds the RTC token request. setToken fills the Authorization header, and uuid, pad_code and
 * supported_vendors go out as parameters. Setters return this and can chain in any order. The
 * vendor list starts with all four known vendors until setSupportedVendors replaces it.
 * RtcTokenBean holds the reply, where app_id, token, room_id and user_id are required and the
 * other fields default to empty strings.
 */
package io.dcloud.uniplugin.http.api

import com.hjq.http.annotation.HttpHeader
import com.hjq.http.annotation.HttpRename
import com.hjq.http.config.IRequestApi

/**
 * RTC Token API (v1/rtc/apply_for_rtc_token).
 *
 * Extra params (optional):
 * - pad_code
 * - supported_vendors
 */
class GetRTCTokenApi : IRequestApi {

    /**
     * Lowercase vendor ids, matching the lowercased values that setSupportedVendors produces.
     */
    companion object {
        const val VENDOR_VOLC = "volc"
        const val VENDOR_TENCENT = "tencent"
        const val VENDOR_WS_ROOM = "ws_room"
        const val VENDOR_SELF_WEBRTC = "self_webrtc"

        /**
         * Builds a new list on each call, so no caller shares or changes another's defaults.
         */
        fun defaultSupportedVendors(): List<String> {
            return listOf(VENDOR_VOLC, VENDOR_TENCENT, VENDOR_WS_ROOM, VENDOR_SELF_WEBRTC)
        }
    }

    override fun getApi(): String {
        return "v1/rtc/apply_for_rtc_token"
    }

    @HttpHeader
    @HttpRename("Authorization")
    var authorization: String = ""

    fun setToken(token: String): GetRTCTokenApi {
        this.authorization = if (token.startsWith("Bearer ")) token else "Bearer $token"
        return this
    }

    /**
     * Has no HttpRename, so it is sent under its own field name.
     */
    var uuid: String = ""

    @HttpRename("pad_code")
    var padCode: String = ""

    @HttpRename("supported_vendors")
    var supportedVendors: MutableList<String> = defaultSupportedVendors().toMutableList()

    fun setUuid(uuid: String): GetRTCTokenApi {
        this.uuid = uuid
        return this
    }

    fun setPadCode(padCode: String): GetRTCTokenApi {
        this.padCode = padCode
        return this
    }

    /**
     * 供 Java 调用的链式写法
     */
    fun setUuidJava(uuid: String): GetRTCTokenApi {
        this.uuid = uuid
        return this
    }

    /**
     * 供 Java 调用的链式写法
     */
    fun setPadCodeJava(padCode: String): GetRTCTokenApi {
        this.padCode = padCode
        return this
    }

    /**
     * Normalizes vendor names (trimmed, lowercase, non-empty, distinct); puts volc first if missing.
     */
    fun setSupportedVendors(vendors: Collection<String>): GetRTCTokenApi {
        // Example: [" Tencent ", "tencent", ""] becomes ["tencent"], then volc is inserted, giving
        // ["volc", "tencent"]. An empty input gives ["volc"].
        supportedVendors = vendors
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .distinct()
            .toMutableList()
        if (!supportedVendors.contains(VENDOR_VOLC)) {
            supportedVendors.add(0, VENDOR_VOLC)
        }
        return this
    }

    /**
     * RTC 服务器响应数据
     */
    data class RtcTokenBean(
        val app_id: String,
        val token: String,
        val room_id: String,
        val user_id: String,
        val rtc_vendor: String = "",
        val pull_url: String = "",
        val push_url: String = "",
        val signal_url: String = "",
        val webrtc_mode: String = ""
    ) {

    }

}
