package io.dcloud.uniplugin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.SurfaceTexture
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import io.dcloud.uniplugin.example.ExampleMediaProvider
import io.dcloud.uniplugin.example.UniHost
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import standin.CloudStandIn
import uni.dcloud.io.uniplugin_module.R

/** Jobs 12-18: the ws_room viewer against the local stand-in backend and cloud phones. */
@RunWith(RobolectricTestRunner::class)
class ScrcpyWsActivityTest {

    private val standIn = CloudStandIn().start()
    private val host = UniHost()
    private val application = RuntimeEnvironment.getApplication()
    /**
     * Every viewer opened, so tearDown can destroy the ones still alive.
     */
    private val viewers = mutableListOf<ActivityController<ScrcpyWsActivity>>()
    /**
     * A copy-on-write list, so the test can read it while the decoder callback appends to it.
     */
    private val decoderInput = CopyOnWriteArrayList<ByteArray>()

    @Before
    fun setUp() {
        System.setProperty("uniplugin.server.host", standIn.apiUrl())
        host.startApplication()
        ExampleMediaProvider.register()
        // A decoder with 64 KiB input and output buffers that copies each input into the output
        // unchanged. duplicate() reads the bytes without moving the original buffer's position, so
        // output.put(input) still copies all of them.
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output ->
            decoderInput += ByteArray(input.remaining()).also { input.duplicate().get(it) }
            output.put(input)
        })
        // Gives the active network INTERNET and VALIDATED capabilities, so code that checks
        // connectivity sees a working link.
        val connectivity = application.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
    }

    @After
    fun tearDown() {
        viewers.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        standIn.close()
        // Removes the AVC decoder, so the next test's addDecoder starts from none.
        ShadowMediaCodec.clearCodecs()
    }

    /**
     * When a ws_url is given it replaces the pad code. Otherwise the intent carries only the pad
     * code and the token, and the viewer must route through the backend.
     */
    private fun open(padCode: String = "PAD-A1", wsUrl: String? = null): ScrcpyWsActivity {
        val intent = Intent(application, ScrcpyWsActivity::class.java).putExtra("auth_token", "tk")
        if (wsUrl != null) intent.putExtra("ws_url", wsUrl) else intent.putExtra("pad_code", padCode)
        val controller = Robolectric.buildActivity(ScrcpyWsActivity::class.java, intent).setup()
        viewers += controller
        val texture = controller.get().findViewById<TextureView>(R.id.tv_texture)
        // Robolectric gives a TextureView no surface, so one is attached and announced at 720x1280
        // before the viewer is returned.
        SurfaceTexture(0).let {
            texture.setSurfaceTexture(it)
            texture.surfaceTextureListener!!.onSurfaceTextureAvailable(it, 720, 1280)
        }
        return controller.get()
    }

    private fun phone(padCode: String) = standIn.received.filter { it.startsWith("phone $padCode received") }

    private fun awaitPhone(padCode: String, text: String) =
        assertTrue("phone $padCode never received $text: ${phone(padCode)}", host.runUntil { phone(padCode).any { it.contains(text) } })

    /**
     * Advances the main looper's clock at once, firing posts due in that span, such as timers,
     * with no real waiting.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * A 10 ms press at (5,5), sent as touch events so the view's own touch handling runs.
     */
    private fun tap(view: View) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    /**
     * Opens the settings dialog with a tap and waits until its device list has at least one row.
     */
    private fun openPanel(viewer: ScrcpyWsActivity): AlertDialog {
        tap(viewer.findViewById(R.id.btnSettings))
        val panel = ShadowDialog.getLatestDialog() as AlertDialog
        val list = panel.findViewById<RecyclerView>(R.id.rvCloudDevices)!!
        assertTrue(host.runUntil { (list.adapter?.itemCount ?: 0) > 0 })
        return panel
    }

    @Test
    fun routesThroughTheRtcTokenAndConnects() {
        // With only a pad code, the viewer's first backend call must be the token POST for that
        // pad, followed by the phone socket opening.
        open("PAD-A1")
        assertTrue(host.runUntil { standIn.received.contains("phone PAD-A1 socket opened") })
        assertTrue(standIn.received.first().startsWith("backend POST /api/v1/rtc/apply_for_rtc_token"))
        assertTrue(standIn.received.first().contains("\"pad_code\":\"PAD-A1\""))
    }

    @Test
    fun streamsSettingsKeyframesVideoAndResizes() {
        val viewer = open("PAD-A1")
        // Waits for the exact settings message, then for a keyframe request. Each wait checks only
        // that its message arrived, not the order.
        awaitPhone("PAD-A1", "SetVideoSettings bitRate=5000000 fps=30 bounds=1024x1920 displayId=2")
        awaitPhone("PAD-A1", "request_keyframe")
        // Once three buffers reached the decoder, the first must carry an SPS that parses to
        // 720x1280, and an IDR frame.
        assertTrue(host.runUntil { decoderInput.size >= 3 })
        val first = decoderInput.first()
        assertEquals(720 to 1280, AnnexBAvc.parseSpsSize(AnnexBAvc.extractParameterSets(first).first!!))
        assertTrue(AnnexBAvc.normalize(first).hasIdr)

        // A video_config from the phone that is 1280 wide and 720 high turns the activity to
        // landscape.
        standIn.sendToPhoneViewer("PAD-A1", """{"type":"video_config","width":1280,"height":720}""")
        assertTrue(host.runUntil { viewer.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE })

        // Jumps the looper clock 6 seconds so the periodic ping falls due at once; the viewer then
        // logs the pong it got back.
        idle(6000)
        awaitPhone("PAD-A1", "viewer_ping")
        assertTrue(host.runUntil { ShadowLog.getLogsForTag("ScrcpyWsActivity").any { it.msg.contains("viewer_pong recv") } })
    }

    @Test
    fun touchAndSystemKeysAreSentAsJson() {
        val viewer = open("PAD-A1")
        awaitPhone("PAD-A1", "SetVideoSettings")
        val texture = viewer.findViewById<TextureView>(R.id.tv_texture)
        // The texture must be laid out, since the gesture message reports its width as
        // widthPixels.
        assertTrue(texture.width > 0)
        val time = SystemClock.uptimeMillis()
        // Only ACTION_DOWN is sent; a gesture message must reach the phone from that event alone.
        texture.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, texture.width / 2f, texture.height / 2f, 0))
        awaitPhone("PAD-A1", "\"touchType\":\"gesture\"")
        val gesture = phone("PAD-A1").first { it.contains("gesture") }
        assertTrue(gesture, gesture.contains("\"widthPixels\":${texture.width}"))

        viewer.findViewById<View>(R.id.btnBack).performClick()
        viewer.findViewById<View>(R.id.btnHome).performClick()
        viewer.findViewById<View>(R.id.btnRecent).performClick()
        assertTrue(host.runUntil { phone("PAD-A1").count { it.contains("keystroke") } == 3 })
        // Key codes in click order: 4, 3 and 187 are Android's KEYCODE_BACK, KEYCODE_HOME and
        // KEYCODE_APP_SWITCH.
        assertEquals(listOf(4, 3, 187), phone("PAD-A1").filter { it.contains("keystroke") }
            .map { Regex("\"keyCode\":(\\d+)").find(it)!!.groupValues[1].toInt() })
    }

    @Test
    fun nextCloudSkipsDevicesThatAreNotRunning() {
        val viewer = open("PAD-A1")
        // On PAD-A1, "previous" only shows the toast below and leaves the viewer open.
        viewer.findViewById<View>(R.id.btnPrevCloud).performClick()
        assertTrue(host.runUntil { ShadowToast.getTextOfLatestToast() == "已经是第一台云机" })

        // "Next" passes over the device that is not running and lands on PAD-C3. The viewer
        // finishes and starts a new one with a ws_url ending in /phone/PAD-C3.
        viewer.findViewById<View>(R.id.btnNextCloud).performClick()
        assertTrue(host.runUntil { viewer.isFinishing })
        val next = shadowOf(viewer).nextStartedActivity
        assertEquals("PAD-C3", next.getStringExtra("pad_code"))
        assertTrue(next.getStringExtra("ws_url")!!.endsWith("/phone/PAD-C3"))
    }

    @Test
    fun settingsPanelListsDevicesAndRestartsTheCurrentOne() {
        val viewer = open("PAD-A1")
        val panel = openPanel(viewer)
        val list = panel.findViewById<RecyclerView>(R.id.rvCloudDevices)!!
        // Measured and laid out by hand so the RecyclerView creates row views whose state labels
        // can be read.
        list.measure(0, 0)
        list.layout(0, 0, 600, 2000)
        assertEquals(4, list.adapter!!.itemCount)
        val states = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvCloudState).text.toString() }
        // One state label per device, in list order; the second label differs from the other
        // three.
        assertEquals(listOf("运行中", "离线", "运行中", "运行中"), states)

        panel.findViewById<View>(R.id.actionRestart)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(host.runUntil { viewer.isFinishing })
        assertTrue(standIn.received.any { it.startsWith("backend POST /api/v1/containers/batch_restart {\"instance_use_ids\":[101]}") })
        assertEquals(2, standIn.device("PAD-A1")!!.rtc_status)
    }

    @Test
    fun settingsPanelFiltersByGroupAndSwitchesToATappedDevice() {
        val viewer = open("PAD-A1")
        val panel = openPanel(viewer)
        // Waits for the group-list request, then lets the posted UI updates run before opening the
        // filter.
        assertTrue(host.runUntil { standIn.received.any { it.startsWith("backend GET /api/v1/instance_groups/list") } })
        idle(100)
        panel.findViewById<View>(R.id.tvCloudGroupFilter)!!.performClick()
        val groups = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals("游戏 (3)", groups.adapter.getItem(2).toString())
        // Clicking position 2, id 2, selects that group, which must send a devices request with
        // group_id=2 and narrow the list to two rows.
        groups.performItemClick(groups.adapter.getView(2, null, groups), 2, 2)
        assertTrue(host.runUntil { standIn.received.any { it.startsWith("backend GET /api/v1/instance_groups/devices?group_id=2") } })
        val list = panel.findViewById<RecyclerView>(R.id.rvCloudDevices)!!
        assertTrue(host.runUntil { list.adapter!!.itemCount == 2 })

        list.measure(0, 0)
        list.layout(0, 0, 600, 2000)
        // Tapping the first filtered row switches to PAD-C3: the viewer finishes and starts a
        // viewer for it.
        list.getChildAt(0).performClick()
        assertTrue(host.runUntil { viewer.isFinishing })
        assertEquals("PAD-C3", shadowOf(viewer).nextStartedActivity.getStringExtra("pad_code"))
    }

    @Test
    fun settingsPanelActionsApplyAndPersist() {
        val viewer = open("PAD-A1")
        val settings = viewer.findViewById<View>(R.id.btnSettings)
        val time = SystemClock.uptimeMillis()
        // A 100 px vertical drag moves the settings button instead of clicking it. Its new top is
        // saved in the "scrcpy_ws_activity" preferences, and no dialog opens.
        settings.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        settings.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 5f, 105f, 0))
        settings.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 5f, 105f, 0))
        val prefs = viewer.getSharedPreferences("scrcpy_ws_activity", Context.MODE_PRIVATE)
        assertTrue(prefs.getInt("settings_top", -1) > 0)
        assertEquals(null, ShadowDialog.getLatestDialog())

        val panel = openPanel(viewer)
        // Turning fullscreen on makes the controls INVISIBLE. The second click turns fullscreen
        // off again before the next actions run.
        panel.findViewById<View>(R.id.actionFullscreen)!!.performClick()
        assertEquals("已全屏铺满", ShadowToast.getTextOfLatestToast())
        assertEquals(View.INVISIBLE, viewer.findViewById<View>(R.id.controls_container).visibility)
        panel.findViewById<View>(R.id.actionFullscreen)!!.performClick()
        // Hiding the pager keys makes groupNextCloud GONE; hiding the system keys leaves
        // controls_container INVISIBLE.
        panel.findViewById<View>(R.id.actionHidePagerKeys)!!.performClick()
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.groupNextCloud).visibility)
        panel.findViewById<View>(R.id.actionHideSystemKeys)!!.performClick()
        assertEquals(View.INVISIBLE, viewer.findViewById<View>(R.id.controls_container).visibility)
        // The screenshot is inserted into ExampleMediaProvider's images collection, so the query
        // finds exactly one non-pending row.
        panel.findViewById<View>(R.id.actionScreenshot)!!.performClick()
        application.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
            assertEquals(1, it.count)
        }
        panel.findViewById<View>(R.id.actionExit)!!.performClick()
        assertTrue(viewer.isFinishing)

        // A new viewer for the same pad starts with the saved choices, so the controls are hidden
        // and the previous-device group is gone.
        val again = open("PAD-A1")
        assertEquals(View.INVISIBLE, again.findViewById<View>(R.id.controls_container).visibility)
        assertEquals(View.GONE, again.findViewById<View>(R.id.groupPrevCloud).visibility)
    }

    @Test
    fun clipboardSyncSendsLocalTextAndTakesRemoteTextWithoutEcho() {
        val viewer = open("PAD-A1")
        awaitPhone("PAD-A1", "SetVideoSettings")
        val clipboard = application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("local", "before sync"))
        // Turning sync on sends the clipboard's current text at once; later local changes are then
        // sent as they happen.
        openPanel(viewer).findViewById<View>(R.id.actionSyncClipboard)!!.performClick()
        awaitPhone("PAD-A1", "before sync")

        clipboard.setPrimaryClip(ClipData.newPlainText("local", "typed locally"))
        awaitPhone("PAD-A1", "typed locally")

        // Text pushed from the phone lands in the local clipboard. After both looper time and real
        // time pass, the phone must not have received that text back.
        standIn.sendClipboard("PAD-A1", "from the cloud")
        assertTrue(host.runUntil { clipboard.primaryClip?.getItemAt(0)?.text == "from the cloud" })
        idle(500)
        Thread.sleep(300)
        assertFalse(phone("PAD-A1").any { it.contains("from the cloud") })
    }

    @Test
    fun closedSocketReconnectsThroughARouteRefresh() {
        open("PAD-A1")
        awaitPhone("PAD-A1", "SetVideoSettings")
        // closePhoneSocket answers true when a socket was open. The viewer must then POST a second
        // token request and open a second socket.
        assertTrue(standIn.closePhoneSocket("PAD-A1"))
        assertTrue(host.runUntil { standIn.received.count { it == "phone PAD-A1 socket opened" } == 2 })
        assertEquals(2, standIn.received.count { it.startsWith("backend POST /api/v1/rtc/apply_for_rtc_token") })
    }

    @Test
    fun silentPhoneIsProbedWithKeyframeRequestsAndSizeIsCachedPerPad() {
        // With video off, the phone sends nothing. After 6 seconds of looper time the viewer must
        // send a no_video_probe.
        standIn.videoEnabled = false
        open("PAD-C3")
        awaitPhone("PAD-C3", "SetVideoSettings")
        idle(6000)
        awaitPhone("PAD-C3", "no_video_probe")

        // A second viewer for PAD-C3 is landscape right after opening, before any video, because
        // the size is kept per pad from the first viewer.
        val again = open("PAD-C3")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, again.requestedOrientation)
    }
}
