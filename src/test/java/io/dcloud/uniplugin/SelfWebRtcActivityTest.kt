/*
 * Drives SelfWebRtcActivity from signal_url to sent controls. open starts the application and
 * points the viewer at standIn's /signal/PAD-W4 socket, and host.runUntil then runs it until the
 * offer, the candidates and the attached video show up. channelSent reads what the viewer sends
 * over its data channel back from DataChannel.TAG log lines, in send order, so tests compare JSON
 * envelopes rather than socket traffic. Touches are dispatched straight to the single
 * SurfaceViewRenderer inside video_container. The last test calls the private SDP codec rewriter
 * by reflection on a viewer that was only created.
 */
package io.dcloud.uniplugin

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import io.dcloud.uniplugin.example.UniHost
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import org.webrtc.DataChannel
import org.webrtc.SurfaceViewRenderer
import standin.CloudStandIn
import uni.dcloud.io.uniplugin_module.R

/** Job 19: the self_webrtc viewer against the stand-in signalling socket and the org.webrtc stand-in. */
@RunWith(RobolectricTestRunner::class)
class SelfWebRtcActivityTest {

    private val standIn = CloudStandIn().start()
    private val host = UniHost()
    /**
     * This stays null for tests that build their own activity, such as
     * preferVideoCodecInSdpPromotesH264AndItsRtx, so tearDown only takes down the viewer that open
     * created.
     */
    private var controller: ActivityController<SelfWebRtcActivity>? = null

    @After
    fun tearDown() {
        controller?.takeIf { !it.get().isDestroyed }?.pause()?.stop()?.destroy()
        standIn.close()
    }

    private fun open(): SelfWebRtcActivity {
        host.startApplication()
        // Derived from apiUrl: "http" becomes "ws" and /api/ becomes /signal/PAD-W4, the device
        // the tests look for in standIn.received.
        val signalUrl = standIn.apiUrl().replace("http", "ws").replace("/api/", "/signal/PAD-W4")
        val intent = Intent(RuntimeEnvironment.getApplication(), SelfWebRtcActivity::class.java).putExtra("signal_url", signalUrl)
        controller = Robolectric.buildActivity(SelfWebRtcActivity::class.java, intent).setup()
        return controller!!.get()
    }

    /**
     * Turns each DataChannel.TAG log line with this prefix into JSON, in log order, so the list
     * holds every envelope the viewer has sent so far.
     */
    private fun channelSent() = ShadowLog.getLogsForTag(DataChannel.TAG).map { it.msg }
        .filter { it.startsWith("datachannel control send ") }
        .map { JSONObject(it.removePrefix("datachannel control send ")) }

