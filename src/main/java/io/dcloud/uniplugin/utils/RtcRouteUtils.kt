package io.dcloud.uniplugin.utils

import android.content.Context
import android.content.Intent
import io.dcloud.uniplugin.ScrcpyWsActivity
import io.dcloud.uniplugin.SelfWebRtcActivity
import io.dcloud.uniplugin.http.api.GetRTCTokenApi

/**
 * Picks the viewer of this plug-in that plays an RTC route. A vendor with no viewer here, or an
 * answer without the URL its viewer reads, throws IllegalArgumentException.
 */
object RtcRouteUtils {

    fun buildPlayIntent(
        context: Context,
        rtcData: GetRTCTokenApi.RtcTokenBean,
        authToken: String,
        padCode: String
    ): Intent {
        // Gson fills absent fields with null, whatever the Kotlin types say.
        val vendor = (rtcData.rtc_vendor as String?).orEmpty().trim().lowercase()
        return when (vendor) {
            GetRTCTokenApi.VENDOR_WS_ROOM -> Intent(context, ScrcpyWsActivity::class.java)
                .putExtra("ws_url", requireUrl(rtcData.pull_url, "pull_url", vendor))
                .putExtra("auth_token", authToken)
                .putExtra("pad_code", padCode)

            GetRTCTokenApi.VENDOR_SELF_WEBRTC -> Intent(context, SelfWebRtcActivity::class.java)
                .putExtra("signal_url", requireUrl(rtcData.signal_url, "signal_url", vendor))

            else -> throw IllegalArgumentException("no viewer for rtc vendor '$vendor'")
        }
    }

    private fun requireUrl(url: String?, name: String, vendor: String): String {
        val value = url.orEmpty().trim()
        require(value.isNotEmpty()) { "$vendor route without $name" }
        return value
    }
}
