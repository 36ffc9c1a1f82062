/*
 * Checks ScrcpyWsActivity's frame queue, touch mapping, initial-info parsing, reconnect scheduling
 * and routing under Robolectric, plus the routing, response and list-mapping helpers it relies on.
 * Most tests reach private members through the invoke, field and setField extensions, which look
 * members up by name on the receiver's own class. Each test instance starts its own CloudStandIn
 * and sets the uniplugin.server.host property to its API URL before the UniHost application
 * starts, so viewers opened later talk to it. Every viewer built by open is kept for tearDown,
 * which destroys the live ones before closing standIn. Route tests poll host.runUntil until
 * standIn.received shows the expected traffic.
 */
package io.dcloud.uniplugin

import android.content.Intent
import android.view.View
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.dcloud.uniplugin.example.UniHost
import io.dcloud.uniplugin.http.api.GetContainersListApi
import io.dcloud.uniplugin.http.api.GetRTCTokenApi
import io.dcloud.uniplugin.http.model.HttpData
import io.dcloud.uniplugin.http.model.RequestHandler
import io.dcloud.uniplugin.utils.RtcRouteUtils
import java.util.ArrayDeque
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import standin.CloudStandIn

/** The rules the ws_room viewer's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ScrcpyWsRulesTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own started CloudStandIn,
     * and tearDown closes it.
     */
    private val standIn = CloudStandIn().start()
    private val host = UniHost()
    private val application = RuntimeEnvironment.getApplication()
    /**
     * Every controller built by open is added here so tearDown can take down the viewers each test
     * leaves behind.
     */
    private val viewers = mutableListOf<ActivityController<ScrcpyWsActivity>>()

    private val sps = CloudStandIn.H264.sps(720, 1280)
    private val startCode = byteArrayOf(0, 0, 0, 1)
    /**
     * idr joins three start-code-prefixed units with the sps first, and pFrame is a single unit.
     * The landscape frame in enqueueWaitsForAKeyframeAndBoundsTheQueue cuts idr at startCode.size
     * + sps.size, so the sps must stay first here.
     */
    private val idr = startCode + sps + startCode + byteArrayOf(0x68, 0xCE.toByte(), 0x3C, 0x80.toByte()) +
        startCode + byteArrayOf(0x65, 0x88.toByte(), 0x84.toByte())
    private val pFrame = startCode + byteArrayOf(0x41, 0x9A.toByte(), 0x01)

    init {
        // Set before host.startApplication, so code that reads this property during or after
        // start-up gets standIn's address.
        System.setProperty("uniplugin.server.host", standIn.apiUrl())
        host.startApplication()
    }

    @After
    fun tearDown() {
        // Viewers that already finished and were destroyed, such as detached ones, are skipped so
        // the pause, stop, destroy chain runs only on live activities; standIn is closed after
        // them.
        viewers.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        standIn.close()
    }

    /**
     * Each pair becomes a string extra; setup() drives the activity up to resumed before the test
     * receives it.
     */
    private fun open(vararg extras: Pair<String, String>): ScrcpyWsActivity {
        val intent = Intent(application, ScrcpyWsActivity::class.java)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return Robolectric.buildActivity(ScrcpyWsActivity::class.java, intent).setup().also { viewers += it }.get()
    }

    /**
     * Calls a method of the receiver's own class, picking the first declared method with that name
     * and argument count, so argument types are not checked. Boxed Long and Float arguments are
     * unboxed by reflection for primitive parameters, and it also works on the object
     * mapTouchToVideoContent returns.
     */
    private fun Any.invoke(name: String, vararg args: Any?): Any? =
        javaClass.declaredMethods.first { it.name == name && it.parameterCount == args.size }
            .apply { isAccessible = true }.invoke(this, *args)

    /**
     * Reads a field declared on the receiver's runtime class, private or not; inherited fields are
     * not found.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /**
     * The write counterpart of field, with the same lookup rule.
     */
    private fun Any.setField(name: String, value: Any?) =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.set(this, value)

    /** A viewer without a route: it closes itself, but its members stay callable, with no socket. */
    private fun detached() = open()

    @Test
    fun enqueueWaitsForAKeyframeAndBoundsTheQueue() {
        val viewer = detached()
        // decodeHandler is cleared first, and the exact sizes below assume nothing else drains
        // decodeQueue during the test.
        viewer.setField("decodeHandler", null)
        val queue = viewer.field("decodeQueue") as ArrayDeque<*>

        // A P-frame before any keyframe is dropped, so the keyframe is the first frame kept.
        viewer.invoke("enqueueVideoFrame", pFrame)
        assertEquals(0, queue.size)
        viewer.invoke("enqueueVideoFrame", idr)
        assertEquals(1, queue.size)
        viewer.setField("waitingForKeyframe", false) // as the decode thread does once it takes the keyframe
        // Trace: 1 keyframe plus 2 P-frames makes 3; the next keyframe then replaces that whole
        // backlog, leaving only itself.
        repeat(2) { viewer.invoke("enqueueVideoFrame", pFrame) }
        assertEquals(3, queue.size)
        viewer.invoke("enqueueVideoFrame", idr)
        assertEquals("a keyframe skips a backlog of three", 1, queue.size)

        // Trace of the bound: the keyframe plus 23 P-frames fills the queue at 24. The 25th frame
        // empties the queue instead of evicting the oldest, and P-frames keep being refused until
        // an idr arrives.
        repeat(23) { viewer.invoke("enqueueVideoFrame", pFrame) }
        assertEquals(24, queue.size)
        viewer.invoke("enqueueVideoFrame", pFrame)
        assertEquals("a full queue is dropped until the next keyframe", 0, queue.size)
        viewer.invoke("enqueueVideoFrame", pFrame)
        assertEquals(0, queue.size)
        viewer.invoke("enqueueVideoFrame", idr)
        assertEquals(1, queue.size)

        // This is the same idr with a 1280x720 sps swapped in and everything after the old sps
        // kept, so only the parameter sets differ.
        val landscape = idr.copyOf().let { startCode + CloudStandIn.H264.sps(1280, 720) + it.copyOfRange(startCode.size + sps.size, it.size) }
        viewer.invoke("enqueueVideoFrame", landscape)
        assertTrue(ShadowLog.getLogsForTag("ScrcpyWsActivity").any { it.msg.startsWith("AVC parameter sets changed -> reinit decoder") })
        // The queued 720x1280 keyframe is dropped with the reinit, so the one frame left is the
        // landscape keyframe.
        assertEquals("frames of the old parameter sets are dropped", 1, queue.size)
    }

    @Test
    fun touchIsMappedOntoTheLetterboxedVideo() {
        val viewer = detached()
        viewer.setField("remoteWidth", 1080)
        viewer.setField("remoteHeight", 1920)
        // layout gives the view its 1080x2400 size without a parent. Trace: the scale is 1 and the
        // 1920-high video sits 240 px down, so y=1000 maps to 760, y=100 clamps to 0, and y=2400
        // (2160) clamps to 1920.
        val view = View(viewer).apply { layout(0, 0, 1080, 2400) }

        val mapping = viewer.invoke("mapTouchToVideoContent", view)!!
        assertEquals(0f, mapping.invoke("mapY", 100f))
        assertEquals(760f, mapping.invoke("mapY", 1000f))
        assertEquals(1920f, mapping.invoke("mapY", 2400f))
        assertEquals(1920, mapping.invoke("getHeightPixels"))

        // For a 2000x1920 view the height limits the scale to 1 and the 1080-wide video starts 460
        // px in, so x=400 maps to -60 and clamps to 0.
        val wide = View(viewer).apply { layout(0, 0, 2000, 1920) }
        val pillarbox = viewer.invoke("mapTouchToVideoContent", wide)!!
        assertEquals(0f, pillarbox.invoke("mapX", 400f))
        assertEquals(1080, pillarbox.invoke("getWidthPixels"))

        // With isCloudFullscreen the mapping covers the whole view, so the height reports 2400
        // instead of 1920.
        viewer.setField("isCloudFullscreen", true)
        assertEquals(2400, viewer.invoke("mapTouchToVideoContent", view)!!.invoke("getHeightPixels"))
    }

    @Test
    fun truncatedInitialInfoSendsNoSettings() {
        val viewer = detached()
        val device = standIn.device("PAD-A1")!!
        val full = CloudStandIn.H264.initialInfo(device).toByteArray()

        // A copy missing its last 20 bytes must not mark the video settings as sent. The complete
        // message then sets the display id, the size and the flag on the same viewer.
        viewer.invoke("parseInitialInfo", full.copyOf(full.size - 20))
        assertEquals(false, viewer.field("sentVideoSettings"))
        viewer.invoke("parseInitialInfo", full)
        assertEquals(2, viewer.field("lastDisplayId"))
        assertEquals(720, viewer.field("remoteWidth"))
        assertEquals(true, viewer.field("sentVideoSettings"))
    }

    @Test
    fun onlyOneReconnectIsPending() {
        standIn.videoEnabled = false
        val viewer = open("auth_token" to "tk", "pad_code" to "PAD-A1")
        // The wait lasts until standIn has seen SetVideoSettings, so the socket is up before
        // reconnects are scheduled. ShadowLog is then cleared so only the two calls below are
        // counted.
        assertTrue(host.runUntil { standIn.received.any { it.contains("SetVideoSettings") } })
        ShadowLog.clear()
        viewer.invoke("scheduleReconnect", 1000L, "first")
        viewer.invoke("scheduleReconnect", 1000L, "second")
        val logs = ShadowLog.getLogsForTag("ScrcpyWsActivity").map { it.msg }
        // The trailing space keeps this count off event=schedule_reconnect_skip lines. The second
        // call, made while the first is pending, logs a skip naming its reason.
        assertEquals(1, logs.count { it.contains("event=schedule_reconnect ") })
        assertTrue(logs.any { it.contains("event=schedule_reconnect_skip") && it.contains("reason=second") })
    }

    @Test
    fun routeDecisions() {
        // The ws_url is derived from apiUrl: "http" becomes "ws" (https would become wss) and
        // /api/ becomes /phone/PAD-A1. A viewer given a ws_url connects there directly and makes
        // no backend request.
        val direct = open("auth_token" to "tk", "ws_url" to standIn.apiUrl().replace("http", "ws").replace("/api/", "/phone/PAD-A1"))
        assertTrue(host.runUntil { standIn.received.contains("phone PAD-A1 socket opened") })
        assertFalse(standIn.received.any { it.startsWith("backend") })
        assertFalse(direct.isFinishing)

        // With only a pad_code the viewer asks the backend. For PAD-W4 it hands over to
        // SelfWebRtcActivity with a signal_url for that device and finishes itself.
        val redirected = open("auth_token" to "tk", "pad_code" to "PAD-W4")
        assertTrue(host.runUntil { redirected.isFinishing })
        val webrtc = shadowOf(redirected).nextStartedActivity
        assertEquals(SelfWebRtcActivity::class.java.name, webrtc.component!!.className)
        assertTrue(webrtc.getStringExtra("signal_url")!!.endsWith("/signal/PAD-W4"))

        // For PAD-B2 the viewer finishes and shows a toast whose text after the colon is the
        // device error.
        val offline = open("auth_token" to "tk", "pad_code" to "PAD-B2")
        assertTrue(host.runUntil { offline.isFinishing })
        assertEquals("获取云机连接失败: device PAD-B2 is not running", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun routeIntentPerVendor() {
        // Only rtc_vendor, pull_url and signal_url vary; the other constructor arguments are fixed
        // one-letter values.
        fun bean(vendor: String, pull: String = "", signal: String = "") =
            GetRTCTokenApi.RtcTokenBean("a", "t", "r", "u", rtc_vendor = vendor, pull_url = pull, signal_url = signal)

        // The vendor " WS_ROOM ", with spaces and capitals, still routes to ScrcpyWsActivity, and
        // pull_url is passed on as ws_url.
        val wsRoom = RtcRouteUtils.buildPlayIntent(application, bean(" WS_ROOM ", pull = "ws://h/p"), "tk", "P1")
        assertEquals(ScrcpyWsActivity::class.java.name, wsRoom.component!!.className)
        assertEquals(listOf("ws://h/p", "tk", "P1"), listOf("ws_url", "auth_token", "pad_code").map { wsRoom.getStringExtra(it) })
        val webrtc = RtcRouteUtils.buildPlayIntent(application, bean("self_webrtc", signal = "ws://h/s"), "tk", "P1")
        assertEquals("ws://h/s", webrtc.getStringExtra("signal_url"))

        // The rejected cases are an unknown vendor, ws_room without a pull_url, and self_webrtc
        // with only a pull_url. fail throws AssertionError, which this catch does not take, so a
        // returned intent fails the test.
        listOf(bean("volc", pull = "ws://h/p"), bean("ws_room"), bean("self_webrtc", pull = "ws://h/p")).forEach {
            try {
                RtcRouteUtils.buildPlayIntent(application, it, "tk", "P1")
                fail("no viewer for ${it.rtc_vendor} ${it.pull_url}")
            } catch (expected: IllegalArgumentException) {
            }
        }
    }

    @Test
    fun requestHandlerFailsOnANonZeroCode() {
        val handler = RequestHandler(application)
        val api = GetContainersListApi()
        fun response(status: Int, body: String) = Response.Builder()
            .request(Request.Builder().url("http://127.0.0.1/api/v1/containers/list").build())
            .protocol(Protocol.HTTP_1_1).code(status).message("m")
            .body(body.toResponseBody("application/json".toMediaType())).build()
        // An anonymous TypeToken subclass keeps the List<ContainerItem> type argument that Gson
        // needs.
        val type = object : TypeToken<HttpData<List<GetContainersListApi.ContainerItem>>>() {}.type

        // Both responses are HTTP 200, so the failure comes from the body. Code 0 yields the
        // parsed data; code 409 throws IllegalStateException carrying the body's message.
        val ok = handler.requestSuccess(api, response(200, """{"code":0,"message":"ok","data":[{"id":1}]}"""), type) as HttpData<*>
        assertEquals(1, (ok.data as List<*>).size)
        try {
            handler.requestSuccess(api, response(200, """{"code":409,"message":"device busy","data":null}"""), type)
            fail("a non-zero code must fail")
        } catch (expected: IllegalStateException) {
            assertEquals("device busy", expected.message)
        }
    }

    @Test
    fun containerListenerLeavesOutBlankPadCodesAndFillsDefaults() {
        // There are three items: 7 has a blank instance_name, 8 has a blank pad code in
        // instances.name, and the third has no id but has instances.rtc_status.
        val json = """{"code":0,"data":[
            {"id":7,"instance_name":"","instances":{"name":"P7"}},
            {"id":8,"instance_name":"eight","state":1,"instances":{"name":" "}},
            {"instance_name":"nine","instances":{"name":"P9","rtc_status":1}}]}"""
        val type = object : TypeToken<HttpData<List<GetContainersListApi.ContainerItem>>>() {}.type
        val data: HttpData<List<GetContainersListApi.ContainerItem>> = Gson().fromJson(json, type)
        var mapped: List<ScrcpyWsActivity.CloudDeviceUiModel>? = null
        // The error callback rethrows, so a mapping failure fails the test. mapped is read right
        // after this call, so onHttpSuccess must call back before it returns.
        RTCVideoActivityCloudDevicesListener({ mapped = it }, { throw it }).onHttpSuccess(data)

        // Item 8 is left out. Item 7 gets the default name 云机 and -1, having neither state nor
        // rtc_status; nine gets id 0 and the 1 from its rtc_status.
        assertEquals(
            listOf(
                ScrcpyWsActivity.CloudDeviceUiModel("云机", "P7", -1, 7),
                ScrcpyWsActivity.CloudDeviceUiModel("nine", "P9", 1, 0)
            ),
            mapped
        )
    }
}