    /**
     * single() fails unless video_container has exactly one SurfaceViewRenderer among its direct
     * children.
     */
    private fun renderer(viewer: SelfWebRtcActivity) =
        viewer.findViewById<FrameLayout>(R.id.video_container).let { container ->
            (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<SurfaceViewRenderer>().single()
        }

    /**
     * Builds a one-pointer event at (10, 20) whose down and event times both come from the
     * Robolectric clock, so ShadowSystemClock.advanceBy moves the timestamps the move throttle
     * sees.
     */
    private fun touch(view: View, action: Int) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 10f, 20f, 0))
    }

    @Test
    fun signalsConnectsAndSendsControlEnvelopes() {
        val viewer = open()
        // Trace of the handshake: the offer reaches standIn with a video payload order ending 98
        // 99 96 97, the viewer sends a candidate, and the remote candidate for mid 0 is applied
        // before the status hides.
        assertTrue(host.runUntil { standIn.received.any { it.startsWith("signal PAD-W4 received offer") } })
        val offer = standIn.received.first { it.startsWith("signal PAD-W4 received offer") }
        assertTrue(offer, offer.endsWith("m=video 9 UDP/TLS/RTP/SAVPF 98 99 96 97"))
        assertTrue(host.runUntil { standIn.received.any { it.contains("\"type\":\"candidate\"") } })
        assertTrue(host.runUntil { ShadowLog.getLogsForTag(DataChannel.TAG).any { it.msg.startsWith("remote candidate mid=0") } })
        val status = viewer.findViewById<TextView>(R.id.tv_status)
        assertTrue(host.runUntil { status.visibility == View.GONE && status.text == "video attached" })
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, viewer.requestedOrientation)

        val renderer = renderer(viewer)
        assertTrue(host.runUntil { renderer.width > 0 })
        // The renderer keeps the 720x1280 aspect of the remote video, to within 0.01.
        assertEquals(720f / 1280f, renderer.width.toFloat() / renderer.height, 0.01f)
        touch(renderer, MotionEvent.ACTION_DOWN)
        // The buttons are found by resource name at run time, so a renamed id fails here rather
        // than at compile time.
        listOf("btnBack", "btnHome", "btnRecent", "btnRotate").forEach { name ->
            viewer.findViewById<View>(viewer.resources.getIdentifier(name, "id", viewer.packageName)).performClick()
        }

        val envelopes = channelSent()
        // There are five envelopes. The touch and the three keys are control envelopes with
        // control_seq 1 to 4, and rotate comes last with only its type field, so it takes no
        // sequence number. Key codes 4, 3 and 187 are Android's KEYCODE_BACK, KEYCODE_HOME and
        // KEYCODE_APP_SWITCH, and the gesture's widthPixels is the renderer's width.
        assertEquals(listOf("control", "control", "control", "control", "rotate"), envelopes.map { it.getString("type") })
        assertEquals((1L..4L).toList(), envelopes.take(4).map { it.getLong("control_seq") })
        assertEquals("gesture", envelopes[0].getJSONObject("payload").getString("touchType"))
        assertEquals(renderer.width, envelopes[0].getJSONObject("payload").getInt("widthPixels"))
        assertEquals(listOf(4, 3, 187), envelopes.subList(1, 4).map { it.getJSONObject("payload").getInt("keyCode") })
        assertEquals(1, envelopes[4].length())
        assertFalse("H.264 needs no manual keyframe requests",
            ShadowLog.getLogsForTag(DataChannel.TAG).any { it.msg.contains("request_keyframe") })
    }

    @Test
    fun movesWithin16msAreDroppedButDownAndUpAreNot() {
        val viewer = open()
        val renderer = renderer(viewer)
        val status = viewer.findViewById<TextView>(R.id.tv_status)
        assertTrue(host.runUntil { renderer.width > 0 && status.visibility == View.GONE && status.text == "video attached" })
        // DOWN, MOVE and UP share one clock time, so the MOVE falls within 16 ms and is dropped
        // while the UP is still sent. After 20 ms a MOVE passes, giving DOWN, UP, MOVE.
        touch(renderer, MotionEvent.ACTION_DOWN)
        touch(renderer, MotionEvent.ACTION_MOVE)
        touch(renderer, MotionEvent.ACTION_UP)
        ShadowSystemClock.advanceBy(Duration.ofMillis(20))
        touch(renderer, MotionEvent.ACTION_MOVE)

        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE),
            channelSent().map { it.getJSONObject("payload").getInt("action") })
    }

    @Test
    fun preferVideoCodecInSdpPromotesH264AndItsRtx() {
        // Only create() runs, so no signalling starts. The private method is looked up by its
        // exact (String, String) signature.
        val viewer = Robolectric.buildActivity(SelfWebRtcActivity::class.java).create().get()
        val prefer = SelfWebRtcActivity::class.java.getDeclaredMethod("preferVideoCodecInSdp", String::class.java, String::class.java)
            .apply { isAccessible = true }
        fun prefer(sdp: String) = prefer.invoke(viewer, sdp, "H264") as String
        // The lines are joined with \n while the expected m= lines end in \r\n, so the rewritten
        // SDP uses CRLF line ends.
        val twoProfiles = listOf(
            "v=0", "m=video 9 UDP/TLS/RTP/SAVPF 96 97 100 101 102 103",
            "a=rtpmap:96 VP8/90000", "a=rtpmap:97 rtx/90000", "a=fmtp:97 apt=96",
            "a=rtpmap:100 H264/90000", "a=fmtp:100 packetization-mode=1;profile-level-id=640c1f",
            "a=rtpmap:101 rtx/90000", "a=fmtp:101 apt=100",
            "a=rtpmap:102 H264/90000", "a=fmtp:102 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f",
            "a=rtpmap:103 rtx/90000", "a=fmtp:103 apt=102"
        ).joinToString("\n")
        // Trace: payload 102, the H264 entry with profile-level-id 42e01f, moves to the front with
        // its rtx 103. VP8 96/97 follow, and the other H264 profile 100 goes last with its rtx
        // 101.
        assertTrue(prefer(twoProfiles).contains("m=video 9 UDP/TLS/RTP/SAVPF 102 103 96 97 100 101\r\n"))
        val anyProfile = twoProfiles.replace("42e01f", "4d001f")
        // With no 42e01f entry, both H264 payloads lead in their original order, then their rtx
        // payloads, then VP8: 100 102 101 103 96 97.
        assertTrue(prefer(anyProfile).contains("m=video 9 UDP/TLS/RTP/SAVPF 100 102 101 103 96 97\r\n"))

        val vp8Only = "v=0\nm=video 9 UDP/TLS/RTP/SAVPF 96 97\na=rtpmap:96 VP8/90000\n"
        // assertSame shows that without an H264 rtpmap, or without an m=video line, the input
        // string itself is returned.
        assertSame(vp8Only, prefer(vp8Only))
        val noVideo = "v=0\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\na=rtpmap:102 H264/90000\n"
        assertSame(noVideo, prefer(noVideo))
    }
}
